/*
 * Configuration screen shown when a clock widget is placed: it displays the widget preference
 * screen and, on Save, redraws that widget and returns its id. The result is set to cancelled
 * first, so leaving the screen any other way reports cancellation for the new widget.
 */
package com.pelvera.ledclock;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;

public class WidgetConfigure extends PreferenceActivity {
	
	Button saveButton;
	int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences_widget);
		setContentView(R.layout.widget_preferences);
        // Stays cancelled unless SendChanges replaces it, for example when the user presses Back.
        setResult(RESULT_CANCELED);
        
        saveButton = (Button)findViewById(R.id.widgetSave);
        saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SendChanges();
			}
		});
        
        // Find the widget id from the intent. 
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt( AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        
        // Without a valid widget id there is nothing to configure, so the screen closes.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) 
            finish();
        
        
	}
	
	private void SendChanges(){
		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		// Relies on Widget1Provider's static context, formatters and time, which an earlier
		// onUpdate has filled.
		Widget1Provider.updateAppWidget(appWidgetManager, mAppWidgetId);
		
		// Make sure we pass back the original appWidgetId
        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        setResult(RESULT_OK, resultValue);
        finish();
	}

}
