/*
 * Reacts to any broadcast it receives, treating it as a configuration change. It clears the stored
 * last successful update time and, on a locale change, invalidates cached weather data once the
 * app is initialized. It then broadcasts CONTINUE_SCHEDULE so the scheduler reschedules with no
 * half-hour deferral.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.weather.ui.WeatherApp;

/*
* Hears for configuration changes and schedules  
* corresponding condition checking.
*/
public class ConfigurationChangeListener extends BroadcastReceiver
{
	private static final String TAG = ConfigurationChangeListener.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "onReceive: " + intent);	
		}
		// The reset is committed synchronously before CONTINUE_SCHEDULE is sent, so the scheduler
		// reads 0 and starts an update now instead of waiting for the old schedule.
		resetLastSuccessfulUpdate(context);
		if(Intent.ACTION_LOCALE_CHANGED.equals(intent.getAction()))
		{
			resetLastWeatherData(context);
		}
		context.sendBroadcast(new Intent("com.wvue.android.weather.CONTINUE_SCHEDULE"));
	}
	
	private void resetLastWeatherData(Context context)
	{
		WeatherApp wxApp = ((WeatherApp) context.getApplicationContext());
		// Before initialization the data layer is not touched, and only the update-time reset
		// applies.
		if(wxApp.getInitGuardian().isInitialized())
		{
			wxApp.getDataLayerAccessor().getWeatherDataProvider().invalidateWeatherData();
		}
	}
	private void resetLastSuccessfulUpdate(Context context)
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferences.edit()
				   .putLong("last_successful_update_time", 0)
				   .commit();
	}
}
