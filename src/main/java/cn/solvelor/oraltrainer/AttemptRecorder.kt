/*
 * Records one microphone attempt at a time into an AAC .m4a file. start sets up a MediaRecorder
 * and stores it with its file only once recording has begun. stop or discard then ends it and
 * clears that state.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import java.io.IOException

class AttemptRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    val isRecording: Boolean
        get() = recorder != null

    @Throws(IOException::class)
    fun start(cacheDir: File): File {
        // An unfinished earlier attempt is stopped and its file deleted.
        release()
        val output = File(cacheDir, "attempt-${System.currentTimeMillis()}.m4a")
        val next = createRecorder()
        // MediaRecorder needs this order: source, format, encoder, output, prepare, start.
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioSamplingRate(16_000)
            next.setAudioEncodingBitRate(96_000)
            next.setOutputFile(output.absolutePath)
            next.prepare()
            next.start()
        } catch (exception: Throwable) {
            // On failure the recorder is freed and no state is stored, so isRecording stays false.
            runCatching { next.release() }
            throw exception
        }
        recorder = next
        file = output
        return output
    }

    fun stop(): File {
        val activeRecorder = requireNotNull(recorder) { "当前没有录音" }
        val output = requireNotNull(file) { "录音文件不存在" }
        try {
            activeRecorder.stop()
        } catch (exception: Throwable) {
            // A failed stop leaves an unusable file, so it is removed.
            output.delete()
            throw exception
        } finally {
            // This runs even if stop fails, so a repeated stop call fails its requireNotNull
            // check.
            runCatching { activeRecorder.release() }
            recorder = null
            file = null
        }
        return output
    }

    fun discard() {
        recorder?.run {
            runCatching { stop() }
            runCatching { release() }
        }
        recorder = null
        file?.delete()
        file = null
    }

    fun release() = discard()

    @Suppress("DEPRECATION")
    private fun createRecorder(): MediaRecorder {
        // Android 12 and later take a Context; older releases only offer the deprecated
        // no-argument constructor.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            MediaRecorder()
        }
    }
}
