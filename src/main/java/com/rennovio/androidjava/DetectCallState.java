/*
 * Telephony call-state listener that reduces each state change to one boolean for a single
 * registered callback. Ringing and off-hook count as in a call, and idle counts as not in a call.
 * Events that arrive before setCallback are dropped.
 */
package com.rennovio.androidjava;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

public class DetectCallState  extends PhoneStateListener {

    public interface CallStateCallback {

        public void onCallStateChanged(boolean incall);

    }

    CallStateCallback callStateCallback = null;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (callStateCallback != null){
            // Reports true while the phone rings or a call is off-hook
            callStateCallback.onCallStateChanged(state != TelephonyManager.CALL_STATE_IDLE);
        }
    }

    public void setCallback(CallStateCallback callback) {
        callStateCallback = callback;
    }
}
