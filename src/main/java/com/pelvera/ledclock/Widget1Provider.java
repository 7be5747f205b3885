/*
 * Draws an LED-style clock home-screen widget by rendering every piece of text (time, unlit
 * segments, AM/PM, next alarm, date, weekday) as a bitmap in an asset font and pushing them to
 * each widget through RemoteViews. onReceive arms an inexact repeating alarm that broadcasts the
 * standard widget-update action about once a minute; when that broadcast arrives it looks up all
 * widget ids and calls onUpdate. onUpdate must run before updateAppWidget, because it fills the
 * static context, clock time, formatters and time string that updateAppWidget reads. The static
 * fields are shared by all instances and by WidgetConfigure.
 */
package com.pelvera.ledclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;

public class Widget1Provider extends AppWidgetProvider {
	
	static int day = 0;
	static SharedPreferences m_sharedPreferences;
	/**
	 * Set by onUpdate and read by the static updateAppWidget, which has no context parameter of
	 * its own.
	 */
	static Context mContext;
	static SimpleDateFormat timesdf;
	static SimpleDateFormat datesdf;
	/**
	 * Equal to the system update action, so alarm broadcasts and system update broadcasts both
	 * take the update branch of onReceive.
	 */
	public static String MY_WIDGET_UPDATE = AppWidgetManager.ACTION_APPWIDGET_UPDATE;
	/**
	 * One shared clock snapshot, refreshed in onUpdate, so the time, date, AM/PM and weekday drawn
	 * for one update all agree.
	 */
	private static Time mTime = new Time();
	/**
	 * Upper-case weekday abbreviations; they stay empty until onEnabled or onUpdate fills them.
	 */
	private static String mon = "";
	private static String tue = "";
	private static String wed = "";
	private static String thu = "";
	private static String fri = "";
	private static String sat = "";
	private static String sun = "";
	private static String timeString = "";
	private static String dateString = "";
	
	AlarmManager myAlarmManager;
	PendingIntent myPendingIntent;

