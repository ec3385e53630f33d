/*
 * Runs when a push token arrives: it saves the token through PushBase, stores it on pushClient,
 * sends it with the push state to EventsRouter, then notifies any listener.
 */
package app.push.token

import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.internal.logic.PushClient
import com.eltenix.push.internal.utils.PushBase

internal class PushTokenHandler(private val pushClient: PushClient) : (String) -> Unit {
    override fun invoke(token: String) {
        PushBase.saveFirebaseToken(pushClient.context, token)
        pushClient.devicePushToken = token
        EventsRouter.sendPushToken(token, pushClient.pushState)
        pushClient.pushListener?.onPushServiceRegistrationSuccessful(token)
    }
}
