/*
 * Hands the stored form address to whatever app views it, then finishes in the same onCreate
 * whether or not anything was started.
 */
package com.belronor.android.weather.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belronor.android.framework.settings.UGCSettings;

/*
* Opens the external UGC form, then closes.
*/
public class UGCExternalFormSubmissionActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		UGCSettings ugcSettings = ((WeatherApp) getApplication()).getSettingsAccessor().getUGCSettings();
		// Null settings mean no address is stored.
		if(ugcSettings != null)
		{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ugcSettings.getFormUrl())));
		}
		finish();
	}
}
