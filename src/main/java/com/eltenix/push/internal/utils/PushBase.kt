/*
 * Keeps the push module's state in one private preferences file, each value under a fixed key
 * except used pushes, which get one key per system id. Every write goes through apply, which
 * updates the in-memory values at once and writes to disk later, so a load right after a save sees
 * the new value. The event queue is a JSON array string that each save appends to and clear
 * removes whole; pushes are stored as JSON objects of their data maps.
 */
package com.eltenix.push.internal.utils

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.json.JSONObject

/**
 * The messaging module's store in SharedPreferences: the firebase token, the notification state,
 * the queue of events to send, the used pushes by id, the last received push and the last opened
 * push with its action id.
 */
internal object PushBase {

    private const val PREFERENCES = "eltenix_push"
    private const val FIREBASE_TOKEN = "firebase_token"
    private const val NOTIFICATIONS_STATE = "notifications_state"
    private const val TOKENS_TO_SENDING = "tokens_to_sending"
    private const val USED_TOKEN = "used_"
    private const val LAST_RECEIVED = "last_push_received"
    private const val LAST_OPEN = "last_push_open"
    private const val LAST_OPEN_ACTION = "last_push_open_action"

    /** a saved push: its data map (empty when none) and the action id it was opened with */
    class SavedPush(val message: Map<String, String>, val actionId: String?)

    /**
     * Android returns the same SharedPreferences instance for the same name, so every method here
     * works on one shared set of values.
     */
    private fun preferences(context: Context): SharedPreferences =
            context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    fun saveFirebaseToken(context: Context, token: String) {
        preferences(context).edit().putString(FIREBASE_TOKEN, token).apply()
    }

    /**
     * Empty string when no token was ever saved.
     */
    fun loadFirebaseToken(context: Context): String = preferences(context).getString(FIREBASE_TOKEN, "") ?: ""

    fun saveNotificationsState(context: Context, isAllowed: Boolean) {
        preferences(context).edit().putBoolean(NOTIFICATIONS_STATE, isAllowed).apply()
    }

    /**
     * Until a state is saved, notifications count as allowed.
     */
    fun loadNotificationsState(context: Context): Boolean = preferences(context).getBoolean(NOTIFICATIONS_STATE, true)

    fun saveTokensToSending(context: Context, timestamp: Long, type: PushConverter.PushType, systemId: Int, isApiSource: Boolean, isPerformed: Boolean, isHidden: Boolean, buttonId: String?) {
        // The whole queue is read, one entry is appended and the full array is written back.
        val array = loadTokensToSending(context)
        array.put(PushConverter.convert(timestamp, type, systemId, isApiSource, isPerformed, isHidden, buttonId))
        preferences(context).edit().putString(TOKENS_TO_SENDING, array.toString()).apply()
    }

    /**
     * An unset queue reads as an empty array.
     */
    fun loadTokensToSending(context: Context): JSONArray = JSONArray(preferences(context).getString(TOKENS_TO_SENDING, "[]"))

    fun clearTokensToSending(context: Context) {
        preferences(context).edit().remove(TOKENS_TO_SENDING).apply()
    }

    fun saveUsedToken(context: Context, timestamp: Long, type: PushConverter.PushType, systemId: Int, isApiSource: Boolean, isPerformed: Boolean, isHidden: Boolean, buttonId: String?) {
        val entry = PushConverter.convert(timestamp, type, systemId, isApiSource, isPerformed, isHidden, buttonId)
        // Push 9 is stored under "used_9"; saving it again overwrites that entry, so there is one
        // entry per push id.
        preferences(context).edit().putString(USED_TOKEN + systemId, entry).apply()
    }

    /** the saved entry of a used push, null when the push was not used */
    fun loadUsedToken(context: Context, systemId: String): String? = preferences(context).getString(USED_TOKEN + systemId, null)

    fun saveLastPushReceived(message: Map<String, String>, context: Context) {
        preferences(context).edit().putString(LAST_RECEIVED, JSONObject(message).toString()).apply()
    }

    /**
     * A received push has no action id, so it is always null here.
     */
    fun loadLastPushReceived(context: Context): SavedPush = SavedPush(loadMap(context, LAST_RECEIVED), null)

    /**
     * A null actionId makes putString drop the key, so loadLastPushOpen then reads null.
     */
    fun saveLastPushOpen(message: Map<String, String>, actionId: String?, context: Context) {
        preferences(context).edit()
                .putString(LAST_OPEN, JSONObject(message).toString())
                .putString(LAST_OPEN_ACTION, actionId)
                .apply()
    }

    fun loadLastPushOpen(context: Context): SavedPush =
            SavedPush(loadMap(context, LAST_OPEN), preferences(context).getString(LAST_OPEN_ACTION, null))

    private fun loadMap(context: Context, key: String): Map<String, String> {
        val json = JSONObject(preferences(context).getString(key, "{}") ?: "{}")
        // Each value comes back through getString, which gives text for any stored type; with
        // nothing saved the "{}" default yields an empty map.
        return json.keys().asSequence().associateWith { json.getString(it) }
    }
}
