package com.belronor.android.framework.wxdata.controller;

import android.content.Context;
import android.preference.PreferenceManager;

public class WeatherDataProvider
{
	private final Context context;
	
	public WeatherDataProvider(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Drops the cached weather data, so the next update fetches it anew.
	 */
	public void invalidateWeatherData()
	{
		PreferenceManager.getDefaultSharedPreferences(context).edit().remove("weather_data").commit();
	}
}
