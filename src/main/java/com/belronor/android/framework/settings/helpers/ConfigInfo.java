/*
 * Holds one compile-time constant debug flag, set to false.
 */
package com.belronor.android.framework.settings.helpers;

public class ConfigInfo
{
	public static final boolean DEBUG = false;
}
