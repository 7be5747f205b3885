/*
 * Hours and minutes live in fields that are never persisted. The constructor seeds them with the
 * current time. Set24Hours switches how the summary and picker show the time, and SetCustomValue
 * loads a stored alarm's time. OK copies the picker into the fields and refreshes the summary,
 * while cancel leaves them as they were.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Alarm time chosen in a TimePicker dialog. The value lives in this object only; a new alarm
 * starts at the current hour and minute.
 */
public class TimePreference extends DialogPreference {

	private int mHours;
	private int mMinutes;
	/**
	 * False until Set24Hours runs, so the first summary is in 12-hour form.
	 */
	private boolean m24Hours;
	private TimePicker mPicker;

	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		Calendar now = Calendar.getInstance();
		mHours = now.get(Calendar.HOUR_OF_DAY);
		mMinutes = now.get(Calendar.MINUTE);
		UpdateSummary();
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new TimePicker(getContext());
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mPicker.setIs24HourView(m24Hours);
		// setCurrentHour takes 0..23 in both view modes.
		mPicker.setCurrentHour(mHours);
		mPicker.setCurrentMinute(mMinutes);
	}

	/**
	 * Typed digits are committed by clearing the focus before the picker is read.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			mPicker.clearFocus();
			mHours = mPicker.getCurrentHour();
			mMinutes = mPicker.getCurrentMinute();
			UpdateSummary();
		}
	}

	/**
	 * Shows the time in the summary and the picker as 24 hours when true, else as 12 hours.
	 */
	public void Set24Hours(boolean is24Hours)
	{
		m24Hours = is24Hours;
		UpdateSummary();
	}

	/**
	 * Takes the hour and minute of the given time in milliseconds.
	 */
	public void SetCustomValue(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		mHours = c.get(Calendar.HOUR_OF_DAY);
		mMinutes = c.get(Calendar.MINUTE);
		UpdateSummary();
	}

	public int GetHours()
	{
		return mHours;
	}

	public int GetMinutes()
	{
		return mMinutes;
	}

	private void UpdateSummary()
	{
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mHours);
		c.set(Calendar.MINUTE, mMinutes);
		// For example, 19 and 5 show as 19:05 in 24-hour form or 7:05 PM in 12-hour form.
		setSummary(DateFormat.format(m24Hours ? "HH:mm" : "h:mm a", c));
	}
}
