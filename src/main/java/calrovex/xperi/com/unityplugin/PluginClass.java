/*
 * Starts and stops a silent, endlessly looping mono audio track, and passes its session id to the
 * audio manager to switch on a pre-rendered audio mode, all through static state.
 * EnablePreRenderedAudio checks the context and device support, takes audio focus, builds a static
 * 16-bit track, fills it with zeros, loops it and plays it, returning 0 or a negative code. Stop
 * releases the track and gives up focus. The focus listener ties them together: losing focus calls
 * Stop, and regaining it re-runs enable with the last stored context and sample rate.
 */
package calrovex.xperi.com.unityplugin;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class PluginClass {

    // Audio manager retrieved from the given context
    private static AudioManager mAudioManager;
    private static AudioTrack mAudioTrack;
    private static Context mContext;
    private static int mSampleRate = 48000;
    /**
     * Guards against building a second track; it is set only after play succeeds and cleared by
     * Stop, so a failed enable leaves it false and can simply be called again.
     */
    private static boolean mEnabled;
    /**
     * At 2 bytes per 16-bit mono frame, 8192 bytes asks for 4096 frames of silence.
     */
    private static final int mBufferSizeInBytes = 8192;

    // Audio focus listener: stop on focus loss, re-enable on focus gain
    static AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        public void onAudioFocusChange(int focusChange) {

            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                Stop();
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Reuses the context and rate stored by the last enable call, and returns at once
                // if the track is still enabled.
                EnablePreRenderedAudio(mContext, mSampleRate);
            }
        }
    };

    /**
     * Pre-rendered audio error codes
     */
    private static class ErrorCode {
        /**
         * Success is 0 and every failure code is negative, so callers can test the sign alone.
         */
        public final static int SUCCESS = 0;
        public final static int PRERENDERED_AUDIO_UNSUPPORTED = -1;
        public final static int INVALID_AUDIOMANAGER = -7;
        public final static int INVALID_AUDIO_FORMAT = -2;
        public final static int INVALID_AUDIO_TRACK = -3;
        public final static int WRITE_FAILURE = -4;
        public final static int LOOP_FAILURE = -5;
        public final static int INVALID_CONTEXT = -6;
    }

    /**
     * Also overwrites the shared audio manager field; only the exact reply "key=true" counts, so a
     * null reply or any other value gives false.
     */
    static public boolean IsPreRenderedAudioSupported(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (null == mAudioManager) {
            return false;
        }

        String valueSupported = mAudioManager.getParameters("DTS_SUPPORTS_PRERENDERED_AUDIO");
        if (null == valueSupported) {
            return false;
        }
        return valueSupported.equals("DTS_SUPPORTS_PRERENDERED_AUDIO=true");
    }

    static public int EnablePreRenderedAudio(Context context, int sampleRate) {

        if (mEnabled) {
            return ErrorCode.SUCCESS;
        }

        // Stored before validation so the focus listener can replay this call with the same
        // arguments.
        mContext = context;
        mSampleRate = sampleRate;

        // Check the context
        if (mContext == null) {
            return ErrorCode.INVALID_CONTEXT;
        }

        // Retrieve the audiomanager instance
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mAudioManager == null) {
            return ErrorCode.INVALID_AUDIOMANAGER;
        }

        // Check if pre-rendered audio is supported
        if (!IsPreRenderedAudioSupported(mContext)) {
            return ErrorCode.PRERENDERED_AUDIO_UNSUPPORTED;
        }

        // Focus is taken before the track is built, so a focus loss from here on routes to Stop.
        mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

        // Create pre-rendered audio format
        AudioFormat.Builder formatBuilder = new AudioFormat.Builder();
        formatBuilder.setEncoding(AudioFormat.ENCODING_PCM_16BIT);
        formatBuilder.setSampleRate(mSampleRate);
        formatBuilder.setChannelMask(AudioFormat.CHANNEL_OUT_MONO);
        AudioFormat audioFormat = formatBuilder.build();

        if (audioFormat == null) {
            return ErrorCode.INVALID_AUDIO_FORMAT;
        }

        // Create pre-rendered audio track
        AudioTrack.Builder trackBuilder = new AudioTrack.Builder();
        trackBuilder.setAudioFormat(audioFormat);
        trackBuilder.setBufferSizeInBytes(mBufferSizeInBytes);
        trackBuilder.setTransferMode(AudioTrack.MODE_STATIC);
        mAudioTrack = trackBuilder.build();

        if (mAudioTrack == null) {
            return ErrorCode.INVALID_AUDIO_TRACK;
        }

        // Set pre-rendered looped audio enabled
        mAudioManager.setParameters("DTS_PRERENDERED_AUDIO_ENABLE=" + mAudioTrack.getAudioSessionId());

        // Generate short 0 samples in buffer
        int bufferSize = mAudioTrack.getBufferSizeInFrames();
        // The track is mono 16-bit, so there is one short per frame: a reported size of 4096
        // frames gives 4096 shorts.
        short[] buffer = new short[bufferSize];
        for (int i = 0; i < bufferSize / 2; i++) {
            buffer[i] = 0;
        }

        // Write buffer to pre-rendered audio track
        if (mAudioTrack.write(buffer, 0, bufferSize) < 0) {
            // Releasing the half-built track and clearing the field lets a retry start from
            // scratch and leaves Stop nothing stale to stop.
            mAudioTrack.release();
            mAudioTrack = null;
            return ErrorCode.WRITE_FAILURE;
        }

        // Set audio track to loop infinitely
        if (mAudioTrack.setLoopPoints(0, bufferSize, -1) != AudioTrack.SUCCESS) {
            mAudioTrack.release();
            mAudioTrack = null;
            return ErrorCode.LOOP_FAILURE;
        }

        // Play pre-rendered audio
        mAudioTrack.play();
        // Set last, so any early return above leaves the plugin disabled.
        mEnabled = true;

        return ErrorCode.SUCCESS;
    }

    static public void Stop() {
        if (mAudioTrack != null) {
            // The track is stopped before it is released, and the field is cleared so that
            // repeated Stop calls skip this block.
            mAudioTrack.stop();
            mAudioTrack.release();
            mAudioTrack = null;
        }
        // Giving up focus keeps a later focus gain from re-enabling the stopped track.
        if (mAudioManager != null) {
            mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
        }

        // Cleared even when no track existed, so the next enable call runs the full setup again.
        mEnabled = false;
    }
}
