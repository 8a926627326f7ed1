/*
 * Loads the course list from the user API, records each course's enrollment, and can then walk the
 * courses one at a time to fetch their sentence boundaries. Results go into the shared
 * screenState, and the Host is told to redraw. Selecting a course enrolls it if needed, switches
 * to the training module and loads it into the controller, using cached boundaries when present
 * and fetching them otherwise. Every async callback first checks a generation number from
 * screenState, so a reply to a superseded catalog or boundary request changes nothing.
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.Course
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import cn.solvelor.oraltrainer.sdk.OralTrainerSdk
import cn.solvelor.oraltrainer.sdk.SentenceBoundary
import cn.solvelor.oraltrainer.sdk.SentenceBoundaryApiCallback
import cn.solvelor.oraltrainer.sdk.SentenceBoundaryApiResult
import cn.solvelor.oraltrainer.sdk.TrainingMediaItem
import cn.solvelor.oraltrainer.sdk.TrainingVideoSummary

/** 课程目录与远端课程加载流程。 */
class CourseCatalogController(
    private val sdk: OralTrainerSdk,
    private val controller: OralTrainerController,
    private val screenState: TrainingScreenState,
    private val tokenProvider: () -> String,
    private val host: Host,
) {
    /**
     * These are the callbacks through which the UI learns of status text and state changes; this
     * class only writes screenState and calls these, and never draws anything itself.
     */
    interface Host {
        fun onCatalogLoadingPlaceholder()
        fun onCatalogStatus(text: String)
        fun onCatalogChanged()
        fun openTrainingModule()
        fun onPlayerLoading(video: TrainingVideoSummary)
        fun syncSentenceExplanations(videoHash: String, sentences: List<SentenceBoundary>)
        fun refreshPlayerUi()
        fun onStatus(text: String)
        fun onSentencePlaceholder(meta: String, text: String)
    }

    fun loadCatalog() {
        loadCatalog(refreshBoundaries = false)
    }

    /** 重新拉取课程后，再为每节课程依次刷新句子边界。 */
    fun refreshCourses() {
        // A running boundary refresh blocks a second one, but a plain loadCatalog is not blocked
        // and instead supersedes it through a new generation.
        if (screenState.catalogIsRefreshing) return
        loadCatalog(refreshBoundaries = true)
    }

    private fun loadCatalog(refreshBoundaries: Boolean) {
        // The generation is captured once here, so both the course callback and every step of the
        // boundary chain can tell whether a newer load has started since.
        val generation = screenState.beginCatalogRequest()
        screenState.catalogIsRefreshing = refreshBoundaries
        screenState.catalogStatus = "正在同步"
        host.onCatalogStatus(screenState.catalogStatus)
        host.onCatalogLoadingPlaceholder()
        sdk.userApi.courses(tokenProvider()) { result ->
            if (!screenState.isCurrentCatalogRequest(generation)) return@courses
            result.onSuccess { courses ->
                screenState.catalogVideos = courses.map { it.toVideoSummary() }
                // Enrollment is rebuilt from scratch, so a course missing from the new list keeps
                // no old flag.
                screenState.courseEnrollment.clear()
                courses.forEach { screenState.courseEnrollment[it.videoHash] = it.enrolled }
                if (refreshBoundaries) {
                    screenState.catalogStatus = "${courses.size} 个课程，正在刷新句界"
                    host.onCatalogStatus(screenState.catalogStatus)
                    host.onCatalogChanged()
                    // catalogIsRefreshing stays true until the chain reaches its end, and the
                    // chain starts at index 0 with both counters at zero.
                    refreshAllCourseBoundaries(generation, startIndex = 0, succeeded = 0, failed = 0)
                } else {
                    screenState.catalogIsRefreshing = false
                    screenState.catalogStatus = "${screenState.catalogVideos.size} 个课程"
                    host.onCatalogStatus(screenState.catalogStatus)
                    host.onCatalogChanged()
                }
            }.onFailure {
                screenState.catalogIsRefreshing = false
                screenState.catalogStatus = "课程加载失败：${it.message}"
                host.onCatalogStatus(screenState.catalogStatus)
                // Only enrollment is cleared here; catalogVideos keeps the previous list.
                screenState.courseEnrollment.clear()
                host.onCatalogChanged()
            }
        }
    }

    /**
     * Fetches boundaries for one course per call and recurses from the callback, so requests run
     * strictly one after another. It rereads catalogVideos at each step; updateCatalogVideo only
     * replaces that list with a same-length copy, so the index stays valid. Example: with 3
     * courses where the second fails, the chain ends with succeeded 2 and failed 1, and the status
     * reports a partial refresh with 1 failure.
     */
    private fun refreshAllCourseBoundaries(
        generation: Int,
        startIndex: Int,
        succeeded: Int,
        failed: Int,
    ) {
        if (!screenState.isCurrentCatalogRequest(generation)) return
        val videos = screenState.catalogVideos
        // An empty catalog lands here at once, and because failed is 0 it is reported as fully
        // refreshed.
        if (startIndex >= videos.size) {
            screenState.catalogIsRefreshing = false
            screenState.catalogStatus =
                if (failed == 0) {
                    "${videos.size} 个课程 · 句界已刷新"
                } else if (succeeded == 0) {
                    "${videos.size} 个课程 · 句界刷新失败"
                } else {
                    "${videos.size} 个课程 · 句界部分刷新（失败 $failed）"
                }
            host.onCatalogStatus(screenState.catalogStatus)
            host.onCatalogChanged()
            return
        }
        val video = videos[startIndex]
        // The progress shown is one-based: index 0 of 5 courses shows 1/5.
        screenState.catalogStatus =
            "正在刷新句界 ${startIndex + 1}/${videos.size}"
        host.onCatalogStatus(screenState.catalogStatus)
        sdk.sentenceBoundaryApi.fetch(
            video.videoHash,
            object : SentenceBoundaryApiCallback {
                override fun onSuccess(result: SentenceBoundaryApiResult) {
                    if (!screenState.isCurrentCatalogRequest(generation)) return
                    screenState.courseBoundaries[result.videoHash] = result
                    host.syncSentenceExplanations(result.videoHash, result.sentences)
                    updateCatalogVideo(video.videoHash, result)
                    // Only the course that is active in the player gets its controller sentences
                    // and sentence count replaced; other courses are just cached.
                    if (screenState.activeItemId == result.videoHash) {
                        controller.updateSentences(result.videoHash, result.sentences, result.durationMs)
                        screenState.currentSentenceCount = result.sentences.size
                        host.refreshPlayerUi()
                    }
                    host.onCatalogChanged()
                    refreshAllCourseBoundaries(
                        generation,
                        startIndex = startIndex + 1,
                        succeeded = succeeded + 1,
                        failed = failed,
                    )
                }

                override fun onError(error: Throwable) {
                    // A failed course is counted and skipped, so the chain always runs to the end
                    // unless a newer catalog request supersedes it.
                    if (!screenState.isCurrentCatalogRequest(generation)) return
                    refreshAllCourseBoundaries(
                        generation,
                        startIndex = startIndex + 1,
                        succeeded = succeeded,
                        failed = failed + 1,
                    )
                }
            },
        )
    }

    /**
     * Rewrites the matching catalog entry with the fetched duration and sentence count, then
     * points currentCourse at the new copy so both hold the same values.
     */
    private fun updateCatalogVideo(videoHash: String, result: SentenceBoundaryApiResult) {
        screenState.catalogVideos =
            screenState.catalogVideos.map { video ->
                if (video.videoHash == videoHash) {
                    video.copy(
                        durationMs = result.durationMs,
                        sentenceCount = result.sentences.size,
                    )
                } else {
                    video
                }
            }
        if (screenState.currentCourse?.videoHash == videoHash) {
            screenState.currentCourse =
                screenState.catalogVideos.firstOrNull { it.videoHash == videoHash }
        }
    }

    /**
     * Only COURSE and MINE trigger anything; MINE is handed to the caller's lambda.
     */
    fun loadUserData(
        target: Module,
        onMine: () -> Unit,
    ) {
        when (target) {
            Module.COURSE -> loadCatalog()
            Module.MINE -> onMine()
            else -> Unit
        }
    }

    fun selectCourse(video: TrainingVideoSummary) {
        screenState.currentCourse = video
        // A missing enrollment entry counts as not enrolled. Enrolling runs in the background and
        // does not hold up loading the video.
        if (screenState.courseEnrollment[video.videoHash] != true) {
            enrollCourse(video)
        }
        screenState.activeModule = Module.TRAIN
        screenState.landscapeSubtitleVisible = true
        host.openTrainingModule()
        loadRemoteVideo(video)
    }

    fun enrollCourse(video: TrainingVideoSummary) {
        val token = tokenProvider()
        sdk.userApi.enroll(token, video.videoHash) { result ->
            if (tokenProvider() != token) return@enroll
            result.onSuccess {
                screenState.courseEnrollment[video.videoHash] = true
                host.onCatalogChanged()
            }.onFailure {
                host.onCatalogStatus("选修失败：${it.message}")
            }
        }
    }

    fun loadRemoteVideo(video: TrainingVideoSummary) {
        screenState.currentCourse = video
        screenState.activeItemId = video.videoHash
        host.onPlayerLoading(video)
        host.onCatalogChanged()
        // Boundaries cached by an earlier fetch or catalog refresh let the video start with its
        // sentences already known.
        val cachedBoundaries = screenState.courseBoundaries[video.videoHash]
        if (cachedBoundaries != null) {
            host.syncSentenceExplanations(cachedBoundaries.videoHash, cachedBoundaries.sentences)
        }
        controller.setContinuousPlayback(screenState.continuousPlaybackEnabled)
        // The duration comes from the cached boundary result when there is one, and from the
        // catalog summary otherwise. Without a cache, the item is built with an empty sentence
        // list, and the sentences arrive later through updateSentences.
        controller.loadItem(
            video.toTrainingMediaItem(cachedBoundaries?.sentences.orEmpty()).copy(
                durationMs = cachedBoundaries?.durationMs ?: video.durationMs
            )
        )
        screenState.currentSentenceCount = cachedBoundaries?.sentences?.size ?: video.sentenceCount
        if (cachedBoundaries != null) {
            host.refreshPlayerUi()
            host.onStatus("课程已就绪：${cachedBoundaries.sentences.size} 句")
        } else {
            // With no cache, boundaries are fetched in the foreground mode, which shows the
            // loading-course status.
            refreshSentenceBoundaries(video, background = false)
        }
    }

    fun refreshSentenceBoundaries(video: TrainingVideoSummary, background: Boolean) {
        // Each call starts a new boundary generation, so a reply for an earlier call fails
        // isCurrentBoundaryRequest and is dropped.
        val generation = screenState.beginBoundaryRequest()
        host.onStatus(if (background) "正在刷新句子边界..." else "正在加载云端课程...")
        sdk.sentenceBoundaryApi.fetch(
            video.videoHash,
            object : SentenceBoundaryApiCallback {
                override fun onSuccess(result: SentenceBoundaryApiResult) {
                    if (!screenState.isCurrentBoundaryRequest(generation, video.videoHash)) return
                    screenState.courseBoundaries[result.videoHash] = result
                    host.syncSentenceExplanations(result.videoHash, result.sentences)
                    updateCatalogVideo(video.videoHash, result)
                    screenState.currentSentenceCount = result.sentences.size
                    // Unlike the catalog chain, this does not check activeItemId; it relies on
                    // isCurrentBoundaryRequest, which is given this video's hash.
                    controller.updateSentences(video.videoHash, result.sentences, result.durationMs)
                    host.onCatalogChanged()
                    host.refreshPlayerUi()
                    host.onStatus("课程已就绪：${result.sentences.size} 句")
                }

                override fun onError(error: Throwable) {
                    if (!screenState.isCurrentBoundaryRequest(generation, video.videoHash)) return
                    // orEmpty keeps the text "null" out of the status when the error has no
                    // message.
                    host.onStatus("句子边界加载失败：${error.message.orEmpty()}")
                    host.onSentencePlaceholder("暂无句子边界", "")
                }
            },
        )
    }
}
