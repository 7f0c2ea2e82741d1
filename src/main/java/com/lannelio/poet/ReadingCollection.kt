/*
 * Groups a titled collection's descriptive text, work ids, titles and string-keyed notes.
 */
package com.lannelio.poet

data class ReadingCollection(
    val id: String,
    val title: String,
    val thesis: String,
    val intro: String,
    val seed: String,
    val workIds: List<String>,
    val titles: List<String>,
    val notes: Map<String, String>
)
