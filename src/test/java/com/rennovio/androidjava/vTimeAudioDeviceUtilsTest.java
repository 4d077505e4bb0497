/*
 * Runs vTimeAudioDeviceUtils over a Robolectric AudioManager set up as a phone with built-in, USB
 * and Bluetooth microphones and two outputs, a speaker and wired headphones. The tests check
 * lookups by kind, name and type, and the order of microphone lists. They also check that device
 * lists stay cached through later device changes, that changes reach the vTimeAudioDeviceChanged
 * listener, and that Bluetooth SCO can be started and stopped.
 */
package com.rennovio.androidjava;

import static android.media.AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_MIC;
import static android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER;
import static android.media.AudioDeviceInfo.TYPE_USB_HEADSET;
import static android.media.AudioDeviceInfo.TYPE_WIRED_HEADPHONES;
import static android.media.AudioManager.GET_DEVICES_INPUTS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.os.Looper;

import net.rennovio.cardboard.stubs.AudioDevices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class vTimeAudioDeviceUtilsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audio = shadowOf((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    private final List<String> changes = new ArrayList<>();
    /**
     * Kept so that tests can compare identity with what the utility returns.
     */
    private AudioDeviceInfo builtIn, usb, bluetooth;
    private vTimeAudioDeviceUtils utils;

    /**
     * Every input is mono, 48000 Hz float, so devices differ only by name and type.
     */
    private static AudioDeviceInfo input(String name, int type) {
        return AudioDevices.input(name, type, new int[]{1}, new int[]{AudioFormat.ENCODING_PCM_FLOAT}, new int[]{48000});
    }

    @Before
    public void phoneWithHeadsets() {
        usb = input("USB-C headset", TYPE_USB_HEADSET);
        builtIn = input("Built-in mic", TYPE_BUILTIN_MIC);
        bluetooth = input("BT headset", TYPE_BLUETOOTH_SCO);
        // The input order usb, built-in, bluetooth is the order the tests expect external
        // microphones to keep.
        audio.setInputDevices(Arrays.asList(usb, builtIn, bluetooth));
        audio.setOutputDevices(Arrays.asList(
                AudioDevices.output("Speaker", TYPE_BUILTIN_SPEAKER, new int[]{2}, new int[]{AudioFormat.ENCODING_PCM_16BIT}, new int[]{48000}),
                AudioDevices.output("Wired headphones", TYPE_WIRED_HEADPHONES, new int[]{2}, new int[]{AudioFormat.ENCODING_PCM_16BIT}, new int[]{48000})));
        utils = new vTimeAudioDeviceUtils(context, new vTimeAudioDeviceChanged() {
            public void onAudioDevicesAdded() {
                changes.add("added");
            }

            public void onAudioDevicesRemoved() {
                changes.add("removed");
            }
        });
        // Notifications caused by constructing the utility are run and then dropped, so each
        // test's changes list holds only its own events.
        shadowOf(Looper.getMainLooper()).idle();
        changes.clear();
    }

    @Test
    public void devicesAreFoundByKindNameAndType() {
        assertTrue(utils.HasHeadphones());
        // Built-in microphones are left out, and the external ones come back in input order.
        assertArrayEquals(new AudioDeviceInfo[]{usb, bluetooth}, utils.GetMicrophones());
        assertArrayEquals(new AudioDeviceInfo[]{builtIn}, utils.GetBuiltInMicrophone());
        assertTrue(utils.HasBuiltInMicrophone());
        assertSame(bluetooth, utils.GetBluetoothHeadset());
        assertSame(usb, utils.GetAudioDevice(GET_DEVICES_INPUTS, "USB-C headset", TYPE_USB_HEADSET));
        // A lookup needs both name and type to match: the right name with the wrong type gives
        // null.
        assertNull(utils.GetAudioDevice(GET_DEVICES_INPUTS, "USB-C headset", TYPE_BLUETOOTH_SCO));
        assertEquals(TYPE_BLUETOOTH_SCO, utils.GetAudioDeviceType("BT headset"));
        // Wired headphones is an output, so IsConnected looks beyond the inputs.
        assertTrue(utils.IsConnected("Wired headphones"));
        assertFalse(utils.IsConnected("Car kit"));
        assertTrue(utils.IsBluetoothHeadset("BT headset"));
        assertTrue(utils.IsUSB("USB-C headset"));
        assertFalse(utils.IsUSB("Car kit"));
        // RECORD_AUDIO is not granted in this setup.
        assertFalse(utils.HasRecordingPermission());
    }

    @Test
    public void builtInMicrophonesGoFirstOrLastAndExternalOnesKeepTheirOrder() {
        // true puts the built-in microphone first and false puts it last, while usb stays before
        // bluetooth in both.
        assertArrayEquals(new AudioDeviceInfo[]{builtIn, usb, bluetooth}, utils.GetAttachedAndBuiltInMicrophones(true));
        assertArrayEquals(new AudioDeviceInfo[]{usb, bluetooth, builtIn}, utils.GetAttachedAndBuiltInMicrophones(false));
    }

    @Test
    public void deviceListsAreCachedUntilClearedAndChangesReachTheProxy() {
        assertSame(bluetooth, utils.GetBluetoothHeadset());
        audio.removeInputDevice(bluetooth, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The device list is cached: the removal has already been delivered, yet bluetooth is
        // still returned until ClearDeviceInfoCache.
        assertSame(bluetooth, utils.GetBluetoothHeadset());
        utils.ClearDeviceInfoCache();
        assertNull(utils.GetBluetoothHeadset());

        audio.addInputDevice(bluetooth, true);
        shadowOf(Looper.getMainLooper()).idle();
        // The removal and the re-adding reach the listener in that order.
        assertEquals(Arrays.asList("removed", "added"), changes);
    }

    @Test
    public void bluetoothScoStartsStopsAndItsStateIsKept() {
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        utils.StartBluetooth();
        assertTrue(manager.isBluetoothScoOn());
        // A SCO state broadcast is expected to land in the static
        // vTimeBluetoothSCOReceiver.BLUETOOTH_SCO_STATE, which keeps it for any reader.
        context.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AudioManager.SCO_AUDIO_STATE_CONNECTED, vTimeBluetoothSCOReceiver.BLUETOOTH_SCO_STATE);
        utils.StopBluetooth();
        assertFalse(manager.isBluetoothScoOn());
        // Stopping is expected to leave both SCO and the speakerphone off.
        assertFalse(manager.isSpeakerphoneOn());
    }
}
