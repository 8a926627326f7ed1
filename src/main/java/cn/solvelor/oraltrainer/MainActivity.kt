/*
 * Hosts the whole training app: onCreate builds the SDK, local stores, network APIs and screen
 * controllers, then shows either the login flow or the module screen depending on whether a
 * session is stored. User input reaches the activity through the SampleScreenActions object and
 * becomes controller, store or sync calls. Player events come back through an OralTrainerListener
 * and repaint the current bindings. screenState is the shared mutable state that this class, the
 * screen factory, the catalog controller and the test session all read and write. Every
 * collaborator must exist before setRootView first runs, because rendering calls into all of them.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.view.WindowCompat
import cn.solvelor.oraltrainer.sdk.AuthSession
import cn.solvelor.oraltrainer.sdk.CancellableRequest
import cn.solvelor.oraltrainer.sdk.GestureEvent
import cn.solvelor.oraltrainer.sdk.GestureKind
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import cn.solvelor.oraltrainer.sdk.OralTrainerListener
import cn.solvelor.oraltrainer.sdk.OralTrainerSdk
import cn.solvelor.oraltrainer.sdk.PlaybackSnapshot
import cn.solvelor.oraltrainer.sdk.SentenceBoundary
import cn.solvelor.oraltrainer.sdk.TrainingMediaItem
import cn.solvelor.oraltrainer.sdk.TrainingVideoSummary
import android.widget.Toast
import kotlin.math.round

/**
 * Content views are rebuilt often (login, module switch, configuration change). Any code that
 * touches player or test views checks the hasPlayerChrome or hasTestChrome flags in bindings
 * first, because those views exist only in some layouts.
 */
class MainActivity : Activity() {
    private lateinit var sdk: OralTrainerSdk
    private lateinit var controller: OralTrainerController
    /**
     * Holds the views of whichever content view is current; it is shared with the screen factory
     * and exposed to the test session through testHost.
     */
    private val bindings = SampleBindings()
    /**
     * Created with the activity and handed to the screen factory, catalog controller and test
     * session, so all of them see the same module, course and translation flags.
     */
    private val screenState = TrainingScreenState()
    private val dubbingState = DubbingState()
    private val assessmentState = AssessmentState()
    private lateinit var appUpdates: AppUpdateController
    private lateinit var attemptRecorder: AttemptRecorder
    private lateinit var dubbingMerger: DubbingMerger
    private lateinit var dubbingPlaybackController: DubbingPlayback
    private lateinit var dubbingHistoryStore: DubbingHistoryStore
    private lateinit var dubbingShareApi: DubbingShareApi
    private lateinit var authSessionStore: AuthSessionStore
    private lateinit var authCoordinator: AuthCoordinator

    // Logs out only if the expired token is still the one in use.
    private val onSessionExpired: (String) -> Unit = { expiredToken ->
        runOnUiThread {
            // The posted block can run after the activity is gone; the check keeps it from reading
            // stores or rebuilding views on a destroyed activity.
            if (!isDestroyed) {
                val currentSession = authSessionStore.session
                if (currentSession?.token == expiredToken) {
                    logout("登录信息已过期，请重新登录")
                }
            }
        }
    }
    private lateinit var catalogController: CourseCatalogController
    private lateinit var testSession: TestSessionController
    /**
     * Set between onSeekStart and onSeekStop. While it is true, applyPlaybackSnapshot leaves the
     * time text and progress bar alone, so incoming snapshots do not move the thumb under the
     * user's finger.
     */
    private var progressBarDragging = false
    private lateinit var explanationApi: SentenceExplanationApi
    private lateinit var explanationOverlay: SentenceExplanationOverlay
    private lateinit var translationApi: SubtitleTranslationApi
    private lateinit var sentenceFavoriteStore: SentenceFavoriteStore
    private lateinit var vocabularyStore: VocabularyStore
    /**
     * At most one translation runs at a time: ensureChineseTranslations cancels this before
     * issuing a new one, and toggling translations off cancels it too.
     */
    private var translationRequest: CancellableTranslationRequest? = null
    /**
     * Mirrors the last volume written to the "playback" preferences, so snapshots trigger a write
     * only when the volume actually differs.
     */
    private var savedAppVolume: Float = 1f
    private lateinit var personalDataSync: PersonalDataSync
    private lateinit var screenFactory: SampleScreenFactory
    private lateinit var controllerListener: OralTrainerListener
    /**
     * Holds the in-flight user lookup from onResume so that a new resume, logout or destroy can
     * cancel it.
     */
    private var sessionValidationRequest: CancellableRequest? = null
    /**
     * The service is never started or stopped directly; startTrainingPlaybackService and
     * stopTrainingPlaybackService call update(shouldRun), and onPause/onResume call setForeground. A
     * rejected start is only logged here.
     */
    private val playbackServiceConnection = TrainingPlaybackServiceConnection(
        start = { TrainingPlaybackService.start(this) },
        stop = { TrainingPlaybackService.stop(this) },
        onStartFailure = { error ->
            Log.e(
                "TrainingPlayback",
                "Foreground playback service start was rejected",
                error,
            )
        },
    )

