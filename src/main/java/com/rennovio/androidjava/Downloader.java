/*
 * Wraps the system DownloadManager so downloads are tracked by URL, with a URL-to-download-id map
 * that is serialized to a private app file and reloaded on construction. A receiver registered in
 * the constructor handles download-complete broadcasts for tracked ids. It moves the URL into the
 * completed or error list, drops the id from the map and saves the map. Callers start downloads
 * with Request and then poll DownloadStatus, Progress, IsCompleted, HasError and
 * HasPermissionError by URL. Map access is mostly guarded by locking on the map object. The three
 * URL lists are held only in memory, so after a restart only the id map comes back.
 */
package com.rennovio.androidjava;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

// This class manages android downloads
public class Downloader {

    public static String TAG = "JAVA__Downloader";
    /**
     * Name of the private app file that holds the serialized URL-to-id map; ReadFromFile reads it
     * and SaveToFile overwrites it.
     */
    private static String serializedFilename = "DownloaderIds";
    // Contains the ids for all active downloads
    private Map<String, Long> downloadRequests = new HashMap<String, Long>();
    // Contains the urls of completed downloads, so that we can check if a certain download has completed.
    private ArrayList<String> downloadsCompleted = new ArrayList<String>();
    /**
     * URLs whose download ended with STATUS_FAILED, added by the receiver; this code only adds
     * entries and never removes them.
     */
    private ArrayList<String> downloadsError     = new ArrayList<String>();
    /**
     * URLs whose enqueue call threw SecurityException in Request; no download id exists for these.
     */
    private ArrayList<String> downloadPermissionsError = new  ArrayList<String>();
    // Default download manager and context for the class.
    private DownloadManager downloadManager;
    private Context context;
    private BroadcastReceiver receiverDownloadComplete;

