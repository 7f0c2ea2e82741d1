/*
 * Ends a reader's disposable effect by saving its list scroll position under the given id in the
 * view model, then removing the lifecycle observer from the owner.
 */
package com.lannelio.poet

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ReaderDisposable(
    private val model: PoetViewModel,
    private val id: String,
    private val scroll: LazyListState,
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Index and offset are read when dispose runs, so the last scroll position shown is the
        // one saved.
        model.savePosition(id, scroll.firstVisibleItemIndex, scroll.firstVisibleItemScrollOffset)
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
