/*
 * Draws the corpus screen and turns its three callbacks into navigation: a collection id, a bare
 * library request and an art id each push their own route.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class CorpusDestination(private val content: PoetContent, private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The callbacks are passed by position, so their order must match the screen's parameters.
        CorpusScreen(content,
            { id -> navController.navigate(route = "collection/$id") },
            { navController.navigate(route = "library") },
            { id -> navController.navigate(route = "art/$id") }
        )
    }
}
