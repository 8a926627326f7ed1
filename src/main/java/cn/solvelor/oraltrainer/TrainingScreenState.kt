/*
 * Holds the mutable state of the training screen: the selected course and item, catalog filters
 * and paging, cached enrollment and sentence boundaries per course, and display toggles. Three
 * generation counters guard async work. A caller takes a number from a begin method before
 * starting a request, then checks it with the matching isCurrent method when the response arrives,
 * and drops the result if it fails. clearCourse resets course and catalog state to defaults and
 * bumps all counters, so pending responses are discarded.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.SentenceBoundaryApiResult
import cn.solvelor.oraltrainer.sdk.TrainingVideoSummary

class TrainingScreenState {
    var catalogIsRefreshing = false
    var activeItemId = ""
    var currentCourse: TrainingVideoSummary? = null
    var mineTab = 0
    var currentSentenceCount = 0
    var catalogVideos: List<TrainingVideoSummary> = emptyList()
    val courseEnrollment = mutableMapOf<String, Boolean>()
    val courseBoundaries = mutableMapOf<String, SentenceBoundaryApiResult>()
    var catalogQuery = ""
    var catalogMediaType = "全部"
    var catalogEnrolledOnly = false
    var catalogLanguage = "不限"
    var catalogDuration = "不限"
    var catalogOrdering = "默认排序"
    var catalogFiltersExpanded = false
    var catalogVisibleCount = 24
    val catalogCategorySelections = mutableMapOf<String, String>()
    var catalogStatus = "正在同步"
    var activeModule = Module.COURSE
    var continuousPlaybackEnabled = false
    var readingTranslationVisible = true
    var chineseSubtitlesEnabled = false
    var chineseTranslationLoading = false
    var chineseTranslationError = ""
    var landscapeSubtitleVisible = true
    var testSubtitleVisible = false

    // Generation counters let late responses from superseded requests be ignored.
    private var boundaryRequestGeneration = 0
    private var catalogRequestGeneration = 0
    private var translationRequestGeneration = 0

    /**
     * Each call makes every previously issued boundary generation stale, because the counter only
     * increases.
     */
    fun beginBoundaryRequest(): Int {
        boundaryRequestGeneration += 1
        return boundaryRequestGeneration
    }

    /**
     * A response passes only if no later boundary request began and the same item is still active.
     * For example, begin returns 3 for item a, then the user switches to item b: checking (3, a)
     * fails even though the generation still matches.
     */
    fun isCurrentBoundaryRequest(generation: Int, itemId: String): Boolean {
        return boundaryRequestGeneration == generation && activeItemId == itemId
    }

    fun beginCatalogRequest(): Int {
        catalogRequestGeneration += 1
        return catalogRequestGeneration
    }

    /**
     * Catalog results are not tied to an item, so only the generation is compared.
     */
    fun isCurrentCatalogRequest(generation: Int): Boolean {
        return catalogRequestGeneration == generation
    }

    fun beginTranslationRequest(): Int {
        translationRequestGeneration += 1
        return translationRequestGeneration
    }

    fun isCurrentTranslationRequest(generation: Int, itemId: String): Boolean {
        return translationRequestGeneration == generation && activeItemId == itemId
    }

    /**
     * The reset values repeat the fields' initial values and must be kept in step with them. The
     * module and the playback, translation and subtitle toggles are not reset here.
     */
    fun clearCourse() {
        // Bump every generation so in-flight requests are treated as stale.
        beginBoundaryRequest()
        beginCatalogRequest()
        beginTranslationRequest()
        currentCourse = null
        mineTab = 0
        activeItemId = ""
        currentSentenceCount = 0
        catalogVideos = emptyList()
        catalogQuery = ""
        catalogMediaType = "全部"
        catalogEnrolledOnly = false
        catalogLanguage = "不限"
        catalogDuration = "不限"
        catalogOrdering = "默认排序"
        catalogFiltersExpanded = false
        catalogVisibleCount = 24
        catalogCategorySelections.clear()
        courseEnrollment.clear()
        courseBoundaries.clear()
        catalogStatus = "正在同步"
        catalogIsRefreshing = false
    }
}
