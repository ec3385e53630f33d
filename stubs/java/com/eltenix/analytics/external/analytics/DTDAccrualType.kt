// Stands in for the analytics SDK's DTDAccrualType.
package com.eltenix.analytics.external.analytics

enum class DTDAccrualType { Earned, Bought }
