// Stands in for the analytics SDK's DTDCustomEventParameters.
package com.eltenix.analytics.external.analytics

class DTDCustomEventParameters {
    private val parameters = LinkedHashMap<String, Any>()

    fun add(key: String, value: String) = apply { parameters[key] = value }
    fun add(key: String, value: Int) = apply { parameters[key] = value }
    fun add(key: String, value: Double) = apply { parameters[key] = value }
    fun add(key: String, value: Long) = apply { parameters[key] = value }

    fun getAllParameters(): Map<String, Any> = parameters

    override fun toString() = parameters.toString()
}
