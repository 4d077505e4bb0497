/*
 * Checks that Settings reads its flags from the preferences of a separately installed settings
 * package, not from this app's own preferences.
 */
package com.rennovio.androidjava;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import net.rennovio.cardboard.stubs.SettingsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void flagsComeFromTheSettingsAppsPreferences() throws Exception {
        // install registers the settings package and returns its default preferences; a flag not
        // written there, like the roaming one, reads as false.
        SettingsApp.install(context).edit()
                .putBoolean("on_cellular", true).putBoolean("no_space", true).commit();

        Settings settings = new Settings(context);
        assertTrue(settings.GetForceCellular());
        assertFalse(settings.GetForceRoaming());
        assertTrue(settings.GetNoSpace());
    }

    @Test
    public void everyFlagIsFalseWithoutTheSettingsApp() {
        // The same key in this app's own default preferences must not count when the settings
        // package is absent.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("on_cellular", true).commit();
        assertFalse(new Settings(context).GetForceCellular());
    }
}
