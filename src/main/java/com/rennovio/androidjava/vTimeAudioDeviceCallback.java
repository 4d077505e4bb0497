/*
 * Relays platform audio device add and remove events to a vTimeAudioDeviceChanged proxy without
 * passing device details; only added devices are logged, by product name and type code.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.util.Log;

public class vTimeAudioDeviceCallback extends AudioDeviceCallback {
    private vTimeAudioDeviceChanged proxy;

    public vTimeAudioDeviceCallback(vTimeAudioDeviceChanged proxy) {
        this.proxy = proxy;
    }

    @Override
    public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
        super.onAudioDevicesAdded(addedDevices);
        printDeviceList(addedDevices);
        // The proxy is called after logging and gets no arguments, so it must query devices
        // itself.
        proxy.onAudioDevicesAdded();
    }

    @Override
    public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
        super.onAudioDevicesRemoved(removedDevices);
        proxy.onAudioDevicesRemoved();
    }

    private void printDeviceList(AudioDeviceInfo[] deviceList) {
        for (int i = 0; i < deviceList.length; i++) {
            Log.d("vTime", deviceList[i].getProductName().toString() + ": " + deviceList[i].getType());
        }
    }
}
