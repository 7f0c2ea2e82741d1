/*
 * Shows the settings screen with the view model and two callbacks that push the privacy and about
 * routes.
 */
package com.lannelio.poet

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** 设置页装配：把隐私/介绍页的跳转接进去。 */
class SettingsDestination(
    private val model: PoetViewModel,
    private val nav: NavHostController,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, item: NavBackStackEntry) {
        // The callbacks are positional, so their order matters: privacy comes first, then about.
        SettingsScreen(
            model,
            { nav.navigate("privacy") },
            { nav.navigate("about") },
        )
    }
}
