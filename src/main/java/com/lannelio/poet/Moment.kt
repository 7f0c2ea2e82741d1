/*
 * Holds one dated, placed entry with its text, linked work id and title, and its sources.
 */
package com.lannelio.poet

data class Moment(
    val id: String,
    val year: Int,
    val dateLabel: String,
    val place: String,
    val title: String,
    val lede: String,
    val body: String,
    val workId: String,
    val workTitle: String,
    val contextual: Boolean,
    val sources: List<Source>,
)
