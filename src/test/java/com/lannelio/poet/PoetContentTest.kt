/*
 * Checks PoetContent.parse against a small hand-written document. optionalFieldsFallBack reads the
 * defaults that appear when keys are missing or null. requiredKeysThrow renames one required key
 * at a time and expects a JSONException. Both tests share the minimal document, so editing it
 * affects both.
 */
package com.lannelio.poet

import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** PoetContent.parse: required keys, and the fallbacks of everything optional. */
class PoetContentTest {
    private val minimal = """{
      "composition": {"poet": {"slug": "s", "name": "N"}, "app": {"displayName": "A"},
        "identity": {"palette": {"paper": "#FFFFFF", "ink": "#000000", "accent": "#111111"}},
        "capabilities": {"corpus": {"genres": [{"id": "tang", "count": 3}, {"id": "ci", "count": 2}, {"count": 1}]}}},
      "guide": {"featured": [{"id": "w1", "title": "Shown"}],
        "chapters": [{"epoch": {"sequence": 1}, "paragraphs": ["p1", "p2"]}]},
      "poems": [{"id": "w1", "title": "Stored"}, {"id": "w2", "title": "Other", "author": null}],
      "moments": {"chapters": [
        {"epochSequence": 1, "title": "C", "startYear": 1, "endYear": 2, "overview": "", "moments": [
          {"id": "m1", "date": {"year": 1, "eraLabel": "E"}, "title": "M", "workId": "w1",
           "sources": [{"book": "B"}, {"book": "B2", "chapter": "c", "quote": "q"}]},
          {"id": "m2", "date": {"year": 2, "lunar": null, "eraLabel": "E2"}, "title": "M2",
           "workId": "gone", "workDating": "contextual"}]},
        {"epochSequence": 2, "title": "D", "startYear": 3, "endYear": 4, "moments": []}]},
      "collections": {"collections": [{"id": "c", "title": "T", "workIds": ["w1"]}]},
      "artworks": [{"id": "a", "title": "T", "images": [{"asset": "x.jpg"}]}]
    }"""

    @Test
    fun optionalFieldsFallBack() {
        val content = PoetContent.parse(minimal)
        assertEquals(listOf("#1C211F", "", ""), listOf(content.night, content.tagline, content.biography))
        assertEquals(listOf(0, 0, 0), listOf(content.prompts.size, content.credits.size, content.sources.size))
        // onlineCount is 6, the sum 3 + 2 + 1 of all three genre entries, including the one
        // without an id; tangCount and ciCount take only the tang and ci entries.
        assertEquals(listOf(6, 3, 2), listOf(content.onlineCount, content.tangCount, content.ciCount))
        val (first, second) = content.works
        // The stored work keeps its own title, while displayTitle takes the featured title for the
        // same id. The second work falls back to its own title, and its null author becomes empty.
        assertEquals(listOf("Stored", "Shown", "Other", ""), listOf(first.title, first.displayTitle, second.displayTitle, second.author))
        val (chapter, bare) = content.chapters
        // Paragraphs are joined with a blank line. The second chapter has neither a guide entry
        // nor an overview key, so its overview is empty.
        assertEquals(listOf("p1\n\np2", ""), listOf(chapter.overview, bare.overview))
        val (linked, contextual) = chapter.moments
        // The second moment's work id matches no work, and its label falls back to 相关作品.
        assertEquals(listOf("E", "Shown", "E2", "相关作品"), listOf(linked.dateLabel, linked.workTitle, contextual.dateLabel, contextual.workTitle))
        assertEquals(listOf(false, true), listOf(linked.contextual, contextual.contextual))
        // A source with neither chapter nor quote has an empty detail; when both are present they
        // are joined as chapter · quote.
        assertEquals(listOf("", "c · q"), linked.sources.map { it.detail })
        assertEquals(emptyMap<String, String>(), content.collections.single().notes)
        assertEquals("", content.artworks.single().images.single().caption)
    }

    @Test
    fun requiredKeysThrow() {
        // Only the first occurrence is renamed, so a key that repeats, such as startYear, is
        // broken only in the first chapter.
        listOf("slug", "displayName", "paper", "startYear", "workIds", "images").forEach { key ->
            val broken = minimal.replaceFirst("\"$key\"", "\"_$key\"")
            assertThrows(key, JSONException::class.java) { PoetContent.parse(broken) }
        }
        assertThrows(JSONException::class.java) { Work.parse(JSONObject("""{"id": "x"}""")) }
    }
}
