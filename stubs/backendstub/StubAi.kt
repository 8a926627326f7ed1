/*
 * Stands in for the backend's speech scorer and AI services, each computed from its input:
 * assess scores an uploaded recording against a sentence by how long it lasts compared with the
 * sentence (too short: the trailing words go unheard; over 1.25 times as long: the longest word
 * comes out altered and a filler "uh" is added); explain writes a markdown explanation of a
 * sentence or a word in it; translate marks a sentence as translated.
 */
package backendstub

import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max

/**
 * Scores a take from a single number: its length divided by the sentence's span, which is 0 when
 * the span is 0. The overall score is half content, a quarter fluency and a quarter duration, and
 * a take passes at 60. explain adds a generation count from version 2 on.
 */
internal object StubAi {
    fun assess(reference: String, referenceMs: Long, recording: ByteArray): Map<String, Any?> {
        val recordingMs = StubMedia.durationMs(recording)
        val ratio = if (referenceMs > 0) recordingMs.toDouble() / referenceMs else 0.0
        val words = Words.of(reference)
        val n = words.size
        val heard = if (ratio >= 0.8) n else floor(n * ratio / 0.8).toInt().coerceIn(0, n)
        val recognized = words.take(heard).toMutableList()
        val substitutions = ArrayList<Map<String, String>>()
        val extra = ArrayList<String>()
        if (ratio > 1.25 && recognized.isNotEmpty()) {
            val i = recognized.indices.maxBy { recognized[it].length }
            val word = recognized[i]
            val altered = if (word.length > 3) word.dropLast(1) else word + "s"
            substitutions += mapOf("expected" to word, "actual" to altered)
            recognized[i] = altered
            extra += "uh"
            recognized += "uh"
        }
        val missing = words.drop(heard)
        val matched = heard - substitutions.size
        val completeness = if (n == 0) 0.0 else 100.0 * heard / n
        val content = if (n == 0) 0.0 else 100.0 * matched / max(n, recognized.size)
        val duration = if (ratio <= 0) 0.0 else 100 * (1 - abs(ln(ratio))).coerceIn(0.0, 1.0)
        val pause = if (ratio <= 0) 0.0 else 100 * (1 - max(0.0, ratio - 1) * 1.5).coerceIn(0.0, 1.0)
        val rate = 100 * (1 - max(0.0, 1 - ratio) * 1.5).coerceIn(0.0, 1.0)
        val fluency = (pause + rate) / 2
        val overall = 0.5 * content + 0.25 * fluency + 0.25 * duration
        val feedback = buildList {
            if (missing.isNotEmpty()) add("漏读：" + missing.joinToString(" "))
            substitutions.forEach { add("读错：${it["expected"]} → ${it["actual"]}") }
            if (ratio < 0.8) add("没有读完，语速偏快")
            if (ratio > 1.25) add("停顿偏多，语速偏慢")
        }.ifEmpty { listOf("读得很好，继续保持！") }.joinToString("；")
        return linkedMapOf(
            "overall_score" to round(overall),
            "pronunciation_score" to round(0.7 * content + 0.3 * duration),
            "fluency_score" to round(fluency),
            "completeness_score" to round(completeness),
            "feedback" to feedback,
            "details" to mapOf("recording_ms" to "$recordingMs", "reference_ms" to "$referenceMs"),
            "passed" to (overall >= 60),
            "content_score" to round(content),
            "duration_score" to round(duration),
            "pause_score" to round(pause),
            "speech_rate_score" to round(rate),
            "duration_ratio" to Math.round(ratio * 100) / 100.0,
            "reference_text" to reference,
            "recognized_text" to recognized.joinToString(" "),
            "missing_tokens" to missing,
            "extra_tokens" to extra,
            "substitutions" to substitutions,
        )
    }

    private fun round(value: Double) = Math.round(value * 10) / 10.0

    /** Markdown: a heading, the sentence quoted, bold labels and a list, all read off the input. */
    fun explain(sentence: String, targetWord: String?, version: Int): String {
        val words = Words.of(sentence)
        val out = StringBuilder()
        if (targetWord != null) {
            val position = words.indexOfFirst { Words.key(it) == Words.key(targetWord) }
            out.append("## 词语讲解：$targetWord\n\n$sentence\n\n")
            out.append("**$targetWord** 的要点：\n\n")
            out.append("- 写法：${Words.key(targetWord)}，共 ${targetWord.length} 个字符\n")
            out.append(
                if (position >= 0) "- 位置：句中第 ${position + 1} 个词\n"
                else "- 位置：这句话里没有这个词\n"
            )
            out.append("- 朗读：把 **$targetWord** 读完整，再接下一个词\n")
        } else {
            val kind = when (sentence.trimEnd().lastOrNull()) {
                '?', '？' -> "疑问句"
                '!', '！' -> "感叹句"
                else -> "陈述句"
            }
            out.append("## 句子讲解\n\n$sentence\n\n**句型：** $kind，共 ${words.size} 个词\n\n")
            out.append("**重点词：**\n\n")
            words.distinctBy(Words::key).sortedByDescending { it.length }.take(3).forEach {
                out.append("- **$it**（${it.length} 个字母）\n")
            }
            out.append("- 建议约 ${"%.1f".format(words.size * 0.3 + 0.5)} 秒读完整句\n")
        }
        if (version > 1) out.append("\n第 $version 次生成\n")
        return out.toString()
    }

    fun translate(text: String): String = "【译】$text"
}
