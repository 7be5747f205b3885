/*
 * Robolectric tests of the clock screen, launched by the package's launch intent and drawn in
 * native graphics mode so rendering yields real pixels. Preferences written before launch
 * configure the screen, and preferences read afterwards show what it stored. Helpers send raw
 * touch events, advance the main looper and read the latest dialog. The default locale is US
 * during each test; locale, zone and the Database are restored afterwards.
 */
package com.pelvera.ledclock;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The clock screen and what it offers, each started from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockDisplayTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * Captured when JUnit creates the instance, before setUp changes the locale, so tearDown
	 * restores the real one.
	 */
	private final Locale locale = Locale.getDefault();
	private final TimeZone zone = TimeZone.getDefault();
	private ClockDisplay activity;

	@Before
	public void setUp() {
		Locale.setDefault(Locale.US);
	}

	@After
	public void tearDown() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		Database.deactivate();
	}

	private ClockDisplay launch() {
		// The launch intent must resolve to ClockDisplay, so each test starts the screen the
		// launcher would.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(ClockDisplay.class.getName(), launch.getComponent().getClassName());
		activity = Robolectric.buildActivity(ClockDisplay.class, launch).setup().get();
		return activity;
	}

	private void idle(long millis) {
		// Moves the paused looper's clock forward and runs the delayed tasks that fall due, such
		// as hiding the icons.
		shadowOf(app.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private String key(int id) {
		return app.getString(id);
	}

	/** Taps the clock and runs the main looper until the time has been spoken. */
	private String tapClock() {
		View v = view(R.id.clockView);
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart form a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
		// Speech arrives through queued tasks; the loop runs at most 20 of them and returns null
		// if nothing was spoken.
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		for (int i = 0; i < 20 && tts.getLastSpokenText() == null; i++)
			shadowOf(app.getMainLooper()).runOneTask();
		return tts.getLastSpokenText();
	}

	/** A two-finger event on a horizontal line through (160, 200), the fingers span apart. */
	private MotionEvent pinchEvent(long down, int action, int pointers, float span) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[pointers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits at 160 − span/2 and pointer 1 at 160 + span/2, so their distance
			// equals span: for 200, x = 60 and 260.
			coords[i].x = 160 + (i == 0 ? -span : span) / 2;
			coords[i].y = 200;
		}
		// The trailing arguments are meta state, button state, x and y precision 1, device, edge
		// flags, source and flags.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	private AlertDialog dialog() {
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(d);
		return d;
	}

	private void save(AlertDialog d) {
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Gives the click's posted work time to run.
		idle(100);
	}

	/** TimeZone whose local hour is now the given hour. */
	private static void localHour(int hour) {
		// Hour difference from UTC wrapped into −12..+11: at 20:00 UTC, hour 3 gives floorMod(3 −
		// 20 + 12, 24) − 12 = 7, so GMT+07:00 and 27 → 3.
		int offset = Math.floorMod(hour - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY) + 12, 24) - 12;
		// Whole-hour offsets only, so the local minute is unchanged.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
	}

	private Bitmap render(View v) {
		// ARGB_8888 keeps exact colours, so getPixel can equal the stored green; the view must
		// already be laid out.
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(b));
		return b;
	}

	@Test
	public void clockDrawsTheTimeInTheStoredColourAndFollowsTheTimeZone() {
		int green = 0xFF00FF00;
		prefs.edit().putInt(key(R.string.prefkey_timeColour), green).commit();
		localHour(3);
		View clock = launch().findViewById(R.id.clockView);
		Bitmap b = render(clock);
		int lit = 0;
		for (int x = 0; x < b.getWidth(); x++)
			for (int y = 0; y < b.getHeight(); y++)
				if (b.getPixel(x, y) == green) lit++;
		// More than 200 exact-green pixels shows the digits use the stored colour.
		assertTrue("green digit pixels: " + lit, lit > 200);
		localHour(16);
		app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
		idle(100);
		// Hours 3 and 16 draw different digits, so an unchanged bitmap would mean the time zone
		// change was ignored.
		assertFalse(b.sameAs(render(clock)));
	}

	@Test
	public void tapShowsIconsAndSpeaksTheTime() {
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
		launch();
		// 9 s is enough for the icons to hide on their own.
		idle(9000);
		assertFalse(prefs.getBoolean("iconsshowing", true));
		Calendar before = Calendar.getInstance();
		String spoken = tapClock();
		Calendar after = Calendar.getInstance();
		assertTrue(prefs.getBoolean("iconsshowing", false));
		// Spoken form is hour, a space, and a two-digit minute; both ends are checked in case the
		// minute ticks during the tap.
		String at = before.get(Calendar.HOUR_OF_DAY) + " " + String.format("%02d", before.get(Calendar.MINUTE));
		String at2 = after.get(Calendar.HOUR_OF_DAY) + " " + String.format("%02d", after.get(Calendar.MINUTE));
		assertTrue(spoken, spoken.equals(at) || spoken.equals(at2));
	}

	@Test
	public void pinchStoresTheDisplaySize() {
		View clock = launch().findViewById(R.id.clockView);
		long down = SystemClock.uptimeMillis();
		clock.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_DOWN, 1, 200));
		// The pointer index 1 is encoded in the action bits.
		clock.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 200));
		// Four moves widen the span from 250 to 400.
		for (int span = 250; span <= 400; span += 50)
			clock.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_MOVE, 2, span));
		clock.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, 400));
		clock.dispatchTouchEvent(pinchEvent(down, MotionEvent.ACTION_UP, 1, 400));
		int size = prefs.getInt(key(R.string.prefkey_displaysize), -1);
		assertTrue("size " + size, size > 100);
		idle(1000);
		// After 1 s nothing has been spoken, so the pinch was not also read as a tap.
		assertNull("a pinch is no tap", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
	}

	@Test
	public void hiddenIconsOnlyReappearWhenClicked() {
		launch();
		idle(9000);
		// With the icons hidden, the first click only brings them back and opens no dialog.
		view(R.id.iv5).performClick();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(prefs.getBoolean("iconsshowing", false));
	}

	@Test
	public void dayNightToggleAndBrightnessDialog() {
		launch();
		// A click switches to night mode.
		view(R.id.iv6).performClick();
		assertFalse(prefs.getBoolean("daytimeon", true));
		assertEquals(app.getString(R.string.message_daynight_nightmode) + "\n" + app.getString(R.string.message_daynight_options),
				ShadowToast.getTextOfLatestToast());
		// A long click opens the brightness dialog for the current mode.
		view(R.id.iv6).performLongClick();
		AlertDialog d = dialog();
		((SeekBar) d.findViewById(R.id.screenBrightness)).setProgress(30);
		((SeekBar) d.findViewById(R.id.displayBrightness)).setProgress(4);
		((SeekBar) d.findViewById(R.id.displayUnlitSegment)).setProgress(20);
		save(d);
		assertEquals(30, prefs.getInt(key(R.string.prefkey_nightScreenBrightness), -1));
		// A display bar value of 4 is stored as 10, while the other two bars store their value as
		// set.
		assertEquals(10, prefs.getInt(key(R.string.prefkey_nightDisplayBrightness), -1));
		assertEquals(20, prefs.getInt(key(R.string.prefkey_nightUnlitSegmentIntensity), -1));
		// Screen brightness 30 is applied to the window at once as 0.30.
		assertEquals(0.3f, activity.getWindow().getAttributes().screenBrightness, 0.001f);
		// Switch back to day; the day dialog then shows 15, not the 20 saved for night, so the two
		// modes keep separate values.
		view(R.id.iv6).performClick();
		view(R.id.iv6).performLongClick();
		assertEquals(15, ((SeekBar) dialog().findViewById(R.id.displayUnlitSegment)).getProgress());
	}

	@Test
	public void volumeDialogSetsTheSpokenTimeVolume() {
		launch();
		view(R.id.iv5).performClick();
		AlertDialog d = dialog();
		((SeekBar) d.findViewById(R.id.volume)).setProgress(12);
		save(d);
		assertEquals(12, prefs.getInt(key(R.string.prefkey_dayVolume), -1));
		AudioManager audio = app.getSystemService(AudioManager.class);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		assertNotNull(tapClock());
		// While speaking, the music stream is at the chosen volume; 100 ms later the earlier
		// volume 3 is back.
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(100);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void iv2OffersTheStopwatchOrOpensIt() {
		launch();
		view(R.id.iv2).performClick();
		// With no stopwatch installed, accepting the dialog opens its store page.
		save(dialog());
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.pelvera.stopwatch", store.getDataString());

		PackageInfo stopwatch = new PackageInfo();
		stopwatch.packageName = "com.pelvera.stopwatch";
		shadowOf(app.getPackageManager()).installPackage(stopwatch);
		view(R.id.iv2).performClick();
		// Once the package exists, the icon starts it directly, without a dialog.
		assertEquals("com.pelvera.stopwatch.START", shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void iv2TogglesTheNightLightInNightMode() {
		// Night mode is set before the activity is created.
		prefs.edit().putBoolean("daytimeon", false).commit();
		ActivityController<ClockDisplay> clock = Robolectric.buildActivity(ClockDisplay.class).setup();
		activity = clock.get();
		View frame = view(R.id.displayframe);
		view(R.id.iv2).performClick();
		assertEquals(app.getColor(R.color.Nightlight), ((ColorDrawable) frame.getBackground()).getColor());
		// Back from another screen (settings, say), the next tap still turns it off.
		clock.pause().resume();
		assertEquals(app.getColor(R.color.Nightlight), ((ColorDrawable) frame.getBackground()).getColor());
		view(R.id.iv2).performClick();
		assertEquals(app.getColor(android.R.color.black), ((ColorDrawable) frame.getBackground()).getColor());
	}

	@Test
	public void napTimerIsStoredAndCancelled() {
		launch();
		view(R.id.iv3).performClick();
		Calendar due = Calendar.getInstance();
		// The first list entry starts a 15 minute nap.
		shadowOf(dialog()).clickOnItem(0);
		idle(100);
		assertTrue(prefs.getBoolean("NapTimerRunning", false));
		long id = prefs.getLong("NapTimerAlarmId", -1);
		Alarm nap = Database.getAlarm((int) id);
		assertEquals("Nap Timer", nap.getAlarmName());
		due.add(Calendar.MINUTE, 15);
		// The difference is taken mod 1440, so a nap crossing midnight still counts: due 23:59 and
		// alarm 00:00 give floorMod(0 − 1439, 1440) = 1.
		int late = Math.floorMod(nap.getAlarmHours() * 60 + nap.getAlarmMins() - due.get(Calendar.HOUR_OF_DAY) * 60 - due.get(Calendar.MINUTE), 1440);
		assertTrue("minutes late " + late, late <= 1);

		view(R.id.iv3).performClick();
		// Accepting the dialog on a running nap cancels it and deletes its alarm.
		save(dialog());
		assertNull(Database.getAlarm((int) id));
		assertFalse(prefs.getBoolean("NapTimerRunning", true));
	}

	@Test
	public void ratingPromptFromTheTwelfthLaunchInDaytimeOnly() {
		SharedPreferences rater = app.getSharedPreferences("apprater", 0);
		// Set so that the next launch is the twelfth.
		rater.edit().putLong("launch_count7", 11).commit();
		localHour(3);
		launch();
		// At 3 a.m. no rating prompt appears.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		localHour(16);
		launch();
		// At 16:00 the prompt appears.
		assertEquals(app.getString(R.string.rating_title), shadowOf(dialog()).getTitle().toString());
	}

	@Test
	public void refusedStoragePermissionFallsBackToBeep1() {
		Alarm music = new Alarm();
		music.setAlarmCustomTonePath("/sdcard/Music/song.mp3");
		music.setAlarmCustomToneName("song");
		int musicId = (int) Database.create(music);
		int silentId = (int) Database.create(new Alarm());
		launch();
		// Launch asks for storage read access because an alarm uses a custom tone file.
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);

		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
		assertEquals("0", Database.getAlarm(musicId).getAlarmToneValue());
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		// On denial, the alarm's tone becomes beep1; the alarm without a custom tone keeps its
		// value.
		assertEquals("beep1", Database.getAlarm(musicId).getAlarmToneValue());
		assertEquals("-1", Database.getAlarm(silentId).getAlarmToneValue());
	}

	@Test
	public void powerDisconnectBroadcastClosesTheClock() {
		launch();
		// Sent as a plain app broadcast; the screen's receiver finishes it.
		app.sendBroadcast(new Intent("UPDATEPOWERSTATUSDISCONNECT"));
		idle(100);
		assertTrue(activity.isFinishing());
	}
}
