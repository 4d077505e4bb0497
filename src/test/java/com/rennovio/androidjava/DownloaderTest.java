/*
 * Tests Downloader against Robolectric's DownloadManager, with INTERNET granted and a new
 * Downloader for each test. The tests play the service: serviceSets changes a request's status and
 * announces final statuses, because Downloader learns of completion only from the broadcast. The
 * service assigns ids from 0 in request order, and the tests rely on this.
 */
package com.rennovio.androidjava;

import static android.Manifest.permission.INTERNET;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowStatFs;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    private static final String GAME = "https://example.com/game.zip", MUSIC = "https://example.com/music.zip";
    private final Application context = RuntimeEnvironment.getApplication();
    private ShadowDownloadManager service;
    private Downloader downloader;

    @Before
    public void setUp() {
        shadowOf(context).grantPermissions(INTERNET);
        service = shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
        downloader = new Downloader(context);
    }

    /** The service moves a download to a status, then announces it if it is final. */
    private ShadowDownloadManager.ShadowRequest serviceSets(long id, int status) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(service.getRequest(id));
        request.setStatus(status);
        // Only SUCCESSFUL and FAILED are announced; pending and running are seen by Downloader
        // querying the service.
        if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
            announce(id);
        }
        return request;
    }

    private void announce(long id) {
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Broadcast delivery is queued on the main looper, so idling is needed before Downloader
        // has seen it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRequestProgressesAndCompletes() {
        assertArrayEquals(new int[0], downloader.DownloadStatus(GAME));
        downloader.Request(GAME, "file:///sdcard/game.zip", false);
        ShadowDownloadManager.ShadowRequest request = serviceSets(0, DownloadManager.STATUS_PENDING);
        assertEquals(GAME, request.getUri().toString());
        assertEquals("file:///sdcard/game.zip", request.getDestination().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertTrue(downloader.DownloadAlreadyExists(GAME));
        assertEquals(0f, downloader.Progress(GAME), 0);

        // Progress is the bytes so far over the total: 512 / 2048 = 0.25.
        serviceSets(0, DownloadManager.STATUS_RUNNING).setTotalSize(2048);
        request.setBytesSoFar(512);
        assertArrayEquals(new int[]{DownloadManager.STATUS_RUNNING, 0}, downloader.DownloadStatus(GAME));
        assertEquals(0.25f, downloader.Progress(GAME), 0);

        serviceSets(0, DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(downloader.IsCompleted(GAME));
        // After success, progress is expected to be 1 and the status empty, because the id is no
        // longer tracked.
        assertEquals(1f, downloader.Progress(GAME), 0);
        assertArrayEquals(new int[0], downloader.DownloadStatus(GAME));
    }

    @Test
    public void failuresAndRefusalsAreReportedAndUnknownIdsIgnored() {
        downloader.Request(GAME, "file:///sdcard/game.zip", true);
        downloader.Request(MUSIC, "file:///sdcard/music.zip", true);
        assertEquals(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE,
                shadowOf(service.getRequest(1)).getAllowedNetworkTypes());
        serviceSets(0, DownloadManager.STATUS_PENDING);
        // The status is set without an announcement, and id 7 is tracked by no request, so
        // HasError stays false until id 1 itself is announced.
        shadowOf(service.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        announce(7);
        assertFalse(downloader.HasError(MUSIC));

        announce(1);
        assertTrue(downloader.HasError(MUSIC));
        assertFalse(downloader.IsCompleted(MUSIC));
        assertFalse(downloader.HasError(GAME));

        // After the denial a new Request should raise the permission error for MUSIC only.
        shadowOf(context).denyPermissions(INTERNET);
        downloader.Request(MUSIC, "file:///sdcard/music.zip", true);
        assertTrue(downloader.HasPermissionError(MUSIC));
        assertFalse(downloader.HasPermissionError(GAME));
    }

    @Test
    public void requestingARunningDownloadAgainReplacesIt() {
        downloader.Request(GAME, "file:///sdcard/game.zip", false);
        serviceSets(0, DownloadManager.STATUS_RUNNING);
        downloader.Request(GAME, "file:///sdcard/game.zip", false);
        // The replaced request is gone from the service, and the new one has id 1.
        assertNull(service.getRequest(0));
        serviceSets(1, DownloadManager.STATUS_PENDING);
        assertArrayEquals(new int[]{DownloadManager.STATUS_PENDING, 0}, downloader.DownloadStatus(GAME));

        downloader.StopAllDownloads();
        assertNull(service.getRequest(1));
        assertArrayEquals(new int[0], downloader.DownloadStatus(GAME));
    }

    @Test
    public void aNewDownloaderRestoresTheSavedIdsOrStartsEmpty() throws Exception {
        downloader.Request(GAME, "file:///sdcard/game.zip", false);
        serviceSets(0, DownloadManager.STATUS_PENDING);
        assertTrue(new Downloader(context).DownloadAlreadyExists(GAME));

        // Overwrites the saved ids file with text that cannot be parsed; a new Downloader is
        // expected to start with nothing tracked instead of failing.
        try (FileOutputStream file = context.openFileOutput("DownloaderIds", Context.MODE_PRIVATE)) {
            file.write("not a map".getBytes());
        }
        assertArrayEquals(new int[0], new Downloader(context).DownloadStatus(GAME));
    }

    @Test
    public void spaceFreeCountsTheFreeBlocks() {
        // Arguments are 100 blocks in total, 10 free and 10 available; at 4096 bytes a block, 10 ×
        // 4096 = 40960.
        ShadowStatFs.registerStats("/sdcard", 100, 10, 10);
        assertEquals(10 * 4096L, downloader.SpaceFree("/sdcard"));
    }
}
