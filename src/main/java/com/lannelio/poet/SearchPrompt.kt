package com.lannelio.poet

/** A search query paired with the hint shown for it. */
data class SearchPrompt(
    val query: String,
    val hint: String
)
