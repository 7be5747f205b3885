/*
 * onSetInitialValue loads the persisted value, or the XML default, through SetValue. Each dialog
 * opening builds a label above a 0..100 bar and shows the current value. Dragging updates only the
 * label. OK passes the bar's value through the change listener and then SetValue stores, persists
 * and shows it; cancel keeps the old value.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A percentage from 0 to 100 (the alarm's maximum volume), chosen with a SeekBar in a dialog and
 * persisted as an int under the preference's key.
 */
public class SeekbarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {

	/**
	 * 100 until an initial value arrives; it is also the fallback when nothing is persisted.
	 */
	private int mValue = 100;
	private SeekBar mSeekBar;
	private TextView mPercent;

	public SeekbarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A missing XML default reads as 100.
		return a.getInt(index, 100);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is persisted yet, getPersistedInt returns the current value, 100.
		SetValue(restorePersistedValue ? getPersistedInt(mValue) : (Integer) defaultValue);
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// Padding is in raw pixels, not dp.
		layout.setPadding(20, 20, 20, 20);
		mPercent = new TextView(getContext());
		mSeekBar = new SeekBar(getContext());
		mSeekBar.setMax(100);
		mSeekBar.setOnSeekBarChangeListener(this);
		layout.addView(mPercent);
		layout.addView(mSeekBar);
		return layout;
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		mSeekBar.setProgress(mValue);
		mPercent.setText(mValue + "%");
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		// A change listener that returns false keeps the old value.
		if (positiveResult && callChangeListener(mSeekBar.getProgress()))
		{
			SetValue(mSeekBar.getProgress());
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// Only the label follows the drag; mValue changes on OK.
		mPercent.setText(progress + "%");
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	public int GetValue()
	{
		return mValue;
	}

	/**
	 * Stores and persists the percentage and shows it in the summary.
	 */
	public void SetValue(int value)
	{
		mValue = value;
		persistInt(value);
		setSummary(value + "%");
	}
}
