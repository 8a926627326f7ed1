/*
 * The COURSE jobs (shared/JOBS.md 8-11) through MainActivity against the backend stand-in: the
 * catalog after sign-in, its search, filters, sorting, paging and reset, the refresh that fetches
 * every course's sentence boundaries, and selecting a course into TRAIN.
 */
package cn.solvelor.oraltrainer

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import cn.solvelor.oraltrainer.AppHarness.find
import cn.solvelor.oraltrainer.AppHarness.waitUntil
import cn.solvelor.oraltrainer.PlaybackFormat.time
import cn.solvelor.oraltrainer.ScreenDriver.exact
import cn.solvelor.oraltrainer.ScreenDriver.tap
import cn.solvelor.oraltrainer.ScreenDriver.type
import cn.solvelor.oraltrainer.ScreenDriver.waitText
import cn.solvelor.oraltrainer.TrainDriver.clickCourse
import cn.solvelor.oraltrainer.TrainDriver.count
import cn.solvelor.oraltrainer.TrainDriver.record
import cn.solvelor.oraltrainer.TrainDriver.state
import cn.solvelor.oraltrainer.TrainDriver.trainer
import cn.solvelor.oraltrainer.TrainDriver.ui
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

/**
 * Each test gets the same backend from AppHarness.backend() and a fresh MainActivity. The
 * backend's request log and enrolments outlive a test, so counts below are taken against a
 * baseline. Failures are armed with fail(path, status, …), where the paths given are prefixes such
 * as /api/v1/videos/.
 */
@RunWith(RobolectricTestRunner::class)
class CourseJobsTest {
    private val backend = AppHarness.backend()
    /**
     * These are the expected poster titles for the default sort, in backend order. The grid is
     * compared against them whole, so any change in order fails job 8 and the reset check in job
     * 9.
     */
    private val titles = backend.courses.map { it.title }

    /**
     * This waits until the catalog status reads 4 个课程, so the first load is done before any tap.
     * Job 8 launches by itself instead, because it expects that load to fail.
     */
    private fun signedIn(): MainActivity =
        AppHarness.launch(loggedIn = true).get().also { waitText(it, "4 个课程") }

    /** The titles of the grid's posters, in order (the featured card left out). */
    private fun posters(activity: MainActivity): List<String> = AppHarness.views(activity.ui.catalogList)
        .filter { card -> card.contentDescription?.startsWith("播放 ") == true && find(activity, "即刻开看")?.parent !== card }
        .map { it.contentDescription.toString().removePrefix("播放 ").substringBefore("，") }

    /**
     * The sort button reads 排序 ▾ until a name sort is picked and 按名称 ▾ afterwards, so either label
     * is tried. The chosen item is then fired through the shadow of the latest PopupMenu's
     * listener.
     */
    private fun sortBy(activity: MainActivity, ordering: String) {
        tap(find(activity, "排序 ▾") ?: find(activity, "按名称 ▾")!!)
        val menu: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // first throws if no menu item has exactly this title, which fails the test.
        val item = (0 until menu.menu.size()).map(menu.menu::getItem).first { it.title == ordering }
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(item)
    }

