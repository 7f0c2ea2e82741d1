/*
 * Compose screens for a poetry reader, each building a vertical page from three shared pieces:
 * headings, serif paragraphs and tappable link rows. Every screen fills PageList, which centres a
 * fixed-width reading column on wide windows. Fixed content comes from PoetContent or a passed
 * Chapter, Moment or ReadingCollection. Live state (the works map keyed by id, bookmarks, recent
 * ids and the daily pick) is read from PoetViewModel state flows, so screens recompose when it
 * changes. No screen navigates itself; each only reports the chosen id or action through its
 * callbacks.
 */
package com.lannelio.poet

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChevronRight
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AssistChip
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

/**
 * Section title with an optional muted hint line below it.
 */
@Composable
fun Heading(
    title: String,
    hint: String = "",
) {
    Column(
        modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, fontFamily = poetSerif, style = MaterialTheme.typography.headlineSmall)
        // With an empty hint only the title is drawn, so the 6 dp gap never appears.
        if (hint.isNotEmpty()) Text(hint, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Body text at a fixed 18 sp with 30 sp line height; the caller's modifier is passed straight
 * through.
 */
@Composable
fun Paragraph(
    text: String,
    modifier: Modifier = Modifier,
) {
    Text(text, modifier = modifier, fontFamily = poetSerif, fontSize = 18.sp, lineHeight = 30.sp, color = MaterialTheme.colorScheme.onSurface)
}

/**
 * Full-width tappable row with a title, an optional subtitle and a trailing chevron; onClick fires
 * for the whole surface.
 */
@Composable
fun LinkRow(
    title: String,
    subtitle: String = "",
    onClick: () -> Unit,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surface,
    ) {
        // Padding is applied before heightIn, so the 48 dp minimum covers only the content and the
        // row is at least 84 dp tall.
        Row(
            modifier = Modifier.padding(18.dp).heightIn(min = 48.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) lets the text take all leftover width, which pushes the chevron to the
            // trailing edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                Text(title, fontSize = 19.sp, fontFamily = poetSerif)
                if (subtitle.isNotEmpty()) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
            Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * Lazy page container shared by every screen; content is the caller's LazyListScope builder.
 */
@Composable
private fun PageList(content: LazyListScope.() -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Above 840 dp the column is held at 760 dp: at 1000 dp each side gets (1000 - 760) / 2 =
        // 120 dp. At or below 840 dp the margin is a flat 20 dp, so an 840 dp window gives an 800
        // dp column.
        val side = if (maxWidth > 840.dp) (maxWidth - 760.dp) / 2 else 20.dp
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(start = side, top = 8.dp, end = side, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/**
 * Reads recent and works before the early return, so state reads keep the same order on every
 * composition.
 */
@Composable
fun TodayScreen(data: PoetContent, model: PoetViewModel, onWork: (String) -> Unit) {
    val recent by model.recent.collectAsState()
    val works by model.works.collectAsState()
    // With no daily work the whole screen draws nothing; no empty page or placeholder is shown.
    val daily = model.daily() ?: return
    PageList {
        item { Heading("今日") }
        item {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.surface),
            ) {
                Column(Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(daily.displayTitle, fontFamily = poetSerif, style = MaterialTheme.typography.headlineSmall)
                    Text(
                        "${daily.author} · ${daily.dynasty}",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    Paragraph(daily.content)
                    // The read button appears only if the daily id is also in data.works, so
                    // onWork is never offered an id the list lacks.
                    if (data.works.any { it.id == daily.id }) {
                        FilledTonalButton(onClick = { onWork(daily.id) }) { Text("翻阅今日之作") }
                    }
                }
            }
        }

        // Only the single most recent id is shown, and only when it resolves in the works map;
        // otherwise no item is added at all.
        recent.firstOrNull()?.let { id ->
            works[id]?.let { work ->
                item {
                    LinkRow(work.displayTitle, "${work.author} · ${work.dynasty}") { onWork(id) }
                }
            }
        }

        item {
            // The total is formatted by groupedZh, so 12345 works show as "12,345".
            Text("唐宋全帙 ${data.works.size.groupedZh()} 卷", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
        item { Text("每日一篇，只在本机保存", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}

@Composable
fun LifeScreen(data: PoetContent, onChapter: (Int) -> Unit) {
    PageList {
        item { Heading("${data.chapters.size}期人生", "唐宋分期是主轴，人生片段承载诗词") }
        // Chapters are keyed by sequence, so two chapters with the same sequence would make
        // LazyColumn throw.
        items(data.chapters, key = { it.sequence }) { chapter ->
            LinkRow("第${chapter.sequence}期 · ${chapter.title}", "${chapter.thesis} · ${chapter.ageRange}") {
                onChapter(chapter.sequence)
            }
        }
        item {
            // With no chapters this item still exists but renders nothing.
            data.chapters.firstOrNull()?.let {
                Paragraph("本号先完整呈现第一期「${it.title}」。唐前诗歌是精选前言，不列为独立诗人季。")
            }
        }
    }
}

@Composable
fun ChapterScreen(chapter: Chapter, onMoment: (String) -> Unit) {
    PageList {
        item { Heading("第${chapter.sequence}期 · ${chapter.era}", chapter.title) }
        item { Paragraph(chapter.overview) }
        // Moment ids are keys and must be unique within a chapter.
        items(chapter.moments, key = { it.id }) { moment ->
            LinkRow(moment.title, moment.dateLabel) { onMoment(moment.id) }
        }
    }
}

@Composable
fun MomentScreen(
    chapter: Chapter,
    moment: Moment,
    model: PoetViewModel,
    onWork: (String) -> Unit,
) {
    val works by model.works.collectAsState()
    PageList {
        item {
            // An empty place or dateLabel still contributes a separator, so this heading can
            // contain " ·  · ".
            Heading(moment.title, listOf(chapter.era, moment.place, moment.dateLabel).joinToString(" · "))
        }
        item {
            // Each non-blank line becomes its own Paragraph: "a\n\nb" gives two paragraphs, with
            // the blank line dropped. The plain Column adds no spacing between them.
            Column { moment.body.lines().filter(String::isNotBlank).forEach { Paragraph(it) } }
        }
        item {
            ElevatedCard(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.elevatedCardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("诗词考释", style = MaterialTheme.typography.labelMedium)
                    Paragraph(moment.lede)
                }
            }
        }
        // Contextual moments get an extra label after the note card.
        if (moment.contextual) {
            item { Text("背景叙述", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (moment.workId.isNotEmpty()) {
            // The subtitle falls back to the raw workId when the works map lacks it, yet the tap
            // still calls onWork with that id.
            item { LinkRow("阅读延伸诗词", works[moment.workId]?.displayTitle ?: moment.workId) { onWork(moment.workId) } }
        }
        // The sources label is added only when at least one source follows it.
        if (moment.sources.isNotEmpty()) {
            item { Text("出处", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        items(moment.sources) {
            // An empty detail drops the " · " separator, leaving just the title.
            Text("出处：${it.title}${if (it.detail.isEmpty()) "" else " · ${it.detail}"}", fontFamily = poetSerif, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun CorpusScreen(
    data: PoetContent,
    onCollection: (String) -> Unit,
    onLibrary: () -> Unit,
    onArt: (String) -> Unit,
) {
    PageList {
        item { Heading("诗馆", "唐宋诗词、文物典藏与主题物件") }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // All collections sit inside one lazy item, so they are composed together rather
                // than lazily one by one.
                data.collections.forEach {
                    LinkRow(it.title, it.thesis) { onCollection(it.id) }
                }
            }
        }
        // onLibrary is passed directly as the row's click handler.
        item { LinkRow("全集", "${data.works.size.groupedZh()} 卷", onLibrary) }
        item { Heading("文物", "文物典藏与主题物件") }
        item { Text("点按查看典藏详情", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
        items(data.artworks, key = { it.id }) { artwork ->
            Row(
                modifier = Modifier.fillMaxWidth().clickable { onArt(artwork.id) }.heightIn(min = 48.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every artwork row draws the same bundled asset, cropped to 82 × 82 dp.
                PoetThumbnail("web/poet/assets/papers/cloud_catalog.jpg", 82.dp, 82.dp)
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    Text(artwork.title, fontFamily = poetSerif, style = MaterialTheme.typography.titleMedium)
                    Text("${artwork.collection} · ${artwork.date}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Icon(Icons.Outlined.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    }
}

@Composable
fun CollectionScreen(collection: ReadingCollection, model: PoetViewModel, onWork: (String) -> Unit) {
    val works by model.works.collectAsState()
    // readable keeps the collection's order. For workIds [a, b, c] with only b loaded, the heading
    // shows 1/3 and the start button opens b.
    val readable = collection.workIds.filter(works::containsKey)
    PageList {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Heading(collection.title, "${collection.thesis} · ${readable.size}/${collection.workIds.size}")
                Paragraph(collection.intro)
            }
        }
        // The start button is omitted when no listed work is loaded.
        if (readable.isNotEmpty()) item { FilledTonalButton(onClick = { onWork(readable.first()) }) { Text("开始阅读") } }
        // Rows follow workIds, not readable, so missing works still appear, keyed by id; duplicate
        // ids in workIds would make LazyColumn throw.
        itemsIndexed(collection.workIds, key = { _, id -> id }) { _, id ->
            val work = works[id]
            LinkRow(work?.displayTitle ?: "本地文本待导入", work?.let { "${it.author} · ${it.dynasty}" } ?: id) {
                // Rows for works not in the map show the id as subtitle and ignore taps.
                if (work != null) onWork(id)
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun StudyScreen(data: PoetContent, model: PoetViewModel, onWork: (String) -> Unit) {
    val works by model.works.collectAsState()
    val saved by model.bookmarks.collectAsState()
    val recent by model.recent.collectAsState()
    PageList {
        item { Heading("存篇", "本地收藏，不追踪阅读行为") }
        item {
            // Neither segment's onClick changes selection; the first segment is always shown as
            // selected.
            SingleChoiceSegmentedButtonRow {
                SegmentedButton(selected = true, onClick = {}, shape = SegmentedButtonDefaults.itemShape(0, 2)) { Text("收藏") }
                SegmentedButton(selected = false, onClick = {}, shape = SegmentedButtonDefaults.itemShape(1, 2)) { Text("最近") }
            }
        }
        if (saved.isEmpty()) {
            item { Paragraph("尚无收藏") }
        }
        // Bookmark ids are used as keys directly, while recent rows below use a prefixed key.
        items(saved.toList(), key = { it }) { id ->
            val work = works[id]
            LinkRow(work?.displayTitle ?: id, work?.let { "${it.author} · ${it.dynasty}" } ?: "收藏条目") {
                if (work != null) onWork(id)
            }
        }
        item { Text("最近翻阅", style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // With no reading history the daily work is offered instead; if daily() is also null this
        // item is empty.
        if (recent.isEmpty()) {
            item {
                model.daily()?.let { work ->
                    LinkRow(work.displayTitle, "${work.author} · ${work.dynasty}") { onWork(work.id) }
                }
            }
        }
        // Recent ids are used as keys, so the same id appearing twice in recent would make
        // LazyColumn throw; the prefix keeps a bookmarked work's id apart from its recent row.
        items(recent, key = { "recent-$it" }) { id ->
            val work = works[id]
            // Unresolved history ids show the raw id and ignore taps, like the bookmark rows
            // above.
            LinkRow(work?.displayTitle ?: id, work?.let { "${it.author} · ${it.dynasty}" } ?: "历史记录") {
                if (work != null) onWork(id)
            }
        }
    }
}

@Composable
fun LibraryScreen(data: PoetContent, model: PoetViewModel, onWork: (String) -> Unit) {
    // rememberSaveable keeps the query across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    PageList {
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                placeholder = { Text("搜索篇名内容全集人物") },
                leadingIcon = { Icon(Icons.Outlined.Search, null) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                shape = MaterialTheme.shapes.extraLarge,
            )
        }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The chips only display the counts; their onClick does nothing.
                listOf("唐诗 ${data.tangCount.groupedZh()}", "宋词 ${data.ciCount.groupedZh()}").forEach {
                    AssistChip(onClick = {}, label = { Text(it) })
                }
            }
        }
        // Filtering reruns over the full list on each recomposition. An empty query matches every
        // work, because contains("") is true. Title and content are matched; ignoreCase affects
        // only cased letters.
        val visible = data.works.filter {
            it.displayTitle.contains(query, ignoreCase = true) || it.content.contains(query, ignoreCase = true)
        }
        items(visible, key = { it.id }) { work ->
            LinkRow(work.displayTitle, "${work.author} · ${work.dynasty} · ${work.content.charCount}字") {
                onWork(work.id)
            }
        }
        item { Text("仅列出本机已有的篇目", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
    }
}

/** Digits grouped by thousands, as Chinese text writes counts. */
fun Int.groupedZh(): String = String.format(Locale.CHINA, "%,d", this)

/** The 字 count of a text: its letters, without punctuation or white space. */
val String.charCount: Int get() = codePoints().filter(Character::isLetterOrDigit).count().toInt()

/** An image from the app's assets, cropped to the given size. */
@Composable
fun PoetThumbnail(asset: String, width: Dp, height: Dp) {
    val context = LocalContext.current
    // The bitmap is decoded once per asset and reused across recompositions; use closes the asset
    // stream after decoding, and a missing asset makes open throw.
    val bitmap = remember(asset) { context.assets.open(asset).use(BitmapFactory::decodeStream).asImageBitmap() }
    // Crop scales the image to fill the box and trims whatever overflows.
    Image(bitmap, null, Modifier.size(width, height), contentScale = ContentScale.Crop)
}
