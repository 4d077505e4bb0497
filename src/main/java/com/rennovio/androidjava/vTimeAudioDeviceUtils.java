/*
 * Answers questions about attached audio inputs and outputs: whether headphones or a built-in
 * microphone exist, which microphones to offer and in what order, and whether a named device is
 * connected. Input and output lists are fetched from AudioManager once and reused until
 * ClearDeviceInfoCache. Most queries therefore see the devices present at the first call after
 * construction or clearing; IsConnected(String) alone asks afresh. The constructor also registers
 * a device callback that relays add and remove events to the caller's listener, and a receiver
 * that tracks the Bluetooth SCO state.
 */
package com.rennovio.androidjava;

import android.Manifest;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class vTimeAudioDeviceUtils {
    /**
     * Types are matched by exact code; Bluetooth and USB types appear in both the headphone and
     * microphone lists, and no built-in type appears in any of them.
     */
    private static int[] ACCEPTED_AS_HEADPHONES = {AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_WIRED_HEADSET};
    private static int[] ACCEPTED_AS_BLUETOOTH = {AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO};
    private static int[] ACCEPTED_AS_MICROPHONE =  {AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_DEVICE, AudioDeviceInfo.TYPE_USB_ACCESSORY};
    private static int [] USB_DEVICE_TYPES = {AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_USB_ACCESSORY, AudioDeviceInfo.TYPE_USB_DEVICE};

    private AudioManager audioManager;
    /**
     * Null means not yet fetched; GetAudioDevices fills each array on demand and
     * ClearDeviceInfoCache resets both.
     */
    private AudioDeviceInfo[] inputDeviceInfoCache;
    private AudioDeviceInfo[] outputDeviceInfoCache;

    private Context context;

    public vTimeAudioDeviceUtils(Context context, vTimeAudioDeviceChanged callback) {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A Handler built without a looper argument uses the calling thread's looper, so that
        // thread must have one, and device events arrive on it.
        audioManager.registerAudioDeviceCallback(new vTimeAudioDeviceCallback(callback),new Handler());

        this.context = context;

        vTimeBluetoothSCOReceiver scoReceiver = new vTimeBluetoothSCOReceiver();
        // The receiver stores each SCO state broadcast in its static BLUETOOTH_SCO_STATE field.
        this.context.registerReceiver(scoReceiver, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
    }

    public boolean HasRecordingPermission() {
        int permissionCheck = context.checkSelfPermission(Manifest.permission.RECORD_AUDIO);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Needed after device changes, because no code here clears the cached arrays when the callback
     * fires.
     */
    public void ClearDeviceInfoCache() {
        outputDeviceInfoCache = null;
        inputDeviceInfoCache = null;
    }

    public void StartBluetooth() {
        // Turns speakerphone and SCO on before starting the SCO link; StopBluetooth undoes the
        // same three steps in reverse order.
        audioManager.setSpeakerphoneOn(true);
        audioManager.setBluetoothScoOn(true);
        audioManager.startBluetoothSco();
    }

    public void StopBluetooth() {
        audioManager.stopBluetoothSco();
        audioManager.setBluetoothScoOn(false);
        audioManager.setSpeakerphoneOn(false);
    }

    // Only inputs and outputs are cached; any other flag yields null
    private AudioDeviceInfo[] GetAudioDevices(int deviceFlags)  {
        AudioDeviceInfo[] deviceInfo  = null;
        switch(deviceFlags) {
            case AudioManager.GET_DEVICES_OUTPUTS:
                if(outputDeviceInfoCache==null)
                    outputDeviceInfoCache =audioManager.getDevices(deviceFlags);
                deviceInfo = outputDeviceInfoCache;
                break;
            case AudioManager.GET_DEVICES_INPUTS:
                if(inputDeviceInfoCache==null)
                    inputDeviceInfoCache = audioManager.getDevices(deviceFlags);
                deviceInfo =  inputDeviceInfoCache;
                break;
        }
        return deviceInfo;
    }

    public AudioDeviceInfo GetAudioDevice(int devicesFlag, String name, int type) {
        // Only the two cached flags are valid here; a match needs both the exact product name and
        // the exact type code.
        return FirstWithNameAndType(GetAudioDevices(devicesFlag), name, type);
    }

    private void printDevices(AudioDeviceInfo [] devices) {
        // Logs each device's product name and type, then every supported channel count, encoding,
        // sample rate and channel mask, one entry per line.
        Log.d("vTime", "Device Info:");
        for (int i = 0; i < devices.length; i++) {
            Log.d("vTime", devices[i].getProductName().toString() + ", Type: " + devices[i].getType());
            Log.d("vTime", "Channels");
            printArray(devices[i].getChannelCounts());
            Log.d("vTime", "Encodings");
            printArray(devices[i].getEncodings());
            Log.d("vTime", "Sample Rates");
            printArray(devices[i].getSampleRates());
            Log.d("vTime", "Channel Index Masks");
            printArray(devices[i].getChannelIndexMasks());
            Log.d("vTime", "Channel Masks");
            printArray(devices[i].getChannelMasks());
        }
    }

    private void printArray(int [] arr) {
        for (int j = 0; j < arr.length; j++) {
            Log.d("vTime", "" + j + ": " + arr[j]);
        }
    }

    public boolean HasHeadphones() {
        return HasAnyValidType(GetAudioDevices(AudioManager.GET_DEVICES_OUTPUTS), ACCEPTED_AS_HEADPHONES);
    }

    /**
     * Stops at the first device whose type is in validTypes; an empty device array gives false.
     */
    private static boolean HasAnyValidType(AudioDeviceInfo[] d, int[] validTypes) {
        for (int i = 0; i < d.length; i++) {
            for (int j = 0; j < validTypes.length; j++) {
                if (d[i].getType() == validTypes[j])
                    return true;
            }
        }
        return false;
    }


    /**
     * Scans devices in array order and returns the first whose type is listed. With an A2DP device
     * ahead of an SCO one, A2DP wins whatever order validType has; null if none match.
     */
    private static AudioDeviceInfo FirstWithType(AudioDeviceInfo[] d, int[] validType) {
        AudioDeviceInfo returnDevice = null;
        for (int i = 0; returnDevice==null && i < d.length; i++) {
            for (int j = 0; returnDevice==null && j < validType.length; j++) {
                if (d[i].getType() == validType[j]) {
                    returnDevice = d[i];
                }
            }
        }
        return returnDevice;
    }

    /**
     * Product names are compared exactly, case included, and the first match in array order wins.
     */
    private static AudioDeviceInfo FirstWithName(AudioDeviceInfo[] d, String name) {
        for (int i = 0; i < d.length; i++) {
            if(d[i].getProductName().toString().equals(name)) {
                return d[i];
            }
        }
        return null;
    }

    private static AudioDeviceInfo FirstWithNameAndType(AudioDeviceInfo[] d, String name, int type) {
        for (int i = 0; i < d.length; i++) {
            if(d[i].getProductName().toString().equals(name) && d[i].getType() == type) {
                return d[i];
            }
        }
        return null;
    }

    public boolean IsConnected(String deviceName) {
        // Queries inputs and outputs together on every call, bypassing both caches, so it sees
        // devices attached since the last fetch.
        return IsConnected(audioManager.getDevices(AudioManager.GET_DEVICES_ALL), deviceName);
    }

    private boolean IsConnected(AudioDeviceInfo[] d, String name) {
        for (int i = 0; i < d.length; i++) {
            if(d[i].getProductName().toString().equals(name)) {
                return true;
            }
        }
        return false;
    }

    public boolean IsBluetoothHeadset(String deviceName) {
        AudioDeviceInfo[] d =  GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        return IsConnected(d, deviceName) && HasAnyValidType(d, ACCEPTED_AS_BLUETOOTH);
    }

    public boolean IsUSB(String deviceName) {
        AudioDeviceInfo[] d =  GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        return IsConnected(d, deviceName) &&  HasAnyValidType(d, USB_DEVICE_TYPES);
    }

    /**
     * Built-in microphones are left out, since TYPE_BUILTIN_MIC is not in ACCEPTED_AS_MICROPHONE;
     * the result is a new array, empty when nothing matches.
     */
    public AudioDeviceInfo[] GetMicrophones() {
        AudioDeviceInfo[] deviceList = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> acceptedMics = new ArrayList<>();
        for(int i=0;i<deviceList.length;i++) {
            for (int j = 0; j < ACCEPTED_AS_MICROPHONE.length; j++) {
                if (deviceList[i].getType() == ACCEPTED_AS_MICROPHONE[j]) {
                    acceptedMics.add(deviceList[i]);
                }
            }
        }
        deviceList = acceptedMics.toArray(new AudioDeviceInfo[acceptedMics.size()]);
        printDevices(deviceList);
        return deviceList;
    }

    /**
     * Keeps only built-in microphones from the cached input list, in platform order, and logs
     * them.
     */
    public AudioDeviceInfo[] GetBuiltInMicrophone() {
        AudioDeviceInfo[] deviceList = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> acceptedMics = new ArrayList<>();
        for(int i=0;i<deviceList.length;i++) {
            if (deviceList[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                acceptedMics.add(deviceList[i]);
            }
        }
        deviceList = acceptedMics.toArray(new AudioDeviceInfo[acceptedMics.size()]);
        printDevices(deviceList);
        return deviceList;
    }

    public boolean HasBuiltInMicrophone() {
        AudioDeviceInfo[] devices = GetBuiltInMicrophone();
        // An empty array means the cached input list held no built-in microphone.
        return devices!=null && devices.length>0;
    }

    /**
     * Collects built-in and external microphones in one pass, then sorts them with the built-in
     * group first or last. With inputs [USB, built-in], true gives [built-in, USB] and false keeps
     * [USB, built-in].
     */
    public AudioDeviceInfo[] GetAttachedAndBuiltInMicrophones(final boolean putBuiltInAtStart) {
        AudioDeviceInfo[] deviceList = GetAudioDevices(AudioManager.GET_DEVICES_INPUTS);
        ArrayList<AudioDeviceInfo> acceptedMics = new ArrayList<>();
        for(int i=0;i<deviceList.length;i++) {
            if (deviceList[i].getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                acceptedMics.add(deviceList[i]);
                // Skips the external type loop; each listed type appears once in it, so no device
                // is added twice.
                continue;
            } 

            for (int j = 0; j < ACCEPTED_AS_MICROPHONE.length; j++) {
                if (deviceList[i].getType() == ACCEPTED_AS_MICROPHONE[j]) {
                    acceptedMics.add(deviceList[i]);
                }
            }
        }
        
        // Sort so Built-In comes first or last
        Collections.sort(acceptedMics, new Comparator<AudioDeviceInfo>() {

                        @Override
                    public int compare(AudioDeviceInfo o1, AudioDeviceInfo o2) {
                        
                        // Set when a device's type is in ACCEPTED_AS_MICROPHONE, that is,
                        // external; a built-in device leaves it false.
                        boolean one = false;
                        boolean two= false;
                        
                        for (int j = 0; j < ACCEPTED_AS_MICROPHONE.length; j++) {
                            if (o1.getType() == ACCEPTED_AS_MICROPHONE[j]) {
                                one = true;
                            }

                            if (o2.getType() == ACCEPTED_AS_MICROPHONE[j]) {
                                two = true;
                            }
                        }
                            
                        // Two external or two built-in microphones compare equal and keep their
                        // order, since Collections.sort is stable.
                        if(one == two)
                            return 0;

                        // If o1 is external and o2 built-in, the result is 1 (o1 after) when
                        // built-in goes first, else -1. A built-in o1 and an external o2 give -1
                        // when built-in goes first and 1 otherwise.
                        int middleReturn = -1;
                        if(one==true && two == false) {
                            if(putBuiltInAtStart) {
                                middleReturn = 1;
                            }
                        } else if(!putBuiltInAtStart) {
                            middleReturn = 1;
                        }
                        return middleReturn;
                    }
                });

        deviceList = acceptedMics.toArray(new AudioDeviceInfo[acceptedMics.size()]);
        printDevices(deviceList);
        return deviceList;
    }

    public AudioDeviceInfo GetBluetoothHeadset() {
        // Returns the first Bluetooth A2DP or SCO input in cached list order, or null when none is
        // present.
        return FirstWithType(GetAudioDevices(AudioManager.GET_DEVICES_INPUTS), ACCEPTED_AS_BLUETOOTH);
    }

    public int GetAudioDeviceType(String name) {
        // Reads inputDeviceInfoCache directly, so an earlier input query must have filled it and a
        // device with that exact name must be in it.
        return FirstWithName(inputDeviceInfoCache, name).getType();
    }
}
