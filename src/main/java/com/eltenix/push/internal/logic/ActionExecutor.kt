package com.eltenix.push.internal.logic

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushMessage

/**
 * Runs the action of a pressed push: the button's action, else the message's. A URL or deep link
 * opens with ACTION_VIEW; no action (or one nothing can open) opens the app.
 */
internal class ActionExecutor(private val context: Context) {

    fun executeAction(message: DTDPushMessage, button: DTDActionButton?) {
        val action = button?.actionString?.takeIf { it.isNotBlank() } ?: message.actionString?.takeIf { it.isNotBlank() }
        if (action != null) {
            try {
                // Outside an activity, startActivity needs FLAG_ACTIVITY_NEW_TASK.
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(action)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                // Once an activity has started, the app is not opened as well.
                return
            } catch (e: ActivityNotFoundException) {
                Log.e(PushClient.ElteNixTag, "No activity for $action")
            }
        }
        openApp()
    }

    private fun openApp() {
        // Without a launch intent nothing opens.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName) ?: return
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
