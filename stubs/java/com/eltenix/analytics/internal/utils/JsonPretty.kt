// Stands in for the analytics SDK's JsonPretty.
package com.eltenix.analytics.internal.utils

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object JsonPretty {

    /** Indented JSON; the text as it is when it isn't a JSON object or array. */
    fun toPrettyJson(text: String): String {
        val trimmed = text.trim()
        return try {
            when {
                trimmed.startsWith("{") -> JSONObject(trimmed).toString(4)
                trimmed.startsWith("[") -> JSONArray(trimmed).toString(4)
                else -> text
            }
        } catch (e: JSONException) {
            text
        }
    }
}
