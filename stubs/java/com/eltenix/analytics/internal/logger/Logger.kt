// Stands in for the analytics SDK's Logger.
package com.eltenix.analytics.internal.logger

import android.util.Log

object Logger {
    const val TAG = "DTDLogger"

    fun error(message: String) {
        Log.e(TAG, message)
    }

    fun debug(message: String) {
        Log.d(TAG, message)
    }
}
