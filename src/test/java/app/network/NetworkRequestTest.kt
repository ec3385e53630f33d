/*
 * Sends requests with NetworkRequest to a local HTTP server on a free loopback port and checks
 * which Response type each status code gives, plus the method, query, header and body the server
 * saw.
 */
package app.network

import app.http.HttpMethod
import com.eltenix.analytics.internal.network.IRequestContent
import com.eltenix.analytics.internal.network.Response
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class NetworkRequestTest {

    private lateinit var server: HttpServer
    /**
     * One line per request the server handled: method, raw query, X-Key header and body.
     */
    private val seen = mutableListOf<String>()

    private val content = object : IRequestContent {
        override val header = mapOf("Accept" to "application/json")
        // The server records X-Key exactly as sent, so the POST line shows this encoded value.
        override val base64Headers = mapOf("X-Key" to Base64.getEncoder().encodeToString("secret".toByteArray()))
        override val content = """{"event":"start"}""".toByteArray()
        override fun isEmpty() = false
    }

    @Before
    fun serve() {
        // answers with the status code named by the path, e.g. /422
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            seen += "${exchange.requestMethod} ${exchange.requestURI.rawQuery} ${exchange.requestHeaders.getFirst("X-Key")} $body"
            // For path /422 the reply body is "answer /422", and drop(1) leaves 422 as the status.
            val reply = "answer ${exchange.requestURI.path}".toByteArray()
            exchange.sendResponseHeaders(exchange.requestURI.path.drop(1).toInt(), reply.size.toLong())
            exchange.responseBody.use { it.write(reply) }
        }
        server.start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * The query "a b&c" is encoded by UrlBuilder, so the server sees q=a+b%26c.
     */
    private fun send(port: Int, code: Int, method: HttpMethod) =
            NetworkRequest(UrlBuilder("http://127.0.0.1:$port/$code", mapOf("q" to "a b&c")), method, content, "id-1").send()

    @Test
    fun sendAnswersByStatusCode() {
        val port = server.address.port
        assertEquals(Response.ResponseResult("answer /200"), send(port, 200, HttpMethod.GET))
        assertEquals(Response.ResponseResult("answer /202"), send(port, 202, HttpMethod.POST))
        // The GET line shows null for X-Key and an empty body; of the two requests, only the POST
        // carried the header and JSON.
        assertEquals(listOf("GET q=a+b%26c null ", "POST q=a+b%26c c2VjcmV0 {\"event\":\"start\"}"), seen)

        // 422 gives DoNotRetryIdentification carrying that code, while 500 gives a ResponseError
        // whose log names the method.
        assertEquals(Response.DoNotRetryIdentification(422), send(port, 422, HttpMethod.POST))
        val error = send(port, 500, HttpMethod.GET) as Response.ResponseError
        assertEquals(500, error.code)
        assertTrue(error.logMessage.contains("Method: GET"))

        // The socket closes on leaving use, so its port has nothing listening and the request
        // fails to connect.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertTrue(send(closedPort, 200, HttpMethod.GET) is Response.ResponseDataReadError)
    }
}
