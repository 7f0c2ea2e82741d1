/*
 * Holds one poem's fields and converts it to and from org.json objects, with the commentary field
 * stored under the key "appreciation" in both directions.
 */
package com.lannelio.poet

import org.json.JSONObject

data class Work(
    val id: String,
    val title: String,
    val form: String,
    val content: String,
    val summary: String,
    val commentary: String,
    val displayTitle: String = title,
    val author: String = "",
    val dynasty: String = "",
) {
    /**
     * displayTitle is not written, so a copy parsed back from this JSON gets title as its
     * displayTitle unless one is passed in.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id).put("title", title).put("form", form).put("content", content)
        .put("summary", summary).put("appreciation", commentary)
        .put("author", author).put("dynasty", dynasty)

    companion object {
        fun parse(p: JSONObject, displayTitle: String? = null) =
            Work(p.getString("id"), p.getString("title"), p.text("form"), p.text("content"),
                p.text("summary"), p.text("appreciation"), displayTitle ?: p.getString("title"),
                p.text("author"), p.text("dynasty"))
    }
}
