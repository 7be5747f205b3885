/*
 * Asks the user to rate the app in the store after enough launches, and only in the daytime,
 * keeping its state in a private "apprater" preferences file. app_launched must run on each
 * launch: it stores the package name used later in the store link, counts the launch, and passes
 * its editor to showRateDialog so the dialog buttons write to the same file. Choosing yes or no
 * sets a flag that stops all later prompts, while "later" resets the count.
 */
package com.pelvera.ledclock;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.Calendar;

public class AppRater {
    /**
     * The count starts at 1 on the first launch, so the twelfth launch is the first one that can
     * show the prompt.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 12;

    /**
     * Filled by app_launched and read only when the user accepts the prompt, to build the store
     * link.
     */
    private static String APP_PNAME = null;

    public static void app_launched(final Context mContext) {
        SharedPreferences prefs = mContext.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        APP_PNAME = mContext.getPackageName();

        // Once the flag is set by the yes or no button, or by the rate entry in Preferences,
        // launches are no longer counted.
        if (prefs.getBoolean("dontshowagain7", false)) {
            return;
        }

        final SharedPreferences.Editor editor = prefs.edit();

        // Increment launch counter
        long launch_count = prefs.getLong("launch_count7", 0) + 1;
        editor.putLong("launch_count7", launch_count);

        // The prompt appears only when the hour is 10 through 23. Earlier launches still count but
        // are skipped. For example, a 15th launch at 08:30 shows nothing and a 16th at 11:00
        // prompts.
        if (Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 10 && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) <= 23) {
            if (launch_count >= (LAUNCHES_UNTIL_PROMPT)) {
                showRateDialog(mContext, editor);
            }
        }

        // Commits the new count now; the dialog stays open, so its buttons commit again later
        // through the same editor.
        editor.commit();
    }

    public static void showRateDialog(final Context mContext, final SharedPreferences.Editor editor) {
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(mContext);
        mBuilder.setTitle(R.string.rating_title);
        mBuilder.setMessage(R.string.rating_info);
        mBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                editor.putBoolean("dontshowagain7", true);
                editor.commit();
            }
        });
        mBuilder.setNeutralButton(R.string.rating_later, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Setting the count to 0 means another twelve launches are needed before the next
                // prompt.
                editor.putLong("launch_count7", 0);
                editor.commit();
            }
        });
        mBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME)));
                } catch (ActivityNotFoundException e) {
                    // No store app on this device.
                }
                editor.putBoolean("dontshowagain7", true);
                editor.commit();
            }
        });
        mBuilder.show();
    }
}
