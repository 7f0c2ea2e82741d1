/*
 * Pairs an image's asset name with its caption text.
 */
package com.lannelio.poet

data class ArtImage(val asset: String, val caption: String)
