/*
 * Application object that builds the settings and data accessors once in onCreate and hands out
 * those shared instances. It also reads the last active alert id and writes acknowledged alert ids
 * in the default shared preferences.
 */
package com.belronor.android.weather.ui;

import android.app.Application;
import android.preference.PreferenceManager;

import com.belronor.android.framework.settings.SettingsAccessor;
import com.belronor.android.framework.wxdata.DataLayerAccessor;
import com.belronor.android.framework.wxdata.weather.wo.WeatherAlert;

public class WeatherApp extends Application
{
	private SettingsAccessor settingsAccessor;
	private DataLayerAccessor dataLayerAccessor;
	private InitGuardian initGuardian;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// The guard is created first and marked only after both accessors exist, so isInitialized
		// is true only once the getters return non-null objects.
		initGuardian = new InitGuardian();
		settingsAccessor = new SettingsAccessor(this);
		dataLayerAccessor = new DataLayerAccessor(this);
		initGuardian.setInitialized();
	}
	
	public SettingsAccessor getSettingsAccessor()
	{
		return settingsAccessor;
	}
	
	public DataLayerAccessor getDataLayerAccessor()
	{
		return dataLayerAccessor;
	}
	
	public InitGuardian getInitGuardian()
	{
		return initGuardian;
	}
	
	/**
	 * @return the alert whose id is stored as the last active one, or null when none is
	 */
	public WeatherAlert getLastActiveAlert()
	{
		String alertId = PreferenceManager.getDefaultSharedPreferences(this).getString("last_active_alert", null);
		return alertId == null ? null : new WeatherAlert(alertId);
	}
	
	public void setAlertAcknowledged(WeatherAlert alert)
	{
		// A null alert writes nothing, leaving any earlier acknowledged id in place.
		if(alert != null)
		{
			PreferenceManager.getDefaultSharedPreferences(this).edit().putString("acknowledged_alert", alert.getId()).commit();
		}
	}
}
