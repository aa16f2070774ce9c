/*
 * Robolectric tests that drive the widget jobs purely through actions and then check what the
 * platform recorded: component enabled states, scheduled alarms, later broadcasts, started
 * services and activities, and preference values. Each test seeds keys such as home_location in
 * the default preferences before sending, since the code under test reads the same store. The
 * helpers wrap the send step and the recurring assertions, so each test reads as a sequence of
 * sends and expectations. Equality checks against SystemClock.elapsedRealtime() rely on
 * Robolectric's clock standing still during the test.
 */
package com.belronor.android.weather.weatherwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.belronor.android.weather.ui.UGCExternalFormSubmissionActivity;
import com.belronor.android.weather.ui.WeatherApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;

/*
* Each job: a broadcast sent through the application context, the main looper idled, and what
* Android then holds.
*/
@RunWith(RobolectricTestRunner.class)
public class WeatherWidgetJobsTest
{
	/**
	 * Every action the tests send or expect is this prefix plus a name.
	 */
	private static final String PREFIX = "com.wvue.android.weather.";
	private static final long HALF_HOUR = AlarmManager.INTERVAL_HALF_HOUR;
	/**
	 * The cast needs the manifest to name WeatherApp as the application; Robolectric gives each
	 * test a fresh one.
	 */
	private final WeatherApp app = (WeatherApp) RuntimeEnvironment.getApplication();
	/**
	 * The same store that SettingsAccessor, LocationManager and WeatherApp read, so values put
	 * here steer the code under test.
	 */
	private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
	
