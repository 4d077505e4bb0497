/*
 * Records through vTimeAudioRecord, with MicrophoneShadow answering for AudioRecord. The
 * microphone plays back samples set per test, routes to the preferred device or else to the first
 * input, and can be moved to another input. The tests cover chunked reads, the wait for a route,
 * logging of route changes and the deprecated three-argument start.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;

import net.rennovio.cardboard.stubs.AudioDevices;
import net.rennovio.cardboard.stubs.MicrophoneShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class vTimeAudioRecordTest {
    private AudioDeviceInfo usb, builtIn;
    private final vTimeAudioRecord record = new vTimeAudioRecord();
    private final AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void phoneWithHeadset() {
        int[] mono = {1}, floats = {AudioFormat.ENCODING_PCM_FLOAT}, rates = {48000};
        builtIn = AudioDevices.input("Built-in mic", AudioDeviceInfo.TYPE_BUILTIN_MIC, mono, floats, rates);
        usb = AudioDevices.input("USB-C headset", AudioDeviceInfo.TYPE_USB_HEADSET, mono, floats, rates);
        shadowOf(audio).setInputDevices(Arrays.asList(builtIn, usb));
    }

    @Test
    public void recordsTheMicrophoneInChunksThatKeepTheirOwnSamples() {
        MicrophoneShadow.setSamples(1, 2, 3, 4, 5, 6, 7);
        record.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 3, usb);
        // HasAudioData is called twice to show that it does not use up a chunk.
        assertTrue(record.HasAudioData());
        assertTrue(record.HasAudioData());
        // Seven samples in chunks of 3 give two full chunks. The seventh sample never fills a
        // chunk, so the third GetAudioData returns null.
        assertArrayEquals(new float[]{1, 2, 3}, record.GetAudioData(), 0);
        assertArrayEquals(new float[]{4, 5, 6}, record.GetAudioData(), 0);
        assertNull(record.GetAudioData());

        // routeTo calls broadcastRoutingChange on the started record. Idling delivers it to the
        // routing listener, which is expected to log the new device under the tag vTime.
        MicrophoneShadow.routeTo(builtIn);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Routing changed - device: Built-in mic", ShadowLog.getLogsForTag("vTime").get(ShadowLog.getLogsForTag("vTime").size() - 1).msg);
        record.StopRecording();
        // StopRecording is expected to release the chunk queue.
        assertNull(record.bufferQueue);
    }

    @Test
    public void withoutAPreferredDeviceItWaitsUntilTheMicrophoneIsRouted() {
        // With no inputs and no preferred device, the shadow reports no routed device, so no data
        // is expected yet.
        shadowOf(audio).setInputDevices(Collections.emptyList());
        MicrophoneShadow.setSamples(1, 2);
        record.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 2, null);
        assertFalse(record.HasAudioData());
        MicrophoneShadow.routeTo(builtIn);
        // Once routed, data arrives without idling the looper.
        assertTrue(record.HasAudioData());
        assertArrayEquals(new float[]{1, 2}, record.GetAudioData(), 0);
        record.StopRecording();
    }

    @Test
    public void deprecatedFormRecordsAndTakesDefaultForAnUnknownSource() {
        MicrophoneShadow.setSamples(1, 2);
        // 99 is no known audio source, and the three-argument form is expected to fall back to
        // DEFAULT, read from the private recorder field.
        record.StartRecording(99, 48000, 2);
        AudioRecord recorder = ReflectionHelpers.getField(record, "recorder");
        assertEquals(MediaRecorder.AudioSource.DEFAULT, recorder.getAudioSource());
        assertTrue(record.HasAudioData());
        assertArrayEquals(new float[]{1, 2}, record.GetAudioData(), 0);
        record.StopRecording();
    }
}
