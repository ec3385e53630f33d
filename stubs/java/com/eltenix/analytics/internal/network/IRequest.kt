// Stands in for the analytics SDK's IRequest.
package com.eltenix.analytics.internal.network

interface IRequest {
    fun send(): Response
}
