/*
 * Turns four project ids into Firebase connection settings, or into nothing when one of them is
 * missing.
 */
package com.eltenix.push.internal.logic

import com.google.firebase.FirebaseOptions

internal object FirebaseOptionsLoader {

    /**
     * FirebaseOptions from the four ids; null when one of them is blank.
     */
    fun loadOptions(senderId: String, projectId: String, mobilesdkIdApp: String, currentKey: String): FirebaseOptions? {
        // isBlank also rejects whitespace, so a key of " " gives null just as an empty one does.
        if (senderId.isBlank() || projectId.isBlank() || mobilesdkIdApp.isBlank() || currentKey.isBlank()) return null
        return FirebaseOptions.Builder()
                .setGcmSenderId(senderId)
                .setProjectId(projectId)
                .setApplicationId(mobilesdkIdApp)
                .setApiKey(currentKey)
                .build()
    }
}
