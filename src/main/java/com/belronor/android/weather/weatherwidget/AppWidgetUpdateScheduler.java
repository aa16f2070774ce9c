/*
 * Drives periodic widget refreshes through AlarmManager alarms that start the
 * UPDATE_WEATHER_WIDGET service. A CANCEL_WIDGET_UPDATES broadcast either clears the alarms or,
 * for reason 11, clears them and starts the station-not-configured update service once. Any other
 * action falls through to scheduling, which happens only after the location manager has been
 * initialized. With a GPS home location it sets a one-shot update plus a RENEW_GPS broadcast half
 * an hour later that this receiver handles again; otherwise it sets a repeating half-hour alarm.
 * CONTINUE_SCHEDULE reuses the last successful update time stored in default preferences to avoid
 * refreshing early.
 */
package com.belronor.android.weather.weatherwidget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;
import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;
import com.belronor.android.weather.ui.WeatherApp;

import java.util.Date;

/*
* Schedules periodical widget update.  
*/
public class AppWidgetUpdateScheduler extends BroadcastReceiver
{
	private static final String TAG = AppWidgetUpdateScheduler.class.getSimpleName();
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "onReceive :: action = " + action);	
		}
		WeatherApp weatherApp = getWeatherApp(context);
		if("com.wvue.android.weather.CANCEL_WIDGET_UPDATES".equals(action))
		{
			// A cancel intent without the extra defaults to 12, which takes the cancel-everything
			// path below.
			int cancelationReason = intent.getIntExtra("reason", 12); 
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG, "onReceive: cancel reason = " + cancelationReason);
			}
			// Only reason 11 differs from the rest: any other value, such as 9 or 10 from the
			// other receivers, just removes both alarms.
			if(cancelationReason == 11)
			{
				scheduleNoStationWidgetUpdate(context);
			}
			else
			{
				cancelUpdates(context, getRenewGPSLocationOperation(context), getUpdateWidgetOperation(context));
			}
		}
		else
		{
			LocationManager locationManager = weatherApp.getDataLayerAccessor().getLocationManager();
			boolean locationManagerInitialized = locationManager.isInitialized();
			boolean continueLastSchedule = false;
			// After marking the alert acknowledged this action still reaches the scheduling step
			// below, so it also restarts the schedule from now.
			if("com.wvue.android.weather.ACKNOWLEDGE_ALERT".equals(action)){
				WeatherAlert alert = weatherApp.getLastActiveAlert();
				weatherApp.setAlertAcknowledged(alert);
			}
			else if("com.wvue.android.weather.RENEW_GPS".equals(action))
			{	// Skip scheduling if the mobile location doesn't need an update
				// RENEW_GPS is the broadcast the GPS one-shot alarm fires. Returning here leaves
				// no new alarm set, so the GPS cycle stops until some other action reschedules.
				if(locationManagerInitialized && ! locationManager.checkUpdateMobileLocation(false))
				{
					return;
				}
			}
			else if("com.wvue.android.weather.CONTINUE_SCHEDULE".equals(action))
			{
				continueLastSchedule = true;
			}
			// Without an initialized location manager nothing is scheduled and existing alarms are
			// left as they are.
			if(locationManagerInitialized)
			{
				scheduleWidgetUpdate(/* home location is GPS */ 
						locationManager.getLocationHolder().isMobileLocationHome(), 
						context, 0, 
						continueLastSchedule);
			}
		}	
	}
	
	/**
	 * Computes the first trigger as elapsed-realtime time, because ELAPSED_REALTIME alarms are
	 * measured from boot. The delay is added both to the elapsed clock for the alarm and to the
	 * wall clock for comparing with the stored update time.
	 */
	private void scheduleWidgetUpdate(boolean homeLocationIsGPS,
									  Context context, 
									  long delay, 
									  boolean continueLastSchedule)
	{
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "scheduleWidgetUpdate");
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long elapsedTime = SystemClock.elapsedRealtime();
		long startTime = elapsedTime + delay;
		long currentTime = System.currentTimeMillis();
		long alarmStartTime = currentTime + delay;
		// Start time is relative to boot time, which is derived from current and elapsed time
		long bootTime = currentTime - elapsedTime; 
		
		if(continueLastSchedule)
		{
			SharedPreferences preferences = 
					PreferenceManager.getDefaultSharedPreferences(context);
			// A missing value is 0, which is also what ConfigurationChangeListener writes, so the
			// half-hour window then lies decades in the past and the update starts immediately.
			long lastUpdateTime = preferences.getLong("last_successful_update_time", 0);
			long nextPossibleScheduleTime = lastUpdateTime + AlarmManager.INTERVAL_HALF_HOUR;
			if(alarmStartTime < nextPossibleScheduleTime)
			{// if last schedule may be continued 
				if(ConfigInfo.DEBUG)
				{
					Log.d(TAG, "scheduleWidgetUpdate: continuing last schedule");
					Log.d(TAG, "new start = " + new Date(alarmStartTime) + "; actual = " + new Date(nextPossibleScheduleTime));
				}
				// Converts the wall-clock target back to elapsed time. Example: elapsed 1,000,000
				// ms and the last update 10 minutes ago give a target 1,200,000 ms from now, so
				// startTime becomes 2,200,000, which fires in 20 minutes.
				startTime = nextPossibleScheduleTime - bootTime;
			}
		}
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "scheduleWidgetUpdate: start time = " + new Date(bootTime + startTime));
		}
		if(homeLocationIsGPS)
		{
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG,"scheduleWidgetUpdate: home is GPS: single start of update service now");
				Log.d(TAG,"scheduleWidgetUpdate: home is GPS: next GPS renew: " + 
						new Date(bootTime + startTime + AlarmManager.INTERVAL_HALF_HOUR));
			}
			// Same request code and intent as in cancelUpdates, so these alarms can later be
			// cancelled by rebuilding the PendingIntent.
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, startTime, getUpdateWidgetOperation(context));
			alarmManager.set(AlarmManager.ELAPSED_REALTIME, AlarmManager.INTERVAL_HALF_HOUR + startTime, getRenewGPSLocationOperation(context));
		}
		else
		{
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG,"scheduleWidgetUpdate: schedule update service");
			}
			// Switching from GPS to a fixed home location removes any pending GPS renewal so it
			// cannot restart the one-shot cycle.
			alarmManager.cancel(getRenewGPSLocationOperation(context));
			// A repeating alarm on the same update PendingIntent replaces any one-shot alarm set
			// earlier under the GPS branch.
			alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, startTime, AlarmManager.INTERVAL_HALF_HOUR, getUpdateWidgetOperation(context));
		}
	}
	private void scheduleNoStationWidgetUpdate(Context context)
	{
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "scheduleNoStationWidgetUpdate");
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG,"scheduleNoStationWidgetUpdate: schedule update service " + new Date(System.currentTimeMillis()));
		}
		// Both alarms go first so no periodic update follows the one-off station-not-configured
		// service start.
		alarmManager.cancel(getRenewGPSLocationOperation(context));
		alarmManager.cancel(getUpdateWidgetOperation(context));
		Intent startIntent = new Intent("com.wvue.android.weather.UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED");
		startIntent.setPackage(context.getPackageName());
		context.startService(startIntent);
	}
	
	/**
	 * AlarmManager matches alarms by PendingIntent equality, so rebuilding with the same action,
	 * package and request code 0 addresses the alarm set earlier.
	 */
	private PendingIntent getUpdateWidgetOperation(Context context)
	{
		Intent intent = new Intent("com.wvue.android.weather.UPDATE_WEATHER_WIDGET");
		intent.setPackage(context.getPackageName());
		return PendingIntent.getService(context, 0, intent, 0);
	}
	
	/**
	 * Fires a broadcast rather than a service, and it arrives back in onReceive as the RENEW_GPS
	 * action.
	 */
	private PendingIntent getRenewGPSLocationOperation(Context context)
	{
		Intent intent = new Intent("com.wvue.android.weather.RENEW_GPS");
		return PendingIntent.getBroadcast(context, 0, intent, 0);
	}
	private void cancelUpdates(Context context, PendingIntent... pendingIntents)
	{
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "cancelUpdates: canceling everything");
		}
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for(PendingIntent pendingIntent : pendingIntents)
		{
			alarmManager.cancel(pendingIntent);
		}
	}
	
	private WeatherApp getWeatherApp(Context context)
	{
		return (WeatherApp) context.getApplicationContext();
	}
}
