/*
 * Rings an alarm that has come due, in a full-screen window shown over the lock screen, and lets
 * the user snooze or dismiss it. onCreate loads the Alarm named by the intent's "alarmid" extra
 * and builds the buttons, a phone-call listener and, when enabled, a shake detector. It then calls
 * startAlarm, which vibrates, saves the user's stream volume, raises that stream to its maximum
 * and plays the tone, optionally ramping the player volume up. Snoozing schedules the same alarm
 * again through AlarmManager. Dismissing resets the snooze count, switches off one-off alarms and
 * may show an interstitial ad before closing. Both paths end in StopEverything, which restores the
 * saved volume, so startAlarm must have run first.
 */
package com.pelvera.ledclock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.Calendar;

public class AlarmAlertActivity extends Activity implements SensorEventListener  {

	/**
	 * Milliseconds between rising-volume steps, and also the delay between stepVolumeUp runs.
	 */
	private static final int VOLUMEINCREASEFREQUENCY = 1000;
	/**
	 * Milliseconds after showing the ad before KillActivity finishes the activity.
	 */
	private static final int DURATIONUNTILFORCEKILL = 1000;
	/**
	 * Milliseconds the rising volume takes to reach its maximum; 60000 / 1000 gives 60 steps.
	 */
	private static final int VOLUMELEADINTIME = 60000;
	/**
	 * Player volume ceiling from 0 to 1, taken from the alarm's percentage, e.g. 75 becomes 0.75.
	 */
	float maxVolume;
	/**
	 * Amount added per step, e.g. 0.75 / 60 = 0.0125.
	 */
	float incrementVolume;
	/**
	 * Current player volume; it starts at 0 when rising volume is on and at maxVolume otherwise.
	 */
	float alarmVolume;
	private final Handler m_handler = new Handler();
	/**
	 * Runs KillActivity after the ad is shown; onPause removes that pending callback.
	 */
	private final Handler kill_handler = new Handler(); 
	
	/**
	 * Drives the hold-to-dismiss countdown through countDismissSeconds.
	 */
	private final Handler m_Dismisshandler = new Handler();
	
	private MediaPlayer mMediaPlayer;
	private Vibrator mVibrator;
	private Alarm mAlarm;
	Button mSnoozeButton;
	Button mDismissButton;
	/**
	 * Stream volume read before startAlarm raises it to the maximum; StopEverything writes it
	 * back.
	 */
	int mUserVolume;
	AudioManager mAudioManager;
	private Typeface mFont;
	//Preferences
	SharedPreferences m_sharedPreferences;
	SharedPreferences.Editor prefeditor;
	//Shake
	private SensorManager mSensorManager;
	/**
	 * Time of the last shake snooze, set first in onCreate, so a shake counts only 200 ms after
	 * the screen appears.
	 */
	private long mLastUpdate;
	
	/**
	 * Created only for users who are not pro; stays null otherwise.
	 */
	private InterstitialAd mInterstitialAd;
	
	/**
	 * Seconds left while the dismiss button is held; each press sets it to 2.
	 */
	private int mDismissCount; 

	/**
	 * Kept in a field so onDestroy can unregister it.
	 */
	private PhoneStateListener phoneStateListener;

	/**
	 * Reschedules itself each second while the count is positive. With a start value of 2, after 1
	 * s the button shows 1, and after 2 s the count reaches 0 and KillAlarm runs.
	 */
	private Runnable countDismissSeconds = new Runnable() {
		   @Override
		   public void run() {
			   DecreaseDismissTimer();
			   // The countdown ends when it reaches 0 and the alarm is dismissed.
			   if (mDismissCount > 0) {
				   m_Dismisshandler.postDelayed(countDismissSeconds, 1000);
			   }
		   }   
	};
	
	/**
	 * Lowers the count by one and either dismisses the alarm at 0 or shows the new count on the
	 * button.
	 */
	private void DecreaseDismissTimer(){
		mDismissCount--;
		if(mDismissCount==0){
			KillAlarm();
		}
		else{
			mDismissButton.setText(String.valueOf(mDismissCount));
		}
	}
	
