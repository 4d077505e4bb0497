/*
 * Stand-in for the device's microphone under Robolectric, whose AudioRecord is never routed to a
 * device and reads nothing. It replaces Robolectric's ShadowAudioRecord, which is final: a record
 * starts, is routed to its preferred device or else to the first input, reads in order the float
 * samples that the host sets, and hears of a route change that the host makes.
 */
package net.rennovio.cardboard.stubs;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioRecord;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(AudioRecord.class)
public class MicrophoneShadow {
    private static float[] heard = new float[0];
    private static int position;
    private static AudioRecord started;
    private static AudioDeviceInfo route;

    @RealObject
    private AudioRecord realRecord;

    /** What the microphone hears from now on, read in order. */
    public static void setSamples(float... samples) {
        heard = samples;
        position = 0;
    }

    /** The device moves the last started record to another input, and tells its listeners. */
    public static void routeTo(AudioDeviceInfo device) {
        route = device;
        ReflectionHelpers.callInstanceMethod(started, "broadcastRoutingChange");
    }

    @Resetter
    public static void reset() {
        setSamples();
        started = null;
        route = null;
    }

    @Implementation
    protected int native_start(int syncEvent, int sessionId) {
        started = realRecord;
        return AudioRecord.SUCCESS;
    }

    @Implementation
    protected boolean native_setInputDevice(int deviceId) {
        return true;
    }

    @Implementation
    protected int native_read_in_float_array(float[] audioData, int offsetInFloats, int sizeInFloats, boolean isBlocking) {
        int count = Math.min(sizeInFloats, heard.length - position);
        System.arraycopy(heard, position, audioData, offsetInFloats, count);
        position += count;
        return count;
    }

    @Implementation
    protected AudioDeviceInfo getRoutedDevice() {
        if (route != null && realRecord == started) return route;
        if (realRecord.getPreferredDevice() != null) return realRecord.getPreferredDevice();
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        AudioDeviceInfo[] inputs = audio.getDevices(AudioManager.GET_DEVICES_INPUTS);
        return inputs.length > 0 ? inputs[0] : null;
    }
}
