// Stand-in for the debug store: buy() only logs and answers unpaid; setBought() is called by
// tests alone.
package com.telbelor;

import android.app.Activity;
import android.util.Log;

public class DebugPurchase {

    private static final String TAG = "DebugPurchase";

    private static DebugPurchase sInstance;

    private boolean mBought = false;

    public static synchronized DebugPurchase getInstance() {
        if (sInstance == null) {
            sInstance = new DebugPurchase();
        }
        return sInstance;
    }

    public void buy(Activity activity, String sku) {
        Log.i(TAG, "buy " + sku + ": not paid");
    }

    public synchronized boolean isBought() {
        return mBought;
    }

    // Test hook: nothing in the program calls it.
    public synchronized void setBought(boolean bought) {
        mBought = bought;
    }
}
