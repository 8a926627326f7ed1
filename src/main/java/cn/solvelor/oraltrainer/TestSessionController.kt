/*
 * Runs the TEST module for the activity: records one take of the current sentence (asking for the
 * microphone first), keeps it in the course's dubbing history and has it assessed remotely through
 * the controller, then shows the score and the reference and recognised texts with the differing
 * words marked. It also plays a take back over the muted sentence, merges the course's takes into
 * one file, shares them to the server, and keeps DubbingState and AssessmentState in step with the
 * current course, restoring them from the user's dub share when the device has no history.
 * Network work runs on its own executor; answers are posted back to the main thread and dropped
 * when a logout or another course has made them stale.
 */
package cn.solvelor.oraltrainer

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import cn.solvelor.oraltrainer.sdk.CancellableAssessment
import cn.solvelor.oraltrainer.sdk.CancellableRequest
import cn.solvelor.oraltrainer.sdk.DubShareDetail
import cn.solvelor.oraltrainer.sdk.DubShareSegmentDetail
import cn.solvelor.oraltrainer.sdk.ImitationAssessmentCallback
import cn.solvelor.oraltrainer.sdk.ImitationAssessmentResult
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import cn.solvelor.oraltrainer.sdk.UserApi
import java.util.concurrent.Executors
import kotlin.math.roundToInt

