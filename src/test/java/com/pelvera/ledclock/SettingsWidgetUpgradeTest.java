/*
 * Drives the app end to end under Robolectric: it launches ClockDisplay through the manifest's
 * launch intent, follows icon taps and settings rows into the activities they start, and checks
 * the shared default preferences, the widget shadow and the broadcast receivers. The helpers
 * chain: launch starts the clock, open taps an icon and passes the started intent to started,
 * which builds that activity and idles the looper, and click taps a preference row by key. Billing
 * answers come from the static IabHelper.sInventory, which tests fill before launching and
 * tearDown resets along with the default locale.
 */
package com.pelvera.ledclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import yuku.ambilwarna.widget.AmbilWarnaPreference;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Settings, the widget, the upgrade, and the SMS and phone-state receivers. */
@RunWith(RobolectricTestRunner.class)
public class SettingsWidgetUpgradeTest {
	/**
	 * The upgrade's store id; a test marks it owned or priced in IabHelper.sInventory before
	 * launching.
	 */
	static final String SKU = "ledclock_upgrade";
	final Application app = RuntimeEnvironment.getApplication();
	Locale locale;

	@Before
	public void setUp() {
		// The JVM default is saved for tearDown and pinned to US so that locale-dependent text
		// comes out the same on every machine.
		locale = Locale.getDefault();
		Locale.setDefault(Locale.US);
		// Storage permission held, so the launch asks nothing.
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	@After
	public void tearDown() {
		// sInventory is static and outlives the test, so purchases or prices set here would
		// otherwise leak into later tests.
		IabHelper.sInventory = new Inventory();
		Database.deactivate();
		Locale.setDefault(locale);
	}

	/**
	 * The one preference file that both the settings screen and the clock use, so assertions on it
	 * show what the clock will read.
	 */
	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	void idle() {
		// Runs every task queued on the main looper without moving its clock, so posted
		// broadcasts, clicks and dialog results take effect before the next assertion.
		shadowOf(app.getMainLooper()).idle();
	}

	ActivityController<ClockDisplay> launch() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Guards the chain: if the manifest's launcher were another class, every test built on
		// launch would test the wrong screen.
		assertEquals(ClockDisplay.class.getName(), launch.getComponent().getClassName());
		return Robolectric.buildActivity(ClockDisplay.class, launch).setup();
	}

	/** Takes the activity the last action started, checks its class and starts it. */
	<T extends Activity> T started(Activity from, Class<T> cls) {
		// This pops the oldest started intent; when the last action started nothing it is null and
		// the next line fails.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return a;
	}

	<T extends Activity> T open(Activity clock, int icon, Class<T> cls) {
		clock.findViewById(icon).performClick();
		return started(clock, cls);
	}

