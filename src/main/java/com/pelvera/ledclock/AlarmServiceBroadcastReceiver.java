/*
 * Starts AlarmService for any broadcast it receives, so the service's onStartCommand works out and
 * schedules the next alarm again.
 */
package com.pelvera.ledclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmServiceBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(final Context context, final Intent intent) {
		ApplicationBase.LogThis("AlarmServiceBroadcastReceiver Hit"); 
		Intent serviceIntent = new Intent(context, AlarmService.class);
		context.startService(serviceIntent);
	}
}
