/*
 * Two no-argument hooks fired when audio devices are added or removed.
 */
package com.rennovio.androidjava;

public interface vTimeAudioDeviceChanged {
    void onAudioDevicesAdded();

    void onAudioDevicesRemoved();
}
