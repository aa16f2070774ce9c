/*
 * Builds one LocationManager and one WeatherDataProvider from a single Context and hands out those
 * same instances, so every caller shares them. Both work on that Context's default shared
 * preferences.
 */
package com.belronor.android.framework.wxdata;

import android.content.Context;

import com.belronor.android.framework.wxdata.controller.LocationManager;
import com.belronor.android.framework.wxdata.controller.WeatherDataProvider;

public class DataLayerAccessor
{
	private final LocationManager locationManager;
	private final WeatherDataProvider weatherDataProvider;
	
	public DataLayerAccessor(Context context)
	{
		locationManager = new LocationManager(context);
		weatherDataProvider = new WeatherDataProvider(context);
	}
	
	public LocationManager getLocationManager()
	{
		return locationManager;
	}
	
	public WeatherDataProvider getWeatherDataProvider()
	{
		return weatherDataProvider;
	}
}
