/*
 * Robolectric tests of Alarm's date arithmetic, its day-list and time-left texts, and
 * AlarmService.getNext, all run in a fake zone where it is now 12:00:30. Because of that, alarms
 * at 06:00 or 13:00 fall before or after now whatever the real hour. noonZone and alarm() are
 * shared with AlarmRingingTest. Each test saves and restores the default zone and locale, and
 * deactivates the Database it wrote to.
 */
package com.pelvera.ledclock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.*;

/** The alarm rules that scheduling and ringing rest on: next time, day list, time-left message, next alarm. */
@RunWith(RobolectricTestRunner.class)
public class AlarmRulesTest {

	private TimeZone zone;
	private Locale locale;

	/** A zone without DST in which it is now 12:00:30, so every case holds at any hour. */
	static TimeZone noonZone() {
		// The raw offset is 12:00:30 minus the time since UTC midnight: at 09:00:00 UTC, floorMod
		// gives 32400000 and the offset is 43230000 − 32400000 = 10830000 ms (+3:00:30), so local
		// time is 12:00:30. floorMod keeps the subtrahend in 0..86399999, so the offset stays
		// between about −12 h and +12 h and fits an int.
		return new SimpleTimeZone((int) (12 * 3600000L + 30000 - Math.floorMod(System.currentTimeMillis(), 86400000L)), "Noon");
	}

	@Before
	public void noon() {
		zone = TimeZone.getDefault();
		locale = Locale.getDefault();
		TimeZone.setDefault(noonZone());
	}

	@After
	public void restore() {
		Database.deactivate();
		TimeZone.setDefault(zone);
		Locale.setDefault(locale);
	}

	/** An alarm at h:m with the given repeat days (Calendar.SUNDAY..SATURDAY); no date, active. */
	static Alarm alarm(int h, int m, int... days) {
		Alarm a = new Alarm();
		a.setAlarmTime(h, m);
		// Size 8 so Calendar.SUNDAY (1) to SATURDAY (7) index it directly; slot 0 is unused, and a
		// day outside 0..7 throws.
		boolean[] d = new boolean[8];
		for (int day : days)
			d[day] = true;
		a.setAlarmRepeatSun(d[Calendar.SUNDAY]);
		a.setAlarmRepeatMon(d[Calendar.MONDAY]);
		a.setAlarmRepeatTue(d[Calendar.TUESDAY]);
		a.setAlarmRepeatWed(d[Calendar.WEDNESDAY]);
		a.setAlarmRepeatThu(d[Calendar.THURSDAY]);
		a.setAlarmRepeatFri(d[Calendar.FRIDAY]);
		a.setAlarmRepeatSat(d[Calendar.SATURDAY]);
		// Hold-to-dismiss off, so one click dismisses in the ringing tests.
		a.setHoldDimiss(false);
		return a;
	}

	private static Calendar daysFromNow(int days, int h, int m) {
		Calendar c = Calendar.getInstance();
		// Adding days keeps the hour; the seconds are then zeroed so the result can match an alarm
		// time to the second.
		c.add(Calendar.DAY_OF_MONTH, days);
		c.set(Calendar.HOUR_OF_DAY, h);
		c.set(Calendar.MINUTE, m);
		c.set(Calendar.SECOND, 0);
		return c;
	}

	private static void assertSameMinute(Calendar expected, Calendar actual) {
		// Locale.ROOT keeps this format fixed while tests change the default locale.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT);
		assertEquals(f.format(expected.getTime()), f.format(actual.getTime()));
	}

