/*
 * Drives Permissions against a Robolectric activity whose granted permissions and rationale flags
 * are set per test through shadows. The first test checks the lists and requests: the manifest's
 * permissions, the ungranted ones mapped to whether a rationale should be shown, and the exact set
 * passed to the activity's permission request. The second walks the overall status from required
 * to unavailable after a refused request and back, with GET_ACCOUNTS left out of the decision.
 */
package com.rennovio.androidjava;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PermissionsTest {
    private Activity activity;
    private ShadowApplication device;
    private Permissions permissions;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        device = shadowOf(activity.getApplication());
        permissions = new Permissions(activity);
    }

    @Test
    public void missingPermissionsAreReportedWithTheirRationaleAndRequested() {
        device.grantPermissions(RECORD_AUDIO);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);

        assertTrue(Arrays.asList(permissions.GetManifestPermissions()).containsAll(Arrays.asList(RECORD_AUDIO, INTERNET, GET_ACCOUNTS)));
        // Only ungranted permissions appear, each mapped to its rationale flag, so
        // READ_PHONE_STATE (flagged above) maps to true and INTERNET to false.
        Map<String, Boolean> missing = permissions.GetMissingPermissions();
        assertFalse(missing.containsKey(RECORD_AUDIO));
        assertEquals(true, missing.get(READ_PHONE_STATE));
        assertEquals(false, missing.get(INTERNET));

        permissions.RequestMissingPermissions();
        // The shadow activity keeps the last request, which must hold exactly the missing keys.
        assertEquals(missing.keySet(), new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)));
        permissions.RequestPermissions(new String[]{INTERNET});
        assertEquals(Arrays.asList(INTERNET), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertEquals(PackageManager.PERMISSION_GRANTED, permissions.CheckPermission(RECORD_AUDIO));
        assertEquals(PackageManager.PERMISSION_DENIED, permissions.CheckPermission(INTERNET));
    }

    @Test
    public void statusIsRequiredUntilARequestIsRefusedThenUnavailableAndIgnoresGetAccounts() {
        // Everything in the manifest is granted first, so only the three denied permissions can
        // count.
        device.grantPermissions(permissions.GetManifestPermissions());
        device.denyPermissions(GET_ACCOUNTS, READ_PHONE_STATE, INTERNET);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        assertEquals(Permissions.PERMISSIONS_REQUIRED, permissions.GetPermissionsStatus());
        permissions.RequestPermissions(new String[]{INTERNET});
        // The request is not granted, and a fresh instance is expected to report unavailable, so
        // the refusal outlives the instance that made it.
        assertEquals(Permissions.PERMISSIONS_UNAVAILABLE, new Permissions(activity).GetPermissionsStatus());

        device.grantPermissions(INTERNET);
        // READ_PHONE_STATE is still denied, so the status falls back to required rather than
        // staying unavailable.
        assertEquals(Permissions.PERMISSIONS_REQUIRED, permissions.GetPermissionsStatus());

        device.grantPermissions(READ_PHONE_STATE);
        // GET_ACCOUNTS is still denied here, yet the status is accepted.
        assertEquals(Permissions.PERMISSIONS_ACCEPTED, permissions.GetPermissionsStatus());
    }
}
