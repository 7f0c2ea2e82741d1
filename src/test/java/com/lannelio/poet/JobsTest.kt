/*
 * Drives the whole app through its screens the way a reader would, with one test per task. Each
 * test starts MainActivity through the compose rule and waits for the shell with started. It then
 * clicks, types and goes back using the shared helpers, and checks the texts on screen. A few
 * tests also read the activity's PoetViewModel to compare stored state with what was shown. The
 * expected texts come from the bundled content, so changing that content changes these
 * expectations.
 */
package com.lannelio.poet

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performSemanticsAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** One test a job of the app, each started from MainActivity and driven as a user does. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class JobsTest {
    @get:Rule val app = createAndroidComposeRule<MainActivity>()

    /**
     * Matches any node that accepts SetProgress; the font size sliders are set to an exact value
     * this way, without dragging.
     */
    private val slider = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)

    @Test
    fun startShowsTheShell() {
        app.started()
        listOf("今日", "生平", "诗馆", "存篇", "寻踪", "设置").forEach {
            // Each label must appear exactly once as a clickable node, so a duplicate tab or a
            // same-named button elsewhere fails the test.
            app.onAllNodes(hasText(it) and hasClickAction()).assertCountEquals(1)
        }
    }

    @Test
    fun todayOpensTheDailyWorkAndShowsItAsRecent() {
        app.started()
        val daily = app.model.daily()!!
        app.see(daily.displayTitle)
        app.see("唐宋全帙 7 卷")
        app.click("翻阅今日之作")
        app.see(daily.content.lines().last())
        app.back()
        app.onAllNodes(hasText(daily.displayTitle) and hasClickAction()).assertCountEquals(1)
    }

    @Test
    fun lifeLeadsThroughChapterAndMomentToTheWork() {
        app.started()
        app.click("生平")
        app.see("3期人生")
        app.click("第2期 · 杭密徐湖")
        app.click("乌台诗案")
        app.see("背景叙述")
        // The first back leaves the moment and the second leaves the chapter, which returns to the
        // life overview so the third chapter can be opened.
        app.back(); app.back()
        app.click("第3期 · 黄州")
        app.see("第3期 · 1080—1084年")
        app.see("乌台诗案之后", substring = true)
        app.click("赤壁怀古")
        app.see("这一年他几次游赤壁。")
        app.see("诗词考释")
        app.see("黄州的赤矶并非三国战场，他借题发挥。")
        app.see("出处：东坡乐府 · 念奴娇")
        // This moment's page has no background section, unlike the moment opened earlier in the
        // test.
        app.onAllNodesWithText("背景叙述").assertCountEquals(0)
        app.click("阅读延伸诗词")
        app.see("大江东去，浪淘尽，千古风流人物。")
    }

    @Test
    fun corpusListsCollectionsLibraryAndArtworks() {
        app.started()
        app.click("诗馆")
        app.see("黄州的雨与月")
        app.see("山水一瞥")
        app.see("7 卷")
        app.see("台北故宫博物院 · 元丰五年（1082）")
    }

    @Test
    fun collectionReadsItsWorksInOrderWithNotes() {
        app.started()
        app.click("诗馆")
        app.click("山水一瞥")
        app.see("看山看水 · 3/4")
        app.see("本地文本待导入")
        app.back()
        app.click("黄州的雨与月")
        app.see("贬谪中的从容 · 3/3")
        app.click("开始阅读")
        app.see("自我来黄州，已过三寒食。")
        app.see("先读苦雨，才知道后面的从容来之不易。")
        app.click("下一篇 · 定风波·莫听穿林打叶声")
        app.see("莫听穿林打叶声，何妨吟啸且徐行。")
        app.see("同一年春天，雨还是雨，心境已不同。")
    }

    @Test
    fun libraryFiltersByTypedText() {
        app.started()
        app.click("诗馆")
        app.click("全集")
        app.see("唐诗 45")
        app.see("宋词 18")
        app.type("明月")
        app.see("苏轼 · 宋 · 95字")
        app.onAllNodesWithText("题西林壁").assertCountEquals(0)
        app.click("水调歌头·明月几时有")
        app.see("明月几时有？把酒问青天。")
    }

    @Test
    @Config(qualifiers = "w320dp-h470dp")
    fun readerKeepsFontBookmarkPositionAndShares() {
        app.started()
        app.click("诗馆")
        app.click("全集")
        app.type("大江")
        app.click("念奴娇·赤壁怀古")
        app.click("字号")
        app.see("22sp · 同时跟随系统字体缩放")
        // The semantics action sets the slider straight to 26. After leaving the reader, the test
        // checks that the model's fontSize holds the same value.
        app.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(26f) }
        app.see("26sp · 同时跟随系统字体缩放")
        app.click("完成")
        app.click("收藏")
        app.see("已收藏")
        app.click("分享")
        // Under Robolectric, the started chooser is recorded rather than shown, and the send
        // intent it wraps carries the poem's text.
        val chooser = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("大江东去"))
        app.onNode(hasScrollAction()).performScrollToIndex(8)
        app.back()
        val model = app.model
        assertEquals(listOf(26, "su-niannujiao"), listOf(model.fontSize.value, model.recent.value.first()))
        assertTrue("su-niannujiao" in model.bookmarks.value)
        val (index, _) = model.position("su-niannujiao")
        assertTrue(index > 2)
        app.click("念奴娇·赤壁怀古")
        app.see("人生如梦，一尊还酹江月。")
        // On reopening, the reader resumes at the saved position: a late line is visible and the
        // first line is not.
        app.onAllNodesWithText("大江东去，浪淘尽，千古风流人物。").assertCountEquals(0)
    }

    @Test
    fun studyListsBookmarksAndRecentReads() {
        app.started()
        app.click("存篇")
        app.see("尚无收藏")
        val daily = app.model.daily()!!
        app.click(daily.displayTitle)
        app.click("收藏")
        app.back()
        // After the work is bookmarked and read, the study tab shows its title as clickable twice,
        // once in each list the test's name refers to.
        app.onAllNodes(hasText(daily.displayTitle) and hasClickAction()).assertCountEquals(2)
        app.onAllNodesWithText("尚无收藏").assertCountEquals(0)
    }

    @Test
    fun searchFindsLocalWorksChaptersAndArtworks() {
        app.started()
        app.click("寻踪")
        app.see("元丰五年的江上")
        app.see("浏览")
        app.see("黄州寒食诗帖")
        app.type("1082")
        app.see("1082年所在分期")
        app.see("第3期 · 黄州")
        // The query is emptied before 赤壁 is tapped, so the tap reaches the empty-query screen
        // rather than the results for 1082.
        app.type("")
        app.click("赤壁")
        app.see("念奴娇·赤壁怀古")
        app.see("相关文物")
        app.see("赤壁图")
    }

    @Test
    fun artworkShowsItsRecordAndZoomsAnImage() {
        app.started()
        app.click("诗馆")
        app.click("黄州寒食诗帖")
        app.see("纸本 行书")
        app.see("示意图，原作藏台北故宫博物院")
        app.see("查看来源")
        app.see("图像许可")
        app.click("局部（示意）")
        app.see("局部（示意）")
        // With the zoom open, only the tapped image's caption is shown.
        app.onAllNodesWithText("全卷（示意）").assertCountEquals(0)
    }

    @Test
    fun settingsSetsFontSizeAndLinksPrivacyAndAbout() {
        app.started()
        app.click("设置")
        // 恢复默认 brings the size back to 22, the same default the view model test expects.
        app.onNode(slider).performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        app.see("30 sp · 同时跟随系统字体大小")
        app.click("恢复默认")
        app.see("22 sp · 同时跟随系统字体大小")
        app.click("本应用隐私说明")
        app.see("东坡 Android 隐私说明", substring = true)
        app.see("查看应用隐私政策（HTTPS）")
        app.back()
        app.click("关于与来源")
        app.see("一位诗人，一生行迹")
        app.see("思源宋体（Noto Serif CJK），SIL OFL 1.1")
        app.see("宋史·苏轼传")
        // performScrollToNode fails if no node contains the licence text, so this line is itself
        // the check that the licence is shown.
        app.onNode(hasScrollAction()).performScrollToNode(hasText("SIL OPEN FONT LICENSE", substring = true))
    }
}
