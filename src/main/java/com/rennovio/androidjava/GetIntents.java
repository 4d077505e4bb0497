/*
 * Forwards chosen broadcast actions to a host callback. Init creates one receiver and an empty
 * filter with a fixed priority. Each AddIntent adds an action and registers the receiver again
 * with the enlarged filter. On each broadcast the receiver passes the action string to the static
 * callback. When consume is set, it also aborts the broadcast so lower-priority receivers of an
 * ordered broadcast do not get it. The callback and consume flag are static, so every instance
 * shares them.
 */
package com.rennovio.androidjava;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class GetIntents {

    private static final String TAG = "UnityPluginGetIntents";

    IntentFilter mFilter = null;
    private Context mcontext = null;
    /**
     * Priority affects only ordered broadcasts, where higher values run first; 999 sits just below
     * the 1000 limit for app filters.
     */
    private int FILTER_PRI = 999;


    public interface IntentReceivedCallback {
        void onIntentReceived(String intentAction);

    }
    /**
     * Static, so a callback set through any instance serves every receiver created here.
     */
    public static IntentReceivedCallback intentcallback = null;


    public static Boolean consume = true;

    public void Init(Context pcontext) {
        try {
            Log.d(TAG, "GetIntents.Init");

            mcontext = pcontext;

            if (mcontext == null)
                Log.d(TAG, "  context is NULL");

            mIntentReceiver = new VTimeIntentBroadcastReceiver();

            if (mIntentReceiver == null)
                Log.d(TAG, "Init : new mIntentReceiver  failed");

            mFilter = new IntentFilter();

            if (mFilter == null)
                Log.d(TAG, "GetIntents.Init : mFilter==null");
            else
                mFilter.setPriority(FILTER_PRI);

        } catch (Exception ex) {
            Log.e(TAG, "Init :   failed" + ex.toString());
        }

    }


    /**
     * Fires one test message immediately so the host can confirm the callback link works before
     * any real broadcast arrives.
     */
    public void setCallback(IntentReceivedCallback pintentcallback){
        Log.d(TAG, "GetIntents.setCallback");
        GetIntents.intentcallback = pintentcallback;
        if (GetIntents.intentcallback != null)
        {
            GetIntents.intentcallback.onIntentReceived("#CALLBACK IS FUNCTIONAL");
        }
    }


    /**
     * Only the value 1 turns consuming on; 0, 2 or any other value turns it off.
     */
    public void setConsume(int pconsume){
        consume = ( pconsume ==1);
    }

    public class VTimeIntentBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent != null) {

                if (GetIntents.intentcallback != null) {
                    GetIntents.intentcallback.onIntentReceived(intent.getAction());
                    // Stop propagation to other receivers while consume is set
                    if (consume)
                        this.abortBroadcast();
                }
                else
                    Log.d(TAG, "VTimeIntentBroadcastReceiver.onReceive : intentcallback==null");


            }
        }
    }
    private VTimeIntentBroadcastReceiver mIntentReceiver = null;


    /**
     * The receiver must currently be registered, which means at least one AddIntent must have
     * succeeded, because unregistering a receiver that is not registered throws.
     */
    public void onDestroy(){
        Log.d(TAG, "GetIntents.onDestroy");
        mcontext.unregisterReceiver(mIntentReceiver);
    }


    /**
     * Actions accumulate in the same filter, and the receiver's earlier registration is replaced
     * by one with every action added so far.
     */
    public void AddIntent( String intentname){
        Log.d(TAG, "AddIntent(" + intentname + ")");

        if (mFilter == null)
            Log.d(TAG, "AddIntent - mFilter==null");
        else{
            // The action count is read before adding: a nonzero count means an earlier AddIntent
            // already registered the receiver, so it is unregistered first and not registered
            // twice.
            boolean registered = mFilter.countActions() > 0;
            mFilter.addAction(intentname);
            mFilter.setPriority(FILTER_PRI);

            if (mcontext == null)
                Log.d(TAG, "ERROR: AddIntent - mcontext==null");

            if (mIntentReceiver == null)
                Log.d(TAG, "ERROR: AddIntent - mIntentReceiver==null");
            else {
                try {
                    if (registered)
                        mcontext.unregisterReceiver(mIntentReceiver);
                    mcontext.registerReceiver(mIntentReceiver, mFilter);
                } catch (Exception e) {
                    Log.d(TAG, " EXCEPTION AddIntent :  registerReceiver :" + e.getMessage());
                }
            }
        }
    }
}
