package com.belronor.android.framework.settings;

import android.content.Context;
import android.preference.PreferenceManager;

public class SettingsAccessor
{
	private final Context context;
	
	public SettingsAccessor(Context context)
	{
		this.context = context;
	}
	
	/**
	 * UGC settings exist only when a form address is stored.
	 */
	public UGCSettings getUGCSettings()
	{
		String formUrl = PreferenceManager.getDefaultSharedPreferences(context).getString("ugc_form_url", null);
		return formUrl == null ? null : new UGCSettings(formUrl);
	}
}
