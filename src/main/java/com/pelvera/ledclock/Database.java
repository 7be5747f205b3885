/*
 * All access is through static methods that share one lazily built helper; db() builds it from
 * ApplicationBase's context. values turns an Alarm into a row for create and update, and load
 * turns a row back into an Alarm for query. The query wrappers select by nothing, by the active
 * flag or by id. Bulk methods switch or delete every row, or every row but one kept id. Any call
 * after deactivate opens the database again.
 */
package com.pelvera.ledclock;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static SQLite store of alarms, one row per Alarm; the row id is the alarm id. Opened on first
 * use, closed by deactivate and reopened by the next call.
 */
public class Database {

	/**
	 * The same name is used literally in the CREATE statement.
	 */
	private static final String TABLE = "alarm";
	/// Column order matches the indexes read in load.
	private static final String[] COLUMNS = {"_id", "hours", "mins", "day", "month", "year", "active", "name",
		"holddismiss", "mon", "tue", "wed", "thu", "fri", "sat", "sun", "vibrate", "risingvolume", "maxvolume",
		"snoozeduration", "snoozetimes", "snoozedtimes", "snoozeshake", "presettone", "customtonepath", "customtonename"};
	/**
	 * Null before the first db() call and after deactivate.
	 */
	private static Helper mHelper;

