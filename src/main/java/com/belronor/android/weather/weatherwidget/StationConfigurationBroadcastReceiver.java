/*
 * Turns the app's auto-update machinery on or off depending on whether a station is configured,
 * using STATION_CONFIGURED and STATION_NOT_CONFIGURED broadcasts. Configuring enables the
 * scheduler, status and connectivity receivers, and enables the form-submission activity only when
 * UGC settings exist. Unconfiguring broadcasts a cancel request with reason 11, so the scheduler
 * starts its station-not-configured update once, and then disables the same four components. Other
 * actions are ignored.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.belronor.android.framework.settings.UGCSettings;
import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.weather.ui.UGCExternalFormSubmissionActivity;
import com.belronor.android.weather.ui.WeatherApp;

/*
* Watches if user configures station. 
* Since then enables all of autoupdate functionality
*/
public class StationConfigurationBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = StationConfigurationBroadcastReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "onReceive: action = " + action);	
		}
		if("com.wvue.android.weather.STATION_CONFIGURED".equals(action))
		{
			enableDependantComponents(context);
		}
		else if("com.wvue.android.weather.STATION_NOT_CONFIGURED".equals(action))
		{
			disableDependentComponents(context);
		}
	}
	
	private void disableDependentComponents(Context context)
	{
		Intent cancelWidgetUpdatesIntent = new Intent("com.wvue.android.weather.CANCEL_WIDGET_UPDATES");
		// Reason 11 makes the scheduler start the station-not-configured update service after
		// clearing alarms. The request goes out before the scheduler is disabled on the next line.
		cancelWidgetUpdatesIntent.putExtra("reason", 11);
		context.sendBroadcast(cancelWidgetUpdatesIntent);
		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
		setComponentEnabled(AppWidgetStatusBroadcastReceiver.class, false, context);
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, false, context);
		setComponentEnabled(UGCExternalFormSubmissionActivity.class, false, context);
	}
	
	private void enableDependantComponents(Context context)
	{
		// Only component states change here; no alarm is set until the scheduler receives a later
		// broadcast.
		setComponentEnabled(AppWidgetUpdateScheduler.class, true, context);
		setComponentEnabled(AppWidgetStatusBroadcastReceiver.class, true, context);
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, true, context);
		WeatherApp weatherApp = (WeatherApp) context.getApplicationContext();
		UGCSettings ugcSettings = weatherApp.getSettingsAccessor().getUGCSettings();
        // A null UGC settings object disables the activity even when the station is configured.
        boolean ugcEnabled = (ugcSettings != null);
        setComponentEnabled(UGCExternalFormSubmissionActivity.class, ugcEnabled, context);		
	}
	
	/**
	 * Component enabled states set this way persist across restarts, and DONT_KILL_APP keeps the
	 * running process alive during the change.
	 */
	private void setComponentEnabled(Class<?> broadciastReciverClass, boolean enabled, Context context)
	{
		ComponentName component = new ComponentName(context, broadciastReciverClass);
		context.getPackageManager().setComponentEnabledSetting(component,
                enabled
                        ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                        : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
	}

}
