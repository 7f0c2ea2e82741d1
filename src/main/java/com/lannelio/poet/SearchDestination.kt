/*
 * Connects the search screen to navigation: its three callbacks open a work in the reader, a
 * chapter, or an art item, each by id.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

class SearchDestination(
    private val content: PoetContent,
    private val model: PoetViewModel,
    private val navController: NavHostController
) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The chapter id must be the sequence number, because the chapter destination compares
        // against that.
        SearchScreen(
            content,
            model,
            { id -> navController.navigate(route = "reader/$id") },
            { id -> navController.navigate(route = "chapter/$id") },
            { id -> navController.navigate(route = "art/$id") }
        )
    }
}
