package com.belronor.android.framework.wxdata.controller;

import android.content.Context;
import android.preference.PreferenceManager;

public class LocationManager
{
	private final Context context;
	private final LocationHolder locationHolder;
	
	public LocationManager(Context context)
	{
		this.context = context;
		locationHolder = new LocationHolder(context);
	}
	
	public LocationHolder getLocationHolder()
	{
		return locationHolder;
	}
	
	/**
	 * Initialized once a home location is saved.
	 */
	public boolean isInitialized()
	{
		return PreferenceManager.getDefaultSharedPreferences(context).contains("home_location");
	}
	
	/**
	 * The mobile (GPS) location needs an update when forced, or when it is the home location.
	 */
	public boolean checkUpdateMobileLocation(boolean forceUpdate)
	{
		return forceUpdate || locationHolder.isMobileLocationHome();
	}
}
