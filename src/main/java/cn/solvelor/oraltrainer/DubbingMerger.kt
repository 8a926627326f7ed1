/*
 * Concatenates recorded audio clips into one MPEG-4 audio file in the cache directory by copying
 * their encoded samples, without decoding, into a single muxer track. merge walks the clips in
 * list order, opening one MediaExtractor per clip, and keeps a running presentation timestamp so
 * each clip starts where the previous one ended; segmentDurationUs can push that timestamp further
 * forward. On any failure the partial output is deleted and the error rethrown.
 */
package cn.solvelor.oraltrainer

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

internal class DubbingMerger(
    private val cacheDir: File,
) {
    /**
     * The Int in each pair is ignored, so clip order comes only from the list order.
     */
    fun merge(segments: List<Pair<Int, File>>): File {
        require(segments.isNotEmpty()) { "没有可合成的配音" }
        val output = File(cacheDir, "dubbing-${System.currentTimeMillis()}.m4a")
        var muxer: MediaMuxer? = null
        try {
            muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            var muxerTrackIndex = -1
            var nextPresentationTimeUs = 0L
            for ((_, segment) in segments) {
                val extractor = MediaExtractor()
                try {
                    extractor.setDataSource(segment.absolutePath)
                    val audioTrackIndex = (0 until extractor.trackCount).firstOrNull { index ->
                        extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
                    } ?: error("录音没有音频轨道")
                    extractor.selectTrack(audioTrackIndex)
                    val format = extractor.getTrackFormat(audioTrackIndex)
                    // The muxer track is added, and the muxer started, only once, using the first
                    // clip's format; every later clip's samples go into that same track, and
                    // addTrack must come before start.
                    if (muxerTrackIndex == -1) {
                        muxerTrackIndex = muxer.addTrack(format)
                        muxer.start()
                    }
                    // The read buffer uses the clip's maximum input size when its format reports
                    // one, otherwise 64 KiB.
                    val buffer = ByteBuffer.allocateDirect(
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                        } else {
                            64 * 1024
                        },
                    )
                    val bufferInfo = MediaCodec.BufferInfo()
                    // Timestamps are synthesized rather than read from the extractor: each sample
                    // advances the running time by 23,000 µs, so 100 samples move it 2,300,000 µs.
                    val sampleDurationUs = 23_000L
                    while (true) {
                        val sampleSize = extractor.readSampleData(buffer, 0)
                        if (sampleSize < 0) break
                        bufferInfo.set(0, sampleSize, nextPresentationTimeUs, extractor.sampleFlags)
                        muxer.writeSampleData(muxerTrackIndex, buffer, bufferInfo)
                        nextPresentationTimeUs += sampleDurationUs
                        extractor.advance()
                    }
                    // A longer metadata duration wins: after 100 samples (2,300,000 µs) from a
                    // 2,500 ms clip, the next clip starts at 2,500,000 µs, while an unknown
                    // duration (0) keeps the sample-based time.
                    nextPresentationTimeUs = maxOf(nextPresentationTimeUs, segmentDurationUs(segment))
                } finally {
                    extractor.release()
                }
            }
            require(muxerTrackIndex != -1) { "录音没有可用音频轨道" }
            muxer.stop()
            muxer.release()
            return output
        } catch (error: Throwable) {
            runCatching { muxer?.stop() }
            runCatching { muxer?.release() }
            output.delete()
            throw error
        }
    }

    /**
     * Converts the container's millisecond duration metadata to microseconds; a missing value or
     * any failure yields 0.
     */
    private fun segmentDurationUs(segment: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(segment.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
                ?.times(1_000L)
                ?: 0L
        } catch (e: Throwable) {
            0L
        } finally {
            runCatching { retriever.release() }
        }
    }
}
