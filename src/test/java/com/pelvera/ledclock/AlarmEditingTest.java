/*
 * Robolectric tests drive AlarmList and AlarmPreferences through clicks and dialogs and check the
 * outcome in Database. Helpers store alarms directly, mark one as the running nap timer, tap
 * preferences, press OK on the latest dialog, pick list items and print every stored value of an
 * alarm on one line. The locale is fixed to the UK so dates and toasts match the expected text.
 * The static database helper is dropped after each test, so the next test opens the database
 * again.
 */
package com.pelvera.ledclock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;
import android.preference.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.*;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm list and the alarm editor, with the save checks and Database rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AlarmEditingTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private Locale locale;

	@Before
	public void setUp() {
		locale = Locale.getDefault();
		// The UK locale gives texts such as "15 Jun 2035" in toasts and summaries.
		Locale.setDefault(Locale.UK);
	}

	@After
	public void tearDown() {
		// Clears Database's static helper so the next test's first call builds a new one.
		Database.deactivate();
		Locale.setDefault(locale);
	}

	// ---- helpers ----

	/** Stores an alarm ringing minutes from now (or on day/month/year when year > 0) and returns its id. */
	private int store(String name, int minutes, boolean active, int day, int month, int year) {
		Calendar c = Calendar.getInstance();
		// The ring time is now plus minutes. Passing 0 for day, month and year leaves no date, as
		// the "0/0/0" in the expected lines shows.
		c.add(Calendar.MINUTE, minutes);
		Alarm a = new Alarm();
		a.setAlarmName(name);
		a.setAlarmTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		a.setAlarmDate(day, month, year);
		a.setAlarmActive(active);
		// Gives every stored alarm a preset tone.
		a.setAlarmPresetTonePath("beep1");
		// create returns the row id as a long; alarm ids are ints elsewhere.
		return (int) Database.create(a);
	}

	private void napTimerRunning(int id) {
		// These two keys mark id as the running nap timer for the list and its tasks.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("NapTimerRunning", true).putLong("NapTimerAlarmId", id).commit();
	}

	private static void idle() {
		// Runs the work posted to the main looper, so clicks and dialogs have taken effect before
		// the asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<View> rows(Activity list) {
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// Lays out the adapter's rows so the ListView has children to read.
		shadowOf(lv).populateItems();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < lv.getChildCount(); i++) rows.add(lv.getChildAt(i));
		return rows;
	}

	private static List<String> names(Activity list) {
		List<String> names = new ArrayList<>();
		for (View row : rows(list)) names.add(((TextView) row.findViewById(R.id.textView_alarm_name)).getText().toString());
		return names;
	}

	private static void task(Activity list, int item) {
		list.findViewById(R.id.taskButton).performClick();
		// Task items by index: 0 switches all on, 1 switches all off and 2 deletes all after a
		// confirmation.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static void ok() {
		// Presses the positive button of the most recent dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
		idle();
	}

	private static <T extends View> T find(View v, Class<T> type) {
		// Depth-first search that returns the first match, or null when there is none.
		if (type.isInstance(v)) return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null) return t;
			}
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Preference> T pref(PreferenceActivity act, int key) {
		return (T) act.findPreference(act.getString(key));
	}

	/** Taps a preference's row, in the repeat screen's own list for the days. */
	private static <T extends Preference> T tap(PreferenceActivity act, int key) {
		T p = pref(act, key);
		PreferenceScreen screen = act.getPreferenceScreen();
		ListView lv = act.getListView();
		// The weekdays sit in the nested repeat screen, whose own dialog holds a separate
		// ListView.
		if (p.getParent() != screen) {
			screen = (PreferenceScreen) p.getParent();
			lv = (ListView) screen.getDialog().findViewById(android.R.id.list);
		}
		ListAdapter adapter = screen.getRootAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) == p) lv.performItemClick(null, i + lv.getHeaderViewsCount(), i);
		idle();
		return p;
	}

	/** Taps a dialog preference and returns the view of the dialog it opens. */
	private static View open(PreferenceActivity act, int key) {
		DialogPreference p = tap(act, key);
		// The dialog's decor view, searched with find for the picker inside it.
		return p.getDialog().getWindow().getDecorView();
	}

	private static void choose(PreferenceActivity act, int key, int item) {
		tap(act, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	private static boolean on(PreferenceActivity act, int key) {
		return ((CheckBoxPreference) pref(act, key)).isChecked();
	}

	private static String value(PreferenceActivity act, int key) {
		return ((ListPreference) pref(act, key)).getValue();
	}

	/** Every stored value of an alarm, in one line. */
	private static String describe(Alarm a) {
		// The month prints as stored, zero-based, so June shows as 5.
		return a.getAlarmHours() + ":" + a.getAlarmMins() + " " + a.getAlarmDay() + "/" + a.getAlarmMonth() + "/" + a.getAlarmYear()
				+ " " + a.getAlarmName() + " days=" + Arrays.asList(a.getAlarmRepeatMon(), a.getAlarmRepeatTue(), a.getAlarmRepeatWed(),
				a.getAlarmRepeatThu(), a.getAlarmRepeatFri(), a.getAlarmRepeatSat(), a.getAlarmRepeatSun())
				+ " tone=" + a.getAlarmToneValue() + " snooze=" + a.getSnoozeDuration() + "x" + a.getSnoozeTimes()
				+ " vibrate=" + a.getVibrate() + " hold=" + a.getHoldDimiss() + " rising=" + a.getAlarmRisingVolume()
				+ " shake=" + a.getAlarmSnoozeShake() + " volume=" + a.getMaxVolume() + " active=" + a.getAlarmActive();
	}

	private ActivityController<AlarmList> alarmList() {
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(AlarmList.class).setup();
	}

	private AlarmPreferences editorFrom(Activity list) {
		Intent started = shadowOf(list).getNextStartedActivity();
		assertEquals(AlarmPreferences.class.getName(), started.getComponent().getClassName());
		// Built with the intent the list started, so extras such as "alarmid" reach the editor.
		return Robolectric.buildActivity(AlarmPreferences.class, started).setup().get();
	}

	private AlarmPreferences newEditor() {
		return Robolectric.buildActivity(AlarmPreferences.class).setup().get();
	}

	// ---- alarm list ----

	@Test
	public void alarmsIconListsAlarmsEarliestFirstWithoutTheNapTimer() {
		// "early" is switched off and "late" rings later, so the order follows ring time and not
		// the active flag; "nap" rings first but must not be listed.
		store("late", 180, true, 0, 0, 0);
		store("early", 60, false, 0, 0, 0);
		napTimerRunning(store("nap", 30, true, 0, 0, 0));
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity clock = Robolectric.buildActivity(ClockDisplay.class, launch).setup().get();
		// iv1 is the alarms icon on the clock screen.
		clock.findViewById(R.id.iv1).performClick();
		Intent started = shadowOf(clock).getNextStartedActivity();
		assertEquals(AlarmList.class.getName(), started.getComponent().getClassName());
		Activity list = Robolectric.buildActivity(AlarmList.class, started).setup().get();
		assertEquals(Arrays.asList("early", "late"), names(list));
	}

	@Test
	public void ledSwitchesAnAlarmOnWithTheTimeLeftAndOff() {
		// Dated 15 June 2035, so the toast names that day.
		int id = store("trip", 0, false, 15, Calendar.JUNE, 2035);
		View led = rows(alarmList().get()).get(0).findViewById(R.id.image_alarm_active);
		led.performClick();
		assertTrue(Database.getAlarm(id).getAlarmActive());
		assertEquals("Alarm will ring on 15 Jun 2035", ShadowToast.getTextOfLatestToast());
		led.performClick();
		assertFalse(Database.getAlarm(id).getAlarmActive());
	}

	@Test
	public void longPressAndYesDeletesTheAlarm() {
		int keep = store("keep", 60, true, 0, 0, 0);
		store("gone", 120, true, 0, 0, 0);
		Activity list = alarmList().get();
		// Row 1 is "gone", since it rings after "keep"; the long press asks first and ok confirms.
		rows(list).get(1).performLongClick();
		ok();
		assertEquals(1, Database.getAll().size());
		assertNotNull(Database.getAlarm(keep));
		assertEquals(Arrays.asList("keep"), names(list));
	}

	/** All off and delete all leave the running nap timer alone; leaving and coming back keeps the data. */
	@Test
	public void tasksSwitchAllAndDeleteAllButTheNapTimer() {
		int nap = store("nap", 30, true, 0, 0, 0);
		int a = store("a", 60, true, 0, 0, 0);
		int b = store("b", 90, false, 0, 0, 0);
		napTimerRunning(nap);
		ActivityController<AlarmList> controller = alarmList();
		Activity list = controller.get();
		// All off: the nap timer stays on, a goes off and b stays off.
		task(list, 1);
		assertEquals(Arrays.asList(true, false, false), active(nap, a, b));
		task(list, 0);
		assertEquals(Arrays.asList(true, true, true), active(nap, a, b));
		// Pausing and resuming the list reloads it, and the nap timer is still hidden.
		controller.pause().resume();
		assertEquals(Arrays.asList("a", "b"), names(list));
		task(list, 2);
		// Delete all removes nothing until the dialog is confirmed.
		assertEquals(3, Database.getAll().size());
		ok();
		assertEquals(1, Database.getAll().size());
		assertNotNull(Database.getAlarm(nap));
		assertEquals(0, rows(list).size());
	}

	/** A row reused for an alarm without a name drops the last alarm's name. */
	@Test
	public void aReusedRowDropsTheLastName() {
		store("named", 60, true, 0, 0, 0);
		store("", 120, true, 0, 0, 0);
		AlarmList list = alarmList().get();
		ListView lv = list.getListView();
		// Position 0's row is passed back as convertView for position 1, so the row is reused.
		View row = list.getListAdapter().getView(1, list.getListAdapter().getView(0, null, lv), lv);
		assertEquals("", ((TextView) row.findViewById(R.id.textView_alarm_name)).getText().toString());
	}

	private static List<Boolean> active(int... ids) {
		List<Boolean> result = new ArrayList<>();
		for (int id : ids) result.add(Database.getAlarm(id).getAlarmActive());
		return result;
	}

	// ---- alarm editor ----

	@Test
	public void addSetsEveryValueAndSaveStoresExactlyThose() {
		Activity list = alarmList().get();
		list.findViewById(R.id.addAlarm).performClick();
		AlarmPreferences editor = editorFrom(list);
		// The time is set in the dialog and takes effect only on OK.
		TimePicker time = find(open(editor, R.string.alarmprefkey_time), TimePicker.class);
		time.setHour(7);
		time.setMinute(30);
		ok();
		tap(editor, R.string.alarmprefkey_repeat);
		tap(editor, R.string.alarmprefkey_monday);
		find(open(editor, R.string.alarmprefkey_date), DatePicker.class).updateDate(2035, Calendar.JUNE, 15);
		ok();
		// Choosing a date clears the Monday tick set just before it, so the expected days are all
		// false.
		assertFalse(on(editor, R.string.alarmprefkey_monday));
		((EditTextPreference) tap(editor, R.string.alarmprefkey_name)).getEditText().setText("Work");
		ok();
		// The expected line shows what the item indexes store: tone item 2 as -1, snooze duration
		// item 4 as 10 and snooze times item 3 as 2.
		choose(editor, R.string.alarmprefkey_tone, 2);
		choose(editor, R.string.alarmprefkey_snoozeDuration, 4);
		choose(editor, R.string.alarmprefkey_snoozeTimes, 3);
		// Each tap flips a checkbox: vibrate goes from on to off, and hold and shake go from off
		// to on, as the expected line shows.
		tap(editor, R.string.alarmprefkey_vibrate);
		tap(editor, R.string.alarmprefkey_holdDismiss);
		tap(editor, R.string.alarmprefkey_snoozeShake);
		find(open(editor, R.string.alarmprefkey_maxVolume), SeekBar.class).setProgress(40);
		ok();
		editor.findViewById(R.id.alarmSave).performClick();
		// Save ends the editor once the checks pass.
		assertTrue(editor.isFinishing());
		List<Alarm> all = Database.getAll();
		assertEquals(1, all.size());
		// A new alarm is stored active even though nothing switched it on.
		assertEquals("7:30 15/5/2035 Work days=[false, false, false, false, false, false, false] tone=-1 snooze=10x2"
				+ " vibrate=false hold=true rising=false shake=true volume=40 active=true", describe(all.get(0)));
	}

	/** A stored alarm opens with its values; opening the repeat screen drops its date. */
	@Test
	public void tappingAnAlarmShowsItsValuesAndSaveUpdatesIt() {
		Alarm a = new Alarm();
		a.setAlarmTime(6, 45);
		a.setAlarmDate(1, Calendar.MARCH, 2035);
		a.setAlarmName("Gym");
		a.setSnoozeDuration(5);
		a.setSnoozeTimes(1);
		a.setVibrate(false);
		a.setHoldDimiss(true);
		a.setAlarmRisingVolume(true);
		a.setAlarmSnoozeShake(true);
		a.setMaxVolume(60);
		a.setAlarmActive(false);
		// Stored switched off, to show that saving switches it on.
		int id = (int) Database.create(a);
		Activity list = alarmList().get();
		ListView lv = (ListView) list.findViewById(android.R.id.list);
		// A tap on the row opens the editor with that alarm's id.
		lv.performItemClick(rows(list).get(0), 0, 0);
		AlarmPreferences editor = editorFrom(list);
		assertEquals(id, editor.getIntent().getIntExtra("alarmid", -1));
		TimePreference time = pref(editor, R.string.alarmprefkey_time);
		DatePreference date = pref(editor, R.string.alarmprefkey_date);
		// List preferences hold strings, so tone, snooze duration and snooze times are compared as
		// "-1", "5" and "1".
		assertEquals(Arrays.asList(6, 45, true, 1, Calendar.MARCH, 2035, "Gym", "-1", "5", "1", false, true, true, true, 60),
				Arrays.asList(time.GetHours(), time.GetMinutes(), date.GetIsSet(), date.GetDay(), date.GetMonth(), date.GetYear(),
						((EditTextPreference) pref(editor, R.string.alarmprefkey_name)).getText(), value(editor, R.string.alarmprefkey_tone),
						value(editor, R.string.alarmprefkey_snoozeDuration), value(editor, R.string.alarmprefkey_snoozeTimes),
						on(editor, R.string.alarmprefkey_vibrate), on(editor, R.string.alarmprefkey_holdDismiss),
						on(editor, R.string.alarmprefkey_risingVolume), on(editor, R.string.alarmprefkey_snoozeShake),
						((SeekbarPreference) pref(editor, R.string.alarmprefkey_maxVolume)).GetValue()));

		tap(editor, R.string.alarmprefkey_repeat);
		assertFalse(date.GetIsSet());
		tap(editor, R.string.alarmprefkey_monday);
		tap(editor, R.string.alarmprefkey_friday);
		editor.findViewById(R.id.alarmSave).performClick();
		// After the repeat screen the date is stored as 0/0/0, Monday and Friday are ticked, and
		// saving sets active to true.
		assertEquals("6:45 0/0/0 Gym days=[true, false, false, false, true, false, false] tone=-1 snooze=5x1"
				+ " vibrate=false hold=true rising=true shake=true volume=60 active=true", describe(Database.getAlarm(id)));
		// Saving updates the row rather than adding one.
		assertEquals(1, Database.getAll().size());
	}

	@Test
	public void previewPlaysAndStops() {
		// Every source reports a 1000 ms duration, so preparing the player succeeds.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		AlarmPreferences editor = newEditor();
		Button preview = (Button) editor.findViewById(R.id.alarmPreview);
		preview.performClick();
		assertEquals("Stop", preview.getText().toString());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		preview.performClick();
		assertEquals("Preview", preview.getText().toString());
		// After Stop, the last player created is no longer playing.
		assertNotEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
	}

	/** Own music that fails to load: the preview plays beep1 instead. */
	@Test
	public void previewOfAToneThatFailsPlaysBeep1() {
		// Setting this path as a player's source throws an IOException.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IOException("gone"));
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// Once its source is set, a player used in the wrong state throws, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			players.get(players.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			return new ShadowMediaPlayer.MediaInfo(1000, 0);
		});
		Alarm a = new Alarm();
		a.setAlarmTime(7, 0);
		a.setAlarmCustomTonePath("/sdcard/gone.mp3");
		a.setAlarmCustomToneName("Gone");
		Intent edit = new Intent(app, AlarmPreferences.class).putExtra("alarmid", (int) Database.create(a));
		AlarmPreferences editor = Robolectric.buildActivity(AlarmPreferences.class, edit).setup().get();
		editor.findViewById(R.id.alarmPreview).performClick();
		// The last player created is the beep1 fallback, and it is playing.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
	}

	@Test
	public void cancelLeavesWithoutStoring() {
		AlarmPreferences editor = newEditor();
		editor.findViewById(R.id.alarmCancel).performClick();
		assertTrue(editor.isFinishing());
		// Cancel stores nothing.
		assertEquals(0, Database.getAll().size());
	}

	/** The editor's upgrade entry names the price only once one is stored. */
	@Test
	public void upgradeEntryShowsThePriceOnlyWhenKnown() {
		String key = app.getString(R.string.prefkey_upgrade);
		assertEquals(app.getString(R.string.settings_upgrade_description), newEditor().findPreference(key).getSummary());
		// Each newEditor reads the price when it is created, so only the second editor shows it.
		ApplicationBase.setUpgradePrice("$1.99");
		assertEquals(app.getString(R.string.settings_upgrade_descriptionwithcost) + " $1.99", newEditor().findPreference(key).getSummary());
	}

	// ---- save checks ----

	/** A past date shows the before-now dialog; own music with none chosen shows the no-music dialog; nothing is stored. */
	@Test
	public void saveRefusesAPastTimeAndOwnMusicWithoutASong() {
		AlarmPreferences editor = newEditor();
		// A date in the past makes Save show the before-now dialog.
		find(open(editor, R.string.alarmprefkey_date), DatePicker.class).updateDate(2020, Calendar.JANUARY, 1);
		ok();
		editor.findViewById(R.id.alarmSave).performClick();
		assertEquals(editor.getString(R.string.alarm_beforenowalert_title), title());
		assertFalse(editor.isFinishing());

		find(open(editor, R.string.alarmprefkey_date), DatePicker.class).updateDate(2035, Calendar.JANUARY, 1);
		ok();
		// Item 1 chooses own music, with no song picked.
		choose(editor, R.string.alarmprefkey_tone, 1);
		editor.findViewById(R.id.alarmSave).performClick();
		assertEquals(editor.getString(R.string.alarm_nomusicalert_title), title());
		assertFalse(editor.isFinishing());
		// Neither refused save stored an alarm.
		assertEquals(0, Database.getAll().size());
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}
}
