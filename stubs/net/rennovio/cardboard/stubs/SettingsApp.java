/*
 * Stand-in for the separate settings app: installs its package on the device and hands back the
 * default preferences that the app writes its flags to.
 */
package net.rennovio.cardboard.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import java.io.File;

public final class SettingsApp {
    public static final String PACKAGE = "com.starshipgroup.vtimesettings";

    private SettingsApp() {
    }

    public static SharedPreferences install(Context context) throws PackageManager.NameNotFoundException {
        PackageInfo app = new PackageInfo();
        app.packageName = PACKAGE;
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = PACKAGE;
        app.applicationInfo.dataDir = new File(context.getDataDir().getParentFile(), PACKAGE).getPath();
        shadowOf(context.getPackageManager()).installPackage(app);
        return PreferenceManager.getDefaultSharedPreferences(context.createPackageContext(PACKAGE, 0));
    }
}
