/*
 * One static lock is built lazily and reused. lockOn acquires it only when it is not held, so
 * repeated alarms don't stack acquisitions, and one lockOff releases it.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.os.PowerManager;

/**
 * One wake lock that turns the screen on and keeps it on while an alarm rings.
 */
public class StaticWakeLock {

	private static PowerManager.WakeLock mWakeLock;

	@SuppressWarnings("deprecation")
	public static void lockOn(Context context) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			// Keeps the screen fully on, wakes it on acquire, and leaves it on for a while after
			// release.
			mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ledclock:alarm");
		}
		if (!mWakeLock.isHeld())
			mWakeLock.acquire();
	}

	public static void lockOff(Context context) {
		if (mWakeLock != null && mWakeLock.isHeld())
			mWakeLock.release();
	}
}
