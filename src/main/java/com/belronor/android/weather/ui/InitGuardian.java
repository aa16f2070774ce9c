/*
 * One-way flag: it starts false and, once set, stays true.
 */
package com.belronor.android.weather.ui;

public class InitGuardian
{
	private boolean initialized;
	
	public boolean isInitialized()
	{
		return initialized;
	}
	
	void setInitialized()
	{
		initialized = true;
	}
}
