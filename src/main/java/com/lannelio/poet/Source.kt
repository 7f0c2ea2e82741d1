package com.lannelio.poet

/** A cited reference. */
data class Source(val title: String, val detail: String, val url: String)
