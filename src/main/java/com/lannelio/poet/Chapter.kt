package com.lannelio.poet

/**
 * A chapter spanning start to end, listing its moments.
 */
data class Chapter(
    val sequence: Int,
    val title: String,
    val start: Int,
    val end: Int,
    val thesis: String,
    val overview: String,
    val seed: String,
    val moments: List<Moment>,
) {
    /** The chapter's years, as headings show them. */
    val era get() = "$start—${end}年"

    /** How many years the chapter spans. */
    val ageRange get() = "历时${end - start}年"
}
