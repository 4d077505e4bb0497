/*
 * Checks the pre-rendered audio entry points against Robolectric's AudioManager. Before each test
 * the device reports support, and after each test Stop clears the plug-in's static track and focus
 * listener so nothing leaks into the next test. The tests read the private static field
 * mAudioTrack through reflection to see whether a track exists and what state it is in.
 */
package calrovex.xperi.com.unityplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PluginClassTest {
    /**
     * getParameters returns "key=value" here, so the assertions compare against ENABLE + "=" +
     * value.
     */
    private static final String ENABLE = "DTS_PRERENDERED_AUDIO_ENABLE";
    private final Application context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void dtsDevice() {
        audio.setParameters("DTS_SUPPORTS_PRERENDERED_AUDIO=true");
    }

    @After
    public void stop() {
        PluginClass.Stop();
    }

    private static AudioTrack track() {
        // Looked up by name at run time, so renaming the field breaks these tests when they run
        // rather than when they compile. It gives null when no track exists.
        return ReflectionHelpers.getStaticField(PluginClass.class, "mAudioTrack");
    }

    @Test
    public void enablePlaysALoopedTrackWhoseSessionTheDeviceGets() {
        assertTrue(PluginClass.IsPreRenderedAudioSupported(context));
        assertEquals(0, PluginClass.EnablePreRenderedAudio(context, 48000));
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        assertEquals(ENABLE + "=" + track().getAudioSessionId(), audio.getParameters(ENABLE));

        // With a track already playing, a second enable still returns 0 but is expected to leave
        // the parameter as the device set it.
        audio.setParameters(ENABLE + "=unset");
        assertEquals(0, PluginClass.EnablePreRenderedAudio(context, 48000));
        assertEquals(ENABLE + "=unset", audio.getParameters(ENABLE));
    }

    @Test
    public void unsupportedDeviceAndNullContextAreRefused() {
        audio.setParameters("DTS_SUPPORTS_PRERENDERED_AUDIO=false");
        assertFalse(PluginClass.IsPreRenderedAudioSupported(context));
        assertEquals(-1, PluginClass.EnablePreRenderedAudio(context, 48000));
        // A null context gives -6, distinct from the -1 for an unsupported device; neither case
        // creates a track.
        assertEquals(-6, PluginClass.EnablePreRenderedAudio(null, 48000));
        assertNull(track());
    }

    @Test
    public void stopTwiceIsSafeAndGivesUpFocusAndFocusLossStopsUntilGain() {
        assertEquals(0, PluginClass.EnablePreRenderedAudio(context, 48000));
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        // Focus loss is expected to drop the track, and the Stop that follows must cope with that.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertNull(track());
        PluginClass.Stop();

        audio.setParameters(ENABLE + "=unset");
        // The listener stays usable after Stop: a gain starts a new playing track and writes the
        // parameter again.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track().getPlayState());
        assertNotEquals(ENABLE + "=unset", audio.getParameters(ENABLE));
        PluginClass.Stop();
        assertSame(focus, shadowOf(audio).getLastAbandonedAudioFocusListener());
    }
}