	private void send(Intent intent)
	{
		// The sent intent itself is recorded in getBroadcastIntents, so the broadcast counts in
		// the tests include the test's own sends.
		app.sendBroadcast(intent);
		// Without idling, the paused main looper would hold the broadcast undelivered and every
		// assertion would see the state before it.
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	private void send(String action)
	{
		send(new Intent(action));
	}
	
	private void placeWidget()
	{
		AppWidgetProviderInfo provider = new AppWidgetProviderInfo();
		// The package comes from the app, so the package check in
		// WSIWeatherDataService.checkWidgetsEnabled matches this provider.
		provider.provider = new ComponentName(app, "WeatherWidgetProvider");
		shadowOf(AppWidgetManager.getInstance(app)).addInstalledProvider(provider);
		// Binding widget id 1 makes getAppWidgetIds non-empty for the provider.
		shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(1, provider);
	}
	
	private int state(Class<?> component)
	{
		// Returns DEFAULT for a component never switched, which is how the tests tell "left alone"
		// from "enabled".
		return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, component));
	}
	
	private List<ScheduledAlarm> alarms()
	{
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}
	
	private String action(ScheduledAlarm alarm)
	{
		// The pending intent's saved intent carries the action that the alarm will broadcast.
		return shadowOf(alarm.operation).getSavedIntent().getAction();
	}
	
	private Intent lastBroadcast()
	{
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Throws on an empty list; callers use it only after a send, which records at least one
		// intent.
		return broadcasts.get(broadcasts.size() - 1);
	}
	
	private void assertUpdatesStopped(int reason)
	{
		// A missing reason extra reads as 0, so it can never match the expected 9, 10 or 11.
		Intent cancel = lastBroadcast();
		assertEquals(PREFIX + "CANCEL_WIDGET_UPDATES", cancel.getAction());
		assertEquals(reason, cancel.getIntExtra("reason", 0));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(AppWidgetUpdateScheduler.class));
	}
	
	/**
	 * @return the start of the one alarm, a repeating update every half hour
	 */
	private long repeatingUpdateStart()
	{
		// Exactly one alarm, so a leftover GPS renewal alarm fails here.
		assertEquals(1, alarms().size());
		ScheduledAlarm alarm = alarms().get(0);
		assertEquals(PREFIX + "UPDATE_WEATHER_WIDGET", action(alarm));
		// ELAPSED_REALTIME means start times compare with SystemClock.elapsedRealtime(), not the
		// wall clock.
		assertEquals(AlarmManager.ELAPSED_REALTIME, alarm.type);
		assertEquals(HALF_HOUR, alarm.interval);
		return alarm.triggerAtTime;
	}
	
	private void assertMobilePairFromNow()
	{
		long now = SystemClock.elapsedRealtime();
		assertEquals(2, alarms().size());
		// Both alarms are one-shot with interval 0; RENEW_GPS fires half an hour after now and the
		// other, whose action goes unchecked, fires now. With now at 1000 ms the expected starts
		// are 1801000 and 1000.
		for(ScheduledAlarm alarm : alarms())
		{
			assertEquals(0, alarm.interval);
			boolean renew = action(alarm).equals(PREFIX + "RENEW_GPS");
			assertEquals(renew ? now + HALF_HOUR : now, alarm.triggerAtTime);
		}
	}
	
	// The status receiver
	@Test
	public void statusBarOffHidesNotificationAndStopsUpdatesWithoutWidget()
	{
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification under the id that the status-bar-off broadcast is expected to
		// remove.
		notificationManager.notify(16764091, new Notification());
		send(PREFIX + "SB_DISABLED");
		assertNull(shadowOf(notificationManager).getNotification(16764091));
		// With no widget placed, the cancel with reason 9 must follow.
		assertUpdatesStopped(9);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(ConnectivityChangeBroadcastReceiver.class));
	}
	
	@Test
	public void statusBarOffKeepsUpdatesForPlacedWidget()
	{
		placeWidget();
		send(PREFIX + "SB_DISABLED");
		// One broadcast is only the test's own intent, so with a widget placed no cancel was sent.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		// DEFAULT shows the scheduler was never touched.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(AppWidgetUpdateScheduler.class));
	}
	
	@Test
	public void widgetOffStopsUpdatesOnlyWithStatusBarOff()
	{
		send(PREFIX + "WEATHER_WIDGET_DISABLED");
		// With show_weather_in_sb not stored, only the sent intent is recorded; storing false
		// turns the same broadcast into a reason 9 stop.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		preferences.edit().putBoolean("show_weather_in_sb", false).commit();
		send(PREFIX + "WEATHER_WIDGET_DISABLED");
		assertUpdatesStopped(9);
	}
	
	@Test
	public void oneFeatureOnEnablesComponentsAndWakesWidget()
	{
		send(PREFIX + "SB_ENABLED");
		// Enabling one feature from nothing switches both components on explicitly and ends with a
		// wake-up broadcast.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppWidgetUpdateScheduler.class));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(ConnectivityChangeBroadcastReceiver.class));
		assertEquals(PREFIX + "WAKE_UP_WIDGET", lastBroadcast().getAction());
	}
	
	@Test
	public void bothFeaturesOnLeaveComponentsButWakeWidget()
	{
		placeWidget();
		send(PREFIX + "WEATHER_WIDGET_ENABLED");
		// With a widget already placed, enabling the widget leaves the scheduler at DEFAULT yet
		// still wakes the widget.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, state(AppWidgetUpdateScheduler.class));
		assertEquals(PREFIX + "WAKE_UP_WIDGET", lastBroadcast().getAction());
	}
	
	// The scheduler
	@Test
	public void freshScheduleFollowsHomeLocation()
	{
		send(PREFIX + "WAKE_UP_WIDGET");
		// With no home_location stored, LocationManager.isInitialized is false and no alarm is
		// set.
		assertTrue(alarms().isEmpty());
		preferences.edit().putString("home_location", "mobile").commit();
		send(PREFIX + "WAKE_UP_WIDGET");
		assertMobilePairFromNow();
		// A fixed home cancels the GPS renewal left from the mobile home.
		preferences.edit().putString("home_location", "fixed").commit();
		send(PREFIX + "WAKE_UP_WIDGET");
		// A fresh schedule's repeating update starts now.
		assertEquals(SystemClock.elapsedRealtime(), repeatingUpdateStart());
	}
	
	@Test
	public void continuedScheduleWaitsForHalfHourAfterLastUpdate()
	{
		long before = System.currentTimeMillis();
		// The expected start is the rest of the half hour after this update: with the update
		// 600000 ms ago, 1800000 − 600000 = 1200000 ms after elapsed now.
		long lastUpdate = before - 600000;
		preferences.edit().putString("home_location", "fixed").putLong("last_successful_update_time", lastUpdate).commit();
		send(PREFIX + "CONTINUE_SCHEDULE");
		// The wall clock runs on, so the scheduler's "now", read back from the start, lies between
		// the times around the broadcast.
		long schedulerNow = lastUpdate + HALF_HOUR + SystemClock.elapsedRealtime() - repeatingUpdateStart();
		// A range rather than equality, because the scheduler read the wall clock at some moment
		// inside the send.
		assertTrue(before <= schedulerNow && schedulerNow <= System.currentTimeMillis());
	}
	
	@Test
	public void renewGpsSchedulesNextPairOnlyForMobileHome()
	{
		preferences.edit().putString("home_location", "fixed").commit();
		send(PREFIX + "RENEW_GPS");
		// With a fixed home, RENEW_GPS schedules nothing.
		assertTrue(alarms().isEmpty());
		preferences.edit().putString("home_location", "mobile").commit();
		send(PREFIX + "RENEW_GPS");
		// With a mobile home, the same action sets the next pair from now.
		assertMobilePairFromNow();
	}
	
	@Test
	public void acknowledgedAlertIsStoredAndScheduleRenewed()
	{
		// The stored id is the key WeatherApp.getLastActiveAlert reads, and the check below reads
		// the key setAlertAcknowledged writes.
		preferences.edit().putString("home_location", "fixed").putString("last_active_alert", "alert-7").commit();
		send(PREFIX + "ACKNOWLEDGE_ALERT");
		assertEquals("alert-7", preferences.getString("acknowledged_alert", null));
		// Acknowledging also restarts the fixed-home repeating update from now.
		assertEquals(SystemClock.elapsedRealtime(), repeatingUpdateStart());
	}
	
	@Test
	public void cancelStopsAlarmsAndStartsNoStationUpdateForReasonEleven()
	{
		preferences.edit().putString("home_location", "mobile").commit();
		send(PREFIX + "WAKE_UP_WIDGET");
		send(PREFIX + "CANCEL_WIDGET_UPDATES");
		// Without a reason extra, the cancel clears the mobile pair and starts no service.
		assertTrue(alarms().isEmpty());
		assertNull(shadowOf(app).getNextStartedService());
		send(PREFIX + "WAKE_UP_WIDGET");
		send(new Intent(PREFIX + "CANCEL_WIDGET_UPDATES").putExtra("reason", 11));
		assertTrue(alarms().isEmpty());
		// Reason 11 additionally starts the station-not-configured update, addressed to this app's
		// package.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(PREFIX + "UPDATE_WEATHER_WIDGET_STATION_NOT_CONFIGURED", service.getAction());
		assertEquals(app.getPackageName(), service.getPackage());
	}
	
	// Configuration changes
	@Test
	public void localeChangeDropsWeatherDataAndRestartsUpdatesNow()
	{
		preferences.edit().putString("home_location", "fixed").putString("weather_data", "cached")
				.putLong("last_successful_update_time", System.currentTimeMillis()).commit();
		send(Intent.ACTION_TIMEZONE_CHANGED);
		// A time zone change keeps the cached weather data.
		assertTrue(preferences.contains("weather_data"));
		send(Intent.ACTION_LOCALE_CHANGED);
		// A locale change removes it, as WeatherDataProvider.invalidateWeatherData does, and
		// zeroes the last update time.
		assertFalse(preferences.contains("weather_data"));
		assertEquals(0, preferences.getLong("last_successful_update_time", -1));
		// With the last update time at 0, the repeating update restarts at once.
		assertEquals(SystemClock.elapsedRealtime(), repeatingUpdateStart());
	}
	
	// Connectivity
	@Test
	public void connectivityLossStopsAndReturnResumesUpdatesOnce()
	{
		// EXTRA_NO_CONNECTIVITY set to true marks the loss; no network info is attached.
		Intent lost = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true);
		send(lost);
		// The loss stores connection_status 6 and stops updates with reason 10.
		assertEquals(6, preferences.getInt("connection_status", 0));
		assertUpdatesStopped(10);
		send(lost);
		// Three broadcasts are the two sends plus one cancel, so the repeated loss sent no second
		// cancel.
		assertEquals(3, shadowOf(app).getBroadcastIntents().size());
		NetworkInfo networkInfo = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A connected Wi-Fi network info marks the return.
		send(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, networkInfo));
		// The return stores 5, re-enables the scheduler and resumes with CONTINUE_SCHEDULE, which
		// waits out the half hour as tested above.
		assertEquals(5, preferences.getInt("connection_status", 0));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppWidgetUpdateScheduler.class));
		assertEquals(PREFIX + "CONTINUE_SCHEDULE", lastBroadcast().getAction());
	}
	
	// Station configuration
	@Test
	public void stationConfigurationSwitchesDependentComponents()
	{
		send(PREFIX + "STATION_CONFIGURED");
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(AppWidgetStatusBroadcastReceiver.class));
		// The UGC activity stays disabled while ugc_form_url is absent, matching
		// SettingsAccessor.getUGCSettings returning null.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(UGCExternalFormSubmissionActivity.class));
		preferences.edit().putString("ugc_form_url", "https://example.com/form").commit();
		send(PREFIX + "STATION_CONFIGURED");
		// Once the address is stored, a second configure enables the activity.
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(UGCExternalFormSubmissionActivity.class));
		send(PREFIX + "STATION_NOT_CONFIGURED");
		// Unconfiguring sends the cancel with reason 11 and disables all four components.
		assertEquals(11, lastBroadcast().getIntExtra("reason", 0));
		for(Class<?> component : new Class<?>[] {AppWidgetUpdateScheduler.class, AppWidgetStatusBroadcastReceiver.class,
				ConnectivityChangeBroadcastReceiver.class, UGCExternalFormSubmissionActivity.class})
		{
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(component));
		}
	}
	
	// The UGC form
	@Test
	public void ugcActivityOpensFormAndFinishes()
	{
		preferences.edit().putString("ugc_form_url", "https://example.com/form").commit();
		// setupActivity runs onCreate, where the activity starts the view intent and calls finish.
		UGCExternalFormSubmissionActivity activity = Robolectric.setupActivity(UGCExternalFormSubmissionActivity.class);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// The viewed data is exactly the stored address.
		assertEquals("https://example.com/form", view.getDataString());
		assertTrue(activity.isFinishing());
	}
}
