/*
 * Stand-in for a DTS-capable device's audio parameters under Robolectric, whose AudioManager answers
 * every getParameters with null and wants a trailing ';' that a device does not. Parameters are kept
 * as key=value pairs and a set key is answered as key=value, as the device's audio HAL does.
 */
package net.rennovio.cardboard.stubs;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

import java.util.HashMap;
import java.util.Map;

@Implements(AudioManager.class)
public class DtsAudioManagerShadow extends ShadowAudioManager {
    private final Map<String, String> deviceParameters = new HashMap<>();

    @Implementation
    @Override
    protected void setParameters(String keyValuePairs) {
        for (String pair : keyValuePairs.split(";")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                deviceParameters.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
    }

    @Implementation
    @Override
    protected String getParameters(String key) {
        String value = deviceParameters.get(key);
        return value == null ? "" : key + "=" + value;
    }
}
