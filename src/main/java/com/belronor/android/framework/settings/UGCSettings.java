/*
 * Immutable holder for the form address that SettingsAccessor builds from preferences.
 */
package com.belronor.android.framework.settings;

public class UGCSettings
{
	private final String formUrl;
	
	public UGCSettings(String formUrl)
	{
		this.formUrl = formUrl;
	}
	
	public String getFormUrl()
	{
		return formUrl;
	}
}
