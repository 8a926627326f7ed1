/*
 * Holds the view references a sample screen binds, so a layout can supply only the views it has.
 * Required groups are lateinit and checked together by the has…Chrome properties. Optional views
 * are nullable and must be null-checked before use.
 */
package cn.solvelor.oraltrainer

import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import cn.solvelor.oraltrainer.sdk.OralTrainerPlayerView

class SampleBindings {
    /**
     * No has check covers playerView and playerOverlay, so they must be assigned before they are
     * read.
     */
    lateinit var playerView: OralTrainerPlayerView
    lateinit var playerOverlay: View
    lateinit var lessonTitleText: TextView
    lateinit var statusText: TextView
    lateinit var sentenceText: TextView
    lateinit var sentenceZhText: TextView
    lateinit var sentenceMetaText: TextView
    lateinit var timeText: TextView
    lateinit var speedText: TextView
    lateinit var progressBar: SeekBar
    /**
     * The optional views below stay null when a layout lacks them.
     */
    var volumeText: TextView? = null

    var nightVolumeText: TextView? = null
    var volumeControls: View? = null
    var volumeBar: SeekBar? = null
    /**
     * Tracks whether volumeBar is being dragged. It starts false.
     */
    var volumeBarDragging: Boolean = false

    lateinit var catalogList: LinearLayout
    lateinit var catalogStatusText: TextView
    var myContentList: LinearLayout? = null
    var catalogRefreshButton: Button? = null



    var dubbingStatusText: TextView? = null
    /** 横屏：英文字幕区滚动容器 */
    var landscapeSubtitleScroll: ScrollView? = null
    /** 竖屏「我的 → 收藏」列表容器 */
    var favoriteSentenceList: LinearLayout? = null; var continuousPlaybackSwitch: Switch? = null
    var explainSentenceButton: ImageButton? = null
    var assessmentComparisonSection: View? = null
    var assessmentReferenceText: TextView? = null
    var assessmentRecognizedText: TextView? = null

    lateinit var testStatusText: TextView
    lateinit var scoreSummaryText: TextView
    lateinit var scoreDetailText: TextView
    lateinit var recordButton: Button
    lateinit var playDubButton: Button
    lateinit var mergeDubButton: Button
    lateinit var shareDubButton: Button
    /** TEST's previous, replay and next buttons, disabled while a take is recorded. */
    var sentenceButtons: List<Button> = emptyList()


    /**
     * This is true only once every player label and the progress bar are assigned. Reading an
     * unassigned lateinit throws, so check this first.
     */
    val hasPlayerChrome: Boolean get() = ::lessonTitleText.isInitialized && ::statusText.isInitialized && ::sentenceText.isInitialized && ::sentenceZhText.isInitialized && ::sentenceMetaText.isInitialized && ::timeText.isInitialized && ::speedText.isInitialized && ::progressBar.isInitialized
    /**
     * Same check for the catalog list and its status text.
     */
    val hasCatalogChrome: Boolean get() = ::catalogList.isInitialized && ::catalogStatusText.isInitialized

    /**
     * Same check for the test status text, the two score texts and the four dub and record
     * buttons.
     */
    val hasTestChrome: Boolean get() = ::testStatusText.isInitialized && ::scoreSummaryText.isInitialized && ::scoreDetailText.isInitialized && ::recordButton.isInitialized && ::playDubButton.isInitialized && ::mergeDubButton.isInitialized && ::shareDubButton.isInitialized
}
