/*
 * Edits one alarm on a preference screen, previews its sound and saves it to the database.
 * onCreate binds the preferences and buttons, loads the alarm named by the "alarmid" extra or
 * starts a new one, and fills the screen through SetPreferencesToAlarm and SetSummaries.
 * AssignValuesToAlarm copies the screen back into mAlarm, and both PlayAlarm (preview) and
 * SaveAlarm run it first. A preview forces the chosen audio stream to its maximum and sets the
 * player's own level, which can rise in one-second steps through IncreaseVolume. StopAlarm undoes
 * this, and onPause and the shared-preference listener call it, so leaving the screen or changing
 * a setting ends the preview.
 */
package com.pelvera.ledclock;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.util.Calendar;
import java.util.Locale;

import squarenotch.com.commonlibrary.PermissionsUtil;

import static com.pelvera.ledclock.ApplicationBase.LogThis;

/**
 * Acts as the click listener for the music-path entry and the change listener for the name entry.
 * Every other preference, button and the date picker gets its own anonymous listener in onCreate.
 */
public class AlarmPreferences extends PreferenceActivity
		implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener{
	
	/**
	 * Created anew for each preview in PlayAlarm and released by StopAlarm. It is null before the
	 * first preview, and StopAlarm's catch blocks absorb that.
	 */
	private MediaPlayer mMediaPlayer;
	/**
	 * Stream volume on the 0-to-device-maximum scale. It is taken before a preview forces the
	 * stream to its maximum, and StopAlarm and onPause write it back.
	 */
	int mUserVolume;
	/**
	 * The alarm being edited. It is loaded from the database when an id is passed and is new
	 * otherwise. An id of -1 makes SaveAlarm create it rather than update it.
	 */
	Alarm mAlarm;
	/**
	 * True between the two presses of the preview button. The shared-preference listener resets it
	 * to false after stopping playback.
	 */
	Boolean mPreviewPlaying = false;
	
	
	// Preferences
	Preference mUpgradePreference;
	/**
	 * Bound to the same key as mFadeInAlarm. SetPreferencesToAlarm fills mFadeInAlarm, and
	 * AssignValuesToAlarm reads this one.
	 */
	CheckBoxPreference mRisingVolumePref;
	TimePreference mTimePreference;
	EditTextPreference mNamePreference;
	ListPreference mTonePreference;
	Preference mMusicSelectPreference;
	DatePreference mDatePreference;
	ListPreference mSnoozeDurationPreference;
	/**
	 * Repeat entry. Clicking it drops any set date, and its summary shows the repeat days, the
	 * date-set text or never.
	 */
	PreferenceScreen mRepeat;
	ListPreference mSnoozeTimePreference;
	SharedPreferences mSharedPreferences;
	CheckBoxPreference mMonday;
	CheckBoxPreference mTuesday;
	CheckBoxPreference mWednesday;
	CheckBoxPreference mThursday;
	CheckBoxPreference mFriday;
	CheckBoxPreference mSaturday;
	CheckBoxPreference mSunday;
	/**
	 * Mirror of the seven day boxes. Ticking it sets them all, and each day handler keeps it in
	 * step.
	 */
	CheckBoxPreference mEveryDay;
	CheckBoxPreference mFadeInAlarm;
	CheckBoxPreference mVibrate;
	CheckBoxPreference mHoldDismiss;
	CheckBoxPreference mShakeSnooze;
	
	/**
	 * Maximum alarm level as a whole number, which PlayAlarm divides by 100 for
	 * MediaPlayer.setVolume; for example, 80 becomes 0.8.
	 */
	SeekbarPreference mVolume;
	
	Button saveButton;
	Button cancelButton;
	Button previewButton;
	
	/**
	 * Path and title of the picked song. They stay outside the alarm until AssignValuesToAlarm
	 * copies them in for tone value "0" or clears them for other tones.
	 */
	String mCustomMusicFilePath;
	String mCustomMusicFileName;
	
	/**
	 * Handler on the activity's main thread. stepVolumeUp reposts itself here every second until
	 * the rising level passes its maximum.
	 */
	private final Handler m_handler = new Handler();
	private Runnable stepVolumeUp = new Runnable() {
		public void run() {
			IncreaseVolume();
		}
	};
	
	/**
	 * Rising-volume state shared by PlayAlarm and IncreaseVolume, all on MediaPlayer's 0.0 to 1.0
	 * scale: maxVolume is the target, alarmVolume the current level and incrementVolume the step
	 * per tick.
	 */
	float incrementVolume;
	float alarmVolume;
	float maxVolume;
	
	//Constants
	private static final int VOLUMELEADINTIME = 60000; // 60,000 is for 1 minute
	/**
	 * Together with the lead-in this gives 60000 / 1000 = 60 steps, so a rising alarm reaches its
	 * maximum after about a minute.
	 */
	private static final int VOLUMEINCREASEFREQUENCY = 1000; //1 second
	
	/**
	 * Request code for the audio chooser, matched in onActivityResult.
	 */
	private static final int AUDIO_SELECT_CODE = 15052013;

	
	private Vibrator mVibrator;
	
	/**
	 * Pulse played on each bottom button while it is held.
	 */
	AlphaAnimation pulseButton;
	
	private AdView mAdView;
	
	
	/**
	 * Reads, forces and restores either the alarm or the music stream volume, depending on the
	 * force-media-stream setting.
	 */
	AudioManager mAudioManager;
	
	/**
	 * Releases the ad view whenever it was found, although it only loads an ad for non-pro users.
	 */
	@Override
	public void onDestroy()
	{		
		if (mAdView != null) {
			mAdView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Order matters here. The preference XML must be inflated before findPreference and the layout
	 * before findViewById, and every preference field is bound before the alarm's values and
	 * summaries are applied at the end.
	 */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.alarmpreferences);
        setContentView(R.layout.alarmpreferences);
        
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        pulseButton = (AlphaAnimation)AnimationUtils.loadAnimation(this, R.anim.pulse_button);
        
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        
        // Remember the current volume so stopping without a preview restores it unchanged
        if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
        {
        	mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        else
        {
        	mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
        }
    	
    	mVibrator = (Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE);
        
        // Each key must exist in the preference XML with the cast type. A missing key gives null,
        // and a wrong type gives a ClassCastException.
        mUpgradePreference = findPreference(this.getText(R.string.prefkey_upgrade)); 
        mTimePreference = (TimePreference)findPreference(getString(R.string.alarmprefkey_time));
        mNamePreference = (EditTextPreference)findPreference(getString(R.string.alarmprefkey_name));
        mDatePreference = (DatePreference)findPreference(this.getText(R.string.alarmprefkey_date));
        mMusicSelectPreference = findPreference(getString(R.string.alarmprefkey_musicpath));
        mRisingVolumePref = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_risingVolume));
        mTonePreference = (ListPreference)findPreference(getString(R.string.alarmprefkey_tone));
        mSnoozeDurationPreference = (ListPreference)findPreference(getString(R.string.alarmprefkey_snoozeDuration));
        mSnoozeTimePreference = (ListPreference)findPreference(getString(R.string.alarmprefkey_snoozeTimes));
        mEveryDay = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_everyday));
        mMonday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_monday));
        mTuesday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_tuesday));
        mWednesday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_wednesday));
        mThursday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_thursday));
        mFriday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_friday));
        mSaturday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_saturday));
        mSunday = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_sunday));
        mRepeat = (PreferenceScreen)findPreference(this.getText(R.string.alarmprefkey_repeat));
    	mVibrate = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_vibrate));
    	mHoldDismiss = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_holdDismiss));
    	mFadeInAlarm = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_risingVolume));
    	mShakeSnooze = (CheckBoxPreference)findPreference(this.getText(R.string.alarmprefkey_snoozeShake));
    	mVolume = (SeekbarPreference)findPreference(this.getText(R.string.alarmprefkey_maxVolume));
    	
    		
		// The checkbox has already toggled when this runs, so isChecked is the new state.
		// Returning false leaves the click unconsumed.
		mEveryDay.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (mEveryDay.isChecked())
				{
					mMonday.setChecked(true);
					mTuesday.setChecked(true);
					mWednesday.setChecked(true);
					mThursday.setChecked(true);
					mFriday.setChecked(true);
					mSaturday.setChecked(true);
					mSunday.setChecked(true);
				}
				else
				{
					mMonday.setChecked(false);
					mTuesday.setChecked(false);
					mWednesday.setChecked(false);
					mThursday.setChecked(false);
					mFriday.setChecked(false);
					mSaturday.setChecked(false);
					mSunday.setChecked(false);
				}
				return false;
			}
			
		});
		
		// Unticking any day clears Every day, and ticking one re-ticks Every day once all seven
		// are ticked. The other six handlers repeat this for their own day.
		mMonday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mMonday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
				
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mTuesday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mTuesday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mWednesday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mWednesday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mThursday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mThursday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mFriday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mFriday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mSaturday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mSaturday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		mSunday.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){

			public boolean onPreferenceClick(Preference preference) {
				
				if (!mSunday.isChecked())
				{
					mEveryDay.setChecked(false);
				}
				else
					
				if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
				{
					mEveryDay.setChecked(true);
				}
				return false;
			}
			
		});
		
		
		// Name changes update their summary at once through onPreferenceChange, and music-path
		// clicks open the picker through onPreferenceClick.
		mNamePreference.setOnPreferenceChangeListener(this);
		mMusicSelectPreference.setOnPreferenceClickListener(this);
		
		// Clicking the repeat entry drops a set date and shows the never text. SetSummaries
		// replaces that with the ticked days on the next preference change.
		mRepeat.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				if (mDatePreference.GetIsSet())
				{
					mDatePreference.SetIsSet(false);
					mDatePreference.setSummary(getString(R.string.datepicker_nodate));
					mRepeat.setSummary(getString(R.string.alarm_never));
				}
				return false;
			}
		 });
		 mTimePreference.Set24Hours(ApplicationBase.getDisplay24Hours());
		 // The date format comes from the app settings, with dd MMM yyyy as the fallback. The
		 // summary starts as no date until SetPreferencesToAlarm supplies one.
		 mDatePreference.SetCustomDateFormat(mSharedPreferences.getString(getString(R.string.prefkey_dateFormat),"dd MMM yyyy"));
		 mDatePreference.setSummary(getString(R.string.datepicker_nodate));
		
		// After a date is picked, every repeat box is cleared so the alarm fires once on that
		// date. AssignValuesToAlarm likewise stores no repeat days when a date is set.
		mDatePreference.setOnSetListener(new DatePreference.OnSetListener(){
			@Override
			public void onSet() {
				if (mDatePreference.GetIsSet())
				{
        			mEveryDay.setChecked(false);
        			mMonday.setChecked(false);
					mTuesday.setChecked(false);
					mWednesday.setChecked(false);
					mThursday.setChecked(false);
					mFriday.setChecked(false);
					mSaturday.setChecked(false);
					mSunday.setChecked(false);
					mRepeat.setSummary(R.string.alarm_dateset);
				}
			}
		});
		
        saveButton = (Button)findViewById(R.id.alarmSave);
        cancelButton = (Button)findViewById(R.id.alarmCancel);
        previewButton = (Button)findViewById(R.id.alarmPreview);
        
        saveButton.setTextColor(this.getResources().getColor(R.color.DisplayDefault));
		cancelButton.setTextColor(this.getResources().getColor(R.color.DisplayDefault));
		previewButton.setTextColor(this.getResources().getColor(R.color.DisplayDefault));
		
        // Down starts the pulse and up clears it. Returning false leaves the event unconsumed, so
        // the click listener below still fires.
        saveButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							saveButton.startAnimation(pulseButton);
							break;
						case MotionEvent.ACTION_UP:
							saveButton.clearAnimation();
							break;
					}
				return false;
			}
        	 
         });
        
        cancelButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							cancelButton.startAnimation(pulseButton);
							break;
						case MotionEvent.ACTION_UP:
							cancelButton.clearAnimation();
							break;
					}
				return false;
			}
        	 
         });
        
        previewButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				switch (arg1.getAction())
					{
						case MotionEvent.ACTION_DOWN:
							previewButton.startAnimation(pulseButton);
							break;
						case MotionEvent.ACTION_UP:
							previewButton.clearAnimation();
							break;
					}
				return false;
			}
        	 
         });
        
       
       
       // Cancel writes only the alarmAction flag, which onPause also writes, and closes without
       // saving mAlarm.
       cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	SharedPreferences.Editor editor = mSharedPreferences.edit();
        		editor.putBoolean("alarmAction", true);
				editor.commit();
            	finish();
            }
        });
       
       // The flag is committed before SaveAlarm, which may show a dialog and stay on the screen
       // instead of finishing.
       saveButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   SharedPreferences.Editor editor = mSharedPreferences.edit();
       		   editor.putBoolean("alarmAction", true);
			   editor.commit();
        	   SaveAlarm();
           }
       });
       
       // Toggles the preview. PlayAlarm copies the current screen into mAlarm and plays it, and
       // the second press stops it and restores the stream volume.
       previewButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
        	   if (!mPreviewPlaying)
               {
            	   PlayAlarm();
            	   mPreviewPlaying = true;
            	   previewButton.setText(getString(R.string.stop));
               }
               else
               {
            	   StopAlarm();
            	   mPreviewPlaying = false;
            	   previewButton.setText(getString(R.string.preview));
               }
           }
       });
       
       // With an alarmid extra, the stored alarm fills the screen first. Otherwise the widgets
       // keep whatever values the preferences already hold, and only the summaries are set.
       Bundle extras = getIntent().getExtras();
       if (extras != null)
	       {
	       	if (extras.containsKey("alarmid"))
	       	{
	       		mAlarm = Database.getAlarm(extras.getInt("alarmid"));
	       		LogThis("Alarm Passed: " + mAlarm.getId());
	       		SetPreferencesToAlarm();
	       		SetSummaries();
	       	} 
	       	else
	       	{
	       		mAlarm = new Alarm();
	       		LogThis("New alarm created in memory");
	       		SetSummaries();
	       	}
	       } else
	       {
	    	   mAlarm = new Alarm();
	    	   LogThis("New alarm created in memory");
	    	   SetSummaries();
	       }
       
       
       // Ads and the upgrade entry both follow the pro flag: non-pro users see the ad and an
       // upgrade link, and pro users see neither.
       SetProSpecifics();
       
       mAdView = (AdView) this.findViewById(R.id.adView);
		if (ApplicationBase.getIsPro() == false)
		{
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else
		{
			mAdView.setVisibility(View.GONE);
		}
		
    }
    
	/**
	 * Builds a looping player for the alarm's preset tone or custom file. When the source cannot
	 * be set, it falls back to the bundled beep1 and shows a toast. The stream type is set before
	 * prepare, and vibration starts before the sound and repeats until StopAlarm cancels it.
	 */
	private void PlayAlarm()
	{
       AssignValuesToAlarm();
       
       // Taken again here because the user may have changed the volume since onCreate; the stream
       // is forced to its maximum further down.
       if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
       {
    	   mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
       }
       else
       {
    	   mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_ALARM);
       }
        if (mAlarm.getVibrate())
        {
        	LogThis("Vibrating");
        	// Pattern in milliseconds: wait 1000, vibrate 200, pause 200, vibrate 200. Repeat
        	// index 0 loops the whole pattern.
        	long[] pattern = {1000, 200, 200,200};
  			mVibrator.vibrate(pattern, 0);
        }
        
        
        mMediaPlayer = new MediaPlayer();
		// A fallback from MediaPlayer.create below replaces this player and comes already prepared.
		final MediaPlayer unpreparedPlayer = mMediaPlayer;
		mMediaPlayer.reset();
		
		if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
		{
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		}
		else
		{
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
		}
		
		
		mMediaPlayer.setLooping(true);
		
		
		
		// A preset tone is the name of a raw resource, resolved with getIdentifier, and a custom
		// tone is a file path. The preset check runs first, so a stored custom path is ignored
		// while a preset path is non-empty.
		if (!mAlarm.getAlarmPresetTonePath().matches(""))
		{
			LogThis("Preset Tone: " + mAlarm.getAlarmPresetTonePath());
			// The descriptor is closed only after setDataSource succeeds. Each failure releases
			// the player, swaps in beep1 and shows the music-problem toast.
			AssetFileDescriptor afd = getResources().openRawResourceFd(getResources().getIdentifier(mAlarm.getAlarmPresetTonePath(), "raw", getPackageName()));
			try {
					mMediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
				} catch (IllegalArgumentException e) {
					LogThis("Error playing music alarm: " + e.getMessage());
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
					final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
					toast.show();
				} catch (SecurityException e) {
					LogThis("Error playing music alarm: " + e.getMessage());
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
					final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
					toast.show();
				} catch (IllegalStateException e) {
					LogThis("Error playing music alarm: " + e.getMessage());
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
					final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
					toast.show();
				} catch (IOException e) {
					LogThis("Error playing music alarm: " + e.getMessage());
					mMediaPlayer.release();
					mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
					final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
					toast.show();
				}
		}
		else if (mAlarm.getAlarmCustomTonePath() != null)
		{
			if (!mAlarm.getAlarmCustomTonePath().matches(""))
			{
				LogThis("Custom Tone: " + mAlarm.getAlarmCustomTonePath());
				try {
						mMediaPlayer.setDataSource(mAlarm.getAlarmCustomTonePath());
					} catch (IllegalArgumentException e) {
						LogThis("Error playing music alarm: " + e.getMessage());
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
						final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
						toast.show();
					} catch (SecurityException e) {
						LogThis("Error playing music alarm: " + e.getMessage());
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
						final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
						toast.show();
					} catch (IllegalStateException e) {
						LogThis("Error playing music alarm: " + e.getMessage());
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
						final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
						toast.show();
					} catch (IOException e) {
						LogThis("Error playing music alarm: " + e.getMessage());
						mMediaPlayer.release();
						mMediaPlayer = MediaPlayer.create(AlarmPreferences.this, R.raw.beep1);
						final Toast toast = Toast.makeText(AlarmPreferences.this, R.string.alarm_musicproblem, Toast.LENGTH_LONG);
						toast.show();
					}
			}
		}
		
		
		// For example, a stored maximum of 80 gives 0.8. With rising volume the step is 0.8 / 60 ≈
		// 0.0133 and the level starts at 0; otherwise it starts at 0.8.
		maxVolume = mAlarm.getMaxVolume() / 100f;
		
		try
    	{
			if (mAlarm.getAlarmRisingVolume())
			{
				LogThis("Rising Volume");
				LogThis("Maximum Volume: " + maxVolume);
				incrementVolume = maxVolume / (VOLUMELEADINTIME / VOLUMEINCREASEFREQUENCY);
				LogThis("Increment Volume: " + incrementVolume);
				alarmVolume = 0f;
				// post queues the first step on the main thread, so it runs only after PlayAlarm
				// returns and the player has started.
				m_handler.post(stepVolumeUp);
			}
			else
			{
				alarmVolume = maxVolume;
				LogThis("Volume: " + alarmVolume);
			}
			
			//Set volume
			if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
			{
				// The device stream goes to its maximum, so the player's own 0.0 to 1.0 level
				// alone decides loudness. StopAlarm puts back mUserVolume.
				int amStreamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, amStreamMaxVolume, 0);
			}
			else
			{
				int amStreamMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
				mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, amStreamMaxVolume, 0);
			}

			//Set volume
			mMediaPlayer.setVolume(alarmVolume, alarmVolume);
				
			if (mMediaPlayer == unpreparedPlayer)
			{
				mMediaPlayer.prepare();
			}
			mMediaPlayer.start();
    	}
    	catch (Exception e)
    	{
    		// Any failure in this block lands here, including prepare on a player with no data
    		// source when no tone is stored. The player is released, and vibration continues until
    		// StopAlarm.
    		LogThis("Error playing sound " + e.getMessage());
    		if (mMediaPlayer != null)
    		{
    			mMediaPlayer.release();
    			
    		}
    	}
	}
	
	/**
	 * Runs once per second from stepVolumeUp. For example, with maxVolume 0.8 the sum passes 0.8
	 * after about 60 steps, the level is pinned to exactly 0.8 and no further step is posted. A
	 * null player also ends the chain, since nothing reposts it.
	 */
	private void IncreaseVolume()
	{
		if (mMediaPlayer != null)
		{
			alarmVolume = alarmVolume + incrementVolume;
			LogThis("Increasing Volume:" + alarmVolume);
			if (alarmVolume > maxVolume)
			{
				LogThis("Hit maximum volume. Stopping increase");
				// setVolume on a player already released by StopAlarm throws
				// IllegalStateException. It is ignored so the chain can still end or continue.
				try{
					mMediaPlayer.setVolume(maxVolume, maxVolume);
				} catch (IllegalStateException e)
				{
					
				}
				m_handler.removeCallbacks(stepVolumeUp);
			}
			else
			{
				try{
					mMediaPlayer.setVolume(alarmVolume, alarmVolume);
				} catch (IllegalStateException e)
				{
					
				}
				m_handler.postDelayed(stepVolumeUp, VOLUMEINCREASEFREQUENCY);
			}
		}
	}
	
	
	/**
	 * Called from the preview button, onPause and the preference listener even when nothing plays.
	 * The catch blocks absorb a null or already released player and an idle vibrator.
	 */
	private void StopAlarm()
	{
		
		// The pending step is removed only when mAlarm has rising volume set, the same flag
		// PlayAlarm read when it posted the step.
		if (mAlarm.getAlarmRisingVolume())
		{
			m_handler.removeCallbacks(stepVolumeUp);
		}
		
		// Puts back the level saved by PlayAlarm on the same stream it forced to maximum.
		if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume, 0);
		}
		else
		{
			mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUserVolume, 0);
		}

		
		try{
			if (mVibrator != null)
			{
				mVibrator.cancel();
			}
		}catch (Exception e)
		{
			// no vibrator active
		}
	
		try
		{
			// stop is tried before release. Each may throw on a null or released player, so they
			// are guarded separately and release is still attempted.
			mMediaPlayer.stop();
			
		}catch (Exception e)
		{
			// no mediaplayer active
		}
		
		try
		{
			mMediaPlayer.release();
			
		}catch (Exception e)
		{
			// no mediaplayer active
		}
	}
	
	/**
	 * For non-pro users, the upgrade entry shows a price when the stored price string is
	 * non-empty, and a click opens the Upgrade screen. For pro users, the entry is removed from
	 * the screen.
	 */
	private void SetProSpecifics()
	{
		if (ApplicationBase.getIsPro() == false)
		{
			if (PreferencesHelper.GetString("8_premiumprice", "").matches(""))
			{
				mUpgradePreference.setSummary(getString(R.string.settings_upgrade_description));
			}else{
				mUpgradePreference.setSummary(getString(R.string.settings_upgrade_descriptionwithcost) + " " + ApplicationBase.getUpgradePrice());
				
			}
			
			mUpgradePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent preferences = new Intent(ApplicationBase.getContext(), Upgrade.class);
					startActivity(preferences);
					return false;
				}
			});
		}
		else
		{
			this.getPreferenceScreen().removePreference(mUpgradePreference);
		}
	}
	
	/**
	 * Copies a stored alarm into the widgets. setChecked does not fire the click listeners, so
	 * Every day is set directly from all seven repeat flags rather than through the day handlers.
	 */
	private void SetPreferencesToAlarm()
	{	
		mTimePreference.SetCustomValue(mAlarm.getNextAlarmTime().getTimeInMillis());
		
		// A date counts as set only with a positive day and year, while the month only needs to be
		// non-negative. AssignValuesToAlarm writes 0, 0, 0 when there is no date, which this test
		// rejects.
		if (mAlarm.getAlarmDay() > 0 && mAlarm.getAlarmMonth() >= 0 && mAlarm.getAlarmYear() > 0)
		{
			mDatePreference.SetCustomDate(mAlarm.getNextAlarmTime().getTimeInMillis());
			mRepeat.setSummary(R.string.alarm_dateset);
		}
		mNamePreference.setText(mAlarm.getAlarmName());
		
		if (mAlarm.getAlarmRepeatMon() == true &&
				mAlarm.getAlarmRepeatTue() == true &&
				mAlarm.getAlarmRepeatWed() == true &&
				mAlarm.getAlarmRepeatThu() == true &&
				mAlarm.getAlarmRepeatFri() == true &&
				mAlarm.getAlarmRepeatSat() == true &&
				mAlarm.getAlarmRepeatSun() == true)
		{
			mEveryDay.setChecked(true);
		}else
		{
			mEveryDay.setChecked(false);
		}
		mMonday.setChecked(mAlarm.getAlarmRepeatMon());
        mTuesday.setChecked(mAlarm.getAlarmRepeatTue());
        mWednesday.setChecked(mAlarm.getAlarmRepeatWed());
        mThursday.setChecked(mAlarm.getAlarmRepeatThu());
        mFriday.setChecked(mAlarm.getAlarmRepeatFri());
        mSaturday.setChecked(mAlarm.getAlarmRepeatSat());
        mSunday.setChecked(mAlarm.getAlarmRepeatSun());
        
		mTonePreference.setValue(mAlarm.getAlarmToneValue());
		
		//Get the selected custom music file
		mCustomMusicFilePath = mAlarm.getAlarmCustomTonePath();
		mCustomMusicFileName = mAlarm.getAlarmCustomToneName();
		
		mVibrate.setChecked(mAlarm.getVibrate());
    	mHoldDismiss.setChecked(mAlarm.getHoldDimiss());
		
    	mFadeInAlarm.setChecked(mAlarm.getAlarmRisingVolume());
    	mShakeSnooze.setChecked(mAlarm.getAlarmSnoozeShake());
    	mVolume.SetValue(mAlarm.getMaxVolume());
    	mVolume.setDefaultValue(mAlarm.getMaxVolume());
		mSnoozeDurationPreference.setValue(String.valueOf(mAlarm.getSnoozeDuration()));
		mSnoozeTimePreference.setValue(String.valueOf(mAlarm.getSnoozeTimes()));
	}
	
	/**
	 * Music selection is enabled only for tone value "0". The summary names the chosen song, which
	 * the picker may have changed since the alarm was loaded; a null or empty name shows the
	 * "no song" text.
	 */
	private void SetSummaries()
    {
    	// List summaries use getEntry, the visible label, not the stored value.
    	mNamePreference.setSummary(mNamePreference.getText());
        mRepeat.setSummary(GetRepeatSummary());
        mTonePreference.setSummary(mTonePreference.getEntry());
        mSnoozeDurationPreference.setSummary(mSnoozeDurationPreference.getEntry());
        mSnoozeTimePreference.setSummary(mSnoozeTimePreference.getEntry());
        
        LogThis("mTonePreference value:" + mTonePreference.getValue());
        LogThis("mAlarm Custom Tone Name:" + mAlarm.getAlarmCustomToneName());
        LogThis("mAlarm Custom Tone Path:" + mAlarm.getAlarmCustomTonePath());
        // Tone value "0" means custom music, "-1" no tone and anything else a preset, matching the
        // branches in AssignValuesToAlarm.
        if (mTonePreference.getValue().matches("0"))
    	{
        	mMusicSelectPreference.setEnabled(true);
        	if (mCustomMusicFileName != null)
        	{
        		if (!mCustomMusicFileName.matches("")){
        			mMusicSelectPreference.setSummary(mCustomMusicFileName);
        		}else
        		{
        			mMusicSelectPreference.setSummary(getString(R.string.alarm_nosongselected));
        		}
        	}
        	else
        	{
        		mMusicSelectPreference.setSummary(getString(R.string.alarm_nosongselected));
        	}
    	}
    	else
    	{
    		mMusicSelectPreference.setEnabled(false);
    		mMusicSelectPreference.setSummary(getString(R.string.alarm_musicoptionnotselected));
    	}
        ((BaseAdapter) getPreferenceScreen().getRootAdapter()).notifyDataSetChanged();
    }
    
	/**
	 * Shortens names of four or more characters to their first three, so Monday becomes Mon;
	 * shorter names pass through unchanged.
	 */
	private String GetDay(String day)
	{
		return day.length() >= 4 ? day.substring(0,3) : day ;
	}
	
    /**
     * All seven ticked gives the every-day text. Otherwise the ticked days are joined with commas
     * and the last ", " is trimmed, so Monday and Wednesday give Mon, Wed. With no day ticked, the
     * text says a date is set or never.
     */
    private String GetRepeatSummary()
    {
    	StringBuilder message = new StringBuilder();
    	
    	String val;
    	
    	if (mMonday.isChecked() && mTuesday.isChecked() && mWednesday.isChecked() && mThursday.isChecked() && mFriday.isChecked() && mSaturday.isChecked() && mSunday.isChecked())
		{
    		val = getString(R.string.alarm_everyday);
		} else
		{
			// For a US default locale the list starts on Sunday; elsewhere Monday comes first.
			if (Locale.getDefault().getISO3Country().matches(Locale.US.getISO3Country()))
	    	{
				if (mSunday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_sunday)) + ", ");
	    		}
				if (mMonday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_monday)) + ", ");
	    		}
				if (mTuesday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_tuesday)) + ", ");
	    		}
				if (mWednesday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_wednesday)) + ", ");
	    		}
				if (mThursday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_thursday)) + ", ");
	    		}
				if (mFriday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_friday)) + ", ");
	    		}
				if (mSaturday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_saturday)) + ", ");
	    		}
	    	}
	    	else
	    	{
	    		if (mMonday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_monday)) + ", ");
	    		}
	    		if (mTuesday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_tuesday)) + ", ");
	    		}
	    		if (mWednesday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_wednesday)) + ", ");
	    		}
	    		if (mThursday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_thursday)) + ", ");
	    		}
	    		if (mFriday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_friday)) + ", ");
	    		}
	    		if (mSaturday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_saturday)) + ", ");
	    		}
	    		if (mSunday.isChecked())
	    		{
	    			message.append(GetDay(getString(R.string.day_sunday)) + ", ");
	    		}

	    	}
			
			val = message.length() > 0 ? message.substring(0, message.length() - 2) : mDatePreference.GetIsSet() ? getString(R.string.alarm_dateset) : getString(R.string.alarm_never);
		}
    	
    	return val;
    }
    
    /**
     * The summary listener is registered only while the screen is visible and removed again in
     * onPause.
     */
    @Override 
    protected void onResume() { 
      super.onResume(); 

      getPreferenceScreen().getSharedPreferences()
        .registerOnSharedPreferenceChangeListener(spChanged); 
    } 

 /**
  * Ends any preview, writes the alarmAction flag and restores the saved stream volume on the
  * stream chosen by the force-media-stream setting. Every way of leaving the screen passes through
  * here.
  */
 protected void onPause() { 
      super.onPause(); 

      getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(spChanged); 
      
      Database.deactivate();
      
      StopAlarm();
      
      SharedPreferences.Editor editor = mSharedPreferences.edit();
	  editor.putBoolean("alarmAction", true);
	  editor.commit();

	  if (mSharedPreferences.getBoolean(getString(R.string.prefkey_forcemediastreamforalarm), false))
	  {
		  mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume, 0);
	  }
	  else
	  {
		  mAudioManager.setStreamVolume(AudioManager.STREAM_ALARM, mUserVolume, 0);
	  }
 } 

 /**
  * Any change in the screen's shared preferences refreshes the summaries and stops a running
  * preview. It also resets the button, so the next press starts a fresh preview with the new
  * settings.
  */
 SharedPreferences.OnSharedPreferenceChangeListener spChanged = 
 new SharedPreferences.OnSharedPreferenceChangeListener() { 
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, 
    String key) { 
    	SetSummaries();
    	StopAlarm();
        mPreviewPlaying = false;
        previewButton.setText(getString(R.string.preview));
    } 
	};
	
	/**
	 * Copies every widget into mAlarm. PlayAlarm and SaveAlarm both call it first, so a preview
	 * plays the unsaved settings. A set date wins over repeat days, and the tone value decides
	 * which tone fields are kept and which are cleared.
	 */
	private void AssignValuesToAlarm()
	{
		mAlarm.setAlarmTime(mTimePreference.GetHours(), mTimePreference.GetMinutes());
		if (mDatePreference.GetIsSet())
        {
			mAlarm.setAlarmDate(mDatePreference.GetDay(),mDatePreference.GetMonth(), mDatePreference.GetYear());
			LogThis("Date has been applied to the alarm");
			LogThis("Day: " + mAlarm.getAlarmDay());
			LogThis("Month: " + mAlarm.getAlarmMonth());
			LogThis("Year: " + mAlarm.getAlarmYear());
			mAlarm.setAlarmRepeatMon(false);
		    mAlarm.setAlarmRepeatTue(false);
		    mAlarm.setAlarmRepeatWed(false);
		    mAlarm.setAlarmRepeatThu(false);
		    mAlarm.setAlarmRepeatFri(false);
		    mAlarm.setAlarmRepeatSat(false);
		    mAlarm.setAlarmRepeatSun(false);
        }
        else
        {
        	mAlarm.setAlarmDate(0, 0, 0);
        	LogThis("No date has been applied to the alarm");
        	mAlarm.setAlarmRepeatMon(mMonday.isChecked());
    		mAlarm.setAlarmRepeatTue(mTuesday.isChecked());
    		mAlarm.setAlarmRepeatWed(mWednesday.isChecked());
    		mAlarm.setAlarmRepeatThu(mThursday.isChecked());
            mAlarm.setAlarmRepeatFri(mFriday.isChecked());
            mAlarm.setAlarmRepeatSat(mSaturday.isChecked());
            mAlarm.setAlarmRepeatSun(mSunday.isChecked());     
        }
        
        // A name never entered is null and is stored as an empty string.
        if (mNamePreference.getText() != null)
        {
        	mAlarm.setAlarmName(mNamePreference.getText());
        }else
        {
        	mAlarm.setAlarmName("");
        }

        mAlarm.setVibrate(mVibrate.isChecked());
        mAlarm.setHoldDimiss(mHoldDismiss.isChecked());
        
        mAlarm.setAlarmRisingVolume(mRisingVolumePref.isChecked());
        mAlarm.setAlarmSnoozeShake(mShakeSnooze.isChecked());
        // The snooze lists must hold numeric values, because parseInt throws on anything else.
        mAlarm.setSnoozeDuration(Integer.parseInt(mSnoozeDurationPreference.getValue()));
        mAlarm.setSnoozeTimes(Integer.parseInt(mSnoozeTimePreference.getValue()));
        mAlarm.setMaxVolume(mVolume.GetValue());
        
        LogThis("Volume slider value:" + mVolume.GetValue());
        
      //Save the prechosen or custom music
    	if (!mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1").matches("-1") && !mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1").matches("0"))
    	{
    		LogThis("Saving Preset Tone Path");
    		mAlarm.setAlarmPresetTonePath(mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1"));
    		//Clear the setting for custom music file
    		mAlarm.setAlarmCustomTonePath("");
    		mCustomMusicFilePath = null;
    		
    		mCustomMusicFileName = null;
    		mAlarm.setAlarmCustomToneName("");
    	}
    	else if (mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1").matches("0"))
    	{
    		LogThis("Saving Custom Tone Name: " + mCustomMusicFileName);
    		LogThis("Assigning values to alarm: mCustomMusicFilePath: " + mCustomMusicFilePath);
    		mAlarm.setAlarmCustomTonePath(mCustomMusicFilePath);
    		mAlarm.setAlarmCustomToneName(mCustomMusicFileName);
    		//Clear the preset tone
    		mAlarm.setAlarmPresetTonePath("");
    	}
    	else if (mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1").matches("-1"))
    	{
    		LogThis("Saving No Tone");
    		//Clear the preset tone and the custom music file
    		mAlarm.setAlarmPresetTonePath("");
    		mAlarm.setAlarmCustomTonePath("");
    		mAlarm.setAlarmCustomToneName("");
    		mCustomMusicFilePath = null;
    		mCustomMusicFileName = null;
    	}
	}
	
	/**
	 * Marks the alarm active, copies the screen in, then checks it. A next alarm time already
	 * past, or custom music with no file picked, shows a dialog and leaves the screen open without
	 * saving. Both checks run, so both dialogs can appear.
	 */
	private void SaveAlarm()
	{
		Boolean isValid = true;
		
		mAlarm.setAlarmActive(true);
		
        AssignValuesToAlarm();
		
		if (mAlarm.getNextAlarmTime().getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
		{
			isValid = false;
			AlertDialog.Builder d = new AlertDialog.Builder(AlarmPreferences.this);
			d.setTitle(getString(R.string.alarm_beforenowalert_title));
			d.setMessage(getString(R.string.alarm_beforenowalert_message));
			d.setPositiveButton(getString(android.R.string.ok), null);
			d.show();
		}
		
		if (mSharedPreferences.getString(getString(R.string.alarmprefkey_tone), "beep1").matches("0"))
    	{
			if (mCustomMusicFilePath == null || mCustomMusicFilePath.matches(""))
			{
				isValid = false;
				AlertDialog.Builder d = new AlertDialog.Builder(AlarmPreferences.this);
				d.setTitle(getString(R.string.alarm_nomusicalert_title));
				d.setMessage(getString(R.string.alarm_nomusicalert_message));
				d.setPositiveButton(getString(android.R.string.ok), null);
				d.show();
			}
    	}
		
		if (isValid)
		{
			// An id of -1 is treated as not yet stored and creates a row; any other id updates the
			// existing one. The alarm service is called after the write, and then the screen
			// closes.
			if (mAlarm.getId() == -1) 
	        {
	        	Database.create(mAlarm);
	        } else
	        {
	        	Database.update(mAlarm);
	        }
	        
	        if (mAlarm.getAlarmActive())
	        {
	        	// Toast alarm on/off message
	        	final Toast toast = Toast.makeText(this,mAlarm.getTimeUntilNextAlarmMessage(this,mSharedPreferences.getString(getString(R.string.prefkey_dateFormat),"dd MMM yyyy")), Toast.LENGTH_LONG);
	        	toast.show();
	        }else{
	        	final Toast toast = Toast.makeText(this,getString(R.string.alarm_notactive), Toast.LENGTH_SHORT);
	        	toast.show();
	        }
	        LogThis("Save Alarm: Calling Alarm Service");
	        Alarm.callAlarmService();
	        finish();
		}
	}
	
	/**
	 * Handles only the audio chooser code, and only on RESULT_OK. The returned content URI is
	 * queried for title and file path, and the loop keeps the last row. The picked song reaches
	 * mAlarm only when AssignValuesToAlarm runs with tone 0.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	switch (requestCode) {
	  case AUDIO_SELECT_CODE:
	    if (resultCode == Activity.RESULT_OK) {
	      String audioID = data.getDataString();
	      Uri MyUri = Uri.parse(audioID);

	      String[] proj = {MediaStore.Audio.Media._ID,
	                       MediaStore.Audio.Media.DATA,
	                       MediaStore.Audio.Media.DATA,
	                       MediaStore.Audio.Media.TITLE,
	                       MediaStore.Audio.Media.ARTIST};

	      Cursor tempCursor = this.managedQuery(MyUri, proj, null, null, null);

	      tempCursor.moveToFirst();
	      do {
	    	  mMusicSelectPreference.setSummary(tempCursor.getString(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE)));
	    	  mCustomMusicFileName = tempCursor.getString(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
	    	  mCustomMusicFilePath = tempCursor.getString(tempCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
	      } while (tempCursor.moveToNext());
	      LogThis("Music Selection: " + mCustomMusicFilePath);
	    }
	    break;
	}
	}

	/**
	 * Only the music-path entry acts here. If read-storage permission is granted the system audio
	 * picker opens; otherwise nothing launches here. Returning true marks the click as handled for
	 * every preference routed here.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		if (preference.getKey().matches(ApplicationBase.getContext().getString(R.string.alarmprefkey_musicpath)))
		{
			if(PermissionsUtil.GetPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE,getString(R.string.permission_read_external_storage)))
			{
				Intent intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(
						Intent.createChooser(intent, ApplicationBase.getContext().getString(R.string.alarm_music_select)),
						AUDIO_SELECT_CODE);
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Hands the permission result, with this activity, to PermissionsUtil.
		PermissionsUtil.HandlePermissionRequestResult(this, requestCode, permissions, grantResults, true);
	}

	/**
	 * Shows the new name as the summary before it is saved. Returning true lets the value persist.
	 */
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (preference.getKey().matches(getString(R.string.alarmprefkey_name)))
		{
			preference.setSummary(newValue.toString());
		}
		return true;
	}
}
