/*
 * The wake lock from StaticWakeLock.lockOn stays held after onReceive returns;
 * StaticWakeLock.lockOff is the call that releases it.
 */
package com.pelvera.ledclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the armed ALARM_ALERT broadcast: wakes the screen and opens AlarmAlertActivity for the
 * alarm named by the "alarmid" extra.
 */
public class AlarmAlertBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ApplicationBase.LogThis("AlarmAlertBroadcastReceiver Hit");
		// Taken before the activity starts, so the screen is already on when it opens.
		StaticWakeLock.lockOn(context);
		Intent alertIntent = new Intent(context, AlarmAlertActivity.class);
		// NEW_TASK is required because a receiver's context is not an activity.
		alertIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A broadcast without the extra is passed on as -1.
		alertIntent.putExtra("alarmid", intent.getIntExtra("alarmid", -1));
		context.startActivity(alertIntent);
	}
}
