/*
 * The app's light and dark palettes. configure picks one from the saved appearance (follow the
 * system, light or dark) and, when following the system, from its night mode; every view built in
 * code reads its colours here, and the activity sets styleResource as its theme.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.res.Configuration

object SampleTheme {
    enum class Appearance(val label: String) {
        SYSTEM("跟随系统"),
        LIGHT("浅色"),
        DARK("深色"),
    }

    private const val PREFS = "appearance"
    private const val KEY = "appearance"

    private var dark = false

    /** Resolves the palette from the saved appearance and, for SYSTEM, the context's night mode. */
    fun configure(context: Context) {
        dark = when (appearance(context)) {
            Appearance.LIGHT -> false
            Appearance.DARK -> true
            Appearance.SYSTEM ->
                context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                    Configuration.UI_MODE_NIGHT_YES
        }
    }

    fun isDark(): Boolean = dark

    val styleResource: Int get() = if (dark) R.style.AppThemeDark else R.style.AppThemeLight

    /** The saved choice; SYSTEM when none (or an unknown one) is saved. */
    fun appearance(context: Context): Appearance {
        val saved = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, null)
        return Appearance.values().firstOrNull { it.name == saved } ?: Appearance.SYSTEM
    }

    fun saveAppearance(context: Context, appearance: Appearance) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, appearance.name).apply()
    }

    private fun pick(light: Long, night: Long): Int = (if (dark) night else light).toInt()

    /** Page background. */
    val background: Int get() = pick(0xFFF6F7FB, 0xFF121418)
    /** Panels and inputs on the background. */
    val surface: Int get() = pick(0xFFFFFFFF, 0xFF1E2128)
    /** Raised cards and popups. */
    val cardBackground: Int get() = pick(0xFFFFFFFF, 0xFF262A33)
    val textPrimary: Int get() = pick(0xFF1B1F27, 0xFFECEFF4)
    val textMuted: Int get() = pick(0xFF5F6673, 0xFFA7AEBB)
    /** Quieter than muted, for loading and hint lines. */
    val textSubtle: Int get() = pick(0xFF737A87, 0xFF8E96A4)
    val link: Int get() = pick(0xFF1E5BD8, 0xFF82AEFF)
    /** Filled chips and primary buttons under white text. */
    val accent: Int get() = pick(0xFF2563EB, 0xFF2F6BE0)
    /** Accent text and strokes on surfaces. */
    val accentDeep: Int get() = pick(0xFF1D4ED8, 0xFF9DBBFF)
    /** Status lines on the background. */
    val accentLight: Int get() = pick(0xFF3366D6, 0xFF8DB3FF)
    val border: Int get() = pick(0xFFD9DEE7, 0xFF3A3F4B)
    val lightBorder: Int get() = pick(0xFFE6E9F0, 0xFF30343E)
    /** Secondary filled buttons under white text. */
    val button: Int get() = pick(0xFF3F4B5E, 0xFF46526A)
    /** Highlighted rows under primary text. */
    val selected: Int get() = pick(0xFFE8F0FE, 0xFF25314A)
    val readingTranslation: Int get() = pick(0xFF4A6590, 0xFFA5BCE0)
    val errorText: Int get() = pick(0xFFC62828, 0xFFFF8A80)
}
