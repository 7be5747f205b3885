/*
 * The stored state comes from four entry points: ConfigureClockView, UpdateTime, SetBrightness and
 * ChangeAlarmTime. Each sets fields and calls invalidate, and onDraw lays everything out from
 * those fields. All positions derive from one time text size, which comes from the view's width
 * and height and the display size. Every touch event goes to both the pinch detector and the tap
 * detector. ConfigureClockView replaces the display size, so a later call undoes a pinch unless
 * the caller passes back the size it got from onScaled.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * The LED display of ClockDisplay: the time over its unlit segments, AM/PM, the date and weekday,
 * and a line with the battery level, the next alarm and the silent mark. A pinch changes the
 * display size and a single tap is reported.
 */
public class ClockView extends View {

	public interface OnScaledListener {
		/**
		 * Called when a pinch ends, with the new display size in percent.
		 */
		void onScaled(int scale);
	}

	/**
	 * onSingleTapConfirmed waits out the double-tap timeout, so this is called shortly after the
	 * finger lifts, not at once.
	 */
	public interface OnTapListener {
		void onTap();
	}

	/**
	 * Limits of the display size in percent.
	 */
	private final static int MINSIZE = 30;
	private final static int MAXSIZE = 300;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Reused by every draw; it holds the instant of the last UpdateTime, so a redraw for another
	 * reason still shows that instant.
	 */
	private final Calendar mTime = Calendar.getInstance();
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;
	private OnScaledListener mOnScaledListener;
	private OnTapListener mOnTapListener;

	/**
	 * Set only by ConfigureClockView; the draw steps they switch on and off are in onDraw.
	 */
	private boolean mConfigured, mDisplay24Hours, mShowDate, mShowSeconds, mFontEffects;
	private boolean mFlashingSeparator, mShowDay, mShowBattery, mSilenceDevice, mAntiBurn;
	private Typeface mTimeFont, mSecondaryFont;
	/**
	 * Percent, kept as a float so a pinch can change it in small steps.
	 */
	private float mDisplaySize = 100;
	private int mTimeColour, mSecondaryColour, mDateColour;
	private String mDateFormat;
	/**
	 * 0 hides the alarm part of the info line.
	 */
	private long mNextAlarmMillis;
	/**
	 * Drawn as given, followed by "%"; nothing here checks the range.
	 */
	private int mBatteryLevel;
	private float mDisplayBrightness = 1.0f;
	private int mUnlitSegmentIntensity;

