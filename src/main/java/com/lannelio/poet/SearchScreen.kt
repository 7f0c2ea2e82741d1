/*
 * Builds the search tab as one scrolling list whose sections depend on the trimmed query and a
 * saved browse flag. With no query and no browse, it shows suggested prompts, a browse link and
 * every artwork. Otherwise it shows status rows, local work matches, matching life chapters,
 * online results minus those already listed locally, a load-more button, an empty notice and
 * matching artworks. Query, results and search status come from the view model's state flows. Rows
 * either call back into the model (search, retry, load more) or pass an id or chapter sequence to
 * the navigation callbacks.
 */
package com.lannelio.poet

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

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
    // Trimming makes a whitespace-only query count as empty, so the prompt page shows; "  1070 "
    // becomes "1070" and is read as a year below.
    val normalizedQuery = query.trim()
    // Runs again on every recomposition, since it is called directly in composition and not
    // remembered.
    val local = model.localSearch(normalizedQuery)
    // Saveable, so browse mode survives configuration changes; BrowseAll sets it, typing or the
    // exit button clears it.
    var browse by rememberSaveable { mutableStateOf(false) }
    // "1070" gives 1070, while "1070年" gives null, so that query matches chapters only by text.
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
        // In browse mode the query is empty, yet the else branch is taken so the online catalogue
        // can be listed.
        if (normalizedQuery.isEmpty() && !browse) {
            item { Prompts() }
            items(data.prompts) { PromptRow(it, model) }
            item { BrowseAll(model) { browse = true } }
            item { ArtworkHeader() }
            items(data.artworks, key = { it.id }) { ArtworkRow(it, onArt) }
        } else {
            if (searching) item { Loading() }
            if (failed) item { SearchError(model) }
            // Local matches are hidden while browsing, because browse lists the online catalogue.
            if (local.isNotEmpty() && !browse) item { LocalHeader(local) }
            if (!browse) items(local, key = { "local-${it.id}" }) { WorkRow(it, onWork) }
            // Browse mode has an empty query, so no chapter passes the filter and this section
            // stays away.
            if (chapters.isNotEmpty()) item { ChapterHeader(year) }
            items(chapters, key = { "chapter-${it.sequence}" }) { ChapterRow(it, onChapter) }
            // Drops online works already shown as local rows: local ids {a, b} and results [a, c]
            // leave [c]. In browse mode nothing is dropped.
            val localIds = if (browse) emptySet() else local.map { it.id }.toSet()
            val remote = results.filterNot { it.id in localIds }
            // The header is given the unfiltered results, so in the example above it reads 2 while
            // one row follows.
            if (remote.isNotEmpty()) item { RemoteHeader(results) }
            items(remote, key = { "remote-${it.id}" }) { WorkRow(it, onWork) }
            // Load-more is withheld while a search is in flight.
            if (paged && !searching) item { LoadMore(model) }
            // The empty state ignores remote filtering: it shows only when raw results, shown local
            // matches (none in browse mode) and chapters are all empty and no search is running or
            // failed.
            if (!searching && !failed && results.isEmpty() && (browse || local.isEmpty()) && chapters.isEmpty()) item { Empty() }
            // An empty query is contained in every string and would match all artworks, so the two
            // lines below check for a non-empty query.
            val artworks = data.artworks.filter {
                it.title.contains(normalizedQuery) || it.introduction.contains(normalizedQuery)
            }
            if (artworks.isNotEmpty() && normalizedQuery.isNotEmpty()) item { ArtHeader() }
            if (normalizedQuery.isNotEmpty()) items(artworks, key = { "art-${it.id}" }) { ArtworkRow(it, onArt) }
        }
    }
}

/**
 * The query field: typing searches (the model waits for a pause) and leaves browse mode; while
 * browsing, a button leaves it. The model is the activity's, the one MainActivity shows.
 */
@Composable
fun SearchField(query: String, browse: Boolean, onBrowse: (Boolean) -> Unit) {
    val model: PoetViewModel = viewModel(LocalContext.current as ComponentActivity)
    // The raw, untrimmed text goes to the model; the field shows the model's query flow, not local
    // state.
    OutlinedTextField(
        value = query,
        onValueChange = { onBrowse(false); model.search(it) },
        placeholder = { Text("篇名、诗句、年份、地点") },
        leadingIcon = { Icon(Icons.Outlined.Search, null) },
        trailingIcon = { if (browse) TextButton({ onBrowse(false); model.search("") }) { Text("退出浏览") } },
        modifier = Modifier.fillMaxWidth(),
        singleLine = true,
        shape = MaterialTheme.shapes.extraLarge,
    )
}

@Composable
fun Prompts() = Heading("寻踪", "试着搜索这些")

/**
 * A tapped prompt searches with immediate = true instead of waiting for the typing pause.
 */
@Composable
fun PromptRow(prompt: SearchPrompt, model: PoetViewModel) =
    LinkRow(prompt.query, prompt.hint) { model.search(prompt.query, immediate = true) }

/** Lists the poet's whole online catalogue. */
@Composable
fun BrowseAll(model: PoetViewModel, onBrowse: () -> Unit) {
    val content by model.content.collectAsState()
    // Content may still be null, and then the count is left blank rather than failing.
    LinkRow("浏览", "在线全集 ${content?.onlineCount?.groupedZh().orEmpty()} 篇") {
        // The flag is set before the search, so the next composition already uses the browse
        // layout.
        onBrowse(); model.search("", all = true, immediate = true)
    }
}

@Composable
fun ArtworkHeader() = Label("文物")

@Composable
fun ArtworkRow(artwork: Artwork, onArt: (String) -> Unit) =
    LinkRow(artwork.title, "${artwork.collection} · ${artwork.date}") { onArt(artwork.id) }

@Composable
fun Loading() = Label("检索中…")

@Composable
fun SearchError(model: PoetViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("在线诗库暂时无法连接", Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
        // Retrying is left to the model, which holds the last query.
        TextButton(model::retrySearch) { Text("重试") }
    }
}

@Composable
fun LocalHeader(local: List<Work>) = Label("本机作品 ${local.size} 篇")

@Composable
fun WorkRow(work: Work, onWork: (String) -> Unit) =
    LinkRow(work.displayTitle, listOf(work.author, work.form).filter(String::isNotEmpty).joinToString(" · ")) { onWork(work.id) }

/**
 * Any numeric query gets the year heading, even when its chapters matched by text.
 */
@Composable
fun ChapterHeader(year: Int?) = Label(if (year == null) "人生分期" else "${year}年所在分期")

/**
 * The sequence shown in the title is also what the callback receives.
 */
@Composable
fun ChapterRow(chapter: Chapter, onChapter: (Int) -> Unit) =
    LinkRow("第${chapter.sequence}期 · ${chapter.title}", chapter.era) { onChapter(chapter.sequence) }

@Composable
fun RemoteHeader(results: List<Work>) = Label("在线诗库 ${results.size} 篇")

@Composable
fun LoadMore(model: PoetViewModel) = TextButton(model::loadMore) { Text("加载更多") }

@Composable
fun Empty() = Paragraph("没有找到相关内容")

@Composable
fun ArtHeader() = Label("相关文物")

@Composable
private fun Label(text: String) =
    Text(text, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
