/*
 * Keeps one process-wide push client that sets up Firebase with the given options, restores the
 * saved enabled flag and provider token, and requests a new token when none is saved. Push
 * received and opened events go to the app's DTDPushListener and, through EventsRouter, to
 * analytics. While analytics is not initialized, events are queued with PushBase and later sent by
 * sendPendingTokens. When no listener is set, the last received and opened pushes are saved so
 * that setPushListener can replay them. handlePushOpened skips a push already recorded as used
 * unless it came from the API source.
 */
package com.eltenix.push.internal.logic

import android.content.Context
import android.content.Intent
import android.util.Log
import app.push.token.PushTokenHandler
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDActionButton
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import java.util.HashMap

internal class PushClient(context: Context) {

    var context: Context = context

    /**
     * push provider token
     **/
    private var _pushToken: String? = null
    /**
     * Stays null until initPushState loads a saved token or a token request hands one back; its
     * setter is public.
     */
    var devicePushToken: String?
        get() {
            return _pushToken
        }
        set(value) {
            _pushToken = value
        }

    /**
     * push notification state
     **/
    private var _pushState: Boolean = true
    /**
     * Starts as true and changes only inside this class, through initPushState (saved value) or
     * pushIsAllowed.
     */
    var pushState: Boolean
        get() {
            return _pushState
        }
        private set(value) {
            _pushState = value
        }

    /**
     * push listener
     **/
    internal var pushListener: DTDPushListener? = null

    fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
        // The whole replay runs only when a token is set. An empty token skips just the
        // registration callback but still replays saved pushes.
        devicePushToken?.let {
            if (it.isNotEmpty()) {
                this.pushListener?.onPushServiceRegistrationSuccessful(it)
            }
            val pushReceived = PushBase.loadLastPushReceived(context)
            val pushOpen = PushBase.loadLastPushOpen(context)
            if (!pushReceived.message.isEmpty()) {
                this.pushListener?.onPushNotificationReceived(pushReceived.message)
            }
            if (!pushOpen.message.isEmpty()) {
                // The saved data is copied into a new HashMap to build the message, and the saved
                // action id is resolved to a button of that message.
                val pushMessage = DTDPushMessage(HashMap(pushOpen.message))
                this.pushListener?.onPushNotificationOpened(pushMessage, findActionButton(pushMessage, pushOpen.actionId))
            }
        }
    }

    /**
     * initializations of provider
     * */
    fun initPushClient(senderId: String, projectId: String, mobilesdkIdApp: String, currentKey: String) {
        // A null result means the options cannot be used. The listener, if one is set yet, is
        // told, and initialization stops, so no token is loaded or requested.
        val options = FirebaseOptionsLoader.loadOptions(senderId, projectId, mobilesdkIdApp, currentKey)
        if (options == null) {
            pushListener?.onPushServiceRegistrationFailed("FirebaseOptions is not correct. Push notification can't work.")
            EventsRouter.sendLog(DTDLogLevel.Debug, "FirebaseOptions is not correct. Push notification can't work.")
            return
        }
        // Firebase must be initialized with these options before initPushState, because a token
        // request may follow.
        FirebaseApp.initializeApp(context, options)
        //start observe
        initPushState()
    }

    /**
     * first state of push notification
     */
    fun initPushState() {
        // Only logs; the method carries on even when analytics is not initialized.
        if (!EventsRouter.isInit()) EventsRouter.sendLog(DTDLogLevel.Error, "Do not use DTDMessaging module before initialize DTDAnalytics!")
        // checkPlayServices reports its own failure to the listener, so this branch only logs.
        if (PushUtils.checkPlayServices(context, pushListener)) {
            pushState = PushBase.loadNotificationsState(context)
            val token = PushBase.loadFirebaseToken(context)
            // A saved non-empty token is reused. Only an empty one triggers a request, whose
            // result goes to a PushTokenHandler bound to this client.
            if (token.isNotEmpty()) {
                devicePushToken = token
            } else {
                requestToken(PushTokenHandler(this))
            }
        } else {
            EventsRouter.sendLog(DTDLogLevel.Debug, "Play services not exist.")
        }
    }

    /**
     * send saved tokens
     */
    fun sendPendingTokens() {
        // Each queued entry is a string read through PushConverter.getByKey. The timestamp must
        // come back as Long and the id as Int for the casts below.
        val array = PushBase.loadTokensToSending(context)
        val length = array.length()
        if (length > 0) {
            var i = 0
            while (true) {
                // The loop visits indices 0 to length-1. For length 3, i takes 0, 1 and 2, then
                // next is 3 and the loop breaks.
                val next = (i + 1)
                //push type
                val map = array.get(i) as String
                val type = PushConverter.getByKey(PushConverter.Keys.PushType, map)
                //push timestamp
                val timestamp = PushConverter.getByKey(PushConverter.Keys.Timestamp, map) as Long
                //push system id
                val systemId = PushConverter.getByKey(PushConverter.Keys.PushId, map) as Int
                // Entries are sent only if analytics is initialized at this point; otherwise the
                // queue is kept for a later call.
                if (type == PushConverter.PushType.PushOpened.name &&
                        EventsRouter.isInit()) {
                    val buttonId = PushConverter.getByKey(PushConverter.Keys.ButtonId, map) as String?
                    val isApiSource = PushConverter.getByKey(PushConverter.Keys.IsApiSource, map) as Boolean
                    val isPerformed = PushConverter.getByKey(PushConverter.Keys.IsPerformed, map) as Boolean
                    val isHidden = PushConverter.getByKey(PushConverter.Keys.IsHidden, map) as Boolean
                    EventsRouter.sendPushOpened(timestamp, systemId, buttonId)
                    // Records the open with the current time through saveUsedToken, the same call
                    // handlePushOpened makes after sending.
                    PushBase.saveUsedToken(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, systemId, isApiSource, isPerformed, isHidden, buttonId)
                } else {
                    // Received entries are only sent, never recorded as used.
                    if (type == PushConverter.PushType.PushReceived.name &&
                            EventsRouter.isInit()) {
                        EventsRouter.sendPushReceived(timestamp, systemId)
                    }
                }
                if (next >= length) {
                    break
                }
                i = next
            }
        }
        // The queue is cleared only once its entries could be sent.
        if (EventsRouter.isInit()) PushBase.clearTokensToSending(context)
    }

    /**
     * display push notification
     */
    fun displayPushNotification(context: Context, remoteMessage: RemoteMessage) {
        val messageBundle = remoteMessage.data
        // Only messages whose data has a "_k" key become notifications; others are ignored. The
        // application context is passed on.
        if (messageBundle["_k"] != null) NotificationMaker(context.applicationContext, messageBundle).execute()
    }
    /**
     * Same rule as the RemoteMessage overload, for data already taken out as a map.
     */
    fun displayPushNotification(context: Context, messageData: Map<String, String>) {
        if (messageData["_k"] != null) NotificationMaker(context.applicationContext, messageData).execute()
    }

    /**
     * service registration
     * */
    fun startPushService() {
        // The token is sent with the current enabled flag on each call, then queued events are
        // flushed.
        devicePushToken?.let { EventsRouter.sendPushToken(it, pushState) }
        sendPendingTokens()
    }

    /**
     * enabling push notification
     */
    fun pushIsAllowed(isAllowed: Boolean) {
        // Nothing happens when the flag is unchanged, so the token is not sent again. The listener
        // hears of success only when pushes are enabled.
        if (pushState != isAllowed) {
            pushState = isAllowed
            PushBase.saveNotificationsState(context, pushState)
            devicePushToken?.let {
                EventsRouter.sendPushToken(it, pushState)
                if (pushState) {
                    pushListener?.onPushServiceRegistrationSuccessful(it)
                }
            }
        }
    }

    /**
     * request push token from provider
     **/
    fun requestToken(handler: (String) -> Unit) {
        PushUtils.getToken(context)
                .addOnCompleteListener { task ->
                    if (!task.isSuccessful) {
                        EventsRouter.sendLog(DTDLogLevel.Warning, "Fetching FCM registration token failed.")
                        // A failed task is reported by the failure listener below, a cancelled one here.
                        if (task.isCanceled) pushListener?.onPushServiceRegistrationFailed(task.exception.toString())
                        return@addOnCompleteListener
                    }
                    // A successful task passes its result to the handler. Failure paths report to
                    // the listener once and never call the handler.
                    handler(task.result)
                }
                .addOnFailureListener { pushListener?.onPushServiceRegistrationFailed(it.toString()) }
    }

    /**
     * push notification press
     */
    fun onPushClicked(message: DTDPushMessage, actionId: String?) {
        // handlePushOpened notifies the listener again only when message.isPerformed is false and
        // the message is not hidden.
        val actionButton = findActionButton(message, actionId)
        pushListener?.let {
            it.onPushNotificationOpened(message, actionButton)
            message.perform()
        }
        if (EventsRouter.isInit()) {
            handlePushOpened(context, message, actionId)
        } else {
            // Queued with the click time. sendPendingTokens later sends that timestamp, not the
            // time it sends it.
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, message.systemId, message.isApiSource, message.isPerformed, message.isHidden, actionId)
        }
        // Without a listener, the open is saved so that setPushListener can replay it.
        if (pushListener == null) PushBase.saveLastPushOpen(message.getAllPushData(), actionId, context)
    }

    /**
     * push notification handler
     * */
    fun onPushReceived(message: DTDPushMessage) {
        // The listener gets only message.data, while the saved copy below keeps getAllPushData.
        pushListener?.onPushNotificationReceived(message.data)
        if (EventsRouter.isInit()) {
            EventsRouter.sendPushReceived(System.currentTimeMillis(), message.systemId)
        } else {
            // The queued entry stores actionString in the button id field.
            PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushReceived, message.systemId, message.isApiSource, message.isPerformed, message.isHidden, message.actionString)
        }
        if (pushListener == null) PushBase.saveLastPushReceived(message.getAllPushData(), context)
    }

    /**
     * intent for recalculate analytics
     */
    fun setIntent(pIntent: Intent) {
        try {
            // A missing extra gives null. Casting null to this non-null type throws, so such an
            // intent ends in the catch block and is only logged.
            val mapExtra = pIntent.getSerializableExtra(MESSAGE_BUNDLE) as HashMap<String, String>
            val message = DTDPushMessage(mapExtra)
            val actionId = pIntent.getStringExtra(BUTTON_ID_BUNDLE)
            // The extras are removed, so if setIntent gets the same intent again the cast fails
            // and it is not counted a second time.
            pIntent.removeExtra(MESSAGE_BUNDLE)
            pIntent.removeExtra(BUTTON_ID_BUNDLE)
            if (EventsRouter.isInit()) {
                handlePushOpened(context, message, actionId)
            } else {
                PushBase.saveTokensToSending(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, message.systemId, message.isApiSource, message.isPerformed, message.isHidden, actionId)
            }
            // If analytics is still not initialized, the entry saved above is neither sent nor
            // cleared and stays queued.
            sendPendingTokens()
        } catch (e: Exception) {
            Log.e(ElteNixTag, e.toString())
        }
    }

    /**
     * get action when push was pressed
     */
    fun handlePushOpened(context: Context, pushMessage: DTDPushMessage, actionId: String?) {
        val pushId = pushMessage.systemId
        val actionButton = findActionButton(pushMessage, actionId)
        // A push id already recorded as used is skipped, except for API-source messages, which are
        // handled every time.
        if (PushBase.loadUsedToken(context, pushId.toString()) != null && !pushMessage.isApiSource) {
            EventsRouter.sendLog(DTDLogLevel.Info, "You have already clicked on this push. Skipped...")
            return
        }
        // The listener is called here only for visible messages not yet performed, and only when a
        // listener exists.
        if (!pushMessage.isPerformed && pushListener != null && !pushMessage.isHidden) {
            pushListener?.onPushNotificationOpened(pushMessage, actionButton)
            pushMessage.perform()
        }
        // Hidden messages run no action but are still sent to analytics and recorded as used.
        if (!pushMessage.isHidden) ActionExecutor(context).executeAction(pushMessage, actionButton)
        EventsRouter.sendPushOpened(System.currentTimeMillis(), pushMessage.systemId, actionId)
        PushBase.saveUsedToken(context, System.currentTimeMillis(), PushConverter.PushType.PushOpened, pushId, pushMessage.isApiSource, pushMessage.isPerformed, pushMessage.isHidden, actionId)
    }

    /**
     * find candidate to do action
     */
    fun findActionButton(pushMessage: DTDPushMessage, buttonId: String?): DTDActionButton? {
        // A null id means no button. Otherwise the first action with a matching id is returned, or
        // null when none matches.
        if (buttonId == null) return null
        for (element in pushMessage.actions) {
            if (element.id == buttonId) return element
        }
        return null
    }

    companion object {

        /**
         * provider push client
         */
        @Volatile
        var instance: PushClient? = null
        const val ElteNixTag = "|ElteNix messaging|"
        /**
         * Intent extra keys read and then removed by setIntent.
         */
        const val MESSAGE_BUNDLE = "com.eltenix.android.MESSAGE_BUNDLE"
        const val BUTTON_ID_BUNDLE = "com.eltenix.android.BUTTON_ID"

        /**
         * creates the client with firebase options
         * */
        fun getInstance(context: Context, senderId: String, projectId: String, mobilesdkIdApp: String, currentKey: String): PushClient {
            // Only the first call creates and initializes the client under the lock. Later calls
            // return it and ignore their arguments.
            synchronized(PushClient::class) {
                if (instance == null) {
                    instance = PushClient(context.applicationContext).also { it.initPushClient(senderId, projectId, mobilesdkIdApp, currentKey) }
                }
                return instance!!
            }
        }

        /**
         * push token initializations
         * */
        fun getInstance(context: Context): PushClient {
            // Double-checked creation; the client is published only once initialized. This
            // overload only restores state and does not initialize FirebaseApp with custom options.
            if (instance == null) {
                synchronized(PushClient::class) {
                    if (instance == null) {
                        instance = PushClient(context.applicationContext).also { it.initPushState() }
                    }
                }
            }
            return instance!!
        }

    }

}
