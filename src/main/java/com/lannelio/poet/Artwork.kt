/*
 * Holds one artwork's catalogue details, text notes, credit and link strings, and its ArtImage
 * list in the given order.
 */
package com.lannelio.poet

data class Artwork(
    val id: String,
    val title: String,
    val kind: String,
    val attribution: String,
    val date: String,
    val medium: String,
    val dimensions: String,
    val collection: String,
    val introduction: String,
    val lookingNotes: String,
    val credit: String,
    val sourceURL: String,
    val licenseURL: String,
    val images: List<ArtImage>,
)
