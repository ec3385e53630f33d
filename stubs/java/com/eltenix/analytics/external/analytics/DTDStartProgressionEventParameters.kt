// Stands in for the analytics SDK's DTDStartProgressionEventParameters.
package com.eltenix.analytics.external.analytics

class DTDStartProgressionEventParameters {
    /** the progression's source */
    @JvmField
    var b_4: String? = null

    override fun toString() = "{source=$b_4}"
}
