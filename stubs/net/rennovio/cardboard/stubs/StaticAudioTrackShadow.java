/*
 * Stand-in for the device's audio output under Robolectric, whose AudioTrack gets no audio session
 * and drops short[] writes, so a static track never gets its data and play() throws. The output
 * gives each new track a session of its own and takes the samples written.
 */
package net.rennovio.cardboard.stubs;

import android.media.AudioTrack;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

@Implements(AudioTrack.class)
public class StaticAudioTrackShadow extends ShadowAudioTrack {
    private static int lastSessionId;

    @Implementation
    @Override
    protected int native_setup(Object audioTrack, Object attributes, int[] sampleRate, int channelMask, int channelIndexMask,
            int audioFormat, int buffSizeInBytes, int mode, int[] sessionId, Parcel attributionSource, long nativeAudioTrack,
            boolean offload, int encapsulationMode, Object tunerConfiguration, String opPackageName) {
        int result = super.native_setup(audioTrack, attributes, sampleRate, channelMask, channelIndexMask, audioFormat,
                buffSizeInBytes, mode, sessionId, attributionSource, nativeAudioTrack, offload, encapsulationMode,
                tunerConfiguration, opPackageName);
        if (sessionId[0] == 0) {
            sessionId[0] = ++lastSessionId;
        }
        return result;
    }

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        return sizeInShorts;
    }
}
