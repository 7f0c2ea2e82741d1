/*
 * Small org.json reading helpers that supply defaults instead of returning null.
 */
package com.lannelio.poet

import org.json.JSONArray
import org.json.JSONObject

/**
 * An explicit JSON null also returns the fallback.
 */
fun JSONObject.text(key: String, fallback: String = ""): String =
    if (isNull(key)) fallback else optString(key, fallback)

fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun JSONArray.strings(): List<String> =
    (0 until length()).map { getString(it) }

/**
 * A missing or non-array key gives an empty array.
 */
fun JSONObject.array(key: String): JSONArray =
    optJSONArray(key) ?: JSONArray()
