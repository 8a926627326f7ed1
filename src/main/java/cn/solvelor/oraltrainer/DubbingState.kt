/*
 * The TEST module's dubbing state for the course now loaded: its video hash, the recorded take of
 * each sentence (by sentence index), the merged file when one exists, and the sentence and course
 * a running recording belongs to. TestSessionController fills it from DubbingHistoryStore and
 * keeps it in step with every new take, merge and restore.
 */
package cn.solvelor.oraltrainer

import java.io.File

internal class DubbingState {
    /** Normalised hash of the course the takes below belong to; null before any course. */
    var videoHash: String? = null
    val segments = mutableMapOf<Int, File>()
    var mergedFile: File? = null
    /** Set while a recording runs: the course and sentence the take will be kept for. */
    var recordingVideoHash: String? = null
    var recordingSentenceIndex: Int? = null
    /** True while a share upload runs, so the share button stays disabled. */
    var sharing = false

    /** Replaces the state with a course's stored history. */
    fun load(videoHash: String?, snapshot: DubbingHistoryStore.Snapshot) {
        this.videoHash = videoHash
        segments.clear()
        segments.putAll(snapshot.segments)
        mergedFile = snapshot.mergedFile
    }

    fun clear() {
        videoHash = null
        segments.clear()
        mergedFile = null
        recordingVideoHash = null
        recordingSentenceIndex = null
        sharing = false
    }
}