	/**
	 * Posted once at once by startAlarm; after that IncreaseVolume posts it again until the
	 * ceiling is reached.
	 */
	private Runnable stepVolumeUp = new Runnable() {
	   @Override
	   public void run() {
		   ApplicationBase.LogThis("Increasing Volume");
		   IncreaseVolume();  
	   }
	};
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Show over the lock screen, wake the screen and keep it on.
		final Window win = getWindow();
		win.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		win.addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
	            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				
		setContentView(R.layout.dialog_alarmalert);
		
		// Stretches the alert window to the full screen in both directions.
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params); 

		m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		// When the "8_switchdaymode" setting is on, or absent since it defaults to true, stores
		// daytimeon as true.
		if (PreferencesHelper.GetBoolean("8_switchdaymode", true)==true){			
			SharedPreferences.Editor editor = m_sharedPreferences.edit();
			editor.putBoolean("daytimeon", true);
			editor.commit();
		}		

		// Thin font used on both buttons.
		mFont = Typeface.createFromAsset(this.getAssets(), "Roboto-Thin.ttf");

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// The launching intent must carry an int "alarmid" extra; this record drives everything
		// below.
		mAlarm = Database.getAlarm(getIntent().getExtras().getInt("alarmid"));

		// The sensor manager is fetched only when shake-to-snooze is on, and onResume and
		// StopEverything check the same flag before using it.
		if (mAlarm.getAlarmSnoozeShake()) {
			mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		}

		mLastUpdate = System.currentTimeMillis();

		// matches("") is true only for an empty name, so unnamed alarms show their time in 12- or
		// 24-hour form.
		if (!mAlarm.getAlarmName().matches("")) {
			setTitle(mAlarm.getAlarmName());
		} else {
			setTitle(mAlarm.getAlarmTimeString(ApplicationBase.getDisplay24Hours()));
		}

		mSnoozeButton = (Button) findViewById(R.id.snoozeButton);
		mSnoozeButton.setTypeface(mFont);
		//Display amount of snooze minutes beneath snooze text.
		if (mAlarm.getSnoozeDuration() == 1) {
			// The singular case shows just the unit; otherwise the count comes first, e.g. 10
			// gives "10 minutes".
			mSnoozeButton.setText(mSnoozeButton.getText()+ "\n " + getString(R.string.minute));
		} else {
			mSnoozeButton.setText(mSnoozeButton.getText()+ "\n" + mAlarm.getSnoozeDuration() + " " + getString(R.string.minutes));
		}
		mSnoozeButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				SnoozeAlarm();
			}
		});

		mDismissButton = (Button) findViewById(R.id.dismissButton);
		mDismissButton.setTypeface(mFont);
		// Without hold-to-dismiss, a single tap dismisses.
		if(mAlarm.getHoldDimiss()==false){
			mDismissButton.setText(getText(R.string.alarm_button_dismiss));
			mDismissButton.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v){
					KillAlarm();
				}
			});
		}
		else{
			mDismissButton.setText(getText(R.string.alarm_button_dismissnew));
			// Pressing starts the two-second countdown, and lifting the finger early cancels it
			// and restores the label. Returning false leaves the event to the button's own
			// handling.
			mDismissButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					switch (arg1.getAction()){
					case MotionEvent.ACTION_DOWN:
						mDismissCount = 2;
						mDismissButton.setText(String.valueOf(mDismissCount));
						m_Dismisshandler.postDelayed(countDismissSeconds, 1000);
						break;
					case MotionEvent.ACTION_UP:
						m_Dismisshandler.removeCallbacks(countDismissSeconds);
						mDismissButton.setText(R.string.alarm_button_dismissnew);
						break;
					}
					return false;
				}
			});
		}
		// A limit of -1 means unlimited snoozes. Otherwise the button is hidden once the count
		// reaches the limit, e.g. limit 3 and 3 snoozes. Shake snoozing also stops, because
		// getAccelerometer checks this visibility.
		if(mAlarm.getSnoozeTimes() != -1 && mAlarm.getSnoozeTimes() <= mAlarm.getSnoozedTimes()){
			mSnoozeButton.setVisibility(View.GONE);
		}

		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// When the phone goes idle the tone resumes and vibration restarts, a ringing call pauses
		// both, and an answered call leaves them unchanged.
		phoneStateListener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				switch (state) {
				case TelephonyManager.CALL_STATE_IDLE:
					Log.d(getClass().getSimpleName(), "Call State Idle");
					// IllegalStateException from a player that is no longer usable is ignored, so
					// the call handling goes on.
					try {
						if(mMediaPlayer!=null){
							mMediaPlayer.start();
						}
						if (mAlarm.getVibrate()) {
							ApplicationBase.LogThis("Vibrating");
							mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
							// Waits 1000 ms, vibrates 200 ms, pauses 200 ms and vibrates 200 ms;
							// repeat index 0 loops from the start.
							long[] lPattern = { 1000, 200, 200, 200 };
							//vibrate continuously until user turns off alarm
							mVibrator.vibrate(lPattern, 0);
						}
					}
					catch (IllegalStateException e) {

					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					Log.d(getClass().getSimpleName(), "Incoming call: " + incomingNumber);
					try {
						if (mMediaPlayer != null) {
							mMediaPlayer.pause();
						}
						if (mVibrator != null) {
							mVibrator.cancel();
						}
					}
					catch (IllegalStateException e) {
						
					}
					break;
				}
				super.onCallStateChanged(state, incomingNumber);
			}
		};
		// Unregistered in onDestroy with LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		// Sound and vibration start before the ad is requested.
		startAlarm();	

		PrepareInterstitial();
	}
	
	/**
	 * For users who are not pro, builds the interstitial and starts loading it. Closing the ad or
	 * leaving the app through it finishes this activity.
	 */
	private void PrepareInterstitial(){			
		if(ApplicationBase.getIsPro()==false){
			// Create the interstitial.
			mInterstitialAd = new InterstitialAd(this);
			// The ad unit id is read from the app metadata key ADMOB_INTERSTITAL_ID.
			mInterstitialAd.setAdUnitId(ApplicationBase.GetMetaDataString("ADMOB_INTERSTITAL_ID"));
			mInterstitialAd.setAdListener(new AdListener() {
			  @Override
			  public void onAdClosed() {
			    super.onAdClosed();
			    FinishActivity();
			  }
			  @Override
			  public void onAdLeftApplication() {
				  super.onAdLeftApplication();
				  FinishActivity();
			  }
			});
			requestNewInterstitial();
		}
	}
	
	
	/**
	 * Shows the ad when it has loaded. Otherwise, and for pro users, it finishes at once.
	 */
	private void ShowGoogleInterstital() {
		if(ApplicationBase.getIsPro()==false) {
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			} else 
			{
				finish();            
			}
		}
		else{
			finish();
		}
	}
	
	/**
	 * Needs mInterstitialAd to exist, which holds because PrepareInterstitial calls it only after
	 * creating the ad.
	 */
	private void requestNewInterstitial() {
		  AdRequest adRequest = new AdRequest.Builder().build();
		  mInterstitialAd.loadAd(adRequest);
		}

	/**
	 * Only accelerometer readings reach the shake check.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			getAccelerometer(event);
		}
	}

	private void getAccelerometer(SensorEvent event) {
		if (mAlarm.getAlarmSnoozeShake()) {
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
			// The squared acceleration in units of g squared. At rest it is about 1, so the
			// threshold of 2 needs roughly 1.41 g. Readings at least 200 ms apart count as separate
			// shakes. A shake snoozes only while the snooze button shows, that is while the snooze
			// limit is not reached.
			float accelerationSquared = (x * x + y * y + z * z) / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
			long actualTime = System.currentTimeMillis();

			if (accelerationSquared >= 2 && (actualTime - mLastUpdate >= 200) && mSnoozeButton.getVisibility() == View.VISIBLE) {

				mLastUpdate = actualTime;
				SnoozeAlarm();
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		// Do nothing.
	}

	/**
	 * Registers the shake listener each time the activity comes to the front; StopEverything
	 * unregisters it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mAlarm.getAlarmSnoozeShake()) {
			mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),	SensorManager.SENSOR_DELAY_NORMAL);	
		}
	}

	/**
	 * Dismisses the alarm: stops sound and vibration, resets the snooze count, switches off
	 * one-off alarms and saves. It then deletes the nap-timer alarm if this is it, calls
	 * Alarm.callAlarmService, restores the volume and goes on to the ad or finish.
	 */
	private void KillAlarm() {		

		if (mVibrator != null) {
			mVibrator.cancel();
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}

		mAlarm.setSnoozedTimes(0);

		// An alarm with no repeat day set is one-off and is switched off; repeating alarms stay
		// active.
		if (mAlarm.getAlarmRepeatMon() == false
				&& mAlarm.getAlarmRepeatTue() == false
				&& mAlarm.getAlarmRepeatWed() == false
				&& mAlarm.getAlarmRepeatThu() == false
				&& mAlarm.getAlarmRepeatFri() == false
				&& mAlarm.getAlarmRepeatSat() == false
				&& mAlarm.getAlarmRepeatSun() == false) {
			mAlarm.setAlarmActive(false);
		}
		
		Database.update(mAlarm);		

		// The fallback -99 applies when no nap timer id is stored. A match deletes this alarm's
		// record and clears NapTimerRunning.
		if (mAlarm.getId() == m_sharedPreferences.getLong("NapTimerAlarmId", -99)) {
			Database.deleteEntry(m_sharedPreferences.getLong("NapTimerAlarmId", -99));
			SharedPreferences.Editor editor = m_sharedPreferences.edit();
			editor.putBoolean("NapTimerRunning", false);
			editor.commit();			
		}

		// Runs after Database.update, so it sees the saved state of this alarm.
		Alarm.callAlarmService();

		StopEverything();

		showAd();		
	}

	/**
	 * Starts vibration and playback. The stream chosen by the media-stream setting decides both
	 * which volume is saved and which one is raised.
	 */
	public void startAlarm() {
		if (mAlarm.getVibrate()) {
			ApplicationBase.LogThis("Vibrating");
			mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long[] lPattern = { 1000, 200, 200, 200 };
			//vibrate continuously until user turns off alarm
			mVibrator.vibrate(lPattern, 0);
		}

		//Check settings to see whether alarm volume should be set to media or alarm volume
		if(m_sharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false) == true){
			// Saved before the same stream is set to its maximum further down.
			mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		else{
			mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
		}
		ApplicationBase.LogThis("onCreate: mUserVolume value: " + mUserVolume);

		mMediaPlayer = new MediaPlayer();
		// A fallback from MediaPlayer.create below replaces this player and comes already prepared.
		final MediaPlayer unpreparedPlayer = mMediaPlayer;
		// The stream type is set before a data source and before prepare, as MediaPlayer requires.
		mMediaPlayer.reset();
		
		//Check settings to see whether alarm volume should be set to media or alarm volume
		if(m_sharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false) == true){
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		else{
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		}
		// Looping keeps the tone going until snooze or dismiss.
		mMediaPlayer.setLooping(true);

		// A preset tone takes priority over a custom one, and each is tried only if its path is
		// not empty.
		if (!mAlarm.getAlarmPresetTonePath().matches("")) {
			ApplicationBase.LogThis("Preset Tone: " + mAlarm.getAlarmPresetTonePath());
			AssetFileDescriptor afd = null;
			// The preset path is the name of a raw resource, looked up by name in this package.
			int ResourceID = getResources().getIdentifier(mAlarm.getAlarmPresetTonePath(),"raw", getPackageName());
			afd = getResources().openRawResourceFd(ResourceID);
			try {
				mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				afd.close();
			}
			catch (IllegalArgumentException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			}
			catch (SecurityException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			}
			catch (IllegalStateException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			}
			catch (IOException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			}
		} else if (mAlarm.getAlarmCustomTonePath() != null && !mAlarm.getAlarmCustomTonePath().matches("")) 
		{
			ApplicationBase.LogThis("Custom Tone: " + mAlarm.getAlarmCustomTonePath());
			try {
				mMediaPlayer.setDataSource(mAlarm.getAlarmCustomTonePath());
			} catch (IllegalArgumentException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			} catch (SecurityException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			} catch (IllegalStateException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			} catch (IOException e) {
				ApplicationBase.LogThis("Error playing music alarm: " + e.getMessage());
				mMediaPlayer.release();
				mMediaPlayer = MediaPlayer.create(AlarmAlertActivity.this,
						R.raw.beep1);
				Toast lToast = Toast.makeText(AlarmAlertActivity.this,
						R.string.alarm_musicproblem, Toast.LENGTH_LONG);
				lToast.show();
			}
		}

		//convert max volume to float for set volume handler
		maxVolume = (float)mAlarm.getMaxVolume()/100;

		try {
			if (mAlarm.getAlarmRisingVolume()) {
				ApplicationBase.LogThis("Rising Volume");

				ApplicationBase.LogThis("Maximum Volume: " + maxVolume);
				// VOLUMELEADINTIME / VOLUMEINCREASEFREQUENCY is integer division, 60000 / 1000 =
				// 60, so a 0.75 ceiling gives steps of 0.0125.
				incrementVolume = maxVolume/(VOLUMELEADINTIME/VOLUMEINCREASEFREQUENCY);
				ApplicationBase.LogThis("Increment Volume: " + incrementVolume);

				alarmVolume = 0;

				//start stepping the volume up
				m_handler.post(stepVolumeUp);
			}
			else{
				alarmVolume = maxVolume;
				ApplicationBase.LogThis("Volume: " + alarmVolume);

			}

			//Set the volume to maximum before the alarm starts
			if(m_sharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false) == true){
				// With the stream at its maximum, the player volume alone sets the loudness, as a
				// fraction of that maximum.
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
			}
			else{
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
			}
			mMediaPlayer.setVolume(alarmVolume, alarmVolume);
			// Only the first player still needs prepare; a beep1 replacement from
			// MediaPlayer.create arrives already prepared.
			if (mMediaPlayer == unpreparedPlayer) {
				mMediaPlayer.prepare();
			}
			mMediaPlayer.start();
		} catch (Exception ex) {
			ApplicationBase.LogThis("Error playing sound " + ex.getMessage());
			if (mMediaPlayer != null){
				mMediaPlayer.release();
			}
		}
	}

	/**
	 * Adds one step and applies it. Once the sum passes maxVolume it sets the ceiling exactly and
	 * stops posting, so a ramp of 0.0125 steps reaches 0.75 in about 60 steps, roughly one minute.
	 */
	private void IncreaseVolume(){
		if (mMediaPlayer != null) {
			//Increase Volume
			alarmVolume += incrementVolume;
			ApplicationBase.LogThis("Increasing Volume:" + alarmVolume);
			if (alarmVolume > maxVolume)
			{
				ApplicationBase.LogThis("Hit maximum volume. Stopping increase");

				try{
					mMediaPlayer.setVolume(maxVolume, maxVolume);
				}catch(IllegalStateException e){

				}
				m_handler.removeCallbacks(stepVolumeUp);
			}
			else{
				try{
					mMediaPlayer.setVolume(alarmVolume, alarmVolume);
				}catch(IllegalStateException e){

				}
				// Schedules the next step, which keeps the ramp going.
				m_handler.postDelayed(stepVolumeUp, VOLUMEINCREASEFREQUENCY);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Back dismisses the alarm as the dismiss button does, so the volume, wake lock, shake
		// listener and alarm state are put right before the activity closes.
		KillAlarm();
	}

	/**
	 * Shared teardown for snooze and dismiss: stops the ramp, writes back the saved stream volume,
	 * removes the shake listener and releases the wake lock through StaticWakeLock.
	 */
	@SuppressWarnings("deprecation")
	private void StopEverything(){

		if (mAlarm.getAlarmRisingVolume()) {
			m_handler.removeCallbacks(stepVolumeUp);
		}
		//Check settings to see whether alarm volume should be set to media or alarm volume
		if(m_sharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false) == true){
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume, 0);
		}
		else{
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUserVolume, 0);
		}
		ApplicationBase.LogThis("StopEverything: mUserVolume value: " + mUserVolume);
		if (mAlarm.getAlarmSnoozeShake()) {
			mSensorManager.unregisterListener(this);
		}

		StaticWakeLock.lockOff(AlarmAlertActivity.this);
	}

	/**
	 * Drops a pending KillActivity when the activity leaves the front within the forced-finish
	 * delay. The ad listener then finishes the activity.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		kill_handler.removeCallbacks(KillActivity);
		ApplicationBase.LogThis("AlarmAlertActivity - onPause");
	}

	/**
	 * Unregisters the call listener, then stops and releases the player as a last effort. Each
	 * step has its own try, so one failure does not skip the next.
	 */
	@Override
	protected void onDestroy(){
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		try{
			if (mVibrator != null) {
				mVibrator.cancel();
			}
		}
		catch (Exception e){
			//ignore the error
		}
		try{
			if (mMediaPlayer != null) {
				mMediaPlayer.stop();
			}
		}
		catch (Exception e){
			//ignore the error
		}
		try{
			if (mMediaPlayer != null) {
				mMediaPlayer.release();
			}
		}
		catch (Exception e){
			//ignore the error
		}
		super.onDestroy();
	}

	/**
	 * Snoozes: stops sound and vibration, schedules the alert broadcast for now plus the snooze
	 * duration, records the alarm id and the higher snooze count, then tears down and closes.
	 */
	@SuppressLint("NewApi")
	private void SnoozeAlarm() {
		//snooze this alarm

		if (mVibrator != null) {
			mVibrator.cancel();
		}

		if (mMediaPlayer != null) {
			mMediaPlayer.release();
		}

		// Carries the same "alarmid" extra that onCreate reads when the snoozed alarm rings again.
		Intent alertIntent = new Intent("com.pelvera.commonclock.ALARM_ALERT");
		alertIntent.putExtra("alarmid", mAlarm.getId());

		// FLAG_CANCEL_CURRENT replaces any pending broadcast with this request code, so a new
		// snooze supersedes an earlier one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(ApplicationBase.getContext(), 190713, alertIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alman = (AlarmManager) ApplicationBase.getContext().getSystemService(Context.ALARM_SERVICE);
		// Current time plus the snooze minutes, e.g. 7:00 with 10 minutes gives 7:10.
		Calendar snoozeTime = Calendar.getInstance();
		snoozeTime.add(Calendar.MINUTE,
				mAlarm.getSnoozeDuration());
		// From API 23 the idle-exempt call is used, so the snooze rings on time in Doze. Levels 19
		// to 22 use setExact, and older levels use set.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			alman.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, snoozeTime.getTimeInMillis(), pendingIntent);
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			alman.setExact(AlarmManager.RTC_WAKEUP, snoozeTime.getTimeInMillis(), pendingIntent);
		}
		else{
			alman.set(AlarmManager.RTC_WAKEUP, snoozeTime.getTimeInMillis(), pendingIntent);
		}

		//Remember which alarm was snoozed last
		prefeditor = m_sharedPreferences.edit();
		prefeditor.putInt("lastalarmid", mAlarm.getId());
		prefeditor.commit();		

		// The raised count is checked against the snooze limit in onCreate the next time this
		// alarm rings.
		mAlarm.setSnoozedTimes(mAlarm.getSnoozedTimes() + 1);

		Database.update(mAlarm);

		ApplicationBase.LogThis("Alarm Snoozed");

		StopEverything();

		//No advert on snooze
		finish();	
	}

	//function to return whether or not a network connection is present
	private boolean NetworkAvailable() {
		// True only when an active network exists and is connected; getActiveNetworkInfo returns
		// null when there is none.
		@SuppressWarnings("static-access")
		ConnectivityManager cm = (ConnectivityManager) getSystemService(this.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected(); 
	}

	/**
	 * After a dismiss, shows the interstitial only when a network is connected and the user is not
	 * pro, and schedules a forced finish one second later. Every other case finishes at once.
	 */
	private void showAd(){
		if (NetworkAvailable()) {
			ApplicationBase.LogThis("Network connection is available");
			if (ApplicationBase.getIsPro() == false) {
				ShowGoogleInterstital();
				kill_handler.postDelayed(KillActivity, DURATIONUNTILFORCEKILL);
			}
			else{
				finish();
			}	
		}
		else {
			ApplicationBase.LogThis("Network connection is NOT available");
			//finish this activity and return user to alarms screen
			finish();
		}

		if (ApplicationBase.getIsPro()) {
			ApplicationBase.LogThis("User is pro, no advert shown");
			//finish this activity and return user to alarms screen
			finish();
		}
	}
	
	/**
	 * Forced finish posted by showAd after DURATIONUNTILFORCEKILL.
	 */
	private Runnable KillActivity = new Runnable() {
		   @Override
		   public void run() {
			   //finish this activity and return user to alarms screen
			   ApplicationBase.LogThis("Killing Activity");
			   finish();  
		   }
		};
		
	/**
	 * Called by the ad listener when the ad is closed or leaves the app.
	 */
	private void FinishActivity()
	{
		finish();
	}
}
