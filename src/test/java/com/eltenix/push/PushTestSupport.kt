package com.eltenix.push

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.PushClient
import com.eltenix.push.internal.utils.PushBase
import com.google.firebase.FirebaseApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Records the listener's callbacks as short lines. */
class Recorder : DTDPushListener {
    /**
     * Callbacks are appended in the order they arrive, so tests can compare whole sequences.
     */
    val events = mutableListOf<String>()
    override fun onPushServiceRegistrationSuccessful(deviceToken: String) { events += "token:$deviceToken" }
    override fun onPushServiceRegistrationFailed(error: String) { events += "failed:$error" }
    /**
     * Only the "_k" value is kept, so a message without one records "received:null".
     */
    override fun onPushNotificationReceived(message: Map<String, String>) { events += "received:${message["_k"]}" }
    override fun onPushNotificationOpened(pushMessage: DTDPushMessage, actionButton: DTDActionButton?) {
        events += "opened:${pushMessage.systemId}:${actionButton?.id}"
    }
}

val context: Context get() = RuntimeEnvironment.getApplication()

/** A fresh start: no client, analytics not initialised, no default FirebaseApp (a static of its stand-in). */
fun resetPush() {
    PushClient.instance = null
    DTDAnalytics.initialized = false
    // Clears the private static default app by reflection so the next initialisation starts from
    // scratch; this breaks if the field is renamed.
    FirebaseApp::class.java.getDeclaredField("sDefaultApp").apply { isAccessible = true }.set(null, null)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Registering the "com.google.android.gms" package lets code that looks up that package find it.
 */
fun installPlayServices() = shadowOf(context.packageManager).installPackage(PackageInfo().apply {
    packageName = "com.google.android.gms"
    applicationInfo = ApplicationInfo().apply { packageName = "com.google.android.gms" }
})

/** The client as the app gets it, with a token stored by an earlier run. */
internal fun clientWithStoredToken(): PushClient {
    // The token is saved before getInstance so the new client starts with it already stored.
    PushBase.saveFirebaseToken(context, "stored")
    installPlayServices()
    return PushClient.getInstance(context, "1", "project", "app", "key")
}

/**
 * Keys in extra are added after "_k" and "title", so passing either key replaces the default.
 */
fun message(id: Int, vararg extra: Pair<String, String>) = DTDPushMessage(mapOf("_k" to "$id", "title" to "T") + extra)

/** The analytics events logged so far, as "name: parameters". */
fun analytics(): List<String> = ShadowLog.getLogsForTag(DTDAnalytics.TAG).map { it.msg }
