package com.eltenix.push.internal.utils

import android.content.Context

internal object ResourceUtils {

    /**
     * The app's resource of this type and name; the app's icon when the name is null or unknown.
     */
    fun getApplicationResourceId(context: Context, type: String, name: String?): Int {
        // getIdentifier returns 0 when nothing matches. An empty name is treated like null.
        val id = if (name.isNullOrEmpty()) 0 else context.resources.getIdentifier(name, type, context.packageName)
        return if (id != 0) id else context.applicationInfo.icon
    }
}
