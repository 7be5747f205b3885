/*
 * Runs a full-screen bedside clock. It keeps a ClockView up to date, slides two rows of buttons in
 * when the clock is touched or a volume key is pressed, and hides them again after eight seconds.
 * It switches between day and night profiles of screen brightness, display brightness,
 * unlit-segment intensity and speech volume, all kept in shared preferences. Both onCreate and
 * onResume call Init, which reads the preferences, rebinds the views, applies the current mode and
 * starts ticking; onPause undoes the resume work. Time updates come from a one-second handler loop
 * when seconds or a flashing separator are shown, and otherwise from the system time broadcasts.
 */
package com.pelvera.ledclock;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.tts.UtteranceProgressListener;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.NumberFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import squarenotch.com.commonlibrary.PermissionsUtil;

public class ClockDisplay extends Activity implements View.OnClickListener, ClockView.OnScaledListener{
	/**
	 * Window attributes read once in onCreate; SetScreenBrightness edits their screenBrightness
	 * and writes them back, so this object must stay the one the window uses.
	 */
	WindowManager.LayoutParams m_winMan_LayoutParams;
	/**
	 * Target of brightness, configuration, alarm-time and time updates from this activity, looked
	 * up again on each Init.
	 */
	ClockView m_clockView;
	SharedPreferences m_sharedPreferences;
	DisplayMetrics m_displayMetrics = new DisplayMetrics();
	public RelativeLayout rl_displayFrame;
	AudioManager m_audioManager;
	/**
	 * Drives the self-scheduling clock loop through sendUpdatesToUI; StopClockUpdates removes that
	 * runnable before each re-post, so at most one update is pending.
	 */
	final private Handler m_handler = new Handler();
	/**
	 * Holds the pending hideiconRunnable, which ShowMomentaryIcons replaces on each interaction so
	 * the icons hide a fixed time after the last one.
	 */
	final private Handler momentaryicons_handler = new Handler();
	/**
	 * Minute ticks plus timezone and manual clock changes, filled in the static block and
	 * registered for mTimeChangedReceiver.
	 */
	private final static IntentFilter sIntentFilter;
	/**
	 * Delay in milliseconds between loop updates, which is only rescheduled while seconds or a
	 * flashing separator are shown.
	 */
	private final static int CLOCKUPDATEFREQUENCY = 1000;
	/**
	 * The icons stay up this many milliseconds after the most recent ShowMomentaryIcons call.
	 */
	private final static int MOMENTARYICONDURATION = 8000;
	/**
	 * Blend mode for the button tints, set to MULTIPLY in Init and used by SetScreenBrightness.
	 */
	private static PorterDuff.Mode mode;
	public Boolean s_adIsShowing = true;
	Locale DefaultLocale;
	/**
	 * daytimeon selects the day or night set of preference keys and is persisted under
	 * "daytimeon"; nightlighton is null until Init normalises it.
	 */
	Boolean daytimeon,nightlighton;
	LinearLayout ivHolder, ivHolderTop;
	ImageView iv1, iv2, iv3, iv4, iv5, iv6, gestureDetectorView;
	TranslateAnimation topIconsUp, topIconsDown, bottomIconsUp, bottomIconsDown;
	ScaleAnimation topReflectIn, topReflectOut, bottomReflectIn, bottomReflectOut;
	AlphaAnimation flashButton;
    private int minsToAdd;
    Boolean mFontEffects;
    /**
     * Last battery level from the battery broadcast, passed to ClockView on every update; it holds
     * 100 until the first broadcast arrives.
     */
    int mBatteryLevel = 100;
    private MediaPlayer mMediaPlayer;
    public Intent alarmIntent;
    long nextAlarmMillis;
    /**
     * Mirrors the "iconsshowing" preference and decides whether a button click acts or only brings
     * the icons back.
     */
    private Boolean mIconsShowing;
	Display display;
	Intent m_listenerIntent;
	IntentFilter m_intentFilter;
    Boolean temp_hit, temp_forceAdDisplay = false, temp_audioSettingsChanged = false, temp_seperator_on = true;
    AudioManager mAudioManager;
    Intent temp_intent;
    /**
     * mUserVolume holds the music stream volume from before the time was spoken, so the utterance
     * listener can put it back.
     */
    int temp_plugged, mUserVolume;
	CharSequence timeBgString;
	NumberFormat numberFormat;
	/**
	 * Time colour whose alpha byte is a third of mAlphaColour's, used by button effect "1".
	 */
	int mHintColour;
	/**
	 * Time colour whose alpha byte comes from the display brightness, used for the icons and
	 * button effect "2".
	 */
	int mAlphaColour;
	android.speech.tts.TextToSpeech mTts;
	/**
	 * Speech parameters: the music stream, so the volume set in SpeakTime applies, and an
	 * utterance id, which the progress listener needs in order to get its callbacks.
	 */
	HashMap<String, String> ttsHash = new HashMap<String, String>();

