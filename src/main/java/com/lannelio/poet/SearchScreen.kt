package com.lannelio.poet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun SearchScreen(
    data: PoetContent,
    model: PoetViewModel,
    onWork: (String) -> Unit,
    onChapter: (Int) -> Unit,
    onArt: (String) -> Unit
) {
    val query by model.query.collectAsState()
    val results by model.online.collectAsState()
    val searching by model.searching.collectAsState()
    val failed by model.searchError.collectAsState()
    val paged by model.moreAvailable.collectAsState()
    // Trimming makes a query of only spaces count as empty and lets " 1200 " parse as a year.
    val normalizedQuery = query.trim()
    val local = model.localSearch(normalizedQuery)
    var browse by rememberSaveable { mutableStateOf(false) }
    val year = normalizedQuery.toIntOrNull()
    // A numeric query also matches chapters whose year span contains it.
    val chapters = data.chapters.filter { chapter ->
        normalizedQuery.isNotEmpty() && (
            (year != null && year in chapter.start..chapter.end) ||
                chapter.title.contains(normalizedQuery) ||
                chapter.overview.contains(normalizedQuery) ||
                chapter.moments.any { it.place.contains(normalizedQuery) || it.body.contains(normalizedQuery) }
        )
    }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SearchField(query, browse) { browse = it } }
        // A blank query outside browse mode shows prompts and all artworks instead of search
        // results.
        if (normalizedQuery.isEmpty() && !browse) {
            item { Prompts() }
            items(data.prompts) { PromptRow(it, model) }
            item { BrowseAll(model) { browse = true } }
            item { ArtworkHeader() }
            items(data.artworks, key = { it.id }) { ArtworkRow(it, onArt) }
        } else {
            if (searching) item { Loading() }
            if (failed) item { SearchError(model) }
            if (local.isNotEmpty() && !browse) item { LocalHeader(local) }
            // Local rows use a "local-" key prefix so the same work id can also appear among
            // remote rows without a LazyColumn key collision.
            if (!browse) items(local, key = { "local-${it.id}" }) { WorkRow(it, onWork) }
            if (chapters.isNotEmpty()) item { ChapterHeader(year) }
            items(chapters, key = { "chapter-${it.sequence}" }) { ChapterRow(it, onChapter) }
            // In browse mode the local list is hidden, so nothing is excluded from the remote
            // list; otherwise works already shown as local rows are dropped to avoid duplicate
            // rows and clashing keys.
            val localIds = if (browse) emptySet() else local.map { it.id }.toSet()
            val remote = results.filterNot { it.id in localIds }
            if (remote.isNotEmpty()) item { RemoteHeader(results) }
            items(remote, key = { "remote-${it.id}" }) { WorkRow(it, onWork) }
            if (paged && !searching) item { LoadMore(model) }
            // The empty state ignores remote filtering: it shows only when raw results, local
            // matches and chapters are all empty and no search is running or failed.
            if (!searching && !failed && results.isEmpty() && local.isEmpty() && chapters.isEmpty()) item { Empty() }
            val artworks = data.artworks.filter {
                it.title.contains(normalizedQuery) || it.introduction.contains(normalizedQuery)
            }
            if (artworks.isNotEmpty() && normalizedQuery.isNotEmpty()) item { ArtHeader() }
            // With a blank query, contains("") is true for every artwork, so this guard keeps
            // browse mode from listing all artworks again.
            if (normalizedQuery.isNotEmpty()) items(artworks, key = { "art-${it.id}" }) { ArtworkRow(it, onArt) }
        }
    }
}
