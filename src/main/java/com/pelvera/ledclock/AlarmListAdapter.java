package com.pelvera.ledclock;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

/**
 * Adapter over a list of alarms. getAlarms and setAlarms share that list with the caller rather
 * than copying it.
 */
public class AlarmListAdapter extends BaseAdapter {     

	private List<Alarm> alarms;
	private Boolean mChecked;
	private Context mContext;
	private Boolean mDisplay24Hours;
	private String mDateFormat;
	private Typeface mFont;
	public AlarmListAdapter(final Boolean display24Hours, final String dateFormat, final Context context){
		// The initial list comes straight from the database; RefreshList later replaces it through
		// setAlarms.
		alarms = Database.getAll();
		mDisplay24Hours = display24Hours;
		mDateFormat = dateFormat;
		mContext = context;
		mFont = Typeface.createFromAsset(context.getAssets(), "Roboto-Thin.ttf");
	}

	/**
	 * Returns the number of items available in the list
	 *
	 * @return	The number of available list items
	 */
	@Override
	public int getCount() {
		return alarms.size();
	}

	/**
	 * Returns the item at the given position
	 *
	 * @param position	The position of the item to return
	 * 
	 * @return			The item at the given position
	 */
	@Override
	public Object getItem(final int position) {
		return alarms.get(position);
	}

	/**
	 * Returns the ID of the item at the given position, which is mapped to the
	 * position in this case
	 *
	 * @param position 	The position of the item
	 * 
	 * @return			The ID of the item, which is the position in this
	 * 					case
	 */
	@Override
	public long getItemId(final int position) {
		// The id is the row position, not the alarm id, so callers look the alarm up through
		// getItem.
		return position;
	}

	/**
	 * Returns the view to display at the given position
	 *
	 * @param position		The position of the item to display
	 * @param convertView	The recycled view to re-use for this new item
	 * @param parent		The parent view group
	 * 
	 * @return				The view to display at the given position
	 */
	@SuppressLint("NewApi")
	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		if (convertView == null) {
			LayoutInflater li = 
					(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
			// A layout is only inflated when there is no recycled view to reuse.
			convertView = li.inflate(R.layout.alarmlistelement, null);
		} 

		final Alarm alarm = (Alarm) getItem(position);
		final ImageView alarmActiveIv = (ImageView) convertView.findViewById(R.id.image_alarm_active);
		final TextView alarmNameView = (TextView) convertView.findViewById(R.id.textView_alarm_name);
		alarmNameView.setTypeface(mFont);
		final TextView alarmTimeView = (TextView) convertView.findViewById(R.id.textView_alarm_time);
		if (!alarm.getAlarmName().matches("")){
			alarmNameView.setText(alarm.getAlarmName());
		}else{
			alarmNameView.setText("");
		}
		alarmTimeView.setText(alarm.getAlarmTimeString(mDisplay24Hours));
		final TextView alarmDaysView = (TextView) convertView.findViewById(R.id.textView_alarm_days);
		alarmDaysView.setTypeface(mFont);
		// A positive day shows the next alarm date in mDateFormat. Zero or less shows the
		// repeat-days text instead.
		if (alarm.getAlarmDay() > 0)
		{
			alarmDaysView.setText(DateFormat.format(mDateFormat, alarm.getNextAlarmTime()));
			ApplicationBase.LogThis("Alarm Day: " + alarm.getAlarmDay());
			ApplicationBase.LogThis("Alarm Month: " + alarm.getAlarmMonth());
			ApplicationBase.LogThis("Alarm Year: " + alarm.getAlarmYear());
		}else{
			alarmDaysView.setText(alarm.getRepeatDaysString());
		}
		alarmActiveIv.setTag(position);

		if(alarm.getAlarmActive())
		{
			alarmActiveIv.setImageResource(R.drawable.pl_led_on);
			alarmNameView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
			alarmTimeView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
			alarmDaysView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
			mChecked = true;
		}
		else
		{
			alarmActiveIv.setImageResource(R.drawable.pl_led_off);
			alarmNameView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
			alarmTimeView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
			alarmDaysView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
			mChecked = false;
		}
		// The listener captures this row's alarm and views. It flips the state, saves it, restyles
		// the row and then reschedules through the service.
		alarmActiveIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// mChecked is shared by all rows, so it is recomputed from this alarm before use.
				mChecked = ! alarm.getAlarmActive();
				alarm.setAlarmActive(mChecked);
				Database.update(alarm);
				if(mChecked){
					// The time-until message is only shown when the alarm is switched on.
					Toast toast = Toast.makeText(mContext, alarm.getTimeUntilNextAlarmMessage(mContext, mDateFormat), Toast.LENGTH_LONG);
					toast.show();
				}

				if(mChecked)
				{
					alarmActiveIv.setImageResource(R.drawable.pl_led_on);
					alarmNameView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
					alarmTimeView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
					alarmDaysView.setTextColor(mContext.getResources().getColor(R.color.DisplayDefault));
				}
				else
				{
					alarmActiveIv.setImageResource(R.drawable.pl_led_off);
					alarmNameView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
					alarmTimeView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
					alarmDaysView.setTextColor(mContext.getResources().getColor(R.color.DisabledAlarmTextColour));
				}
				Alarm.callAlarmService();
			}
		});
		return convertView;
	}
	/**
	 * Returns the alarms of the list
	 *
	 * @return	The list of alarms
	 */
	public List<Alarm> getAlarms() {
		// Returns the live list. Changes to it appear after notifyDataSetChanged().
		return alarms;
	}

	/**
	 * Sets the given alarms into the list
	 *
	 * @param alarms 	The alarms to set into the list
	 */
	public void setAlarms(final List<Alarm> alarms) {
		this.alarms = alarms;
	}
}
