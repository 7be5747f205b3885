/*
 * Holds one alarm's settings and turns them into its next firing time and into user-facing text.
 * The settings are the time, an optional fixed date, the weekly repeat flags, snooze, volume,
 * vibrate and tone. getNextAlarmTime rebuilds the shared mAlarmCalendar from the hour and minute,
 * moves it forward past now and onto the next repeat day, then lets a fixed date override the day.
 * The toast and notification methods call getNextAlarmTime first and then read mAlarmCalendar
 * again, so the day name and date they show depend on that call coming right before.
 * callAlarmService broadcasts to the alarm service receiver through the application context.
 */
package com.pelvera.ledclock;

import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class Alarm {
    /// date
    private int mId = -1;
    private int mAlarmHours;
    private int mAlarmMins;
    /**
     * Zero means no fixed date; any nonzero value makes getNextAlarmTime replace the computed day,
     * month and year with these three fields.
     */
    private int mAlarmDay;
    /**
     * Stored into Calendar.MONTH, so it follows that field's zero-based numbering, where January
     * is 0.
     */
    private int mAlarmMonth;
    private int mAlarmYear;
    private Boolean mAlarmActive = true;
    /**
     * Replaced on every getNextAlarmTime call; getNextDayString and both message builders read it
     * afterwards, so it reflects the most recent computation.
     */
    private Calendar mAlarmCalendar;
    private String alarmName;

    /// dismiss
    private Boolean mHoldDismiss;

    /// weekly repeat
    private Boolean mAlarmRepeatMon = false;
    /**
     * Each repeat flag is unboxed in getRepeatDaysString, addDaysToToday and isSet, so none may be
     * set to null.
     */
    private Boolean mAlarmRepeatTue = false;
    private Boolean mAlarmRepeatWed = false;
    private Boolean mAlarmRepeatThu = false;
    private Boolean mAlarmRepeatFri = false;
    private Boolean mAlarmRepeatSat = false;
    private Boolean mAlarmRepeatSun = false;
    private Boolean mVibrate = true;
    private Boolean mRisingVolume = false;

    
    /**
     * Default maximum volume when setMaxVolume is never called.
     */
    private int mMaxVolume = 100;

    private int mSnoozeDuration = 3;
    /**
     * Defaults to -1 and is only stored and returned here; mSnoozedTimes starts at 0 and is
     * likewise changed only by its setter.
     */
    private int mSnoozeTimes = -1;
    private int mSnoozedTimes = 0;
    private Boolean mSnoozeShake = false;

    /// tone
    private String mAlarmPresetTonePath = "";
    /**
     * Empty strings mean unset; getAlarmToneValue checks the preset path first, so a non-empty
     * preset wins over any custom tone.
     */
    private String mAlarmCustomTonePath = "";
    private String mAlarmCustomToneName = "";

    public Alarm() {
        mAlarmCalendar = Calendar.getInstance();
    }

    /**
     * Maps the weekday of mAlarmCalendar to its localized name, so callers must run
     * getNextAlarmTime first. It returns an empty string only if the weekday matches no case.
     */
    private String getNextDayString(Context mContext)
    {
        String day = "";
        switch(mAlarmCalendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY:day = mContext.getString(R.string.day_sunday);break;
            case Calendar.MONDAY:day = mContext.getString(R.string.day_monday);break;
            case Calendar.TUESDAY:day = mContext.getString(R.string.day_tuesday);break;
            case Calendar.WEDNESDAY:day = mContext.getString(R.string.day_wednesday);break;
            case Calendar.THURSDAY:day = mContext.getString(R.string.day_thursday);break;
            case Calendar.FRIDAY:day = mContext.getString(R.string.day_friday);break;
            case Calendar.SATURDAY:day = mContext.getString(R.string.day_saturday);break;
        }
        return day;
    }

    /**
     * Builds a relative "time until alarm" text by splitting the remaining milliseconds into whole
     * days and leftover hours, minutes and seconds. For example, 90,061,000 ms gives days = 1, hrs
     * = 25 - 24 = 1, min = 1501 - 1440 - 60 = 1 and sec = 90061 - 86400 - 3600 - 60 = 1, which
     * takes the weekday branch.
     */
    public String getTimeUntilNextAlarmMessage(Context mContext, String mDateFormat)
    {

        final long timeUntilAlarm = getNextAlarmTime().getTimeInMillis() - System.currentTimeMillis();
        long days = timeUntilAlarm / (1000 * 60 * 60 * 24);
        long hrs =  timeUntilAlarm / (1000 * 60 * 60) - days * 24;
        long min = timeUntilAlarm / (1000*60) - days * 24 * 60 - hrs * 60;
        long sec = timeUntilAlarm / (1000) - days * 24 * 60 * 60 - hrs * 60 * 60 - min * 60;
        String toastText = mContext.getString(R.string.alarm_toast_begin) + " ";
        // Days count whole 24-hour periods, so an alarm on the next calendar day but under 24
        // hours away falls into the hours branch. One to seven days shows a weekday name and more
        // than seven shows a date in mDateFormat. If every unit is zero or below, only the opening
        // text is returned.
        if(days > 0 && days <= 7)
        {
            toastText += mContext.getString(R.string.on) + " " + getNextDayString(mContext);
        }
        else if(days > 7)
        {
            toastText += mContext.getString(R.string.on) + " " + android.text.format.DateFormat.format(mDateFormat, mAlarmCalendar.getTimeInMillis());
        }
        else if(hrs > 0)
        {
            // A single hour uses the singular string with no number; minutes are appended only
            // when they are above zero.
            if(hrs == 1)
                toastText += mContext.getString(R.string.in) + " " + mContext.getString(R.string.hour);
            else if(hrs > 1)
                toastText += mContext.getString(R.string.in) + " " + hrs + " " + mContext.getString(R.string.hours);

            if(min > 0)
            {
                if(min == 1)
                    toastText += " " + mContext.getString(R.string.and) + " " + mContext.getString(R.string.minute);
                else if(min > 1)
                toastText += " " + mContext.getString(R.string.and) + " " + min + " " +  mContext.getString(R.string.minutes);
            }
        }
        else if(min > 0)
        {

            if(min > 0)
            {
                if(min == 1)
                    toastText += mContext.getString(R.string.in) + " " + mContext.getString(R.string.minute);
                else if(min > 1)
                    toastText += mContext.getString(R.string.in) + " " + min + " " + mContext.getString(R.string.minutes);
            }
        }
        else if(sec > 0)
        {
            toastText += mContext.getString(R.string.in) + " " + sec + " " + mContext.getString(R.string.seconds);
        }
        return toastText;
    }

    /**
     * Picks a 24-hour or 12-hour pattern in Locale.ROOT, then chooses the text by whole days
     * remaining. One to seven days gives the weekday and time, over seven days gives the date only
     * with no time, and anything under 24 hours gives the time only.
     */
    public String getNotificationMessage(boolean mDisplay24Hours, String mDateFormat, Context mContext) {
        SimpleDateFormat mTimeFormat;
        if (mDisplay24Hours)
            mTimeFormat = new SimpleDateFormat("H:mm ", Locale.ROOT);
        else
            mTimeFormat = new SimpleDateFormat("h:mm aa", Locale.ROOT);

        final long timeUntilAlarm = getNextAlarmTime().getTimeInMillis() - System.currentTimeMillis();
        long days = timeUntilAlarm / (1000 * 60 * 60 * 24);
        String notificationText = mContext.getString(R.string.alarm_notification_begin) + " ";
        if(days > 0 && days <= 7)
        {
                notificationText += mContext.getString(R.string.on) + " " + getNextDayString(mContext) + " " + mContext.getString(R.string.at) + " " + mTimeFormat.format(mAlarmCalendar.getTimeInMillis());
        }
        else if(days > 7)
        {
            notificationText += mContext.getString(R.string.on) + " " + android.text.format.DateFormat.format(mDateFormat, mAlarmCalendar.getTimeInMillis());
        }
        else
        {
            notificationText += mContext.getString(R.string.at) + " " + mTimeFormat.format(mAlarmCalendar.getTimeInMillis());

        }
        return notificationText;
    }

    /**
     * Calls getNextAlarmTime, which also refreshes mAlarmCalendar as a side effect. Because the
     * format uses Locale.ROOT, the am/pm marker does not follow the device language.
     */
    public String getAlarmTimeString(boolean mDisplay24Hours)
    {
        SimpleDateFormat mTimeFormat;
        if (mDisplay24Hours)
            mTimeFormat = new SimpleDateFormat("H:mm", Locale.ROOT);
        else
            mTimeFormat = new SimpleDateFormat("h:mm aa", Locale.ROOT);
        return mTimeFormat.format(getNextAlarmTime().getTimeInMillis());
    }

    /**
     * String.matches("") is true only for an empty string. A non-empty preset returns its path, a
     * custom tone alone returns "0", and neither returns "-1".
     */
    public String getAlarmToneValue()
    {
        if(!mAlarmPresetTonePath.matches(""))
            return mAlarmPresetTonePath;
        else if(!mAlarmCustomTonePath.matches(""))
            return "0";
        return "-1";
    }

    /// Sends a broadcast to AlarmServiceBroadcastReceiver.
    public static void callAlarmService() {
        // Reaches the receiver through ApplicationBase's context, so callers need no Context of
        // their own.
        ApplicationBase.LogThis("Calling AlarmServiceBroadcastReceiver");
        // Uses an explicit intent that names the receiver class; the null permission argument
        // means receivers need no permission.
        Intent mAlarmServiceIntent = new Intent(ApplicationBase.getContext(), AlarmServiceBroadcastReceiver.class);
        ApplicationBase.getContext().sendBroadcast(mAlarmServiceIntent, null);
    }

    /**
     * Starts from the current moment with the alarm's hour and minute and zeroes the seconds. For
     * example, at Wed 08:30:20 an 08:30 alarm gives 08:30:00, which is already past, so it moves
     * to Thursday before the repeat offset is added.
     */
    public Calendar getNextAlarmTime() {
        mAlarmCalendar = Calendar.getInstance();
        mAlarmCalendar.set(Calendar.HOUR_OF_DAY, mAlarmHours);
        mAlarmCalendar.set(Calendar.MINUTE, mAlarmMins);
        mAlarmCalendar.set(Calendar.SECOND, 0);

        /// If set time is before now, start from tomorrow.
        if (mAlarmCalendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis())
        {
            mAlarmCalendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        // The repeat offset is measured from the day after any rollover. From Thursday with only
        // Monday set, addDaysToToday returns 4.
        mAlarmCalendar.add(Calendar.DAY_OF_MONTH, addDaysToToday(mAlarmCalendar));
        // A fixed date overrides the day from the repeat logic but keeps the hour and minute. It
        // is not compared with now, so a past date yields a past time.
        if(mAlarmDay != 0)
        {
            mAlarmCalendar.set(Calendar.DAY_OF_MONTH, mAlarmDay);
            mAlarmCalendar.set(Calendar.MONTH, mAlarmMonth);
            mAlarmCalendar.set(Calendar.YEAR, mAlarmYear);
        }
        return mAlarmCalendar;
    }

    /**
     * Shortens names of four or more characters to their first three, for example "Monday" to
     * "Mon"; names of three characters or fewer are returned whole.
     */
    private String GetDay(String s) {
        if(s.length()>=4)
            return s.substring(0,3);
        return s;
    }

    
    
    
    
    /**
     * All seven flags give the "everyday" string. Otherwise it builds a list of three-letter
     * names, with Sunday first when the default locale's country matches the US country code and
     * Monday first for any other country. A short list is then rebuilt with full names, and no
     * flags give the one-time string.
     */
    public String getRepeatDaysString() {
        
        final StringBuilder daysOfWeekStr = new StringBuilder();
        
        if(mAlarmRepeatMon && mAlarmRepeatTue && mAlarmRepeatWed && mAlarmRepeatThu && mAlarmRepeatFri && mAlarmRepeatSat && mAlarmRepeatSun)
        {
            daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.alarm_everyday));
        }
        else
        {
            // Compares three-letter ISO country codes; matches treats the US code as a regular
            // expression, which for plain letters acts as an equality test.
            if (Locale.getDefault().getISO3Country().matches(Locale.US.getISO3Country()))
            {
                if (mAlarmRepeatSun) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_sunday)) + ", ");
                }
                if (mAlarmRepeatMon) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_monday)) + ", ");
                }
                if (mAlarmRepeatTue) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_tuesday)) + ", ");
                }
                if (mAlarmRepeatWed) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_wednesday)) + ", ");
                }
                if (mAlarmRepeatThu) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_thursday)) + ", ");
                }
                if (mAlarmRepeatFri) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_friday)) + ", ");
                }
                if (mAlarmRepeatSat) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_saturday)) + ", ");
                }
            }
            else
            {
                if (mAlarmRepeatMon) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_monday)) + ", ");
                }
                if (mAlarmRepeatTue) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_tuesday)) + ", ");
                }
                if (mAlarmRepeatWed) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_wednesday)) + ", ");
                }
                if (mAlarmRepeatThu) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_thursday)) + ", ");
                }
                if (mAlarmRepeatFri) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_friday)) + ", ");
                }
                if (mAlarmRepeatSat) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_saturday)) + ", ");
                }
                if (mAlarmRepeatSun) {
                    daysOfWeekStr.append(GetDay(ApplicationBase.getContext().getString(R.string.day_sunday)) + ", ");
                }
            }

            // The length minus the trailing ", " tests how long the short list is. With
            // three-letter names, one day ("Mon") gives 3 and two days ("Mon, Wed") give 8, so
            // both are rebuilt with full names, while three days give 13 and stay short.
            if(daysOfWeekStr.length() > 0 && daysOfWeekStr.length() - 2 < 9)
            {
                /// short list: use full day names
                daysOfWeekStr.setLength(0);
                // The full-name rebuild always lists Monday first, whatever order the locale check
                // chose above.
                if(mAlarmRepeatMon)
                {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_monday) + ", ");
                }
                if (mAlarmRepeatTue) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_tuesday)  + ", ");
                }
                if (mAlarmRepeatWed) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_wednesday)  + ", ");
                }
                if (mAlarmRepeatThu) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_thursday)  + ", ");
                }
                if (mAlarmRepeatFri) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_friday) + ", ");
                }
                if (mAlarmRepeatSat) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_saturday) + ", ");
                }
                if (mAlarmRepeatSun) {
                    daysOfWeekStr.append(ApplicationBase.getContext().getString(R.string.day_sunday) + ", ");
                }
            }
            /// remove ", " from last
            if(daysOfWeekStr.length() > 0) {
                // Cuts the two characters of the last ", " separator.
                return daysOfWeekStr.substring(0,
                        daysOfWeekStr.length() - 2);
            }
            else
            {
                return ApplicationBase.getContext().getString(R.string.alarm_onetime);
            }
        }
        // Only the "everyday" branch reaches this return.
        return daysOfWeekStr.toString();
    }
    /**
     * No range check is done; getNextAlarmTime passes the value to Calendar.set, and a default
     * lenient Calendar rolls out-of-range values into the next field.
     */
    public void setAlarmHours(int mAlarmHours)
    {
        this.mAlarmHours = mAlarmHours;
    }
    public void setAlarmMins(int mAlarmMins)
    {
        this.mAlarmMins = mAlarmMins;
    }

    /**
     * Any nonzero value turns on the fixed-date override in getNextAlarmTime.
     */
    public void setAlarmDay(int mAlarmDay)
    {
        this.mAlarmDay = mAlarmDay;
    }
    public void setAlarmMonth(int mAlarmMonth)
    {
        this.mAlarmMonth = mAlarmMonth;
    }
    public void setAlarmYear(int mAlarmYear)
    {
        this.mAlarmYear = mAlarmYear;
    }

    public int getAlarmHours() {
        return this.mAlarmHours;
    }

    public int getAlarmMins() {
        return this.mAlarmMins;
    }

    public int getAlarmDay() {
        return this.mAlarmDay;
    }
    public int getAlarmMonth() {
        return this.mAlarmMonth;
    }

    public int getAlarmYear() {
        return this.mAlarmYear;
    }
    
    /**
     * Neither getNextAlarmTime nor the message builders read this flag.
     */
    public Boolean getAlarmActive() {
        return mAlarmActive;
    }

    public void setAlarmActive(Boolean mAlarmActive) {
        this.mAlarmActive = mAlarmActive;
    }

    public Boolean getAlarmRepeatMon() {
        return mAlarmRepeatMon;
    }

    public void setAlarmRepeatMon(Boolean mAlarmRepeatMon) {
        this.mAlarmRepeatMon = mAlarmRepeatMon;
    }

    public Boolean getAlarmRepeatTue() {
        return mAlarmRepeatTue;
    }

    public void setAlarmRepeatTue(Boolean mAlarmRepeatTue) {
        this.mAlarmRepeatTue = mAlarmRepeatTue;
    }

    public Boolean getAlarmRepeatWed() {
        return mAlarmRepeatWed;
    }


    /**
     * Returns null until setHoldDimiss has been called, since the field has no initial value.
     */
    public Boolean getHoldDimiss() {
        return mHoldDismiss;
    }

    public void setHoldDimiss(Boolean mHoldDismiss) {
        this.mHoldDismiss = mHoldDismiss;
    }

    public void setAlarmRepeatWed(Boolean mAlarmRepeatWed) {
        this.mAlarmRepeatWed = mAlarmRepeatWed;
    }

    public Boolean getAlarmRepeatThu() {
        return mAlarmRepeatThu;
    }

    public void setAlarmRepeatThu(Boolean mAlarmRepeatThu) {
        this.mAlarmRepeatThu = mAlarmRepeatThu;
    }

    public Boolean getAlarmRepeatFri() {
        return mAlarmRepeatFri;
    }

    public void setAlarmRepeatFri(Boolean mAlarmRepeatFri) {
        this.mAlarmRepeatFri = mAlarmRepeatFri;
    }

    public Boolean getAlarmRepeatSat() {
        return this.mAlarmRepeatSat;
    }

    public void setAlarmRepeatSat(Boolean mAlarmRepeatSat) {
        this.mAlarmRepeatSat = mAlarmRepeatSat;
    }

    public void setAlarmRepeatSun(Boolean mAlarmRepeatSun) {
        this.mAlarmRepeatSun = mAlarmRepeatSun;
    }

    public Boolean getAlarmRepeatSun() {
        return mAlarmRepeatSun;
    }

    /**
     * Returns how many days lie between the weekday of c and the nearest set repeat day, counting
     * c's own weekday as 0. With no flags set it returns 0, so a one-time alarm stays on the date
     * already computed.
     */
    private int addDaysToToday(Calendar c) {
        /// Alarm is not repeating, return 0 to add 0 days;
        if(!(mAlarmRepeatFri || mAlarmRepeatMon || mAlarmRepeatSat || mAlarmRepeatSun ||
                mAlarmRepeatThu || mAlarmRepeatTue || mAlarmRepeatWed))
            return 0;

        final int today = c.get(Calendar.DAY_OF_WEEK);
        int offset, addition;
        // Calendar weekdays run from 1 (Sunday) to 7 (Saturday); addition wraps from 8 back to 1,
        // so the loop checks seven days in a row starting from today.
        for (offset = 0, addition = today; offset < 7; ++offset, ++addition)
        {
            if(addition > 7) addition = 1;
            if(isSet(addition)){
                return offset;
            }
        }
        return offset;
    }

    /**
     * Maps a Calendar weekday constant to its repeat flag; any value outside 1 to 7 gives false.
     */
    private Boolean isSet(int day) {
        Boolean rval = false;
        switch (day) {
            case Calendar.SUNDAY:
                rval = mAlarmRepeatSun;
                break;
            case Calendar.MONDAY:
                rval = mAlarmRepeatMon;
                break;
            case Calendar.TUESDAY:
                rval = mAlarmRepeatTue;
                break;
            case Calendar.WEDNESDAY:
                rval = mAlarmRepeatWed;
                break;
            case Calendar.THURSDAY:
                rval = mAlarmRepeatThu;
                break;
            case Calendar.FRIDAY:
                rval = mAlarmRepeatFri;
                break;
            case Calendar.SATURDAY:
                rval = mAlarmRepeatSat;
                break;
        }
        return rval;
    }

    /**
     * Sets the hour and minute together, the same as calling setAlarmHours and setAlarmMins.
     */
    public void setAlarmTime(int mAlarmHours, int mAlarmMins)
    {
        this.mAlarmHours = mAlarmHours;
        this.mAlarmMins = mAlarmMins;
    }

    /**
     * Passing 0 as the day switches off the fixed-date override; the month stays zero-based.
     */
    public void setAlarmDate(int mAlarmDay, int mAlarmMonth, int mAlarmYear)
    {
        this.mAlarmDay = mAlarmDay;
        this.mAlarmMonth = mAlarmMonth;
        this.mAlarmYear = mAlarmYear;
    }

    public String getAlarmPresetTonePath()
    {
        return this.mAlarmPresetTonePath;
    }
    
    public String getAlarmCustomTonePath()
    {
        return this.mAlarmCustomTonePath;
    }
    
    public String getAlarmCustomToneName()
    {
        return this.mAlarmCustomToneName;
    }

    public void setAlarmPresetTonePath(String mAlarmPresetTonePath)
    {
        this.mAlarmPresetTonePath = mAlarmPresetTonePath;
    }
    /**
     * getAlarmToneValue only checks this path for emptiness and reports "0" instead of the path
     * itself.
     */
    public void setAlarmCustomTonePath(String mAlarmCustomTonePath)
    {
        this.mAlarmCustomTonePath = mAlarmCustomTonePath;
    }
    public void setAlarmCustomToneName(String mAlarmCustomToneName)
    {
        this.mAlarmCustomToneName = mAlarmCustomToneName;
    }


    public Boolean getVibrate()
    {
        return mVibrate;
    }
    public void setVibrate(Boolean mVibrate)
    {
        this.mVibrate = mVibrate;
    }

    public Boolean getAlarmSnoozeShake()
    {
        return mSnoozeShake;
    }
    public void setAlarmSnoozeShake(Boolean mSnoozeShake)
    {
        this.mSnoozeShake = mSnoozeShake;
    }
    
    public Boolean getAlarmRisingVolume()
    {
        return mRisingVolume;
    }
    public void setAlarmRisingVolume(Boolean mRisingVolume)
    {
        this.mRisingVolume = mRisingVolume;
    }

    public String getAlarmName()
    {
        return alarmName;
    }
    public void setAlarmName(String mAlarmName)
    {
        this.alarmName = mAlarmName;
    }

    public int getId()
    {
        return mId;
    }
    public void setId(int mId)
    {
        this.mId = mId;
    }

    public int getSnoozeDuration()
    {
        return mSnoozeDuration;
    }
    public void setSnoozeDuration(int mSnoozeDuration)
    {
        this.mSnoozeDuration = mSnoozeDuration;
    }
    /**
     * Defaults to -1 unless setSnoozeTimes changes it.
     */
    public int getSnoozeTimes()
    {
        return mSnoozeTimes;
    }
    public int getSnoozedTimes()
    {
        return mSnoozedTimes;
    }
    public void setSnoozeTimes(int mSnoozeTimes)
    {
        this.mSnoozeTimes = mSnoozeTimes;
    }
    public void setSnoozedTimes(int mSnoozedTimes)
    {
        this.mSnoozedTimes = mSnoozedTimes;
    }
    
    /**
     * Defaults to 100 unless setMaxVolume changes it.
     */
    public int getMaxVolume()
    {
        return mMaxVolume;
    }

    public void setMaxVolume(int mMaxVolume)
    {
        this.mMaxVolume = mMaxVolume;
    }

}