	@Override 
    public void onEnabled(Context context) {
		
		// onEnabled only fires when the first widget is added, so onUpdate refills these if the
		// statics start out empty.
		mon = GetDay(context.getString(R.string.day_monday));
		tue = GetDay(context.getString(R.string.day_tuesday));
		wed = GetDay(context.getString(R.string.day_wednesday));
		thu = GetDay(context.getString(R.string.day_thursday));
		fri = GetDay(context.getString(R.string.day_friday));
		sat = GetDay(context.getString(R.string.day_saturday));
		sun = GetDay(context.getString(R.string.day_sunday));
    } 
	
	
	@Override
	public void onReceive(Context context, Intent intent){
	    super.onReceive(context, intent);
	    myAlarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    // The alarm intent carries no widget ids, so they are fetched here for every widget of
	    // this provider.
	    if(MY_WIDGET_UPDATE.equals(intent.getAction())) {
	    	Log.w("Digital Clock Widget", "Update Widget");
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), Widget1Provider.class.getName());
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
			onUpdate(context, appWidgetManager, appWidgetIds);
	    	}
	    else {
	    	// Every other broadcast re-arms the repeating alarm; the disabled broadcast, sent when the
	    	// last widget is removed, only cancels it.
	    	Intent i = new Intent(MY_WIDGET_UPDATE);
	    	Log.w("Digital Clock Widget", "Prepare alarm service to trigger widget");			
	    	// The same request code and action each time make getBroadcast return the
	    	// PendingIntent matching the earlier one, so cancel below removes the previous alarm
	    	// before it is re-armed.
	    	myPendingIntent = PendingIntent.getBroadcast(context, 2711638, i, 0 );
	    	
	    	myAlarmManager.cancel(myPendingIntent);
	    	// Trigger a widget update roughly every minute, until the last widget is removed
	    	if (!AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(intent.getAction())) {
	    		// RTC does not wake the device, and inexact repeating lets the system batch the
	    		// alarm, so updates can arrive late or pause while the screen is asleep.
	    		myAlarmManager.setInexactRepeating(AlarmManager.RTC,System.currentTimeMillis(),60000L, myPendingIntent);
	    	}
	    }
	}
	
	
	@Override
	  public void onDeleted(Context context, int[] appWidgetIds) {
	    super.onDeleted(context, appWidgetIds);
	    Log.w("Digital Clock Widget","On Deleted");
	  }
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

	super.onUpdate(context, appWidgetManager, appWidgetIds);
    // Must be stored before updateAppWidget runs, since that method reads it.
    mContext = context;
    
    //Set the time
    mTime.setToNow();
    
    // Static fields start blank again whenever the class is loaded without onEnabled having run.
    if(mon == ""){
    	ApplicationBase.LogThis("Widget: Days of week are blank");
    	mon = GetDay(context.getString(R.string.day_monday));
    	tue = GetDay(context.getString(R.string.day_tuesday));
    	wed = GetDay(context.getString(R.string.day_wednesday));
    	thu = GetDay(context.getString(R.string.day_thursday));
    	fri = GetDay(context.getString(R.string.day_friday));
    	sat = GetDay(context.getString(R.string.day_saturday));
    	sun = GetDay(context.getString(R.string.day_sunday));
	}

    //Set the clock format - 24h or 12 h
    if (ApplicationBase.getDisplay24Hours())
		timesdf = new SimpleDateFormat("HH:mm");
	else
		timesdf = new SimpleDateFormat("hh:mm");
    // Two spaces between day and month, for example "05  Mar".
    datesdf = new SimpleDateFormat("dd  MMM");
    // Formatted once, before the loop, so every widget shows the same minute; "hh:mm" gives 01 to
    // 12 with no AM/PM marker, which is drawn separately.
    timeString = timesdf.format(mTime.toMillis(true));
    
    // Perform this loop procedure for each App Widget that belongs to this provider
    final int N = appWidgetIds.length;
    for (int i=0; i<N; i++) {
         int appWidgetId = appWidgetIds[i];
         updateAppWidget(appWidgetManager, appWidgetId);
         
         
         }
	}
	
	
	public static Bitmap getFontBitmap(Context context, String text, int color, float pixels,int alpha,String font){
        int pix = Widget1Provider.convertDiptoPix(context, pixels);
        // Height is pix * 4/3, leaving a third of the text size below the baseline for descenders;
        // for 64dp at density 1.5, pix is 96, height 128 and padding 10 (96/9 truncated).
        int correctheight = (int)(pix/.75);
        int padding = pix/9;
        Paint paint = new Paint();
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), font);
        paint.setAntiAlias(true);
        paint.setTypeface(typeface);
        paint.setColor(color);
        paint.setTextSize(pix);
        paint.setAlpha(alpha);
        // Measured text width plus padding on both sides, truncated to whole pixels.
        int textWidth = (int) (padding + paint.measureText(text)+padding); // round
        Bitmap myBitmap = Bitmap.createBitmap(textWidth, correctheight, Bitmap.Config.ARGB_4444);
        Canvas myCanvas = new Canvas(myBitmap);
        float xOriginal = padding;
        // The baseline sits at pix, so glyphs fill the top three quarters of the bitmap.
        float yOriginal = pix;
        myCanvas.drawText(text, xOriginal, yOriginal, paint);
        return myBitmap;  
    }
	
	
   public static int convertDiptoPix(Context context, float dip){
	    // Truncates toward zero, so 16dp at density 1.33 gives 21 pixels, not 21.3.
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
    }
	
   private static String GetDay(String day){
	   	// "Monday" becomes "MON"; a string of one to three characters is upper-cased whole, and an
	   	// empty string stays empty.
	   	if(day.length() < 4)
	   		return day.toUpperCase();
	   	
	   return day.substring(0,3).toUpperCase();
   }
   
   
   public static void updateAppWidget(AppWidgetManager appWidgetManager, int appWidgetId) {
       
	   // Reloaded on every call, so colour changes from WidgetConfigure take effect on the next
	   // draw.
	   m_sharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
	   RemoteViews updateViews = new RemoteViews(mContext.getPackageName(), R.layout.widget1);
	   
	   //Click intents
	   //TODO: Use different request codes for the pendings
	   Intent active = new Intent(mContext, ClockDisplay.class); 
	   // Both intents share a request code but name different activities, so they still yield two
	   // separate PendingIntents.
	   PendingIntent actionPending = PendingIntent.getActivity(mContext, 2711639, active, 0); 
	   updateViews.setOnClickPendingIntent(R.id.widget1time, actionPending); 
	   
	   Intent active2 = new Intent(mContext, AlarmList.class); 
	   actionPending = PendingIntent.getActivity(mContext, 2711639, active2, 0); 
	   updateViews.setOnClickPendingIntent(R.id.widgetbell, actionPending);
	   
	   //set the image of the bell
	   Alarm upcoming = AlarmService.getNext();
 	  // Lit bell with the next alarm time in full opacity, formatted with the same 12 or 24 hour
 	  // pattern as the clock.
 	  if (upcoming != null){
 		  long nextalarm = upcoming.getNextAlarmTime().getTimeInMillis();
 		  updateViews.setImageViewResource(R.id.widgetbell, R.drawable.pl_led_on);
 		  updateViews.setImageViewBitmap(R.id.widgetalarm, Widget1Provider.getFontBitmap(mContext,timesdf.format(nextalarm),
 					m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
 					,16,255,"Roboto-Medium.ttf"));
 	  }
 	  else{
 		 updateViews.setImageViewResource(R.id.widgetbell, R.drawable.pl_led_off);
 		 // With no alarm, a dim placeholder at alpha 40 shows the segment shapes, like the unlit
 		 // digits behind the clock.
 		 updateViews.setImageViewBitmap(R.id.widgetalarm, Widget1Provider.getFontBitmap(mContext,"88:88AM",
	 					m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
	 					,16,40,"Roboto-Medium.ttf"));
 		  
 	  }
 	 
 	 
 	 //Set background colour of time 
     if (ApplicationBase.GetMetaDataBoolean("ALLOW_UNLIT_SEGMENTS")){
	 // Dim "88:88" at alpha 40 is drawn in the background image view so every segment appears
	 // faintly; the lit time in the next call uses the same font and size.
	 updateViews.setImageViewBitmap(R.id.widget1timeback, Widget1Provider.getFontBitmap(mContext,"88:88",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,64,40,"four.ttf"));
     }
	//Set foreground colour of time.	
	updateViews.setImageViewBitmap(R.id.widget1time, Widget1Provider.getFontBitmap(mContext,timeString,
			m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
			,64,255,"four.ttf"));
	// Taken from the same snapshot as the time, so date and time always agree.
	dateString = datesdf.format(mTime.toMillis(true));
	
	//Set am/pm strings
   if(!ApplicationBase.getDisplay24Hours()){
	// Time.hour runs 0 to 23, so 13:05 lights PM at alpha 255 and dims AM to 40, and 00:30 lights
	// AM.
	if(mTime.hour >=12){
		updateViews.setImageViewBitmap(R.id.widgetam, Widget1Provider.getFontBitmap(mContext,"AM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,14,40,"Roboto-Medium.ttf"));
		updateViews.setImageViewBitmap(R.id.widgetpm, Widget1Provider.getFontBitmap(mContext,"PM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,14,255,"Roboto-Medium.ttf"));
	}
	else{
		updateViews.setImageViewBitmap(R.id.widgetam, Widget1Provider.getFontBitmap(mContext,"AM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,14,255,"Roboto-Medium.ttf"));
		updateViews.setImageViewBitmap(R.id.widgetpm, Widget1Provider.getFontBitmap(mContext,"PM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,14,40,"Roboto-Medium.ttf"));
	    
	}
	}
   else{
	   // In 24-hour mode both markers are drawn dim, at size 16 rather than 14.
	   updateViews.setImageViewBitmap(R.id.widgetam, Widget1Provider.getFontBitmap(mContext,"AM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,40,"Roboto-Medium.ttf"));
		updateViews.setImageViewBitmap(R.id.widgetpm, Widget1Provider.getFontBitmap(mContext,"PM",
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetTimeColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,40,"Roboto-Medium.ttf"));
   }
	
	// Bitmap text view colour
	updateViews.setImageViewBitmap(R.id.widgetdate, Widget1Provider.getFontBitmap(mContext,dateString,
			m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
			,16,255,"Roboto-Medium.ttf"));
	
	// Time.weekDay counts Sunday as 0 through Saturday as 6, matching each branch to its
	// abbreviation.
	if(mTime.weekDay == 1){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,mon,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 2){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,tue,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 3){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,wed,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 4){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,thu,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 5){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,fri,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 6){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,sat,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	else if(mTime.weekDay == 0){
		updateViews.setImageViewBitmap(R.id.widgetday, Widget1Provider.getFontBitmap(mContext,sun,
				m_sharedPreferences.getInt(mContext.getString(R.string.prefkey_widgetDateColour), mContext.getResources().getColor(R.color.DisplayDefault))
				,16,255,"Roboto-Medium.ttf"));
	}
	
	
	//Last line of method
	appWidgetManager.updateAppWidget(appWidgetId, updateViews);
}

	
}
