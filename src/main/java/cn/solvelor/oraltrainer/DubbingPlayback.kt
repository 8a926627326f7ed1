/*
 * Coordinates an ExoPlayer for the recorded take with the controller's muted sentence playback,
 * and unmutes the controller when the take ends or is stopped. A generation counter shared by
 * start, stop and release lets each delayed completion callback check whether its request is still
 * current.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import java.io.File

/**
 * Plays a recorded dubbing take while the controller plays the matching sentence muted.
 */
internal class DubbingPlayback(
    context: Context,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
) {
    private val player = ExoPlayer.Builder(context).build()
    private var listener: Player.Listener? = null
    /**
     * Every start, stop and release increments this, so a callback scheduled under an older value
     * does nothing.
     */
    private var generation = 0

    /**
     * This is also true while the take is still buffering, because playWhenReady is set before
     * playback actually begins.
     */
    fun isActive(): Boolean = player.isPlaying || player.playWhenReady

    fun start(
        audioFile: File,
        controller: OralTrainerController,
        sentenceStartMs: Long,
        sentenceIndex: Int,
        onComplete: () -> Unit,
    ) {
        listener?.let(player::removeListener)
        player.pause()
        player.seekTo(0)
        // Taking a new value here invalidates any completion already posted for the previous take.
        val requestGeneration = ++generation
        val nextListener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                if (playbackState != Player.STATE_ENDED) return
                // Completion runs 250 ms after the take ends, on the main handler; stop unmutes
                // and pauses the controller before onComplete runs.
                mainHandler.postDelayed({
                    if (generation != requestGeneration) return@postDelayed
                    stop(controller)
                    onComplete()
                }, 250)
            }
        }
        listener = nextListener
        player.addListener(nextListener)
        controller.setAudioMuted(true)
        controller.playSentenceAndStop(sentenceStartMs, sentenceIndex)
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(audioFile)))
        player.prepare()
        // The take starts at the controller's volume; later changes through setVolume are clamped
        // to 0..1.
        player.volume = controller.volume
        player.playWhenReady = true
    }

    fun stop(controller: OralTrainerController) {
        generation += 1
        listener?.let(player::removeListener)
        listener = null
        player.pause()
        player.seekTo(0)
        controller.pause()
        controller.setAudioMuted(false)
    }

    fun setVolume(volume: Float) {
        player.volume = volume.coerceIn(0f, 1f)
    }

    fun release() {
        generation += 1
        listener?.let(player::removeListener)
        listener = null
        player.release()
    }
}