	@Test
	public void nextAlarmTimeFollowsRepeatDaysOrFixedDate() {
		int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int inTwoDays = daysFromNow(2, 0, 0).get(Calendar.DAY_OF_WEEK);
		// At 12:00:30, an 18:00 alarm on the weekday two days ahead rings on that day.
		assertSameMinute(daysFromNow(2, 18, 0), alarm(18, 0, inTwoDays).getNextAlarmTime());
		// Today's weekday, time already past: a week later.
		assertSameMinute(daysFromNow(7, 6, 0), alarm(6, 0, today).getNextAlarmTime());
		// A new alarm whose repeat days were never set is a one-time alarm.
		Alarm fresh = new Alarm();
		fresh.setAlarmTime(18, 0);
		// 18:00 is still ahead today, so a one-time alarm rings today.
		assertSameMinute(daysFromNow(0, 18, 0), fresh.getNextAlarmTime());
		assertEquals("Once", fresh.getRepeatDaysString());

		Alarm fixed = alarm(7, 30);
		// A fixed future date is used as given, ahead of the repeat days.
		fixed.setAlarmDate(15, Calendar.JUNE, 2035);
		Calendar expected = Calendar.getInstance();
		expected.set(2035, Calendar.JUNE, 15, 7, 30, 0);
		assertSameMinute(expected, fixed.getNextAlarmTime());
	}

	@Test
	public void repeatDaysStringNamesTheDaysByLocale() {
		Locale.setDefault(Locale.US);
		assertEquals("Every day", alarm(7, 0, 1, 2, 3, 4, 5, 6, 7).getRepeatDaysString());
		assertEquals("Once", alarm(7, 0).getRepeatDaysString());
		// Two days are written in full; three or more are abbreviated, as the next assertion
		// shows.
		assertEquals("Monday, Wednesday", alarm(7, 0, Calendar.MONDAY, Calendar.WEDNESDAY).getRepeatDaysString());
		Alarm sunMonWed = alarm(7, 0, Calendar.SUNDAY, Calendar.MONDAY, Calendar.WEDNESDAY);
		assertEquals("Sun, Mon, Wed", sunMonWed.getRepeatDaysString());
		Locale.setDefault(Locale.UK);
		// The same days are reordered to start the week on Monday under the UK locale.
		assertEquals("Mon, Wed, Sun", sunMonWed.getRepeatDaysString());
	}

	@Test
	public void timeUntilNextAlarmMessageScalesWithTheWait() {
		Locale.setDefault(Locale.US);
		android.content.Context c = RuntimeEnvironment.getApplication();
		String f = "dd MMM yyyy";
		// 12:01 is 30 s ahead of 12:00:30; 29 is accepted in case the clock passes 12:00:31 first.
		assertTrue(alarm(12, 1).getTimeUntilNextAlarmMessage(c, f).matches("Alarm will ring in (29|30) seconds"));
		// 14:05 − 12:00:30 = 2 h 4 min 30 s; the seconds are dropped, not rounded.
		assertEquals("Alarm will ring in 2 hours and 4 minutes", alarm(14, 5).getTimeUntilNextAlarmMessage(c, f));
		Calendar in3 = daysFromNow(3, 0, 0);
		String weekday = new SimpleDateFormat("EEEE", Locale.US).format(in3.getTime());
		// A wait of several days names the weekday instead of hours and minutes.
		assertEquals("Alarm will ring on " + weekday,
				alarm(13, 0, in3.get(Calendar.DAY_OF_WEEK)).getTimeUntilNextAlarmMessage(c, f));
		Alarm fixed = alarm(7, 30);
		fixed.setAlarmDate(15, Calendar.JUNE, 2035);
		// A fixed date is written with the format passed in, here dd MMM yyyy.
		assertEquals("Alarm will ring on 15 Jun 2035", fixed.getTimeUntilNextAlarmMessage(c, f));
	}

	@Test
	public void getNextPicksEarliestActiveAndSwitchesPastAlarmsOff() {
		Alarm past = alarm(13, 0);
		past.setAlarmDate(1, Calendar.JANUARY, 2020);
		Alarm off = alarm(12, 30);
		off.setAlarmActive(false);
		long pastId = Database.create(past);
		Database.create(off);
		// Earliest in the middle: a comparator that does not order (or not latest first) fails.
		Database.create(alarm(15, 0));
		long earliest = Database.create(alarm(13, 0));
		Database.create(alarm(14, 0));

		// Neither the 12:30 alarm, which is off, nor the dated one, which is past, is picked.
		assertEquals(earliest, AlarmService.getNext().getId());
		assertFalse(Database.getAlarm((int) pastId).getAlarmActive());
	}
}
