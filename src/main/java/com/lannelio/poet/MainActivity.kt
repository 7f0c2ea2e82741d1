/*
 * Hosts the app's Compose tree and picks what it shows from the view model's state. The activity
 * collects content and loadError as state. While content is null, it shows a loading text, or,
 * once loading has failed, an error with a retry button that calls load again. Once content is
 * present, Shell draws a bottom bar from the tabs list and passes the padding, the nav controller,
 * the content and the model to PoetAppNavHost.
 */
package com.lannelio.poet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.DateRange
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.automirrored.outlined.List
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

/** The bottom bar's top-level routes. */
private val tabs: List<Triple<String, String, ImageVector>> = listOf(
    Triple("today", "今日", Icons.Outlined.Home),
    Triple("life", "生平", Icons.Outlined.DateRange),
    Triple("corpus", "诗馆", Icons.AutoMirrored.Outlined.List),
    Triple("study", "存篇", Icons.Outlined.Star),
    Triple("search", "寻踪", Icons.Outlined.Search),
    Triple("settings", "设置", Icons.Outlined.Settings),
)

/** The start: loads the bundled content, then shows the screens under the bottom bar. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // viewModel() scopes the model to the activity, so the model and its loaded content
            // survive configuration changes instead of being rebuilt.
            val model: PoetViewModel = viewModel()
            val data by model.content.collectAsState()
            val failed by model.loadError.collectAsState()
            PoetTheme(data) {
                // The value is copied to a local val so that the null check below can smart-cast
                // it; the delegated data property cannot be smart-cast.
                val content = data
                // Content is checked first, so a loaded state shows the shell even if the failed
                // flag is still true.
                when {
                    content != null -> Shell(content, model)
                    failed -> Centered {
                        Text("内容载入失败")
                        Button(model::load) { Text("重试") }
                    }
                    else -> Centered { Text("载入中…") }
                }
            }
        }
    }
}

@Composable
private fun Shell(data: PoetContent, model: PoetViewModel) {
    val nav = rememberNavController()
    val current by nav.currentBackStackEntryAsState()
    Scaffold(bottomBar = {
        NavigationBar {
            // A tab is highlighted only when the current route equals its own route exactly, so a
            // screen opened from inside a tab leaves no tab selected.
            tabs.forEach { (route, label, icon) ->
                NavigationBarItem(
                    selected = current?.destination?.route == route,
                    onClick = {
                        nav.navigate(route) {
                            // Popping back to today keeps at most one tab above it on the stack,
                            // and saving state lets each tab reopen where it was left.
                            popUpTo("today") { saveState = true }
                            // Tapping the tab that is already showing does not push a second copy
                            // of it.
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    icon = { Icon(icon, null) },
                    label = { Text(label) },
                )
            }
        }
    }) { padding -> PoetAppNavHost(padding, nav, data, model) }
}

@Composable
private fun Centered(content: @Composable () -> Unit) = Column(
    Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
    horizontalAlignment = Alignment.CenterHorizontally,
) { content() }
