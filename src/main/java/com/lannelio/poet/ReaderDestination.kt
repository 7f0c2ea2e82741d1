/*
 * Reads the poem id and collection from the route and shows the reader. When the user switches
 * poems, it opens the new poem and replaces the current reader entry.
 */
package com.lannelio.poet

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 阅读页装配：解包正文 id、推导所属合集，并接线切换正文时的导航。 */
class ReaderDestination(
    private val data: PoetContent,
    private val model: PoetViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        val poemId = item.arguments?.getString("id").orEmpty()
        val cid = item.arguments?.getString("collection")
        // An absent or unknown collection id gives null.
        val collection = data.collections.firstOrNull { it.id == cid }
        // With no collection the query value is empty; inclusive popUpTo removes this entry before
        // the new one is pushed.
        ReaderScreen(data, poemId, collection, model) { newId ->
            // 切换时把所属合集带上，并弹出当前阅读项。
            nav.navigate("reader/$newId?collection=${Uri.encode(collection?.id ?: "")}") { popUpTo(item.destination.id) { inclusive = true } }
        }
    }
}
