package com.rennovio.androidjava;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String SETTINGS_APP = "com.starshipgroup.vtimesettings";
    private final Application context = RuntimeEnvironment.getApplication();

    @Test
    public void flagsComeFromTheSettingsAppsPreferences() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = SETTINGS_APP;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = SETTINGS_APP;
        app.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), SETTINGS_APP).getPath();
        shadowOf(context.getPackageManager()).installPackage(app);
        PreferenceManager.getDefaultSharedPreferences(context.createPackageContext(SETTINGS_APP, 0)).edit()
                .putBoolean("on_cellular", true).putBoolean("no_space", true).commit();

        Settings settings = new Settings(context);
        assertTrue(settings.GetForceCellular());
        assertFalse(settings.GetForceRoaming());
        assertTrue(settings.GetNoSpace());
    }

    @Test
    public void everyFlagIsFalseWithoutTheSettingsApp() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("on_cellular", true).commit();
        assertFalse(new Settings(context).GetForceCellular());
    }
}
