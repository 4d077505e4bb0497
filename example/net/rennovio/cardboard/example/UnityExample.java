/*
 * Drives each plug-in class from plain JVM tests under Robolectric, using an activity that is
 * built fresh before every test as the context handed to the plug-in. Each test first sets up
 * device state through Robolectric shadows: audio parameters and devices, download requests,
 * permissions, broadcasts, call state or media rows. It then calls the plug-in's public methods in
 * the order a caller would and prints every call with its result through show. Nothing is
 * asserted, so a run reads as a transcript. Static plug-in state, such as PluginClass's track, the
 * SCO state field and the FileLister singleton, is not reset by the per-test activity.
 */
package net.rennovio.cardboard.example;

import static android.Manifest.permission.GET_ACCOUNTS;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.RECORD_AUDIO;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import calrovex.xperi.com.unityplugin.PluginClass;
import com.rennovio.androidjava.DetectCallState;
import com.rennovio.androidjava.Downloader;
import com.rennovio.androidjava.GetIntents;
import com.rennovio.androidjava.Permissions;
import com.rennovio.androidjava.Settings;
import com.rennovio.androidjava.vTimeAudioDeviceChanged;
import com.rennovio.androidjava.vTimeAudioDeviceUtils;
import com.rennovio.androidjava.vTimeAudioRecord;
import com.rennovio.androidjava.vTimeBluetoothSCOReceiver;
import com.sollerio.mvrjavautils.FileLister;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;

import net.rennovio.cardboard.stubs.AudioDevices;
import net.rennovio.cardboard.stubs.MicrophoneShadow;
import net.rennovio.cardboard.stubs.SettingsApp;

import java.util.Arrays;

