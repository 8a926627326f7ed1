/*
 * Caches sentence explanations as plain text files under the app's files directory, with one
 * folder per sanitized media id and one file per sentence index. Call sync with the current
 * sentence list before loading, so that a changed list clears the media folder and stale text is
 * not returned. load and save build paths the same way, so an id that sanitizes to nothing is
 * never read or written.
 */
package cn.solvelor.oraltrainer

import android.content.Context
import cn.solvelor.oraltrainer.sdk.SentenceBoundary
import java.io.File
import java.util.Locale

class SentenceExplanationStore(context: Context) {
    private val rootDir = File(context.applicationContext.filesDir, "sentence-explanations")

    fun load(mediaId: String, sentenceIndex: Int): String? {
        val file = fileFor(mediaId, sentenceIndex) ?: return null
        // A missing or zero-length file reads as null, so an empty write counts as absent.
        return if (file.isFile && file.length() > 0L) file.readText() else null
    }

    fun save(mediaId: String, sentenceIndex: Int, explanation: String): Boolean {
        val value = explanation.trim()
        // Blank text is rejected before any disk access, so save never creates an empty file.
        if (value.isEmpty()) return false
        val file = fileFor(mediaId, sentenceIndex) ?: return false
        file.parentFile?.mkdirs()
        file.writeText(value)
        // Returns true only if the file now holds content.
        return file.isFile && file.length() > 0L
    }

    // Drops cached explanations for the media when its sentence list has changed.
    fun sync(mediaId: String, sentences: List<SentenceBoundary>) {
        if (sentences.isEmpty()) return
        val safeId = sanitize(mediaId) ?: return
        val directory = File(rootDir, safeId)
        val revision = revisionFor(sentences)
        val revisionFile = File(directory, REVISION_FILE)
        // A missing revision file gives an empty string, and a nonempty list never produces an
        // empty revision, so the first sync always clears the folder.
        val cachedRevision = revisionFile.takeIf(File::isFile)?.readText()?.trim().orEmpty()
        if (cachedRevision != revision) {
            if (directory.exists()) directory.deleteRecursively()
            directory.mkdirs()
            revisionFile.writeText(revision)
        }
    }

    private fun fileFor(mediaId: String, sentenceIndex: Int): File? {
        val safeId = sanitize(mediaId) ?: return null
        return File(File(rootDir, safeId), "$sentenceIndex.txt")
    }

    companion object {
        private const val REVISION_FILE = "revision.txt"

        /**
         * Fingerprints the list from each index and its trimmed text: indexes 0 and 1 with "Hi "
         * and "Bye" give "0", a tab and "Hi", then a newline, then "1", a tab and "Bye".
         */
        fun revisionFor(sentences: List<SentenceBoundary>): String =
            sentences.joinToString(separator = "\n") { sentence ->
                "${sentence.index}\t${sentence.text.orEmpty().trim()}"
            }

        fun sanitize(mediaId: String): String? {
            // Example: " Show/Ep 1 " becomes "show/ep 1", and then "show_ep_1" once the slash and
            // space are replaced. Leading and trailing underscores are stripped afterwards.
            val value = mediaId.trim().lowercase(Locale.US).replace(Regex("[^a-z0-9._-]"), "_").trim('_')
            // Rejects "." and "..", so the id cannot name the root or its parent as the media
            // folder.
            return value.takeIf(String::isNotBlank)?.takeUnless { it == "." || it == ".." }
        }
    }
}
