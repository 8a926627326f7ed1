/*
 * Shows a dimmed full-screen card over the activity's decor view. The card requests an AI
 * explanation of one sentence and shows the loading text, the rendered result or the error. show
 * first closes any previous overlay and builds the views, then calls a local load function that
 * cancels the prior request and shows the explanation kept for the course and sentence or starts a
 * new request, whose result is kept; the regenerate button reloads with force set. A
 * generation counter shared by load, the callbacks and close discards results from superseded
 * requests, and applyCurrentTheme holds a closure over the live views so refreshTheme can recolor
 * them.
 */
package cn.solvelor.oraltrainer

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import cn.solvelor.oraltrainer.sdk.SentenceBoundary

class SentenceExplanationOverlay(
    private val activity: Activity,
    private val api: SentenceExplanationApi
) : UiStyled {
    override val uiContext: Activity get() = activity

    private var currentOverlay: View? = null
    private var applyCurrentTheme: (() -> Unit)? = null
    private var currentRequest: CancellableExplanationRequest? = null
    /** Keeps each explanation per course and sentence, so reopening shows it without a request. */
    private val store = SentenceExplanationStore(activity)
    /**
     * Raised by every load and every close; each callback compares it with the value it captured
     * when its request started.
     */
    internal var requestGeneration = 0

    fun show(
        sentence: SentenceBoundary,
        courseTitle: String,
        mediaId: String,
        sentences: List<SentenceBoundary> = emptyList()
    ) {
        // Only one overlay exists at a time: the previous one is removed and its request abandoned
        // before the new one is built.
        close()
        val overlay = FrameLayout(activity).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            setBackgroundColor(Color.argb(160, 0, 0, 0))
            // A clickable, focusable backdrop consumes touches, so the screen underneath cannot be
            // used while the card is open.
            isClickable = true; isFocusable = true
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            background = rounded(SampleTheme.cardBackground, 16f, SampleTheme.lightBorder)
            setPadding(20.dp, 20.dp, 20.dp, 18.dp)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER
            ).apply { setMargins(24.dp, 48.dp, 24.dp, 48.dp) }
        }
        val title = TextView(activity).apply {
            text = "句子讲解"; setTextColor(SampleTheme.textPrimary); textSize = 19f; typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        val regenerateButton = TextView(activity).apply {
            text = "重新讲解"; setTextColor(Color.WHITE); textSize = 13f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; background = rounded(SampleTheme.button, 8f)
            // Disabled and dimmed until a request finishes either way, so a regeneration cannot
            // start while a load is pending.
            setPadding(12.dp, 6.dp, 12.dp, 6.dp); isEnabled = false; alpha = 0.45f
        }
        val titleRow = LinearLayout(activity).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(title); addView(regenerateButton)
        }
        val subtitle = TextView(activity).apply {
            // Falls back to the course title when the sentence text is null or blank.
            text = sentence.text?.takeIf { it.isNotBlank() } ?: courseTitle
            setTextColor(SampleTheme.accentDeep); textSize = 14f; setPadding(0, 8.dp, 0, 12.dp); maxLines = 5
        }
        val message = TextView(activity).apply {
            text = "AI 正在讲解这句话…"; setTextColor(SampleTheme.textSubtle)
            textSize = 15f; setLineSpacing(3.dp.toFloat(), 1.1f)
        }
        // Both the theme closure and the callbacks capture these, so a theme refresh keeps the
        // message color matching the loading, failed or loaded state.
        var loading = true
        var failed = false

        applyCurrentTheme = {
            card.background = rounded(SampleTheme.cardBackground, 16f, SampleTheme.lightBorder)
            title.setTextColor(SampleTheme.textPrimary)
            subtitle.setTextColor(SampleTheme.accentDeep)
            message.setTextColor(
                if (failed) SampleTheme.errorText else if (loading) SampleTheme.textSubtle else SampleTheme.textPrimary
            )
            message.setLinkTextColor(SampleTheme.link)
        }
        val scrollView = ScrollView(activity).apply {
            addView(message)
            // Zero height with weight 1 makes the scroll area fill the space left between the
            // subtitle and the close button.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f
            )
        }
        val closeButton = TextView(activity).apply {
            text = "关闭"; setTextColor(Color.WHITE); textSize = 15f
            typeface = Typeface.DEFAULT_BOLD; gravity = Gravity.CENTER; background = rounded(SampleTheme.button, 10f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 44.dp
            ).apply { topMargin = 16.dp }
            setOnClickListener { close() }
        }
        card.addView(titleRow)
        card.addView(subtitle)
        card.addView(scrollView)
        card.addView(closeButton)
        applyCurrentTheme?.invoke()
        overlay.addView(card)
        addToWindow(overlay)
        currentOverlay = overlay

        // Each call takes a new generation. For example, the first load gets 1 and a regenerate
        // tap gets 2; a late result from request 1 is then ignored because 1 differs from 2.
        fun load(force: Boolean) {
            currentRequest?.cancel()
            loading = true
            failed = false
            val generation = ++requestGeneration
            regenerateButton.isEnabled = false
            regenerateButton.alpha = 0.45f
            message.text = "AI 正在讲解这句话…"
            message.setTextColor(SampleTheme.textSubtle)
            // A kept explanation is shown as it is, unless the user asked for a new one.
            val kept = if (force) null else store.load(mediaId, sentence.index)
            if (kept != null) {
                loading = false
                showMarkdown(message, kept)
                regenerateButton.isEnabled = true
                regenerateButton.alpha = 1f
                return
            }
            // A null sentence text is sent as an empty string. The media id goes out as
            // video_hash, together with the sentence's start and end times.
            currentRequest = api.explain(
                sentence.text.orEmpty(),
                courseTitle,
                sentence.index,
                sentence.language,
                object : SentenceExplanationCallback {
                    override fun onSuccess(result: SentenceExplanationResult) {
                        // Ignore results from requests superseded by a newer load or close.
                        if (generation != requestGeneration) return
                        loading = false
                        store.save(mediaId, sentence.index, result.explanation)
                        showMarkdown(message, result.explanation)
                        regenerateButton.isEnabled = true
                        regenerateButton.alpha = 1f
                    }

                    override fun onError(error: Throwable) {
                        if (generation != requestGeneration) return
                        loading = false
                        failed = true
                        message.text = "讲解失败：${error.message ?: "请稍后重试"}"
                        message.setTextColor(SampleTheme.errorText)
                        regenerateButton.isEnabled = true
                        regenerateButton.alpha = 1f
                    }
                },
                videoHash = mediaId,
                force = force,
                startMs = sentence.startMs,
                endMs = sentence.endMs
            )
        }
        // Regenerating passes force as true, and the API sends it in the request body.
        regenerateButton.setOnClickListener { load(true) }
        load(false)
    }

    fun close() {
        // Raising the generation first also covers callbacks already posted to the main thread,
        // which cancelling the request cannot withdraw.
        requestGeneration += 1
        currentRequest?.cancel()
        currentRequest = null
        currentOverlay?.let { val parent = it.parent; if (parent is ViewGroup) parent.removeView(it) }
        currentOverlay = null
        // Dropping the closure makes refreshTheme do nothing until the next show.
        applyCurrentTheme = null
    }

    fun refreshTheme() {
        applyCurrentTheme?.invoke()
    }

    /**
     * Shuts down the API's executor, so this must be the last call; a later show could not submit
     * its request.
     */
    fun release() {
        close()
        api.release()
    }

    private fun showMarkdown(target: TextView, markdown: String) {
        target.setTextColor(SampleTheme.textPrimary)
        MarkdownText.set(target, markdown)
    }

    private fun addToWindow(view: View) {
        // Nothing is shown if the activity has no window or its decor view is not a ViewGroup.
        val decor = activity.window?.decorView as? ViewGroup
        decor?.addView(view)
    }
}
