/*
 * Robolectric tests that drive the whole alarm path by playing the system's part: a test stores
 * alarms in Database, asks for scheduling with Alarm.callAlarmService, runs the AlarmService start
 * that request produced, then sends the PendingIntent the service armed in the shadow
 * AlarmManager. That broadcast starts AlarmAlertActivity, which the helpers build and check
 * through the shadow media player, vibrator and wake lock. The order callAlarmService, idle,
 * runRequestedService, fire is required, because each step consumes what the one before queued.
 * Per-test state is reset in setUp and tearDown: the static wake lock, the default time zone and
 * the media player hooks.
 */
package com.pelvera.ledclock;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Scheduling and ringing, driven by the broadcasts the system sends. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRingingTest {

	/**
	 * Action the armed PendingIntent must carry for its broadcast to reach the alert.
	 */
	private static final String ALERT = "com.pelvera.commonclock.ALARM_ALERT";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the create listener in setUp, in creation order; each ring makes a new player, so
	 * the last entry is always the tone now ringing.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private TimeZone zone;

	/** Local clock pinned at 12:00:30 today (no DST); tones known to the media player; 24 h display. */
	@Before
	public void setUp() throws Exception {
		// StaticWakeLock keeps its lock in a static that outlives a test's PowerManager: start each test without one.
		java.lang.reflect.Field lock = StaticWakeLock.class.getDeclaredField("mWakeLock");
		lock.setAccessible(true);
		// The field is static, so the target object passed is null.
		lock.set(null, null);
		// Saved so tearDown can put the real zone back for later test classes.
		zone = TimeZone.getDefault();
		TimeZone.setDefault(AlarmRulesTest.noonZone());
		// Gives every data source a 60000 ms length and no prepare delay, so any tone the app sets
		// can be prepared and started.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// A 24 h clock setting makes the notification read "13:00", which the first test matches.
		Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
	}

	@After
	public void tearDown() {
		Database.deactivate();
		TimeZone.setDefault(zone);
	}

	private static void idle() {
		// Runs only main-looper work that is already due, such as receivers and posted runnables,
		// without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays the system's part: runs the AlarmService start that a broadcast asked for. */
	private void runRequestedService() {
		// Takes the oldest recorded service start; if no broadcast asked for one, this is null and
		// the next line fails.
		Intent i = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), i.getComponent().getClassName());
		// Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would
		// for one start.
		Robolectric.buildService(AlarmService.class, i).create().startCommand(0, 1);
	}

	private List<ScheduledAlarm> scheduled() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	/**
	 * Only hour, minute and second are set, so the result keeps the current millisecond; callers
	 * compare with a 999 ms tolerance.
	 */
	private static long at(int h, int m) {
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		return c.getTimeInMillis();
	}

	/**
	 * A preset tone, so a ring never depends on a file on storage.
	 */
	private static Alarm alarm(int h, int m, int... days) {
		Alarm a = AlarmRulesTest.alarm(h, m, days);
		a.setAlarmPresetTonePath("beep1");
		return a;
	}

	/** Fires the single armed ALARM_ALERT broadcast and opens the alert activity it starts. */
	private AlarmAlertActivity fire(int id) throws Exception {
		List<ScheduledAlarm> armed = scheduled();
		// The service keeps exactly one armed alarm, for the next one due.
		assertEquals(1, armed.size());
		armed.get(0).operation.send();
		// The send only queues the broadcast; idling runs the receiver, which starts the activity.
		idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AlarmAlertActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(id, started.getIntExtra("alarmid", -1));
		// setup runs create, start and resume, so the activity is ringing on return.
		return Robolectric.buildActivity(AlarmAlertActivity.class, started).setup().get();
	}

	/** Stores the alarm, lets the app schedule it, then rings it. */
	private AlarmAlertActivity ring(Alarm a) throws Exception {
		// Database.create returns a long row id; alarm ids are int.
		a.setId((int) Database.create(a));
		Alarm.callAlarmService();
		idle();
		runRequestedService();
		return fire(a.getId());
	}

	private static boolean vibrating() {
		return shadowOf((Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
	}

	private void assertRinging() {
		// STARTED on the newest player, together with vibration and a held wake lock, is what
		// "ringing" means in these tests.
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertTrue(vibrating());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	private void assertStopped(AlarmAlertActivity activity) {
		// END is the state a released player reaches.
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
		assertFalse(vibrating());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void serviceArmsEarliestAlarmAndShowsOrClearsNotification() {
		// Same time of day as the earliest alarm, so only its past date keeps it from being armed.
		Alarm past = alarm(13, 0);
		past.setAlarmDate(1, Calendar.JANUARY, 2020);
		long pastId = Database.create(past);
		Database.create(alarm(14, 0));
		long earliest = Database.create(alarm(13, 0));

		Alarm.callAlarmService();
		idle();
		runRequestedService();

		assertEquals(1, scheduled().size());
		ScheduledAlarm armed = scheduled().get(0);
		assertEquals(AlarmManager.RTC_WAKEUP, armed.type);
		assertTrue(armed.allowWhileIdle);
		// Tolerance of 999 ms because at() keeps the current millisecond.
		assertEquals(at(13, 0), armed.triggerAtTime, 999);
		Intent alert = shadowOf(armed.operation).getSavedIntent();
		assertEquals(ALERT, alert.getAction());
		assertEquals(earliest, alert.getIntExtra("alarmid", -1));
		// Choosing the next alarm also switches an alarm whose date has passed off, and stores
		// that.
		assertFalse(Database.getAlarm((int) pastId).getAlarmActive());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(271183);
		assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("at 13:00"));

		// After a restart with no active alarm left: nothing armed, notification gone.
		Database.DisableAllAlarms();
		// The boot receiver must request an AlarmService start again, which then finds nothing
		// active and clears the armed alarm.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		runRequestedService();
		assertTrue(scheduled().isEmpty());
		assertNull(shadowOf(nm).getNotification(271183));
	}

	@Test
	public void ringsThenSnoozesUpToItsCountAndDismissKeepsRepeatingAlarm() throws Exception {
		// Repeats on one weekday only (today's), so each other day's check is taken.
		Alarm a = alarm(13, 0, Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
		a.setSnoozeDuration(5);
		a.setSnoozeTimes(2);
		a.setAlarmSnoozeShake(true);
		AlarmAlertActivity activity = ring(a);
		assertRinging();
		View snooze = activity.findViewById(R.id.snoozeButton);
		assertEquals(View.VISIBLE, snooze.getVisibility());

		// Taken before the click, so the expected trigger is 5 × 60000 = 300000 ms later; 2000 ms
		// of tolerance covers the time spent in between.
		long snoozedAt = System.currentTimeMillis();
		snooze.performClick();
		assertStopped(activity);
		// The snooze count is stored on the alarm and so survives the activity being finished.
		assertEquals(1, Database.getAlarm(a.getId()).getSnoozedTimes());
		assertEquals(snoozedAt + 5 * 60000, scheduled().get(0).triggerAtTime, 2000);
		assertTrue(scheduled().get(0).allowWhileIdle);

		// The snooze rings again and a shake snoozes it, once past the 200 ms (wall clock) the
		// alert ignores shakes for. Then the count is used up: no snooze button, and shakes do nothing.
		activity = fire(a.getId());
		Thread.sleep(250);
		shake();
		assertStopped(activity);
		// Second snooze used, equal to setSnoozeTimes(2), so this ring may only be dismissed.
		activity = fire(a.getId());
		assertRinging();
		assertEquals(View.GONE, activity.findViewById(R.id.snoozeButton).getVisibility());
		Thread.sleep(250);
		shake();
		// With the count used up, the shake neither finishes the activity nor stops the tone.
		assertFalse(activity.isFinishing());
		assertRinging();
		activity.findViewById(R.id.dismissButton).performClick();
		idle();
		assertStopped(activity);
		Alarm stored = Database.getAlarm(a.getId());
		// A repeating alarm stays active after dismiss, and its snooze count goes back to 0 for
		// the next day.
		assertTrue(stored.getAlarmActive());
		assertEquals(0, stored.getSnoozedTimes());
		runRequestedService(); // the dismiss asked AlarmService again
	}

	@Test
	public void dismissSwitchesOneTimeAlarmOffAfterA2sHoldAndDeletesNapTimer() throws Exception {
		Alarm a = alarm(13, 0);
		a.setHoldDimiss(true);
		AlarmAlertActivity activity = ring(a);
		View dismiss = activity.findViewById(R.id.dismissButton);
		// A 1 s press released early must not dismiss; idling 3 s more shows no delayed dismiss
		// was left queued.
		press(dismiss, MotionEvent.ACTION_DOWN);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		press(dismiss, MotionEvent.ACTION_UP);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(activity.isFinishing());
		assertRinging();

		press(dismiss, MotionEvent.ACTION_DOWN);
		// Holding the button for the full 2 s dismisses without any release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertStopped(activity);
		assertFalse(Database.getAlarm(a.getId()).getAlarmActive());

		// A nap timer, stored as the clock's nap button stores it.
		Alarm nap = alarm(12, 15);
		// No snoozes allowed, so the alert hides its snooze button.
		nap.setSnoozeTimes(0);
		nap.setId((int) Database.create(nap));
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putLong("NapTimerAlarmId", nap.getId()).putBoolean("NapTimerRunning", true).commit();
		// The dismiss above asked AlarmService again; running it now arms the nap timer.
		runRequestedService();
		activity = fire(nap.getId());
		assertEquals(View.GONE, activity.findViewById(R.id.snoozeButton).getVisibility());
		activity.findViewById(R.id.dismissButton).performClick();
		assertStopped(activity);
		// Dismissing the nap timer deletes its row rather than switching it off.
		assertNull(Database.getAlarm(nap.getId()));
		// Default true, so false here proves that false was stored.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("NapTimerRunning", true));
	}

	@Test
	public void aToneThatFailsToLoadRingsBeep1() throws Exception {
		// setDataSource on this path now throws IOException, so the custom tone can never load.
		ShadowMediaPlayer.addException(DataSource.toDataSource("/sdcard/gone.mp3"), new IOException("gone"));
		// Once its source is set, a player used in the wrong state throws, as on a device.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// The create listener has already run for this player, so the last entry is the one
			// whose source is being set.
			players.get(players.size() - 1).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
			return new ShadowMediaPlayer.MediaInfo(60000, 0);
		});
		Alarm a = alarm(13, 0);
		a.setAlarmPresetTonePath("");
		a.setAlarmCustomTonePath("/sdcard/gone.mp3");
		ring(a);
		assertRinging();
	}

	/** Back stops the alarm as Dismiss does: volume back, wake lock off, a one-time alarm off. */
	@Test
	public void backDismissesTheAlarm() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		// Starts low so the test can see the ring raise the alarm stream to its maximum and the
		// stop restore it.
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
		Alarm a = alarm(13, 0);
		AlarmAlertActivity activity = ring(a);
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_ALARM), audio.getStreamVolume(AudioManager.STREAM_ALARM));
		activity.onBackPressed();
		assertStopped(activity);
		// Stopping the alarm puts back the volume saved when it began ringing.
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertFalse(Database.getAlarm(a.getId()).getAlarmActive());
	}

	private void shake() {
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		// One accelerometer reading of twice Earth's gravity along x, delivered to every listener
		// registered with the shadow sensor manager.
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[]{2 * SensorManager.GRAVITY_EARTH, 0, 0}).build());
	}

	private static void press(View v, int action) {
		// Down time and event time are the same; the single pointer is at (1, 1) on the view.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}
}
