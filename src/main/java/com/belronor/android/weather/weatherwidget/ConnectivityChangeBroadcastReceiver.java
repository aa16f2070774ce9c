/*
 * Tracks network loss and return, using a persisted status that moves between two values so
 * repeated broadcasts of the same state cause no action. Losing connectivity broadcasts a cancel
 * request with reason 10 and disables the scheduler receiver. Regaining an available network
 * re-enables the scheduler and broadcasts CONTINUE_SCHEDULE. This receiver leaves itself enabled,
 * so it can turn the scheduler back on later.
 */
package com.belronor.android.weather.weatherwidget;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belronor.android.framework.settings.helpers.ConfigInfo;

public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = ConnectivityChangeBroadcastReceiver.class.getSimpleName();
	
	private static final String KEY_CONNECTION_STATUS="connection_status";
	
	/**
	 * Stored under KEY_CONNECTION_STATUS; only these two values are written.
	 */
	private static final int CONNECTION_STATUS_AVAILABLE = 5;
	private static final int CONNECTION_STATUS_NOT_AVAILABLE = 6;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(ConfigInfo.DEBUG)
		{
			Log.d(TAG, "onReceive: connectivity intent = "+intent);
			for(String extraKey : intent.getExtras().keySet())
			{
				Log.d(TAG, "extra " + extraKey + " = " + intent.getExtras().get(extraKey));
			}
		}
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
		{
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG, "no connectivity");
			}
			// The -1 default is used only for logging. The check below defaults to available, so a
			// missing key logs -1 but is treated as available.
			int savedConnectivityState = preferences.getInt(KEY_CONNECTION_STATUS, -1);
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG, "savedConnectivityState = " + savedConnectivityState);
			}
			// Acts only on a change from available or unknown to unavailable; a second
			// no-connectivity broadcast finds 6 stored and does nothing.
			if(preferences.getInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_AVAILABLE)
					!= CONNECTION_STATUS_NOT_AVAILABLE)
			{
				editor.putInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_NOT_AVAILABLE);
				editor.commit();
				disableUpdateBroadcats(context);
			}
		}
		else
		{
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG, "has connectivity");
			}
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			int savedConnectivityState = preferences.getInt(KEY_CONNECTION_STATUS, -1);
			if(ConfigInfo.DEBUG)
			{
				Log.d(TAG, "savedConnectivityState = " + savedConnectivityState);
			}
			// A broadcast without network info, or with an unavailable network, changes nothing in
			// either direction.
			if(networkInfo != null && networkInfo.isAvailable())
			{
				// A missing key counts as available, so the first connectivity broadcast after
				// install does not trigger a reschedule.
				if(preferences.getInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_AVAILABLE)
						!= CONNECTION_STATUS_AVAILABLE)
				{
					editor.putInt(KEY_CONNECTION_STATUS, CONNECTION_STATUS_AVAILABLE);
					editor.commit();
					// The scheduler is enabled before CONTINUE_SCHEDULE is sent, since a disabled
					// receiver does not get the broadcast.
					setComponentEnabled(AppWidgetUpdateScheduler.class, true, context);
					context.sendBroadcast(new Intent("com.wvue.android.weather.CONTINUE_SCHEDULE"));
				}
			}
		}
	}
	
	
	/**
	 * Unlike AppWidgetStatusBroadcastReceiver's version, this disables only the scheduler, keeping
	 * this receiver active to notice when the network returns.
	 */
	private void disableUpdateBroadcats(Context context)
	{
		Intent cancelIntent = new Intent("com.wvue.android.weather.CANCEL_WIDGET_UPDATES");
		cancelIntent.putExtra("reason", 10);
		context.sendBroadcast(cancelIntent);
		setComponentEnabled(AppWidgetUpdateScheduler.class, false, context);
	}
	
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