	/** Taps the settings row of the preference with this key. */
	void click(PreferenceActivity screen, String key) {
		// A PreferenceActivity lists its preferences as adapter items, so the row is found by
		// matching keys; rows without that key, such as categories, are skipped.
		ListView list = screen.getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// performItemClick goes through the list's item-click path, as a real tap does, so
				// the preference handles it itself.
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
				idle();
				return;
			}
		}
		fail("no row " + key);
	}

	String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	@Test
	public void baseColourCopiesIntoTimeDateAndSecondaryColours() {
		// iv4 on the clock opens the settings screen.
		Preferences screen = open(launch().get(), R.id.iv4, Preferences.class);
		// What the colour dialog's OK does: store the value and refresh the row.
		((AmbilWarnaPreference) screen.findPreference("prefkey_baseColour")).forceSetValue(0xFF123456);
		for (String key : new String[]{"prefkey_timeColour", "prefkey_dateColour", "prefkey_secondaryColour"})
			assertEquals(key, 0xFF123456, prefs().getInt(key, 0));
	}

	@Test
	public void settingsChangedOnTheScreenReachTheClock() {
		ActivityController<ClockDisplay> clock = launch();
		Preferences screen = open(clock.get(), R.id.iv4, Preferences.class);
		click(screen, "prefkey_orientation");
		// Item 1 of the orientation list is the choice that the last assertion expects to give
		// portrait.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		// Both rows are checkboxes that default to off, so one tap each must store true.
		click(screen, "7_settings_ui_seconds");
		click(screen, "7_settings_fonteffects");
		// The keys ClockDisplay reads.
		assertTrue(prefs().getBoolean("7_settings_ui_seconds", false));
		assertTrue(prefs().getBoolean("7_settings_fonteffects", false));
		// The orientation is checked only after pause and resume, since the test relies on the
		// clock applying the stored settings when it comes back.
		clock.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, clock.get().getRequestedOrientation());
	}

	@Test
	public void rateAndContactEntriesSendTheirIntents() {
		Preferences screen = open(launch().get(), R.id.iv4, Preferences.class);
		click(screen, "prefkey_rate");
		Intent rate = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals("market://details?id=com.pelvera.ledclock", rate.getDataString());
		// Rating also sets this flag in the separate apprater file, so the rate prompt is not
		// offered again.
		assertTrue(app.getSharedPreferences("apprater", 0).getBoolean("dontshowagain7", false));
		click(screen, "prefkey_contactEmail");
		Intent mail = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	ShadowAppWidgetManager widgetUpdated(int id) {
		// Binding the id to Widget1Provider on the shadow manager is what lets the update
		// broadcast reach the provider and getViewFor return the drawn views.
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(id, new ComponentName(app, Widget1Provider.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		idle();
		return widgets;
	}

	@Test
	public void widgetUpdateDrawsTheWidgetAndItsTapsOpenClockAndAlarms() {
		// Any id works; it only has to match the one bound.
		View widget = widgetUpdated(7).getViewFor(7);
		ImageView time = widget.findViewById(R.id.widget1time);
		assertNotNull(time.getDrawable());
		assertNotNull(((ImageView) widget.findViewById(R.id.widgetdate)).getDrawable());
		// The widget's taps carry pending intents, so the started activity is read from the
		// application's shadow, not an activity's.
		time.performClick();
		assertEquals(ClockDisplay.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		widget.findViewById(R.id.widgetbell).performClick();
		assertEquals(AlarmList.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/** The minute alarm that redraws the widget starts with the first widget and stops with the last. */
	@Test
	public void widgetMinuteAlarmStopsWithTheLastWidget() {
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED).setClass(app, Widget1Provider.class));
		idle();
		// 60000 ms is one minute; get(0) throws if enabling scheduled nothing.
		assertEquals(60000L, alarms.getScheduledAlarms().get(0).interval);
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(app, Widget1Provider.class));
		idle();
		assertTrue(alarms.getScheduledAlarms().isEmpty());
	}

	@Test
	public void widgetConfigureSaveConfirmsTheIdAndNoIdCancels() {
		// Id 9 is bound first, so the configure screen gets a real widget id.
		widgetUpdated(9);
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(app, WidgetConfigure.class);
		WidgetConfigure screen = Robolectric.buildActivity(WidgetConfigure.class,
				new Intent(configure).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 9)).setup().get();
		screen.findViewById(R.id.widgetSave).performClick();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(9, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		// Without EXTRA_APPWIDGET_ID the screen must finish at once with RESULT_CANCELED.
		WidgetConfigure noId = Robolectric.buildActivity(WidgetConfigure.class, configure).setup().get();
		assertTrue(noId.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(noId).getResultCode());
	}

	@Test
	public void launchRevokesAStoredProFlagThatBillingDoesNotConfirm() {
		// commit, unlike apply, writes before returning, so the launch sees the flag.
		prefs().edit().putBoolean("prefkey_isPro", true).commit();
		// The inventory is empty here, so the launch's billing check finds no purchase and clears
		// the flag.
		launch();
		assertFalse(prefs().getBoolean("prefkey_isPro", true));
		assertEquals(app.getString(R.string.upgrade_features_revoked_title), title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void launchGrantsProForAnOwnedPurchase() {
		// With the sku owned, the launch must set the flag and show the granted dialog.
		IabHelper.sInventory.addPurchase(SKU);
		launch();
		assertTrue(prefs().getBoolean("prefkey_isPro", false));
		assertEquals(app.getString(R.string.upgrade_features_granted_title), title(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	public void upgradeFromSettingsEndsUnpaidAndFreeUsersGetAds() {
		ClockDisplay clock = launch().get();
		Preferences screen = open(clock, R.id.iv4, Preferences.class);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.adView).getVisibility());
		click(screen, "prefkey_upgrade");
		Upgrade upgrade = started(screen, Upgrade.class);
		assertEquals(app.getString(R.string.settings_upgrade_description), ((TextView) upgrade.findViewById(R.id.upgradeText)).getText().toString());
		upgrade.findViewById(R.id.upgradeBuy).performClick();
		assertEquals(app.getString(R.string.upgrade_notcompleted), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("prefkey_isPro", false));
		AlarmList alarms = open(clock, R.id.iv1, AlarmList.class);
		assertEquals(View.VISIBLE, alarms.findViewById(R.id.adView).getVisibility());
	}

	String price() {
		// Empty when no price was ever stored.
		return prefs().getString("8_premiumprice", "");
	}

	@Test
	public void launchesTrackTheUpgradePrice() {
		// Trace: the first launch stores $4.99 and shows nothing, having no earlier price; $2.99
		// is lower, so the second launch shows the price-drop dialog quoting new before old and
		// stores it; $3.99 is higher, so no new dialog appears but the price is stored; an empty
		// inventory gives "" and leaves $3.99 stored.
		IabHelper.sInventory.setPrice(SKU, "$4.99");
		launch();
		assertEquals("$4.99", price());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		IabHelper.sInventory.setPrice(SKU, "$2.99");
		ClockDisplay clock = launch().get();
		AlertDialog drop = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.upgrade_pricealert_title), title(drop));
		String message = shadowOf(drop).getMessage().toString();
		assertTrue(message, message.contains("$2.99") && message.indexOf("$2.99") < message.indexOf("$4.99"));
		assertEquals("$2.99", price());
		// The dialog's positive button must lead to the upgrade screen.
		drop.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Upgrade.class.getName(), shadowOf(clock).getNextStartedActivity().getComponent().getClassName());

		IabHelper.sInventory.setPrice(SKU, "$3.99");
		launch();
		assertSame(drop, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("$3.99", price());

		IabHelper.sInventory = new Inventory();
		launch();
		assertEquals("$3.99", price());
	}

	@Test
	public void smsAndIncomingCallsAreForwardedUnlessSwitchedOff() {
		final List<Boolean> forwarded = new ArrayList<>();
		final List<String> calls = new ArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Records whether the app forwarded the SMS as an ordered broadcast.
				forwarded.add(isOrderedBroadcast());
			}
		}, new IntentFilter("SMSRECEIVE"));
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				calls.add(intent.getAction());
			}
		}, new IntentFilter("CALLRECEIVE"));
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
		assertEquals(List.of(true), forwarded);
		// With this switch off the forward is skipped, so the list stays at one entry.
		prefs().edit().putBoolean("prefkey_notifySMS", false).commit();
		app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		idle();
		assertEquals(1, forwarded.size());

		// A state change without EXTRA_STATE must still leave a phone-state listener registered
		// with TelephonyManager, but forward no call.
		app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
		idle();
		assertNotNull(shadowOf(app.getSystemService(TelephonyManager.class)).getListener());
		assertTrue(calls.isEmpty());
		// Only the ringing state is forwarded, as CALLRECEIVE.
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		app.sendBroadcast(ringing);
		idle();
		assertEquals(List.of("CALLRECEIVE"), calls);
		prefs().edit().putBoolean("prefkey_notifyCall", false).commit();
		app.sendBroadcast(ringing);
		idle();
		assertEquals(1, calls.size());
	}
}
