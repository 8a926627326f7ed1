/*
 * Stands in for the backend's media store and upload parsing: builds each course's audio (a PCM
 * WAV, 16-bit mono 8 kHz, one tone burst per word, sentences parted by silence) together with the
 * sentence boundaries it really has, measures how long an uploaded recording lasts (WAV header,
 * MP4 mvhd box, or the recorder's 96 kbit/s for other bytes) and splits multipart/form-data bodies.
 */
package backendstub

import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.min
import kotlin.math.sin

internal object StubMedia {
    const val SAMPLE_RATE = 8_000
    private const val LEAD_MS = 300
    private const val WORD_MS = 180
    private const val WORD_GAP_MS = 40
    private const val SENTENCE_GAP_MS = 700

    /** One sentence as it lies in the generated audio. */
    data class Span(val startMs: Long, val endMs: Long)

    /** Builds the audio of [sentences] and returns the WAV bytes with each sentence's span. */
    fun buildWav(sentences: List<String>): Pair<ByteArray, List<Span>> {
        val pcm = ByteArrayOutputStream()
        var ms = 0L
        fun silence(durationMs: Int) {
            pcm.write(ByteArray(samples(durationMs) * 2)); ms += durationMs
        }
        fun tone(durationMs: Int, hz: Double) {
            val n = samples(durationMs)
            val buffer = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until n) {
                // A short fade at both ends keeps the bursts free of clicks.
                val fade = min(1.0, min(i, n - 1 - i) / (SAMPLE_RATE * 0.01))
                buffer.putShort((sin(2 * PI * hz * i / SAMPLE_RATE) * 9000 * fade).toInt().toShort())
            }
            pcm.write(buffer.array()); ms += durationMs
        }
        silence(LEAD_MS)
        val spans = sentences.mapIndexed { index, text ->
            val start = ms
            val words = Words.of(text).ifEmpty { listOf(text) }
            words.forEachIndexed { w, word ->
                if (w > 0) silence(WORD_GAP_MS)
                tone(WORD_MS + 20 * min(word.length, 8), 300.0 + 60 * index + 25 * (word.length % 5))
            }
            Span(start, ms).also { silence(SENTENCE_GAP_MS) }
        }
        return wav(pcm.toByteArray()) to spans
    }

    private fun samples(ms: Int) = SAMPLE_RATE * ms / 1000

    fun wav(pcm: ByteArray): ByteArray =
        ByteBuffer.allocate(44 + pcm.size).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + pcm.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(pcm.size); put(pcm)
        }.array()

    /**
     * How long a recording lasts, in ms: a WAV from its data size and byte rate, an MP4 (.m4a)
     * from its mvhd box, anything else as AAC at the app recorder's 96 kbit/s (12 bytes a ms).
     */
    fun durationMs(bytes: ByteArray): Long {
        val le = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        if (bytes.size >= 44 && String(bytes, 0, 4, Charsets.ISO_8859_1) == "RIFF") {
            var at = 12
            var byteRate = 0
            while (at + 8 <= bytes.size) {
                val id = String(bytes, at, 4, Charsets.ISO_8859_1)
                val size = le.getInt(at + 4)
                if (id == "fmt ") byteRate = le.getInt(at + 16)
                if (id == "data" && byteRate > 0) {
                    return min(size.toLong(), (bytes.size - at - 8).toLong()) * 1000 / byteRate
                }
                at += 8 + size + (size and 1)
            }
        }
        val mvhd = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd")
        if (mvhd >= 4 && mvhd + 28 <= bytes.size) {
            val be = ByteBuffer.wrap(bytes)
            val version = bytes[mvhd + 4].toInt()
            val timescale: Long
            val duration: Long
            if (version == 1 && mvhd + 36 <= bytes.size) {
                timescale = be.getInt(mvhd + 24).toLong() and 0xffffffffL
                duration = be.getLong(mvhd + 28)
            } else {
                timescale = be.getInt(mvhd + 16).toLong() and 0xffffffffL
                duration = be.getInt(mvhd + 20).toLong() and 0xffffffffL
            }
            if (timescale > 0) return duration * 1000 / timescale
        }
        return bytes.size / 12L
    }

    /** One part of a multipart/form-data body. */
    class Part(val name: String, val fileName: String?, val bytes: ByteArray) {
        val text: String get() = String(bytes, Charsets.UTF_8)
    }

    /** Splits [body] by the boundary named in [contentType]; an unusable body gives no parts. */
    fun multipart(contentType: String?, body: ByteArray): List<Part> {
        val boundary = contentType?.split(';')?.map(String::trim)
            ?.firstOrNull { it.startsWith("boundary=") }?.removePrefix("boundary=")?.trim('"')
            ?: return emptyList()
        val text = String(body, Charsets.ISO_8859_1)
        val delimiter = "--$boundary"
        val parts = ArrayList<Part>()
        var at = text.indexOf(delimiter)
        while (at >= 0) {
            val headerStart = at + delimiter.length
            if (text.startsWith("--", headerStart)) break
            val headerEnd = text.indexOf("\r\n\r\n", headerStart)
            if (headerEnd < 0) break
            val next = text.indexOf("\r\n$delimiter", headerEnd + 4)
            if (next < 0) break
            val headers = text.substring(headerStart, headerEnd).split("\r\n")
            val disposition = headers.firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            val fileName = Regex("""filename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
            if (name != null) parts += Part(name, fileName, body.copyOfRange(headerEnd + 4, next))
            at = next + 2
        }
        return parts
    }
}

/** Words of a text as the app's AssessmentText reads them, and its normalised word key. */
internal object Words {
    private val pattern = Regex(
        "[\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N}]*(?:['’－-][\\p{L}\\p{N}][\\p{L}\\p{M}\\p{N}]*)*",
    )

    fun of(text: String): List<String> = pattern.findAll(text).map { it.value }.toList()

    fun key(word: String): String = java.text.Normalizer.normalize(word, java.text.Normalizer.Form.NFKC)
        .replace('’', '\'')
        .lowercase(java.util.Locale.ROOT)
}
