// Stands in for the analytics SDK's DTDAnalytics: its backend can't be had, so each event is
// logged under one tag with its parameters instead of being sent.
package com.eltenix.analytics.external.analytics

import android.content.Context
import android.util.Log

object DTDAnalytics {
    const val TAG = "DTDAnalytics"

    /** true once initialize has run; EventsRouter.isInit reads it */
    internal var initialized = false

    fun initialize(appKey: String, context: Context) {
        initialized = true
        log("initialize", "appKey=$appKey")
    }

    fun levelUp(level: Int) = log("levelUp", "level=$level")

    fun levelUp(level: Int, balance: Map<String, Long>) = log("levelUp", "level=$level, balance=$balance")

    fun startProgressionEvent(eventName: String) = log("startProgressionEvent", eventName)

    fun startProgressionEvent(eventName: String, parameters: DTDStartProgressionEventParameters) =
        log("startProgressionEvent", "$eventName $parameters")

    fun finishProgressionEvent(eventName: String, parameters: DTDFinishProgressionEventParameters) =
        log("finishProgressionEvent", "$eventName $parameters")

    fun currencyAccrual(currencyName: String, currencyAmount: Int, source: String, accrualType: DTDAccrualType) =
        log("currencyAccrual", "currencyName=$currencyName, currencyAmount=$currencyAmount, source=$source, accrualType=$accrualType")

    fun virtualCurrencyPayment(purchaseId: String, purchaseType: String, purchaseAmount: Int, purchasePrice: Int, purchaseCurrency: String) =
        log("virtualCurrencyPayment", "purchaseId=$purchaseId, purchaseType=$purchaseType, purchaseAmount=$purchaseAmount, purchasePrice=$purchasePrice, purchaseCurrency=$purchaseCurrency")

    fun currentBalance(balance: Map<String, Long>) = log("currentBalance", balance.toString())

    fun customEvent(eventName: String, parameters: DTDCustomEventParameters) =
        log("customEvent", "$eventName $parameters")

    fun realCurrencyPayment(orderId: String, price: Double, productId: String, currencyCode: String) =
        log("realCurrencyPayment", "orderId=$orderId, price=$price, productId=$productId, currencyCode=$currencyCode")

    internal fun log(event: String, parameters: String) {
        Log.i(TAG, "$event: $parameters")
    }
}
