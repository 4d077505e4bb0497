/*
 * Receives SCO audio state broadcasts and stores the latest state in a static field shared by all
 * instances, readable without a receiver reference.
 */
package com.rennovio.androidjava;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;

public class vTimeBluetoothSCOReceiver  extends BroadcastReceiver {
    /**
     * Holds 0 until a broadcast with the state extra arrives; intents without it leave the value
     * unchanged.
     */
    public static int BLUETOOTH_SCO_STATE;
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("vTime", "Received Bluetooth SCO Broadcast");
        if(intent.hasExtra(AudioManager.EXTRA_SCO_AUDIO_STATE)) {
            int sco = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, 0);
            if(sco==AudioManager.SCO_AUDIO_STATE_CONNECTED) {
                Log.d("vTime", "Bluetooth SCO connected!");
            }
            BLUETOOTH_SCO_STATE = sco;
        }
    }
}
