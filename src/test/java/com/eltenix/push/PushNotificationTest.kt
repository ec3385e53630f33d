/*
 * Checks how PushClient turns incoming push data into system notifications. Before each test a
 * loopback HTTP server on a free port serves the app's drawable "icon" bytes at /picture.png, so
 * the image download stays local, and the server is stopped after each test. The test posts three
 * payloads and reads the shadowed NotificationManager: one with a matching CRC and buttons, one
 * with a wrong CRC and empty buttons, and one without "_k", which must not produce a notification.
 */
package com.eltenix.push

import android.app.Notification
import android.app.NotificationManager
import com.eltenix.push.internal.logic.PushClient
import com.google.firebase.messaging.RemoteMessage
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.CRC32

@RunWith(RobolectricTestRunner::class)
class PushNotificationTest {

    private lateinit var server: HttpServer
    private lateinit var picture: ByteArray

    @Before
    fun serve() {
        // resetPush clears the client, analytics and FirebaseApp state that earlier tests may have
        // left behind.
        resetPush()
        val iconId = context.resources.getIdentifier("icon", "drawable", context.packageName)
        picture = context.resources.openRawResource(iconId).use { it.readBytes() }
        // Port 0 lets the system pick a free port, which the test reads back from server.address
        // when it builds the image address.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/picture.png") { exchange ->
            exchange.sendResponseHeaders(200, picture.size.toLong())
            exchange.responseBody.use { it.write(picture) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun pushIsShownWithButtonsAndOnlyAMatchingPicture() {
        // The CRC32 of the served bytes as lowercase hex without leading zeros; the payload
        // carries it so the picture is used only when it matches.
        val crc = java.lang.Long.toHexString(CRC32().apply { update(picture) }.value)
        val data = mapOf("_k" to "21", "title" to "Hello", "body" to "World",
                "image" to "http://127.0.0.1:${server.address.port}/picture.png", "imageCrc" to crc,
                "buttons" to """[{"id":"b1","text":"One"},{"id":"b2","text":"Two","action":"game://shop"}]""")
        val push = PushClient(context)
        push.displayPushNotification(context, RemoteMessage(data))
        // Same payload under id 22, but with a CRC that cannot match and an empty buttons string,
        // so this notification should have no picture template and no actions.
        push.displayPushNotification(context, data + mapOf("_k" to "22", "imageCrc" to "0", "buttons" to ""))
        // This map has no "_k" key, and the count of two below shows it is not displayed.
        push.displayPushNotification(context, mapOf("title" to "not ours"))

        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))
        assertEquals(2, manager.allNotifications.size)
        // The notification id is the "_k" value from the payload.
        val shown = manager.getNotification(21)
        assertEquals("Hello", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("World", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Notification.BigPictureStyle::class.java.name, shown.extras.getString(Notification.EXTRA_TEMPLATE))
        assertEquals(listOf("One", "Two"), shown.actions.map { it.title.toString() })

        val open = shadowOf(shown.contentIntent).savedIntent
        assertEquals(context.packageName, open.component?.packageName)
        // The tap intent carries the whole data map as a HashMap, and no button id because it does
        // not come from a button.
        assertEquals(HashMap(data), open.getSerializableExtra(PushClient.MESSAGE_BUNDLE))
        assertNull(open.getStringExtra(PushClient.BUTTON_ID_BUNDLE))
        assertEquals("b2", shadowOf(shown.actions[1].actionIntent).savedIntent.getStringExtra(PushClient.BUTTON_ID_BUNDLE))

        val wrongCrc = manager.getNotification(22)
        assertNull(wrongCrc.extras.getString(Notification.EXTRA_TEMPLATE))
        assertNull(wrongCrc.actions)
    }
}
