/*
 * Logs the product name of the device an AudioRecord is routed to each time its routing changes,
 * or logs that no routed device is reported. The class plugs into AudioRecord's routing callback
 * and extends a shared routing-listener base.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceInfo;
import android.media.AudioRecord;
import android.util.Log;

/**
 * Listener for AudioRecord routing change
 */
public class AudioRecordRoutingChangeListener extends vTimeAudioRoutingChangeListener implements AudioRecord.OnRoutingChangedListener {



    @Override
    public void onRoutingChanged(AudioRecord audioRecord) {
        AudioDeviceInfo routedDevice = audioRecord.getRoutedDevice();
        if (routedDevice != null) {
            Log.d("vTime", "Routing changed - device " + routedDevice.getProductName());
        } else {
            Log.d("vTime", "Routing changed - device is null");
        }
    }

}
