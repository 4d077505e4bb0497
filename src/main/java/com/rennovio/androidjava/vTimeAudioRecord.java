/*
 * Captures mono 32-bit float audio from an AudioRecord and hands it out in chunks of a fixed size.
 * StartRecording builds the recorder, optionally pins a preferred input, attaches a routing
 * listener and tries to start. Each HasAudioData call then runs CheckStatus, which restarts a
 * recorder that stopped or has no routed device and adds echo cancellation once it runs. After
 * that it reads whatever samples are ready without blocking. A chunk is queued for GetAudioData
 * once it holds preferredReadSize samples, and StopRecording releases the recorder and effect and
 * drops the queue.
 */
package com.rennovio.androidjava;

import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioRouting;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.util.Log;

import java.util.LinkedList;

public class vTimeAudioRecord {
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_FLOAT;

    private AudioRecord recorder = null;
    AcousticEchoCanceler echoCancellationEffect;

    /**
     * Samples per queued chunk; set by StartRecording and used to size every chunk buffer.
     */
    int preferredReadSize = 0;
    /**
     * FIFO of complete chunks, created by StartRecording and nulled by StopRecording, so
     * HasAudioData and GetAudioData need a started recorder.
     */
    LinkedList<float[]> bufferQueue;
    /**
     * Bytes per float sample; the recorder buffer is this times the sample rate, one second of
     * mono audio, e.g. 4 × 48000 = 192000 bytes.
     */
    int BytesPerElement = 4;
    AudioDeviceInfo preferredDevice;
    /**
     * Last state CheckStatus accepted; it stays STOPPED while the recorder runs without a routed
     * device.
     */
    int CURRENT_STATUS = AudioRecord.RECORDSTATE_STOPPED;

    vTimeAudioRoutingChangeListener routingChangeListener;
    /**
     * When set, the next CheckStatus calls startRecording again even if the recorder reports it is
     * recording.
     */
    boolean restartRecording = false;

