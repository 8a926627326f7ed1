/*
 * Persists each user's vocabulary notebook as a JSON array string in a private SharedPreferences
 * file, keyed by user id. Every operation reads the whole list through words, changes it in memory
 * and writes it all back through save. A blank user id makes reads return empty and makes writes
 * do nothing.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.SharedPreferences

import org.json.JSONArray
import org.json.JSONObject

internal class VocabularyStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCE_FILE, Context.MODE_PRIVATE)

    fun words(userId: String): List<VocabularyWord> {
        if (userId.isBlank()) return emptyList()
        // Any parse failure, including a missing word or reference in a single entry, turns the
        // entire list into an empty list rather than skipping the bad entry.
        return runCatching {
            val items = JSONArray(preferences.getString(userId, "[]"))
            (0 until items.length()).map { index ->
                items.getJSONObject(index).let {
                    VocabularyWord(
                        word = it.getString("word"),
                        reference = it.getString("reference"),
                        courseTitle = it.optString("course_title"),
                        sentenceIndex = it.optInt("sentence_index", -1),
                        explanation = it.optString("explanation"),
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    fun replaceAll(userId: String, entries: List<VocabularyWord>) {
        if (userId.isBlank()) return
        // The first entry for each key wins.
        val merged = entries
            .filter { it.word.isNotBlank() }
            .distinctBy { it.key }
        save(userId, merged)
    }

    /**
     * New entries are prepended, so the newest appears first. A blank word or a duplicate key
     * returns false and leaves storage untouched.
     */
    fun add(userId: String, entry: VocabularyWord): Boolean {
        if (userId.isBlank() || entry.word.isBlank()) return false
        val current = words(userId)
        if (current.any { it.key == entry.key }) return false
        save(userId, listOf(entry) + current)
        return true
    }

    fun remove(userId: String, key: String) {
        if (userId.isBlank()) return
        save(userId, words(userId).filterNot { it.key == key })
    }

    /**
     * Matches on both key and exact reference, so the same word saved from another sentence is a
     * separate entry. The trimmed text is stored, and false means nothing was written.
     */
    fun saveExplanation(userId: String, entry: VocabularyWord, explanation: String): Boolean {
        val normalized = explanation.trim()
        if (userId.isBlank() || normalized.isBlank()) return false
        val current = words(userId)
        if (current.none { it.key == entry.key && it.reference == entry.reference }) return false
        val updated = current.map {
            if (it.key == entry.key && it.reference == entry.reference) it.copy(explanation = normalized) else it
        }
        save(userId, updated)
        return true
    }

    /**
     * Unlike saveExplanation, this stores the text untrimmed, even when it is blank, and rewrites
     * the list even if no entry matches.
     */
    fun restoreExplanation(userId: String, entry: VocabularyWord, explanation: String) {
        if (userId.isBlank()) return
        val restored = words(userId).map {
            if (it.key == entry.key && it.reference == entry.reference) it.copy(explanation = explanation) else it
        }
        save(userId, restored)
    }

    private fun save(userId: String, words: List<VocabularyWord>) {
        val items = JSONArray()
        words.forEach { word ->
            items.put(
                JSONObject()
                    .put("word", word.word)
                    .put("reference", word.reference)
                    .put("course_title", word.courseTitle)
                    .put("sentence_index", word.sentenceIndex)
                    .put("explanation", word.explanation),
            )
        }
        // Because apply updates the in-memory values at once, a following words call already sees
        // the change.
        preferences.edit().putString(userId, items.toString()).apply()
    }

    private companion object {
        const val PREFERENCE_FILE = "vocabulary_notebook"
    }
}
