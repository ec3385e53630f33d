/*
 * Performs one HTTP exchange. send gets the URL from urlBuilder, opens an HttpURLConnection and
 * passes it to exchange. exchange sets the timeouts and method, writes any POST body and maps the
 * status code to a Response. readResponse then reads a successful body as UTF-8 text. Any thrown
 * exception becomes ResponseDataReadError, and on every path the finally block closes the stream
 * and disconnects.
 */
package app.network

import app.http.HttpMethod
import com.eltenix.analytics.internal.logger.Logger
import com.eltenix.analytics.internal.network.IRequest
import com.eltenix.analytics.internal.network.IRequestContent
import com.eltenix.analytics.internal.network.Response
import com.eltenix.analytics.internal.utils.JsonPretty
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

class NetworkRequest(private val urlBuilder: UrlBuilder,
                     private val requestType: HttpMethod,
                     private val requestContent: IRequestContent,
                     private val requestIdentifier: String) : IRequest {

    /**
     * Set by send on each call and null until then; buildLogMessage prints it as it stands.
     */
    internal var url: URL? = null

    private fun buildLogMessage(requestType: HttpMethod, content: IRequestContent): String {
        // Each entry becomes a tab-indented key: value line, joined by a comma and a newline; an
        // empty map gives an empty string.
        val headers = content.header.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        val encoded = content.base64Headers.map { "\t\t${it.key}: ${it.value}" }.joinToString(",\n")
        val keyStr = if (requestIdentifier.isNotEmpty()) " Content UUID: $requestIdentifier\n" else ""
        return """[Network Module] 
 Method: ${requestType.name}
 URL: $url
 Headers: 
$headers
 EncodedHeaders: 
$encoded
$keyStr Content: ${JsonPretty.toPrettyJson(content.content.toString(Charsets.UTF_8))}
"""
    }

    override fun send(): Response {
        var connection: HttpURLConnection? = null
        try {
            // A connection that is not an HttpURLConnection casts to null, which exchange reports
            // as ResponseConnectionNull.
            connection = urlBuilder.build().also { url = it }.openConnection() as? HttpURLConnection
            return exchange(connection)
        } catch (e: Exception) {
            Logger.error(buildLogMessage(requestType, requestContent))
            connection?.disconnect()
            return Response.ResponseDataReadError(e.message)
        } finally {
            connection?.closeQuietly()
        }
    }

    private fun exchange(connection: HttpURLConnection?): Response {
        connection ?: return Response.ResponseConnectionNull
        // Both are in milliseconds: 10 s to wait for data and 60 s to connect.
        connection.readTimeout = 10000
        connection.connectTimeout = 60000
        if (requestType === HttpMethod.POST) {
            connection.requestMethod = "POST"
            connection.writeBody()
        } else {
            connection.requestMethod = "GET"
        }

        connection.connect()
        // 422 maps to its own non-retry response; any other code besides 200 and 202, such as 201
        // or 500, becomes ResponseError.
        if (connection.responseCode == 422) {
            return Response.DoNotRetryIdentification(connection.responseCode)
        }
        if (connection.responseCode != HttpURLConnection.HTTP_OK && connection.responseCode != HttpURLConnection.HTTP_ACCEPTED) {
            return Response.ResponseError(connection.responseCode, connection.responseMessage, buildLogMessage(requestType, requestContent))
        }

        val inputStream = connection.inputStream
        return inputStream?.run {
            Logger.debug(buildLogMessage(requestType, requestContent))
            readResponse(inputStream)
        } ?: Response.ResponseInputNull
    }

    private fun HttpURLConnection.closeQuietly() {
        try {
            // For 400 and above the body is on errorStream; any failure here, including reading
            // responseCode, is swallowed so that disconnect still runs.
            if (responseCode >= 400) errorStream?.close()
            else inputStream?.close()
        } catch (ignored: Exception) {
        }
        disconnect()
    }

    private fun HttpURLConnection.writeBody() {
        // An empty request sends no body and sets none of the base64 headers; doOutput must be
        // true before outputStream is requested.
        if (requestContent.isEmpty()) return
        val base64Headers = requestContent.base64Headers
        base64Headers.keys.forEach { headerKey -> setRequestProperty(headerKey, base64Headers[headerKey]) }
        doOutput = true
        outputStream.write(requestContent.content)
        outputStream.flush()
        outputStream.close()
    }

    private fun readResponse(inputStream: InputStream): Response {
        return try {
            val tempBufferSize = 4096
            val tempBuffer = ByteArray(tempBufferSize)
            val byteArrayOutputStream = ByteArrayOutputStream()
            var inBuffer: Int = 0
            // Reads up to 4096 bytes per pass until read returns -1, so a 10000-byte body takes
            // passes of 4096, 4096 and 1808.
            while (inputStream.read(tempBuffer).also { v -> inBuffer = v } > 0) {
                byteArrayOutputStream.write(tempBuffer, 0, inBuffer)
            }
            Response.ResponseResult(byteArrayOutputStream
                    .toByteArray()
                    .toString(Charsets.UTF_8))
        } catch (e: IOException) {
            Response.ResponseDataReadError(e.message)
        }
    }
}
