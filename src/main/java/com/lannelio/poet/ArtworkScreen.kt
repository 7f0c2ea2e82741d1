/*
 * Shows one artwork's record and a single zoomable image from it. ArtworkScreen builds one lazy
 * list: a heading, the descriptive fields that are not blank, one tappable entry per image, two
 * paragraphs, and then the credit with its two links. Tapping an image passes that image's index
 * to onZoom, so the caller decides which image ZoomScreen gets. ZoomScreen keeps its scale in
 * remembered state, which pinch gestures multiply and then clamp between 1 and 4.
 */
package com.lannelio.poet

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

/** An artwork's record: its fields, its images (a tap zooms one), credit, source and licence. */
@Composable
fun ArtworkScreen(artwork: Artwork, onZoom: (Int) -> Unit) {
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item { Heading(artwork.title, artwork.attribution) }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Blank fields are dropped rather than shown as empty lines, so an artwork with
                // only a kind and a date shows two rows here.
                listOf(artwork.kind, artwork.date, artwork.medium, artwork.dimensions, artwork.collection)
                    .filter(String::isNotEmpty)
                    .forEach { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium) }
            }
        }
        // The index is passed instead of the image, so the zoom target is resolved by position in
        // artwork.images; reordering the images changes which one a tap opens.
        itemsIndexed(artwork.images) { index, image ->
            Column(Modifier.clickable { onZoom(index) }, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                PoetThumbnail(image.asset, 320.dp, 200.dp)
                Text(image.caption, style = MaterialTheme.typography.bodySmall)
            }
        }
        item { Paragraph(artwork.introduction) }
        item { Paragraph(artwork.lookingNotes) }
        item {
            Column {
                Text(artwork.credit, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                ExternalLink("查看来源", artwork.sourceURL)
                ExternalLink("图像许可", artwork.licenseURL)
            }
        }
    }
}

/** One image, pinch to zoom from its own size up to four times, with its caption. */
@Composable
fun ZoomScreen(image: ArtImage) {
    var scale by remember { mutableFloatStateOf(1f) }
    // Each gesture frame multiplies the current scale by its zoom change and clamps the result: at
    // 3.5, a change of 1.5 gives 5.25, which is kept at 4. Pan and rotation are ignored.
    val zoom = rememberTransformableState { change, _, _ -> scale = (scale * change).coerceIn(1f, 4f) }
    Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Box(Modifier.weight(1f).transformable(zoom), contentAlignment = Alignment.Center) {
            // Scaling is applied in the graphics layer, so the thumbnail keeps its 360dp layout
            // size and is drawn enlarged without being measured again.
            Box(Modifier.graphicsLayer(scaleX = scale, scaleY = scale)) { PoetThumbnail(image.asset, 360.dp, 360.dp) }
        }
        Text(image.caption, style = MaterialTheme.typography.bodyMedium)
    }
}
