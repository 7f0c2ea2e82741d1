/*
 * Finds the artwork that matches the route's id and shows its detail screen, with a callback that
 * opens the zoom route for a tapped image index.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 作品详情装配：解包作品并接线缩放时的导航。 */
class ArtworkDestination(
    private val data: PoetContent,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        // If the id is missing or no artwork matches, nothing renders.
        data.artworks.firstOrNull { it.id == item.arguments?.getString("id") }
            ?.let { artwork ->
                // 缩放前压入回栈，缩放页关闭时回到作品详情。
                ArtworkScreen(artwork) { index -> nav.navigate("zoom/${artwork.id}/$index") }
            }
    }
}
