/*
 * Keeps each user's favorite sentence indexes in private SharedPreferences as one sorted,
 * comma-separated string per user and media id. The key is the prefix, then the user, a colon and
 * the media id. toggle and indexes work on a single media entry. allIndexes and replaceAll scan
 * every key with the user's prefix to read or overwrite the whole set. migrateLegacyTokenFavorites
 * copies entries stored under a token-hash user key into the user id's keys, without overwriting
 * entries that already exist there.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest

class SentenceFavoriteStore(context: Context) {
    private val preferences: SharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun toggle(userKey: String, mediaId: String, sentenceIndex: Int): Boolean {
        val key = storageKey(userKey, mediaId) ?: return false
        val current = readIndexes(key)
        // Set arithmetic flips membership: with 2 and 5 stored, toggling 5 leaves "2", and
        // toggling 3 stores "2,3,5".
        val updated = if (sentenceIndex in current) current - sentenceIndex else current + sentenceIndex
        preferences.edit().putString(key, updated.sorted().joinToString(SEPARATOR)).apply()
        // Returns true when the index is now a favorite.
        return sentenceIndex in updated
    }

    fun indexes(userKey: String, mediaId: String): Set<Int> =
        storageKey(userKey, mediaId)?.let(::readIndexes).orEmpty()

    fun allIndexes(userKey: String): List<LocalSentenceFavorite> {
        if (userKey.isBlank()) return emptyList()
        // Uses the same prefix layout as storageKey, and takes the rest of each matching key as
        // the media id.
        val prefix = "$KEY_PREFIX$userKey:"
        return preferences.all
            .filterKeys { key -> key.startsWith(prefix) }
            .flatMap { (key, value) ->
                val mediaId = key.removePrefix(prefix)
                (value as? String).orEmpty()
                    .split(SEPARATOR)
                    .mapNotNull { it.trim().toIntOrNull() }
                    .toSet()
                    .takeIf { mediaId.isNotBlank() && it.isNotEmpty() }
                    ?.map { LocalSentenceFavorite(mediaId = mediaId, sentenceIndex = it) }
                    .orEmpty()
            }
    }

    fun replaceAll(userKey: String, favorites: List<LocalSentenceFavorite>) {
        if (userKey.isBlank()) return
        val grouped = favorites
            .filter { it.mediaId.isNotBlank() && it.sentenceIndex >= 0 }
            .groupBy(LocalSentenceFavorite::mediaId)
            .mapValues { (_, values) -> values.map(LocalSentenceFavorite::sentenceIndex).toSortedSet() }
        val prefix = "$KEY_PREFIX$userKey:"
        // Every existing key for this user is removed first, so media missing from favorites lose
        // their entries.
        preferences.all.keys
            .filter { it.startsWith(prefix) }
            .forEach { preferences.edit().remove(it).apply() }
        // New values are written together in one edit after the removals.
        preferences.edit().apply {
            grouped.forEach { (mediaId, indexes) ->
                putString(prefix + mediaId, indexes.joinToString(SEPARATOR))
            }
        }.apply()
    }

    fun migrateLegacyTokenFavorites(token: String, userId: String) {
        if (token.isBlank() || userId.isBlank()) return
        val legacyUserKey = legacyTokenUserKey(token)
        // Nothing to migrate when the hashed key already equals the user id, because source and
        // target keys would be identical.
        if (legacyUserKey == userId) return
        val targetPrefix = "$KEY_PREFIX$userId:"
        val legacyPrefix = "$KEY_PREFIX$legacyUserKey:"
        preferences.all.keys
            .filter { it.startsWith(legacyPrefix) }
            .forEach { legacyKey ->
                val mediaId = legacyKey.removePrefix(legacyPrefix)
                val targetKey = targetPrefix + mediaId
                // Existing entries for the user win; only media with no stored value are copied.
                if (mediaId.isNotBlank() && preferences.getString(targetKey, null) == null) {
                    preferences.edit().putString(targetKey, preferences.getString(legacyKey, null)).apply()
                }
            }
    }

    /**
     * Unparseable pieces are skipped, so a missing key or an empty string gives an empty set.
     */
    private fun readIndexes(key: String): Set<Int> =
        preferences.getString(key, null)
            .orEmpty()
            .split(SEPARATOR)
            .mapNotNull { it.trim().toIntOrNull() }
            .toSet()

    private fun storageKey(userKey: String, mediaId: String): String? {
        val normalizedUser = userKey.trim()
        val normalizedMedia = mediaId.trim()
        // A blank user or media id gives null, which makes toggle return false and indexes return
        // an empty set.
        if (normalizedUser.isEmpty() || normalizedMedia.isEmpty()) return null
        return "$KEY_PREFIX$normalizedUser:$normalizedMedia"
    }

    companion object {
        private const val PREFERENCES_NAME = "sentence_reading_favorites"
        private const val KEY_PREFIX = "indexes"
        private const val SEPARATOR = ","

        // First 24 hex characters of the token's SHA-256 digest.
        fun legacyTokenUserKey(token: String): String {
            val digest = MessageDigest.getInstance("SHA-256").digest(token.toByteArray(Charsets.UTF_8))
            // Each byte is printed as two lowercase hex digits, so the 24 characters kept come
            // from the first 12 digest bytes.
            return digest.joinToString("") { byte -> "%02x".format(byte) }.take(24)
        }
    }
}
