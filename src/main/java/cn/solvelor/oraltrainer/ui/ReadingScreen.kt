/*
 * Builds the reading panel: a bold title, a translation switch and a RecyclerView of the current
 * training item's sentences, where each row shows the text, an optional translation line and a
 * favorite button. renderSentences reads the sentences from the controller and hands them to the
 * adapter, which shows a single placeholder row when there are none. Translation visibility and
 * loading state come from screenState at bind time, and every user action is forwarded to actions.
 * createSection must run first, because the other public methods act only on the views it stores.
 */
package cn.solvelor.oraltrainer.ui

import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.solvelor.oraltrainer.ReadingScreenActions
import cn.solvelor.oraltrainer.SampleTheme
import cn.solvelor.oraltrainer.TrainingScreenState
import cn.solvelor.oraltrainer.UiStyled
import cn.solvelor.oraltrainer.sdk.OralTrainerController
import cn.solvelor.oraltrainer.sdk.SentenceBoundary

class ReadingScreen(
    private val activity: Activity,
    private val screenState: TrainingScreenState,
    private val controller: OralTrainerController,
    private val widgets: SampleWidgets,
    private val actions: ReadingScreenActions,
) : UiStyled {
    /**
     * These stay null until createSection runs, and until then the public render, refresh and
     * scroll methods quietly do nothing.
     */
    private var readingAdapter: ReadingSentenceAdapter? = null
    private var sentenceListView: RecyclerView? = null
    private var titleText: TextView? = null
    /**
     * Double-tap state is shared by all rows, so a tap on one sentence cancels a pending first tap
     * on another. Int.MIN_VALUE marks that no first tap is pending.
     */
    private var lastClickedSentenceIndex = Int.MIN_VALUE
    private var lastClickedAtMs = 0L

    override val uiContext: Activity
        get() = activity

    /**
     * Each call builds a new adapter and list and replaces the stored references. Scroll callbacks
     * posted for an older list are then dropped by the identity check in scrollToCurrentSentence.
     */
    fun createSection(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(16.dp, 12.dp, 16.dp, 16.dp)
        val adapter = ReadingSentenceAdapter()
        readingAdapter = adapter
        val listView = RecyclerView(activity).apply {
            layoutManager = LinearLayoutManager(activity)
            this.adapter = adapter
            // With no item animator, the full rebinds from notifyDataSetChanged apply at once
            // without change animations.
            itemAnimator = null
            setItemViewCacheSize(12)
            clipToPadding = false
            setPadding(0, 0, 0, 16.dp)
            // Zero height with weight 1 makes the list fill the space left below the title and the
            // toggle.
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f)
        }
        sentenceListView = listView
        val title = TextView(activity).apply {
            setTextColor(SampleTheme.textPrimary)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 0, 0, 6.dp)
        }
        titleText = title
        addView(title)
        addView(createTranslationToggle())
        addView(listView)
        // Renders right away, so the title and rows match the current item as soon as the section
        // exists.
        renderSentences()
    }

    fun renderSentences() {
        val item = controller.currentTrainingItem()
        val course = screenState.currentCourse
        // A blank or missing course title falls back to the item title, and "阅读模式" is used only
        // when the item or its title is null. For example, an empty course title with item title
        // "Unit 1" and 5 sentences gives "Unit 1 · 5 句".
        val fallbackTitle = course?.title.orEmpty().ifBlank {
            item?.title ?: "阅读模式"
        }
        val sentences = item?.sentences.orEmpty()
        titleText?.text = if (sentences.isEmpty()) {
            fallbackTitle
        } else {
            "$fallbackTitle · ${sentences.size} 句"
        }
        readingAdapter?.submitSentences(sentences)
    }

    /**
     * Both refreshes rebind every row, because translation visibility and text, and favorite
     * state, are read only inside onBindViewHolder.
     */
    fun refreshTranslations() {
        readingAdapter?.notifyDataSetChanged()
    }

    fun refreshFavorites() {
        readingAdapter?.notifyDataSetChanged()
    }

    fun scrollToCurrentSentence() {
        val listView = sentenceListView ?: return
        val current = controller.currentSentence() ?: return
        // Converts the sentence's own index field into its position in the list, since the two
        // need not match. If no sentence matches, it returns without scrolling.
        val currentPosition = controller.currentTrainingItem()?.sentences
            ?.indexOfFirst { it.index == current.index }
            ?.takeIf { it >= 0 } ?: return
        // Posting waits until the list has a measured height. It skips the scroll if createSection
        // has since replaced this list.
        listView.post {
            if (sentenceListView !== listView) return@post
            (listView.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(
                    currentPosition,
                    (listView.height * 0.25f).toInt().coerceAtLeast(0),
                )
        }
    }

    /**
     * The switch starts from screenState and its listener only reports the change. Rows change
     * only when something later calls refreshTranslations or renderSentences.
     */
    private fun createTranslationToggle(): View = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(0, 4.dp, 0, 10.dp)
        addView(TextView(activity).apply {
            text = "中文翻译"
            setTextColor(SampleTheme.textPrimary)
            textSize = 15f
            typeface = Typeface.DEFAULT_BOLD
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        addView(Switch(activity).apply {
            isChecked = screenState.readingTranslationVisible
            buttonTintList = ColorStateList.valueOf(SampleTheme.accent)
            setOnCheckedChangeListener { _, visible ->
                actions.onReadingTranslationVisible(visible)
            }
        })
    }

    /**
     * Priority order: the sentence's own translation, then the loading notice, then the shared
     * error text, then the "none" message.
     */
    private fun translationText(sentence: SentenceBoundary): String = when {
        !sentence.zhText.isNullOrBlank() -> sentence.zhText
        screenState.chineseTranslationLoading -> "正在翻译中文…"
        screenState.chineseTranslationError.isNotBlank() -> screenState.chineseTranslationError
        else -> "暂无中文翻译"
    }

    private inner class ReadingSentenceAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var sentences: List<SentenceBoundary> = emptyList()

        init {
            // Stable ids come from sentence.index, so ids stay unique only while indices are
            // unique within a list. The placeholder row uses EMPTY_ID.
            setHasStableIds(true)
        }

        override fun getItemId(position: Int): Long =
            if (sentences.isEmpty()) EMPTY_ID else sentences[position].index.toLong()

        override fun getItemViewType(position: Int): Int =
            if (sentences.isEmpty()) TYPE_EMPTY else TYPE_SENTENCE

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            if (viewType == TYPE_EMPTY) {
                EmptyViewHolder(
                    TextView(activity).apply {
                        text = "当前课程还没有可阅读的句子文本"
                        setTextColor(SampleTheme.textPrimary)
                        textSize = 13f
                        background = rounded(SampleTheme.selected, 8f)
                        setPadding(12.dp, 10.dp, 12.dp, 10.dp)
                        layoutParams = RecyclerView.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        )
                    },
                )
            } else {
                SentenceViewHolder(createSentenceView())
            }

        /**
         * Placeholder rows are fully set up in onCreateViewHolder and need nothing at bind time.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            if (holder !is SentenceViewHolder || sentences.isEmpty()) return
            val sentence = sentences[position]
            // The click and favorite listeners are attached again on every bind, because a
            // recycled holder may now show a different sentence.
            attachDoubleTap(holder.itemView, sentence)
            // Numbering is 1-based from the index field, so index 0 shows as "1. ...". Blank or
            // null text shows "未提供文本".
            holder.text.text = "${sentence.index + 1}. ${sentence.text.orEmpty().ifBlank { "未提供文本" }}"
            holder.translation.visibility = if (screenState.readingTranslationVisible) View.VISIBLE else View.GONE
            holder.translation.text = translationText(sentence)
            bindFavoriteButton(holder.favoriteButton, sentence)
        }

        /**
         * An empty list still reports one row, which is the placeholder.
         */
        override fun getItemCount(): Int = if (sentences.isEmpty()) 1 else sentences.size

        fun submitSentences(updated: List<SentenceBoundary>) {
            sentences = updated
            notifyDataSetChanged()
        }

        private fun createSentenceView(): View {
            val text = TextView(activity).apply {
                setTextColor(SampleTheme.textPrimary)
                textSize = 16f
            }
            val translation = TextView(activity).apply {
                setTextColor(SampleTheme.readingTranslation)
                textSize = 14f
                setPadding(0, 6.dp, 0, 0)
            }
            // All minimum sizes are zeroed, so the button is only as wide as its text plus 12dp
            // padding on each side, at a fixed 32dp height.
            val favoriteButton = Button(activity).apply {
                isAllCaps = false
                setTextColor(Color.WHITE)
                textSize = 12f
                typeface = Typeface.DEFAULT_BOLD
                minWidth = 0
                minHeight = 0
                minimumWidth = 0
                minimumHeight = 0
                setPadding(12.dp, 0, 12.dp, 0)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 32.dp)
                    .withMargins(10.dp, 0, 0, 0)
            }
            return LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                background = rounded(SampleTheme.surface, 10f, SampleTheme.border)
                setPadding(14.dp, 12.dp, 10.dp, 12.dp)
                layoutParams = RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ).apply {
                    bottomMargin = 10.dp
                }
                addView(LinearLayout(activity).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    addView(text)
                    addView(translation)
                })
                addView(favoriteButton)
            }
        }

        private fun bindFavoriteButton(button: Button, sentence: SentenceBoundary) {
            // Each bind captures its own favorite flag. A click stores whatever
            // toggleSentenceFavorite returns and redraws the label and color from that value.
            var favorite = actions.isSentenceFavorite(sentence)
            fun refresh() {
                button.text = if (favorite) "已收藏" else "收藏"
                button.background = rounded(if (favorite) SampleTheme.accent else SampleTheme.button, 8f)
            }
            refresh()
            button.setOnClickListener {
                favorite = actions.toggleSentenceFavorite(sentence)
                refresh()
            }
        }

        private fun attachDoubleTap(view: View, sentence: SentenceBoundary) {
            view.isClickable = true
            view.setOnClickListener {
                val now = SystemClock.elapsedRealtime()
                // A second tap counts only on the same sentence within 300 ms. Taps at 1000 and
                // 1250 ms fire onSentenceDoubleTapped, while taps at 1000 and 1350 ms make the
                // later tap the new first tap. After a double tap the state is reset, so a third
                // tap starts a new pair.
                val isSecondTap = lastClickedSentenceIndex == sentence.index &&
                    now - lastClickedAtMs <= DOUBLE_TAP_INTERVAL_MS
                if (isSecondTap) {
                    lastClickedSentenceIndex = Int.MIN_VALUE
                    lastClickedAtMs = 0L
                    actions.onSentenceDoubleTapped(sentence)
                } else {
                    lastClickedSentenceIndex = sentence.index
                    lastClickedAtMs = now
                }
            }
        }
    }

    private class EmptyViewHolder(root: View) : RecyclerView.ViewHolder(root)

    // Row layout: [content column (text, translation), favorite button]
    private class SentenceViewHolder(root: View) : RecyclerView.ViewHolder(root) {
        /**
         * The casts depend on the child order built in createSentenceView. Reordering that layout
         * breaks these lookups at holder creation.
         */
        val text = (((root as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(0)) as TextView
        val translation = (((root as ViewGroup).getChildAt(0) as ViewGroup).getChildAt(1)) as TextView
        val favoriteButton = (root as ViewGroup).getChildAt(1) as Button
    }

    private companion object {
        const val TYPE_EMPTY = 0
        const val TYPE_SENTENCE = 1
        /**
         * Long.MIN_VALUE is the placeholder's stable id, kept apart from the sentence-index ids.
         */
        const val EMPTY_ID = Long.MIN_VALUE
        const val DOUBLE_TAP_INTERVAL_MS = 300L
    }
}
