/*
 * Helpers that check Google Play services availability and fetch the Firebase Messaging token.
 * PushClient calls them during initialization and token requests.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDPushListener
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

object PushUtils {

    /**
     * Returns true only for ConnectionResult.SUCCESS. Any other code, or a thrown Exception or
     * Error, is reported to the listener and gives false; an Error is also logged through
     * EventsRouter.
     */
    internal fun checkPlayServices(context: Context, pushListener: DTDPushListener?): Boolean {
        return try {
            val apiAvailability = GoogleApiAvailability.getInstance()
            val resultCode = apiAvailability.isGooglePlayServicesAvailable(context)
            if (resultCode != ConnectionResult.SUCCESS) {
                pushListener?.onPushServiceRegistrationFailed("This device is not supported. Code: " + resultCode)
                return false
            }
            true
        } catch (e: Exception) {
            pushListener?.onPushServiceRegistrationFailed(e.toString())
            false
        } catch (e: Error) {
            EventsRouter.sendLog(DTDLogLevel.Error, "checkPlayServices", e)
            pushListener?.onPushServiceRegistrationFailed(e.toString())
            false
        }
    }

    internal fun getToken(context: Context): Task<String> {
        // Initializes the default FirebaseApp from the app's resources before asking for the
        // token. The returned Task completes asynchronously.
        FirebaseApp.initializeApp(context)
        return FirebaseMessaging.getInstance().token
    }

}
