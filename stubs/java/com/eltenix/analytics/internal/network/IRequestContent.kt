// Stands in for the analytics SDK's IRequestContent: what a request carries.
package com.eltenix.analytics.internal.network

interface IRequestContent {
    val header: Map<String, String>
    val base64Headers: Map<String, String>
    val content: ByteArray

    fun isEmpty(): Boolean
}