    @Test
    fun job8_catalogShowsItsCardsAndCountsAfterAFailedFirstLoad() {
        // Only GET on the course list answers 500. The reload after tapping 课程 succeeds, so this
        // failure hits only that first load.
        backend.fail("/api/v1/courses", 500, method = "GET")
        val activity = AppHarness.launch(loggedIn = true).get()
        waitText(activity, "课程加载失败：")
        // The error line carries the HTTP status, and the empty state 暂无可播放媒体 shows in place of
        // posters.
        assertNotNull(find(activity, "HTTP 500"))
        assertNotNull(exact(activity, "暂无可播放媒体"))
        // Opening COURSE again loads it.
        tap(activity, "课程")
        waitText(activity, "4 个课程")
        assertEquals("4 个课程", activity.ui.catalogStatusText.text.toString())
        // The featured card is the parent of the 即刻开看 button. In the default order it shows Daily
        // Greetings.
        val featured = find(activity, "即刻开看")!!.parent as View
        assertEquals("播放 Daily Greetings", featured.contentDescription)
        assertNotNull(ScreenDriver.near(activity, "即刻开看", "英语 · 日常"))
        assertNotNull(exact(activity, "全部媒体"))
        assertNotNull(exact(activity, "4 部内容 · 共 4 部"))
        // The grid still lists all four titles, including the featured course.
        assertEquals(titles, posters(activity))
        // A poster tells the kind, enrolment and length, categories, sentence count and language.
        val meeting = backend.courses[1]
        // There are three audio badges and one 媒体 badge. The audio filter in job 9 leaves out
        // Travel Phrases, the one course without audio.
        assertEquals(3, AppHarness.views(activity.ui.catalogList).count { (it as? TextView)?.text == "音频  ≋" })
        assertNotNull(exact(activity, "媒体  ▶"))
        // courses[1] is Business Meeting, which no test has opened yet here, so its poster offers
        // 可选修 with the duration formatted by PlaybackFormat.time.
        assertNotNull(exact(activity, "可选修 · ${time(meeting.durationMs)}"))
        assertNotNull(exact(activity, "英语 · 商务 / 职场"))
        assertNotNull(exact(activity, "3 句 · en"))
    }

    @Test
    fun job9_searchFiltersSortPagingAndReset() {
        val activity = signedIn()
        // Opening Business Meeting enrols it.
        openAndReturn(activity, "Business Meeting")
        // This is a lambda, so each call reads the grid as it is after the latest tap.
        val shown = { posters(activity) }
        // Only Travel Phrases matches 旅行. A non-empty query hides the featured card and titles the
        // grid 筛选结果.
        type(activity, "搜索片名、分类或语言", "旅行")
        assertEquals(listOf("Travel Phrases"), shown())
        assertNotNull(exact(activity, "筛选结果"))
        assertNull(find(activity, "即刻开看"))
        // The query is cleared so it does not narrow the chip results that follow.
        type(activity, "搜索片名、分类或语言", "")

        tap(activity, "音频")
        assertEquals(titles - "Travel Phrases", shown())
        // No video in the catalog: the empty result offers to clear the filters.
        tap(activity, "视频")
        assertEquals(emptyList<String>(), shown())
        assertNotNull(exact(activity, "没有找到符合条件的媒体，试试其他分类或清空筛选"))
        tap(activity, "清空筛选")
        assertEquals(titles, shown())
        // 已选修 is a toggle. After openAndReturn only Business Meeting is enrolled, and the second
        // tap turns the chip off again.
        tap(activity, "已选修")
        assertEquals(listOf("Business Meeting"), shown())
        tap(activity, "已选修")
        tap(activity, "未分类")
        assertEquals(listOf("Petit Déjeuner"), shown())
        tap(activity, "未分类")

        // The panel toggle reads ∨ while closed and ∧ while open; the collapse tap below relies on
        // this.
        tap(activity, "分类与属性  ∨")
        tap(activity, "日常")
        // 日常 keeps both daily courses, and the subcategory 日常/旅行 narrows them to one. 全部英语 then
        // widens back to every English course.
        assertEquals(listOf("Daily Greetings", "Travel Phrases"), shown())
        tap(activity, "日常/旅行")
        assertEquals(listOf("Travel Phrases"), shown())
        tap(activity, "全部英语")
        assertEquals(titles - "Petit Déjeuner", shown())
        // fr next to the English category matches nothing. Tapping en restores the three courses.
        tap(activity, "fr")
        assertEquals(emptyList<String>(), shown())
        tap(activity, "en")
        // No course runs 30 minutes or more, and 10分钟内 keeps all three, so the count reads 3 of 4.
        tap(activity, "30分钟以上")
        assertEquals(emptyList<String>(), shown())
        tap(activity, "10分钟内")
        assertEquals(titles - "Petit Déjeuner", shown())
        assertNotNull(exact(activity, "3 部内容 · 共 4 部"))
        // Collapsed, the chosen category, language and duration make one line.
        tap(activity, "分类与属性  ∧")
        assertNotNull(exact(activity, "英语 · en · 10分钟内"))

        // The name sort applies to the three filtered courses. 重置 then clears query, chips and
        // panel choices but keeps the sort, as 按名称 ▾ shows.
        sortBy(activity, "按名称")
        assertEquals(titles.filter { it != "Petit Déjeuner" }.sorted(), shown())
        tap(activity, "重置")
        assertEquals(titles.sorted(), shown())
        assertEquals("", ScreenDriver.field(activity, "搜索片名、分类或语言").text.toString())
        assertNotNull(exact(activity, "全部媒体"))
        assertNotNull(exact(activity, "按名称 ▾"))
        sortBy(activity, "时长从长到短")
        assertEquals(backend.courses.sortedByDescending { it.durationMs }.map { it.title }, shown())

        // The stand-in has fewer courses than a page (24), so the page is made 2 long here;
        // folding the filters redraws without resetting it.
        activity.state.catalogVisibleCount = 2
        // Reopening the panel redraws the grid with the smaller page: 2 posters and a load-more
        // label counting the other 2. That label is gone once everything shows.
        tap(activity, "分类与属性  ∨")
        assertEquals(2, shown().size)
        tap(activity, "加载更多（还有 2 部）")
        assertEquals(4, shown().size)
        assertNull(find(activity, "加载更多"))
    }

