/*
 * Logs the routed device's product name whenever the routing of any AudioRouting source changes,
 * or logs that none is reported. It is limited to API level N and above, where the AudioRouting
 * interface exists.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceInfo;
import android.media.AudioRouting;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

/**
 * Listener for AudioRouting routing change
 */
@RequiresApi(api = Build.VERSION_CODES.N)
public class AudioRoutingChangeListener extends vTimeAudioRoutingChangeListener implements AudioRouting.OnRoutingChangedListener  {

    @Override
    public void onRoutingChanged(AudioRouting audioRouting) {
        // The routed device can be null, for example while the source is not actively routed, so
        // the name is read only after the null check.
        AudioDeviceInfo routedDevice = audioRouting.getRoutedDevice();
        if (routedDevice != null) {
            Log.d("vTime", "Routing changed - device: " + routedDevice.getProductName());
        } else {
            Log.d("vTime", "Routing changed - device is null");
        }
    }

}
