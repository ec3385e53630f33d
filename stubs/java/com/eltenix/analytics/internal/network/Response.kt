// Stands in for the analytics SDK's Response: the outcomes of a network request.
package com.eltenix.analytics.internal.network

sealed class Response {
    data class ResponseDataReadError(val message: String?) : Response()
    object ResponseConnectionNull : Response()
    data class DoNotRetryIdentification(val code: Int) : Response()
    data class ResponseError(val code: Int, val message: String?, val logMessage: String) : Response()
    object ResponseInputNull : Response()
    data class ResponseResult(val result: String) : Response()
}
