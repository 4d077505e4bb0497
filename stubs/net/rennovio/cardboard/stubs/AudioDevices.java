/*
 * Stand-in for the audio devices that a phone reports: its built-in microphone and speaker, and a
 * wired, USB or Bluetooth headset, each with a product name, channel counts, encodings and sample
 * rates. Robolectric's AudioDeviceInfoBuilder names none of them and reports no such arrays. The
 * host hands them to ShadowAudioManager's input and output lists.
 */
package net.rennovio.cardboard.stubs;

import android.media.AudioDeviceInfo;
import android.media.AudioGain;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class AudioDevices {
    private static int lastId;

    private AudioDevices() {
    }

    public static AudioDeviceInfo input(String name, int type, int[] channelCounts, int[] encodings, int[] sampleRates) {
        return device(name, AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type), channelCounts, encodings, sampleRates);
    }

    public static AudioDeviceInfo output(String name, int type, int[] channelCounts, int[] encodings, int[] sampleRates) {
        return device(name, AudioDeviceInfo.convertDeviceTypeToInternalDevice(type), channelCounts, encodings, sampleRates);
    }

    private static AudioDeviceInfo device(String name, int internalType, int[] channelCounts, int[] encodings, int[] sampleRates) {
        // The device reports its channel counts as index masks: n channels are the lowest n bits.
        int[] channelIndexMasks = new int[channelCounts.length];
        for (int i = 0; i < channelCounts.length; i++) {
            channelIndexMasks[i] = (1 << channelCounts[i]) - 1;
        }
        try {
            Class<?> handleClass = Class.forName("android.media.AudioHandle");
            Object handle = ReflectionHelpers.callConstructor(handleClass, ClassParameter.from(int.class, ++lastId));
            Object port = ReflectionHelpers.callConstructor(Class.forName("android.media.AudioDevicePort"),
                    ClassParameter.from(handleClass, handle),
                    ClassParameter.from(String.class, name),
                    ClassParameter.from(int[].class, sampleRates),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, channelIndexMasks),
                    ClassParameter.from(int[].class, encodings),
                    ClassParameter.from(AudioGain[].class, new AudioGain[0]),
                    ClassParameter.from(int.class, internalType),
                    ClassParameter.from(String.class, ""),
                    ClassParameter.from(int[].class, new int[0]),
                    ClassParameter.from(int[].class, new int[0]));
            return ReflectionHelpers.callConstructor(AudioDeviceInfo.class, ClassParameter.from(port.getClass(), port));
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
