/*
 * Fetches one poet's works from a REST backend whose address and key come from an asset file,
 * returning pages of at most 50 parsed works. search runs on the IO dispatcher. It first gets the
 * poet's id through resolveAuthor, which caches it in authorId, then sends a filtered,
 * title-ordered query through request. request throws an error with a short code message when
 * offline, unconfigured or answered with a non-2xx status.
 */
package com.lannelio.poet

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/** Read-only, paged client for one configured poet's full works. */
class PoemService(context: Context, private val poetName: String) {
    /** When on, every request fails fast without touching the network. */
    var offline = false

    /**
     * Read once at construction; a missing asset or bad JSON leaves this null, so requests later
     * fail with "notConfigured" rather than the constructor throwing.
     */
    private val config = runCatching {
        context.assets.open("backend.json").bufferedReader().use { JSONObject(it.readText()) }
    }.getOrNull()
    private var authorId: String? = null

    private fun request(table: String, params: Map<String, String>): JSONArray {
        if (offline) error("offline")
        val config = config ?: error("notConfigured")
        // Keys and values are URL-encoded separately, so filter values such as "eq.<name>" with
        // spaces or symbols stay within one parameter.
        val query = params.entries.joinToString("&") { (key, value) ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(value, "UTF-8")}"
        }
        val url = URL("${config.getString("url").trimEnd('/')}/rest/v1/$table?$query")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("apikey", config.getString("anonKey"))
        }
        return try {
            // Reading responseCode sends the request; a non-2xx status throws before the body is
            // read, and finally still disconnects.
            if (connection.responseCode !in 200..299) error("poemServiceUnavailable")
            connection.inputStream.bufferedReader().use { JSONArray(it.readText()) }
        } finally {
            connection.disconnect()
        }
    }

    private fun resolveAuthor(): String {
        // Only a successful lookup is cached, so a failed one is retried on the next search.
        authorId?.let { return it }
        val poets = request("poets", mapOf("select" to "id,poems_count", "name" to "eq.$poetName")).objects()
        // Several poets may share the name; the one with the most poems wins, and a missing
        // poems_count counts as 0.
        val resolved = poets.maxByOrNull { it.optInt("poems_count") }?.getString("id") ?: error("authorMissing")
        authorId = resolved
        return resolved
    }

    suspend fun search(query: String, offset: Int = 0): List<Work> = withContext(Dispatchers.IO) {
        val params = mutableMapOf(
            "select" to "id,title,form,content,paragraphs,summary,appreciation",
            "author_id" to "eq.${resolveAuthor()}", "order" to "title,id",
            "limit" to "50", "offset" to offset.toString()
        )
        // A blank query lists all of the poet's works, paged by offset.
        if (query.isNotBlank()) {
            val pattern = literalSearchPattern(query.trim())
            params["or"] = "(title.ilike.$pattern,content.ilike.$pattern)"
        }
        request("poems", params).objects().map(Work::parse)
    }

    companion object {
        /** Escapes the term so LIKE matches it literally, then puts it in one quoted
         *  value so commas/parentheses/dots cannot change the filter tree. */
        fun literalSearchPattern(raw: String): String {
            val escaped = raw
                .replace("\\", "\\\\")
                .replace("%", "\\%")
                .replace("_", "\\_")
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
            // For "rose" this returns "%rose%" inside double quotes, matching the term anywhere in
            // the title or content.
            return "\"%$escaped%\""
        }
    }
}
