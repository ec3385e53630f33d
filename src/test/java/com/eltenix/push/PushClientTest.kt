/*
 * Robolectric tests of the push client's flow from token to opened push. setUp clears push state
 * before each test; listener callbacks are captured as short strings such as "token:x",
 * "received:7" or "opened:8:b1", and analytics events are read back as text lines. Several steps
 * run before DTDAnalytics is initialized to show that events then wait in the queue that PushBase
 * stores.
 */
package com.eltenix.push

import android.content.Intent
import com.eltenix.analytics.external.analytics.DTDAnalytics
import com.eltenix.push.internal.logic.PushClient
import com.eltenix.push.internal.logic.PushUtils
import com.eltenix.push.internal.utils.PushBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class PushClientTest {

    /**
     * A getter, so each read takes the application's shadow anew; nextStartedActivity removes and
     * returns the oldest started intent, null when none is left.
     */
    private val started get() = shadowOf(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = resetPush()

    private fun initAnalytics() = DTDAnalytics.initialize("key", context)

    /**
     * Clears what the listener got on registering, so assertions see only what later calls cause.
     */
    private fun listen(push: PushClient) = Recorder().also { push.setPushListener(it); it.events.clear() }

    @Test
    fun getInstanceRequestsTokenOnceThenUsesStoredOne() {
        installPlayServices()
        val push = PushClient.getInstance(context, "1", "project", "app", "key")
        val recorder = Recorder()
        push.setPushListener(recorder)
        // Right after getInstance the token is still being fetched, so a listener set now has
        // nothing yet; idle lets the task finish.
        assertTrue(recorder.events.isEmpty())
        idle()
        val token = push.devicePushToken!!
        assertEquals(token, PushBase.loadFirebaseToken(context))
        assertEquals(listOf("token:$token"), recorder.events)
        assertEquals(listOf("pushToken: token=$token, isAllowed=true"), analytics().filter { it.startsWith("pushToken") })

        // After a restart the stored token is returned at once, and idling adds no second
        // pushToken event.
        resetPush() // a later start of the app
        assertEquals(token, PushClient.getInstance(context, "1", "project", "app", "key").devicePushToken)
        idle()
        assertEquals(1, analytics().count { it.startsWith("pushToken") })
    }

    @Test
    fun badOptionsFailTheListenerAndRequestNothing() {
        installPlayServices()
        val push = PushClient(context)
        val recorder = Recorder()
        push.setPushListener(recorder)
        // A blank key makes the options invalid, so the listener hears the failure and no token is
        // requested.
        push.initPushClient("1", "project", "app", " ")
        idle()
        assertEquals(listOf("failed:FirebaseOptions is not correct. Push notification can't work."), recorder.events)
        assertNull(push.devicePushToken)
    }

    @Test
    fun lateListenerGetsTokenAndLastPushesReplayed() {
        val push = clientWithStoredToken()
        push.onPushReceived(message(7))
        push.onPushClicked(message(8, "buttons" to """[{"id":"b1","text":"Go"}]"""), "b1")
        val recorder = Recorder()
        push.setPushListener(recorder)
        // Registering late replays the token, the last received push and the last opened one with
        // its button id, in that order.
        assertEquals(listOf("token:stored", "received:7", "opened:8:b1"), recorder.events)
    }

    @Test
    fun receivedPushIsQueuedBeforeAnalyticsAndSentAfter() {
        val push = clientWithStoredToken()
        val recorder = listen(push)
        push.onPushReceived(message(5))
        assertEquals(listOf("received:5"), recorder.events)
        assertEquals(1, PushBase.loadTokensToSending(context).length())
        // Before analytics is initialized the received event waits in the queue and nothing is
        // sent; afterwards a new push is sent at once, while the queued one stays unsent.
        assertTrue(analytics().none { it.startsWith("pushReceived") })

        initAnalytics()
        push.onPushReceived(message(6))
        assertTrue(analytics().single { it.startsWith("pushReceived") }.endsWith("systemId=6"))
    }

    @Test
    fun clickTellsListenerOnceRunsButtonActionAndMarksPushUsed() {
        initAnalytics()
        val push = clientWithStoredToken()
        val recorder = listen(push)
        val pushMessage = message(9, "action" to "http://127.0.0.1/body",
                "buttons" to """[{"id":"b","text":"B","action":"game://shop"}]""")
        push.onPushClicked(pushMessage, "b")
        assertEquals(listOf("opened:9:b"), recorder.events)
        assertTrue(pushMessage.isPerformed)
        assertEquals("game://shop", started.nextStartedActivity.dataString)
        assertNotNull(PushBase.loadUsedToken(context, "9"))
        assertTrue(analytics().single { it.startsWith("pushOpened") }.endsWith("systemId=9, buttonId=b"))
    }

    @Test
    fun handlePushOpenedSkipsUsedPushesButNotApiOnesAndHidesHiddenOnes() {
        initAnalytics()
        val push = clientWithStoredToken()
        val recorder = listen(push)
        push.handlePushOpened(context, message(3), null)
        assertEquals(context.packageName, started.nextStartedActivity.component?.packageName)
        push.handlePushOpened(context, message(3), null)
        // The second open of push 3 finds it already used: no activity, no listener event and no
        // analytics event.
        assertNull(started.nextStartedActivity)
        push.handlePushOpened(context, message(3, "_api" to "true", "action" to "http://127.0.0.1/x"), null)
        // Pushes marked "_api" run their action even when their id was already used.
        assertEquals("http://127.0.0.1/x", started.nextStartedActivity.dataString)
        push.handlePushOpened(context, message(4, "_hidden" to "true", "action" to "http://127.0.0.1/y"), null)
        // A hidden push starts nothing and skips the listener, yet still counts among the three
        // pushOpened events.
        assertNull(started.nextStartedActivity)
        assertEquals(listOf("opened:3:null", "opened:3:null"), recorder.events)
        assertEquals(3, analytics().count { it.startsWith("pushOpened") })
    }

    @Test
    fun setIntentHandlesPushExtrasOnce() {
        initAnalytics()
        val push = clientWithStoredToken()
        val intent = Intent().putExtra(PushClient.MESSAGE_BUNDLE, hashMapOf("_k" to "11"))
                .putExtra(PushClient.BUTTON_ID_BUNDLE, "b")
        push.setIntent(intent)
        // setIntent strips both extras, so the second call finds no push and only one event is
        // sent.
        assertFalse(intent.hasExtra(PushClient.MESSAGE_BUNDLE) || intent.hasExtra(PushClient.BUTTON_ID_BUNDLE))
        push.setIntent(intent)
        assertEquals(listOf("systemId=11, buttonId=b"), analytics().filter { it.startsWith("pushOpened") }.map { it.substringAfter(", ") })
        // Something is logged under the push client's tag while the intent is handled.
        assertTrue(ShadowLog.getLogsForTag(PushClient.ElteNixTag).isNotEmpty())
    }

    @Test
    fun pushIsAllowedSavesAndReportsOnlyChanges() {
        val push = clientWithStoredToken()
        val recorder = listen(push)
        push.pushIsAllowed(true)
        push.pushIsAllowed(false)
        assertFalse(PushBase.loadNotificationsState(context))
        push.pushIsAllowed(true)
        assertEquals(listOf("token:stored"), recorder.events)
        assertEquals(listOf("pushToken: token=stored, isAllowed=false", "pushToken: token=stored, isAllowed=true"),
                analytics().filter { it.startsWith("pushToken") })
    }

    @Test
    fun startPushServiceSendsTokenAndQueueOnceAnalyticsIsInitialised() {
        val push = clientWithStoredToken()
        push.onPushReceived(message(1))
        push.onPushClicked(message(2), null)
        push.setIntent(Intent().putExtra(PushClient.MESSAGE_BUNDLE, hashMapOf("_k" to "3")))
        initAnalytics()
        push.startPushService()
        // startPushService sends the token first, then the queued events in the order they
        // happened with the intent-opened push last, and empties the queue.
        assertEquals(listOf("pushToken", "pushReceived", "pushOpened", "pushOpened"),
                analytics().filter { it.startsWith("push") }.map { it.substringBefore(":") })
        assertTrue(analytics().last().endsWith("systemId=3, buttonId=null"))
        assertEquals(0, PushBase.loadTokensToSending(context).length())
        // The click still marks push 2 used although analytics was not yet initialized.
        assertNotNull(PushBase.loadUsedToken(context, "2"))
    }

    @Test
    fun playServicesAreCheckedAndTokenIsFetched() {
        val recorder = Recorder()
        assertFalse(PushUtils.checkPlayServices(context, recorder))
        // Without Play Services the check fails and the listener gets the reason with a status
        // code.
        assertTrue(recorder.events.single().startsWith("failed:This device is not supported. Code: "))
        installPlayServices()
        assertTrue(PushUtils.checkPlayServices(context, recorder))
        val task = PushUtils.getToken(context)
        idle()
        // The token task finishes only after idle and yields a non-empty token.
        assertTrue(task.isSuccessful && task.result.isNotEmpty())
    }
}
