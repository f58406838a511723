// Stand-in for the bridge to the native game engine, which is not rebuilt here: it logs the
// method that the engine is told to run and its parameters.
package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

public class AndroidNDKHelper {
    private static final String TAG = "AndroidNDKHelper";

    public static void SendMessageWithParameters(String methodToCall, JSONObject paramList) {
        // Nothing reaches native code here; this log line is what the tests check.
        Log.i(TAG, methodToCall + " " + paramList);
    }
}