	public ClockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The size is multiplied by each step's scale factor and clamped to 30..300. For
				// example, 100 at factor 1.1 gives 110, and 290 at 1.1 gives 319, which is clamped
				// to 300.
				mDisplaySize = Math.max(MINSIZE, Math.min(MAXSIZE, mDisplaySize * detector.getScaleFactor()));
				invalidate();
				return true;
			}

			@Override
			public void onScaleEnd(ScaleGestureDetector detector) {
				if(mOnScaledListener != null){
					// Truncated for the listener, so 109.7 is reported as 109 while the view keeps
					// the float.
					mOnScaledListener.onScaled((int) mDisplaySize);
				}
			}
		});
		// A second finger cancels the tap, so a pinch is never reported as a tap.
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if(mOnTapListener != null){
					mOnTapListener.onTap();
				}
				return true;
			}
		});
	}

	public void setOnScaledListener(OnScaledListener listener) {
		mOnScaledListener = listener;
	}

	public void setOnTapListener(OnTapListener listener) {
		mOnTapListener = listener;
	}

	/**
	 * Nothing is drawn until this has run with configured true. displaySize is in percent (100
	 * fits "88:88" across the view) and nextAlarmMillis is 0 when no alarm is set.
	 */
	public void ConfigureClockView(boolean configured, boolean display24Hours, boolean showDate, boolean showSeconds, Typeface timeFont, Typeface secondaryFont,
			int displaySize, boolean fontEffects, int timeColour, int secondaryColour, int dateColour, String dateFormat, long nextAlarmMillis,
			boolean flashingSeparator, boolean showDay, boolean showBattery, boolean silenceDevice, boolean antiBurn) {
		mConfigured = configured;
		mDisplay24Hours = display24Hours;
		mShowDate = showDate;
		mShowSeconds = showSeconds;
		mTimeFont = timeFont;
		mSecondaryFont = secondaryFont;
		// Replaces any size reached by pinching since the last call.
		mDisplaySize = displaySize;
		mFontEffects = fontEffects;
		mTimeColour = timeColour;
		mSecondaryColour = secondaryColour;
		mDateColour = dateColour;
		mDateFormat = dateFormat;
		mNextAlarmMillis = nextAlarmMillis;
		mFlashingSeparator = flashingSeparator;
		mShowDay = showDay;
		mShowBattery = showBattery;
		mSilenceDevice = silenceDevice;
		mAntiBurn = antiBurn;
		invalidate();
	}

	/**
	 * Takes the current time and redraws. The second flag is true right after ConfigureClockView
	 * and false on the regular ticks; both redraw the same way. The zone is taken again, so a time
	 * zone change shows on the next update.
	 */
	public void UpdateTime(int batteryLevel, boolean afterConfigure) {
		mBatteryLevel = batteryLevel;
		mTime.setTimeZone(TimeZone.getDefault());
		mTime.setTimeInMillis(System.currentTimeMillis());
		invalidate();
	}

	/**
	 * displayBrightness (0..1) is the alpha of everything lit; unlitSegmentIntensity (0..100, 0 =
	 * none) is the alpha of the unlit segments, so 15 gives about the widget's 40.
	 */
	public void SetBrightness(float displayBrightness, int unlitSegmentIntensity) {
		mDisplayBrightness = displayBrightness;
		mUnlitSegmentIntensity = unlitSegmentIntensity;
		invalidate();
	}

	public void ChangeAlarmTime(long nextAlarmMillis) {
		mNextAlarmMillis = nextAlarmMillis;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Both detectors see every event, and returning true keeps the rest of the gesture coming
		// to this view.
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(!mConfigured){
			return;
		}
		// Brightness 0..1 becomes alpha 0..255; for example, 0.5 gives 127.
		int alpha = (int) (mDisplayBrightness * 255);
		// The background shape; its width also fixes where the lit digits end.
		String unlit = mShowSeconds ? "88:88:88" : "88:88";

		// "88:88" (with seconds "88:88:88") fills 85% of the width at 100%, or less when the view
		// is too low for it.
		mPaint.setTypeface(mTimeFont);
		// Measured at size 100 so the width scales linearly to any other size.
		mPaint.setTextSize(100);
		// Example with width 1000, height 600, "88:88" measuring 250 at size 100 and display size
		// 100: the width limit is 100*1000*0.85/250 = 340 and the height limit is 600*0.45 = 270.
		// The smaller one, 270, wins.
		float timeSize = Math.min(100 * getWidth() * 0.85f / mPaint.measureText(unlit), getHeight() * 0.45f) * mDisplaySize / 100;
		// A fifth of the digit size serves AM/PM, the date line and the info line.
		float smallSize = timeSize / 5;

		// Paired with the restore at the end, so the anti-burn shift never carries into the next
		// draw.
		canvas.save();
		if(mAntiBurn){
			// A different offset of up to 3 pixel steps each minute, repeating every hour.
			int minute = mTime.get(Calendar.MINUTE);
			float step = getResources().getDisplayMetrics().density * 2;
			// The horizontal step is minute % 7 - 3 and the vertical step is minute / 7 % 7 - 3,
			// each in -3..3. Minute 0 gives (-3, -3); minute 45 gives (0, 3), since 45 % 7 = 3 and
			// 45 / 7 = 6.
			canvas.translate((minute % 7 - 3) * step, (minute / 7 % 7 - 3) * step);
		}

		// The digits are right-aligned on the unlit segments, so a one-digit hour lines up with
		// the right-hand segments. The block sits a little above centre to leave room below.
		mPaint.setTextSize(timeSize);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		// The right edge of the unlit text when it is centred in the view at the final size.
		float right = (getWidth() + mPaint.measureText(unlit)) / 2f;
		// With height 600 and a digit size of 270, the baseline is 300 + 94.5 - 54 = 340.5.
		float baseline = getHeight() / 2f + timeSize * 0.35f - smallSize;
		if(mUnlitSegmentIntensity > 0){
			mPaint.setColor(mTimeColour);
			// Display brightness is not applied here, so unlit segments keep this alpha however
			// dim the lit digits are.
			mPaint.setAlpha(mUnlitSegmentIntensity * 255 / 100);
			canvas.drawText(unlit, right, baseline, mPaint);
		}

		int hour = mTime.get(Calendar.HOUR_OF_DAY);
		if(!mDisplay24Hours){
			// HOUR runs 0..11, so midnight and noon show as 12. The 12-hour hour is not padded, so
			// 9 shows as "9" against the right-hand segments.
			hour = mTime.get(Calendar.HOUR) == 0 ? 12 : mTime.get(Calendar.HOUR);
		}
		String[] parts;
		if(mShowSeconds){
			parts = new String[]{mDisplay24Hours ? String.format("%02d", hour) : String.valueOf(hour), ":",
					String.format("%02d", mTime.get(Calendar.MINUTE)), ":", String.format("%02d", mTime.get(Calendar.SECOND))};
		}else{
			parts = new String[]{mDisplay24Hours ? String.format("%02d", hour) : String.valueOf(hour), ":",
					String.format("%02d", mTime.get(Calendar.MINUTE))};
		}
		// Hidden on odd seconds, so the separator is shown for one second and hidden for the next.
		boolean separatorOff = mFlashingSeparator && mTime.get(Calendar.SECOND) % 2 == 1;
		mPaint.setColor(mTimeColour);
		// setColor also replaces the alpha, so setAlpha has to follow it; the same order is kept
		// below.
		mPaint.setAlpha(alpha);
		if(mFontEffects){
			// A glow in the digit colour; it is cleared after the digits so the smaller text has
			// none.
			mPaint.setShadowLayer(timeSize / 10, 0, 0, mTimeColour);
		}
		// Drawn piece by piece from the right, so a hidden separator keeps its place.
		float x = right;
		for(int i = parts.length - 1; i >= 0; i--){
			if(!(separatorOff && parts[i].equals(":"))){
				canvas.drawText(parts[i], x, baseline, mPaint);
			}
			// The pen still moves left past a hidden separator, so the minutes keep their place.
			x -= mPaint.measureText(parts[i]);
		}
		mPaint.clearShadowLayer();

		// AM/PM sits above the right end of the digits.
		mPaint.setTypeface(mSecondaryFont);
		mPaint.setTextSize(smallSize);
		if(!mDisplay24Hours){
			mPaint.setColor(mSecondaryColour);
			mPaint.setAlpha(alpha);
			// Right-aligned on the same edge as the digits, 0.8 of the digit size above their
			// baseline.
			canvas.drawText(mTime.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM", right, baseline - timeSize * 0.8f, mPaint);
		}

		// Below the digits: the weekday and date, then battery, next alarm and silent mark.
		mPaint.setTextAlign(Paint.Align.CENTER);
		String dateLine = "";
		if(mShowDay){
			// The full weekday name in the default locale, upper-cased.
			dateLine = DateFormat.format("EEEE", mTime).toString().toUpperCase();
		}
		if(mShowDate){
			// trim drops the leading spaces when there is no weekday; with neither shown, an empty
			// line is drawn.
			dateLine = (dateLine + "  " + DateFormat.format(mDateFormat, mTime)).trim();
		}
		mPaint.setColor(mDateColour);
		mPaint.setAlpha(alpha);
		canvas.drawText(dateLine, getWidth() / 2f, baseline + smallSize * 1.8f, mPaint);

		String infoLine = "";
		if(mShowBattery){
			infoLine = mBatteryLevel + "%";
		}
		if(mNextAlarmMillis != 0){
			// The next alarm uses the display's own 12- or 24-hour form.
			infoLine += "   ALARM " + DateFormat.format(mDisplay24Hours ? "HH:mm" : "h:mm aa", mNextAlarmMillis);
		}
		if(mSilenceDevice){
			infoLine += "   SILENT";
		}
		mPaint.setColor(mSecondaryColour);
		mPaint.setAlpha(alpha);
		// trim drops the leading spaces when the battery is hidden.
		canvas.drawText(infoLine.trim(), getWidth() / 2f, baseline + smallSize * 3.2f, mPaint);
		canvas.restore();
	}
}
