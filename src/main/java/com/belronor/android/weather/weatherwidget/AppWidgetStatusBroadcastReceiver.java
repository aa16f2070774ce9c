/*
 * Keeps background widget updating alive only while the status-bar weather notification or the
 * weather widget still needs it. Each broadcast reads both flags first: the notification
 * preference and WSIWeatherDataService.checkWidgetsEnabled. A disable action stops updates once
 * neither feature remains, by broadcasting a cancel request and disabling the scheduler and
 * connectivity receivers. An enable action turns those receivers back on when exactly one feature
 * is on, then always broadcasts WAKE_UP_WIDGET. Actions other than the four listed are ignored.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.weather.ui.WeatherApp;
import com.wvue.android.weather.R;

/*
* Receives status broadcasts to manage widget.
*/
public class AppWidgetStatusBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = AppWidgetStatusBroadcastReceiver.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "onReceive: action = " + action);	
		}
		WeatherApp weatherApp = (WeatherApp) context.getApplicationContext(); 
		// A missing preference counts as enabled, so before the user has touched the setting the
		// notification is treated as on.
		boolean statusBarNotificationEnabled = isStatusBarNotificationEnabled(weatherApp);
		boolean weatherWidgetEnabled = isWeatherWidgetEnabled(context);
		if("com.wvue.android.weather.SB_DISABLED".equals(action))
		{
			// Removes the notification posted under this fixed id whether or not updates keep
			// running for the widget.
			hideStatusBarNotifications(context);
			if(! weatherWidgetEnabled)
			{
				disableUpdateBroadcats(context);
			}
		}
		else if("com.wvue.android.weather.WEATHER_WIDGET_DISABLED".equals(action))
		{
			// Only the notification flag decides here; the widget flag read above is not consulted
			// in this branch.
			if(! statusBarNotificationEnabled)
			{
				disableUpdateBroadcats(context);
			}
		}
		else if("com.wvue.android.weather.SB_ENABLED".equals(action)
				|| "com.wvue.android.weather.WEATHER_WIDGET_ENABLED".equals(action))
		{
			// XOR is true only when exactly one feature is on. For example, notification true and
			// widget false gives true and enables the receivers, while both true gives false and
			// leaves component states untouched.
			if(statusBarNotificationEnabled ^ weatherWidgetEnabled)
			{// if basically one of status bar notification or weather widget is enabled receivers must be enabled
				setComponentEnabled(AppWidgetUpdateScheduler.class, true, context);
				setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, true, context);
			}
			// Sent on every enable action, including when no component state changed above.
			context.sendBroadcast(new Intent("com.wvue.android.weather.WAKE_UP_WIDGET"));
		}
	}
	
	/**
	 * DONT_KILL_APP lets the component state change without stopping the running process.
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
	private void hideStatusBarNotifications(Context context)
	{
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(16764091);
	}	
	
	/**
	 * The cancel request carries reason 9, which the scheduler handles as a plain cancel of both
	 * alarms, and it is sent before the two receivers are disabled.
	 */
	private void disableUpdateBroadcats(Context context)
	 {
		Intent cancelWidgetUpdatesIntent = new Intent("com.wvue.android.weather.CANCEL_WIDGET_UPDATES");
		cancelWidgetUpdatesIntent.putExtra("reason", 9);
		context.sendBroadcast(cancelWidgetUpdatesIntent);
		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
		setComponentEnabled(ConnectivityChangeBroadcastReceiver.class, false, context);
	 }
	
	private boolean isStatusBarNotificationEnabled(WeatherApp weatherApp)
	{
		 SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(weatherApp);
		 return preferences.getBoolean(weatherApp.getString(R.string.show_weather_in_sb), true);
	}
	
	private boolean isWeatherWidgetEnabled(Context context)
	{
		return WSIWeatherDataService.checkWidgetsEnabled(context);
	}
}
