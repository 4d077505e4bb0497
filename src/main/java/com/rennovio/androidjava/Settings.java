/*
 * Reads boolean flags from another installed package's default preferences, opened through a
 * package context; when that package is absent every flag reads false. Each getter opens the
 * preferences again, so nothing is cached here.
 */
package com.rennovio.androidjava;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

public class Settings {
    private Context context;

    public Settings(Context c) {
        context = c;
    }

    @SuppressLint("WrongConstant")
    public static SharedPreferences GetPreferenceManager(Context context) {
        // createPackageContext throws NameNotFoundException when the fixed package name is not
        // installed, and that case returns null.
        try {
            Context remoteContext = context.createPackageContext("com.starshipgroup.vtimesettings", Context.CONTEXT_INCLUDE_CODE);
            return PreferenceManager.getDefaultSharedPreferences(remoteContext);
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            return null;
        }
    }

    public static boolean GetPreference(Context context, String key) {
        SharedPreferences preference = GetPreferenceManager(context);
        // A missing package gives false, the same result as a key that is absent.
        if (preference == null) return false;
        return preference.getBoolean(key, false);
    }

    public boolean GetForceCellular() {
        return GetPreference(context, "on_cellular");
    }

    public boolean GetForceRoaming() {
        return GetPreference(context, "is_roaming");
    }

    public boolean GetNoSpace() {
        return GetPreference(context, "no_space");
    }

}
