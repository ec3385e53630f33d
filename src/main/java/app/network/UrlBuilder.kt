package app.network

import java.net.URL
import java.net.URLEncoder

/**
 * An address with query parameters; build() gives the URL with the parameters encoded.
 */
class UrlBuilder(private val address: String, private val parameters: Map<String, String> = emptyMap()) {

    /**
     * With no parameters the address is used unchanged.
     */
    fun build(): URL {
        if (parameters.isEmpty()) return URL(address)
        // Keys and values are form-encoded, e.g. "a b&c" becomes "a+b%26c", so an & inside a value
        // cannot split a pair.
        val query = parameters.entries.joinToString("&") { encode(it.key) + "=" + encode(it.value) }
        // Appends to a query the address already carries.
        val separator = if (address.contains('?')) "&" else "?"
        return URL(address + separator + query)
    }

    private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")
}
