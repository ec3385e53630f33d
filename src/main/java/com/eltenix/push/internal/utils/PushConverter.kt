package com.eltenix.push.internal.utils

import org.json.JSONObject

/**
 * Writes a push event to a JSON string for the sending queue, and reads its fields back with
 * their types: PushType String, Timestamp Long, PushId Int, ButtonId String?, the flags Boolean.
 */
internal object PushConverter {

    /**
     * The constant names are the JSON keys. Renaming one makes queued entries unreadable.
     */
    enum class Keys { PushType, Timestamp, PushId, IsApiSource, IsPerformed, IsHidden, ButtonId }

    enum class PushType { PushReceived, PushOpened }

    fun convert(timestamp: Long, type: PushType, systemId: Int, isApiSource: Boolean, isPerformed: Boolean, isHidden: Boolean, buttonId: String?): String {
        return JSONObject()
                .put(Keys.PushType.name, type.name)
                .put(Keys.Timestamp.name, timestamp)
                .put(Keys.PushId.name, systemId)
                .put(Keys.IsApiSource.name, isApiSource)
                .put(Keys.IsPerformed.name, isPerformed)
                .put(Keys.IsHidden.name, isHidden)
                .put(Keys.ButtonId.name, buttonId ?: JSONObject.NULL)
                .toString()
    }

    /**
     * Throws JSONException on a malformed entry or a missing key.
     */
    fun getByKey(key: Keys, entry: String): Any? {
        val json = JSONObject(entry)
        return when (key) {
            // The push type comes back as its name, not as PushType.
            Keys.PushType -> json.getString(key.name)
            Keys.Timestamp -> json.getLong(key.name)
            Keys.PushId -> json.getInt(key.name)
            Keys.ButtonId -> if (json.isNull(key.name)) null else json.getString(key.name)
            Keys.IsApiSource, Keys.IsPerformed, Keys.IsHidden -> json.getBoolean(key.name)
        }
    }
}
