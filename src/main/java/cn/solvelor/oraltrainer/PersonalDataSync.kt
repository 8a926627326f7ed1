/*
 * Keeps a signed-in user's sentence favorites and vocabulary words in step with the server, and
 * undoes a local change when its request fails. A shared generation counter stamps every flow:
 * syncAll and cancel bump it and cancel tracked requests, and each callback compares its captured
 * token with the current value before touching a store or calling onChanged. On a user's first
 * sync, local favorites and then local words are uploaded one at a time; a per-user flag is
 * written only if every upload in that generation succeeded. After both flags are set, syncAll
 * just fetches both lists and replaces the local copies.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import android.content.SharedPreferences
import cn.solvelor.oraltrainer.sdk.AuthSession
import cn.solvelor.oraltrainer.sdk.CancellableRequest
import cn.solvelor.oraltrainer.sdk.UserApi
import cn.solvelor.oraltrainer.sdk.UserApiException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong

internal class PersonalDataSync(
    private val context: Context,
    private val userApi: UserApi,
    private val favoriteStore: SentenceFavoriteStore,
    private val vocabularyStore: VocabularyStore,
) {
    /**
     * Holds only the per-user seeded flags built by favoritesSeededKey and vocabularySeededKey.
     */
    private val syncPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Every request this class starts is added here so cancelRequests can abort it; copy-on-write
     * lets the forEach there run while callbacks append new requests.
     */
    private val requests = CopyOnWriteArrayList<CancellableRequest>()
    /**
     * Each flow captures the current value as its token; any later increment makes that token
     * stale.
     */
    private val generation = AtomicLong()
    /**
     * Tokens of generations in which any seed upload failed; the markXSeeded methods refuse to set
     * a flag for them.
     */
    private val failedSeedGenerations = ConcurrentHashMap.newKeySet<Long>()

    /**
     * Invalidate every in-flight personal-data request so delayed responses
     * cannot write into stale state.
     */
    fun cancel() {
        generation.incrementAndGet()
        cancelRequests()
    }

    fun syncAll(session: AuthSession, onChanged: () -> Unit = {}) {
        // Incrementing before cancelling makes earlier tokens stale first, so a response that
        // races the cancellation is still ignored.
        val token = generation.incrementAndGet()
        cancelRequests()
        favoriteStore.migrateLegacyTokenFavorites(session.token, session.user.id)
        val favoritesSeeded = syncPreferences.getBoolean(favoritesSeededKey(session.user.id), false)
        val vocabularySeeded = syncPreferences.getBoolean(vocabularySeededKey(session.user.id), false)
        // Read now, before any async work, so the favorites callback acts on the flag as it was at
        // the start.
        val mergeVocabulary = !vocabularySeeded
        // With both flags false the chain is: upload favorites, set their flag, upload words, set
        // their flag, fetch favorites, fetch words, then onChanged.
        if (!favoritesSeeded) {
            val localFavorites = favoriteStore.allIndexes(session.user.id)
            seedFavorites(session, localFavorites, token) { seedSucceeded ->
                if (!seedSucceeded) {
                    // A failed seed stops the chain before fetchBoth, so replaceAll never
                    // overwrites local items that did not reach the server.
                    return@seedFavorites
                }
                if (mergeVocabulary) {
                    val localVocabulary = vocabularyStore.words(session.user.id)
                    seedVocabulary(session, localVocabulary, token) { vocabularySucceeded ->
                        if (vocabularySucceeded) {
                            fetchBoth(session, token, onChanged)
                        }
                    }
                } else {
                    fetchBoth(session, token, onChanged)
                }
            }
            // Returning here keeps the later branches from starting a second chain in the same
            // generation.
            return
        }
        // Favorites are already seeded, so only the words are uploaded before fetching.
        if (!vocabularySeeded) {
            val localVocabulary = vocabularyStore.words(session.user.id)
            seedVocabulary(session, localVocabulary, token) { seedSucceeded ->
                if (seedSucceeded) {
                    fetchBoth(session, token, onChanged)
                }
            }
            return
        }
        fetchBoth(session, token, onChanged)
    }

    /**
     * Runs the two fetches in sequence; fetchFavorites calls onComplete even when it fails, so the
     * vocabulary fetch still runs and onChanged fires once at the end if the token is current.
     */
    private fun fetchBoth(session: AuthSession, token: Long, onChanged: () -> Unit) {
        fetchFavorites(session, token) {
            fetchVocabulary(session, token) {
                if (generation.get() == token) {
                    onChanged()
                }
            }
        }
    }

    /**
     * False when superseded or when any upload in this generation failed, leaving the flag unset
     * so the next syncAll repeats the whole seed.
     */
    private fun markFavoritesSeeded(session: AuthSession, token: Long): Boolean {
        if (generation.get() != token || failedSeedGenerations.contains(token)) {
            return false
        }
        syncPreferences.edit().putBoolean(favoritesSeededKey(session.user.id), true).apply()
        return true
    }

    private fun markVocabularySeeded(session: AuthSession, token: Long): Boolean {
        if (generation.get() != token || failedSeedGenerations.contains(token)) {
            return false
        }
        syncPreferences.edit().putBoolean(vocabularySeededKey(session.user.id), true).apply()
        return true
    }

    /**
     * The added flag is the new state; a failure other than 404 flips the local entry back with
     * toggle. The token comes from get rather than increment, so other flows keep running but a
     * later syncAll or cancel discards this callback.
     */
    fun toggleFavorite(
        session: AuthSession,
        mediaId: String,
        sentenceIndex: Int,
        added: Boolean,
        courseTitle: String = "",
        text: String = "",
        zhText: String = "",
        onChanged: () -> Unit = {},
    ) {
        // Invalid input sends nothing and rolls nothing back.
        if (session.token.isBlank() || mediaId.isBlank() || sentenceIndex < 0) {
            return
        }
        val token = generation.get()
        val request = if (added) {
            userApi.addSentenceFavorite(
                session.token,
                mediaId,
                sentenceIndex,
                courseTitle,
                text,
                zhText,
            ) { result ->
                if (result.isFailure && !isNotFound(result.exceptionOrNull())) {
                    favoriteStore.toggle(session.user.id, mediaId, sentenceIndex)
                }
                finish(result, session, token, onChanged)
            }
        } else {
            // A 404 on delete means the server already lacks the favorite, which matches the
            // requested state, so there is no rollback.
            userApi.deleteSentenceFavorite(session.token, mediaId, sentenceIndex) { result ->
                if (result.isFailure && !isNotFound(result.exceptionOrNull())) {
                    favoriteStore.toggle(session.user.id, mediaId, sentenceIndex)
                }
                finish(result, session, token, onChanged)
            }
        }
        requests += request
    }

    /**
     * Any failure removes the local word by its key; unlike the other mutators, a 404 is not
     * excused here, and the entry's explanation is not sent.
     */
    fun addVocabulary(session: AuthSession, entry: VocabularyWord, onChanged: () -> Unit = {}) {
        if (session.token.isBlank() || entry.word.isBlank()) {
            return
        }
        val token = generation.get()
        requests += userApi.upsertVocabulary(
            session.token,
            entry.word,
            entry.reference,
            entry.courseTitle,
            entry.sentenceIndex,
        ) { result ->
            if (result.isFailure) {
                vocabularyStore.remove(session.user.id, entry.key)
            }
            finish(result, session, token, onChanged)
        }
    }

    /**
     * The server addresses words by wordId, not by text; a failure other than 404 adds the entry
     * back locally.
     */
    fun removeVocabulary(session: AuthSession, entry: VocabularyWord, onChanged: () -> Unit = {}) {
        if (session.token.isBlank() || entry.word.isBlank()) {
            return
        }
        val token = generation.get()
        requests += userApi.deleteVocabulary(session.token, wordId(entry.word)) { result ->
            if (result.isFailure && !isNotFound(result.exceptionOrNull())) {
                vocabularyStore.add(session.user.id, entry)
            }
            finish(result, session, token, onChanged)
        }
    }

    /**
     * wordEntry still carries the previous explanation, which is what gets restored on failure; a
     * blank explanation sends nothing.
     */
    fun saveVocabularyExplanation(
        session: AuthSession,
        wordEntry: VocabularyWord,
        explanation: String,
        onChanged: () -> Unit = {},
    ) {
        if (session.token.isBlank() || wordEntry.word.isBlank() || explanation.isBlank()) {
            return
        }
        val token = generation.get()
        requests += userApi.updateVocabularyExplanation(
            session.token,
            wordId(wordEntry.word),
            explanation,
        ) { result ->
            if (result.isFailure && !isNotFound(result.exceptionOrNull())) {
                vocabularyStore.restoreExplanation(session.user.id, wordEntry, wordEntry.explanation)
            }
            finish(result, session, token, onChanged)
        }
    }

    /**
     * Uploads one favorite per call and recurses from the callback, so only one seed request is in
     * flight. Example with three items where the second fails: the token joins
     * failedSeedGenerations, the third is still sent, then the empty list reaches
     * markFavoritesSeeded, which returns false.
     */
    private fun seedFavorites(
        session: AuthSession,
        remaining: List<LocalSentenceFavorite>,
        token: Long,
        onFinished: (Boolean) -> Unit,
    ) {
        if (remaining.isEmpty() || generation.get() != token) {
            // A stale generation yields false here, but the check below means onFinished is not
            // called at all in that case.
            val succeeded = remaining.isEmpty() && markFavoritesSeeded(session, token)
            if (generation.get() == token) {
                onFinished(succeeded)
            }
            return
        }
        val favorite = remaining.first()
        requests += userApi.addSentenceFavorite(
            session.token,
            favorite.mediaId,
            favorite.sentenceIndex,
            favorite.courseTitle,
            favorite.text,
            favorite.zhText,
        ) { result ->
            if (generation.get() == token) {
                if (result.isFailure) {
                    // A failure does not stop the loop; it only blocks the seeded flag at the end.
                    failedSeedGenerations += token
                }
                seedFavorites(session, remaining.drop(1), token, onFinished)
            }
        }
    }

    /**
     * Same one-at-a-time upload as seedFavorites, sending each word's explanation with it.
     */
    private fun seedVocabulary(
        session: AuthSession,
        remaining: List<VocabularyWord>,
        token: Long,
        onFinished: (Boolean) -> Unit,
    ) {
        if (remaining.isEmpty() || generation.get() != token) {
            val succeeded = remaining.isEmpty() && markVocabularySeeded(session, token)
            if (generation.get() == token) {
                onFinished(succeeded)
            }
            return
        }
        val word = remaining.first()
        requests += userApi.upsertVocabulary(
            session.token,
            word.word,
            word.reference,
            word.courseTitle,
            word.sentenceIndex,
            word.explanation,
        ) { result ->
            if (generation.get() == token) {
                if (result.isFailure) {
                    failedSeedGenerations += token
                }
                seedVocabulary(session, remaining.drop(1), token, onFinished)
            }
        }
    }

    /**
     * On success, replaces all of the user's local favorites with the server list, mapping
     * videoHash to mediaId; on failure the local list is left as is.
     */
    private fun fetchFavorites(session: AuthSession, token: Long, onComplete: () -> Unit) {
        requests += userApi.sentenceFavorites(session.token) { result ->
            result.onSuccess { favorites ->
                if (generation.get() == token) {
                    favoriteStore.replaceAll(
                        session.user.id,
                        favorites.map { favorite ->
                            LocalSentenceFavorite(
                                mediaId = favorite.videoHash,
                                sentenceIndex = favorite.sentenceIndex,
                                courseTitle = favorite.courseTitle,
                                text = favorite.text,
                                zhText = favorite.zhText,
                            )
                        },
                    )
                }
            }
            if (generation.get() == token) {
                onComplete()
            }
        }
    }

    /**
     * On success, replaces the user's local words with the server list; on failure nothing local
     * changes.
     */
    private fun fetchVocabulary(session: AuthSession, token: Long, onComplete: () -> Unit) {
        requests += userApi.vocabulary(session.token) { result ->
            result.onSuccess { words ->
                if (generation.get() == token) {
                    vocabularyStore.replaceAll(
                        session.user.id,
                        words.map { word ->
                            VocabularyWord(
                                word.word,
                                word.reference,
                                word.courseTitle,
                                word.sentenceIndex,
                                word.explanation,
                            )
                        },
                    )
                }
            }
            if (generation.get() == token) {
                onComplete()
            }
        }
    }

    /**
     * Rollbacks in the callers run before this regardless of generation; only onChanged is gated
     * on success and a current token.
     */
    private fun finish(
        result: Result<*>,
        session: AuthSession,
        token: Long,
        onChanged: () -> Unit,
    ) {
        if (generation.get() == token && result.isSuccess) {
            onChanged()
        }
    }

    /**
     * Only a UserApiException with status 404 counts; null or any other error returns false.
     */
    private fun isNotFound(error: Throwable?): Boolean {
        return (error as? UserApiException)?.statusCode == 404
    }

    /**
     * Keys include the user id, so each account on the device is seeded separately.
     */
    private fun favoritesSeededKey(userId: String): String =
        "favorites_seeded.$userId"

    private fun vocabularySeededKey(userId: String): String =
        "vocabulary_seeded.$userId"

    private fun cancelRequests() {
        // Cancels first, then clears, so a later cancel does not touch these requests again.
        requests.forEach { it.cancel() }
        requests.clear()
    }

    // Remote word id: "w" followed by the first 31 hex chars of the SHA-256 of the normalized word.
    private fun wordId(word: String): String {
        // Normalizing first lets different spellings of the same word share one id; 32 digest
        // bytes give 64 hex chars, cut to 31, so the id is 32 chars long.
        val normalized = AssessmentText.normalize(word)
        val digest = MessageDigest.getInstance("SHA-256").digest(normalized.toByteArray(Charsets.UTF_8))
        val suffix = digest.joinToString("") { "%02x".format(it) }.take(31)
        return "w$suffix"
    }

    private companion object {
        const val PREFERENCES_NAME = "personal_data_sync"
    }
}