	private static class Helper extends SQLiteOpenHelper {
		Helper(Context context) {
			// Version 1; onUpgrade is empty, so the schema stays as created.
			super(context, "alarms.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT never reuses an id, so a stale stored id (nap timer, last alarm) can't hit a new alarm.
			db.execSQL("CREATE TABLE alarm (_id INTEGER PRIMARY KEY AUTOINCREMENT, hours INTEGER, mins INTEGER,"
					+ " day INTEGER, month INTEGER, year INTEGER, active INTEGER, name TEXT, holddismiss INTEGER,"
					+ " mon INTEGER, tue INTEGER, wed INTEGER, thu INTEGER, fri INTEGER, sat INTEGER, sun INTEGER,"
					+ " vibrate INTEGER, risingvolume INTEGER, maxvolume INTEGER, snoozeduration INTEGER,"
					+ " snoozetimes INTEGER, snoozedtimes INTEGER, snoozeshake INTEGER, presettone TEXT,"
					+ " customtonepath TEXT, customtonename TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private static SQLiteDatabase db() {
		if (mHelper == null)
			mHelper = new Helper(ApplicationBase.getContext());
		// SQLiteOpenHelper keeps the opened database, so repeated calls share one connection until
		// close.
		return mHelper.getWritableDatabase();
	}

	/// Closes the database; the next call opens it again.
	public static void deactivate() {
		if (mHelper != null)
			mHelper.close();
		// Cleared so that the next db() builds a fresh helper.
		mHelper = null;
	}

	private static String[] id(long id) {
		// Every id, and the literal 1 in getAllActive, is passed as a string bind argument.
		return new String[] {String.valueOf(id)};
	}

	/// A null Boolean is stored as NULL and loads as false; null strings stay null.
	private static ContentValues values(Alarm a) {
		ContentValues v = new ContentValues();
		v.put("hours", a.getAlarmHours());
		v.put("mins", a.getAlarmMins());
		v.put("day", a.getAlarmDay());
		v.put("month", a.getAlarmMonth());
		v.put("year", a.getAlarmYear());
		// ContentValues stores a Boolean as 1 or 0.
		v.put("active", a.getAlarmActive());
		v.put("name", a.getAlarmName());
		v.put("holddismiss", a.getHoldDimiss());
		v.put("mon", a.getAlarmRepeatMon());
		v.put("tue", a.getAlarmRepeatTue());
		v.put("wed", a.getAlarmRepeatWed());
		v.put("thu", a.getAlarmRepeatThu());
		v.put("fri", a.getAlarmRepeatFri());
		v.put("sat", a.getAlarmRepeatSat());
		v.put("sun", a.getAlarmRepeatSun());
		v.put("vibrate", a.getVibrate());
		v.put("risingvolume", a.getAlarmRisingVolume());
		v.put("maxvolume", a.getMaxVolume());
		v.put("snoozeduration", a.getSnoozeDuration());
		v.put("snoozetimes", a.getSnoozeTimes());
		v.put("snoozedtimes", a.getSnoozedTimes());
		v.put("snoozeshake", a.getAlarmSnoozeShake());
		v.put("presettone", a.getAlarmPresetTonePath());
		v.put("customtonepath", a.getAlarmCustomTonePath());
		v.put("customtonename", a.getAlarmCustomToneName());
		return v;
	}

	/// Every Boolean is set; a null name loads as "".
	private static Alarm load(Cursor c) {
		Alarm a = new Alarm();
		a.setId(c.getInt(0));
		// The time is hours then minutes; the date is day, month, year in that order.
		a.setAlarmTime(c.getInt(1), c.getInt(2));
		a.setAlarmDate(c.getInt(3), c.getInt(4), c.getInt(5));
		a.setAlarmActive(c.getInt(6) != 0);
		a.setAlarmName(c.isNull(7) ? "" : c.getString(7));
		a.setHoldDimiss(c.getInt(8) != 0);
		a.setAlarmRepeatMon(c.getInt(9) != 0);
		a.setAlarmRepeatTue(c.getInt(10) != 0);
		a.setAlarmRepeatWed(c.getInt(11) != 0);
		a.setAlarmRepeatThu(c.getInt(12) != 0);
		a.setAlarmRepeatFri(c.getInt(13) != 0);
		a.setAlarmRepeatSat(c.getInt(14) != 0);
		a.setAlarmRepeatSun(c.getInt(15) != 0);
		a.setVibrate(c.getInt(16) != 0);
		a.setAlarmRisingVolume(c.getInt(17) != 0);
		// An INTEGER column read as NULL gives 0.
		a.setMaxVolume(c.getInt(18));
		a.setSnoozeDuration(c.getInt(19));
		a.setSnoozeTimes(c.getInt(20));
		a.setSnoozedTimes(c.getInt(21));
		a.setAlarmSnoozeShake(c.getInt(22) != 0);
		// Unlike the name, the tone columns keep NULL as null.
		a.setAlarmPresetTonePath(c.getString(23));
		a.setAlarmCustomTonePath(c.getString(24));
		a.setAlarmCustomToneName(c.getString(25));
		return a;
	}

	private static List<Alarm> query(String where, String[] args) {
		List<Alarm> list = new ArrayList<Alarm>();
		// There is no ORDER BY, so callers that need an order sort the list themselves.
		Cursor c = db().query(TABLE, COLUMNS, where, args, null, null, null);
		while (c.moveToNext())
			list.add(load(c));
		c.close();
		return list;
	}

	public static List<Alarm> getAll() {
		return query(null, null);
	}

	public static List<Alarm> getAllActive() {
		// Binds "1", which the INTEGER column compares as the number 1, so only switched-on alarms
		// are returned.
		return query("active = ?", id(1));
	}

	/// Returns null when there is no alarm with this id.
	public static Alarm getAlarm(int id) {
		List<Alarm> list = query("_id = ?", id(id));
		// _id is the primary key, so the list holds at most one alarm.
		return list.isEmpty() ? null : list.get(0);
	}

	/// Returns the new row id, which is the new alarm's id.
	public static long create(Alarm alarm) {
		// SQLiteDatabase.insert returns -1 when the row can't be added.
		return db().insert(TABLE, null, values(alarm));
	}

	public static void update(Alarm alarm) {
		// An id with no row changes nothing, and no new row is created.
		db().update(TABLE, values(alarm), "_id = ?", id(alarm.getId()));
	}

	public static void deleteEntry(long id) {
		db().delete(TABLE, "_id = ?", id(id));
	}

	public static void deleteEntry(Alarm alarm) {
		deleteEntry(alarm.getId());
	}

	public static void deleteAll() {
		db().delete(TABLE, null, null);
	}

	/// Deletes every alarm except keepId.
	public static void deleteAll(long keepId) {
		// Every row whose id differs from keepId is deleted; an unknown keepId deletes everything.
		db().delete(TABLE, "_id <> ?", id(keepId));
	}

	/**
	 * Only the active column is written; every other column keeps its value.
	 */
	private static void setActive(boolean active, String where, String[] args) {
		ContentValues v = new ContentValues();
		v.put("active", active);
		db().update(TABLE, v, where, args);
	}

	public static void EnableAllAlarms() {
		setActive(true, null, null);
	}

	public static void DisableAllAlarms() {
		setActive(false, null, null);
	}

	/// Switches off every alarm except keepId.
	public static void DisableAllAlarms(long keepId) {
		setActive(false, "_id <> ?", id(keepId));
	}
}
