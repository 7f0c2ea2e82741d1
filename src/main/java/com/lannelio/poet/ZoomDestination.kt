/*
 * Shows the zoom screen for one image of the artwork named by the route's id.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** 大图缩放装配：作品或图片缺失时不渲染，直接返回。 */
class ZoomDestination(private val data: PoetContent) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        val art = data.artworks.firstOrNull { it.id == item.arguments?.getString("id") }
        // A missing or non-numeric index falls back to 0; an index out of range renders nothing.
        val index = item.arguments?.getString("index")?.toIntOrNull() ?: 0
        art?.images?.getOrNull(index)?.let { ZoomScreen(it) }
    }
}
