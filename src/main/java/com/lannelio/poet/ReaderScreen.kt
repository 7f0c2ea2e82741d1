package com.lannelio.poet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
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
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged

@Composable
fun ReaderScreen(data: PoetContent, id: String, collection: ReadingCollection, model: PoetViewModel, onNext: (String) -> Unit) {
    val works by model.works.collectAsState()
    val bookmarks by model.bookmarks.collectAsState()
    val fontSize by model.fontSize.collectAsState()
    // An unknown id shows a placeholder and returns early, so nothing below, including visit and
    // position saving, runs for it.
    val work = works[id] ?: return Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { Text("这篇原文暂未收录，请返回选择其他作品。") }
    // Keyed on id so the saved position is read once per work; recompositions do not reset the
    // list state to a stale value.
    val initial = remember(id) { model.position(id) }
    val scroll = rememberLazyListState(initial.first, initial.second)
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    var showSettings by remember { mutableStateOf(false) }
    LaunchedEffect(id) { model.visit(id) }
    // Persist the reading position once scrolling settles
    LaunchedEffect(scroll, id) {
        // distinctUntilChanged drops repeated pairs and debounce(350) waits until scrolling
        // pauses, so savePosition runs once per settled position rather than every frame.
        snapshotFlow { scroll.firstVisibleItemIndex to scroll.firstVisibleItemScrollOffset }.distinctUntilChanged().debounce(350).collect { (i, o) -> model.savePosition(id, i, o) }
    }
    // ON_STOP covers the app going to the background, where the debounced save may not have fired
    // yet; onDispose covers leaving the screen or switching id, so the last position is written
    // even inside the 350 ms window.
    DisposableEffect(lifecycleOwner, id) { val observer = LifecycleEventObserver { _, e -> if(e == Lifecycle.Event.ON_STOP) model.savePosition(id, scroll.firstVisibleItemIndex, scroll.firstVisibleItemScrollOffset) }; lifecycleOwner.lifecycle.addObserver(observer); onDispose { model.savePosition(id, scroll.firstVisibleItemIndex, scroll.firstVisibleItemScrollOffset); lifecycleOwner.lifecycle.removeObserver(observer) } }
    BoxWithConstraints(Modifier.fillMaxSize()) { ReaderContent(scroll, work, data, model, id, bookmarks, context, fontSize, collection, works, onNext, showSettings) }
    // The slider spans 18 to 32 with 13 steps, giving 15 stops, one per whole sp; toInt() then
    // stores exactly that size.
    if (showSettings) { ModalBottomSheet(onDismissRequest = { showSettings = false }) { Column(Modifier.padding(24.dp).padding(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) { Text("阅读字号", style = MaterialTheme.typography.titleLarge); Text("${fontSize}sp · 同时跟随系统字体缩放", style = MaterialTheme.typography.bodyMedium); Slider(fontSize.toFloat(), { model.setFontSize(it.toInt()) }, valueRange = 18f..32f, steps = 13); Button({ showSettings = false }) { Text("完成") } } } }
}
