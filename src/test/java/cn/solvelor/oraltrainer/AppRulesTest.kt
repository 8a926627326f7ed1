/*
 * The rules the app's jobs rest on: which recognised words count as different (AssessmentText),
 * what the local stores keep, replace and drop (favourites, vocabulary, sentence explanations,
 * dubbing history) and how the player labels read (PlaybackFormat).
 */
package cn.solvelor.oraltrainer

import cn.solvelor.oraltrainer.sdk.ImitationAssessmentResult
import cn.solvelor.oraltrainer.sdk.OralTrainerPlaybackState
import cn.solvelor.oraltrainer.sdk.PlaybackSnapshot
import cn.solvelor.oraltrainer.sdk.SentenceBoundary
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppRulesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val hash = "ab".repeat(32)

    @Test
    fun differencesMarkSubstitutedAndExtraWordsOnly() {
        assertEquals(
            listOf(AssessmentText.Word("is", 17, 19), AssessmentText.Word("today", 24, 29)),
            AssessmentText.differences("Good morning, how are you?", "good morning how is you today"),
        )
        // A missed word has nothing to mark in the recognised text; case, curly apostrophes and
        // full-width letters are no difference.
        assertEquals(emptyList<AssessmentText.Word>(), AssessmentText.differences("Nice to meet you again.", "nice meet you again"))
        assertEquals(emptyList<AssessmentText.Word>(), AssessmentText.differences("Don’t stop", "don't ＳＴＯＰ"))
    }

    @Test
    fun favoriteStoreTogglesPerUserAndReplacesAll() {
        val store = SentenceFavoriteStore(context)
        assertTrue(store.toggle("u1", hash, 5))
        assertTrue(store.toggle("u1", hash, 2))
        assertFalse(store.toggle("u1", hash, 5))
        assertEquals(setOf(2), store.indexes("u1", hash))
        assertEquals(emptySet<Int>(), store.indexes("u2", hash))
        // The server's list replaces every media entry of the user; bad entries are dropped.
        store.replaceAll("u1", listOf(LocalSentenceFavorite("m2", 0), LocalSentenceFavorite("m2", 4),
            LocalSentenceFavorite("", 1), LocalSentenceFavorite("m3", -1)))
        assertEquals(emptySet<Int>(), store.indexes("u1", hash))
        assertEquals(listOf(LocalSentenceFavorite("m2", 0), LocalSentenceFavorite("m2", 4)), store.allIndexes("u1"))
        // Favourites kept under an old token's key move to the user without overwriting theirs.
        val legacy = SentenceFavoriteStore.legacyTokenUserKey("old-token")
        store.toggle(legacy, "m2", 9)
        store.toggle(legacy, "m5", 1)
        store.migrateLegacyTokenFavorites("old-token", "u1")
        assertEquals(setOf(0, 4), store.indexes("u1", "m2"))
        assertEquals(setOf(1), store.indexes("u1", "m5"))
    }

    @Test
    fun vocabularyStoreMatchesWordsByNormalisedKey() {
        val store = VocabularyStore(context)
        assertTrue(store.add("u1", VocabularyWord("Don’t", "Don’t stop.", "A", 0)))
        assertFalse(store.add("u1", VocabularyWord("don't", "other", "B", 1)))
        assertTrue(store.add("u1", VocabularyWord("stop", "Don’t stop.", "A", 0)))
        assertEquals(listOf("stop", "Don’t"), store.words("u1").map { it.word })
        // An explanation attaches to the word from the same sentence only, trimmed.
        assertFalse(store.saveExplanation("u1", VocabularyWord("DON'T", "other", "A", 0), "x"))
        assertTrue(store.saveExplanation("u1", VocabularyWord("DON'T", "Don’t stop.", "A", 0), "  否定  "))
        assertEquals("否定", store.words("u1").last().explanation)
        store.remove("u1", "don't")
        assertEquals(listOf("stop"), store.words("u1").map { it.word })
        assertEquals(emptyList<VocabularyWord>(), store.words("u2"))
    }

    @Test
    fun explanationStoreForgetsAMediaWhenItsSentencesChange() {
        val store = SentenceExplanationStore(context)
        val sentences = listOf(SentenceBoundary(0, 0, 900, "Hi"), SentenceBoundary(1, 900, 2000, "Bye"))
        store.sync(hash, sentences)
        assertTrue(store.save(hash, 1, " **bye** \n"))
        assertFalse(store.save(hash, 0, "  "))
        store.sync(hash, sentences.map { it.copy(zhText = "译文") })
        assertEquals("**bye**", store.load(hash, 1))
        assertNull(store.load(hash, 0))
        store.sync(hash, listOf(sentences[0], sentences[1].copy(text = "Goodbye")))
        assertNull(store.load(hash, 1))
        // An id that names no folder of its own is never written.
        assertFalse(store.save("..", 0, "text"))
        assertEquals("show_ep_1", SentenceExplanationStore.sanitize(" Show/Ep 1 "))
    }

    @Test
    fun dubbingHistoryDropsTheMergedFileWhenATakeChanges() {
        val store = DubbingHistoryStore(context)
        val take = File(context.cacheDir, "take.m4a").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        store.saveSegment(hash.uppercase(), 0, take)
        store.saveMerged(hash, take)
        val score = ImitationAssessmentResult(overallScore = 87.5f, passed = true, details = mapOf("pace" to "ok"),
            missingTokens = listOf("you"), substitutions = listOf("is" to "are"))
        store.saveScores(hash, mapOf(0 to score))
        var snapshot = store.loadSnapshot(hash)
        assertEquals(setOf(0), snapshot.segments.keys)
        assertEquals(score, snapshot.scores[0])
        assertTrue(snapshot.mergedFile != null)
        // A new take makes the merged dubbing stale; an empty take file is not listed.
        store.saveSegment(hash, 1, take)
        File(snapshot.segments.getValue(0).parentFile, "segment-2.m4a").writeBytes(ByteArray(0))
        snapshot = store.loadSnapshot(hash)
        assertNull(snapshot.mergedFile)
        assertEquals(setOf(0, 1), snapshot.segments.keys)
        assertEquals(DubbingHistoryStore.Snapshot(), store.loadSnapshot("../$hash"))
        store.clear(hash)
        assertEquals(DubbingHistoryStore.Snapshot(), store.loadSnapshot(hash))
    }

    private fun snapshot(playing: Boolean = false, state: OralTrainerPlaybackState = OralTrainerPlaybackState.READY,
                         error: String? = null, muted: Boolean = false, night: Boolean = true) =
        PlaybackSnapshot("m", 30_000, 120_000, 0, playing, state, 1f, 0, errorMessage = error,
            isAudioMuted = muted, isNightVolumeEnabled = night, nightVolumeSecondsUntilNextDrop = 250)

    @Test
    fun playbackLabelsFollowTheirPriorities() {
        assertEquals("1:02:05", PlaybackFormat.time(3_725_000))
        assertEquals("01:05", PlaybackFormat.time(65_999))
        assertEquals("--:--", PlaybackFormat.time(-1))
        assertEquals(250, PlaybackFormat.progress(snapshot()))
        assertEquals(1000, PlaybackFormat.progress(snapshot().copy(positionMs = 200_000)))
        assertEquals(0, PlaybackFormat.progress(snapshot().copy(durationMs = 0)))
        assertEquals("App 音量 100%", PlaybackFormat.volume(1.4f))
        assertEquals("播放中 · 第 1 句", PlaybackFormat.status(snapshot(playing = true, state = OralTrainerPlaybackState.BUFFERING)))
        assertEquals("缓冲中 · 第 1 句", PlaybackFormat.status(snapshot(state = OralTrainerPlaybackState.BUFFERING)))
        assertEquals("出错了", PlaybackFormat.status(snapshot(playing = true, error = "出错了")))
        assertEquals("夜间自动降音量：原声静音期间暂停计时", PlaybackFormat.nightVolumeStatus(snapshot(muted = true)))
        assertEquals("夜间自动降音量：21:00–07:00（当前未启用）", PlaybackFormat.nightVolumeStatus(snapshot(muted = true, night = false)))
        assertTrue(PlaybackFormat.isVideoHash(hash))
        assertFalse(PlaybackFormat.isVideoHash(hash.uppercase()))
    }
}