    /**
     * Registered in onStart and unregistered in onStop, so screen-off is seen only while the
     * activity is visible. It is forwarded only when the TEST module is active.
     */
    private val screenActionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (
                intent?.action == Intent.ACTION_SCREEN_OFF &&
                screenState.activeModule == Module.TEST
            ) {
                testSession.onScreenOff()
            }
        }
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The theme has to be resolved and set before super.onCreate, so the window is created
        // with the right style.
        SampleTheme.configure(this)
        setTheme(SampleTheme.styleResource)
        super.onCreate(savedInstanceState)
        attemptRecorder = AttemptRecorder(this)
        dubbingMerger = DubbingMerger(cacheDir)
        dubbingPlaybackController = DubbingPlayback(this)
        dubbingHistoryStore = DubbingHistoryStore(this)
        configureWindow()
        appUpdates = AppUpdateController(this, baseUrl = BackendSetting.resolve("https://trainer-backend.example"))
        authSessionStore = AuthSessionStore(this)
        // The stored token is null when nobody is logged in; the SDK is built with it either way.
        val sdkComponents = SdkModule.create(this, authSessionStore.session?.token)
        sdk = sdkComponents.sdk
        controller = sdkComponents.controller
        val playbackPrefs = getSharedPreferences("playback", MODE_PRIVATE)
        // Any stored value is sanitised before use. For example, 1.5 becomes 1.0, -0.2 becomes
        // 0.0, and NaN or infinity fall back to 1.0 because takeIf yields null.
        savedAppVolume = playbackPrefs.getFloat("app_volume", 1f).takeIf { it.isFinite() }?.coerceIn(0f, 1f) ?: 1f
        controller.setVolume(savedAppVolume)
        // onDestroy clears this hook only if it still holds this exact lambda, compared by
        // identity.
        sdk.config.onSessionExpired = onSessionExpired
        dubbingShareApi = DubbingShareApi(sdk.config)
        authCoordinator = AuthCoordinator(
            activity = this,
            userApi = sdk.userApi,
            onAuthenticated = this::saveAuthSession,
            onChooseAppearance = this::showAppearancePicker,
        )
        explanationApi = SentenceExplanationApi(
            context = this,
            baseUrl = BackendSetting.resolve("https://trainer-backend.example"),
            sdkConfig = sdk.config,
            tokenProvider = { authSessionStore.session?.token.orEmpty() },
        )
        explanationOverlay = SentenceExplanationOverlay(this, explanationApi)
        translationApi = SubtitleTranslationApi(
            context = this,
            baseUrl = BackendSetting.resolve("https://trainer-backend.example"),
            sdkConfig = sdk.config,
            tokenProvider = { authSessionStore.session?.token.orEmpty() },
        )
        sentenceFavoriteStore = SentenceFavoriteStore(this)
        vocabularyStore = VocabularyStore(this)
        personalDataSync = PersonalDataSync(
            context = this,
            userApi = sdk.userApi,
            favoriteStore = sentenceFavoriteStore,
            vocabularyStore = vocabularyStore,
        )
        // The screen factory gets the action object built by screenActions(), which is the only
        // path from views back into this activity.
        screenFactory = SampleScreenFactory(this, bindings, screenState, controller, screenActions())
        catalogController = CourseCatalogController(
            sdk = sdk,
            controller = controller,
            screenState = screenState,
            tokenProvider = { authSessionStore.session?.token.orEmpty() },
            host = catalogHost(),
        )
        testSession = TestSessionController(
            context = this,
            controller = controller,
            state = screenState,
            attempts = attemptRecorder,
            dubbingState = dubbingState,
            dubbingMerger = dubbingMerger,
            dubbingShareApi = dubbingShareApi,
            dubbingPlayback = dubbingPlaybackController,
            assessmentState = assessmentState,
            dubbingHistoryStore = dubbingHistoryStore,
            userApi = sdk.userApi,
            currentToken = { authSessionStore.session?.token.orEmpty() },
            host = testHost(),
        )
        // The listener is added last because its callbacks use testSession, screenFactory and the
        // translation API, which must already be initialised.
        controllerListener = createControllerListener()
        controller.addListener(controllerListener)
        setRootView()
        // When logged out, setRootView has already shown the auth view and nothing else loads. A
        // stored session starts the catalog load and the personal-data sync right away.
        if (isLoggedIn()) {
            catalogController.loadCatalog()
            refreshCurrentUi()
            syncPersonalData()
        }
    }

    // In landscape, back returns to portrait instead of leaving the screen.
    @Deprecated("Deprecated in Java")
    public override fun onBackPressed() {
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Any configuration change rebuilds the views. The theme style is re-applied only when the
     * dark or light appearance actually flipped, and the overlay and update dialogs are told to
     * restyle then too.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val wasDark = SampleTheme.isDark()
        SampleTheme.configure(this)
        if (wasDark != SampleTheme.isDark()) {
            setTheme(SampleTheme.styleResource)
            theme.applyStyle(SampleTheme.styleResource, true)
            explanationOverlay.refreshTheme()
            appUpdates.refreshTheme()
        }
        configureWindow()
        // setRootView replaces the content view, so bindings now point at fresh views. Everything
        // below repaints them from screenState and the controller.
        setRootView()
        if (isLoggedIn()) {
            screenFactory.renderCatalog()
            refreshCurrentUi()
            if (screenState.activeModule == Module.TEST) {
                testSession.ensureHistoryForCurrentCourse()
                testSession.refreshTestUi()
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for RECORD_AUDIO_REQUEST_CODE are handled. The first grant result decides:
        // granted starts recording right away. Denied shows a status message, but only if the test
        // views exist.
        if (requestCode == TestSessionController.RECORD_AUDIO_REQUEST_CODE) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) {
                testSession.startRecording()
            } else if (bindings.hasTestChrome) {
                bindings.testStatusText.text = "需要麦克风权限才能录音评测"
            }
        }
    }

    /**
     * Passwords are hidden first so they are not visible in the task switcher snapshot. Active
     * dubbing is always stopped on pause. Otherwise the player is paused only outside TRAIN. In
     * TRAIN it is left running, and the service connection is only told the activity is in the
     * background.
     */
    override fun onPause() {
        authCoordinator.hidePasswords()
        playbackServiceConnection.setForeground(false)
        appUpdates.onPause()
        if (testSession.isDubbingActive()) {
            testSession.stopDubbingIfNeeded()
            testSession.refreshTestUi()
            if (bindings.hasPlayerChrome) {
                bindings.statusText.text = "已停止配音播放"
            }
        } else if (screenState.activeModule != Module.TRAIN) {
            controller.pause()
            stopTrainingPlaybackService()
        }
        super.onPause()
    }

    /**
     * Mirrors onPause: the foreground flag is restored, and the playback service is restarted only
     * if TRAIN is active and the player still wants to play.
     */
    override fun onResume() {
        super.onResume()
        playbackServiceConnection.setForeground(true)
        if (
            screenState.activeModule == Module.TRAIN &&
            controller.snapshot().playWhenReady
        ) {
            startTrainingPlaybackService()
        }
        appUpdates.onResume()
        // With no stored session, the resume ends here and no validation runs.
        val token = authSessionStore.session?.token ?: return
        // Only one validation may be in flight; a rapid pause and resume drops the earlier lookup.
        sessionValidationRequest?.cancel()
        sessionValidationRequest = sdk.userApi.currentUser(token) { userResult ->
            sessionValidationRequest = null
            // The result counts only if the activity is alive and the stored token is unchanged. A
            // logout or re-login during the request makes it stale. Failures are ignored at this
            // point.
            if (!isDestroyed && authSessionStore.session?.token == token) {
                userResult.onSuccess { user ->
                    authSessionStore.session = AuthSession(token = token, user = user)
                    syncPersonalData()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Screen-off broadcasts only need to reach the test session while the screen is shown, so
        // the receiver lives from start to stop.
        registerReceiver(screenActionReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun onStop() {
        unregisterReceiver(screenActionReceiver)
        super.onStop()
    }

    /**
     * Tears down in a fixed order: it unhooks the expiry callback and cancels pending requests
     * before the controller and APIs are released, so late callbacks have less to touch.
     */
    override fun onDestroy() {
        appUpdates.release()
        // Another component may have replaced the hook since onCreate; that one is left in place.
        if (sdk.config.onSessionExpired === onSessionExpired) {
            sdk.config.onSessionExpired = null
        }
        sessionValidationRequest?.cancel()
        authCoordinator.reset()
        testSession.release()
        personalDataSync.cancel()
        stopTrainingPlaybackService()
        controller.release()
        screenFactory.cancelVocabularyRequests()
        explanationOverlay.release()
        translationRequest?.cancel()
        translationApi.release()
        super.onDestroy()
    }

    /**
     * Bars take the theme background. Their icons are set to the light-bar style only when the
     * theme is not dark, so they keep contrast with the bar colour.
     */
    private fun configureWindow() {
        window.statusBarColor = SampleTheme.background
        window.navigationBarColor = SampleTheme.background
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !SampleTheme.isDark()
            isAppearanceLightNavigationBars = !SampleTheme.isDark()
        }
    }

    /**
     * Picks the root view from login state alone. A fresh content view is empty, so the catalog,
     * the active module's player UI, the MINE data (with an empty token if the session vanished)
     * and the TEST UI are repainted right after.
     */
    private fun setRootView() {
        setContentView(
            if (isLoggedIn()) {
                screenFactory.createContentView()
            } else {
                authCoordinator.createView()
            },
        )
        if (isLoggedIn()) {
            screenFactory.renderCatalog()
            refreshCurrentUi()
            if (screenState.activeModule == Module.MINE) {
                screenFactory.refreshMyContent(sdk.userApi, authSessionStore.session?.token.orEmpty())
            }
            if (screenState.activeModule == Module.TEST) {
                testSession.refreshTestUi()
            }
        }
    }

    /**
     * The current appearance is pre-selected by index. Picking the same entry just closes the
     * dialog. A different one is saved, the style is re-applied (forced over the current theme),
     * and window colours, dialogs and the whole root view are rebuilt.
     */
    internal fun showAppearancePicker() {
        val current = SampleTheme.appearance(this)
        val choices = SampleTheme.Appearance.values()
        AlertDialog.Builder(this)
            .setTitle("主题风格")
            .setSingleChoiceItems(choices.map { it.label }.toTypedArray(), choices.indexOf(current)) { dialog, index ->
                dialog.dismiss()
                val selected = choices[index]
                if (selected != current) {
                    SampleTheme.saveAppearance(this, selected)
                    SampleTheme.configure(this)
                    setTheme(SampleTheme.styleResource)
                    theme.applyStyle(SampleTheme.styleResource, true)
                    configureWindow()
                    explanationOverlay.refreshTheme()
                    appUpdates.refreshTheme()
                    setRootView()
                }
            }
            .setNegativeButton("取消", null)
            .show()
    }

    private fun isLoggedIn(): Boolean = authSessionStore.isLoggedIn

    /**
     * Does nothing without a session. The completion uses the session captured here, so MINE
     * refreshes with the token that was synced, not a newer one.
     */
    private fun syncPersonalData() {
        val session = authSessionStore.session ?: return
        personalDataSync.syncAll(session) {
            if (screenState.activeModule == Module.MINE) {
                screenFactory.refreshMyContent(sdk.userApi, session.token)
            }
            refreshCurrentUi()
        }
    }

    /**
     * The session is stored before setRootView, because isLoggedIn decides which root view is
     * built. The SDK config gets the token, so later SDK requests carry it. The app then always
     * lands on COURSE.
     */
    internal fun saveAuthSession(session: AuthSession) {
        authSessionStore.session = session
        sdk.config.userToken = session.token
        screenState.activeModule = Module.COURSE
        setRootView()
        catalogController.loadCatalog()
        syncPersonalData()
    }

    /**
     * Clears the session first, so the final setRootView builds the auth view. It then cancels
     * every outstanding request and sync so their callbacks cannot repaint a logged-out screen. It
     * also resets the test, course and translation state, pauses and unmutes the player, and
     * forces portrait.
     */
    private fun logout(message: String = "") {
        authSessionStore.session = null
        sdk.config.userToken = null
        sessionValidationRequest?.cancel()
        sessionValidationRequest = null
        translationRequest?.cancel()
        translationRequest = null
        explanationOverlay.close()
        screenFactory.cancelVocabularyRequests()
        personalDataSync.cancel()
        testSession.resetSession()
        authCoordinator.reset(message)
        screenState.clearCourse()
        // Translation error and loading flags are not part of clearCourse, so they are reset here;
        // otherwise the next login would start with a stale spinner or error.
        screenState.chineseTranslationLoading = false
        screenState.chineseTranslationError = ""
        controller.pause()
        controller.setAudioMuted(false)
        stopTrainingPlaybackService()
        screenState.activeModule = Module.COURSE
        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setRootView()
    }

    /**
     * Leaving TEST stops dubbing; leaving TRAIN pauses the player and its service. Continuous
     * playback is applied only in TRAIN. For example, with continuousPlaybackEnabled true,
     * switching to TEST sets the controller to false, and returning to TRAIN sets it back to true.
     */
    private fun switchModule(module: Module) {
        if (module != Module.TEST) {
            testSession.stopDubbingIfNeeded()
        }
        screenState.activeModule = module
        if (module != Module.TRAIN) {
            controller.pause()
            stopTrainingPlaybackService()
        }
        // COURSE and MINE reload user data; the MINE list is refreshed again once that load
        // completes.
        if (module == Module.COURSE || module == Module.MINE) {
            catalogController.loadUserData(module) {
                screenFactory.refreshMyContent(sdk.userApi, authSessionStore.session?.token.orEmpty())
            }
        }
        controller.setContinuousPlayback(
            if (screenState.activeModule == Module.TRAIN) {
                screenState.continuousPlaybackEnabled
            } else {
                false
            },
        )
        // Landscape subtitles always show in TRAIN; in other modules they follow the test subtitle
        // toggle.
        screenState.landscapeSubtitleVisible =
            screenState.activeModule == Module.TRAIN || screenState.testSubtitleVisible
        // Each switch builds a fresh content view for the new module, so the catalog and module UI
        // must be repainted after it.
        setContentView(screenFactory.createContentView())
        screenFactory.renderCatalog()
        refreshCurrentUi()
        if (screenState.activeModule == Module.TEST) {
            testSession.refreshTestUi()
        }
        if (screenState.activeModule == Module.MINE) {
            screenFactory.refreshMyContent(sdk.userApi, authSessionStore.session?.token.orEmpty())
        }
        if (screenState.activeModule == Module.READING) {
            screenFactory.scrollToReadingCurrentSentence()
        }
    }

    /**
     * READING shares the branch with TRAIN and TEST but takes its own path: it rebuilds the
     * sentence list instead of player views. TRAIN and TEST return early without player chrome,
     * and then the catalog status is not updated either.
     */
    private fun refreshCurrentUi() {
        when (screenState.activeModule) {
            Module.TRAIN,
            Module.TEST,
            Module.READING -> if (screenState.activeModule == Module.READING) {
                val item = controller.currentTrainingItem()
                // The count is stored before the sentence is painted, because applySentence
                // appends "/ count" only when it is above zero.
                screenState.currentSentenceCount = item?.sentences?.size ?: 0
                screenFactory.refreshReadingSentences()
                ensureChineseTranslations()
                screenFactory.setCatalogStatus(screenState.catalogStatus)
            } else {
                if (!bindings.hasPlayerChrome) return
                val item = controller.currentTrainingItem()
                bindings.lessonTitleText.text = item?.title ?: "未选择课程"
                screenState.currentSentenceCount = item?.sentences?.size ?: 0
                applyPlaybackSnapshot(controller.snapshot())
                applySentence(controller.currentSentence())
                ensureChineseTranslations()
                screenFactory.setCatalogStatus(screenState.catalogStatus)
            }
            else -> screenFactory.setCatalogStatus(screenState.catalogStatus)
        }
    }

    private fun createControllerListener() = object : OralTrainerListener {
        override fun onPlaybackSnapshot(snapshot: PlaybackSnapshot) {
            // Snapshots arrive often. Preferences are written only on a real change; for example,
            // 0.8 followed by 0.8 writes nothing.
            if (savedAppVolume != snapshot.volume) {
                savedAppVolume = snapshot.volume
                getSharedPreferences("playback", MODE_PRIVATE)
                    .edit().putFloat("app_volume", savedAppVolume).apply()
            }
            // Dubbing playback follows the same app volume as the training player.
            dubbingPlaybackController.setVolume(snapshot.volume)
            applyPlaybackSnapshot(snapshot)
        }

        override fun onMediaChanged(item: TrainingMediaItem?) {
            // Media events after logout are ignored, so a late load cannot repaint the auth
            // screen.
            if (!isLoggedIn()) return
            screenState.currentSentenceCount = item?.sentences?.size ?: 0
            if (bindings.hasPlayerChrome) {
                bindings.lessonTitleText.text = item?.title ?: "未选择课程"
            }
            ensureChineseTranslations()
            if (screenState.activeModule == Module.READING) {
                screenFactory.refreshReadingSentences()
            }
            // Test history is kept in step with the current course in every module; the test UI
            // itself is repainted only when TEST is shown.
            testSession.ensureHistoryForCurrentCourse()
            if (screenState.activeModule == Module.TEST) {
                testSession.refreshTestUi()
            }
        }

        override fun onSentenceChanged(sentence: SentenceBoundary?) {
            applySentence(sentence)
        }

        override fun onGesture(event: GestureEvent) {
            if (!bindings.hasPlayerChrome) return
            // The when covers every GestureKind, so adding a kind makes this fail to compile until
            // it gets a message.
            bindings.statusText.text = when (event.kind) {
                GestureKind.SINGLE_TAP -> "播放状态已切换"
                GestureKind.SWIPE_LEFT -> "已跳到上一句"
                GestureKind.SWIPE_RIGHT -> "已跳到下一句"
                GestureKind.LONG_PRESS_SPEED -> "变速播放中"
            }
        }

        override fun onPlayerError(error: Throwable) {
            if (!bindings.hasPlayerChrome) return
            bindings.statusText.text = "播放失败：${error.message.orEmpty()}"
        }
    }

    /**
     * Volume controls exist only in some layouts, hence the null-safe calls. Hiding them also ends
     * any volume drag, so the bar resumes following snapshots. For example, volume 0.456 sets the
     * bar to round(45.6) = 46.
     */
    private fun applyPlaybackSnapshot(snapshot: PlaybackSnapshot) {
        if (!bindings.hasPlayerChrome) return
        bindings.volumeControls?.visibility = if (snapshot.isNightVolumeEnabled) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (!snapshot.isNightVolumeEnabled) {
            bindings.volumeBarDragging = false
        }
        bindings.volumeText?.text = PlaybackFormat.volume(snapshot.volume)
        bindings.nightVolumeText?.text = PlaybackFormat.nightVolumeStatus(snapshot)
        if (!bindings.volumeBarDragging) {
            bindings.volumeBar?.progress = round(snapshot.volume * 100).toInt()
        }
        // The service starts only for TRAIN while playing and stops whenever playback is not
        // wanted. In other modules, a playing player leaves the service as it was.
        if (screenState.activeModule == Module.TRAIN && snapshot.playWhenReady) {
            startTrainingPlaybackService()
        } else if (!snapshot.playWhenReady) {
            stopTrainingPlaybackService()
        }
        if (!progressBarDragging) {
            bindings.timeText.text = PlaybackFormat.playerTime(
                snapshot.positionMs,
                snapshot.durationMs,
                bindings.playerView.isAdjustingPlaybackSpeed,
                bindings.playerView.isUnlockingPlaybackSpeed,
            )
            bindings.progressBar.progress = PlaybackFormat.progress(snapshot)
        }
        bindings.speedText.text = PlaybackFormat.speed(snapshot.playbackSpeed)
        bindings.statusText.text = PlaybackFormat.status(snapshot)
    }

    private fun startTrainingPlaybackService() {
        playbackServiceConnection.update(shouldRun = true)
    }

    private fun stopTrainingPlaybackService() {
        playbackServiceConnection.update(shouldRun = false)
    }

    /**
     * A null boundary clears the sentence area, disables the explain button and hides the Chinese
     * line. Otherwise the meta line reads, for index 0 of 12 sentences, "第 1 / 12 句" plus start
     * and end times. With a count of 0, the "/ 12" part is dropped.
     */
    private fun applySentence(sentence: SentenceBoundary?) {
        if (!bindings.hasPlayerChrome) return
        if (sentence == null) {
            bindings.sentenceMetaText.text = "暂无句子边界"
            bindings.sentenceText.text = ""
            bindings.explainSentenceButton?.isEnabled = false
            applyChineseSubtitle(null)
            return
        }
        val total = if (screenState.currentSentenceCount > 0) " / ${screenState.currentSentenceCount}" else ""
        bindings.sentenceMetaText.text = "第 ${sentence.index + 1}$total 句  ${PlaybackFormat.time(sentence.startMs)}-${PlaybackFormat.time(sentence.endMs)}"
        bindings.sentenceText.text = sentence.text?.takeIf { it.isNotBlank() } ?: "当前句子"
        bindings.explainSentenceButton?.isEnabled = !sentence.text.isNullOrBlank()
        // The landscape subtitle box is scrolled back to the top so each new sentence starts at
        // its first line.
        bindings.landscapeSubtitleScroll?.scrollTo(0, 0)
        applyChineseSubtitle(sentence)
        if (screenState.activeModule == Module.TEST) {
            testSession.refreshTestUi()
        }
    }

    /**
     * The Chinese line shows only in TRAIN, with subtitles enabled and non-blank sentence text.
     * The text is chosen in order: the sentence's own zhText, then a loading message, then the
     * stored error, then a placeholder.
     */
    private fun applyChineseSubtitle(sentence: SentenceBoundary?) {
        if (!bindings.hasPlayerChrome) return
        if (screenState.activeModule != Module.TRAIN || !screenState.chineseSubtitlesEnabled || sentence == null || sentence.text.isNullOrBlank()) {
            bindings.sentenceZhText.visibility = View.GONE
            return
        }
        bindings.sentenceZhText.visibility = View.VISIBLE
        bindings.sentenceZhText.text = sentence.zhText?.takeIf { it.isNotBlank() }
            ?: if (screenState.chineseTranslationLoading) {
                "正在翻译中文字幕…"
            } else if (screenState.chineseTranslationError.isNotBlank()) {
                screenState.chineseTranslationError
            } else {
                "暂无中文字幕"
            }
    }

    /**
     * Results for an empty map, or for a different item than the one now loaded, are dropped.
     * Merging is by sentence index. For example, with translations {2 to "…"}, only index 2
     * changes and every other sentence keeps its existing zhText.
     */
    private fun applyTranslatedSentences(
        itemId: String,
        translations: Map<Int, String>,
    ) {
        if (translations.isEmpty()) return
        val item = controller.currentTrainingItem() ?: return
        if (item.id != itemId) return
        val sentences = item.sentences.orEmpty()
        val updated = sentences.map { sentence ->
            sentence.copy(zhText = translations[sentence.index] ?: sentence.zhText)
        }
        controller.updateSentences(item.id, updated)
        // The cached boundaries for the course are updated too, but only if an entry exists, so
        // the cache matches the sentences now in the controller.
        val boundaries = screenState.courseBoundaries[item.id]
        if (boundaries != null) {
            screenState.courseBoundaries[item.id] = boundaries.copy(sentences = updated)
        }
        applyChineseSubtitle(controller.currentSentence())
        screenFactory.refreshReadingTranslations()
    }

    /**
     * Favorites are stored per user id taken from the current session.
     */
    private fun favoriteUserKey(): String = authSessionStore.session?.user?.id.orEmpty()

    /**
     * Runs only when the active module shows translations: TRAIN with Chinese subtitles, or
     * READING with translations visible. A request is made only if some sentence has text but no
     * zhText. Otherwise loading and error are cleared and the views repaint.
     */
    private fun ensureChineseTranslations() {
        val enabled = when (screenState.activeModule) {
            Module.TRAIN -> screenState.chineseSubtitlesEnabled
            Module.READING -> screenState.readingTranslationVisible
            else -> false
        }
        if (!enabled) return
        val item = controller.currentTrainingItem() ?: return
        val sentences = item.sentences.orEmpty()
        val needsTranslation = sentences.any { !it.text.isNullOrBlank() && it.zhText.isNullOrBlank() }
        if (!needsTranslation) {
            screenState.chineseTranslationLoading = false
            screenState.chineseTranslationError = ""
            applyChineseSubtitle(controller.currentSentence())
            screenFactory.refreshReadingTranslations()
            return
        }
        // The version from beginTranslationRequest is captured by every callback below.
        // isCurrentTranslationRequest then drops answers from older requests or another item, even
        // if a cancelled request still calls back.
        val requestVersion = screenState.beginTranslationRequest()
        screenState.chineseTranslationLoading = true
        screenState.chineseTranslationError = ""
        applyChineseSubtitle(controller.currentSentence())
        screenFactory.refreshReadingTranslations()
        translationRequest?.cancel()
        // Only sentences with text are requested. Progress results are merged as they arrive, so
        // subtitles fill in before the request completes.
        translationRequest = translationApi.translate(
            videoHash = item.id,
            expectedIndexes = sentences.filter { !it.text.isNullOrBlank() }.map { it.index },
            callback = object : SubtitleTranslationCallback {
                override fun onProgress(result: SubtitleTranslationResult) {
                    if (!screenState.isCurrentTranslationRequest(requestVersion, item.id)) return
                    applyTranslatedSentences(item.id, result.translations)
                }

                override fun onSuccess(result: SubtitleTranslationResult) {
                    if (!screenState.isCurrentTranslationRequest(requestVersion, item.id)) return
                    applyTranslatedSentences(item.id, result.translations)
                    screenState.chineseTranslationLoading = false
                    screenState.chineseTranslationError = ""
                    applyChineseSubtitle(controller.currentSentence())
                    screenFactory.refreshReadingTranslations()
                    if (bindings.hasPlayerChrome) {
                        bindings.statusText.text = "已加载中文字幕"
                    }
                }

                // A failure leaves the error text in screenState, where applyChineseSubtitle and
                // the reading list show it until the next request clears it.
                override fun onError(error: Throwable) {
                    if (!screenState.isCurrentTranslationRequest(requestVersion, item.id)) return
                    screenState.chineseTranslationLoading = false
                    screenState.chineseTranslationError = "中文字幕翻译失败"
                    applyChineseSubtitle(controller.currentSentence())
                    screenFactory.refreshReadingTranslations()
                    if (bindings.hasPlayerChrome) {
                        bindings.statusText.text = "中文字幕翻译失败：${error.message.orEmpty()}"
                    }
                }
            },
        )
    }

    /**
     * Bridges view events to the controller, stores and sub-controllers. Several methods here also
     * answer queries from the views, for favorites, vocabulary and nickname.
     */
    private fun screenActions() = object : SampleScreenActions {
        override fun onModuleSelected(module: Module) = switchModule(module)
        // While dragging, only the time text previews the target position; the actual seek waits
        // for onSeekStop.
        override fun onSeekProgressPreview(progress: Int) {
            if (!bindings.hasPlayerChrome) return
            val durationMs = controller.snapshot().durationMs
            bindings.timeText.text = PlaybackFormat.playerTime(
                PlaybackFormat.seekPosition(progress, durationMs),
                durationMs,
                bindings.playerView.isAdjustingPlaybackSpeed,
                bindings.playerView.isUnlockingPlaybackSpeed,
            )
        }
        override fun onSeekStart() {
            progressBarDragging = true
        }
        // The drag flag is cleared before seeking, so the snapshot that follows the seek can
        // repaint the bar.
        override fun onSeekStop(progress: Int) {
            progressBarDragging = false
            val durationMs = controller.snapshot().durationMs
            controller.seekTo(PlaybackFormat.seekPosition(progress, durationMs))
        }
        // The state, the switch view and the controller are set together. switchModule later
        // re-applies this stored value when TRAIN is entered.
        override fun onContinuousPlaybackChanged(enabled: Boolean) {
            screenState.continuousPlaybackEnabled = enabled
            bindings.continuousPlaybackSwitch?.isChecked = enabled
            controller.setContinuousPlayback(enabled)
            if (bindings.hasPlayerChrome) {
                bindings.statusText.text = if (enabled) "已开启连续播放，将按句子顺序连续播放" else "已关闭连续播放，将循环播放当前句子"
            }
        }
        override fun onChineseSubtitlesChanged(enabled: Boolean) {
            screenState.chineseSubtitlesEnabled = enabled
            if (bindings.hasPlayerChrome) {
                bindings.statusText.text = if (enabled) "已开启中文字幕" else "已关闭中文字幕"
            }
            // Turning subtitles off cancels the request and clears loading but keeps any stored
            // error text; turning them on may start a new request.
            if (enabled) {
                ensureChineseTranslations()
            } else {
                translationRequest?.cancel()
                screenState.chineseTranslationLoading = false
                applyChineseSubtitle(controller.currentSentence())
            }
        }
        override fun onReadingTranslationVisible(visible: Boolean) {
            screenState.readingTranslationVisible = visible
            if (!visible) {
                translationRequest?.cancel()
                screenState.chineseTranslationLoading = false
            } else {
                ensureChineseTranslations()
            }
            screenFactory.refreshReadingTranslations()
        }
        override fun isSentenceFavorite(sentence: SentenceBoundary): Boolean {
            val item = controller.currentTrainingItem() ?: return false
            return sentenceFavoriteStore.indexes(favoriteUserKey(), item.id).contains(sentence.index)
        }

        // The local store toggles first and returns the new state, which is also the return value.
        // The remote sync runs only with a session, and it refreshes MINE when it finishes.
        override fun toggleSentenceFavorite(sentence: SentenceBoundary): Boolean {
            val item = controller.currentTrainingItem() ?: return false
            val favored = sentenceFavoriteStore.toggle(favoriteUserKey(), item.id, sentence.index)
            authSessionStore.session?.let { session ->
                personalDataSync.toggleFavorite(
                    session = session,
                    mediaId = item.id,
                    sentenceIndex = sentence.index,
                    added = favored,
                    courseTitle = item.title,
                    text = sentence.text.orEmpty(),
                    zhText = sentence.zhText.orEmpty(),
                ) {
                    if (screenState.activeModule == Module.MINE) {
                        screenFactory.refreshMyContent(sdk.userApi, session.token)
                    }
                }
            }
            return favored
        }

        // The stored flag is cleared before switchModule, which reads it when applying continuous
        // playback. The call after it sets false again, then playback starts from the sentence
        // start.
        override fun onSentenceDoubleTapped(sentence: SentenceBoundary) {
            screenState.continuousPlaybackEnabled = false
            switchModule(Module.TRAIN)
            controller.setContinuousPlayback(false)
            controller.seekTo(sentence.startMs)
            controller.play()
            if (bindings.hasPlayerChrome) {
                bindings.statusText.text = "已定位到第 ${sentence.index + 1} 句，单句循环播放中"
            }
        }
        // Does nothing without a current sentence that has text. Otherwise it pauses the player
        // and opens the overlay with the item's full sentence list for context.
        override fun onExplainCurrentSentence() {
            val current = controller.currentSentence() ?: return
            if (current.text.isNullOrBlank()) return
            controller.pause()
            val item = controller.currentTrainingItem()
            explanationOverlay.show(
                current,
                courseTitle = item?.title.orEmpty(),
                mediaId = item?.id.orEmpty(),
                sentences = item?.sentences.orEmpty(),
            )
        }
        override fun onChooseAppearance() = showAppearancePicker()
        override fun onCheckAppUpdate() = appUpdates.check(manual = true)
        override fun currentAppVersion(): String = appUpdates.currentVersion

        override fun onTestSubtitleChanged(visible: Boolean) = testSession.onTestSubtitleChanged(visible)

        // In each of these three, dubbing playback is stopped before the player moves, and the
        // test UI is repainted for the new sentence.
        override fun onPrevSentence() {
            testSession.stopDubbingIfNeeded()
            controller.seekToPreviousSentence()
            testSession.refreshTestUi()
        }
        override fun onReplaySentence() {
            testSession.stopDubbingIfNeeded()
            controller.playCurrentSentenceAndStop()
            testSession.refreshTestUi()
        }
        override fun onNextSentence() {
            testSession.stopDubbingIfNeeded()
            controller.seekToNextSentence()
            testSession.refreshTestUi()
        }
        override fun onToggleRecording() = testSession.toggleRecording()
        override fun onToggleDubPlayback() = testSession.toggleDubPlayback()
        override fun onMergeDub() = testSession.mergeDubSegments()
        override fun onShareDub() = testSession.shareMergedDubbing()

        // Needs a user id from the session; without one, only a toast is shown. The store's add
        // returns false for a word already present, and then nothing is synced. The sentence index
        // is -1 when there is no current sentence.
        override fun onAddVocabularyWord(word: String, reference: String) {
            val userId = authSessionStore.session?.user?.id.orEmpty()
            if (userId.isBlank()) {
                Toast.makeText(this@MainActivity, "账号信息加载中，请稍后重试", Toast.LENGTH_SHORT).show()
                return
            }
            val wordItem = VocabularyWord(
                word = word,
                reference = reference,
                courseTitle = controller.currentTrainingItem()?.title.orEmpty(),
                sentenceIndex = controller.currentSentence()?.index ?: -1,
            )
            val added = vocabularyStore.add(userId, wordItem)
            if (added) {
                authSessionStore.session?.let { session ->
                    personalDataSync.addVocabulary(session, wordItem)
                }
            }
            val toastText = if (added) "已将 $word 加入生词本" else "$word 已在生词本中"
            Toast.makeText(this@MainActivity, toastText, Toast.LENGTH_SHORT).show()
        }

        // Reads the list for the current session's user id.
        override fun vocabularyWords(): List<VocabularyWord> {
            val userId = authSessionStore.session?.user?.id.orEmpty()
            return vocabularyStore.words(userId)
        }

        // The word is looked up before removal because the remote call needs the full entry. The
        // remote removal happens only if the word existed and a session is present.
        override fun onRemoveVocabularyWord(key: String) {
            val session = authSessionStore.session
            val userId = session?.user?.id.orEmpty()
            val removedWord = vocabularyStore.words(userId).firstOrNull { it.key == key }
            vocabularyStore.remove(userId, key)
            if (removedWord != null && session != null) {
                personalDataSync.removeVocabulary(session, removedWord)
            }
        }

        // Fails at once, returning null, when there is no session or user id. Otherwise the
        // reference sentence is explained (the word itself when the reference is blank), progress
        // updates are ignored, and the final result is handed over as a Result.
        override fun onExplainVocabularyWord(
            word: VocabularyWord,
            onComplete: (Result<String>) -> Unit,
        ): CancellableExplanationRequest? {
            val session = authSessionStore.session
            if (session == null || session.user.id.isBlank()) {
                onComplete(Result.failure(IllegalStateException("请先登录")))
                return null
            }
            return explanationApi.explain(
                sentenceText = word.reference.ifBlank { word.word },
                courseTitle = "",
                sentenceIndex = null,
                language = null,
                callback = object : SentenceExplanationCallback {
                    override fun onProgress(explanation: String) = Unit

                    override fun onSuccess(result: SentenceExplanationResult) {
                        // The explanation is kept with the word locally and on the server.
                        if (vocabularyStore.saveExplanation(session.user.id, word, result.explanation)) {
                            personalDataSync.saveVocabularyExplanation(session, word, result.explanation)
                        }
                        onComplete(Result.success(result.explanation))
                    }

                    override fun onError(error: Throwable) {
                        onComplete(Result.failure(error))
                    }
                },
                targetWord = word.word,
            )
        }
        override fun onSelectCourse(video: TrainingVideoSummary) = catalogController.selectCourse(video)
        override fun onRefreshCourses() = catalogController.refreshCourses()
        override fun onLogout() = logout()

        override fun nickname(): String = authSessionStore.session?.user?.nickname.orEmpty()

        // Keeps the item's own sentence order; the stored indexes only filter. With no current
        // item, the list is empty.
        override fun favoriteSentences(): List<SentenceBoundary> {
            val item = controller.currentTrainingItem() ?: return emptyList()
            val indexes = sentenceFavoriteStore.indexes(favoriteUserKey(), item.id)
            return item.sentences.orEmpty().filter { it.index in indexes }
        }
    }

    /**
     * Callbacks from CourseCatalogController; each repaints only views that exist in the current
     * layout.
     */
    private fun catalogHost() = object : CourseCatalogController.Host {
        override fun onCatalogChanged() = screenFactory.renderCatalog()

        override fun onCatalogStatus(text: String) {
            screenFactory.setCatalogStatus(text)
        }

        override fun onCatalogLoadingPlaceholder() {
            screenFactory.showCatalogLoading()
        }

        override fun onPlayerLoading(video: TrainingVideoSummary) {
            if (!bindings.hasPlayerChrome) return
            // Audio-only mode is chosen when the content type starts with "audio/". A null content
            // type counts as video.
            bindings.playerView.setAudioOnly(video.contentType?.startsWith("audio/") == true)
            bindings.lessonTitleText.text = video.title
            bindings.sentenceMetaText.text = "句子边界加载中"
            bindings.sentenceText.text = video.title
            bindings.statusText.text = "正在加载云端课程..."
        }

        override fun onStatus(text: String) {
            if (bindings.hasPlayerChrome) bindings.statusText.text = text
        }

        override fun onSentencePlaceholder(meta: String, text: String) {
            if (!bindings.hasPlayerChrome) return
            bindings.sentenceMetaText.text = meta
            bindings.sentenceText.text = text
        }

        override fun refreshPlayerUi() = refreshCurrentUi()

        // Rebuilds the content view and repaints it without changing activeModule here.
        override fun openTrainingModule() {
            setContentView(screenFactory.createContentView())
            screenFactory.renderCatalog()
            refreshCurrentUi()
        }

        // A new store object is created for each sync call, keyed by the video hash.
        override fun syncSentenceExplanations(videoHash: String, sentences: List<SentenceBoundary>) {
            SentenceExplanationStore(this@MainActivity).sync(videoHash, sentences)
        }
    }

    /**
     * Callbacks from TestSessionController. bindings is a getter, so the test session always
     * reaches the activity's single bindings object.
     */
    private fun testHost() = object : TestSessionController.Host {
        override val bindings: SampleBindings
            get() = this@MainActivity.bindings

        override fun setMainStatus(text: String) {
            if (bindings.hasPlayerChrome) bindings.statusText.text = text
        }

        // Only the view is replaced here; the test session repaints it afterwards with
        // refreshPlayerUi or its own refresh.
        override fun rebuildContent() {
            setContentView(screenFactory.createContentView())
        }

        override fun refreshPlayerUi() = refreshCurrentUi()
    }

}
