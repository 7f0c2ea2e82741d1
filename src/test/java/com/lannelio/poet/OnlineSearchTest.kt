/*
 * Runs the online half of search end to end: a failed lookup and its retry, opening an online
 * result, browsing page by page, and a cache that outlives the model. Setting offlineForQA on the
 * shared model makes the first request fail while the service keeps running.
 */
package com.lannelio.poet

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.SavedStateHandle
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The search screen's online part, against the poem service stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class OnlineSearchTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    @Before
    fun service() = ensurePoemService()

    @Test
    fun searchesRetriesPagesOpensAndCaches() {
        app.started()
        app.click("寻踪")
        app.model.offlineForQA = true
        app.type("望湖楼")
        app.see("在线诗库暂时无法连接")
        app.model.offlineForQA = false
        app.click("重试")
        app.see("在线诗库 1 篇")
        app.click("望湖楼晚景")
        app.see("白云入林中，孤舟落客衣。")
        app.back()
        app.type("")
        app.click("浏览")
        app.see("在线诗库 50 篇")
        app.onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        app.click("加载更多")
        // One more page takes the total from 50 to 63, after which the load more button is gone.
        waitFor { app.model.online.value.size == 63 }
        app.onAllNodesWithText("加载更多").assertCountEquals(0)
        // A fresh model on the same application finds the opened poem locally, which shows that
        // the first model stored it.
        val atNextStart = PoetViewModel(app.activity.application, SavedStateHandle())
        waitFor { atNextStart.localSearch("望湖楼").isNotEmpty() }
    }
}