    public Downloader(Context pContext) {
        context = pContext;
        try {
            // On a first run the file does not exist, so openFileInput throws and the catch below
            // starts with an empty map; a corrupt or mistyped file takes the same path.
            downloadRequests = ReadFromFile(pContext);
        } catch (Exception e) {
            Log.e(TAG, "Unable to read from file " + e.toString());
            downloadRequests = new HashMap<String, Long>();
        }
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        receiverDownloadComplete = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log("onReceive", "");
                // The id defaults to -1 when the broadcast carries no id extra, and such an id
                // then fails the lookup below unless -1 is stored.
                long reference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                // Check if this receiver is concerned with this download
                if (!downloadRequests.containsValue(reference)) {
                    Log("Ignoring reference " + reference, "");
                    return;
                }
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(reference);
                Cursor c = downloadManager.query(query);
                if (c == null) {
                    LogError("Cursor is null in OnReceive", "" + reference);
                    return;
                }
                // Zero rows means the manager no longer knows this id; the id stays in the map.
                if (c.getCount() == 0) {
                    c.close();
                    return;
                }
                c.moveToFirst();
                int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = c.getInt(columnIndex);
                int fileNameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
                String filename = c.getString(fileNameIndex);
                int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
                // The reason is read as a string only so it can appear in the failure log.
                String reason = c.getString(reasonIndex);
                String url = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                c.close();
                // Paused, pending and running only log and keep the id tracked; success and
                // failure are terminal, so the URL is recorded, its id is dropped and the map file
                // is rewritten.
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log("Paused", url);
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log("Pending", url);
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log("Running", url);
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log("Success", url);
                        downloadsCompleted.add(url);
                        ClearRequest(reference);
                        Save(context);
                        break;
                    case DownloadManager.STATUS_FAILED:
                        LogError("Failure " + reason, url);
                        downloadsError.add(url);
                        ClearRequest(reference);
                        Save(context);
                        break;
                }
            }
        };
        context.registerReceiver(receiverDownloadComplete, filter);
    }

    /**
     * Copies the map's ids into a primitive array by unboxing each Long, in the map's iteration
     * order.
     */
    private long[] GetDownloadRequestsIds() {
        Long[] lobjects = downloadRequests.values().toArray(new Long[0]);
        long[] primitives = new long[lobjects.length];
        for (int i = 0; i < lobjects.length; i++) {
            primitives[i] = lobjects[i].longValue();
        }
        return primitives;
    }

    /**
     * Verbose log formatted as "message (url)", so Log("Paused", u) prints "Paused (u)".
     */
    private void Log(String message, String url) {
        Log.v(TAG, String.format("%s (%s)", message, url));
    }

    private void LogError(String message, String url) {
        Log.e(TAG, String.format("%s (%s)", message, url));
    }

    /**
     * True only for a tracked URL whose status is running or pending; paused, finished, failed and
     * untracked URLs give false.
     */
    public boolean DownloadAlreadyExists(String url) {
        int[] status = DownloadStatus(url);
        if (status.length != 2) return false;
        return (status[0] == DownloadManager.STATUS_RUNNING || status[0] == DownloadManager.STATUS_PENDING);
    }

    /**
     * Returns {status, reason} for the URL's tracked id, or an empty array when the URL is
     * untracked, the query returns null or no row exists; callers distinguish the two cases by
     * checking for length 2.
     */
    public int[] DownloadStatus(String url) {
        synchronized (downloadRequests) {
            if (downloadRequests == null) {
                Log.e(TAG, "downloadRequests is null");
                return new int[]{};
            }
            if (!downloadRequests.containsKey(url)) return new int[]{};
            long downloadId = downloadRequests.get(url);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor c = downloadManager.query(query);
            if (c == null) {
                // A null cursor makes the URL forgotten in memory only; the saved file keeps the
                // entry until the next Save.
                downloadRequests.remove(url);
                return new int[]{};
            }
            if (c.getCount() == 0) { c.close(); return new int[]{}; }
            c.moveToFirst();
            int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int status = c.getInt(columnIndex);
            int reasonIndex = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            int reason = c.getInt(reasonIndex);
            c.close();
            return new int[]{status, reason};
        }
    }

    private boolean DownloadIsRunning(int[] status) {
        if (status.length != 2)
            return false;
        return (status[0] == DownloadManager.STATUS_RUNNING ||
                status[0] == DownloadManager.STATUS_PENDING);
    }

    /**
     * True only for a paused download whose reason is PAUSED_QUEUED_FOR_WIFI, meaning the manager
     * is holding it until Wi-Fi is available.
     */
    private boolean DownloadIsWaitingForWifi(int[] status) {
        if (status.length != 2)
            return false;
        if (status[0] != DownloadManager.STATUS_PAUSED)
            return false;
        if (status[1] != DownloadManager.PAUSED_QUEUED_FOR_WIFI)
            return false;
        return true;
    }

    @SuppressLint("DefaultLocale")
    public void Request(String url, String destinationPath, boolean allowMobile) {
        int[] status = DownloadStatus(url);
        File destinationFile = new File(destinationPath.replace("file://", ""));
        boolean alreadyRunning = DownloadIsRunning(status);
        boolean fileExists = new File(destinationPath.replace("file://","")).exists();
        boolean waitingForWifi = DownloadIsWaitingForWifi(status);
        Log(String.format("Request exists? %b fileExists? %b waitingForWifi? %b", alreadyRunning, fileExists, waitingForWifi), url);
        if (status.length == 2)
            Log(String.format("Status: %d, %d", status[0], status[1]), url);
        else
            Log("No status", url);
        if (alreadyRunning) {
            // Cancel the running download before requesting it again
            synchronized (downloadRequests) {
                downloadManager.remove(downloadRequests.get(url));
                downloadRequests.remove(url);
                Save(context);
            }
        }
        Log.v(TAG,  "Creating a new download request for " + url);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        // With allowMobile true, Wi-Fi or mobile data may be used; with false only Wi-Fi is
        // allowed, which can leave the download paused with PAUSED_QUEUED_FOR_WIFI.
        request.setAllowedNetworkTypes(allowMobile ? DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE : DownloadManager.Request.NETWORK_WIFI);
        request.setDestinationUri(Uri.parse(destinationPath));
        // Keeps the download out of the system Downloads UI.
        request.setVisibleInDownloadsUi(false);
        synchronized (downloadRequests) {
            try {
                // A SecurityException from enqueue records the URL under permission errors and
                // returns before Save, so the map and file stay as they were after any earlier
                // removal.
                downloadRequests.put(url, downloadManager.enqueue(request));
            } catch (SecurityException e) {
                downloadPermissionsError.add(url);
                return;
            }
        }
        Save(context);
    }

    /**
     * Returns 1 for a URL already in the completed list, 0 when the URL is untracked or
     * unreadable, and otherwise downloaded bytes over total bytes; 2,500,000 of 10,000,000 bytes
     * gives 0.25.
     */
    public float Progress(String url) {
        if (downloadsCompleted.contains(url))
            return 1f;
        long downloadId = 0;
        // Only the id lookup runs under the lock; the manager query below runs outside it, so
        // other threads are not blocked while it runs.
        synchronized (downloadRequests) {
            if (downloadRequests.containsKey(url))
                downloadId = downloadRequests.get(url);
            else {
                Log("No progress available", url);
                return 0f;
            }
        }
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        if (cursor == null) {
            LogError("Cursor is null", url);
            return 0f;
        }
        if (cursor.getCount() == 0) { cursor.close(); return 0f; }
        cursor.moveToFirst();
        int columnIndexBytesDownloaded = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
        int columnIndexBytesTotal = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
        long bytesDownloaded = cursor.getLong(columnIndexBytesDownloaded);
        long bytesTotal = cursor.getLong(columnIndexBytesTotal);
        cursor.close();
        // A total of 0 would divide by zero, so it is reported as no progress.
        if (bytesTotal == 0) {
            LogError("bytesTotal is 0", url);
            return 0f;
        }
        // Cast to float to avoid integer division
        return (float) bytesDownloaded / (float) bytesTotal;
    }

    /**
     * Membership comes only from the receiver's success case, so a URL counts as completed only
     * after its broadcast has arrived in this process.
     */
    public boolean IsCompleted(String url) {
        if (downloadsCompleted.contains(url))
            return true;
        else return false;
    }

    public boolean HasError(String url) {
        return downloadsError.contains(url);
    }
    public boolean HasPermissionError(String url) {
        return downloadPermissionsError.contains(url);
    }

    // Should be called whenever a download is completed or error occurred.
    private void ClearRequest(long reference) {
        // The map is keyed by URL, so finding the URL for an id takes a full scan of the entries.
        synchronized (downloadRequests) {
            if (downloadRequests == null) return;
            if (!downloadRequests.containsValue(reference)) return;
            String url = null;
            for (Map.Entry<String, Long> request : downloadRequests.entrySet())
                if (request.getValue() == reference)
                    url = request.getKey();
            if (url != null) downloadRequests.remove(url);
        }
    }

    /**
     * Removes every tracked download from the manager, then clears the map. No Save follows, so
     * the stored file changes only at a later Save.
     */
    public void StopAllDownloads() {
        synchronized (downloadRequests) {
            for (Map.Entry<String, Long> request : downloadRequests.entrySet())
                downloadManager.remove(request.getValue());
            downloadRequests.clear();
        }
    }

    /**
     * Swallows every exception from SaveToFile and only logs it, so callers continue and the
     * previous file contents remain.
     */
    private void Save(Context context) {
        try {
            SaveToFile(context);
        } catch (Exception e) {
            Log.e(TAG, "Unable to save to file " + e.toString());
        }
    }

    /**
     * Locks both this instance and the map; callers such as Request already hold the map lock, and
     * Java locks are reentrant, so the nested lock in the same thread does not block.
     */
    private synchronized void SaveToFile(Context context) throws java.io.FileNotFoundException, java.io.IOException {
        // Do not allow other threads to read from the
        // requests while writing to it.
        synchronized (downloadRequests) {
            FileOutputStream fos = context.openFileOutput(serializedFilename, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            // Uses standard Java serialization of the whole HashMap; ReadFromFile casts back to
            // exactly this type.
            oos.writeObject(downloadRequests);
            oos.close();
            fos.close();
        }
    }

    private Map<String, Long> ReadFromFile(Context context) throws java.io.FileNotFoundException, java.io.StreamCorruptedException, java.io.OptionalDataException, java.io.IOException, java.lang.ClassNotFoundException {
        FileInputStream fis = context.openFileInput(serializedFilename);
        ObjectInputStream ois = new ObjectInputStream(fis);
        // The cast is unchecked, so a file holding another type fails here with
        // ClassCastException, which the constructor's catch-all handles.
        Map<String, Long> deserialized = (HashMap<String, Long>) ois.readObject();
        ois.close();
        fis.close();
        return deserialized;
    }

    /**
     * Free bytes equal block size times free blocks; for example 4096 × 1,000,000 gives
     * 4,096,000,000.
     */
    public long SpaceFree(String path) {
        StatFs stat = new StatFs(path);
        return stat.getBlockSizeLong() * stat.getFreeBlocksLong();
    }

}
