/*
 * Shows the library screen with the shared content and view model, and opens the reader route for
 * whatever work id the screen reports.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class LibraryDestination(
    private val content: PoetContent,
    private val model: PoetViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The id is placed into the route path as it is.
        LibraryScreen(content, model) { id -> navController.navigate(route = "reader/$id") }
    }
}