    /**
     * This selects a course and waits until TRAIN holds it with a current sentence, meaning its
     * boundaries have loaded, then waits for the catalog again. Selecting also enrols the course
     * and leaves it current.
     */
    private fun openAndReturn(activity: MainActivity, title: String) {
        clickCourse(activity, title)
        waitUntil { activity.trainer.currentTrainingItem()?.title == title && activity.trainer.currentSentence() != null }
        tap(activity, "课程")
        waitText(activity, "4 个课程")
    }

    @Test
    fun job10_refreshFetchesEveryCoursesBoundariesAndReportsTheOutcome() {
        val activity = signedIn()
        // record gathers every text the status view takes, so passing steps can be checked
        // afterwards; distinct folds repeats.
        val statuses = record(activity.ui.catalogStatusText)
        // The log is read under its own lock while the app may still be adding to it. Only GET
        // sentence fetches count, and before excludes earlier entries.
        val fetches = { synchronized(backend.requestLog) { backend.requestLog.filter { it.endsWith("/sentences") && it.startsWith("GET") } } }
        val before = fetches().size
        tap(activity, "刷新媒体")
        // While it runs, the button reads 刷新中 and is disabled, and it is enabled again once the
        // refresh finishes.
        assertFalse(exact(activity, "刷新中")!!.isEnabled)
        waitText(activity, "4 个课程 · 句界已刷新")
        // There is one progress step per course, 1/4 through 4/4, after the sync and start
        // messages.
        assertEquals(listOf("正在同步", "4 个课程，正在刷新句界") + (1..4).map { "正在刷新句界 $it/4" } +
            "4 个课程 · 句界已刷新", statuses.distinct())
        // Exactly one fetch goes out per course, in catalog order.
        assertEquals(backend.courses.map { "GET /api/v1/videos/${it.hash}/sentences" }, fetches().drop(before))
        assertTrue(exact(activity, "刷新媒体")!!.isEnabled)

        // One failing course gives the partial outcome with its count. Failing four GETs under
        // /api/v1/videos/ then covers all four fetches and gives 句界刷新失败.
        backend.fail("/api/v1/videos/${backend.courses[1].hash}/sentences", 500)
        tap(activity, "刷新媒体")
        waitText(activity, "4 个课程 · 句界部分刷新（失败 1）")
        backend.fail("/api/v1/videos/", 500, times = 4, method = "GET")
        tap(activity, "刷新媒体")
        waitText(activity, "4 个课程 · 句界刷新失败")
        // A failed refresh leaves the posters in place.
        assertEquals(titles, posters(activity))
    }

