/*
 * Decides whether the app's manifest permissions are granted and asks for missing ones at runtime.
 * The constructor reads the manifest's requested permissions through the package manager and opens
 * a private preferences file. GetMissingPermissions checks each permission, and
 * GetPermissionsStatus turns the result into one of three codes. Both request methods record every
 * permission they ask for in that file before the system prompt appears. The record outlives the
 * process, so a denial after an earlier request can be told apart from one that was never asked.
 */
package com.rennovio.androidjava;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class Permissions {
    private static String TAG = "__Permissions";
    private Activity activity;
    private PackageInfo packageInfo;
    // Permissions requested so far, kept across launches.
    private SharedPreferences requested;
    String optionalpermission = "android.permission.GET_ACCOUNTS";

    /**
     * True only on API 23 and above; below that every status is ACCEPTED and both request methods
     * return at once.
     */
    private boolean supportsPermissions = false;

    public Permissions(Activity a) {
        activity = a;
        requested = a.getSharedPreferences("RequestedPermissions", Activity.MODE_PRIVATE);
        supportsPermissions = Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
        try {
            // On lookup failure packageInfo stays null, so GetManifestPermissions returns null,
            // GetMissingPermissions an empty map, and the status ACCEPTED.
            packageInfo = a.getPackageManager().getPackageInfo(a.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException x) {
            Log.e(TAG, "Unable to get packageInfo");
        }
    }

    public String[] GetManifestPermissions() {
        if (packageInfo == null) return null;
        return packageInfo.requestedPermissions;
    }

    /**
     * Maps each denied manifest permission to whether the platform would show a rationale for it;
     * granted permissions are left out.
     */
    public Map<String, Boolean> GetMissingPermissions() {
        Map<String, Boolean> list = new HashMap<String, Boolean>();
        String[] permissions = GetManifestPermissions();
        if (permissions == null)
            return list;
        for (String permission : permissions) {
            int permCheck = ContextCompat.checkSelfPermission(activity, permission);
            boolean showRequest = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
            if (permCheck != PackageManager.PERMISSION_GRANTED) {
                list.put(permission, showRequest);
            }
        }
        return list;
    }

    /**
     * Codes returned by GetPermissionsStatus; ACCEPTED also covers pre-23 devices and an
     * unreadable manifest.
     */
    public static int PERMISSIONS_ACCEPTED = 0;
    public static int PERMISSIONS_REQUIRED = 1;
    public static int PERMISSIONS_UNAVAILABLE = 2;

    /**
     * GET_ACCOUNTS is ignored here, so it never blocks ACCEPTED. Any denied permission that was
     * requested before and has no rationale makes the result UNAVAILABLE, even if others are only
     * REQUIRED. One never requested has no rationale yet, so it is only REQUIRED.
     */
    public int GetPermissionsStatus() {
        if (!supportsPermissions) return PERMISSIONS_ACCEPTED;
        Map<String, Boolean> map = GetMissingPermissions();
        map.remove(optionalpermission);
        if (map.size() == 0) return PERMISSIONS_ACCEPTED;
        for (Map.Entry<String, Boolean> missing : map.entrySet()) {
            if (!missing.getValue() && requested.getBoolean(missing.getKey(), false))
                return PERMISSIONS_UNAVAILABLE;
        }
        return PERMISSIONS_REQUIRED;
    }

    public void RequestMissingPermissions() {
        if (!supportsPermissions) return;
        Map<String, Boolean> missing = GetMissingPermissions();
        if (missing == null) return;
        // Recorded before the prompt appears, so GetPermissionsStatus treats these as already
        // asked from then on.
        MarkRequested(missing.keySet());
        // Both request methods use request code 0, so a result handler cannot tell their prompts
        // apart by code.
        ActivityCompat.requestPermissions(activity, missing.keySet().toArray(new String[0]), 0);
    }

    public void RequestPermissions(String[] permissions) {
        if (!supportsPermissions) return;
        MarkRequested(Arrays.asList(permissions));
        ActivityCompat.requestPermissions(activity, permissions, 0);
    }

    private void MarkRequested(Collection<String> permissions) {
        SharedPreferences.Editor editor = requested.edit();
        for (String permission : permissions)
            editor.putBoolean(permission, true);
        // apply updates the in-memory values at once and writes the file in the background.
        editor.apply();
    }

    /**
     * Returns PERMISSION_GRANTED or PERMISSION_DENIED without the API-level check the other
     * methods make.
     */
    public int CheckPermission(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission);
    }

}
