/*
 * Passes each broadcast it receives on as an ordered "SMSRECEIVE" broadcast, unless the notify-SMS
 * setting is off. The setting counts as on when it has never been saved.
 */
package com.pelvera.ledclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class OnSMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ApplicationBase.LogThis("SMSBroadcastReceive: onReceive");

        //get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (prefs.getBoolean(context.getString(R.string.prefkey_notifySMS), true)) {
            Intent i = new Intent("SMSRECEIVE");
            // The attached result receiver does nothing, so the outcome of the ordered broadcast
            // is never read.
            context.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
                                             @Override
                                             public void onReceive(Context context, Intent intent) {
                                             }
                                         }
                    , null, 0, "", null);
        }
    }
}
