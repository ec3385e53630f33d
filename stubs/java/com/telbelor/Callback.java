// Stand-in for the native game engine's bridge: the engine is not rebuilt, so the calls Java
// makes into it are logged under the tag "Callback", and the few values it answers come from
// the argument or from the state kept here.
package com.telbelor;

import android.util.Log;

public class Callback {

    private static final String TAG = "Callback";

    private static boolean sPortIapPur = false;

    public static void purchaseResult(boolean bought) {
        Log.i(TAG, "purchaseResult " + bought);
    }

    public static void fullHideWait() {
        Log.i(TAG, "fullHideWait");
    }

    public static void fullBack() {
        Log.i(TAG, "fullBack");
    }

    public static void goToMainMenu() {
        Log.i(TAG, "goToMainMenu");
    }

    public static void RestorePurchaseCallback(boolean restored, boolean checkComplete) {
        Log.i(TAG, "RestorePurchaseCallback " + restored + " " + checkComplete);
    }

    public static void backCallPurchaseItem(String name) {
        Log.i(TAG, "backCallPurchaseItem " + name);
    }

    public static void backCallPurchaseFailItem(String name) {
        Log.i(TAG, "backCallPurchaseFailItem " + name);
    }

    public static void sendSignCallBackInfo(String info) {
        Log.i(TAG, "sendSignCallBackInfo " + info);
    }

    public static synchronized void SetPortIapPur(int value) {
        Log.i(TAG, "SetPortIapPur " + value);
        sPortIapPur = value != 0;
    }

    public static synchronized boolean IsPortIapPur() {
        return sPortIapPur;
    }

    public static synchronized boolean GetPortIapPur() {
        return sPortIapPur;
    }

    // The engine's string table is not here: the id itself stands for its text.
    public static String getStringById(String id) {
        return id;
    }

    // Event names equal their ids.
    public static String getEventName(String id) {
        return id;
    }

    // A config value is its key, so callers can see which key they read.
    public static String getConfigInfo(String key) {
        return key;
    }

    public static String GetCurrentProfile() {
        return "default";
    }

    public static String getABTestID() {
        return "";
    }

    public static String getUserId() {
        return "";
    }

    public static int GetCountSession() {
        return 0;
    }

    public static int getHintCount() {
        return 0;
    }

    public static String getCurrentLocation() {
        return "";
    }

    public static boolean IsSandBoxMode() {
        return false;
    }
}
