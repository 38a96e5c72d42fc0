/*
 * Checks UrlTool's handling of the server URL and of request URLs. validateServerUrl reduces a URL
 * to scheme, host and port, or returns an empty string, and setting serverUrl applies the same
 * reduction. Request URLs are resolved against that base, filtered by scheme, method, base and
 * path, or rewritten into cache keys. Every rewrite and base check below needs serverUrl set
 * first.
 */
package info.velnonor.wb_tools

import android.net.Uri
import info.velnonor.device.service.di.AppModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class UrlToolTest {
    private val server = "http://127.0.0.1:8090"

    @Test
    fun appToolNormalisesServerAndFiltersRequests() {
        val urlTool = AppModule.provideToolBox(RuntimeEnvironment.getApplication()).urlTool
        assertEquals(server, urlTool.validateServerUrl("HTTP://127.0.0.1:8090/path/x?q=1#top"))
        urlTool.serverUrl = "$server/base?x=1"

        // Assigning serverUrl keeps only the validated base.
        assertEquals(server, urlTool.serverUrl)
        assertEquals("127.0.0.1", urlTool.getServerUrlHost())
        // The base check ignores the case of the scheme but not the port, so 8091 is refused.
        assertTrue(urlTool.isServerBaseAllowed(Uri.parse("HTTP://127.0.0.1:8090/img/a.png")))
        assertFalse(urlTool.isServerBaseAllowed(Uri.parse("http://127.0.0.1:8091/img/a.png")))
        assertTrue(urlTool.isRequestPathAllowed("/img/a.png"))
        // /public-api/device/hello is refused, and so is a null path.
        assertFalse(urlTool.isRequestPathAllowed("/public-api/device/hello"))
        assertFalse(urlTool.isRequestPathAllowed(null))
        // Method and scheme checks ignore case; POST and ftp are refused.
        assertTrue(urlTool.isMethodAllowed("get") && urlTool.isSchemeAllowed("HTTPS"))
        assertFalse(urlTool.isMethodAllowed("POST") || urlTool.isSchemeAllowed("ftp"))
        assertEquals("$server/c/1", urlTool.createContentUrlOrNull("/c/1"))
    }

    @Test
    fun invalidAndRelativeUrls() {
        val urlTool = UrlTool()
        // Invalid input gives an empty string rather than null, and this covers a non-http scheme
        // and a host containing an underscore.
        assertEquals("", urlTool.validateServerUrl("not a url"))
        assertEquals("", urlTool.validateServerUrl("ftp://127.0.0.1"))
        assertEquals("", urlTool.validateServerUrl("http://host_name"))
        // Nothing to rebuild against before the server is known.
        assertNull(urlTool.createContentUrlOrNull("/c"))
        assertNull(urlTool.createCacheUrlOrNull("/c"))
        assertFalse(urlTool.isServerBaseAllowed(Uri.parse(server)))
        // With no server set, a relative URL only loses its fragment.
        assertEquals("../img/a.png", urlTool.normalizeRequestUrl("../img/a.png#f"))

        urlTool.serverUrl = server
        // Once a server is set, leading ../ segments resolve to its root however many there are, a
        // bare relative path is joined to it, and an absolute URL on another host passes through
        // unchanged.
        assertEquals("$server/img/a.png", urlTool.normalizeRequestUrl("../../img/a.png#f"))
        assertEquals("$server/img/a.png", urlTool.normalizeRequestUrl("img/a.png"))
        assertEquals("http://other.example/a", urlTool.normalizeRequestUrl("http://other.example/a"))
    }

    @Test
    fun cacheUrlsLoseTimestampAndFragment() {
        val urlTool = UrlTool().apply { serverUrl = server }
        // The timestamp parameter is removed while the other parameters stay, the fragment goes,
        // and a relative path is resolved to the server.
        assertEquals("$server/public-api/datasource/7?a=1",
            urlTool.createCacheUrlOrNull("/public-api/datasource/7?timestamp=123&a=1#f"))
        assertEquals("$server/public-api/datasource/7", urlTool.createCacheUrlOrNull("$server/public-api/datasource/7?timestamp=9"))
        assertEquals("$server/img/x.png", urlTool.createCacheUrlOrNull("../img/x.png"))
        assertEquals("$server/img/x.png", urlTool.createCacheUrlOrNull("../../img/x.png"))
        // Only URLs on the server give a cache key; another host, a file URL or empty input gives
        // null.
        assertNull(urlTool.createCacheUrlOrNull("http://other.example/x.png"))
        assertNull(urlTool.createCacheUrlOrNull("file:///sdcard/x.png"))
        assertNull(urlTool.createCacheUrlOrNull(""))
        // fixRequestUrl applies the same timestamp and fragment stripping to a Uri.
        assertEquals("$server/public-api/datasource/1",
            urlTool.fixRequestUrl(Uri.parse("$server/public-api/datasource/1?timestamp=5#f")))
    }
}
