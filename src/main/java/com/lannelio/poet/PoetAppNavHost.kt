/*
 * Maps each route string to the screen shown for it, inside a full-size host padded by the
 * caller's insets and starting at "today". Most routes hand the shared content, view model and
 * controller to a destination object, which is then called with this lambda's receiver scope and
 * the back stack entry.
 */
package com.lannelio.poet

import android.net.Uri
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable

@Composable
internal fun PoetAppNavHost(
    padding: PaddingValues,
    nav: NavHostController,
    data: PoetContent,
    model: PoetViewModel,
) = NavHost(
    navController = nav,
    startDestination = "today",
    modifier = Modifier
        .padding(padding)
        .fillMaxSize(),
) {
    // The route carries only the id, so the reader's optional collection argument stays unset.
    composable("today") { TodayScreen(data, model) { id -> nav.navigate("reader/$id") } }
    composable("life") { LifeDestination(data, nav)(this, it) }
    composable("corpus") { CorpusDestination(data, nav)(this, it) }
    composable("study") { StudyDestination(data, model, nav)(this, it) }
    composable("search") { SearchDestination(data, model, nav)(this, it) }
    composable("library") { LibraryDestination(data, model, nav)(this, it) }
    composable("chapter/{id}") { ChapterDestination(data, nav)(this, it) }
    composable("moment/{id}") { MomentDestination(data, model, nav)(this, it) }
    composable("collection/{id}") {
        // When the id is absent or matches no collection, nothing is composed and the route shows
        // an empty area.
        val id = it.arguments?.getString("id")
        data.collections.firstOrNull { collection -> collection.id == id }?.let { collection ->
            CollectionScreen(collection, model) { poemId ->
                nav.navigate("reader/$poemId?collection=${Uri.encode(collection.id)}")
            }
        }
    }
    // Because the collection part is a query argument, "reader/{id}" routes without it still match
    // here.
    composable("reader/{id}?collection={collection}") { ReaderDestination(data, model, nav)(this, it) }
    composable("art/{id}") { ArtworkDestination(data, nav)(this, it) }
    composable("zoom/{id}/{index}") { ZoomDestination(data)(this, it) }
    composable("settings") { SettingsDestination(model, nav)(this, it) }
    composable("privacy") { PrivacyDestination(data)(this, it) }
    composable("about") { AboutDestination(data)(this, it) }
}
