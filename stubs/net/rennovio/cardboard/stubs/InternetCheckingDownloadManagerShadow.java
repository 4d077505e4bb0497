/*
 * Stand-in for the device's download service under Robolectric, whose DownloadManager checks no
 * permission: like a device's, it refuses a request from an app without the INTERNET permission.
 */
package net.rennovio.cardboard.stubs;

import android.Manifest;
import android.app.DownloadManager;
import android.content.pm.PackageManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

@Implements(DownloadManager.class)
public class InternetCheckingDownloadManagerShadow extends ShadowDownloadManager {
    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        if (RuntimeEnvironment.getApplication().checkCallingOrSelfPermission(Manifest.permission.INTERNET)
                != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Requires " + Manifest.permission.INTERNET);
        }
        return super.enqueue(request);
    }
}
