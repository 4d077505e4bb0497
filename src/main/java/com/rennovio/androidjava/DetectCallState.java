package com.rennovio.androidjava;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Turns telephony call states into a single boolean. When no callback is set, state changes are
 * dropped.
 */
public class DetectCallState  extends PhoneStateListener {

    public interface CallStateCallback {

        public void onCallStateChanged(boolean incall);

    }

    CallStateCallback callStateCallback = null;

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        if (callStateCallback != null){
            // Reports true only while the phone is ringing
            callStateCallback.onCallStateChanged(state == TelephonyManager.CALL_STATE_RINGING);
        }
    }

    public void setCallback(CallStateCallback callback) {
        callStateCallback = callback;
    }
}
