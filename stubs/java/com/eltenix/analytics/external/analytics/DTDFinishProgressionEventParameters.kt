// Stands in for the analytics SDK's DTDFinishProgressionEventParameters.
package com.eltenix.analytics.external.analytics

class DTDFinishProgressionEventParameters {
    var duration: Int = 0
    var successfulCompletion: Boolean = false
    var spent: Map<String, Long> = emptyMap()
    var earned: Map<String, Long> = emptyMap()

    override fun toString() =
        "{duration=$duration, successfulCompletion=$successfulCompletion, spent=$spent, earned=$earned}"
}
