/*
 * Shows the stored alarms in a list where the user can add, edit, enable all, disable all or
 * delete them. Each change is written through Database and then Alarm.callAlarmService is called
 * so the scheduled alarm is worked out again. onResume builds the adapter, or reuses the one kept
 * by onRetainNonConfigurationInstance, and RefreshList reloads every alarm, hides the running nap
 * timer alarm and sorts the rest. mNewButton is set by the add button's click and read in onPause,
 * so going to create an alarm skips the interstitial; onResume clears it. In non-pro builds
 * onCreate loads a banner and an interstitial that onPause may show.
 */
package com.pelvera.ledclock;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@SuppressWarnings("deprecation")
public class AlarmList extends ListActivity {

	Context mContext;
	Button newButton;
	Button taskButton;
	/**
	 * One animation instance is shared by both buttons' touch listeners.
	 */
	AlphaAnimation pulseButton;
	SharedPreferences mSharedPreferences;
	/**
	 * Created in onResume, not onCreate, so the long-click handler and onListItemClick use
	 * whatever adapter the latest resume set up.
	 */
	AlarmListAdapter alarmListAdapter;
	ListView mListView;
	private AdView mAdView;
	/**
	 * True only between the add button's click and the next onResume.
	 */
	Boolean mNewButton = false;
	/**
	 * Only created in non-pro builds and stays null otherwise, which is why every use is guarded
	 * by getIsPro.
	 */
	private InterstitialAd mInterstitialAd;

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.alarmlist);
		mContext = this;

		mNewButton = false;

		PrepareInterstitial();

		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		pulseButton = (AlphaAnimation) AnimationUtils.loadAnimation(this, R.anim.pulse_button);

		newButton = (Button)findViewById(R.id.addAlarm);
		taskButton = (Button)findViewById(R.id.taskButton);
		newButton.setTextColor(getResources().getColor(R.color.DisplayDefault));
		taskButton.setTextColor(getResources().getColor(R.color.DisplayDefault));
		newButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_UP:
					newButton.clearAnimation();
					break;
				case MotionEvent.ACTION_DOWN:
					newButton.startAnimation(pulseButton);
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
				// Returning false leaves the touch unconsumed, so the click listener still fires
				// and the pulse is only visual.
				return false;
			}
		});
		taskButton.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(final View view, final MotionEvent event) {
				switch (event.getAction()){
				case MotionEvent.ACTION_UP:
					taskButton.clearAnimation();
					break;
				case MotionEvent.ACTION_DOWN:
					taskButton.startAnimation(pulseButton);
					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				}
				return false;
			}
		});
		taskButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				// The order of these items must match switch cases 0, 1 and 2 below.
				final CharSequence[] items = {mContext.getString(R.string.alarm_task_allon),mContext.getString(R.string.alarm_task_alloff), mContext.getString(R.string.alarm_task_deleteall)};

				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle(getString(R.string.alarms_tasks));
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int item) {
						// Do something with the selection
						switch (item){
						case 0:
							Database.EnableAllAlarms();
							RefreshList();
							// The set of active alarms has changed, so the service must pick the
							// next alarm again.
							Alarm.callAlarmService();
							break;
						case 1:
							// While a nap timer runs, its id is read from NapTimerAlarmId, with
							// -99 when unset, and that alarm is left untouched.
							if (mSharedPreferences.getBoolean("NapTimerRunning", false) == true){
								// Don't overwrite the NapTimerAlarm
								Database.DisableAllAlarms(mSharedPreferences.getLong("NapTimerAlarmId", -99L));	
							}else{
								Database.DisableAllAlarms();
							}
							
							RefreshList();
							Alarm.callAlarmService();
							break;
						case 2:
							// A second confirmation is shown before deleting; the null cancel
							// listener just dismisses it and deletes nothing.
							AlertDialog.Builder confirmationDialog = new AlertDialog.Builder(AlarmList.this);
							confirmationDialog.setTitle(getString(R.string.alarm_deleteconfirmation_title));
							confirmationDialog.setMessage(getString(R.string.alarm_deleteconfirmation_message));
							confirmationDialog.setNegativeButton(getString(android.R.string.cancel),null);	
							confirmationDialog.setPositiveButton(getString(android.R.string.ok),new DialogInterface.OnClickListener(){
								@Override
								public void onClick(final DialogInterface dialog,final int which) {
									if (mSharedPreferences.getBoolean("NapTimerRunning", false) == true){
										// Don't delete the NapTimerAlarm
										Database.deleteAll(mSharedPreferences.getLong("NapTimerAlarmId", -99L));
									}else{
										Database.deleteAll();
									}
									RefreshList();
									Alarm.callAlarmService();
								}
							});
							confirmationDialog.show();
							break;
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
		newButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Set before startActivity so that onPause, which runs as AlarmPreferences comes
				// up, sees true and shows no ad.
				mNewButton = true;
				Intent newAlarmIntent = new Intent(AlarmList.this, AlarmPreferences.class);
				startActivity(newAlarmIntent);

			}
		});

		// Get Listview
		mListView = (ListView) findViewById(android.R.id.list);

		mListView.setLongClickable(true);
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> adapterView, final View view,
					final int position, final long id) {
				view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

				// The Alarm object is captured now, so the later yes handler removes this exact
				// alarm even if positions shift in the meantime.
				final Alarm alarm = (Alarm) alarmListAdapter.getItem(position);

				AlertDialog.Builder dialog = new AlertDialog.Builder(AlarmList.this);
				dialog.setTitle(getString(R.string.alarm_singledeleteconfirmation_title));
				dialog.setMessage(getString(R.string.alarm_singledeleteconfirmation_message));
				dialog.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						return;
					}
				});
				dialog.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						// The alarm is removed from the adapter's list in memory and redrawn at
						// once, then deleted from the database and the schedule redone, so no full
						// RefreshList is needed.
						alarmListAdapter.getAlarms().remove(alarm);
						alarmListAdapter.notifyDataSetChanged();

						Database.deleteEntry(alarm);
						Alarm.callAlarmService();
					}
				});
				dialog.show();

				// Returning true consumes the long press so onListItemClick does not also open the
				// editor.
				return true;
			}
		});
		mAdView = (AdView) findViewById(R.id.adView);
		// Pro builds hide the banner and make no ad request.
		if (!ApplicationBase.getIsPro()){
			mAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		}else{
			mAdView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onDestroy() {

		if (mAdView!= null){
			mAdView.destroy();
		}
		super.onDestroy();	
	}


	/**
	 * Loads the first interstitial at once so it may be ready by the time onPause asks for it.
	 */
	private void PrepareInterstitial(){
		if (!ApplicationBase.getIsPro()){
			mInterstitialAd = new InterstitialAd(this);

			// Set your ad unit ID.
			mInterstitialAd.setAdUnitId(ApplicationBase.GetMetaDataString("ADMOB_INTERSTITAL_ID"));
			requestNewInterstitial();
		}
	}
	/**
	 * Shows the ad only if loading has already finished; otherwise nothing happens and nothing
	 * waits.
	 */
	private void ShowGoogleInterstital(){
		if (!ApplicationBase.getIsPro()){
			// Show interstitial ad.
			if (mInterstitialAd.isLoaded()) {
				mInterstitialAd.show();
			}
		}
	}
	/**
	 * Needs mInterstitialAd to exist and is only called from PrepareInterstitial, after it is
	 * created.
	 */
	private void requestNewInterstitial() {
		AdRequest adRequest = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest);
	}

	@Override 
	protected void onPause(){
		Database.deactivate();
		super.onPause();
		// A pause caused by the add button shows no ad; any other pause, including opening an
		// existing alarm, may show one.
		if (!mNewButton){
			ShowGoogleInterstital();
		}
	}

	@Override
	protected void onResume()
	{    		
		super.onResume();
		// Cleared here so that a later pause can show the interstitial again.
		mNewButton = false;
		// Holds the adapter kept by onRetainNonConfigurationInstance when the activity was
		// recreated after a configuration change; otherwise it is null and a new adapter is built
		// with the 24-hour setting and the stored date format, "dd MMM yyyy" by default.
		final Object data = getLastNonConfigurationInstance();
		if (data == null) {
			alarmListAdapter = new AlarmListAdapter(ApplicationBase.getDisplay24Hours(),
					mSharedPreferences.getString(mContext.getString(R.string.prefkey_dateFormat), "dd MMM yyyy"),
					this);
		} else {
			alarmListAdapter = (AlarmListAdapter) data;
		}
		// The list is reloaded even for a reused adapter, so alarms edited in AlarmPreferences
		// show up.
		RefreshList();
		if (!ApplicationBase.getIsPro() && ApplicationBase.GetMetaDataBoolean("ENABLE_GOOGLE_ALARMLIST_ENTRY_INTERSTITAL")){
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			// With the entry-interstitial flag on in a non-pro build, a set alarmAction flag is
			// only cleared here.
			if( mSharedPreferences.getBoolean("alarmAction", false) == true){

				final SharedPreferences.Editor prefeditor = mSharedPreferences.edit();
				prefeditor.putBoolean("alarmAction", false);
				prefeditor.commit();
			}
		}

	}

	/**
	 * Sets the adapter, loads every alarm, removes the nap timer alarm while one runs, then sorts
	 * with AlarmComparator and reverses the result. Removal is collected first and done after the
	 * loop, because removing during a for-each would throw ConcurrentModificationException.
	 * Example: alarms with ids 3 and 7 and NapTimerAlarmId 7 leave only id 3 in the list.
	 */
	private void RefreshList(){
		setListAdapter(alarmListAdapter);
		List<Alarm> list = Database.getAll();

		if (mSharedPreferences.getBoolean("NapTimerRunning", false) == true){
			// Hide the nap timer alarm from the list
			List<Alarm> removedItems = new LinkedList<Alarm>();
			for (final Alarm alarm:list) {
				// The preference is read again on each pass, with -99 as the fallback id.
				if (alarm.getId() == mSharedPreferences.getLong("NapTimerAlarmId", -99L))
				{
					removedItems.add(alarm);
				}
			}
			for (final Alarm alarm:removedItems) {
				list.remove(alarm);
			}
			Collections.sort(list, new AlarmComparator());
			Collections.reverse(list);
			alarmListAdapter.setAlarms(list);
		}else{
			Collections.sort(list, new AlarmComparator());
			Collections.reverse(list);
			alarmListAdapter.setAlarms(list);
		}
		alarmListAdapter.notifyDataSetChanged();
	}

	/**
	 * Keeps the adapter across a configuration change; onResume picks it up through
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return alarmListAdapter;
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id)
	{
		super.onListItemClick(l, v, position, id);
		v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
		Alarm alarm = (Alarm) alarmListAdapter.getItem(position);
		Intent intent = new Intent(this, AlarmPreferences.class);
		// The alarmid extra tells AlarmPreferences which alarm to edit; the add button starts it
		// without the extra.
		intent.putExtra("alarmid", alarm.getId());

		startActivity(intent);
	}
}
