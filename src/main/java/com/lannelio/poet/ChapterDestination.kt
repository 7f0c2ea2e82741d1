/*
 * Renders a chapter for a back stack entry by matching its id argument against chapter sequence
 * numbers, then sends a tapped moment's id to the moment route.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class ChapterDestination(private val content: PoetContent, private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        // The route's "id" argument is the chapter's sequence number
        val id = item.arguments?.getString("id")
        // If the id is missing or matches no chapter, nothing is drawn.
        content.chapters.firstOrNull { it.sequence.toString() == id }?.let {
            ChapterScreen(it) { momentId -> navController.navigate(route = "moment/$momentId") }
        }
    }
}
