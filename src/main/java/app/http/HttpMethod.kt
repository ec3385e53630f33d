package app.http

/**
 * Request methods NetworkRequest knows.
 */
enum class HttpMethod {
    /**
     * The test expects GET to send no body and no X-Key header, and POST to send both.
     */
    GET,
    POST
}
