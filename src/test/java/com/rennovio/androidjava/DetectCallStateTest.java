/*
 * Registers DetectCallState as a phone-state listener and checks the values its callback reports
 * as the call goes from ringing to off-hook to idle.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DetectCallStateTest {
    @Test
    public void ringingAndOffHookAreReportedAsInCall() {
        List<Boolean> reported = new ArrayList<>();
        DetectCallState detector = new DetectCallState();
        detector.setCallback(reported::add);
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        telephony.listen(detector, PhoneStateListener.LISTEN_CALL_STATE);
        // Registration can deliver the current state straight away, so that entry is cleared
        // before the state changes are made.
        reported.clear();

        ShadowTelephonyManager phone = shadowOf(telephony);
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Ringing and off-hook both count as being in a call, and idle reports false.
        assertEquals(Arrays.asList(true, true, false), reported);
    }
}
