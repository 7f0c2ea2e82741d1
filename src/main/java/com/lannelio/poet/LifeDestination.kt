/*
 * Shows the life screen and turns a tapped chapter index into navigation to the chapter route,
 * which is pushed onto the back stack.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 「生平」页：点选章节时跳转到对应章节。 */
class LifeDestination(
    private val data: PoetContent,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        LifeScreen(data) { i -> nav.navigate("chapter/$i") }
    }
}
