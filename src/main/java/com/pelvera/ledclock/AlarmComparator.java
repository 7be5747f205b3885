/*
 * Next ring instants are compared as milliseconds with b and a swapped, so equal times compare as
 * 0.
 */
package com.pelvera.ledclock;

import java.util.Comparator;

/**
 * Orders alarms by their next ring time, latest first. Callers reverse the sorted list to put the
 * earliest alarm first.
 */
public class AlarmComparator implements Comparator<Alarm> {

	@Override
	public int compare(Alarm a, Alarm b) {
		return Long.valueOf(b.getNextAlarmTime().getTimeInMillis()).compareTo(a.getNextAlarmTime().getTimeInMillis());
	}
}