internal class TestSessionController(
    private val context: Activity,
    private val controller: OralTrainerController,
    private val state: TrainingScreenState,
    private val attempts: AttemptRecorder,
    private val dubbingState: DubbingState,
    private val dubbingMerger: DubbingMerger,
    private val dubbingShareApi: DubbingShareApi,
    private val dubbingPlayback: DubbingPlayback,
    private val assessmentState: AssessmentState,
    private val dubbingHistoryStore: DubbingHistoryStore,
    private val userApi: UserApi,
    private val currentToken: () -> String,
    private val host: Host,
) {
    /** What the test session needs from the activity. */
    interface Host {
        /** The activity's current bindings; read anew each time, as content views are rebuilt. */
        val bindings: SampleBindings
        fun setMainStatus(text: String)
        fun rebuildContent()
        fun refreshPlayerUi()
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val executor = Executors.newSingleThreadExecutor()
    private val backendBaseUrl = BackendSetting.resolve("https://trainer-backend.example")
    private var assessment: CancellableAssessment? = null
    private var restoreRequest: CancellableRequest? = null
    /** Bumped by logout; answers begun under an older value are dropped. */
    private var sessionGeneration = 0
    /** Bumped on every course change and logout; a restore begun under an older value is dropped. */
    private var historyGeneration = 0

    fun toggleRecording() {
        if (attempts.isRecording) {
            stopRecordingAndAssess()
            return
        }
        // Without the permission the system dialog is shown; MainActivity.onRequestPermissionsResult
        // calls startRecording once it is granted.
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            setTestStatus("请允许使用麦克风后开始录音")
            context.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RECORD_AUDIO_REQUEST_CODE)
            return
        }
        startRecording()
    }

    fun startRecording() {
        if (attempts.isRecording) return
        val hash = controller.currentTrainingItem()?.id?.let(DubbingHistoryStore::normalize)
        val sentence = controller.currentSentence()
        if (hash == null || sentence == null) {
            setTestStatus("请先选择课程并定位到一个句子")
            return
        }
        stopDubbingIfNeeded()
        controller.pause()
        try {
            attempts.start(context.cacheDir)
        } catch (error: Throwable) {
            setTestStatus("录音启动失败：${error.message.orEmpty()}")
            refreshTestUi()
            return
        }
        dubbingState.recordingVideoHash = hash
        dubbingState.recordingSentenceIndex = sentence.index
        setTestStatus("正在录制第 ${sentence.index + 1} 句，再点一次结束并评测")
        host.setMainStatus("录音中，播放已暂停")
        refreshTestUi()
    }

    /**
     * Ends the take, keeps it for its course and sentence, and sends it to the assessor. The score
     * is kept under that sentence, in memory while the course is still loaded and on disk always.
     */
    private fun stopRecordingAndAssess() {
        val hash = dubbingState.recordingVideoHash
        val index = dubbingState.recordingSentenceIndex
        dubbingState.recordingVideoHash = null
        dubbingState.recordingSentenceIndex = null
        val take = try {
            attempts.stop()
        } catch (error: Throwable) {
            setTestStatus("录音失败：${error.message.orEmpty()}")
            refreshTestUi()
            return
        }
        if (hash == null || index == null) return
        val kept = try {
            dubbingHistoryStore.saveSegment(hash, index, take).also { take.delete() }
        } catch (error: Throwable) {
            setTestStatus("保存录音失败：${error.message.orEmpty()}")
            refreshTestUi()
            return
        }
        if (dubbingState.videoHash == hash) {
            dubbingState.segments[index] = kept
            // saveSegment dropped the merged file, which no longer holds every take.
            dubbingState.mergedFile = null
        }
        assessmentState.assessingSentenceIndex = index
        setTestStatus("录音已保存，正在评测…")
        refreshTestUi()
        val generation = sessionGeneration
        assessment?.cancel()
        assessment = controller.assessCurrentSentence(
            recordingUri = Uri.fromFile(kept),
            callback = object : ImitationAssessmentCallback {
                override fun onResult(result: ImitationAssessmentResult) {
                    if (generation != sessionGeneration) return
                    assessment = null
                    val scores = dubbingHistoryStore.loadSnapshot(hash).scores + (index to result)
                    dubbingHistoryStore.saveScores(hash, scores)
                    if (dubbingState.videoHash == hash) {
                        assessmentState.results[index] = result
                    }
                    if (assessmentState.assessingSentenceIndex == index) {
                        assessmentState.assessingSentenceIndex = null
                    }
                    setTestStatus("第 ${index + 1} 句评测完成：${score(result.overallScore)} 分")
                    refreshTestUi()
                }

                override fun onError(error: Throwable) {
                    if (generation != sessionGeneration) return
                    assessment = null
                    if (assessmentState.assessingSentenceIndex == index) {
                        assessmentState.assessingSentenceIndex = null
                    }
                    setTestStatus("评测失败：${error.message.orEmpty()}")
                    refreshTestUi()
                }
            },
            metadata = mapOf("video_hash" to hash),
        )
    }

    /** Paints the TEST views for the current sentence; does nothing when they are not shown. */
    fun refreshTestUi() {
        val bindings = host.bindings
        if (!bindings.hasTestChrome) return
        val sentence = controller.currentSentence()
        val recording = attempts.isRecording
        val dubbing = dubbingPlayback.isActive()
        val hasTake = sentence != null && dubbingState.segments.containsKey(sentence.index)
        bindings.recordButton.text = if (recording) "停止录音" else "开始录音"
        bindings.recordButton.isEnabled = recording || sentence != null
        bindings.playDubButton.text = if (dubbing) "停止配音" else "播放配音"
        bindings.playDubButton.isEnabled = dubbing || (hasTake && !recording)
        bindings.mergeDubButton.isEnabled = dubbingState.segments.isNotEmpty() && !recording
        // The take is kept and assessed under the sentence it began on, so that sentence stays.
        bindings.sentenceButtons.forEach { it.isEnabled = !recording }
        bindings.shareDubButton.isEnabled = dubbingState.mergedFile != null && !dubbingState.sharing
        val total = controller.currentTrainingItem()?.sentences?.size ?: 0
        bindings.dubbingStatusText?.text = when {
            dubbingState.segments.isEmpty() -> "还没有录音"
            else -> "已录 ${dubbingState.segments.size} / $total 句" +
                if (dubbingState.mergedFile != null) " · 已合成" else ""
        }
        if (state.activeModule == Module.TEST && bindings.hasPlayerChrome) {
            bindings.sentenceText.visibility = if (state.testSubtitleVisible) View.VISIBLE else View.INVISIBLE
        }
        renderAssessment(sentence?.index, sentence?.text)
    }

    private fun renderAssessment(sentenceIndex: Int?, sentenceText: String?) {
        val bindings = host.bindings
        val result = sentenceIndex?.let { assessmentState.results[it] }
        if (result == null) {
            bindings.scoreSummaryText.text = when {
                sentenceIndex != null && assessmentState.assessingSentenceIndex == sentenceIndex -> "评测中…"
                else -> "暂无评分，录音后自动评测"
            }
            bindings.scoreDetailText.text = ""
            bindings.assessmentComparisonSection?.visibility = View.GONE
            return
        }
        val verdict = when (result.passed) {
            true -> " · 通过"
            false -> " · 未通过"
            null -> ""
        }
        bindings.scoreSummaryText.text = "总分 ${score(result.overallScore)}$verdict"
        bindings.scoreDetailText.text = detailText(result)
        val reference = result.referenceText ?: sentenceText.orEmpty()
        val recognized = result.recognizedText.orEmpty()
        if (reference.isBlank() && recognized.isBlank()) {
            bindings.assessmentComparisonSection?.visibility = View.GONE
            return
        }
        bindings.assessmentComparisonSection?.visibility = View.VISIBLE
        // Reference words the learner missed or changed, and recognised words that differ.
        bindings.assessmentReferenceText?.text = marked(reference, AssessmentText.differences(recognized, reference))
        bindings.assessmentRecognizedText?.text = marked(
            recognized.ifBlank { "（未识别到语音）" },
            AssessmentText.differences(reference, recognized),
        )
    }

    private fun detailText(result: ImitationAssessmentResult): String {
        val parts = listOf(
            "发音" to result.pronunciationScore,
            "流利度" to result.fluencyScore,
            "完整度" to result.completenessScore,
            "内容" to result.contentScore,
            "时长" to result.durationScore,
            "停顿" to result.pauseScore,
            "语速" to result.speechRateScore,
        ).mapNotNull { (label, value) -> value?.let { "$label ${score(it)}" } }
        return listOfNotNull(
            parts.joinToString(" · ").ifBlank { null },
            result.feedback,
        ).joinToString("\n")
    }

    private fun marked(text: String, words: List<AssessmentText.Word>): CharSequence {
        val spannable = SpannableString(text)
        words.filter { it.end <= text.length }.forEach { word ->
            spannable.setSpan(ForegroundColorSpan(SampleTheme.errorText), word.start, word.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            spannable.setSpan(StyleSpan(Typeface.BOLD), word.start, word.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        return spannable
    }

    /** Shows or hides the sentence text in TEST; landscape subtitles follow it outside TRAIN. */
    fun onTestSubtitleChanged(visible: Boolean) {
        state.testSubtitleVisible = visible
        if (state.activeModule != Module.TRAIN) {
            state.landscapeSubtitleVisible = visible
        }
        // The landscape page shows or hides its subtitle box when built, so it is built anew.
        if (host.bindings.landscapeSubtitleScroll != null) {
            host.rebuildContent()
            host.refreshPlayerUi()
        }
        refreshTestUi()
    }

    /** Plays the current sentence's take over the muted sentence; a second call stops it. */
    fun toggleDubPlayback() {
        if (isDubbingActive()) {
            stopDubbingIfNeeded()
            setTestStatus("已停止配音播放")
            refreshTestUi()
            return
        }
        if (attempts.isRecording) return
        val sentence = controller.currentSentence() ?: return
        val take = dubbingState.segments[sentence.index]
        if (take == null) {
            setTestStatus("当前句子还没有录音")
            return
        }
        dubbingPlayback.start(take, controller, sentence.startMs, sentence.index) {
            setTestStatus("配音播放结束")
            refreshTestUi()
        }
        setTestStatus("正在播放第 ${sentence.index + 1} 句配音，原声已静音")
        refreshTestUi()
    }

    fun isDubbingActive(): Boolean = dubbingPlayback.isActive()

    /** Stops a playing take (which also pauses and unmutes the sentence); otherwise does nothing. */
    fun stopDubbingIfNeeded() {
        if (dubbingPlayback.isActive()) {
            dubbingPlayback.stop(controller)
        }
    }

    /** Joins the course's takes in sentence order into one file and keeps it in the history. */
    fun mergeDubSegments() {
        val hash = dubbingState.videoHash
        if (hash == null || dubbingState.segments.isEmpty()) {
            setTestStatus("还没有可合成的配音")
            return
        }
        stopDubbingIfNeeded()
        val segments = dubbingState.segments.toSortedMap().toList()
        try {
            val merged = dubbingMerger.merge(segments)
            dubbingState.mergedFile = dubbingHistoryStore.saveMerged(hash, merged)
            merged.delete()
            setTestStatus("已合成 ${segments.size} 句配音，可以分享了")
        } catch (error: Throwable) {
            setTestStatus("合成失败：${error.message.orEmpty()}")
        }
        refreshTestUi()
    }

    /** Uploads the course's takes and scores, then hands the share page address to the user. */
    fun shareMergedDubbing() {
        val hash = dubbingState.videoHash
        if (hash == null || dubbingState.mergedFile == null) {
            setTestStatus("请先合成配音")
            return
        }
        if (dubbingState.sharing) return
        val token = currentToken()
        val title = controller.currentTrainingItem()?.title ?: state.currentCourse?.title.orEmpty()
        val segments = dubbingState.segments.toMap()
        val scores = assessmentState.results.toMap()
        val generation = sessionGeneration
        dubbingState.sharing = true
        setTestStatus("正在上传配音…")
        refreshTestUi()
        executor.execute {
            val result = runCatching {
                dubbingShareApi.upload(backendBaseUrl, token, hash, title, segments, scores)
            }
            mainHandler.post {
                if (generation != sessionGeneration) return@post
                dubbingState.sharing = false
                result.onSuccess { pageUrl ->
                    setTestStatus("分享链接：$pageUrl")
                    sendShareLink(pageUrl)
                }.onFailure { error ->
                    setTestStatus("分享失败：${error.message.orEmpty()}")
                }
                refreshTestUi()
            }
        }
    }

    private fun sendShareLink(pageUrl: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, pageUrl)
        }
        try {
            context.startActivity(Intent.createChooser(send, "分享配音"))
        } catch (_: ActivityNotFoundException) {
            // The address stays in the status line for the user to copy.
        }
    }

    /**
     * Loads the history of the course now in the controller when it differs from the one held.
     * With no takes on the device, the user's newest dub share of that course is restored.
     */
    fun ensureHistoryForCurrentCourse() {
        val hash = controller.currentTrainingItem()?.id?.let(DubbingHistoryStore::normalize)
        if (hash == dubbingState.videoHash) return
        historyGeneration += 1
        restoreRequest?.cancel()
        restoreRequest = null
        val snapshot = hash?.let(dubbingHistoryStore::loadSnapshot) ?: DubbingHistoryStore.Snapshot()
        dubbingState.load(hash, snapshot)
        assessmentState.load(snapshot.scores)
        if (hash != null && snapshot.segments.isEmpty()) {
            restoreFromServer(hash)
        }
    }

    private fun restoreFromServer(hash: String) {
        val token = currentToken()
        if (token.isBlank()) return
        val generation = historyGeneration
        restoreRequest = userApi.dubShares(token) { shares ->
            if (generation != historyGeneration) return@dubShares
            val share = shares.getOrNull()
                ?.filter { DubbingHistoryStore.normalize(it.videoHash) == hash }
                ?.maxByOrNull { it.createdAt }
            if (share == null) {
                restoreRequest = null
                return@dubShares
            }
            restoreRequest = userApi.dubShareDetail(share.shareId) { detail ->
                if (generation != historyGeneration) return@dubShareDetail
                restoreRequest = null
                detail.onSuccess { downloadShare(hash, it, generation) }
            }
        }
    }

    /** Downloads each segment of the share into the history, keeps its scores, then reloads. */
    private fun downloadShare(hash: String, detail: DubShareDetail, generation: Int) {
        executor.execute {
            val restored = detail.segments.filter { segment ->
                dubbingHistoryStore.downloadSegmentAudio(backendBaseUrl, hash, segment.index, segment.audioUrl) != null
            }
            if (restored.isNotEmpty()) {
                dubbingHistoryStore.saveScores(hash, restored.associate { it.index to shareScore(it) })
            }
            mainHandler.post {
                if (generation != historyGeneration || restored.isEmpty()) return@post
                val snapshot = dubbingHistoryStore.loadSnapshot(hash)
                dubbingState.load(hash, snapshot)
                assessmentState.load(snapshot.scores)
                setTestStatus("已从云端恢复 ${restored.size} 句配音")
                refreshTestUi()
            }
        }
    }

    private fun shareScore(segment: DubShareSegmentDetail): ImitationAssessmentResult {
        val details = segment.scoreDetails
        return ImitationAssessmentResult(
            overallScore = segment.overallScore,
            fluencyScore = details["fluency_score"],
            contentScore = details["content_score"],
            durationScore = details["duration_score"],
            pauseScore = details["pause_score"],
            speechRateScore = details["speech_rate_score"],
            recognizedText = segment.recognizedText.ifBlank { null },
        )
    }

    /** The screen went off in TEST: a running take is thrown away and dubbing stops. */
    fun onScreenOff() {
        if (attempts.isRecording) {
            attempts.discard()
            dubbingState.recordingVideoHash = null
            dubbingState.recordingSentenceIndex = null
            setTestStatus("屏幕已关闭，本次录音已放弃")
        }
        stopDubbingIfNeeded()
        refreshTestUi()
    }

    /** Logout: everything running stops and the states are cleared. */
    fun resetSession() {
        sessionGeneration += 1
        historyGeneration += 1
        assessment?.cancel()
        assessment = null
        restoreRequest?.cancel()
        restoreRequest = null
        attempts.discard()
        stopDubbingIfNeeded()
        dubbingState.clear()
        assessmentState.clear()
    }

    /** The activity is going away: the recorder and the take player are freed. */
    fun release() {
        sessionGeneration += 1
        historyGeneration += 1
        assessment?.cancel()
        restoreRequest?.cancel()
        attempts.release()
        dubbingPlayback.release()
        executor.shutdownNow()
    }

    private fun setTestStatus(text: String) {
        if (host.bindings.hasTestChrome) host.bindings.testStatusText.text = text
    }

    private fun score(value: Float): Int = value.roundToInt()

    companion object {
        /** Answered by MainActivity.onRequestPermissionsResult. */
        const val RECORD_AUDIO_REQUEST_CODE = 1002
    }
}
