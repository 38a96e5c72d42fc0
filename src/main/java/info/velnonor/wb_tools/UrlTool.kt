/*
 * Reduces URLs to a server base of lowercase scheme plus authority, then checks or rebuilds
 * request URLs against that base. Assigning serverUrl stores the base. The allow checks accept
 * only GET, http or https, the same base ignoring case, and paths outside the blacklisted
 * prefixes. The builders drop fragments, resolve relative and parent-relative paths onto the base,
 * and strip the timestamp parameter from datasource URLs. Until serverUrl is set, the builders
 * return null or the unchanged input, and isServerBaseAllowed returns false.
 */
package info.velnonor.wb_tools

import android.net.Uri
import android.util.Log
import info.velnonor.utils.extensions.empty
import java.util.regex.Pattern

class UrlTool {
    /**
     * Matches the digits and at most one following "&", ignoring case.
     */
    private val timestampPattern: Pattern by lazy {
        Pattern.compile("timestamp=\\d*&?", Pattern.CASE_INSENSITIVE)
    }

    var serverUrl: String? = null
        set(value) {
            value ?: return
            field = processRawUrl(value)
        }

    // Request paths that are never allowed
    private val pathBlacklist: List<String> = listOf(
        "/public-api/content/pageItemClick",
        "/public-api/content/pageTime",
        "/public-api/content/customAssetTime",
        "/public-api/content/mediaTime",
        "/public-api/content/slideTime",
        "/public-api/content/submit",
        "/public-api/device",
        "/public-api/integration/webhooks",

        "/public-endpoint/content",
        "/api/adminManager",
        "/api/contentManager",
        "/api/deviceManager",
        "/api/editorManager",

        "/api/content",
        "/content",
        "/socket.io",
    )

    companion object {
        private const val GET_METHOD = "GET"
        private const val HTTPS_SCHEME = "HTTPS"
        private const val HTTP_SCHEME = "HTTP"
    }

    private val urlRegex = "^https?:\\/\\/(?:localhost|\\d{1,3}(?:\\.\\d{1,3}){3}|\\[[a-fA-F0-9:]+\\]|(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,})(:\\d{1,5})?$".toRegex()

    fun getServerUrlHost(): String? = runCatching { Uri.parse(serverUrl).host }.getOrNull()

    fun isMethodAllowed(method: String) = GET_METHOD.equals(method, true)

    fun isSchemeAllowed(scheme: String?) = HTTP_SCHEME.equals(scheme, true) || HTTPS_SCHEME.equals(scheme, true)

    fun isServerBaseAllowed(uri: Uri): Boolean {
        val checkedUri = serverUrl
        if (checkedUri.isNullOrEmpty()) return false
        return checkedUri.equals(processUrl(uri), ignoreCase = true)
    }

    fun isRequestPathAllowed(path: String?): Boolean {
        path ?: return false
        // This is a prefix match, so "/content/a" and "/contentX" are both rejected.
        return pathBlacklist.none { path.startsWith(it) }
    }

    fun createContentUrlOrNull(url: String?): String? {
        url ?: return null
        serverUrl ?: return null
        // No separator is inserted, so url needs a leading "/".
        return serverUrl + url
    }

    fun createCacheUrlOrNull(url: String): String? {
        serverUrl ?: return null
        if (url.isEmpty()) return null
        var cutUrl = cutTimestampFromUrl(url.split("#")[0])

        if (cutUrl.startsWith("..")) {
            // Drops every leading "..", so "../../img/x.png" becomes "/img/x.png".
            cutUrl = cutUrl.replaceFirst(Regex("^\\.\\.(/\\.\\.)*"), "")
        }
        // File URLs and absolute http URLs that do not contain serverUrl anywhere yield null.
        if (cutUrl.startsWith("file://") || (!cutUrl.contains(serverUrl!!) && cutUrl.startsWith("http"))) return null
        if (cutUrl.contains(serverUrl!!) || cutUrl.startsWith("http")) return cutUrl

        return mergeUrl(cutUrl, serverUrl!!)
    }

    fun normalizeRequestUrl(url: String): String {
        val srcUrl = url.split("#")[0]
        val server = serverUrl ?: return srcUrl
        return runCatching {
            var cutUrl = srcUrl
            if (!Uri.parse(cutUrl).isAbsolute) {
                // Drop leading "..", "../" segments before prefixing the server
                while (cutUrl.startsWith("..")) {
                    // For example, "../../img" becomes "../img", then "img", and is then merged
                    // onto the server.
                    if (cutUrl.length > 2 && cutUrl[2] == '/') cutUrl = cutUrl.substring(3)
                    else cutUrl = cutUrl.substring(2)
                }
                cutUrl = mergeUrl(cutUrl, server)
            }
            cutUrl
        }.getOrDefault(srcUrl)
    }

    fun fixRequestUrl(uri: Uri): String = cutTimestampFromUrl(uri.toString().split("#")[0])

    private fun mergeUrl(cutUrl: String, server: String): String =
        if (cutUrl.startsWith("/")) "$server$cutUrl"
        else "$server/$cutUrl"

    fun processRawUrl(raw: String): String = runCatching { processUrl(Uri.parse(raw)) }.getOrDefault(String.empty)

    private fun processUrl(uri: Uri): String =
        runCatching {
            val authority = uri.authority
            val scheme = uri.scheme?.lowercase()
            // Path, query and fragment are dropped, and a missing scheme or authority gives an
            // empty string.
            if (authority != null && scheme != null) "$scheme://$authority" else String.empty
        }.getOrDefault(String.empty)

    fun validateServerUrl(url: String): String =
        runCatching {
            var cleanUrl = processRawUrl(url)
            // A parse failure and a regex mismatch both end as an empty result.
            if (!cleanUrl.matches(urlRegex)) {
                Log.w("URL_TOOL", "Provided URL is invalid: $url")
                cleanUrl = String.empty
            }
            cleanUrl
        }.getOrDefault(String.empty)

    // Strips the timestamp query parameter from datasource URLs
    private fun cutTimestampFromUrl(url: String): String {

        var result = url

        if (result.contains("/public-api/datasource/") && result.contains("timestamp=")) {
            val match = timestampPattern.matcher(result).takeIf { it.find() }?.group(0)
            if (match != null) {
                // Only the first match is removed, so "...?timestamp=123" becomes "...?" and
                // "...&timestamp=123" becomes "...&" before the dangling "&" or "?" is stripped.
                result = result.replace(match, "")
            }
            result = result.removeSuffix("&").removeSuffix("?")
        }

        return result
    }
}