    private void AddRoutingChangeListener(AudioRecord recorder) {
        if(recorder!=null && routingChangeListener==null) {
            Log.d("vTime", "Adding audio routing change listener");
            // Below API 23 no listener is attached; API 23 uses the AudioRecord listener interface
            // and later levels the AudioRouting one.
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                this.routingChangeListener = new AudioRecordRoutingChangeListener();
                recorder.addOnRoutingChangedListener((AudioRecord.OnRoutingChangedListener) routingChangeListener, null);
            } else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                this.routingChangeListener = new AudioRoutingChangeListener();
                recorder.addOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) routingChangeListener, null);
            }
        }
    }

    private void RemoveRoutingChangeListener(AudioRecord recorder) {
        if(recorder!=null && routingChangeListener!=null) {
            Log.d("vTime", "Removing routing change listener");
            if(Build.VERSION.SDK_INT == Build.VERSION_CODES.M) {
                recorder.removeOnRoutingChangedListener((AudioRecord.OnRoutingChangedListener) routingChangeListener);
            }
            else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                recorder.removeOnRoutingChangedListener((AudioRouting.OnRoutingChangedListener) routingChangeListener);
            }
            // Clearing the field lets a later AddRoutingChangeListener attach again, since it does
            // nothing while one is set.
            routingChangeListener = null;
        }
    }

    /**
     * Starts at once and adds echo cancellation directly, with no preferred device and no
     * CheckStatus; CURRENT_STATUS is left unchanged and UpdateAudio allocates the chunk buffer
     * later.
     */
    @Deprecated
    public void StartRecording(int audioSource, int sampleRate, int readSize) {
        this.preferredReadSize = readSize;
        audioSource = validateAudioSource(audioSource);
        Log.d("vTime","Using Audio Source: "+ audioSource);
        recorder = new AudioRecord(audioSource,
                sampleRate,
                RECORDER_CHANNELS,
                RECORDER_AUDIO_ENCODING, BytesPerElement * sampleRate);

        AddRoutingChangeListener(recorder);

        recorder.startRecording();

        AddAEC();

        bufferQueue = new LinkedList<float[]>();
        currentReadBuffer = null;
    }

    public void StartRecording(int audioSource, int sampleRate, int readSize, AudioDeviceInfo preferredDevice) {
        this.preferredReadSize = readSize;
        this.preferredDevice = preferredDevice;
        audioSource = validateAudioSource(audioSource);
        Log.d("vTime","Using Audio Source: "+ audioSource);
        Log.d("vTime","Recording with Sample Rate " + sampleRate + " & Encoding " + RECORDER_AUDIO_ENCODING);
        recorder = new AudioRecord.Builder()
        .setAudioSource(audioSource)
        .setAudioFormat(new AudioFormat.Builder()
                .setEncoding(RECORDER_AUDIO_ENCODING)
                .setSampleRate(sampleRate)
                .setChannelMask(RECORDER_CHANNELS)
        .build())
        .setBufferSizeInBytes(BytesPerElement * sampleRate)
        .build();

        if(preferredDevice!=null) {
            Log.d("vTime", "Setting Preferred Device " + this.preferredDevice.getProductName().toString());
            // A false result is only logged; recording goes ahead with whatever input the platform
            // routes.
            if(recorder.setPreferredDevice(this.preferredDevice)) {
                Log.d("vTime", "Successfully set preferred device.");
            } else {
                Log.d("vTime", "Could not set preferred device. Will use first available input.");
            }
        }


        AddRoutingChangeListener(recorder);

        // Check the status and set to recording if possible
        CURRENT_STATUS = AudioRecord.RECORDSTATE_STOPPED;
        // CURRENT_STATUS was just set to STOPPED, so a successful routed start counts as a change
        // and is logged with its device.
        CheckStatus();
        bufferQueue = new LinkedList<float[]>();
        currentReadBuffer = new float[preferredReadSize];
        currentBufferIndex = 0;
    }

    /**
     * Example: the first call starts a recorder that reports RECORDING without a routed device, so
     * restartRecording becomes true, CURRENT_STATUS stays STOPPED and false is returned. The next
     * call restarts it; once routed, CURRENT_STATUS becomes RECORDING, and a later call adds echo
     * cancellation.
     */
    boolean CheckStatus() {
        boolean isRecording = false;
        if(recorder!=null) {
            if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_STOPPED || restartRecording) {
                recorder.startRecording();
                restartRecording = false; 
            } else {
                // Echo cancellation is tried only on a call that finds the recorder running with
                // no restart pending, never on the call that starts it.
                if(echoCancellationEffect==null) {
                    AddAEC();
                }
            }

            int recordingState = recorder.getRecordingState();
            if(recordingState!= CURRENT_STATUS) {
                if(recordingState==AudioRecord.RECORDSTATE_RECORDING) {
                    if(recorder.getRoutedDevice()!=null) {
                        Log.d("vTime", "Started recording with device " + recorder.getRoutedDevice().getProductName() + " - type " + recorder.getRoutedDevice().getType());
                        restartRecording = false;
                    } else {
                        Log.d("vTime", "Started recording with preferred device "+(preferredDevice != null ? preferredDevice.getProductName() : "none") + " but currently un-routed - will reattempt");
                        restartRecording = true;
                        // Treated as stopped so that UpdateAudio reads nothing until a device is
                        // routed.
                        recordingState = AudioRecord.RECORDSTATE_STOPPED;
                    }
                    
                } else {
                    Log.d("vTime", "Could not start recording with device " + (preferredDevice != null ? preferredDevice.getProductName() : "none"));
                }
                CURRENT_STATUS = recordingState;
                
            } else if(recordingState == AudioRecord.RECORDSTATE_STOPPED) {
                // Still stopped after a start attempt, so the next call tries again.
                restartRecording = true;
            }
        }
        // Reports the accepted state rather than the recorder's raw state, so an unrouted recorder
        // gives false.
        if(CURRENT_STATUS == AudioRecord.RECORDSTATE_RECORDING) {
            isRecording = true;
        }
        return isRecording;
    }

    private void AddAEC() {
        if(recorder!=null && echoCancellationEffect==null) {
            if (AcousticEchoCanceler.isAvailable()) {
                Log.d("vTime", "Adding Acoustic Echo Cancellation.");
                // The effect is bound to this recorder's audio session and is released together
                // with it in StopRecording.
                echoCancellationEffect = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                if(echoCancellationEffect==null) {
                    Log.d("vTime", "Acoustic Echo Cancellation not supported on this audio session");
                } else {
                    if (echoCancellationEffect.getEnabled() == false) {
                        Log.d("vTime", "Enabling Acoustic Echo Cancellation");
                        echoCancellationEffect.setEnabled(true);
                    } else {
                        Log.d("vTime", "Acoustic Echo Cancellation enabled.");
                    }
                }
            } else {
                Log.d("vTime", "Acoustic Echo Cancellation not available.");
            }
            
        }
    }

    float [] currentReadBuffer = null;
    int currentBufferIndex = 0;

    /**
     * Example with preferredReadSize 960: a read returning 400 moves currentBufferIndex to 400 and
     * the next read asks for 560. If all 560 arrive, the buffer is queued and the following call
     * allocates a new one; nothing is read while CheckStatus returns false.
     */
    private void UpdateAudio() {
        if(currentReadBuffer==null) {
            currentReadBuffer = new float[preferredReadSize];
            currentBufferIndex = 0;
        }

        if(CheckStatus()) {
            int remainingAmount = preferredReadSize - currentBufferIndex; 
            // READ_NON_BLOCKING returns at once with however many floats are ready, possibly zero.
            int counted = recorder.read(currentReadBuffer, currentBufferIndex, remainingAmount, AudioRecord.READ_NON_BLOCKING);
            currentBufferIndex += counted;

            if(counted == remainingAmount) {
                bufferQueue.add(currentReadBuffer);
                // The queued chunk keeps its samples; the next read fills a fresh buffer.
                currentReadBuffer = null;
                currentBufferIndex = 0;
            }
        }
    }

    /**
     * Returns the oldest complete chunk, or null when none is queued; it never reads from the
     * recorder, so HasAudioData must be polled to pull new samples.
     */
    public float[] GetAudioData() {
        return bufferQueue.poll();
    }

    public boolean HasAudioData() {
        // Each call reads at most the remainder of one chunk, so it must be called repeatedly to
        // keep samples flowing.
        UpdateAudio();
        return !bufferQueue.isEmpty();
    }
    
    public void StopRecording() {
        if (null != recorder) {
            Log.d("vTime", "Stopping audio recorder");
            recorder.stop();
            // The listener is removed before release, while the recorder object is still valid.
            RemoveRoutingChangeListener(recorder);
            recorder.release();

            if(echoCancellationEffect!=null) {
                echoCancellationEffect.setEnabled(false);
                echoCancellationEffect.release();
                echoCancellationEffect = null;
            }
            
            CURRENT_STATUS = AudioRecord.RECORDSTATE_STOPPED;
            recorder = null;
            // Chunks not yet taken by GetAudioData are discarded with the queue.
            bufferQueue = null;
        }
    }

    /**
     * Any listed MediaRecorder source passes unchanged; any other value, such as -1, becomes
     * DEFAULT.
     */
    private int validateAudioSource(int audioSource) {
        switch (audioSource) {
        case MediaRecorder.AudioSource.DEFAULT:
            break;
        case MediaRecorder.AudioSource.MIC:
            break;
        case MediaRecorder.AudioSource.VOICE_CALL:
            break;
        case MediaRecorder.AudioSource.VOICE_DOWNLINK:
            break;
        case MediaRecorder.AudioSource.VOICE_RECOGNITION:
            break;
        case MediaRecorder.AudioSource.VOICE_UPLINK:
            break;
        case MediaRecorder.AudioSource.CAMCORDER:
            break;
        case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
            break;
        case MediaRecorder.AudioSource.REMOTE_SUBMIX:
            break;
        case MediaRecorder.AudioSource.UNPROCESSED:
            break;
        default:
            audioSource = MediaRecorder.AudioSource.DEFAULT;
        }
        return audioSource;
    }
}
