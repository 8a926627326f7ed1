/*
 * Wraps a Media3 ExoPlayer for sentence-by-sentence listening practice. It keeps its own list of
 * training items. When sentence mode bounds playback, it replaces the player's playlist with one
 * item clipped to a single sentence and maps clip-relative positions back to the full item's
 * timeline. Public calls such as play, seek, sentence navigation and mode toggles update shared
 * state (clippedSentence, lastSentenceIndex, the stop-at-sentence-end flags) and then call
 * syncPlaybackWindow to rebuild what the player holds. Player events are coalesced into one
 * main-looper runnable, and a 250 ms ticker polls sentence changes, the sentence-end stop and the
 * night volume decay, pushing snapshots to listeners. Generation counters let delayed callbacks
 * detect that the window or the stop guard changed after they were scheduled.
 */
package cn.solvelor.oraltrainer.sdk

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.PlayerMessage
import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory

import java.time.Clock
import java.time.LocalTime
import java.util.concurrent.CopyOnWriteArraySet

/**
 * playerFactory, when given, supplies the player instead of the cached-streaming ExoPlayer built
 * below. nightClock only decides whether the current local hour falls in the night rest period.
 */
class OralTrainerController(
    context: Context,
    private val sdkConfig: OralTrainerSdkConfig,
    initialConfig: PlayerConfig,
    private val imitationAssessor: ImitationQualityAssessor,
    private val playerFactory: (() -> ExoPlayer)? = null,
    private val nightClock: Clock = Clock.systemDefaultZone(),
) {
    /**
     * The application context is used so the player and cache do not hold on to the caller's
     * context.
     */
    private val appContext = context.applicationContext
    /**
     * A copy-on-write set lets listeners add or remove themselves during a dispatch loop without
     * breaking iteration, and registering the same listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<OralTrainerListener>()
    /**
     * The controller's own copy of the loaded items. The player may hold only one clipped item, so
     * this list is what the full playlist is rebuilt from and what baseItemIndex indexes.
     */
    private val mediaItems = mutableListOf<TrainingMediaItem>()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * WAKE_MODE_NETWORK keeps both the CPU and Wi-Fi awake while playing, since media is streamed
     * through StreamingCache's data source.
     */
    val player: ExoPlayer = playerFactory?.invoke() ?: ExoPlayer.Builder(appContext)
        .setMediaSourceFactory(
            DefaultMediaSourceFactory(StreamingCache.dataSourceFactory(appContext, sdkConfig)),
        )
        .setWakeMode(C.WAKE_MODE_NETWORK)
        .build()

    /**
     * Index into mediaItems of the item being trained on. It stays valid while the player holds a
     * single clip whose own item index is 0.
     */
    private var baseItemIndex: Int = 0
    /**
     * Set when a clip is installed at or within CLIP_START_WARMUP_POSITION_MS of its start, so the
     * next start goes through the muted warmup.
     */
    private var clipStartNeedsWarmup: Boolean = false
    /**
     * Non-null while the player holds a one-sentence clip. In that state player positions are
     * relative to this sentence's startMs.
     */
    private var clippedSentence: SentenceBoundary? = null
    /**
     * The user's play/pause intent. It is kept apart from player.playWhenReady, which the
     * controller switches off and on while installing clips and warming up.
     */
    private var playbackRequested: Boolean = initialConfig.autoPlay
    private var released: Boolean = false
    /**
     * -1 means the full, unclipped duration of the current item is not known yet.
     */
    private var unclippedDurationMs: Long = -1L
    private var volumeBeforeMute: Float = 1f
    private var audioTemporarilyMuted: Boolean = false
    /**
     * Holds the sentence last reported to listeners, and also serves as the anchor sentence when
     * sentence mode bounds playback.
     */
    private var lastSentenceIndex: Int? = null
    /**
     * The player's item index at the last event pass, used to notice when the unclipped playlist
     * advances by itself.
     */
    private var lastObservedMediaItemIndex: Int = 0
    /**
     * A one-shot "play this sentence, then pause" request, together with the index of the sentence
     * it applies to.
     */
    private var stopAtSentenceEnd: Boolean = false
    private var sentenceEndMessage: PlayerMessage? = null
    private var stopAtSentenceEndIndex: Int? = null
    /**
     * True while setMediaItem(s) is running, so the events it triggers do not re-enter
     * syncPlaybackWindow or processPlayerEvents.
     */
    private var updatingPlaybackWindow: Boolean = false
    private var processingPlayerEvents: Boolean = false
    /**
     * Non-null while the clip-start warmup has the player muted. It holds the volume to restore
     * afterwards and is what the volume getter reports.
     */
    private var clipStartWarmupVolume: Float? = null
    /**
     * Set when a clip start was requested before the player reached READY; processPlayerEvents
     * starts it once READY arrives.
     */
    private var playFromStartAfterReady: Boolean = false
    private var playbackFailure: PlaybackException? = null
    /**
     * Bumped on every window rebuild, load and item switch, so an event pass that overlaps a
     * rebuild drops its now-stale item-change handling.
     */
    private var playbackWindowGeneration: Long = 0L
    /**
     * Bumped by cancelSentenceEndGuard, so a sentence-end message already queued turns into a
     * no-op.
     */
    private var sentenceEndGeneration: Long = 0L
    /**
     * Ensures at most one processPlayerEventsRunnable is pending, however many player events
     * arrive together.
     */
    private var playerEventsScheduled: Boolean = false
    /**
     * Night playback time accumulated towards the next volume step. The nullable field after it is
     * the elapsedRealtime anchor of the previous tick that saw active playback.
     */
    private var nightVolumePlayedMs: Long = 0L
    private var nightVolumeLastPlayingAtMs: Long? = null
    /**
     * The flag is cleared before processing so that events raised during the pass schedule a fresh
     * pass rather than being lost.
     */
    private val processPlayerEventsRunnable = Runnable {
        playerEventsScheduled = false
        processPlayerEvents()
    }

    internal val isReleased: Boolean
        get() = released

    internal val longPressSpeedSession = LongPressSpeedSession()

    /**
     * Sentence boundaries crossed during ordinary playback raise no player event, so this 250 ms
     * poll is what reports them and keeps snapshots current.
     */
    private val ticker = object : Runnable {
        override fun run() {
            if (released) return
            // Acts as a backup to the player message set by scheduleSentenceEndGuard. It compares
            // the absolute position against the target sentence's end.
            enforceStopAtSentenceEnd()
            notifySentenceIfChanged()
            refreshNightVolumeDecay()
            notifySnapshot()
            // The ticker reposts itself on every run, and only release() removes it.
            mainHandler.postDelayed(this, IDLE_POLL_MS)
        }
    }
    private val finishClipStartWarmupRunnable = Runnable {
        finishClipStartWarmup()
    }

    /**
     * updateConfig replaces the whole config, while the sentence and continuous toggles change it
     * through copy.
     */
    var config: PlayerConfig = initialConfig
        private set

    /**
     * Starts as ALL to match the REPEAT_MODE_ALL set in init.
     */
    var loopMode: LoopMode = LoopMode.ALL
        private set

    /**
     * Reports the user-facing volume rather than the player's actual volume, which is 0 during
     * warmup or a temporary mute.
     */
    val volume: Float
        get() = clipStartWarmupVolume ?: if (audioTemporarilyMuted) volumeBeforeMute else player.volume

    init {
        player.repeatMode = Player.REPEAT_MODE_ALL
        player.playWhenReady = initialConfig.autoPlay
        // Exact seeking lands on sentence starts instead of nearby sync points.
        player.setSeekParameters(SeekParameters.EXACT)
        // Foreground mode asks the player to keep its renderers allocated while idle, which
        // matters here because clips are stopped and re-prepared often.
        player.setForegroundMode(true)
        // Audio offload is switched off for every track the player selects.
        player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setAudioOffloadPreferences(
                TrackSelectionParameters.AudioOffloadPreferences.Builder()
                    .setAudioOffloadMode(TrackSelectionParameters.AudioOffloadPreferences.AUDIO_OFFLOAD_MODE_DISABLED)
                    .build(),
            )
            .build()
        player.addListener(object : Player.Listener {
            // Every batch of player events is handled later in one coalesced pass on the main
            // looper, rather than inside the callback.
            override fun onEvents(player: Player, events: Player.Events) {
                schedulePlayerEvents()
            }

            // On a failure, playback intent is dropped and the error is kept for snapshots until
            // play, a load or a window rebuild clears it.
            override fun onPlayerError(error: PlaybackException) {
                if (released) return
                cancelClipStartWarmup(restoreVolume = true)
                cancelSentenceEndGuard()
                playbackRequested = false
                playbackFailure = error
                player.pause()
                Log.e("OralTrainerPlayer", "Playback failed: ${error.errorCodeName}", error)
                listeners.forEach { it.onPlayerError(error) }
                schedulePlayerEvents()
            }
        })
        // The first tick runs right after construction, and from then on every IDLE_POLL_MS.
        mainHandler.post(ticker)
    }

    fun addListener(listener: OralTrainerListener) {
        listeners += listener
    }

    fun removeListener(listener: OralTrainerListener) {
        listeners -= listener
    }

    /**
     * Only stores the new config; the playback window and loop mode are not rebuilt until the next
     * call that syncs them.
     */
    fun updateConfig(config: PlayerConfig) {
        this.config = config
    }

    @JvmOverloads
    fun loadCourse(
        course: TrainingCourse,
        startIndex: Int = 0,
        startPositionMs: Long = 0L,
    ) {
        // The empty-course check throws IllegalArgumentException even if the controller is already
        // released.
        require(course.items.isNotEmpty()) { "TrainingCourse must contain at least one media item." }
        loadItems(course.items, startIndex, startPositionMs)
    }

    @JvmOverloads
    fun loadItems(
        items: List<TrainingMediaItem>,
        startIndex: Int = 0,
        startPositionMs: Long = 0L,
    ) {
        require(items.isNotEmpty()) { "At least one TrainingMediaItem is required." }
        if (released) return
        // Out-of-range start indexes are clamped rather than rejected: with 3 items, 5 becomes 2
        // and -1 becomes 0.
        val safeIndex = startIndex.coerceIn(items.indices)
        mediaItems.clear()
        mediaItems += items
        playbackRequested = config.autoPlay
        playbackFailure = null
        // Invalidates any event pass that began before the new playlist was set.
        playbackWindowGeneration++
        lastSentenceIndex = null
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        baseItemIndex = safeIndex
        lastObservedMediaItemIndex = safeIndex
        clippedSentence = null
        unclippedDurationMs = -1L
        val safeStartPositionMs = startPositionMs.coerceAtLeast(0L)

        // The full playlist is loaded first. lockSentenceAt and syncPlaybackWindow below may then
        // replace it with a single sentence clip.
        player.setMediaItems(items.map { it.toMedia3Item() }, safeIndex, safeStartPositionMs)
        player.prepare()
        player.playWhenReady = config.autoPlay
        applyLoopMode()
        // Because lastSentenceIndex was just reset, this anchors the window to the sentence at the
        // requested start rather than to a stale player position.
        lockSentenceAt(safeStartPositionMs)
        syncPlaybackWindow(safeStartPositionMs)

        listeners.forEach { it.onMediaChanged(currentTrainingItem()) }
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    fun loadItem(item: TrainingMediaItem) {
        loadItems(listOf(item))
    }

    /**
     * Replaces the sentence list of the first item whose id matches. durationMs is applied only
     * when positive. Returns false when released or the id is unknown, and true when found, even
     * if nothing changed.
     */
    @JvmOverloads
    fun updateSentences(
        mediaId: String,
        sentences: List<SentenceBoundary>,
        durationMs: Long? = null,
    ): Boolean {
        if (released) return false
        val index = mediaItems.indexOfFirst { it.id == mediaId }
        if (index < 0) return false
        val current = mediaItems[index]
        val updated = current.copy(
            sentences = sentences,
            durationMs = durationMs?.takeIf { it > 0L } ?: current.durationMs,
        )
        if (mediaItems[index] == updated) return true
        mediaItems[index] = updated
        // Only the item currently being trained on needs its window, anchor and listeners
        // refreshed.
        if (index == baseItemIndex) {
            listeners.forEach { it.onMediaChanged(updated) }
            val currentPositionMs = playbackPositionMs()
            lockSentenceAt(currentPositionMs)
            syncPlaybackWindow(currentPositionMs)
            notifySentenceIfChanged(force = true)
            notifySnapshot()
        }
        return true
    }

    fun play() {
        if (released) return
        playbackRequested = true
        playbackFailure = null
        // The window is synced before starting, so a clip matching the current mode exists before
        // playback begins.
        syncPlaybackWindow()
        // After stop() or a playback error the player is idle and must be prepared again before it
        // can play.
        if (player.playbackState == Player.STATE_IDLE) {
            player.prepare()
        }
        // Near the clip start (or after a fresh install) playback goes through the muted warmup
        // instead of starting audibly right away.
        if (clippedSentence != null && !player.isPlaying && shouldWarmClipStart()) {
            playClippedSentenceFromStart()
            return
        }
        player.play()
        refreshNightVolumeDecay()
    }

    fun pause() {
        if (released) return
        // Pausing also abandons any pending play-and-stop request.
        playbackRequested = false
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        player.pause()
        // 暂停不计入夜间累计
        cancelNightVolumeDecay()
        // Re-applied so that an unclipped player picks up the current loopMode while a clip stays
        // at REPEAT_MODE_OFF.
        applySentenceRepeatMode()
    }

    fun togglePlayPause() {
        // Uses the intent flag rather than isPlaying, so toggling while buffering pauses instead
        // of issuing a second play.
        if (playbackRequested) pause() else play()
    }

    fun stop() {
        if (released) return
        playbackRequested = false
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        // player.stop() leaves the media items loaded but moves the player to idle; play()
        // prepares it again.
        player.stop()
        cancelNightVolumeDecay()
    }

    /**
     * Takes a position on the full item's timeline. With clip 10000–14000 and a target of 12500,
     * the sentence stays the same and the player seeks to 2500. A target outside the clip
     * re-anchors the sentence, and the sync installs a new clip first.
     */
    fun seekTo(positionMs: Long) {
        if (released) return
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        val safePositionMs = positionMs.coerceAtLeast(0L)
        lockSentenceAt(safePositionMs)
        syncPlaybackWindow(safePositionMs)
        // Runs after the sync so the position is translated against whichever window is now
        // installed.
        seekInCurrentWindow(safePositionMs)
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    fun seekRelative(deltaMs: Long) {
        // A result below zero is clamped to 0 by seekTo.
        seekTo(playbackPositionMs() + deltaMs)
    }

    fun rewind(stepMs: Long = config.defaultSeekStepMs) {
        // A negative step is treated as 0, so rewind never moves forward.
        seekRelative(-stepMs.coerceAtLeast(0L))
    }

    fun fastForward(stepMs: Long = config.defaultSeekStepMs) {
        seekRelative(stepMs.coerceAtLeast(0L))
    }

    fun previousItem() {
        // switchBaseItem ignores indexes outside the list, so there is no wrap-around at either
        // end.
        switchBaseItem(baseItemIndex - 1)
    }

    fun nextItem() {
        switchBaseItem(baseItemIndex + 1)
    }

    fun setPlaybackSpeed(speed: Float) {
        if (released || !speed.isFinite()) return
        // Clamps to the configured range: with a range of 0.5–2.0, a request of 3 becomes 2.0. If
        // min exceeds max, the result is always max.
        val safeSpeed = minOf(config.maxPlaybackSpeed, maxOf(config.minPlaybackSpeed, speed))
        player.setPlaybackSpeed(safeSpeed)
    }

    fun setVolume(volume: Float) {
        if (released || !volume.isFinite()) return
        val safeVolume = volume.coerceIn(0f, 1f)
        // volumeBeforeMute always tracks the user's chosen volume.
        volumeBeforeMute = safeVolume
        // During warmup the new value becomes the volume to restore, and the player stays at 0
        // until the warmup finishes.
        if (clipStartWarmupVolume != null) clipStartWarmupVolume = safeVolume
        player.volume = if (audioTemporarilyMuted || clipStartWarmupVolume != null) 0f else safeVolume
        notifySnapshot()
    }

    fun setAudioMuted(muted: Boolean) {
        if (released || audioTemporarilyMuted == muted) return
        // The reported volume is captured before the mute flag flips, so the same user volume
        // carries across the change.
        val currentVolume = volume
        audioTemporarilyMuted = muted
        volumeBeforeMute = currentVolume
        // Dropping the night anchor keeps muted time out of the night playback total.
        cancelNightVolumeDecay()
        setVolume(currentVolume)
    }

    /** 仅在夜间时段将音量调高一档 */
    fun increaseNightVolume() {
        if (released || !isNightRestPeriod()) return
        // Raises the volume one step and caps it at 1: 0.6 becomes 0.65, and 0.98 becomes 1.
        setVolume(minOf(1f, volume + NIGHT_VOLUME_STEP))
    }

    fun setLoopMode(loopMode: LoopMode) {
        this.loopMode = loopMode
        // While a clip is installed, the player's repeat mode stays OFF; the chosen loop mode
        // takes effect only on the unclipped playlist.
        applySentenceRepeatMode()
    }

    fun setSentenceMode(enabled: Boolean) {
        if (released || config.sentenceMode == enabled) return
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        // The sync that follows switches between clip and full playlist as the new mode requires.
        config = config.copy(sentenceMode = enabled)
        syncPlaybackWindow()
    }

    fun setContinuousPlayback(enabled: Boolean) {
        if (released || config.continuousPlayback == enabled) return
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        config = config.copy(continuousPlayback = enabled)
        if (!enabled) {
            // 关闭连续播放时锁定当前位置所在的句子
            lockSentenceAt(playbackPositionMs())
        }
        syncPlaybackWindow()
        notifySentenceIfChanged(force = true)
    }

    fun playCurrentSentenceAndStop() {
        val sentence = currentSentence() ?: return
        // Does nothing when there is no current sentence.
        playSentenceAndStop(sentence.startMs, sentence.index)
    }

    /**
     * When sentenceIndex resolves in the current item, the sentence is clipped and played from its
     * start. startMs is used only when the index does not resolve. The stop is carried out by the
     * guard message or by the ticker's poll.
     */
    fun playSentenceAndStop(startMs: Long, sentenceIndex: Int) {
        if (released) return
        playbackRequested = true
        playbackFailure = null
        val item = currentTrainingItem()
        val sentence = item?.sentences?.getOrNull(sentenceIndex)
        cancelClipStartWarmup(restoreVolume = true)
        stopAtSentenceEnd = true
        stopAtSentenceEndIndex = sentenceIndex
        lastSentenceIndex = sentenceIndex
        player.playWhenReady = false
        if (item != null && sentence != null) {
            if (isCurrentClip(sentence).not()) {
                // Because playbackRequested is already true, installing the clip may start
                // playback itself. The call after it restarts from the clip start, and
                // startClipStartWarmup keeps the volume saved on the first warmup.
                installSentenceClip(item, sentence, startPositionMs = 0L)
                player.playWhenReady = false
            }
            playClippedSentenceFromStart()
        } else {
            // Fallback path used when the index does not resolve: seek and play directly, with
            // only the ticker poll left to enforce the stop.
            cancelSentenceEndGuard()
            player.seekTo(startMs.coerceAtLeast(0L))
            player.playWhenReady = true
            player.play()
        }
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    fun currentTrainingItem(): TrainingMediaItem? = mediaItems.getOrNull(baseItemIndex)

    /**
     * Priority order: the installed clip's sentence, then the anchored index when playback is
     * bounded, then the sentence under the current position.
     */
    fun currentSentence(): SentenceBoundary? {
        val item = currentTrainingItem() ?: return null
        if (item.sentences.isEmpty()) return null
        clippedSentence?.let { clipped ->
            return item.sentences.getOrNull(clipped.index)
        }
        if (shouldBoundCurrentSentence()) {
            lastSentenceIndex?.let { anchoredIndex ->
                item.sentences.getOrNull(anchoredIndex)?.let { return it }
            }
        }
        return item.sentenceAt(playbackPositionMs())
    }

    fun seekToPreviousSentence(): Boolean {
        if (released) return false
        val item = currentTrainingItem() ?: return false
        if (item.sentences.isEmpty()) return false
        val target = if (shouldBoundCurrentSentence()) {
            val anchoredIndex = anchoredSentenceIndex(item) ?: 0
            // In bounded mode, steps back from the anchor and stays at the first sentence when
            // already there.
            item.sentences.getOrNull((anchoredIndex - 1).coerceAtLeast(0))
                ?: item.sentences.first()
        } else {
            val currentPositionMs = playbackPositionMs()
            // Picks the last sentence that starts more than 250 ms before the position. With
            // starts 0, 4000 and 9000, position 4200 goes to 0 and position 5000 goes to 4000, so
            // pressing previous just after a start moves to the sentence before it.
            item.sentences.asReversed().firstOrNull { it.startMs < currentPositionMs - PREVIOUS_SENTENCE_TOLERANCE_MS }
                ?: item.sentences.first()
        }
        seekTo(target.startMs)
        return true
    }

    fun seekToNextSentence(): Boolean {
        if (released) return false
        val item = currentTrainingItem() ?: return false
        if (item.sentences.isEmpty()) return false
        val target = if (shouldBoundCurrentSentence()) {
            val anchoredIndex = anchoredSentenceIndex(item) ?: return false
            item.sentences.getOrNull(anchoredIndex + 1) ?: return false
        } else {
            val currentPositionMs = playbackPositionMs()
            // A start within 150 ms ahead counts as already reached: with starts 0, 4000 and 9000,
            // position 3900 jumps to 9000. Returns false when no later sentence exists, and in
            // bounded mode when on the last sentence.
            item.sentences.firstOrNull { it.startMs > currentPositionMs + NEXT_SENTENCE_TOLERANCE_MS } ?: return false
        }
        seekTo(target.startMs)
        return true
    }

    fun previousSentenceOrRewind() {
        // Falls back to a time step when sentence mode is off or there is no sentence to move to.
        if (!config.sentenceMode || !seekToPreviousSentence()) {
            rewind()
        }
    }

    fun nextSentenceOrForward() {
        if (!config.sentenceMode || !seekToNextSentence()) {
            fastForward()
        }
    }

    fun performSwipeAction(action: SwipeAction) {
        // The boolean results of the sentence seeks are not used here.
        when (action) {
            SwipeAction.NONE -> Unit
            SwipeAction.REWIND -> rewind()
            SwipeAction.FORWARD -> fastForward()
            SwipeAction.PREVIOUS_SENTENCE -> seekToPreviousSentence()
            SwipeAction.NEXT_SENTENCE -> seekToNextSentence()
            SwipeAction.PREVIOUS_SENTENCE_OR_REWIND -> previousSentenceOrRewind()
            SwipeAction.NEXT_SENTENCE_OR_FORWARD -> nextSentenceOrForward()
        }
    }

    internal fun dispatchGesture(event: GestureEvent) {
        listeners.forEach { it.onGesture(event) }
    }

    fun assessCurrentSentence(
        recordingUri: Uri,
        callback: ImitationAssessmentCallback,
        referenceAudioUri: Uri? = null,
        locale: String? = null,
        metadata: Map<String, String> = emptyMap(),
    ): CancellableAssessment {
        // Missing item or sentence is reported synchronously through callback.onError, and a no-op
        // cancellable is returned.
        val item = currentTrainingItem()
            ?: return unsupported(callback, "No media item is currently loaded.")
        val sentence = currentSentence()
            ?: return unsupported(callback, "No active sentence is available at the current position.")
        return imitationAssessor.assess(
            request = ImitationAssessmentRequest(
                mediaId = item.id,
                sentence = sentence,
                recordingUri = recordingUri,
                referenceAudioUri = referenceAudioUri,
                locale = locale,
                metadata = metadata,
            ),
            callback = callback,
        )
    }

    fun snapshot(): PlaybackSnapshot {
        val item = currentTrainingItem()
        // Prefers the full duration remembered before clipping, because player.duration covers
        // only the clip while one is installed.
        val itemDuration = unclippedDurationMs.takeIf { it > 0L } ?: item?.durationMs
        val mediaDurationMs = resolveMediaDurationMs(
            knownDurationMs = itemDuration,
            playerDurationMs = player.duration,
            isClipped = clippedSentence != null,
            sentences = item?.sentences ?: emptyList(),
        )
        // Seconds left until the next night step, rounded up: after 299,001 ms played this gives
        // 1, and with nothing played it gives 300.
        val secondsUntilNextDrop = ((NIGHT_VOLUME_DECAY_INTERVAL_MS - nightVolumePlayedMs)
            .coerceAtLeast(0L) + 999L) / 1000L
        return PlaybackSnapshot(
            mediaId = item?.id,
            positionMs = playbackPositionMs(),
            durationMs = mediaDurationMs,
            bufferedPositionMs = playbackBufferedPositionMs(),
            isPlaying = player.isPlaying,
            playbackState = player.playbackState.toOralTrainerState(),
            playbackSpeed = player.playbackParameters.speed,
            sentenceIndex = currentSentence()?.index,
            playWhenReady = playbackRequested,
            errorMessage = playbackFailure?.let { "播放失败，请检查网络后点击重试（${it.errorCodeName}）" },
            volume = volume,
            isAudioMuted = audioTemporarilyMuted,
            isNightVolumeEnabled = isNightRestPeriod(),
            nightVolumeSecondsUntilNextDrop = secondsUntilNextDrop,
        )
    }

    /**
     * Idempotent. The warmup volume is not restored because the player is being released, and
     * listeners are cleared so no callback fires afterwards.
     */
    fun release() {
        if (released) return
        released = true
        cancelClipStartWarmup(restoreVolume = false)
        cancelSentenceEndGuard()
        cancelNightVolumeDecay()
        mainHandler.removeCallbacks(ticker)
        mainHandler.removeCallbacks(processPlayerEventsRunnable)
        playbackRequested = false
        listeners.clear()
        player.release()
    }

    private fun schedulePlayerEvents() {
        // Repeated events before the pending pass runs are folded into that one pass.
        if (released || playerEventsScheduled) return
        playerEventsScheduled = true
        mainHandler.post(processPlayerEventsRunnable)
    }

    private fun processPlayerEvents() {
        // Skips passes that would run inside a window rebuild or inside another pass, since those
        // events describe a transient player state.
        if (released || updatingPlaybackWindow || processingPlayerEvents) return
        processingPlayerEvents = true
        try {
            val observedGeneration = playbackWindowGeneration
            if (player.playbackState == Player.STATE_ENDED) {
                when {
                    // An unclipped ENDED means the playlist finished with repeat off, so the play
                    // intent is dropped. A clip that ends during warmup finishes the warmup at
                    // once. Any other clip end is looped or stopped.
                    clippedSentence == null -> playbackRequested = false
                    clipStartWarmupVolume != null -> finishClipStartWarmup()
                    else -> onClippedSentenceEnded()
                }
            } else if (player.playbackState == Player.STATE_READY) {
                // Carries out a clip start that was deferred until the player became ready.
                if (playFromStartAfterReady && playbackRequested) {
                    playFromStartAfterReady = false
                    playClippedSentenceFromStart()
                }
                // The sentence-end guard is re-armed on each READY report while a stop is pending.
                if (stopAtSentenceEnd) {
                    scheduleSentenceEndGuard()
                }
                rememberUnclippedDuration()
            }
            // If anything above rebuilt the window, the remaining checks would act on stale state;
            // the rebuild's own events schedule a new pass.
            if (observedGeneration != playbackWindowGeneration) return
            // Automatic advance through the playlist can only happen when unclipped, and it moves
            // baseItemIndex to follow the player.
            if (clippedSentence == null && player.currentMediaItemIndex != lastObservedMediaItemIndex) {
                lastObservedMediaItemIndex = player.currentMediaItemIndex
                baseItemIndex = lastObservedMediaItemIndex
                unclippedDurationMs = -1L
                lastSentenceIndex = null
                listeners.forEach { it.onMediaChanged(currentTrainingItem()) }
            }
            notifySentenceIfChanged()
            notifySnapshot()
        } finally {
            processingPlayerEvents = false
        }
    }

    private fun notifySnapshot() {
        if (released) return
        val snapshot = snapshot()
        listeners.forEach { it.onPlaybackSnapshot(snapshot) }
    }

    private fun notifySentenceIfChanged(force: Boolean = false) {
        val current = currentSentence()
        val index = current?.index
        // Updating lastSentenceIndex here also moves the anchor used by bounded sentence mode.
        if (force || index != lastSentenceIndex) {
            lastSentenceIndex = index
            listeners.forEach { it.onSentenceChanged(current) }
        }
    }

    /**
     * Decides between a one-sentence clip and the full playlist. When the right clip is already
     * installed, only the repeat mode is re-applied.
     */
    private fun syncPlaybackWindow(positionMs: Long = playbackPositionMs()) {
        if (released || updatingPlaybackWindow) return
        val item = currentTrainingItem()
        val sentence = sentenceForWindow(item)
        if (sentence != null && item != null) {
            val currentClip = clippedSentence
            if (
                currentClip != null &&
                currentClip.index == sentence.index &&
                currentClip.startMs == sentence.startMs &&
                currentClip.endMs == sentence.endMs
            ) {
                applySentenceRepeatMode()
                return
            }
            installSentenceClip(
                item = item,
                sentence = sentence,
                startPositionMs = (positionMs - sentence.startMs).coerceAtLeast(0L),
            )
        } else {
            restoreUnclipped(positionMs)
        }
    }

    /**
     * Returns null, meaning unclipped, when sentence mode is off or there are no sentences. A
     * pending stop forces its target sentence, even in continuous mode. Otherwise continuous
     * playback stays unclipped, and bounded mode uses the anchor or the sentence under the
     * position.
     */
    private fun sentenceForWindow(item: TrainingMediaItem?): SentenceBoundary? {
        if (item == null || !config.sentenceMode || item.sentences.isEmpty()) return null
        if (stopAtSentenceEnd) {
            return stopAtSentenceEndIndex?.let { item.sentences.getOrNull(it) }
        }
        if (config.continuousPlayback) return null
        val index = lastSentenceIndex ?: item.sentenceAt(playbackPositionMs())?.index
        return index?.let { item.sentences.getOrNull(it) }
    }

    private fun installSentenceClip(
        item: TrainingMediaItem,
        sentence: SentenceBoundary,
        startPositionMs: Long,
    ) {
        if (released) return
        // Must run while still unclipped, because rememberUnclippedDuration returns early once
        // clippedSentence is set.
        rememberUnclippedDuration()
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        playbackWindowGeneration++
        playbackFailure = null
        // Keeps the start inside the clip: for a 4000 ms sentence, a start of 5000 becomes 4000.
        val safeStartPositionMs = startPositionMs.coerceIn(
            0L,
            (sentence.endMs - sentence.startMs).coerceAtLeast(0L),
        )
        // The intent is captured before the window changes, and playback is started only after the
        // guarded section.
        val shouldPlay = playbackRequested
        // A start of 100 ms uses the warmup, while a start of 500 ms plays directly.
        clipStartNeedsWarmup = safeStartPositionMs <= CLIP_START_WARMUP_POSITION_MS
        updatingPlaybackWindow = true
        try {
            clippedSentence = sentence
            lastSentenceIndex = sentence.index
            player.setMediaItem(item.toMedia3Item(sentence.startMs, sentence.endMs), safeStartPositionMs)
            player.prepare()
            // The clip is left paused with repeat OFF, so its end produces STATE_ENDED, which
            // processPlayerEvents turns into a loop or a stop.
            player.playWhenReady = false
            applySentenceRepeatMode()
        } finally {
            updatingPlaybackWindow = false
        }
        if (shouldPlay) {
            if (clipStartNeedsWarmup) {
                playClippedSentenceFromStart()
            } else {
                player.playWhenReady = true
                player.play()
            }
        }
    }

    private fun restoreUnclipped(positionMs: Long) {
        if (released || mediaItems.isEmpty()) return
        // An unclipped player with as many items as mediaItems is taken to already hold the full
        // playlist, so only the loop mode is re-applied.
        if (clippedSentence == null && player.mediaItemCount == mediaItems.size) {
            applyLoopMode()
            return
        }
        val shouldPlay = playbackRequested
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        playbackWindowGeneration++
        playbackFailure = null
        updatingPlaybackWindow = true
        try {
            clippedSentence = null
            clipStartNeedsWarmup = false
            // Rebuilds the full playlist at baseItemIndex, with the absolute position now valid as
            // is.
            player.setMediaItems(
                mediaItems.map { it.toMedia3Item() },
                baseItemIndex.coerceIn(mediaItems.indices),
                positionMs.coerceAtLeast(0L),
            )
            player.prepare()
            player.playWhenReady = shouldPlay
            applyLoopMode()
        } finally {
            updatingPlaybackWindow = false
        }
    }

    private fun seekInCurrentWindow(positionMs: Long) {
        val sentence = clippedSentence
        if (sentence == null) {
            player.seekTo(positionMs.coerceAtLeast(0L))
        } else {
            val relativeDuration = (sentence.endMs - sentence.startMs).coerceAtLeast(0L)
            // Clip-relative seek clamped to the clip: with clip 10000–14000, a target of 15000
            // seeks to 4000 and 9000 seeks to 0.
            player.seekTo((positionMs - sentence.startMs).coerceIn(0L, relativeDuration))
        }
    }

    /**
     * Since clips play with repeat OFF, looping a sentence is done here by seeking back to 0 after
     * ENDED.
     */
    private fun onClippedSentenceEnded() {
        if (!playbackRequested) return
        val sentence = clippedSentence ?: return
        if (stopAtSentenceEnd && stopAtSentenceEndIndex == sentence.index) {
            handleStopAtSentenceEnd(sentence)
            return
        }
        // A loop restarts the clip audibly, without going through the warmup.
        clipStartNeedsWarmup = false
        player.seekTo(0L)
        if (player.playbackState == Player.STATE_ENDED) {
            player.prepare()
        }
        if (!config.continuousPlayback) {
            player.play()
        }
        lastSentenceIndex = sentence.index
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    private fun enforceStopAtSentenceEnd() {
        if (!stopAtSentenceEnd) return
        val targetIndex = stopAtSentenceEndIndex ?: return
        val sentence = currentTrainingItem()?.sentences?.getOrNull(targetIndex) ?: return
        if (playbackPositionMs() >= sentence.endMs) {
            handleStopAtSentenceEnd(sentence)
        }
    }

    /**
     * Both the player message and the ticker poll can reach this method. The check makes only the
     * first caller act on a still-pending stop for this sentence.
     */
    private fun handleStopAtSentenceEnd(sentence: SentenceBoundary) {
        if (!stopAtSentenceEnd || stopAtSentenceEndIndex != sentence.index) {
            return
        }
        cancelSentenceEndGuard()
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        playbackRequested = false
        player.pause()
        // Leaves the player paused at the sentence start, at 0 inside a clip or at startMs on the
        // full item.
        if (clippedSentence?.index == sentence.index) {
            player.seekTo(0L)
            if (player.playbackState == Player.STATE_ENDED) {
                player.prepare()
            }
        } else {
            seekInCurrentWindow(sentence.startMs)
        }
        applySentenceRepeatMode()
        lastSentenceIndex = sentence.index
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    private fun scheduleSentenceEndGuard() {
        val targetIndex = stopAtSentenceEndIndex ?: return
        val sentence = currentTrainingItem()?.sentences?.getOrNull(targetIndex) ?: return
        cancelSentenceEndGuard()
        val inCurrentWindow = clippedSentence?.index == sentence.index
        // Inside a clip the message targets 1 ms before its end, so 10000–14000 gives 3999 and the
        // message fires before the clip reaches ENDED. Unclipped, it targets the absolute sentence
        // end.
        val windowEndPositionMs = if (inCurrentWindow) {
            (sentence.endMs - sentence.startMs - 1L).coerceAtLeast(0L)
        } else {
            sentence.endMs
        }
        // Captured now and compared when the message is delivered, so a message from an older
        // window or guard does nothing.
        val expectedWindowGeneration = playbackWindowGeneration
        val expectedSentenceGeneration = sentenceEndGeneration
        // 播放到句尾位置时由播放器投递消息到主线程，在当前句结尾停下。
        sentenceEndMessage = player.createMessage { _, _ ->
            if (
                released ||
                expectedWindowGeneration != playbackWindowGeneration ||
                expectedSentenceGeneration != sentenceEndGeneration ||
                stopAtSentenceEnd.not() ||
                stopAtSentenceEndIndex != sentence.index
            ) {
                return@createMessage
            }
            handleStopAtSentenceEnd(sentence)
        }
            .setLooper(mainHandler.looper)
            .setPosition(windowEndPositionMs)
            .setDeleteAfterDelivery(true)
            .send()
    }

    private fun cancelSentenceEndGuard() {
        // The generation bump covers a message already handed to the main looper that cancel() can
        // no longer stop.
        sentenceEndGeneration++
        sentenceEndMessage?.cancel()
        sentenceEndMessage = null
    }

    /**
     * Loads the full playlist at the chosen item, or the item's first sentence as a clip when
     * bounded. A clip holds a single item, and a later restoreUnclipped rebuilds the full playlist.
     */
    private fun switchBaseItem(targetIndex: Int) {
        if (released || targetIndex !in mediaItems.indices) return
        playbackWindowGeneration++
        playbackFailure = null
        baseItemIndex = targetIndex
        lastObservedMediaItemIndex = baseItemIndex
        lastSentenceIndex = null
        stopAtSentenceEnd = false
        stopAtSentenceEndIndex = null
        cancelClipStartWarmup(restoreVolume = true)
        cancelSentenceEndGuard()
        clippedSentence = null
        unclippedDurationMs = -1L
        val item = mediaItems[baseItemIndex]
        val firstSentence = item.sentences.firstOrNull()
        if (shouldBoundCurrentSentence() && firstSentence != null) {
            lastSentenceIndex = firstSentence.index
            installSentenceClip(item, firstSentence, startPositionMs = 0L)
        } else {
            player.setMediaItems(mediaItems.map { it.toMedia3Item() }, baseItemIndex, 0L)
            player.prepare()
            player.playWhenReady = playbackRequested
            applyLoopMode()
        }
        listeners.forEach { it.onMediaChanged(item) }
        notifySentenceIfChanged(force = true)
        notifySnapshot()
    }

    /**
     * Maps a clip-relative player position to the full item's timeline: with clip 10000–14000,
     * player 2500 gives 12500, and anything past 4000 gives 14000.
     */
    private fun playbackPositionMs(): Long {
        val sentence = clippedSentence
        if (sentence == null) return player.currentPosition.coerceAtLeast(0L)
        val relativeDuration = (sentence.endMs - sentence.startMs).coerceAtLeast(0L)
        return sentence.startMs + player.currentPosition.coerceIn(0L, relativeDuration)
    }

    /**
     * Same mapping as playbackPositionMs, applied to the buffered position.
     */
    private fun playbackBufferedPositionMs(): Long {
        val sentence = clippedSentence
        if (sentence == null) return player.bufferedPosition.coerceAtLeast(0L)
        val relativeDuration = (sentence.endMs - sentence.startMs).coerceAtLeast(0L)
        return sentence.startMs + player.bufferedPosition.coerceIn(0L, relativeDuration)
    }

    /**
     * Playback is bounded to one sentence in sentence mode when continuous playback is off, or
     * when a play-and-stop request is pending.
     */
    private fun shouldBoundCurrentSentence(): Boolean =
        config.sentenceMode && (config.continuousPlayback.not() || stopAtSentenceEnd)

    private fun lockSentenceAt(positionMs: Long) {
        if (shouldBoundCurrentSentence()) {
            val item = currentTrainingItem() ?: return
            // Sets the anchor to null when the position falls outside every sentence, which leaves
            // the window to fall back to the position.
            lastSentenceIndex = item.sentenceAt(positionMs)?.index
        }
    }

    /**
     * Fallback chain: a valid stored anchor, then the installed clip, then the sentence under the
     * position.
     */
    private fun anchoredSentenceIndex(item: TrainingMediaItem): Int? =
        lastSentenceIndex?.takeIf { it in item.sentences.indices }
            ?: clippedSentence?.index
            ?: item.sentenceAt(playbackPositionMs())?.index

    private fun TrainingMediaItem.sentenceAt(positionMs: Long): SentenceBoundary? =
        sentences.sentenceAt(positionMs)

    private fun rememberUnclippedDuration() {
        if (clippedSentence != null) return
        val currentPlayerItem = player.currentMediaItem
        // Records the duration only when the player is on the controller's current item,
        // unclipped; C.TIME_END_OF_SOURCE is the clipping end of an unclipped MediaItem.
        if (currentPlayerItem?.mediaId != currentTrainingItem()?.id) return
        val endPositionMs = currentPlayerItem
            ?.clippingConfiguration
            ?.endPositionMs
        if (endPositionMs == C.TIME_END_OF_SOURCE) {
            player.duration.takeIf { it > 0L }?.let { unclippedDurationMs = it }
        }
    }

    private fun applyLoopMode() {
        // Maps the SDK loop mode onto the player's repeat modes one to one.
        player.repeatMode = when (loopMode) {
            LoopMode.OFF -> Player.REPEAT_MODE_OFF
            LoopMode.ONE -> Player.REPEAT_MODE_ONE
            LoopMode.ALL -> Player.REPEAT_MODE_ALL
        }
    }

    private fun applySentenceRepeatMode() {
        if (clippedSentence == null) {
            applyLoopMode()
        } else {
            player.repeatMode = Player.REPEAT_MODE_OFF
        }
    }

    private fun TrainingMediaItem.toMedia3Item(
        startClippingMs: Long = 0L,
        endClippingMs: Long? = null,
    ): MediaItem {
        val builder = MediaItem.Builder()
            .setMediaId(id)
            .setUri(uri)

        mimeType?.let { builder.setMimeType(it) }
        customCacheKey?.let { builder.setCustomCacheKey(it) }
        // Clipping is added only when an end is given, and setStartsAtKeyFrame(false) lets the
        // clip start exactly at the sentence start.
        endClippingMs?.let {
            builder.setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(startClippingMs.coerceAtLeast(0L))
                    .setEndPositionMs(it.coerceAtLeast(0L))
                    .setStartsAtKeyFrame(false)
                    .build(),
            )
        }
        // The subtitle track, when present, is flagged as the default selection.
        subtitleUri?.let { subtitleUri ->
            builder.setSubtitleConfigurations(
                listOf(
                    MediaItem.SubtitleConfiguration.Builder(subtitleUri)
                        .setMimeType(subtitleMimeType)
                        .setLanguage(subtitleLanguage)
                        .setSelectionFlags(C.SELECTION_FLAG_DEFAULT)
                        .build(),
                ),
            )
        }
        return builder.build()
    }

    /**
     * Any state not listed, including Player.STATE_IDLE, maps to IDLE.
     */
    private fun Int.toOralTrainerState(): OralTrainerPlaybackState = when (this) {
        Player.STATE_BUFFERING -> OralTrainerPlaybackState.BUFFERING
        Player.STATE_READY -> OralTrainerPlaybackState.READY
        Player.STATE_ENDED -> OralTrainerPlaybackState.ENDED
        else -> OralTrainerPlaybackState.IDLE
    }

    /**
     * The callback fires synchronously on the calling thread before the no-op cancellable is
     * returned.
     */
    private fun unsupported(callback: ImitationAssessmentCallback, message: String): CancellableAssessment {
        callback.onError(IllegalStateException(message))
        return CancellableAssessment {}
    }

    private fun isCurrentClip(sentence: SentenceBoundary): Boolean {
        val currentClip = clippedSentence ?: return false
        return currentClip.index == sentence.index &&
            currentClip.startMs == sentence.startMs &&
            currentClip.endMs == sentence.endMs
    }

    /**
     * Warmup applies to a fresh clip, or whenever the clip position is at or within 120 ms of its
     * start.
     */
    private fun shouldWarmClipStart(): Boolean {
        if (clippedSentence == null) return false
        if (clipStartNeedsWarmup) return true
        return player.currentPosition <= CLIP_START_WARMUP_POSITION_MS
    }

    /**
     * The warmup is started only once the player is READY. From idle or ended the player is
     * prepared first, and while buffering the start is deferred through playFromStartAfterReady.
     */
    private fun playClippedSentenceFromStart() {
        if (released || playbackRequested.not() || clippedSentence == null) return
        if (
            player.playbackState == Player.STATE_IDLE ||
            player.playbackState == Player.STATE_ENDED
        ) {
            playFromStartAfterReady = true
            player.playWhenReady = false
            player.prepare()
            return
        }
        if (player.playbackState == Player.STATE_BUFFERING) {
            playFromStartAfterReady = true
            player.playWhenReady = false
            return
        }
        startClipStartWarmup()
    }

    /**
     * Plays the clip muted for CLIP_START_WARMUP_MS, then finishClipStartWarmup seeks back to 0
     * and unmutes, so the audible pass starts after output is already running.
     */
    private fun startClipStartWarmup() {
        if (released || playbackRequested.not() || clippedSentence == null) return
        mainHandler.removeCallbacks(finishClipStartWarmupRunnable)
        // A repeated call keeps the first saved volume, so the muted 0 is never saved as the
        // volume to restore.
        if (clipStartWarmupVolume == null) {
            clipStartWarmupVolume = volume
        }
        player.volume = 0f
        player.seekTo(0L)
        // If the seek lands an ended player, it is re-prepared and the start resumes after READY.
        if (player.playbackState == Player.STATE_ENDED) {
            playFromStartAfterReady = true
            player.prepare()
            return
        }
        player.playWhenReady = true
        player.play()
        mainHandler.postDelayed(finishClipStartWarmupRunnable, CLIP_START_WARMUP_MS)
    }

    private fun finishClipStartWarmup() {
        if (released || playbackRequested.not() || clippedSentence == null) return
        val targetVolume = clipStartWarmupVolume ?: return
        clipStartWarmupVolume = null
        clipStartNeedsWarmup = false
        mainHandler.removeCallbacks(finishClipStartWarmupRunnable)
        player.seekTo(0L)
        if (player.playbackState == Player.STATE_ENDED) {
            player.prepare()
        }
        // Restores the saved volume unless a temporary mute began during the warmup.
        player.volume = if (audioTemporarilyMuted) 0f else targetVolume
        player.playWhenReady = true
        player.play()
        // The seek back to 0 moves the clip position, so the pending stop guard is scheduled
        // again.
        if (stopAtSentenceEnd) {
            scheduleSentenceEndGuard()
        }
    }

    private fun cancelClipStartWarmup(restoreVolume: Boolean) {
        playFromStartAfterReady = false
        mainHandler.removeCallbacks(finishClipStartWarmupRunnable)
        // Returns early when no warmup is active; only a deferred start or a pending finish is
        // cleared in that case.
        val targetVolume = clipStartWarmupVolume ?: return
        clipStartWarmupVolume = null
        if (restoreVolume) {
            player.volume = if (audioTemporarilyMuted) 0f else targetVolume
        }
    }

    internal fun applyNightVolumeDecayForTesting() = applyNightVolumeDecay()

    /** 当前是否处于夜间静默降音时段（21:00-07:00，本地时间） */
    internal fun isNightRestPeriod(): Boolean {
        // The hour comes from nightClock, so the local time zone of that clock decides the window.
        val hour = LocalTime.now(nightClock).hour
        return hour >= NIGHT_REST_START_HOUR || hour < NIGHT_REST_END_HOUR
    }

    /**
     * 按单调时钟（SystemClock）累加夜间实际播放时长，每累计满 5 分钟降音一档。
     * 非夜间时段清零累计与锚点；暂停或静音时只清除锚点，已累计时长保留，恢复播放后续接。
     */
    private fun refreshNightVolumeDecay() {
        if (released) return
        if (!isNightRestPeriod()) {
            // 非夜间时段：清零累计与锚点
            cancelNightVolumeDecay()
            nightVolumePlayedMs = 0L
            return
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not distort the accumulated time.
        val now = SystemClock.elapsedRealtime()
        val prev = nightVolumeLastPlayingAtMs
        // Only audible playback the user asked for counts; a tick that sees anything else drops
        // the anchor.
        val playing = playbackRequested && player.isPlaying && !audioTemporarilyMuted
        nightVolumeLastPlayingAtMs = if (playing) now else null
        if (playing && prev != null) {
            nightVolumePlayedMs += (now - prev).coerceAtLeast(0L)
            // Long gaps can cross several intervals: 650,000 ms accumulated applies two steps and
            // leaves 50,000. The loop stops early if a step pauses playback.
            while (nightVolumePlayedMs >= NIGHT_VOLUME_DECAY_INTERVAL_MS && playbackRequested) {
                nightVolumePlayedMs -= NIGHT_VOLUME_DECAY_INTERVAL_MS
                applyNightVolumeDecay()
            }
        }
    }

    /** 清除播放锚点，已累计时长保留 */
    private fun cancelNightVolumeDecay() {
        nightVolumeLastPlayingAtMs = null
    }

    /** 夜间单次降音一档；降至 0 时暂停播放并保持 0 音量。 */
    private fun applyNightVolumeDecay() {
        // Repeats the accumulation preconditions, since the testing hook calls this method
        // directly.
        if (released || !isNightRestPeriod() || !playbackRequested || !player.isPlaying || audioTemporarilyMuted) {
            return
        }
        val currentVolume = volume
        // The threshold sits just above one step, so that a volume near 0.05 goes to 0 rather than
        // leaving a tiny float remainder.
        val decayedVolume = if (currentVolume <= 0.05001f) {
            0f
        } else {
            currentVolume - NIGHT_VOLUME_STEP
        }
        if (decayedVolume > 0f) {
            setVolume(decayedVolume)
            return
        }
        // pause() restores the warmup volume. Clearing it afterwards lets setVolume(0f) write 0 to
        // both the player and volumeBeforeMute.
        pause()
        clipStartWarmupVolume = null
        setVolume(0f)
    }

    private companion object {
        /**
         * Tolerances around sentence starts used by previous and next sentence navigation.
         */
        const val PREVIOUS_SENTENCE_TOLERANCE_MS = 250L
        const val NEXT_SENTENCE_TOLERANCE_MS = 150L
        /**
         * Length of the muted warmup at a clip start.
         */
        const val CLIP_START_WARMUP_MS = 180L
        const val IDLE_POLL_MS = 250L
        // 夜间每累计播放 5 分钟降音一档
        const val NIGHT_VOLUME_DECAY_INTERVAL_MS = 5 * 60_000L
        const val NIGHT_VOLUME_STEP = 0.05f
        /**
         * Clip positions at or below this count as "at the start" for the warmup decision.
         */
        const val CLIP_START_WARMUP_POSITION_MS = 120L
        // 夜间静默降音时段（21:00-07:00，本地时间）
        const val NIGHT_REST_START_HOUR = 21
        const val NIGHT_REST_END_HOUR = 7
    }
}