	/**
	 * Redraws on each minute tick or clock change; this keeps the minutes current once the
	 * one-second loop has stopped.
	 */
	private final BroadcastReceiver mTimeChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Tick();
		}
	};

	/**
	 * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering in onResume delivers the
	 * current level at once; a missing extra reads as 0.
	 */
	private BroadcastReceiver mBatteryReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			ApplicationBase.LogThis("Battery Broadcast Receiver Hit");
			mBatteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		}
	};
	
	/**
	 * Closes the clock when the custom "UPDATEPOWERSTATUSDISCONNECT" broadcast arrives while the
	 * activity is resumed.
	 */
	private BroadcastReceiver mPowerDisconnectReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	
	
	static {
		sIntentFilter = new IntentFilter();
		sIntentFilter.addAction(Intent.ACTION_TIME_TICK);
		sIntentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		sIntentFilter.addAction(Intent.ACTION_TIME_CHANGED);
	}
	
	//Volume keys only bring up the icons and are consumed
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	    int action = event.getAction();
	    int keyCode = event.getKeyCode();
	        switch (keyCode) {
	        case KeyEvent.KEYCODE_VOLUME_UP:
	            // Icons appear on key down, while the matching up event is still consumed, so
	            // neither event reaches the system volume handling.
	            if (action==KeyEvent.ACTION_DOWN) {
	            	ShowMomentaryIcons();
	            }
	            return true;
	        case KeyEvent.KEYCODE_VOLUME_DOWN:
	            if (action==KeyEvent.ACTION_DOWN) {
	            	ShowMomentaryIcons();
	            }
	            return true;
	        default:
	            // All other keys keep their normal handling, including back and menu.
	            return super.dispatchKeyEvent(event);
	    }
	}
	
	/**
	 * Shows screen, display and unlit-segment sliders for the current mode, filled from the day or
	 * night keys, and on Save writes them back and reapplies them at once.
	 */
	private void DisplayBrightnessDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View masterPage = li.inflate(R.layout.dialog_bright, (ViewGroup) findViewById(R.id.layout_root));		
		
		builder.setView(masterPage);
        // A dialog's window gets its own key events, so the activity's dispatchKeyEvent does not
        // cover it; this listener swallows volume keys while the dialog is open.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                boolean eventHandled = false;

                switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    eventHandled = true;
                    break;
                }
                return eventHandled;
            }
        });
		
		final SeekBar screenBrightness = (SeekBar) masterPage.findViewById(R.id.screenBrightness);
		final SeekBar displayBrightness = (SeekBar) masterPage.findViewById(R.id.displayBrightness);
		final SeekBar unlitsegmentBrightness = (SeekBar) masterPage.findViewById(R.id.displayUnlitSegment);
		
		
		
		// Without the ALLOW_UNLIT_SEGMENTS metadata flag, the slider and its labels are only
		// hidden; the slider's value is still read and saved on Save.
		if (!ApplicationBase.GetMetaDataBoolean("ALLOW_UNLIT_SEGMENTS")){
			unlitsegmentBrightness.setVisibility(View.INVISIBLE);
			TextView title = (TextView) masterPage.findViewById(R.id.displayUnlitSegmentTitle);
			TextView desc = (TextView) masterPage.findViewById(R.id.displayUnlitSegmentDesc);
			title.setVisibility(View.INVISIBLE);
			desc.setVisibility(View.INVISIBLE);
		}
		
		if(daytimeon){
			builder.setTitle(getString(R.string.volbright_daymode));
			// These defaults, day 100/100/15 and night 50/50/8, match the ones SetScreenBrightness
			// falls back to, so an unsaved profile shows the same values it is drawn with.
			screenBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_dayScreenBrightness), 100));			
			displayBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 100));			
			unlitsegmentBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), 15));
		}else{
			builder.setTitle(getString(R.string.volbright_nightmode));
			screenBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_nightScreenBrightness), 50));			
			displayBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50));	
			unlitsegmentBrightness.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), 8));
		}		
		
		builder.setPositiveButton(getString(R.string.volbright_save), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
				if(daytimeon){
					editor1.putInt(getString(R.string.prefkey_dayScreenBrightness), screenBrightness.getProgress());	
					// Display brightness below 10 is raised to 10 before saving, so the digits
					// keep some alpha; a slider at 4 saves 10, which SetScreenBrightness turns
					// into 0.10f.
					if(displayBrightness.getProgress()<10){
						displayBrightness.setProgress(10);
					}
					editor1.putInt(getString(R.string.prefkey_dayDisplayBrightness), displayBrightness.getProgress());
					editor1.putInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), unlitsegmentBrightness.getProgress());
				}else{
					editor1.putInt(getString(R.string.prefkey_nightScreenBrightness), screenBrightness.getProgress());	
					if(displayBrightness.getProgress()<10){
						displayBrightness.setProgress(10);
					}
					editor1.putInt(getString(R.string.prefkey_nightDisplayBrightness), displayBrightness.getProgress());	
					editor1.putInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), unlitsegmentBrightness.getProgress());					
				}
				// commit writes synchronously, so the reads that follow see the new values.
				editor1.commit();
				// SetScreenBrightness reads the keys just written and applies window brightness,
				// ClockView brightness and button tints in one pass.
				SetScreenBrightness();
				if(daytimeon){
					m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 50)/100.0f,m_sharedPreferences.getInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), 15));
				}else{
					m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50)/100.0f,m_sharedPreferences.getInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), 8));
				}				
				SetScreenBrightness();
				// DimNavigationBar uses an API 11 call, hence the version guard; it re-dims the
				// system bars once the dialog closes.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
					 DimNavigationBar();
				}
				
			}
		});
		
		builder.show();
	}
	
	
	/**
	 * The slider runs from 0 to the music stream maximum; Save only stores dayVolume or
	 * nightVolume, which SpeakTime applies just before speaking.
	 */
	private void DisplayVolumeDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View masterPage = li.inflate(R.layout.dialog_vol, (ViewGroup) findViewById(R.id.layout_root));		
		
		builder.setView(masterPage);
		
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog,
                                 int keyCode, KeyEvent event) {
                boolean eventHandled = false;

                switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    eventHandled = true;
                    break;
                }
                return eventHandled;
            }
        });
		
		final SeekBar volume = (SeekBar) masterPage.findViewById(R.id.volume);
		// Max is set before progress because setProgress clamps to the current max.
		volume.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		if(daytimeon){
			builder.setTitle(getString(R.string.volbright_daymode));
			// Defaults use integer division: with a maximum of 15, day starts at 7 and night at 3.
			volume.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_dayVolume), volume.getMax()/2));				
		}else{
			builder.setTitle(getString(R.string.volbright_nightmode));
			volume.setProgress(m_sharedPreferences.getInt(getString(R.string.prefkey_nightVolume), volume.getMax()/4));
		}		
		
		builder.setPositiveButton(getString(R.string.volbright_save), new DialogInterface.OnClickListener() {
			
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
				if(daytimeon){
					editor1.putInt(getString(R.string.prefkey_dayVolume), volume.getProgress());	
				}else{
					editor1.putInt(getString(R.string.prefkey_nightVolume), volume.getProgress());					
				}
				editor1.commit();
				SetScreenBrightness();
				if(daytimeon){
					m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 50)/100.0f,m_sharedPreferences.getInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), 15));
				}else{
					m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50)/100.0f,m_sharedPreferences.getInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), 8));
				}				
				SetScreenBrightness();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
					 DimNavigationBar();
				}
				
			}
		});
		
		builder.show();
	}
	
	/**
	 * The tick loop is stopped before leaving, and onResume restarts it through Init and
	 * StartClockUpdates.
	 */
	private void LaunchPreferences(){
		StopClockUpdates();
		Intent preferences = new Intent(this, Preferences.class);
		startActivity(preferences);
	}
	
	private void LaunchAlarms(){
		StopClockUpdates();
		Intent alarms = new Intent(this, AlarmList.class);
		startActivity(alarms);
	}
	
	//Without storage permission, alarms fall back from custom tones to the preset tone
	@Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{

		if(!PermissionsUtil.HandlePermissionRequestResult(this, requestCode, permissions, grantResults, false)){
			List<Alarm> alarmList = Database.getAll();
			for(Alarm a : alarmList){
				// Only alarms with a non-empty custom path change; matches("") is true only for
				// the empty string, and null paths are skipped.
				if(a.getAlarmCustomTonePath()!=null && !a.getAlarmCustomTonePath().matches("")){
					a.setAlarmPresetTonePath("beep1");
					a.setAlarmCustomToneName(null);
					a.setAlarmCustomTonePath(null);	
					Database.update(a);
				}
			}
		}
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {	
       super.onCreate(savedInstanceState);
       requestWindowFeature(Window.FEATURE_NO_TITLE);
       // Full screen, screen kept on, shown over the keyguard, keyguard dismissed and screen
       // turned on, so the clock appears even when started while the device is locked.
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|
				   			WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON|
				   			WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|
				   			WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD|
				   			WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
       // The system locale is read from the system's own configuration, which SetLanguage never
       // replaces, so turning the option off restores it even after the activity is recreated.
       DefaultLocale = Resources.getSystem().getConfiguration().locale;
       // The locale is set before setContentView, so the layout inflates with the chosen strings.
       SetLanguage();      
       setContentView(R.layout.clockdisplay);  		
       mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);	  
	   getWindowManager().getDefaultDisplay().getMetrics(m_displayMetrics);
	   m_winMan_LayoutParams = getWindow().getAttributes();

	   // The answer arrives in onRequestPermissionsResult.
	   PermissionsUtil.GetPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, getString(R.string.permission_read_external_storage));
	   AppRater.app_launched(this);
	   ApplicationBase.getIsPro();

	   // The upgrade check is skipped when either test metadata flag is set or the "8_inTrial"
	   // preference is true.
	   if(!ApplicationBase.GetMetaDataBoolean("TEST_FORCE_FREE")
			   && !ApplicationBase.GetMetaDataBoolean("TEST_FORCE_PRO")
			   && !PreferencesHelper.GetBoolean("8_inTrial", false)) {
		   CheckUpgrade.app_launched(this);
	   }
	   // The same default preferences object is also fetched in SetLanguage and Init; each fetch
	   // reassigns this field.
	   m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);  

       // Loaded once and reused by ShowIcons and HideIcons; each cast relies on the root element
       // of its animation resource.
       topIconsUp = (TranslateAnimation) AnimationUtils.loadAnimation(this,R.anim.top_translate_up);
       topIconsDown = (TranslateAnimation) AnimationUtils.loadAnimation(this,R.anim.top_translate_down);
       bottomIconsUp = (TranslateAnimation) AnimationUtils.loadAnimation(this,R.anim.bottom_translate_up);
       bottomIconsDown = (TranslateAnimation) AnimationUtils.loadAnimation(this,R.anim.bottom_translate_down);
       topReflectIn = (ScaleAnimation) AnimationUtils.loadAnimation(this,R.anim.top_reflect_appear);
       topReflectOut = (ScaleAnimation) AnimationUtils.loadAnimation(this,R.anim.top_reflect_disappear);
       bottomReflectIn = (ScaleAnimation) AnimationUtils.loadAnimation(this,R.anim.bottom_reflect_appear);
       bottomReflectOut = (ScaleAnimation) AnimationUtils.loadAnimation(this,R.anim.bottom_reflect_disappear);
       flashButton = (AlphaAnimation) AnimationUtils.loadAnimation(this,R.anim.flash_button);
       
       //The nap timer button flashes while the icons are shown and a nap timer is running
       bottomIconsUp.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				if(m_sharedPreferences.getBoolean("NapTimerRunning", false)){
					iv3.startAnimation(flashButton);
				}else{
					iv3.clearAnimation();
				}
			}       		
       });
       
       // When the buttons slide away, the nap timer button stops flashing whatever the timer
       // state.
       bottomIconsDown.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				iv3.clearAnimation();
			}       		
       });
       
       // onResume follows and runs Init again, so preferences changed elsewhere are picked up each
       // time the clock returns to the front.
       Init();
       StartClockUpdates(true);
	}
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void DimNavigationBar(){
    	// LOW_PROFILE dims the status and navigation bars without hiding them.
    	getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	 }
    

	/**
	 * Registered in onResume and unregistered in onPause; unregistering a receiver that is not
	 * registered throws, so these two calls must stay paired.
	 */
	private void RegisterReceivers(){
		registerReceiver(mBatteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mPowerDisconnectReceiver, new IntentFilter("UPDATEPOWERSTATUSDISCONNECT"));
		registerReceiver(mTimeChangedReceiver, sIntentFilter);				
	}
	    
	private void UnRegisterReceiver(){
		unregisterReceiver(mBatteryReceiver);
		unregisterReceiver(mPowerDisconnectReceiver);
		unregisterReceiver(mTimeChangedReceiver);
	}
   
   /**
    * Forces English when "settings_uklanguage" is on, and otherwise restores the saved system
    * locale. It also sets the JVM default locale, which the NumberFormat created in Init picks up.
    */
   private void SetLanguage(){
	    m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    if (m_sharedPreferences.getBoolean("settings_uklanguage", false) == true){
	    	Locale locale = new Locale("en"); 
	    	Locale.setDefault(locale);
	    	Configuration config = new Configuration();
	    	config.locale = locale;
	    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }else{
	    	Locale locale = DefaultLocale;
	    	Locale.setDefault(locale);
	    	Configuration config = new Configuration();
	    	config.locale = locale;
	    	getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
	    }
   }
   
    /**
     * Runs from both onCreate and onResume. It applies orientation, binds views and listeners,
     * reads mode and icon state, works out the next alarm, configures the display and brightness,
     * and creates the speech engine if none exists yet.
     */
    public void Init(){
		m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
	    // matches is a full regular-expression match; "vertical" locks portrait and "horizontal"
	    // locks landscape, while "phone" and any other value leave the requested orientation as it
	    // is.
	    if (m_sharedPreferences.getString(getString(R.string.prefkey_orientation), "phone").matches("vertical")){
	    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 }
		 else if (m_sharedPreferences.getString(getString(R.string.prefkey_orientation), "phone").matches("horizontal")){
			 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}	    
	    
		m_clockView = (ClockView) findViewById(R.id.clockView);
				
		numberFormat = NumberFormat.getInstance();
		// Two-digit minutes, so 9:05 is spoken as "9 05" rather than "9 5".
		numberFormat.setMinimumIntegerDigits(2);		
		m_audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		rl_displayFrame = (RelativeLayout) findViewById(R.id.displayframe);
		ivHolder = (LinearLayout) findViewById(R.id.ivHolder);
		ivHolderTop = (LinearLayout) findViewById(R.id.ivHolderTop);
		iv1 = (ImageView) findViewById(R.id.iv1);
		iv2 = (ImageView) findViewById(R.id.iv2);
		iv3 = (ImageView) findViewById(R.id.iv3);
		iv4 = (ImageView) findViewById(R.id.iv4);
		iv5 = (ImageView) findViewById(R.id.iv5);
		iv6 = (ImageView) findViewById(R.id.iv6);

		m_clockView.setOnScaledListener(this);
		m_clockView.setOnTapListener(new ClockView.OnTapListener() {
			@Override
			public void onTap() {
				ShowMomentaryIcons();
				SpeakTime();
			}
		});

		// Read before ShowMomentaryIcons, which animates only when this says hidden; if the stored
		// state is showing, only the hide timer restarts.
		daytimeon = m_sharedPreferences.getBoolean("daytimeon", true);
		mIconsShowing = m_sharedPreferences.getBoolean("iconsshowing", true);

		ShowMomentaryIcons();
		/* Modes:
		 darker   - PorterDuff.Mode.DARKEN
		 lighter  - PorterDuff.Mode.LIGHTEN
		 multiply - PorterDuff.Mode.MULTIPLY
		 screen   - PorterDuff.Mode.SCREEN
		 */
		mode = PorterDuff.Mode.MULTIPLY;
		
       // 0 stands for no upcoming alarm here and in UpdateAlarmTime.
       nextAlarmMillis = 0;
       Alarm nextAlarm = AlarmService.getNext();        
       if (nextAlarm != null){
    	   nextAlarmMillis = nextAlarm.getNextAlarmTime().getTimeInMillis();
       }
	   ConfigureClockDisplay();
       SetScreenBrightness();
       // StartClockUpdates removes any pending update before posting, so calling it here and again
       // at the end of onCreate leaves one update queued.
       StartClockUpdates(true);
       ttsHash.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(AudioManager.STREAM_MUSIC));
       ttsHash.put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "TTSVolume");

		iv1.setOnClickListener(this);
		iv2.setOnClickListener(this);
		iv3.setOnClickListener(this);
		iv4.setOnClickListener(this);
		iv5.setOnClickListener(this);
		iv6.setOnClickListener(this);

		// Also marks brightness configuration as done, so later day/night toggles show the short
		// toast. Returning false leaves the long press unconsumed, so the view's normal click
		// handling on release still runs.
		iv6.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				if(m_sharedPreferences != null){
					SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
					editor1.putBoolean("BrightnessConfigDone", true);
					editor1.commit();
				}
				DisplayBrightnessDialog();
				return false;
			}
		});
		
		// The night light starts off, and stays on across a resume, as the frame and buttons do;
		// ActivateDayMode toggles it back only when it is on.
		nightlighton = Boolean.TRUE.equals(nightlighton);
		daytimeon = m_sharedPreferences.getBoolean("daytimeon", true);
		// Applying the mode sets the mode and stopwatch or night-light button images and reapplies
		// brightness from that mode's keys.
		if(!daytimeon){
			ActivateNightMode();
		}else{
			ActivateDayMode();
		}
		
		//Set up our text to speech engine
		if(mTts == null){
			try{
				mTts = new android.speech.tts.TextToSpeech(this,new android.speech.tts.TextToSpeech.OnInitListener() {			
					@Override
					public void onInit(int status) {
					}
				}); 
			}catch(Exception ex){
			}
		}
		
		if(mTts != null){
			// UpdateProgressListener exists from API 15 onward; below that the speech volume is
			// not restored after speaking.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {					
				SetTTSListener();
			}
		}		
	}

    /**
     * Recomputes the next alarm after the nap timer is set or cancelled and hands it to the
     * ClockView.
     */
    private void UpdateAlarmTime(){
    	nextAlarmMillis = 0;
    	Alarm nextAlarm = AlarmService.getNext();
    	if (nextAlarm != null){
    		nextAlarmMillis = nextAlarm.getNextAlarmTime().getTimeInMillis();
    	}
    	m_clockView.ChangeAlarmTime(nextAlarmMillis);
    }
   
    /**
     * Animates the icons in only when they are hidden, but always restarts the hide timer; taps at
     * 0 s and 5 s hide them at 13 s.
     */
    private void ShowMomentaryIcons(){
    	if(!mIconsShowing){
    		ShowIcons();
    	}
    	momentaryicons_handler.removeCallbacks(hideiconRunnable);
    	momentaryicons_handler.postDelayed(hideiconRunnable, MOMENTARYICONDURATION);
    }
    
    /**
     * Pushes every display preference into the ClockView. Font effects are forced off for
     * "five.ttf" and otherwise follow "7_settings_fonteffects"; both typefaces are loaded from
     * assets on each call.
     */
    private void ConfigureClockDisplay(){
		ApplicationBase.LogThis("ConfigureClockDisplay");
    	mFontEffects = false;

		if(!m_sharedPreferences.getString(getString(R.string.prefkey_timeFont),"four.ttf").matches("five.ttf")){
			mFontEffects = PreferencesHelper.GetBoolean("7_settings_fonteffects", false);
		}

    	m_clockView.ConfigureClockView(true, ApplicationBase.getDisplay24Hours(), PreferencesHelper.GetBoolean("7_settings_ui_showdate",true), PreferencesHelper.GetBoolean("7_settings_ui_seconds",false),	Typeface.createFromAsset(getAssets(), m_sharedPreferences.getString(getString(R.string.prefkey_timeFont),"four.ttf")), Typeface.createFromAsset(getAssets(), "Roboto-Medium.ttf"),
				m_sharedPreferences.getInt(getString(R.string.prefkey_displaysize), 100), mFontEffects, m_sharedPreferences.getInt(getString(R.string.prefkey_timeColour), getResources().getColor(R.color.DisplayDefault)),
				m_sharedPreferences.getInt(getString(R.string.prefkey_secondaryColour), getResources().getColor(R.color.SecondaryColourDefault)), m_sharedPreferences.getInt(getString(R.string.prefkey_dateColour), getResources().getColor(R.color.DisplayDefault)), m_sharedPreferences.getString(getString(R.string.prefkey_dateFormat), "MM-dd-yyyy"), nextAlarmMillis, PreferencesHelper.GetBoolean("7_settings_ui_flashingseparator", false),PreferencesHelper.GetBoolean("7_settings_ui_showday", true),PreferencesHelper.GetBoolean("7_showBattery", true), PreferencesHelper.GetBoolean("7_settings_silencedevice", false), PreferencesHelper.GetBoolean("8_antiburn", true));
		m_clockView.UpdateTime(mBatteryLevel, true);
    }


	//In ICS_MR1 this is used to reset the streamvolume AFTER the user selected volume has spoken
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
	private void SetTTSListener(){
		mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			
			@Override
			public void onStart(String utteranceId) {
				
			}
			
			@Override
			public void onError(String utteranceId) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume,0);
			}
			
			@Override
			public void onDone(String utteranceId) {
				mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mUserVolume,0);
			}
		});
    }
    
    
    /**
     * Removes only the loop runnable; the time broadcasts still redraw while the receiver is
     * registered.
     */
    public void StopClockUpdates(){
    	m_handler.removeCallbacks(sendUpdatesToUI);
    } 
    
    /**
     * With immediate true, an update runs as soon as possible. Otherwise the next second is
     * scheduled only when seconds or a flashing separator are shown; if not, the loop ends here
     * and the time broadcasts keep the clock current.
     */
    private void StartClockUpdates(boolean immediate){
		ApplicationBase.LogThis("StartClockupdates. Immediate? " + immediate);
	
    	StopClockUpdates();

		if(immediate){
			m_handler.post(sendUpdatesToUI);
		}else if(PreferencesHelper.GetBoolean("7_settings_ui_seconds",false) || PreferencesHelper.GetBoolean("7_settings_ui_flashingseparator",false)){
			//DON'T KEEP STARTING UPDATES IF CLOCK DOESN'T HAVE SECONDS, OR FLASHING SEPERATOR. UI IS UPDATED ON BROADCAST RECEIVER IN THAT CASE IF ACTUAL TIME CHANGES.
    		m_handler.postDelayed(sendUpdatesToUI, CLOCKUPDATEFREQUENCY);    		      		
    	}
    }
    
    /**
     * Applies the current mode's screen brightness, ClockView brightness and button tints, then
     * reconfigures the display.
     */
    private void SetScreenBrightness(){
    	if(daytimeon){
			m_winMan_LayoutParams.screenBrightness = m_sharedPreferences.getInt(getString(R.string.prefkey_dayScreenBrightness), 100)/100.0f;
			// Without ALLOW_UNLIT_SEGMENTS the unlit default is 0 instead of 15, though a stored
			// value is still used.
			if(ApplicationBase.GetMetaDataBoolean("ALLOW_UNLIT_SEGMENTS")){
				m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 100) / 100.0f, m_sharedPreferences.getInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), 15));
			}else{
				m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 100) / 100.0f, m_sharedPreferences.getInt(getString(R.string.prefkey_dayUnlitSegmentIntensity), 0));
			}
			// The alpha byte comes from display brightness: 50 gives (int)(255*0.5)=127, placed in
			// the top byte over the RGB of the time colour; 100 gives 255.
			mAlphaColour = (((int)(255*(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 100)/100.0f))) << 24 | (m_sharedPreferences.getInt(getString(R.string.prefkey_timeColour), getResources().getColor(R.color.DisplayDefault)) & 0x00FFFFFF));
			// The hint alpha is a third of the unrounded value: 50 gives (int)(127.5/3)=42.
			mHintColour = (((int)(255*(m_sharedPreferences.getInt(getString(R.string.prefkey_dayDisplayBrightness), 100)/100.0f)/3)) << 24 | (m_sharedPreferences.getInt(getString(R.string.prefkey_timeColour), getResources().getColor(R.color.DisplayDefault)) & 0x00FFFFFF));
    	}else{
    		// screenBrightness is a fraction of full brightness, so a stored 50 becomes 0.5f.
    		m_winMan_LayoutParams.screenBrightness = m_sharedPreferences.getInt(getString(R.string.prefkey_nightScreenBrightness), 50)/100.0f;
    		ApplicationBase.LogThis("brightness incoming value: " + m_sharedPreferences.getInt(getString(R.string.prefkey_nightScreenBrightness), 100)/100.0f);

			if(ApplicationBase.GetMetaDataBoolean("ALLOW_UNLIT_SEGMENTS")){
				m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50) / 100.0f, m_sharedPreferences.getInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), 8));
			}else{
				m_clockView.SetBrightness(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50) / 100.0f, m_sharedPreferences.getInt(getString(R.string.prefkey_nightUnlitSegmentIntensity), 0));
			}
        	mAlphaColour = (((int)(255*(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50)/100.0f))) << 24 | (m_sharedPreferences.getInt(getString(R.string.prefkey_timeColour), getResources().getColor(R.color.DisplayDefault)) & 0x00FFFFFF));
        	mHintColour = (((int)(255*(m_sharedPreferences.getInt(getString(R.string.prefkey_nightDisplayBrightness), 50)/100.0f)/3)) << 24 | (m_sharedPreferences.getInt(getString(R.string.prefkey_timeColour), getResources().getColor(R.color.DisplayDefault)) & 0x00FFFFFF));
    	}
    	// a brightness of 0 is replaced by a small minimum
    	if(m_winMan_LayoutParams.screenBrightness == 0){
    		m_winMan_LayoutParams.screenBrightness = 0.03f;
    	}
    	// The window takes the new brightness only when the attributes are set again.
    	getWindow().setAttributes(m_winMan_LayoutParams);
    	ConfigureClockDisplay();

    	// Button effect "1" tints bars and dividers with the faint hint colour, "2" (the default)
    	// with the brightness alpha colour, and any other value clears their tint; the six icons
    	// always get the alpha colour.
    	if(m_sharedPreferences.getString(getString(R.string.prefkey_buttonEffect), "2").matches("1")){
			ivHolder.getBackground().setColorFilter(mHintColour, mode);
			ivHolderTop.getBackground().setColorFilter(mHintColour, mode);
			((ImageView) findViewById(R.id.div1)).setColorFilter(mHintColour, mode);
			((ImageView) findViewById(R.id.div2)).setColorFilter(mHintColour, mode);
			((ImageView) findViewById(R.id.div3)).setColorFilter(mHintColour, mode);
			((ImageView) findViewById(R.id.div4)).setColorFilter(mHintColour, mode);
		}else if(m_sharedPreferences.getString(getString(R.string.prefkey_buttonEffect), "2").matches("2")){
    		ivHolder.getBackground().setColorFilter(mAlphaColour, mode);
    		ivHolderTop.getBackground().setColorFilter(mAlphaColour, mode);
    		((ImageView) findViewById(R.id.div1)).setColorFilter(mAlphaColour, mode);
    		((ImageView) findViewById(R.id.div2)).setColorFilter(mAlphaColour, mode);
    		((ImageView) findViewById(R.id.div3)).setColorFilter(mAlphaColour, mode);
    		((ImageView) findViewById(R.id.div4)).setColorFilter(mAlphaColour, mode);
    	}else{
    		ivHolder.getBackground().clearColorFilter();
    		ivHolderTop.getBackground().clearColorFilter();
    		((ImageView) findViewById(R.id.div1)).clearColorFilter();
    		((ImageView) findViewById(R.id.div2)).clearColorFilter();
    		((ImageView) findViewById(R.id.div3)).clearColorFilter();
    		((ImageView) findViewById(R.id.div4)).clearColorFilter();
    	}    	
		iv1.setColorFilter(mAlphaColour, mode);
		iv2.setColorFilter(mAlphaColour, mode);
		iv3.setColorFilter(mAlphaColour, mode);
		iv4.setColorFilter(mAlphaColour, mode);
		iv5.setColorFilter(mAlphaColour, mode);
		iv6.setColorFilter(mAlphaColour, mode);
    }
    
    /**
     * Silences the ringer only when the preference is on; SaveUserAudioSettings must have run
     * first, or the silent mode would be saved as the user's.
     */
    private void ApplyAudioSettings(){
    	if(PreferencesHelper.GetBoolean("7_settings_silencedevice", false)){
    		m_audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
    	}
    }
    
    private void SaveUserAudioSettings(){
    	SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
    	editor1.putInt("UserRingerMode", m_audioManager.getRingerMode());
		editor1.commit();
    }
    
    private void RestoreUserAudioSettings(){
    	// Falls back to normal ringer mode when nothing was saved.
    	m_audioManager.setRingerMode(m_sharedPreferences.getInt("UserRingerMode", AudioManager.RINGER_MODE_NORMAL));
    }
    
    
   @Override
   protected void onResume() {
	    // The order matters: the ringer mode is saved before Init and ApplyAudioSettings, and
	    // receivers are registered before the immediate tick.
	    ApplicationBase.LogThis("onResume");
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
	    	DimNavigationBar();
	    }
	    RegisterReceivers();
	    SaveUserAudioSettings();       
        Init();
        ApplyAudioSettings();
        StartClockUpdates(true);
        super.onResume();
        
    }
   
    @Override
    public void onDestroy(){
    	ApplicationBase.LogThis("onDestroy");
	    RestoreUserAudioSettings();
		// Releases the speech engine created in Init.
		if(mTts != null){
			mTts.shutdown();	
		}
    	super.onDestroy();
    	System.gc();
    }
   
    @Override
    public void onPause()
    {
		ApplicationBase.LogThis("onPause");
	    // Puts back the ringer mode saved on resume, stops both loops that touch the views, and
	    // unregisters the receivers registered in onResume.
	    RestoreUserAudioSettings();
        StopClockUpdates();
    	momentaryicons_handler.removeCallbacks(hideiconRunnable);
        UnRegisterReceiver();
        if(mMediaPlayer != null){
        	mMediaPlayer.release();
        }
        super.onPause();
    }
    
    /**
     * Plays the bundled beep through a new MediaPlayer, which onPause releases.
     */
    private void Beep(){
    	mMediaPlayer = MediaPlayer.create(this, R.raw.beep);
    	mMediaPlayer.start();
    }
    
    /**
     * One loop step: redraw, then let StartClockUpdates decide whether another step follows in a
     * second.
     */
    private final Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			Tick();
			StartClockUpdates(false);
		}
    };
    
    private void UpdateClockUI(){
    	m_clockView.UpdateTime(mBatteryLevel, false);
    }
    
    /**
     * Both the handler loop and the time broadcasts end here.
     */
    private void Tick(){
		UpdateClockUI();
    }
    
    /**
     * Offers 15 to 60 minute nap timers when none is running, and otherwise asks whether to cancel
     * the running one; both paths refresh the shown next alarm and the flashing of the nap button.
     */
    private void ShowNapTimerDialog(){
    	 if(!m_sharedPreferences.getBoolean("NapTimerRunning", false)){
    		//set up dialog
             final CharSequence[] items = {"15 "+getString(R.string.minutes), "30 "+getString(R.string.minutes), "45 "+getString(R.string.minutes), "60 "+getString(R.string.minutes)};
             AlertDialog.Builder builder = new AlertDialog.Builder(this);
             builder.setTitle(getString(R.string.naptimer_set_title));
             builder.setItems(items, new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dialog, int item) {
             	Alarm mAlarm;
             	Calendar c;
     		    // The list index picks the minutes, so item 2 gives 45.
     		    switch(item){
     		    	case 0:
    			    	minsToAdd = 15; 			  	
    			    break;
     		    	case 1:
    			    	minsToAdd = 30;         		 
    			     break;
     		    	case 2:
       			    	minsToAdd = 45;	     		 
       			    break;
     		    	case 3:
       			    	minsToAdd = 60;      		 
       			    break;
    		    }	             	
     		    	
				mAlarm = new Alarm();
				mAlarm.setAlarmDate(0, 0, 0);
				mAlarm.setAlarmRepeatMon(false);
				mAlarm.setAlarmRepeatTue(false);
				mAlarm.setAlarmRepeatWed(false);
				mAlarm.setAlarmRepeatThu(false);
				mAlarm.setAlarmRepeatFri(false);
				mAlarm.setAlarmRepeatSat(false);
				mAlarm.setAlarmRepeatSun(false);
				
				// The alarm keeps only hour and minute of now plus the chosen minutes; at 23:50
				// with 30 minutes that is 0:20.
				c = Calendar.getInstance();
				c.add(Calendar.MINUTE, minsToAdd);
				mAlarm.setAlarmTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
				mAlarm.setAlarmName("Nap Timer");
				mAlarm.setSnoozeTimes(0);
				mAlarm.setMaxVolume(100);
				mAlarm.setAlarmPresetTonePath("beep1");
				mAlarm.setAlarmCustomTonePath("");
				mAlarm.setVibrate(true);
				mAlarm.setHoldDimiss(false);				
				SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
				// The id returned by Database.create is kept so the cancel branch can delete that
				// alarm.
				editor1.putLong("NapTimerAlarmId",Database.create(mAlarm));
				editor1.putBoolean("NapTimerRunning", true);  		
				editor1.commit();
				// The alarm service is told about the change before the next alarm is read back
				// for the display.
				Alarm.callAlarmService();
				UpdateAlarmTime();
				iv3.startAnimation(flashButton);
             	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
             		DimNavigationBar();
             	}  
             }});
             AlertDialog alert = builder.create();
             alert.show();
             alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
 			
 						@Override
         				public void onDismiss(DialogInterface dialog) {
         					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
         	            		DimNavigationBar();
         	            	}  
         					
         				}
             });
    	 }else{
    		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		 builder.setTitle(getString(R.string.naptimer_cancel_title));
             builder.setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
             	public void onClick(DialogInterface dialog, int which) {
             		// Deletes by the stored id, or by -99 when none was stored.
             		Database.deleteEntry(m_sharedPreferences.getLong("NapTimerAlarmId",-99));
					SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
					editor1.putBoolean("NapTimerRunning", false);  		
					editor1.commit();
					Alarm.callAlarmService();
					UpdateAlarmTime();
					iv3.clearAnimation();
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
	            		DimNavigationBar();
	            	}  
                 }
             });
             builder.setNegativeButton(getString(android.R.string.no), new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
	            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
	            		DimNavigationBar();
	            	}    
                 }
             });
             AlertDialog alert = builder.create();
             alert.show();
    	 }
	}
    
    private final Runnable hideiconRunnable = new Runnable(){
    	public void run() {
    		HideIcons();
    	}
    };
    
    @Override
   public void onClick(View v) {
		// While the icons are hidden, any button tap only brings them back, so hidden buttons
		// cannot be triggered.
		if(mIconsShowing){
		
			if(v.getId() == R.id.iv1){
				LaunchAlarms();
			}
			
			if(v.getId() == R.id.iv3){ 
				ShowNapTimerDialog();
			}
			
			if(v.getId() == R.id.iv4){ 
				LaunchPreferences();
			}			
			
			if(v.getId() == R.id.iv6){ 
				ToggleDayNightMode();		
				// Until the brightness dialog has been opened by a long press, each toggle shows a
				// long toast with an extra hint line.
				if(!m_sharedPreferences.getBoolean("BrightnessConfigDone", false)){
					if(daytimeon){
					     Toast toast = Toast.makeText(this, getString(R.string.message_daynight_daymode) + "\n" + getString(R.string.message_daynight_options), Toast.LENGTH_LONG);
					     toast.show();
					}else{
						Toast toast = Toast.makeText(this, getString(R.string.message_daynight_nightmode) + "\n" + getString(R.string.message_daynight_options), Toast.LENGTH_LONG);
					     toast.show();
					}
				}else{
					if(daytimeon){
					     Toast toast = Toast.makeText(this, R.string.message_daynight_daymode, Toast.LENGTH_SHORT);
					     toast.show();
					}else{
						Toast toast = Toast.makeText(this, R.string.message_daynight_nightmode, Toast.LENGTH_SHORT);
					     toast.show();
					}
				}
			}
			
			
			if(v.getId() == R.id.iv2){ 
				 // In day mode this button opens the stopwatch app named in metadata; in night
				 // mode it toggles the night light.
				 if(daytimeon){
					 PackageManager mPm = getPackageManager();
					 Boolean installed = false;					  
					  try {
						  // getPackageInfo throws NameNotFoundException for a package that is not
						  // installed, which the catch treats as absent.
						  PackageInfo info = mPm.getPackageInfo(ApplicationBase.GetMetaDataString("STOPWATCH_PACKAGE_NAME"), 0) ;	              
						 if ( info == null ) 
						    { 
							 	installed = false;
						    }
						 else
						    { 
							 	installed = true;
						    } 	
					  }
					  catch (PackageManager.NameNotFoundException e) 
					  {
						  e.printStackTrace();
						  installed = false;
					  }
					  
					  if(installed){
						  Intent i = new Intent();
						  i.setAction(ApplicationBase.GetMetaDataString("STOPWATCH_INTENT"));
						  // The installed app is started through the action name from metadata,
						  // with request code 0.
						  startActivityForResult(i,0);	 						
					  }else{
						  
						  AlertDialog.Builder builder = new AlertDialog.Builder(this);
						  builder.setTitle(R.string.stopwatchDialogTitle);
						  builder.setMessage(R.string.stopwatchDialogMessage);							  	  						 
						  builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						      public void onClick(DialogInterface dialog, int which) {
						    	  try {
						    		  // The store page opens through a market URI; the catch keeps
						    		  // a device without a store app from crashing.
						    		  startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id="+ApplicationBase.GetMetaDataString("STOPWATCH_PACKAGE_NAME"))));
						    	  } catch (ActivityNotFoundException e) {
						    		  // No store app on this device.
						    	  }
				            	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
						      		DimNavigationBar();
						          } 
						    	  
						      }
						  });
						  builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							  public void onClick(DialogInterface dialog, int which) {
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {					
						      		DimNavigationBar();
								}
							  }
						  });						 						  			  
						  builder.show();
					  }
				 }else{
					 ToggleNightLight();
				 }
			}
			
			if(v.getId() == R.id.iv5){
				DisplayVolumeDialog();
			}
			} else {
			ShowMomentaryIcons();
		}

   }
   
   /**
    * Turning the light off restores the button backgrounds and dividers and a black frame, then
    * calls SetScreenBrightness to reapply tints to the new backgrounds. Turning it on makes the
    * bars transparent, hides the dividers and fills the frame with the Nightlight colour.
    */
   private void ToggleNightLight(){
	  if(nightlighton == true){
		  ivHolder.setBackgroundResource(R.drawable.pl_bottom_button_bg);
		  ivHolderTop.setBackgroundResource(R.drawable.pl_top_button_bg);
		  SetScreenBrightness();
		  ((ImageView) findViewById(R.id.div1)).setVisibility(ImageView.VISIBLE);
		  ((ImageView) findViewById(R.id.div2)).setVisibility(ImageView.VISIBLE);
		  ((ImageView) findViewById(R.id.div3)).setVisibility(ImageView.VISIBLE);
		  ((ImageView) findViewById(R.id.div4)).setVisibility(ImageView.VISIBLE);
		  rl_displayFrame.setBackgroundColor(getResources().getColor(android.R.color.black)); 
		  nightlighton = false;
	  }
	  else{
		  ivHolder.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		  ivHolderTop.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		  ((ImageView) findViewById(R.id.div1)).setVisibility(ImageView.INVISIBLE);
		  ((ImageView) findViewById(R.id.div2)).setVisibility(ImageView.INVISIBLE);
		  ((ImageView) findViewById(R.id.div3)).setVisibility(ImageView.INVISIBLE);
		  ((ImageView) findViewById(R.id.div4)).setVisibility(ImageView.INVISIBLE);
		  rl_displayFrame.setBackgroundColor(getResources().getColor(R.color.Nightlight));
		  nightlighton = true;
	  }
	  // Redraws the clock right after the background change.
	  UpdateClockUI();
   }
   
   /**
    * Slides both rows in and stores the state, so Init can skip the animation on the next resume.
    */
   private void ShowIcons(){
   		mIconsShowing = true;
   		ivHolderTop.startAnimation(topIconsDown);
   		ivHolder.startAnimation(bottomIconsUp);
		SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
		editor1.putBoolean("iconsshowing", mIconsShowing);
		editor1.commit();
    } 
    
    /**
     * Slides both rows out and stores the state; from now on clicks only call ShowMomentaryIcons.
     */
    private void HideIcons(){
    	mIconsShowing = false;
    	ivHolderTop.startAnimation(topIconsUp);
    	ivHolder.startAnimation(bottomIconsDown);
		SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
		editor1.putBoolean("iconsshowing", mIconsShowing);
		editor1.commit();
    }
    
    /**
     * Switching to day also turns off a lit night light, since the night light button only exists
     * in night mode.
     */
    private void ActivateDayMode(){
    	daytimeon = true;
    	iv6.setImageResource(R.drawable.button_nightmode_s);  
    	iv2.setImageResource(R.drawable.button_stopwatch_s);
    	SetScreenBrightness();    	 
    	if(nightlighton){
    		ToggleNightLight();
    	}
    }
    
    /**
     * The night light state is kept as it is; only the button images and brightness change.
     */
    private void ActivateNightMode(){
    	daytimeon = false;
    	iv6.setImageResource(R.drawable.button_daymode_s);
    	iv2.setImageResource(R.drawable.button_nightlight_s);
		SetScreenBrightness();
    }
    
    /**
     * Flips the mode and stores it, so Init restores the same mode on the next resume.
     */
    private void ToggleDayNightMode(){
    	if(daytimeon){
    		ActivateNightMode();
    	}
    	else{
    		ActivateDayMode();	
    	}    	
		SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
		editor1.putBoolean("daytimeon", daytimeon);
		editor1.commit();
    }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
	   // The menu key shows the icons, and returning true lets the menu open.
	   ShowMomentaryIcons();
       return true;
   }
   
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
	      // Opens settings without stopping updates here; onPause stops them when the activity
	      // leaves the front.
	      if (item.getItemId() == R.id.settingsbutton) {
	    	  Intent settingsIntent = new Intent(this, Preferences.class);
	          startActivity(settingsIntent);
	      }
	      
	     
	 return true;
   }
   
   /**
    * Speaks the current time when the speaking-clock preference is on, at the current mode's
    * stored volume.
    */
   private void SpeakTime(){
	  if(m_sharedPreferences != null){
		  if(m_sharedPreferences.getBoolean(getString(R.string.prefkey_speakingClock), true)){
			  // The current volume is kept before it is changed, so the utterance listener can
			  // restore it.
			  mUserVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			  if(daytimeon){
				 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sharedPreferences.getInt(getString(R.string.prefkey_dayVolume), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/2),0);
			  }else{
				 mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, m_sharedPreferences.getInt(getString(R.string.prefkey_nightVolume), mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)/4),0);
			  }

			  Calendar mCalendar = Calendar.getInstance();
			  String texttospeak;
  		    // In 24-hour mode 7:05 is spoken as "7 05". In 12-hour mode HOUR is 0 at noon and
  		    // midnight, so 12:30 gives "12 30 P M", 0:15 gives "12 15 A M" and 13:05 gives "1 05 P
  		    // M".
  		    if(ApplicationBase.getDisplay24Hours()){
  		    	 texttospeak = String.valueOf(mCalendar.get(Calendar.HOUR_OF_DAY)) + " " + numberFormat.format(mCalendar.get(Calendar.MINUTE));
  		    }
  		    else{
  		    	if(mCalendar.get(Calendar.HOUR_OF_DAY) >= 12){
			    	if(mCalendar.get(Calendar.HOUR) == 0){
			    		 texttospeak = "12 " + numberFormat.format(mCalendar.get(Calendar.MINUTE)) + " P M";
			    	}else{
			    		 texttospeak = String.valueOf(mCalendar.get(Calendar.HOUR)) + " " + numberFormat.format(mCalendar.get(Calendar.MINUTE)) + " P M";
			    	}
			    }
			    else{
			    	if(mCalendar.get(Calendar.HOUR) == 0){
			    		 texttospeak = "12 " + numberFormat.format(mCalendar.get(Calendar.MINUTE)) + " A M";
			    	}else{
			    		 texttospeak = String.valueOf(mCalendar.get(Calendar.HOUR)) + " " + numberFormat.format(mCalendar.get(Calendar.MINUTE)) + " A M";
			    	}
			    }
  		    }

			  if(mTts != null){
				  // QUEUE_FLUSH drops any earlier utterance still queued, so repeated taps speak
				  // only the latest time.
				  mTts.speak(texttospeak,android.speech.tts.TextToSpeech.QUEUE_FLUSH, ttsHash);
			  }

		  }
	  }
   }

	@Override
	public void onScaled(int scale) {
		ApplicationBase.LogThis("Scaled: " + scale);
		SharedPreferences.Editor editor1 = m_sharedPreferences.edit();
		editor1.putInt(getString(R.string.prefkey_displaysize), scale);
		editor1.commit();
	}

}
