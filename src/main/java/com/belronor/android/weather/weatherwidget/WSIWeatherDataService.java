package com.belronor.android.weather.weatherwidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;

/*
* Only the widget check of the weather data service; the service itself belongs to the rest of the
* app.
*/
public class WSIWeatherDataService
{
	/**
	 * @return true when at least one widget of an installed provider from this app is placed
	 */
	public static boolean checkWidgetsEnabled(Context context)
	{
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		for(AppWidgetProviderInfo providerInfo : appWidgetManager.getInstalledProviders())
		{
			if(context.getPackageName().equals(providerInfo.provider.getPackageName())
					&& appWidgetManager.getAppWidgetIds(providerInfo.provider).length > 0)
			{
				return true;
			}
		}
		return false;
	}
}
