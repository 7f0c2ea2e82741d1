/*
 * Shows the study screen with the shared content and view model, and opens the reader route with
 * any work id it reports.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class StudyDestination(
    private val content: PoetContent,
    private val model: PoetViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // This is the same reader route that the library and search screens use.
        StudyScreen(content, model) { id -> navController.navigate(route = "reader/$id") }
    }
}
