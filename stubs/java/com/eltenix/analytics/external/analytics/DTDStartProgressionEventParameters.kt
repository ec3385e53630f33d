// Stands in for the analytics SDK's DTDStartProgressionEventParameters.
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters {
    @JvmField
    var source: String? = null

    override fun toString() = "{source=$source}"
}
