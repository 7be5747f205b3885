/*
 * Schedules the next alarm with AlarmManager and keeps a status notification in step with it.
 * onStartCommand asks getNext for the alarm to schedule. It cancels the broadcast recorded under
 * lastalarmid and resets that alarm's snooze count, then registers an ALARM_ALERT broadcast for
 * the new alarm and stores its id in lastalarmid. When no alarm is pending, it clears the
 * notification and cancels the previous broadcast. Each registration uses request code 190713 with
 * FLAG_CANCEL_CURRENT, so at most one such broadcast is pending at a time.
 */
package com.pelvera.ledclock;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressLint("NewApi")
public class AlarmService extends Service {

	NotificationCompat.Builder mBuilder;
	NotificationManager mNotifyMgr;
	SharedPreferences m_sharedPreferences;
	int mLastAlarmId;
	Intent resultIntent;
	PendingIntent resultPendingIntent;
	SharedPreferences.Editor prefeditor;

	/**
	 * The same id is used for notify and cancel, so there is one notification that is either
	 * replaced or removed.
	 */
	static final int NOTIFICATIONID = 271183;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mBuilder = new NotificationCompat.Builder(this);
		m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		prefeditor = m_sharedPreferences.edit();
		mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		resultIntent = new Intent(this, AlarmList.class);
		// Tapping the notification opens AlarmList.
		resultPendingIntent = PendingIntent.getActivity(this, 190713, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
	}

	@Override
	public void onDestroy() {
		Database.deactivate();
		ApplicationBase.LogThis("Alarm Service OnDestroy");
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId){		
		ApplicationBase.LogThis("Alarm Service OnStartCommand");

		Alarm alarm = getNext();
		if(alarm != null){

			// -1 means no broadcast has been recorded as scheduled.
			mLastAlarmId = m_sharedPreferences.getInt("lastalarmid", -1);
			if (mLastAlarmId > -1){
				final Intent myIntent = new Intent("com.pelvera.commonclock.ALARM_ALERT");
				myIntent.putExtra("alarmid", mLastAlarmId);
				// Built with the same action and request code as when it was scheduled, so cancel
				// matches the earlier registration; extras play no part in that match.
				final PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationBase.getContext(), 190713, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				final AlarmManager alarmManager = (AlarmManager) ApplicationBase.getContext().getSystemService(Context.ALARM_SERVICE);

				alarmManager.cancel(pendingIntent);

				Alarm mAlarm = Database.getAlarm(mLastAlarmId);
				if (mAlarm!=null){
					mAlarm.setSnoozedTimes(0);
					Database.update(mAlarm);
				}
				// Not committed here; the commit further down writes the new id in its place.
				prefeditor.putInt("lastalarmid", -1);
			}

			ApplicationBase.LogThis("Alarm found to set in the service: " + alarm.getNotificationMessage(true, "dd MMM yyyy", this));
			final Intent myIntent = new Intent("com.pelvera.commonclock.ALARM_ALERT");
			myIntent.putExtra("alarmid", alarm.getId());
			final PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationBase.getContext(), 190713,myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			final AlarmManager alarmManager = (AlarmManager) ApplicationBase.getContext().getSystemService(Context.ALARM_SERVICE);
			ApplicationBase.LogThis("Setting Alarm Manager");
			// Before KitKat set() fires exactly. From KitKat that call may be batched, so setExact
			// is used, and from API 23 the idle-allowed variant, so the alarm rings on time in Doze.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, alarm.getNextAlarmTime().getTimeInMillis(),pendingIntent);
			}else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
				alarmManager.setExact(AlarmManager.RTC_WAKEUP,alarm.getNextAlarmTime().getTimeInMillis(),pendingIntent);
			}else{
				alarmManager.set(AlarmManager.RTC_WAKEUP,alarm.getNextAlarmTime().getTimeInMillis(),pendingIntent);
			}
			mLastAlarmId = alarm.getId();
			prefeditor.putInt("lastalarmid", mLastAlarmId);
			prefeditor.commit();
			// The notification is shown unless the user has turned it off; the default is on.
			if (m_sharedPreferences.getBoolean(this.getString(R.string.prefkey_showNotification), true))
			{
				mBuilder.setSmallIcon(R.drawable.ic_stat_notify)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(alarm.getNotificationMessage(ApplicationBase.getDisplay24Hours(), m_sharedPreferences.getString(this.getString(R.string.prefkey_dateFormat), "dd MMM yyyy"), this))
				.setProgress(0,0,false)
				.setAutoCancel(false);
				mBuilder.setContentIntent(resultPendingIntent);
				mBuilder.setOngoing(false);
				mBuilder.setWhen(0);
				mNotifyMgr.notify(NOTIFICATIONID, mBuilder.build());
			}else{
				mNotifyMgr.cancel(NOTIFICATIONID);
			}
		}else{
			mNotifyMgr.cancel(NOTIFICATIONID);

			ApplicationBase.LogThis("Cancelling Alarms");
			mLastAlarmId = m_sharedPreferences.getInt("lastalarmid", -1);
			if (mLastAlarmId > -1){
				final Intent myIntent = new Intent("com.pelvera.commonclock.ALARM_ALERT");
				myIntent.putExtra("alarmid", mLastAlarmId);
				final PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationBase.getContext(), 190713, myIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				final AlarmManager alarmManager = (AlarmManager) ApplicationBase.getContext().getSystemService(Context.ALARM_SERVICE);

				alarmManager.cancel(pendingIntent);

				Alarm mAlarm = Database.getAlarm(mLastAlarmId);
				if (mAlarm!=null){
					mAlarm.setSnoozedTimes(0);
					Database.update(mAlarm);
				}
				prefeditor.putInt("lastalarmid", -1);
				prefeditor.commit();
			}
		}

		return START_NOT_STICKY;
	}
	/**
	 * Loads the active alarms, switches off and saves each one whose next time is already past,
	 * then sorts the rest with AlarmComparator, reverses them and returns the first, or null if
	 * none remain. Example: at 10:00, active alarms due at 09:00 and 11:00 leave only the 11:00
	 * one, which is returned while the 09:00 one is stored as inactive.
	 */
	public static Alarm getNext(){
		List<Alarm> alarms = Database.getAllActive();
		final Long nowMillis = Calendar.getInstance().getTimeInMillis();
		List<Alarm> removedItems = new LinkedList<Alarm>();
		for (final Alarm a:alarms) {
			if (a.getNextAlarmTime().getTimeInMillis() < nowMillis){
				removedItems.add(a);
				a.setAlarmActive(false);
				Database.update(a);
			}

		}
		// Removal happens after the loop, because removing during a for-each would throw
		// ConcurrentModificationException.
		for (final Alarm a:removedItems) {
			alarms.remove(a);
		}
		Collections.sort(alarms,new AlarmComparator());
		Collections.reverse(alarms);
		return alarms.size() > 0 ? alarms.get(0) : null;
	}
}
