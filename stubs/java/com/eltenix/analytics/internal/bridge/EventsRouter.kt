// Stands in for the analytics SDK's EventsRouter: push events are logged as analytics events,
// log lines go through Logger.
package com.eltenix.analytics.internal.bridge

import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.analytics.internal.logger.Logger

object EventsRouter {

    fun isInit(): Boolean = DTDAnalytics.initialized

    fun sendPushToken(token: String, isAllowed: Boolean) =
        DTDAnalytics.log("pushToken", "token=$token, isAllowed=$isAllowed")

    fun sendPushReceived(timestamp: Long, systemId: Int) =
        DTDAnalytics.log("pushReceived", "timestamp=$timestamp, systemId=$systemId")

    fun sendPushOpened(timestamp: Long, systemId: Int, buttonId: String?) =
        DTDAnalytics.log("pushOpened", "timestamp=$timestamp, systemId=$systemId, buttonId=$buttonId")

    fun sendLog(level: DTDLogLevel, message: String) = sendLog(level, message, null)

    fun sendLog(level: DTDLogLevel, message: String, throwable: Throwable?) {
        val text = if (throwable == null) "[$level] $message" else "[$level] $message: $throwable"
        if (level == DTDLogLevel.Error || level == DTDLogLevel.Warning) Logger.error(text) else Logger.debug(text)
    }
}
