/*
 * Tokenizes text into words with offsets and finds where a recognized transcript departs from a
 * reference. differences fills a word-level edit-distance table keyed by normalized words, then
 * backtracks from its last cell to collect mismatches in reading order.
 */
package cn.solvelor.oraltrainer

import java.text.Normalizer
import java.util.Locale

internal object AssessmentText {
    /**
     * A word starts with a letter or digit and may join parts with apostrophes or hyphens, so
     * "it’s" and "well-known" each stay one word.
     */
    private val wordPattern = Regex(
        "[\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N}]*(?:['’－-][\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N}]*)*",
    )

    data class Word(val text: String, val start: Int, val end: Int) {
        val key: String get() = normalize(text)
    }

    fun words(text: String): List<Word> {
        return wordPattern.findAll(text).map {
            Word(it.value, it.range.first, it.range.last + 1)
        }.toList()
    }

    /**
     * NFKC folds compatibility forms such as full-width letters, then curly apostrophes and case
     * are unified, so "Don’t" and "don't" share a key.
     */
    fun normalize(word: String): String {
        return Normalizer.normalize(word, Normalizer.Form.NFKC)
            .replace('’', '\'')
            .lowercase(Locale.ROOT)
    }

    /**
     * Null unless the text holds exactly one word.
     */
    fun selectedWord(text: String): String? = words(text).singleOrNull()?.text

    // Aligns both word lists by word-level edit distance and returns the recognized
    // words that were substituted or inserted relative to the reference.
    fun differences(reference: String, recognized: String): List<Word> {
        val ref = words(reference)
        val rec = words(recognized)
        val distances = Array(ref.size + 1) { IntArray(rec.size + 1) }
        for (i in 0..ref.size) distances[i][0] = i
        for (j in 0..rec.size) distances[0][j] = j
        for (i in 1..ref.size) {
            for (j in 1..rec.size) {
                val cost = if (ref[i - 1].key == rec[j - 1].key) 0 else 1
                distances[i][j] = minOf(
                    distances[i - 1][j] + 1,
                    distances[i][j - 1] + 1,
                    distances[i - 1][j - 1] + cost,
                )
            }
        }
        val result = mutableListOf<Word>()
        var i = ref.size
        var j = rec.size
        while (i > 0 || j > 0) {
            val cost = if (i > 0 && j > 0 && ref[i - 1].key == rec[j - 1].key) 0 else 1
            if (i > 0 && j > 0 && distances[i][j] == distances[i - 1][j - 1] + cost) {
                if (cost == 1) result += rec[j - 1]
                i -= 1
                j -= 1
            } else if (i > 0 && distances[i][j] == distances[i - 1][j] + 1) {
                i -= 1
            } else {
                result += rec[j - 1]
                j -= 1
            }
        }
        return result.asReversed()
    }
}