/**
 * The start: does Unity's part under Robolectric, which stands for the Android device. It builds
 * the activity that Unity hands to the plug-in, creates each plug-in class with it as Unity's C#
 * scripts do, implements the interfaces that Unity hands in, plays the device and the other apps,
 * and prints each call with what came back. Run it with: mvn -q test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    /**
     * Replaced before every test by startUnity, so nothing stored on the activity carries over
     * from one test to the next.
     */
    private Activity activity;

    @Before
    public void startUnity() {
        // setup() takes the activity through create, start and resume, so the plug-ins get an
        // activity in the resumed state; get() returns that instance.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Formats any result for the transcript: String.valueOf turns null into "null", and the array
     * branches replace the type-and-hash form that valueOf gives for arrays, so int[]{2, 0} prints
     * as "[2, 0]". Only Object[], float[] and int[] get this treatment; other primitive arrays
     * still print in the type-and-hash form.
     */
    static void show(String call, Object result) {
        String text = String.valueOf(result);
        // String[] is an Object[], so the device-name arrays from names and the permission lists
        // print as readable lists.
        if (result instanceof Object[]) text = Arrays.toString((Object[]) result);
        if (result instanceof float[]) text = Arrays.toString((float[]) result);
        if (result instanceof int[]) text = Arrays.toString((int[]) result);
        System.out.println(call + " -> " + text);
    }

    /**
     * Walks the pre-rendered audio lifecycle. It asks for support before and after the device
     * parameter is set, enables, checks whether a second enable rewrites a parameter the device
     * changed, stops, enables again, and finally drives the audio-focus listener by hand.
     */
    @Test
    public void preRenderedAudio() {
        System.out.println("== PluginClass");
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Runs before the support parameter is set, so it shows the answer on a device that
        // reports nothing.
        show("IsPreRenderedAudioSupported(activity) before the device reports it", PluginClass.IsPreRenderedAudioSupported(activity));
        // The device: DTS pre-rendered audio is supported.
        audio.setParameters("DTS_SUPPORTS_PRERENDERED_AUDIO=true");
        show("IsPreRenderedAudioSupported(activity)", PluginClass.IsPreRenderedAudioSupported(activity));
        // PluginClassTest expects 0 here on success, and a parameter value equal to the playing
        // track's audio session id.
        show("EnablePreRenderedAudio(activity, 48000)", PluginClass.EnablePreRenderedAudio(activity, 48000));
        show("  the device's parameter", audio.getParameters("DTS_PRERENDERED_AUDIO_ENABLE"));
        // Robolectric records the last focus request; its listener is kept so that later the test
        // can act as the system taking focus away and giving it back.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
        show("  audio focus requested, listener", focus != null);
        // Resetting the parameter shows whether a second enable rewrites it; PluginClassTest
        // expects it to stay "unset" while a track already exists.
        audio.setParameters("DTS_PRERENDERED_AUDIO_ENABLE=unset");
        show("EnablePreRenderedAudio(activity, 48000) again", PluginClass.EnablePreRenderedAudio(activity, 48000));
        show("  the device's parameter, left as the device set it", audio.getParameters("DTS_PRERENDERED_AUDIO_ENABLE"));
        PluginClass.Stop();
        System.out.println("Stop()");
        // Compared by identity with the captured listener, so true means Stop abandoned the very
        // listener the enable registered.
        show("  audio focus given up", shadowOf(audio).getLastAbandonedAudioFocusListener() == focus);
        show("EnablePreRenderedAudio(activity, 48000) after Stop", PluginClass.EnablePreRenderedAudio(activity, 48000));
        show("  the device's parameter", audio.getParameters("DTS_PRERENDERED_AUDIO_ENABLE"));
        // Reset again so that the gain below shows whether the listener alone, with no enable
        // call, writes the parameter back.
        audio.setParameters("DTS_PRERENDERED_AUDIO_ENABLE=unset");
        System.out.println("the device takes audio focus away, then gives it back");
        // Calling the listener directly stands in for the system; PluginClassTest expects loss to
        // drop the track and gain to start a new one, even after Stop.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        show("  the device's parameter after the gain", audio.getParameters("DTS_PRERENDERED_AUDIO_ENABLE"));
        // The plug-in keeps its track in static state that outlives the test, so it is stopped
        // before the next test runs.
        PluginClass.Stop();
    }

    /** The phone's devices: built-in mic and speaker, a USB headset, a Bluetooth headset, wired headphones. */
    private static final int[] MONO = {1}, STEREO = {1, 2}, FLOAT = {AudioFormat.ENCODING_PCM_FLOAT}, RATES = {16000, 48000};
    /**
     * The input fixtures are static, so the same instances can be removed and re-added in
     * audioDeviceUtils and installed again for every activity.
     */
    private static final AudioDeviceInfo BUILT_IN_MIC = AudioDevices.input("Built-in mic", AudioDeviceInfo.TYPE_BUILTIN_MIC, MONO, FLOAT, RATES);
    private static final AudioDeviceInfo USB_MIC = AudioDevices.input("USB-C headset", AudioDeviceInfo.TYPE_USB_HEADSET, MONO, FLOAT, RATES);
    /**
     * removeInputDevice and addInputDevice later receive this exact object, so the list the
     * AudioManager reports changes by one entry.
     */
    private static final AudioDeviceInfo BLUETOOTH_MIC = AudioDevices.input("BT headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO, MONO, FLOAT, RATES);

    /**
     * Installs three inputs and two outputs on the activity's AudioManager before constructing
     * vTimeAudioDeviceUtils, so both the constructor and the first queries see the full set. Each
     * call builds a new utils object and replaces the lists installed before.
     */
    private vTimeAudioDeviceUtils audioDevices() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        audio.setInputDevices(Arrays.asList(BUILT_IN_MIC, USB_MIC, BLUETOOTH_MIC));
        audio.setOutputDevices(Arrays.asList(
                AudioDevices.output("Speaker", AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, STEREO, FLOAT, RATES),
                AudioDevices.output("Wired headphones", AudioDeviceInfo.TYPE_WIRED_HEADPHONES, STEREO, FLOAT, RATES)));
        // The callback handed to the plug-in only prints, so device add and remove notifications
        // show up in the transcript between the calls that caused them.
        return new vTimeAudioDeviceUtils(activity, new vTimeAudioDeviceChanged() {
            public void onAudioDevicesAdded() {
                System.out.println("  proxy onAudioDevicesAdded()");
            }

            public void onAudioDevicesRemoved() {
                System.out.println("  proxy onAudioDevicesRemoved()");
            }
        });
    }

    /**
     * Maps each device to "product name (type N)" at the same index. An empty array gives an empty
     * array, which show prints as "[]".
     */
    private static String[] names(AudioDeviceInfo[] devices) {
        String[] names = new String[devices.length];
        for (int i = 0; i < devices.length; i++) names[i] = devices[i].getProductName() + " (type " + devices[i].getType() + ")";
        return names;
    }

    /**
     * Queries the five installed devices through every lookup, unplugs and replugs the Bluetooth
     * headset to show cached device info, then turns Bluetooth SCO on and off with a simulated SCO
     * broadcast in between.
     */
    @Test
    public void audioDeviceUtils() {
        System.out.println("== vTimeAudioDeviceUtils");
        vTimeAudioDeviceUtils utils = audioDevices();
        show("HasHeadphones()", utils.HasHeadphones());
        show("GetMicrophones()", names(utils.GetMicrophones()));
        show("GetBuiltInMicrophone()", names(utils.GetBuiltInMicrophone()));
        show("HasBuiltInMicrophone()", utils.HasBuiltInMicrophone());
        // Called with true and with false in turn, so the two printed lists show what the flag
        // changes.
        show("GetAttachedAndBuiltInMicrophones(true)", names(utils.GetAttachedAndBuiltInMicrophones(true)));
        show("GetAttachedAndBuiltInMicrophones(false)", names(utils.GetAttachedAndBuiltInMicrophones(false)));
        show("GetBluetoothHeadset()", utils.GetBluetoothHeadset().getProductName());
        show("GetAudioDevice(GET_DEVICES_INPUTS, \"USB-C headset\", TYPE_USB_HEADSET)",
                utils.GetAudioDevice(AudioManager.GET_DEVICES_INPUTS, "USB-C headset", AudioDeviceInfo.TYPE_USB_HEADSET).getId());
        // The same name as the line above but with a non-matching type, so the printed value shows
        // what the lookup returns when only the name matches.
        show("GetAudioDevice(GET_DEVICES_INPUTS, \"USB-C headset\", TYPE_BLUETOOTH_SCO)",
                utils.GetAudioDevice(AudioManager.GET_DEVICES_INPUTS, "USB-C headset", AudioDeviceInfo.TYPE_BLUETOOTH_SCO));
        show("GetAudioDeviceType(\"BT headset\")", utils.GetAudioDeviceType("BT headset"));
        show("IsConnected(\"Wired headphones\")", utils.IsConnected("Wired headphones"));
        // "Car kit" is not among the installed devices, so this line and the IsUSB check show the
        // answer for an unknown name.
        show("IsConnected(\"Car kit\")", utils.IsConnected("Car kit"));
        show("IsBluetoothHeadset(\"BT headset\")", utils.IsBluetoothHeadset("BT headset"));
        show("IsUSB(\"USB-C headset\")", utils.IsUSB("USB-C headset"));
        show("IsUSB(\"Car kit\")", utils.IsUSB("Car kit"));
        // The Robolectric application starts without RECORD_AUDIO, so the first check runs before
        // the grant and the second after it.
        show("HasRecordingPermission() before it is granted", utils.HasRecordingPermission());
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO);
        show("HasRecordingPermission()", utils.HasRecordingPermission());

        System.out.println("the Bluetooth headset is unplugged");
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // Passing true notifies device callbacks. Idling the main looper delivers the queued
        // callback to the printing proxy before the next query.
        audio.removeInputDevice(BLUETOOTH_MIC, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Reading getProductName here assumes a non-null headset still comes back after the
        // unplug, which is only the case if utils kept the earlier result.
        show("GetBluetoothHeadset() from the cache", utils.GetBluetoothHeadset().getProductName());
        utils.ClearDeviceInfoCache();
        // No getProductName on this call: after the cache is cleared the result may be null, and
        // show prints that as "null" instead of throwing.
        show("GetBluetoothHeadset() after ClearDeviceInfoCache()", utils.GetBluetoothHeadset());
        System.out.println("the Bluetooth headset is plugged in again");
        // Plugging the headset back in restores the fixture, so the SCO steps below run with a
        // headset present.
        audio.addInputDevice(BLUETOOTH_MIC, true);
        shadowOf(Looper.getMainLooper()).idle();

        AudioManager manager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        utils.StartBluetooth();
        show("StartBluetooth(): Bluetooth SCO on, speakerphone on", manager.isBluetoothScoOn() + ", " + manager.isSpeakerphoneOn());
        System.out.println("the device reports SCO audio connected");
        // Plays the system's SCO state broadcast. Idle delivers it to the plug-in's receiver, and
        // the static BLUETOOTH_SCO_STATE field is read afterwards; being static, it keeps that
        // value after the test.
        activity.sendBroadcast(new Intent(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED)
                .putExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED));
        shadowOf(Looper.getMainLooper()).idle();
        show("  vTimeBluetoothSCOReceiver.BLUETOOTH_SCO_STATE", vTimeBluetoothSCOReceiver.BLUETOOTH_SCO_STATE);
        utils.StopBluetooth();
        show("StopBluetooth(): Bluetooth SCO on, speakerphone on", manager.isBluetoothScoOn() + ", " + manager.isSpeakerphoneOn());
    }

    /**
     * Records from the first microphone while MicrophoneShadow supplies fixed samples. It polls
     * data until nothing more is heard, changes the route, then starts the deprecated overload
     * with an unknown source.
     */
    @Test
    public void audioRecord() {
        System.out.println("== vTimeAudioRecord");
        // GetMicrophones()[0] would throw on an empty array; the fixture installs three inputs,
        // and which of them comes first depends on the order GetMicrophones returns.
        AudioDeviceInfo microphone = audioDevices().GetMicrophones()[0];
        // The microphone hears eight samples.
        MicrophoneShadow.setSamples(0.1f, 0.2f, 0.3f, 0.4f, 0.5f, 0.6f, 0.7f, 0.8f);
        vTimeAudioRecord record = new vTimeAudioRecord();
        // Eight samples are queued and 4 is passed as the third argument. The paired HasAudioData
        // and GetAudioData calls show how the samples come out over successive reads, and the
        // third pair shows the answer once the queue is empty.
        record.StartRecording(MediaRecorder.AudioSource.MIC, 48000, 4, microphone);
        System.out.println("StartRecording(MIC, 48000, 4, " + microphone.getProductName() + ")");
        show("HasAudioData()", record.HasAudioData());
        show("HasAudioData()", record.HasAudioData());
        show("GetAudioData()", record.GetAudioData());
        show("GetAudioData()", record.GetAudioData());
        show("HasAudioData() with nothing more heard", record.HasAudioData());
        show("GetAudioData()", record.GetAudioData());
        System.out.println("the device routes the recording to the built-in mic");
        // Changing the route and idling the looper fires the recorder's routing listener. lastLog
        // then picks out the line that listener logged.
        MicrophoneShadow.routeTo(BUILT_IN_MIC);
        shadowOf(Looper.getMainLooper()).idle();
        show("  the routing listener logs", lastLog("Routing changed"));
        record.StopRecording();
        System.out.println("StopRecording()");

        // New samples and a new recorder, because the previous recorder has been stopped.
        MicrophoneShadow.setSamples(0.9f, 1.0f);
        record = new vTimeAudioRecord();
        // 99 matches no MediaRecorder.AudioSource constant; the "Using Audio Source" log line
        // shows which source the plug-in chose instead.
        record.StartRecording(99, 48000, 2);
        System.out.println("StartRecording(99, 48000, 2), deprecated form with an unknown source");
        show("  the plug-in logs", lastLog("Using Audio Source"));
        show("HasAudioData()", record.HasAudioData());
        show("GetAudioData()", record.GetAudioData());
        record.StopRecording();
        System.out.println("StopRecording()");
    }

    /**
     * Scans every log entry tagged "vTime" and keeps the last one whose message starts with the
     * prefix, so a later match replaces an earlier one. It returns null when nothing matches,
     * which show prints as "null".
     */
    private static String lastLog(String start) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("vTime")) {
            if (item.msg.startsWith(start)) found = item.msg;
        }
        return found;
    }

    /**
     * Plays the download service against Downloader: two requests, pending and running states, a
     * replaced request, a second Downloader reading saved ids, completion broadcasts,
     * StopAllDownloads, a request without INTERNET, and a free-space query.
     */
    @Test
    public void downloads() throws Exception {
        System.out.println("== Downloader");
        String game = "https://example.com/game.zip", music = "https://example.com/music.zip", art = "https://example.com/art.zip";
        // The device grants INTERNET, a normal permission, at install.
        shadowOf(activity.getApplication()).grantPermissions(INTERNET);
        DownloadManager service = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager device = shadowOf(service);
        Downloader downloader = new Downloader(activity);
        // Before any request DownloaderTest expects an empty array here; once a download is
        // tracked it expects two entries, the first being the service's status.
        show("DownloadStatus(game) before any request", downloader.DownloadStatus(game));
        // The last argument picks the networks: DownloaderTest expects Wi-Fi only for false and
        // Wi-Fi plus mobile for true, which the loop below prints.
        downloader.Request(game, "file:///sdcard/Download/game.zip", false);
        downloader.Request(music, "file:///sdcard/Download/music.zip", true);
        // The service numbers requests from 0 in request order, so ids 0 and 1 are game and music.
        // Each is marked pending because Downloader reads status from the service.
        for (int id = 0; id < device.getRequestCount(); id++) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(device.getRequest(id));
            request.setStatus(DownloadManager.STATUS_PENDING);
            show("  the service got request " + id, request.getUri() + " to " + request.getDestination()
                    + ", networks " + request.getAllowedNetworkTypes());
        }
        show("DownloadStatus(game)", downloader.DownloadStatus(game));
        show("DownloadAlreadyExists(game)", downloader.DownloadAlreadyExists(game));
        // No total size is set yet; DownloaderTest expects 0 here.
        show("Progress(game) with no total yet", downloader.Progress(game));
        System.out.println("the service runs the game download: 512 of 2048 bytes");
        ShadowDownloadManager.ShadowRequest running = shadowOf(device.getRequest(0));
        running.setStatus(DownloadManager.STATUS_RUNNING);
        running.setBytesSoFar(512);
        // 512 of 2048 bytes, so Progress prints 512 / 2048 = 0.25.
        running.setTotalSize(2048);
        show("DownloadStatus(game)", downloader.DownloadStatus(game));
        show("Progress(game)", downloader.Progress(game));
        // Requesting a running download again: DownloaderTest expects the old request to be
        // removed and a new one queued. Ids are not reused, so the new request is 2.
        downloader.Request(game, "file:///sdcard/Download/game.zip", false);
        show("Request(game) again: the service has request 0", device.getRequest(0) != null);
        show("  and the new request 2 for", shadowOf(device.getRequest(2)).getUri());
        // Marked pending so that the Downloader built below finds an active entry under the
        // restored ids.
        shadowOf(device.getRequest(2)).setStatus(DownloadManager.STATUS_PENDING);
        System.out.println("a new Downloader reads the saved ids");
        show("new Downloader(activity).DownloadStatus(music)", new Downloader(activity).DownloadStatus(music));

        System.out.println("the service completes game, fails music, and announces an unknown id 7");
        // Downloader learns of final states only from ACTION_DOWNLOAD_COMPLETE broadcasts, so
        // statuses are set first and then announced for ids 2 (game), 1 (music) and 7, an id no
        // Downloader requested.
        shadowOf(device.getRequest(2)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        shadowOf(device.getRequest(1)).setStatus(DownloadManager.STATUS_FAILED);
        for (long id : new long[]{2, 1, 7}) {
            activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        // Idling delivers all three broadcasts to the registered receiver before the queries below
        // read the results.
        shadowOf(Looper.getMainLooper()).idle();
        show("IsCompleted(game)", downloader.IsCompleted(game));
        show("Progress(game)", downloader.Progress(game));
        show("HasError(game)", downloader.HasError(game));
        show("HasError(music)", downloader.HasError(music));
        show("DownloadStatus(music), its id dropped", downloader.DownloadStatus(music));

        downloader.Request(art, "file:///sdcard/Download/art.zip", true);
        // art is the fourth request, so it has id 3.
        shadowOf(device.getRequest(3)).setStatus(DownloadManager.STATUS_PENDING);
        show("Request(art): DownloadStatus(art)", downloader.DownloadStatus(art));
        // DownloaderTest expects StopAllDownloads to remove every tracked request from the service
        // and to leave the status empty.
        downloader.StopAllDownloads();
        show("StopAllDownloads(): the service has request 3", device.getRequest(3) != null);
        show("  DownloadStatus(art)", downloader.DownloadStatus(art));
        System.out.println("the app loses INTERNET");
        // Without INTERNET the next Request should fail. HasPermissionError is expected to flag
        // art only, not game, whose request came before the denial.
        shadowOf(activity.getApplication()).denyPermissions(INTERNET);
        downloader.Request(art, "file:///sdcard/Download/art.zip", true);
        show("HasPermissionError(art)", downloader.HasPermissionError(art));
        show("HasPermissionError(game)", downloader.HasPermissionError(game));

        String storage = activity.getFilesDir().getPath();
        // Arguments are block count 100000, free blocks 1000 and available blocks 1000. At 4096
        // bytes a block, SpaceFree prints 1000 × 4096 = 4096000.
        ShadowStatFs.registerStats(storage, 100000, 1000, 1000);
        show("SpaceFree(" + storage + ") with 1000 free blocks of 4096 bytes", downloader.SpaceFree(storage));
    }

    /**
     * Registers the callback for two custom actions and broadcasts each action plus one that was
     * never added. It then sends ordered broadcasts with consume on and off next to a
     * lower-priority receiver, and finally broadcasts once more after onDestroy.
     */
    @Test
    public void intents() {
        System.out.println("== GetIntents");
        String paired = "com.example.CONTROLLER_PAIRED", lowBattery = "com.example.CONTROLLER_LOW_BATTERY";
        GetIntents intents = new GetIntents();
        intents.Init(activity);
        System.out.println("Init(activity), setCallback(callback)");
        // The lambda implements the callback interface with a single method that receives the
        // action string.
        intents.setCallback(action -> System.out.println("  callback onIntentReceived(" + action + ")"));
        intents.AddIntent(paired);
        intents.AddIntent(lowBattery);
        System.out.println("AddIntent(" + paired + "), AddIntent(" + lowBattery + ")");
        // "com.example.NOT_ADDED" was never added, so no callback line should follow its
        // announcement.
        for (String action : new String[]{paired, lowBattery, "com.example.NOT_ADDED"}) {
            System.out.println("another app broadcasts " + action);
            activity.sendBroadcast(new Intent(action));
            // Idling after each send makes each callback print directly under the line that
            // announced its broadcast.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Another app's receiver of lower priority.
        IntentFilter lowerPriority = new IntentFilter(paired);
        // Priority 1 places the other app's receiver in the ordered-broadcast chain, so its
        // printed line shows whether delivery went on past the plug-in's receiver.
        lowerPriority.setPriority(1);
        activity.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                System.out.println("  the other app's receiver got " + intent.getAction());
            }
        }, lowerPriority);
        // In an ordered broadcast a receiver can abort delivery to receivers of lower priority.
        // Running with 1 and then 0 shows, through whether the other app's line prints, which
        // setting stops it.
        for (int consume : new int[]{1, 0}) {
            intents.setConsume(consume);
            System.out.println("setConsume(" + consume + "), another app sends an ordered broadcast of " + paired);
            activity.sendOrderedBroadcast(new Intent(paired), null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        intents.onDestroy();
        // The other app's receiver is still registered, so any line here comes from it; a callback
        // line would mean the plug-in's receiver is still registered.
        System.out.println("onDestroy(), another app broadcasts " + paired);
        activity.sendBroadcast(new Intent(paired));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void permissions() {
        System.out.println("== Permissions");
        // The device: RECORD_AUDIO and INTERNET granted, a rationale to show for READ_PHONE_STATE.
        shadowOf(activity.getApplication()).grantPermissions(RECORD_AUDIO, INTERNET);
        // Only READ_PHONE_STATE has a rationale flag, which is what lets GetPermissionsStatus tell
        // "ask again" apart from a permanent refusal.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        Permissions permissions = new Permissions(activity);
        // Read from the test application's manifest, so this list sets which permissions the later
        // calls can report as missing.
        show("GetManifestPermissions()", permissions.GetManifestPermissions());
        show("GetMissingPermissions()", permissions.GetMissingPermissions());
        show("GetPermissionsStatus()", permissions.GetPermissionsStatus());
        // Robolectric records the request that reaches the activity without simulating a reply, so
        // grants are unchanged afterwards and the printed list is what was asked for.
        permissions.RequestMissingPermissions();
        show("RequestMissingPermissions() reached the activity with",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        permissions.RequestPermissions(new String[]{READ_PHONE_STATE});
        show("RequestPermissions([READ_PHONE_STATE]) reached the activity with",
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        show("GetPermissionsStatus() after the user refused them, most for good", permissions.GetPermissionsStatus());
        // The user grants all but GET_ACCOUNTS and READ_PHONE_STATE, which still has its rationale.
        String[] all = permissions.GetManifestPermissions();
        // Grants every manifest permission and then takes two back. READ_PHONE_STATE keeps its
        // rationale flag while GET_ACCOUNTS has none.
        shadowOf(activity.getApplication()).grantPermissions(all);
        shadowOf(activity.getApplication()).denyPermissions(GET_ACCOUNTS, READ_PHONE_STATE);
        show("GetPermissionsStatus() with READ_PHONE_STATE to ask again", permissions.GetPermissionsStatus());
        // Granting READ_PHONE_STATE leaves GET_ACCOUNTS as the only denied permission, and the two
        // CheckPermission calls compare a granted one with that denied one.
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        show("GetPermissionsStatus() with only GET_ACCOUNTS denied", permissions.GetPermissionsStatus());
        show("CheckPermission(RECORD_AUDIO)", permissions.CheckPermission(RECORD_AUDIO));
        show("CheckPermission(GET_ACCOUNTS)", permissions.CheckPermission(GET_ACCOUNTS));
    }

    @Test
    public void settings() throws Exception {
        System.out.println("== Settings");
        Settings settings = new Settings(activity);
        // Runs before the settings app is installed, showing the answer when its preferences do
        // not exist.
        show("GetForceCellular() without the settings app", settings.GetForceCellular());
        // The settings app is installed and writes its preferences.
        SettingsApp.install(activity).edit()
                .putBoolean("on_cellular", true).putBoolean("is_roaming", false).putBoolean("no_space", true).commit();
        // commit() writes synchronously, so the values are present before these reads.
        show("GetForceCellular()", settings.GetForceCellular());
        show("GetForceRoaming()", settings.GetForceRoaming());
        show("GetNoSpace()", settings.GetNoSpace());
    }

    @Test
    public void callState() {
        System.out.println("== DetectCallState");
        DetectCallState detector = new DetectCallState();
        detector.setCallback(incall -> show("  callback onCallStateChanged", incall));
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // Registers the detector for call-state changes. Robolectric calls listeners synchronously
        // on setCallState, so each callback prints directly under the line that caused it, and
        // registration itself may print the current state.
        telephony.listen(detector, PhoneStateListener.LISTEN_CALL_STATE);
        ShadowTelephonyManager phone = shadowOf(telephony);
        System.out.println("the phone rings");
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, "5550100");
        System.out.println("the call is answered");
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        System.out.println("the call ends");
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
    }

    @Test
    public void fileLister() {
        System.out.println("== FileLister");
        // The camera and another app store images in the media provider.
        Uri first = null;
        // Three images with a display name and relative path each; the Uri of the first one is
        // kept for the getRealPathFromURI call at the end.
        for (String[] image : new String[][]{{"beach.jpg", "Camera/"}, {"menu.png", "Screenshots/"}, {"sunset.jpg", "Camera/"}}) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, image[0]);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, image[1]);
            // insert returns the Uri of the new row, which is printed and later resolved back to a
            // path.
            Uri stored = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            show("the device stores " + image[1] + image[0], stored);
            if (first == null) first = stored;
        }
        // FileLister is a singleton, so the context set here stays on the shared instance after
        // the test; it must be set before listFiles and getRealPathFromURI.
        FileLister.instance().setContext(activity);
        show("listFiles(\"\")", FileLister.instance().listFiles(""));
        show("getRealPathFromURI(activity, " + first + ")", FileLister.instance().getRealPathFromURI(activity, first));
    }
}
