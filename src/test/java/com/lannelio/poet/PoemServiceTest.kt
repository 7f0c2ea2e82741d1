/*
 * Checks PoemService against the local poem service that ensurePoemService starts before each
 * test. titles runs a search synchronously and keeps only the titles, so each test compares plain
 * lists. The cases cover escaping of the search text, pages of fifty in title order, limiting
 * results to the configured poet, and the errors raised when offline, unconfigured, given an
 * unknown poet, or answered with a failing HTTP status.
 */
package com.lannelio.poet

import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PoemService against the poem service stand-in: literal patterns, paging, author and errors. */
@RunWith(RobolectricTestRunner::class)
class PoemServiceTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val service = PoemService(context, "苏轼")

    @Before
    fun start() = ensurePoemService()

    private fun titles(query: String, offset: Int = 0) = runBlocking { service.search(query, offset) }.map { it.title }

    @Test
    fun patternEscapesLikeWildcardsQuotesAndBackslashes() {
        // Each special character gets two backslashes, and the whole pattern is wrapped in % and
        // double quotes, so 50% matches only a literal percent sign.
        assertEquals("\"%50\\\\%a\\\\_b\\\\\\\\c\\\"%\"", PoemService.literalSearchPattern("50%a_b\\c\""))
        assertEquals(listOf("戏作 50% 晴"), titles("%"))
        assertEquals(listOf("题 a_b 亭"), titles("_"))
        assertEquals(listOf("反斜\\线书"), titles("\\"))
        // Surrounding spaces do not prevent the match, and the straight quote is matched
        // literally.
        assertEquals(listOf("“引号”与\"直引号\""), titles(" \"直 "))
        assertEquals(listOf("闲居，(其二)"), titles("，(其"))
    }

    @Test
    fun pagesOfFiftyInTitleOrderForThePoetWithMostPoems() {
        val first = titles("")
        val second = titles("", 50)
        assertEquals(listOf(50, 13), listOf(first.size, second.size))
        // Sorting both pages together must leave their order unchanged, so titles stay sorted
        // across the page boundary.
        assertEquals((first + second).sorted(), first + second)
        assertTrue(titles("同名者").isEmpty())
    }

    @Test
    fun failuresAreErrorsAndAFailedLookupIsRetried() {
        service.offline = true
        assertThrows(IllegalStateException::class.java) { titles("望湖楼") }
        service.offline = false
        assertEquals(listOf("望湖楼晚景"), titles("望湖楼"))
        // The wrapper serves the system's assets in place of the app's, so the service must fail
        // with notConfigured.
        val unconfigured = PoemService(object : ContextWrapper(context) {
            override fun getAssets() = Resources.getSystem().assets
        }, "苏轼")
        val error = assertThrows(IllegalStateException::class.java) { runBlocking { unconfigured.search("") } }
        assertEquals("notConfigured", error.message)
        assertThrows(IllegalStateException::class.java) { runBlocking { PoemService(context, "无名氏").search("") } }
    }

    @Test
    fun aNonSuccessStatusIsAnError() {
        // A proxy in front of the service that answers 503 to every request.
        val proxy = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        proxy.createContext("/") { it.sendResponseHeaders(503, -1); it.close() }
        proxy.start()
        // The default selector is restored in finally, so a failed assertion does not route later
        // tests through the stopped proxy.
        val previous = ProxySelector.getDefault()
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, proxy.address))
            override fun connectFailed(uri: URI, address: SocketAddress, error: java.io.IOException) = Unit
        })
        try {
            val error = assertThrows(IllegalStateException::class.java) { titles("") }
            assertEquals("poemServiceUnavailable", error.message)
        } finally {
            ProxySelector.setDefault(previous)
            proxy.stop(0)
        }
    }
}
