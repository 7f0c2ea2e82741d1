/*
 * Shows one work for reading and keeps the reader's place in it. ReaderScreen collects the model's
 * works, bookmarks and font size as state, restores the saved scroll position for the id, and
 * hands everything to ReaderContent, which lays the work out as one lazy list. The position is
 * written back on two paths: a debounced flow while scrolling, and a lifecycle observer that fires
 * on stop. The font-size sheet writes through the model, and the collected fontSize then
 * recomposes the lines at the new size.
 */
package com.lannelio.poet

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReaderScreen(data: PoetContent, id: String, collection: ReadingCollection?, model: PoetViewModel, onNext: (String) -> Unit) {
    val works by model.works.collectAsState()
    val bookmarks by model.bookmarks.collectAsState()
    val fontSize by model.fontSize.collectAsState()
    // If works has no entry for id, the function returns here after showing a centred message, so
    // none of the effects below are registered for that id.
    val work = works[id] ?: return Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("这篇原文暂未收录，请返回选择其他作品。") }
    // The saved pair is item index then pixel offset, in the same order rememberLazyListState
    // takes them; remember(id) reads it once per id rather than on every recomposition.
    val initial = remember(id) { model.position(id) }
    val scroll = rememberLazyListState(initial.first, initial.second)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showSettings by remember { mutableStateOf(false) }
    // Keyed on id, so visit runs once each time a different work is opened, not on recomposition.
    LaunchedEffect(id) { model.visit(id) }
    // Persist the reading position once scrolling settles
    LaunchedEffect(scroll, id) {
        // A fling that emits dozens of index/offset pairs ends in one savePosition call with the
        // resting pair, made 350 ms after the last change; distinctUntilChanged drops pairs equal
        // to the one before.
        snapshotFlow { scroll.firstVisibleItemIndex to scroll.firstVisibleItemScrollOffset }.distinctUntilChanged().debounce(350).collect { (i, o) -> model.savePosition(id, i, o) }
    }
    // ON_STOP covers the app going to the background, where the debounced save may not have fired
    // yet; ReaderDisposable covers leaving the screen or switching id, so the last position is written
    // even inside the 350 ms window.
    DisposableEffect(lifecycleOwner, id) { val observer = LifecycleEventObserver { _, e -> if(e == Lifecycle.Event.ON_STOP) model.savePosition(id, scroll.firstVisibleItemIndex, scroll.firstVisibleItemScrollOffset) }; lifecycleOwner.lifecycle.addObserver(observer); ReaderDisposable(model, id, scroll, lifecycleOwner, observer) }
    // The trailing lambda is ReaderContent's onSettings; setting showSettings opens the sheet
    // below.
    BoxWithConstraints(Modifier.fillMaxSize()) { ReaderContent(scroll, work, data, model, id, bookmarks, context, fontSize, collection, works, onNext) { showSettings = true } }
    // With range 18..32 and steps = 13 the slider has 15 positions, one per whole sp. Each move
    // calls setFontSize at once, so the label and the text update while dragging.
    if (showSettings) { ModalBottomSheet(onDismissRequest = { showSettings = false }) { Column(Modifier.padding(24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) { Text("阅读字号", style = MaterialTheme.typography.titleLarge); Text("${fontSize}sp · 同时跟随系统字体缩放", style = MaterialTheme.typography.bodyMedium); Slider(fontSize.toFloat(), { model.setFontSize(it.toInt()) }, valueRange = 18f..32f, steps = 13); Button({ showSettings = false }) { Text("完成") } } } }
}

/**
 * The work itself: title, form, its lines at the reader's font size, summary and commentary, and
 * within a collection the collection's note for this work and the next readable work.
 */
@Composable
fun ReaderContent(
    scroll: LazyListState,
    work: Work,
    data: PoetContent,
    model: PoetViewModel,
    id: String,
    bookmarks: Set<String>,
    context: Context,
    fontSize: Int,
    collection: ReadingCollection?,
    works: Map<String, Work>,
    onNext: (String) -> Unit,
    onSettings: () -> Unit,
) {
    // The next work is the first readable one listed after this one in the collection.
    val next = collection?.workIds?.dropWhile { it != id }?.drop(1)?.firstOrNull(works::containsKey)
    // Saved positions are item indices in this list. Index 0 is the collection header when
    // collection is non-null, otherwise the heading, so adding or removing items above the lines
    // changes what a stored index points at.
    LazyColumn(Modifier.fillMaxSize(), state = scroll, contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (collection != null) item {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                InkLandscape(collection.seed, Modifier.fillMaxWidth().height(96.dp))
                Text(collection.title, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Empty parts are dropped before joining, so an empty author with form "x" gives just "x"
        // with no stray separator.
        item { Heading(work.displayTitle, listOf(work.author, work.form).filter(String::isNotEmpty).joinToString(" · ")) }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton({ model.toggleBookmark(id) }) { Text(if (id in bookmarks) "已收藏" else "收藏") }
                TextButton(onSettings) { Text("字号") }
                TextButton({
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, "${work.displayTitle}\n${data.name}\n\n${work.content}")
                    context.startActivity(Intent.createChooser(send, "分享原文"))
                }) { Text("分享") }
            }
        }
        // Each text line is its own item, so the saved index counts lines. Blank lines in content
        // become empty items. Line height is 1.7 times the font size, e.g. 20 sp gives 34 sp.
        items(work.content.lines()) { line ->
            Text(line, fontFamily = poetSerif, fontSize = fontSize.sp, lineHeight = (fontSize * 1.7f).sp)
        }
        if (work.summary.isNotEmpty()) item { Paragraph(work.summary) }
        if (work.commentary.isNotEmpty()) item { Paragraph(work.commentary) }
        // The note item appears only when the collection has an entry for this id.
        collection?.notes?.get(id)?.let { note ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text("合集札记", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Paragraph(note)
                }
            }
        }
        // next only ever comes from keys in works, so getValue finds it. Example: workIds [a, b,
        // c, d], id b, c not in works gives [c, d] after the drop and d as next; if id is last or
        // not listed, next is null and no button is shown.
        if (next != null) item { FilledTonalButton({ onNext(next) }) { Text("下一篇 · ${works.getValue(next).displayTitle}") } }
    }
}
