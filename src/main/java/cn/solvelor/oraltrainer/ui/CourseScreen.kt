/*
 * Builds and repeatedly redraws the media catalog page: a header with a refresh button, a status
 * line, a search box, a filter panel, and a grid of poster cards. All filter choices live in the
 * shared TrainingScreenState, so the chips, search box and reset actions write state and then call
 * renderCatalog or renderResults to rebuild views from it. renderCatalog prunes stale selections,
 * rebuilds the filter panel and then the results. renderResults filters, sorts and pages the
 * catalog into rows, and card taps go to CourseScreenActions. createSection must run first,
 * because it creates the search box, the filter container and the bound list views that every
 * render writes into.
 */
package cn.solvelor.oraltrainer.ui

import android.app.Activity
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ScrollView
import android.widget.TextView

import cn.solvelor.oraltrainer.CourseScreenActions
import cn.solvelor.oraltrainer.PlaybackFormat
import cn.solvelor.oraltrainer.SampleBindings
import cn.solvelor.oraltrainer.SampleTheme
import cn.solvelor.oraltrainer.TrainingScreenState
import cn.solvelor.oraltrainer.UiStyled
import cn.solvelor.oraltrainer.sdk.TrainingVideoSummary

class CourseScreen(
    private val activity: Activity,
    private val bindings: SampleBindings,
    private val screenState: TrainingScreenState,
    private val widgets: SampleWidgets,
    private val actions: CourseScreenActions,
) : UiStyled {
    /**
     * UiStyled reads its context through this property, and it simply exposes the hosting
     * activity.
     */
    override val uiContext: Activity get() = activity

    /**
     * Created in createSection; renderCatalog checks isInitialized so that calls made before the
     * section exists return without touching it.
     */
    private lateinit var facets: LinearLayout
    private lateinit var search: EditText

    private fun column(): LinearLayout = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }

    private fun row(): LinearLayout = LinearLayout(activity).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    /**
     * Shared TextView factory; the defaults give 13sp body text in the primary theme colour, and
     * bold swaps in the default bold typeface.
     */
    private fun label(
        value: String,
        size: Float = 13f,
        color: Int = SampleTheme.textPrimary,
        bold: Boolean = false,
    ): TextView = TextView(activity).apply {
        text = value
        textSize = size
        setTextColor(color)
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    /**
     * Stores the status text view and result list in bindings so that later renders and setStatus
     * can reach them, then assembles the page and renders once at the end so the first frame
     * already reflects screenState.
     */
    fun createSection(): View {
        bindings.catalogStatusText = label(screenState.catalogStatus, 11f, SampleTheme.textMuted).apply {
            setPadding(0, 6.dp, 0, 14.dp)
        }
        bindings.catalogList = column()
        facets = column().apply {
            setPadding(14.dp, 12.dp, 14.dp, 12.dp)
            background = rounded(SampleTheme.surface, 16f)
            layoutParams = withMargins(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
                0, 14.dp, 0, 16.dp,
            )
        }
        search = EditText(activity).apply {
            hint = "搜索片名、分类或语言"
            textSize = 14f
            setTextColor(SampleTheme.textPrimary)
            setHintTextColor(SampleTheme.textMuted)
            isSingleLine = true
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            setPadding(14.dp, 0, 14.dp, 0)
            background = rounded(SampleTheme.surface, 14f)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                48.dp,
            )
            // The search box is seeded from screenState so a query kept in state reappears when
            // the section is rebuilt.
            setText(screenState.catalogQuery)
            contentDescription = "搜索媒体标题、分类或语言"
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
                // Each keystroke stores the text, resets paging to the first 24 items and redraws
                // only the results; the filter panel is left as it is because the query does not
                // change which facets exist.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    screenState.catalogQuery = s?.toString().orEmpty()
                    screenState.catalogVisibleCount = 24
                    renderResults()
                }

                override fun afterTextChanged(s: Editable?) = Unit
            })
        }
        // Zero height with weight 1 makes the scroll view take the remaining height of a vertical
        // parent, and isFillViewport stretches the body when the content is shorter than the
        // screen.
        val catalogPage = ScrollView(activity).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
            isFillViewport = true
            val body = column().apply {
                setPadding(16.dp, 16.dp, 16.dp, 24.dp)
                val header = row().apply {
                    addView(
                        column().apply {
                            layoutParams = LinearLayout.LayoutParams(
                                0,
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                1f,
                            )
                            addView(label("发现好内容", 28f, bold = true))
                            addView(
                                label("按兴趣挑选，让每一次观看都有收获", 12f, SampleTheme.textMuted).apply {
                                    setPadding(0, 5.dp, 0, 0)
                                },
                            )
                        },
                    )
                    // The button is also stored in bindings so setStatus can disable and relabel
                    // it during a refresh.
                    val refresh = widgets.headerButton("刷新媒体") { actions.onRefreshCourses() }
                    addView(refresh)
                    bindings.catalogRefreshButton = refresh
                }
                addView(header)
                addView(bindings.catalogStatusText)
                addView(search)
                addView(facets)
                addView(bindings.catalogList)
            }
            addView(body)
        }
        // Initial render of both the facets and the results from the current state.
        renderCatalog()
        return catalogPage
    }

    // Every prefix of each category path, e.g. "a/b/c" yields "a", "a/b" and "a/b/c".
    private fun paths(): List<String> = screenState.catalogVideos
        .flatMap { video ->
            video.categoryPaths.flatMap { categoryPath ->
                categoryPath.split('/').filter { it.isNotEmpty() }.indices.map { index ->
                    categoryPath.split('/').filter { it.isNotEmpty() }.take(index + 1).joinToString("/")
                }
            }
        }
        .distinct()
        .sorted()

    /**
     * Both guards make this a no-op until the chrome is bound and createSection has built the
     * filter container, so it can be called safely right after a catalog load.
     */
    fun renderCatalog() {
        if (!bindings.hasCatalogChrome) return
        if (!::facets.isInitialized) return
        val paths = paths()
        // Drop category selections whose path is no longer in the catalog.
        screenState.catalogCategorySelections.entries.removeAll {
            // The "__none__" key holds the uncategorized choice rather than a path, so it is
            // exempt; every other entry is keyed by a top-level category and valued with a
            // selected path.
            it.key != "__none__" && it.value !in paths
        }
        // Blank or missing languages are skipped, so the language facet lists only real values,
        // sorted and without duplicates.
        val languages = screenState.catalogVideos.mapNotNull { it.language?.takeIf(String::isNotBlank) }
            .distinct()
            .sorted()
        // A chosen language that no longer appears in the catalog falls back to "不限", which means
        // no language filter.
        if (screenState.catalogLanguage != "不限" && screenState.catalogLanguage !in languages) {
            screenState.catalogLanguage = "不限"
        }
        setStatus(screenState.catalogStatus)
        renderFacets(paths, languages)
        renderResults()
    }

    /**
     * Shared by every chip: after the state change, paging returns to 24 items and the whole
     * catalog is redrawn so the selected chip styles stay in step.
     */
    private fun changeFilter(action: () -> Unit) {
        action()
        screenState.catalogVisibleCount = 24
        renderCatalog()
    }

    /**
     * Selected chips use white bold text on the accent colour; isSelected is also set so the
     * selected state is exposed on the view itself.
     */
    private fun chip(title: String, selected: Boolean, action: () -> Unit): TextView =
        label(title, 13f, if (selected) 0xffffffff.toInt() else SampleTheme.textMuted, selected).apply {
            gravity = Gravity.CENTER
            minHeight = 40.dp
            setPadding(13.dp, 4.dp, 13.dp, 4.dp)
            background = rounded(
                if (selected) SampleTheme.accent else SampleTheme.cardBackground,
                22f,
            )
            layoutParams = withMargins(
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                ),
                0, 0, 7.dp, 0,
            )
            isSelected = selected
            isFocusable = true
            setOnClickListener { changeFilter(action) }
        }

    /**
     * Chip rows can be wider than the screen, so they scroll sideways with the scroll bar hidden.
     */
    private fun horizontal(content: LinearLayout): HorizontalScrollView = HorizontalScrollView(activity).apply {
        isHorizontalScrollBarEnabled = false
        addView(content)
    }

    /**
     * One labelled row of mutually exclusive chips; the option equal to selected is highlighted,
     * and tapping any chip passes that option to action through changeFilter.
     */
    private fun facet(
        title: String,
        options: List<String>,
        selected: String,
        root: String? = null,
        action: (String) -> Unit,
    ): View = column().apply {
        setPadding(0, 10.dp, 0, 0)
        addView(label(title, 12f, SampleTheme.textMuted, true).apply { setPadding(0, 0, 0, 7.dp) })
        val chips = row()
        options.forEach { option ->
            chips.addView(
                chip(
                    title = when {
                        // With root "a", the option "a" is shown with a "全部" prefix, "a/b/c" is
                        // shown as "b/c", and "不限" has no such prefix so it is shown unchanged.
                        option == root -> "全部" + option
                        root != null -> option.removePrefix("$root/")
                        else -> option
                    },
                    selected = option == selected,
                ) { action(option) },
            )
        }
        addView(horizontal(chips))
    }

    /**
     * Rebuilds the panel from scratch: a quick row of type and state chips, a collapse header, and
     * then either a one-line summary when collapsed or one facet per top-level category plus
     * language and duration when expanded.
     */
    private fun renderFacets(paths: List<String>, languages: List<String>) {
        facets.removeAllViews()
        facets.addView(row().apply {
            listOf("全部", "视频", "音频").forEach { type ->
                addView(chip(type, screenState.catalogMediaType == type) { screenState.catalogMediaType = type })
            }
            addView(chip("已选修", screenState.catalogEnrolledOnly) {
                screenState.catalogEnrolledOnly = !screenState.catalogEnrolledOnly
            })
            // Uncategorized excludes categories: turning it on clears every category selection,
            // and turning it off leaves no selections at all.
            addView(chip("未分类", screenState.catalogCategorySelections.containsKey("__none__")) {
                val selected = screenState.catalogCategorySelections.containsKey("__none__")
                screenState.catalogCategorySelections.clear()
                if (!selected) screenState.catalogCategorySelections["__none__"] = "__uncategorized__"
            })
        }.let(::horizontal))
        facets.addView(row().apply {
            setPadding(0, 12.dp, 0, 0)
            addView(label(
                if (screenState.catalogFiltersExpanded) "分类与属性  ∧" else "分类与属性  ∨",
                14f, bold = true,
            ).apply {
                layoutParams = LinearLayout.LayoutParams(0, 44.dp, 1f)
                gravity = Gravity.CENTER_VERTICAL
                isFocusable = true
                // Expanding or collapsing redraws directly instead of going through changeFilter,
                // so paging is not reset.
                setOnClickListener {
                    screenState.catalogFiltersExpanded = !screenState.catalogFiltersExpanded
                    renderCatalog()
                }
            })
            addView(label("重置", 13f, SampleTheme.link).apply {
                gravity = Gravity.CENTER
                minHeight = 44.dp
                setPadding(12.dp, 0, 0, 0)
                isFocusable = true
                setOnClickListener { resetFilters() }
            })
        })
        if (!screenState.catalogFiltersExpanded) {
            // Collapsed view: the chosen category paths, language and duration are joined with " ·
            // ", and "不限" values are dropped. For example, a category "a/b" plus a language "en"
            // shows "a/b · en". Media type, enrolment and the query are not part of this summary.
            val selectedCategories = screenState.catalogCategorySelections.values.map {
                if (it == "__uncategorized__") "未分类" else it
            }
            val selectedValues = selectedCategories + listOf(screenState.catalogLanguage, screenState.catalogDuration)
                .filter { it != "不限" }
            val summary = selectedValues.joinToString(" · ")
            if (summary.isNotEmpty()) {
                facets.addView(label(summary, 12f, SampleTheme.accentDeep))
            }
            return
        }
        // Only paths without a slash are roots; each root's facet offers the root itself and every
        // deeper prefix under it.
        paths.filterNot { it.contains('/') }.forEach { category ->
            val children = paths.filter { it == category || it.startsWith("$category/") }
            facets.addView(
                facet(
                    title = category,
                    options = listOf("不限") + children,
                    selected = screenState.catalogCategorySelections[category] ?: "不限",
                    root = category,
                ) { value ->
                    screenState.catalogCategorySelections.remove("__none__")
                    // "不限" removes the root's entry so that the category no longer constrains
                    // results; any other value replaces the single selection for that root.
                    if (value == "不限") {
                        screenState.catalogCategorySelections.remove(category)
                    } else {
                        screenState.catalogCategorySelections[category] = value
                    }
                },
            )
        }
        // The language facet is hidden when no video has a language.
        if (languages.isNotEmpty()) {
            facets.addView(
                facet("语言", listOf("不限") + languages, screenState.catalogLanguage) {
                    screenState.catalogLanguage = it
                },
            )
        }
        facets.addView(
            facet("时长", listOf("不限", "10分钟内", "10–30分钟", "30分钟以上"), screenState.catalogDuration) {
                screenState.catalogDuration = it
            },
        )
        // The hint about combining rows appears only when at least one category row was drawn.
        if (paths.isNotEmpty()) {
            facets.addView(
                label("同一行任选一项，不同属性可组合筛选", 11f, SampleTheme.textMuted).apply {
                    setPadding(0, 12.dp, 0, 0)
                },
            )
        }
    }

    /**
     * Decides the heading and whether the featured card and clear button appear; the sort order is
     * not treated as a filter.
     */
    private fun hasFilters(): Boolean =
        screenState.catalogQuery.isNotBlank() ||
                screenState.catalogMediaType != "全部" ||
                screenState.catalogEnrolledOnly ||
                screenState.catalogLanguage != "不限" ||
                screenState.catalogDuration != "不限" ||
                screenState.catalogCategorySelections.isNotEmpty()

    /**
     * A video must pass every active criterion; an inactive criterion ("全部", "不限", false, an empty
     * query or no selections) always passes.
     */
    private fun filteredVideos(): List<TrainingVideoSummary> = screenState.catalogVideos
        .filter { video ->
            val duration = video.durationMs ?: -1L
            // The query is trimmed and matched case-insensitively as a substring of the title,
            // language and category paths joined with spaces, so a blank query matches everything.
            val searchableText = (listOf(video.title, video.language.orEmpty()) + video.categoryPaths)
                .joinToString(" ")
            val query = screenState.catalogQuery.trim()
            (query.isEmpty() || searchableText.contains(query, true)) &&
            (screenState.catalogMediaType == "全部" ||
                (screenState.catalogMediaType == "视频" && video.contentType?.startsWith("video/") == true) ||
                (screenState.catalogMediaType == "音频" && video.contentType?.startsWith("audio/") == true)) &&
            (!screenState.catalogEnrolledOnly ||
                screenState.courseEnrollment[video.videoHash] == true) &&
                (screenState.catalogLanguage == "不限" || screenState.catalogLanguage == video.language) &&
                when (screenState.catalogDuration) {
                    "10分钟内" -> duration > 0 && duration < 600_000
                    "10–30分钟" -> duration in 600_000..1_800_000
                    "30分钟以上" -> duration > 1_800_000
                    else -> true
                } &&
                screenState.catalogCategorySelections.values.all { selected ->
                    if (selected == "__uncategorized__") {
                        video.categoryPaths.isEmpty()
                    } else {
                        video.categoryPaths.any {
                            it == selected || it.startsWith("$selected/")
                        }
                    }
                }
        }
        .let { videos ->
            when (screenState.catalogOrdering) {
                "时长从短到长" -> videos.sortedBy { it.durationMs ?: Long.MAX_VALUE }
                "时长从长到短" -> videos.sortedByDescending { it.durationMs ?: -1L }
                "按名称" -> videos.sortedBy { it.title.lowercase() }
                else -> videos
            }
        }

    /**
     * Clears and refills the result list without touching the filter panel, which lets search,
     * sorting and paging redraw less than renderCatalog.
     */
    private fun renderResults() {
        if (!bindings.hasCatalogChrome) return
        bindings.catalogList.removeAllViews()
        val videos = filteredVideos()
        // The featured card shows only when no filters are active, and it always uses the first
        // catalog video regardless of the chosen sort order.
        if (!hasFilters()) {
            screenState.catalogVideos.firstOrNull()?.let { bindings.catalogList.addView(featured(it)) }
        }
        bindings.catalogList.addView(
            row().apply {
                setPadding(0, 0, 0, 16.dp)
                addView(
                    column().apply {
                        layoutParams = LinearLayout.LayoutParams(
                            0,
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            1f,
                        )
                        addView(label(if (hasFilters()) "筛选结果" else "全部媒体", 20f, bold = true))
                        // The first count is the number of filtered matches, not the number shown
                        // on this page.
                        addView(label(
                            "${videos.size} 部内容 · 共 ${screenState.catalogVideos.size} 部",
                            12f,
                            SampleTheme.textMuted,
                        ))
                    },
                )
                val ordering = label("${screenState.catalogOrdering} ▾", 12f, SampleTheme.link).apply {
                    minHeight = 44.dp
                    gravity = Gravity.CENTER
                    isFocusable = true
                }
                ordering.setOnClickListener {
                    PopupMenu(activity, ordering).apply {
                        listOf("默认排序", "时长从短到长", "时长从长到短", "按名称")
                            .forEach { menu.add(it) }
                        // The menu item title is stored as the ordering, so it must match the
                        // strings handled in filteredVideos exactly.
                        setOnMenuItemClickListener { item ->
                            screenState.catalogOrdering = item.title.toString()
                            screenState.catalogVisibleCount = 24
                            renderResults()
                            true
                        }
                    }.show()
                }
                addView(ordering)
            },
        )
        // Empty results show a message in priority order: still refreshing, then an empty catalog,
        // then no matches. The clear button is offered only when a filter could explain the empty
        // list.
        if (videos.isEmpty()) {
            bindings.catalogList.addView(
                widgets.infoCard(
                    when {
                        screenState.catalogIsRefreshing -> "正在同步媒体…"
                        screenState.catalogVideos.isEmpty() -> "暂无可播放媒体"
                        else -> "没有找到符合条件的媒体，试试其他分类或清空筛选"
                    },
                ),
            )
            if (hasFilters()) {
                // This chip also goes through changeFilter, so resetFilters runs before paging is
                // reset and the catalog is redrawn again.
                bindings.catalogList.addView(chip("清空筛选", true) { resetFilters() })
            }
            return
        }
        // The column count follows the screen width in dp: 840 or more gives 4, 600 or more gives
        // 3, and anything smaller gives 2. For example, 700 gives 3.
        val width = activity.resources.configuration.screenWidthDp
        val columns = when {
            width >= 840 -> 4
            width >= 600 -> 3
            else -> 2
        }
        // Only the first catalogVisibleCount matches are drawn, split into rows of columns cards.
        // For example, 24 visible items in 3 columns make 8 rows.
        videos.take(screenState.catalogVisibleCount).chunked(columns).forEach { chunk ->
            bindings.catalogList.addView(row().apply {
                gravity = Gravity.TOP
                layoutParams = withMargins(
                    LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
                    0, 0, 0, 20.dp,
                )
                chunk.forEachIndexed { index, video ->
                    addView(
                        poster(video),
                        LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                            // The gap is 6dp on each inner side, so neighbouring cards are 12dp
                            // apart and the outer edges stay flush.
                            setMargins(
                                if (index == 0) 0 else 6.dp,
                                0,
                                if (index == columns - 1) 0 else 6.dp,
                                0,
                            )
                        },
                    )
                }
                // A short last row is padded with empty weighted views so that its cards keep the
                // same width as those in full rows.
                repeat(columns - chunk.size) {
                    addView(View(activity), LinearLayout.LayoutParams(0, 0, 1f))
                }
            })
        }
        // Shows how many matches are still hidden. For example, 30 matches with 24 visible shows
        // 6, and each tap reveals 24 more.
        if (videos.size > screenState.catalogVisibleCount) {
            bindings.catalogList.addView(label(
                "加载更多（还有 ${videos.size - screenState.catalogVisibleCount} 部）",
                14f,
                SampleTheme.link,
            ).apply {
                minHeight = 48.dp
                gravity = Gravity.CENTER
                isFocusable = true
                setOnClickListener {
                    screenState.catalogVisibleCount += 24
                    renderResults()
                }
            })
        }
    }

    // Picks a gradient from the palette deterministically by the video hash.
    private fun cover(video: TrainingVideoSummary, radius: Float): GradientDrawable {
        val palette = listOf(
            intArrayOf(0xff154e68.toInt(), 0xff102b40.toInt()),
            intArrayOf(0xff5a406d.toInt(), 0xff25233f.toInt()),
            intArrayOf(0xff286357.toInt(), 0xff102f35.toInt()),
            intArrayOf(0xff785137.toInt(), 0xff352a37.toInt()),
        )
        // The seed is the sum of the hash's character codes, reduced modulo the palette size. For
        // example, "ab" gives 97 + 98 = 195, and 195 % 4 = 3 selects the last pair, so a video
        // always gets the same cover.
        val seed = video.videoHash.sumOf { it.code }
        return GradientDrawable(GradientDrawable.Orientation.TL_BR, palette[seed % palette.size]).apply {
            cornerRadius = radius.dp.toFloat()
        }
    }

    /**
     * Large hero card for the first catalog video; it shows only the video's first category path,
     * with slashes displayed as " · ", and falls back to a fixed prompt when the video has no
     * category.
     */
    private fun featured(video: TrainingVideoSummary): View = column().apply {
        background = cover(video, 20f)
        setPadding(22.dp, 20.dp, 22.dp, 22.dp)
        layoutParams = withMargins(
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT),
            0, 0, 0, 22.dp,
        )
        minimumHeight = 180.dp
        addView(label("即刻开看", 11f, 0xbbffffff.toInt()))
        addView(label(video.title, 24f, 0xffffffff.toInt(), true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 12.dp, 0, 10.dp)
        })
        val categoryText = video.categoryPaths.firstOrNull()?.replace("/", " · ") ?: "探索你的下一部好内容"
        addView(label(categoryText, 12f, 0xccffffff.toInt()).apply { maxLines = 1 })
        addView(label("▶  播放并开始学习", 13f, 0xffffffff.toInt(), true).apply {
            setPadding(0, 18.dp, 0, 0)
        })
        isFocusable = true
        contentDescription = "播放 ${video.title}"
        setOnClickListener { actions.onSelectCourse(video) }
    }

    /**
     * Grid card: active marks the course currently being studied and adds an outline, while
     * enrolled reflects enrolment.
     */
    private fun poster(video: TrainingVideoSummary): View = column().apply {
        val active = screenState.currentCourse?.videoHash == video.videoHash
        val enrolled = screenState.courseEnrollment[video.videoHash] == true
        addView(column().apply {
            background = cover(video, 14f).also {
                if (active) it.setStroke(2.dp, SampleTheme.accentDeep)
            }
            setPadding(13.dp, 13.dp, 13.dp, 13.dp)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                180.dp,
            )
            addView(label(
                when {
                    video.contentType?.startsWith("audio/") == true -> "音频  ≋"
                    video.contentType?.startsWith("video/") == true -> "视频  ▶"
                    else -> "媒体  ▶"
                },
                10f,
                0xccffffff.toInt(),
            ))
            // This weighted spacer pushes the title and status to the bottom of the fixed 180dp
            // cover.
            addView(View(activity), LinearLayout.LayoutParams(1, 0, 1f))
            addView(label(video.title, 19f, 0xffffffff.toInt(), true).apply {
                maxLines = 3
                ellipsize = TextUtils.TruncateAt.END
            })
            addView(label(
                "${if (active) "正在学习" else if (enrolled) "已选修" else "可选修"} · ${PlaybackFormat.time(video.durationMs ?: -1L)}",
                10f,
                0xccffffff.toInt(),
            ).apply { setPadding(0, 10.dp, 0, 0) })
        })
        addView(label(video.title, 14f, bold = true).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 7.dp, 0, 0)
        })
        // Multiple category paths are joined with " / ", while the slashes inside each path are
        // shown as " · ".
        addView(label(
            video.categoryPaths.joinToString(" / ") { it.replace("/", " · ") },
            11f,
            SampleTheme.textMuted,
        ).apply {
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setPadding(0, 5.dp, 0, 0)
        })
        addView(label(
            "${video.sentenceCount} 句${video.language?.let { " · $it" }.orEmpty()}",
            11f,
            SampleTheme.textMuted,
        ).apply { setPadding(0, 5.dp, 0, 0) })
        isFocusable = true
        contentDescription = "播放 ${video.title}${if (active) "，正在学习" else ""}"
        setOnClickListener { actions.onSelectCourse(video) }
    }

    /**
     * Restores every filter to its inactive value and returns to the first page, but keeps the
     * sort order and the expanded or collapsed state.
     */
    private fun resetFilters() {
        screenState.catalogMediaType = "全部"
        screenState.catalogEnrolledOnly = false
        screenState.catalogLanguage = "不限"
        screenState.catalogDuration = "不限"
        screenState.catalogCategorySelections.clear()
        screenState.catalogQuery = ""
        screenState.catalogVisibleCount = 24
        // setText notifies the search box's TextWatcher, which writes the same empty query back
        // and renders the results once more before renderCatalog rebuilds everything.
        search.setText("")
        renderCatalog()
    }

    /**
     * The loading card replaces the list only while the catalog is empty, so refreshing an already
     * loaded catalog keeps the current results visible.
     */
    fun showLoading() {
        if (!bindings.hasCatalogChrome || screenState.catalogVideos.isNotEmpty()) return
        bindings.catalogList.removeAllViews()
        bindings.catalogList.addView(widgets.infoCard("媒体加载中…"))
    }

    /**
     * The status text is written only when the chrome is bound, but the refresh button is updated
     * whenever it is bound. While a refresh runs, the button is disabled, dimmed to 55% and
     * relabelled.
     */
    fun setStatus(text: String) {
        if (bindings.hasCatalogChrome) bindings.catalogStatusText.text = text
        bindings.catalogRefreshButton?.apply {
            isEnabled = !screenState.catalogIsRefreshing
            alpha = if (screenState.catalogIsRefreshing) 0.55f else 1f
            this.text = if (screenState.catalogIsRefreshing) "刷新中" else "刷新媒体"
        }
    }
}
