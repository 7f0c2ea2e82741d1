/*
 * Navigation destination that renders the about screen from the shared content; the animation
 * scope and back-stack entry go unused.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** 「软件介绍」：设置页的子页，渲染 [PoetContent] 中的介绍文案。 */
class AboutDestination(
    private val data: PoetContent,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        AboutScreen(data)
    }
}
