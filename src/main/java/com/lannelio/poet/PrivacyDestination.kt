/*
 * Navigation destination that renders the privacy screen from the shared content, ignoring the
 * animation scope and back-stack entry.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry

/** 「隐私政策」：设置页的子页，渲染 [PoetContent] 中的隐私文案。 */
class PrivacyDestination(private val data: PoetContent) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) = PrivacyScreen(data)
}
