/*
 * Reports a mobile home only when the stored home_location is exactly "mobile"; a missing entry or
 * any other value yields false.
 */
package com.belronor.android.framework.wxdata.controller;

import android.content.Context;
import android.preference.PreferenceManager;

public class LocationHolder
{
	private final Context context;
	
	public LocationHolder(Context context)
	{
		this.context = context;
	}
	
	public boolean isMobileLocationHome()
	{
		return "mobile".equals(PreferenceManager.getDefaultSharedPreferences(context).getString("home_location", null));
	}
}
