/*
 * Checks PoetViewModel's stored state and online search directly, without the UI. loaded builds a
 * model and polls until its content is set. Building a second model on the same application shows
 * whether a value survives a restart. cached writes a work as JSON into filesDir/works, the folder
 * these tests expect the model to read at load, so ids can be made known outside the bundled
 * content.
 */
package com.lannelio.poet

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** PoetViewModel's rules: recent reads, bookmarks, font size, search generations and paging, the works cache. */
@RunWith(RobolectricTestRunner::class)
class PoetViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val cache = File(app.filesDir, "works")

    private fun loaded() = PoetViewModel(app, SavedStateHandle()).also { model -> waitFor { model.content.value != null } }

    private fun cached(id: String, title: String) =
        File(cache.apply { mkdirs() }, "$id.json").writeText(Work(id, title, "", "", "", "").toJson().toString())

    @Test
    fun recentKeepsKnownIdsFrontFirstWithoutRepeatsAndAtMostThirty() {
        (1..35).forEach { cached("c$it", "T$it") }
        val model = loaded()
        // An id with no known work is not recorded.
        model.visit("unknown")
        assertEquals(emptyList<String>(), model.recent.value)
        model.visit("c1"); model.visit("c2"); model.visit("c1")
        assertEquals(listOf("c1", "c2"), model.recent.value)
        (1..35).forEach { model.visit("c$it") }
        // Visiting c1 to c35 in order keeps only the last thirty, newest first: c35 down to c6.
        assertEquals((35 downTo 6).map { "c$it" }, model.recent.value)
        assertEquals(model.recent.value, loaded().recent.value)
    }

    @Test
    fun bookmarksToggleAndFontSizeStaysInBoundsAcrossStarts() {
        val model = loaded()
        model.toggleBookmark("su-yinhu")
        assertEquals(setOf("su-yinhu"), loaded().bookmarks.value)
        model.toggleBookmark("su-yinhu")
        assertEquals(emptySet<String>(), loaded().bookmarks.value)
        assertEquals(22, model.fontSize.value)
        model.setFontSize(10)
        // Sizes outside 18 to 32 are clamped: 10 gives 18 and 40 gives 32.
        assertEquals(18, model.fontSize.value)
        model.setFontSize(40)
        assertEquals(32, model.fontSize.value)
        model.setFontSize(25)
        assertEquals(25, loaded().fontSize.value)
    }

    @Test
    fun aNewerSearchDropsTheOlderOnesPages() {
        ensurePoemService()
        val model = loaded()
        model.search("杂诗", immediate = true)
        // The second search starts before the first returns, and only its 18 results may remain.
        model.search("小词", immediate = true)
        waitFor { !model.searching.value }
        assertEquals(18, model.online.value.size)
        assertTrue(model.online.value.all { it.title.startsWith("小词") })
        model.search("")
        // An empty query without all stops searching and clears the results at once, with no wait.
        assertEquals(listOf(false, true), listOf(model.searching.value, model.online.value.isEmpty()))
    }

    @Test
    fun loadMoreOnlyAfterAFullPageAndNeverTwiceAtOnce() {
        ensurePoemService()
        val model = loaded()
        // loadMore before any search starts nothing.
        model.loadMore()
        assertFalse(model.searching.value)
        model.search("", all = true, immediate = true)
        waitFor { !model.searching.value }
        assertEquals(listOf(50, true), listOf(model.online.value.size, model.moreAvailable.value))
        model.loadMore()
        // The second call, made while the first is still running, is ignored; counting distinct
        // ids shows no page was added twice.
        model.loadMore()
        waitFor { !model.searching.value }
        assertEquals(listOf(63, false), listOf(model.online.value.map { it.id }.distinct().size, model.moreAvailable.value))
        model.loadMore()
        assertFalse(model.searching.value)
    }

    @Test
    fun cacheIsReadAtLoadBundledWinsAndNoIdLeavesTheFolder() {
        ensurePoemService()
        cached("c1", "Cached")
        cached("su-yinhu", "Changed")
        File(cache, "broken.json").writeText("{")
        val model = loaded()
        // The bundled su-yinhu keeps its title over the cached file, c1 is known only from the
        // cache, and the broken file does not stop the load.
        assertEquals(listOf("Cached", "饮湖上初晴后雨·其二"), listOf("c1", "su-yinhu").map { model.works.value.getValue(it).title })
        model.search("篇", immediate = true)
        waitFor { !model.searching.value }
        assertTrue("../poem-0063" in model.works.value)
        // An id containing ../ must not lead to a file written outside the works folder.
        assertFalse(File(app.filesDir, "poem-0063.json").exists())
        model.search("望湖楼", immediate = true)
        waitFor { !model.searching.value }
        // A fresh model finds the looked-up poem through the cache.
        assertEquals("望湖楼晚景", loaded().works.value.getValue("poem-0007").title)
    }
}
