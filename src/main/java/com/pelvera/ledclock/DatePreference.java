/*
 * The day, month and year live in fields that are never persisted; the constructor seeds them with
 * today's date. Opening the dialog shows the fields, and OK writes them back, marks the date set
 * and tells the listener. SetCustomDate loads a stored date the same way without the listener. The
 * summary is only rewritten when a date becomes set.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * One-off alarm date chosen in a DatePicker dialog, today until another is chosen. The month is
 * zero-based like Calendar.MONTH. GetIsSet tells whether a date applies to the alarm.
 */
public class DatePreference extends DialogPreference {

	/**
	 * Called after the user has confirmed a date in the dialog.
	 */
	public static interface OnSetListener {
		void onSet();
	}

	private int mDay;
	private int mMonth;
	private int mYear;
	/**
	 * False after construction, so today's date is only where the picker starts.
	 */
	private boolean mIsSet;
	/**
	 * The summary pattern until SetCustomDateFormat replaces it.
	 */
	private String mDateFormat = "dd MMM yyyy";
	private OnSetListener mListener;
	private DatePicker mPicker;

	public DatePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		SetDate(Calendar.getInstance());
	}

	@Override
	protected View onCreateDialogView() {
		mPicker = new DatePicker(getContext());
		return mPicker;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// The picker starts from the stored date each time the dialog opens.
		mPicker.updateDate(mYear, mMonth, mDay);
	}

	/**
	 * A confirmed date is stored and marked as set before the listener runs.
	 */
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult)
		{
			// Clearing focus commits any date typed into the picker before it is read.
			mPicker.clearFocus();
			mDay = mPicker.getDayOfMonth();
			mMonth = mPicker.getMonth();
			mYear = mPicker.getYear();
			mIsSet = true;
			UpdateSummary();
			if (mListener != null)
			{
				mListener.onSet();
			}
		}
	}

	public void setOnSetListener(OnSetListener listener)
	{
		mListener = listener;
	}

	/**
	 * Pattern for android.text.format.DateFormat, used by the summary of a set date.
	 */
	public void SetCustomDateFormat(String pattern)
	{
		mDateFormat = pattern;
	}

	/**
	 * Takes the day, month and year of the given time in milliseconds and marks the date set.
	 */
	public void SetCustomDate(long millis)
	{
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		SetDate(c);
		// The date counts as set even when it lies in the past; no check is made here.
		mIsSet = true;
		UpdateSummary();
	}

	public boolean GetIsSet()
	{
		return mIsSet;
	}

	/**
	 * Only the flag changes; the caller sets the summary for a cleared date.
	 */
	public void SetIsSet(boolean isSet)
	{
		mIsSet = isSet;
	}

	public int GetDay()
	{
		return mDay;
	}

	public int GetMonth()
	{
		return mMonth;
	}

	public int GetYear()
	{
		return mYear;
	}

	private void SetDate(Calendar c)
	{
		mDay = c.get(Calendar.DAY_OF_MONTH);
		mMonth = c.get(Calendar.MONTH);
		mYear = c.get(Calendar.YEAR);
	}

	private void UpdateSummary()
	{
		Calendar c = Calendar.getInstance();
		// Only the date is replaced, the time of day stays, and the zero-based month matches what
		// the picker returns.
		c.set(mYear, mMonth, mDay);
		setSummary(DateFormat.format(mDateFormat, c));
	}
}
