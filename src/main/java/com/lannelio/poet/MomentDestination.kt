/*
 * Finds a moment by the entry's id argument and shows it together with the chapter that holds it,
 * and the moment screen can then open a work in the reader.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class MomentDestination(
    private val content: PoetContent,
    private val model: PoetViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        val id = item.arguments?.getString("id")
        // Locate the chapter holding the moment, then the moment itself
        content.chapters.firstOrNull { chapter ->
            chapter.moments.any { it.id == id }
        }?.let { chapter ->
            chapter.moments.firstOrNull { it.id == id }?.let { moment ->
                MomentScreen(
                    chapter,
                    moment,
                    model
                ) { workId -> navController.navigate(route = "reader/$workId") }
            }
        }
    }
}
