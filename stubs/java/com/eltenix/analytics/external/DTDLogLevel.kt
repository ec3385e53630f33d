// Stands in for the analytics SDK's DTDLogLevel.
package com.eltenix.analytics.external

enum class DTDLogLevel { Debug, Info, Warning, Error }
