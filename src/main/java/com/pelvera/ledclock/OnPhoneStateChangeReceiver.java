/*
 * Handles phone-state broadcasts. When the phone is ringing and the notify-call setting allows it,
 * it sends a "CALLRECEIVE" ordered broadcast. Each broadcast also swaps in a new static call-state
 * listener that only writes state names to the debug log.
 */
package com.pelvera.ledclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class OnPhoneStateChangeReceiver extends BroadcastReceiver {

    /**
     * Set again on every onReceive; it is true only when the broadcast's state extra is the
     * ringing state.
     */
    private boolean notify;

    /**
     * The one logging listener, replaced on each broadcast so listeners do not pile up.
     */
    private static PhoneStateListener sListener;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ApplicationBase.LogThis("OnPhoneStateChangeBroadcastReceive: onReceive");

        //get the shared preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Only an incoming call (the phone ringing) is forwarded.
        notify = TelephonyManager.EXTRA_STATE_RINGING.equals(intent.getStringExtra(TelephonyManager.EXTRA_STATE));

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE stops callbacks to the previous listener before the field is pointed at the
        // new one.
        if (sListener != null) {
            tm.listen(sListener, PhoneStateListener.LISTEN_NONE);
        }
        tm.listen(sListener = new PhoneStateListener() {
            public void onCallStateChanged(int state, String incomingNumber) {
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        ApplicationBase.LogThis("IDLE");
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        ApplicationBase.LogThis("OFFHOOK");
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        ApplicationBase.LogThis("RINGING");
                        break;
                    default:
                        ApplicationBase.LogThis("Default: " + state);
                        break;
                }
            }
        }, PhoneStateListener.LISTEN_CALL_STATE);

        // The setting counts as on when it has never been saved. The result receiver is empty, so
        // the final result of the ordered broadcast is never read.
        if (notify) {
            if (prefs.getBoolean(context.getString(R.string.prefkey_notifyCall), true)) {
                Intent i = new Intent("CALLRECEIVE");
                context.sendOrderedBroadcast(i, null, new BroadcastReceiver() {
                                                 @Override
                                                 public void onReceive(Context context, Intent intent) {
                                                 }
                                             }
                        , null, 0, "", null);
            }
        }
    }
}
