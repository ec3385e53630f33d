/*
 * Receives the device token or a registration error, each received push's data map, and an opened
 * push with its pressed button or null.
 */
package com.eltenix.push.external

/**
 * Callbacks of the messaging module.
 */
interface DTDPushListener {
    fun onPushServiceRegistrationSuccessful(deviceToken: String)
    fun onPushServiceRegistrationFailed(error: String)
    fun onPushNotificationReceived(message: Map<String, String>)
    fun onPushNotificationOpened(pushMessage: DTDPushMessage, actionButton: DTDActionButton?)
}
