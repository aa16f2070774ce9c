/*
 * Immutable value object carrying only an alert id string.
 */
package com.belronor.android.framework.wxdata.weather.wo;

public class WeatherAlert
{
	private final String id;
	
	public WeatherAlert(String id)
	{
		this.id = id;
	}
	
	public String getId()
	{
		return id;
	}
}
