package com.eltenix.push.external

import android.util.Log
import com.eltenix.push.internal.logic.PushClient
import org.json.JSONArray
import org.json.JSONException

/**
 * A push built from its data map. A push of the analytics service carries its id under "_k"; only
 * such pushes are shown. isPerformed is kept in the map that getAllPushData returns, so a saved
 * message comes back performed.
 */
class DTDPushMessage(val data: Map<String, String>) {

    /**
     * A missing or non-numeric "_k" gives 0, so all such pushes share id 0.
     */
    val systemId: Int = data[SYSTEM_ID]?.toIntOrNull() ?: 0
    /**
     * The flags are true only for the exact string "true". Any other value, or none, gives false.
     */
    val isApiSource: Boolean = data[API_SOURCE] == "true"
    val isHidden: Boolean = data[HIDDEN] == "true"
    val title: String? = data[TITLE]
    val body: String? = data[BODY]
    val smallIcon: String? = data[SMALL_ICON]
    val largeIcon: String? = data[LARGE_ICON]
    val bigPictureUrl: String? = data[BIG_PICTURE]
    val bigPictureHash: String = data[BIG_PICTURE_HASH] ?: ""
    val actionString: String? = data[ACTION]
    val actions: List<DTDActionButton> = readActions(data[BUTTONS])

    /**
     * Read from "_performed", so a map returned by getAllPushData restores the state.
     */
    var isPerformed: Boolean = data[PERFORMED] == "true"
        private set

    fun perform() {
        isPerformed = true
    }

    fun getAllPushData(): Map<String, String> {
        // HashMap(data) copies, so data keeps its original "_performed". The flag is written as
        // "true" or "false".
        val all = HashMap(data)
        all[PERFORMED] = isPerformed.toString()
        return all
    }

    companion object {
        const val SYSTEM_ID = "_k"
        const val API_SOURCE = "_api"
        const val HIDDEN = "_hidden"
        const val PERFORMED = "_performed"
        const val TITLE = "title"
        const val BODY = "body"
        const val SMALL_ICON = "icon"
        const val LARGE_ICON = "largeIcon"
        const val BIG_PICTURE = "image"
        const val BIG_PICTURE_HASH = "imageCrc"
        const val ACTION = "action"
        /** a JSON array of buttons: {"id", "text", "icon", "action"} */
        const val BUTTONS = "buttons"

        private fun readActions(json: String?): List<DTDActionButton> {
            // A null or empty string gives no buttons.
            if (json.isNullOrEmpty()) return emptyList()
            return try {
                val array = JSONArray(json)
                // One bad entry, e.g. a button without "id", throws here and drops every button,
                // not just that one.
                List(array.length()) { DTDActionButton(array.getJSONObject(it)) }
            } catch (e: JSONException) {
                Log.e(PushClient.ElteNixTag, "Bad buttons: $e")
                emptyList()
            }
        }
    }
}