    @Test
    fun job11_selectingACourseEnrolsItAndLoadsItsBoundaries() {
        val activity = signedIn()
        val meeting = backend.courses[1]
        // Counted from here: the stand-in's log holds every test's requests.
        val fetch = "GET /api/v1/videos/${meeting.hash}/sentences"
        val enrol = "POST /api/v1/courses/${meeting.hash}/enroll"
        // These baselines are taken before the click, so the lambdas count only this test's
        // requests.
        val (fetched, enrolled) = backend.count { it == fetch } to backend.count { it == enrol }
        val fetches = { backend.count { it == fetch } - fetched }
        val enrolments = { backend.count { it == enrol } - enrolled }
        clickCourse(activity, "Business Meeting")
        // The module switches to TRAIN at once, before boundaries arrive, which is why the status
        // is recorded from here on.
        assertEquals(Module.TRAIN, activity.state.activeModule)
        assertEquals("Business Meeting", activity.ui.lessonTitleText.text.toString())
        val statuses = record(activity.ui.statusText)
        waitUntil { "课程已就绪：3 句" in statuses }
        val first = meeting.sentences[0]
        // The meta line shows the position out of 3 and the first sentence's start–end times.
        assertEquals("第 1 / 3 句  ${time(first.startMs)}-${time(first.endMs)}", activity.ui.sentenceMetaText.text.toString())
        assertEquals(first.text, activity.ui.sentenceText.text.toString())
        // Enrolment is waited for on its own rather than assumed done with the ready status. There
        // is exactly one enrol request and one fetch.
        waitUntil { enrolments() == 1 }
        assertEquals(1, fetches())
        tap(activity, "课程")
        waitText(activity, "4 个课程")
        // A course that is enrolled and current reads 正在学习 on its poster.
        assertNotNull(exact(activity, "正在学习 · ${time(meeting.durationMs)}"))

        // Another course, then this one again: enrolled already, and its boundaries are kept.
        openAndReturn(activity, "Daily Greetings")
        // Once another course is current, this one reads 已选修.
        assertNotNull(exact(activity, "已选修 · ${time(meeting.durationMs)}"))
        // Reopening is ready at once with no new fetch or enrol request, because the boundaries
        // are reused and enrolment is not repeated.
        clickCourse(activity, "Business Meeting")
        assertEquals("课程已就绪：3 句", activity.ui.statusText.text.toString())
        assertEquals(first.text, activity.ui.sentenceText.text.toString())
        assertEquals(1, fetches())
        assertEquals(1, enrolments())

        // A course whose boundaries fail to load says so.
        val travel = backend.courses[2]
        // The failure is armed before the selection, so Travel Phrases' only fetch gets 500.
        backend.fail("/api/v1/videos/${travel.hash}/sentences", 500)
        tap(activity, "课程")
        clickCourse(activity, "Travel Phrases")
        val failed = record(activity.ui.statusText)
        waitUntil { failed.any { it.startsWith("句子边界加载失败：") } }
        // The failure text must carry HTTP 500, and the assertion message prints the actual text.
        assertTrue(failed.last { it.startsWith("句子边界") }, failed.last { it.startsWith("句子边界") }.contains("HTTP 500"))
        // Without boundaries, the meta line says so and there is no current sentence.
        assertEquals("暂无句子边界", activity.ui.sentenceMetaText.text.toString())
        assertNull(activity.trainer.currentSentence())
    }
}
