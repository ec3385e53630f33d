package com.eltenix.push.external

import org.json.JSONObject

/**
 * A notification button: its id, text, optional icon name and optional action (a URL or deep
 * link).
 */
class DTDActionButton(val id: String, val text: String, val icon: String?, val actionString: String?) {

    /**
     * A missing id throws JSONException. The text falls back to the id. A missing or JSON-null
     * icon or action stays null.
     */
    internal constructor(json: JSONObject) : this(
        json.getString(ID),
        json.optString(TEXT, json.getString(ID)),
        json.optNullable(ICON),
        json.optNullable(ACTION))

    companion object {
        const val ID = "id"
        const val TEXT = "text"
        const val ICON = "icon"
        const val ACTION = "action"

        // isNull is true for both an absent key and a JSON null.
        private fun JSONObject.optNullable(key: String): String? = if (isNull(key)) null else getString(key)
    }
}
