/*
 * Writes the multipart/form-data body of a dub share upload: text fields, then one audio file part
 * per sentence take, then the closing boundary. Parts are named the way the share server reads
 * them: the take of sentence i goes in part audio_<i> as segment_<i>.m4a (audio/mp4).
 */
package cn.solvelor.oraltrainer

import java.io.InputStream
import java.io.OutputStream

internal class DubbingShareMultipart(
    private val output: OutputStream,
    private val boundary: String,
) {
    /** One text field: boundary line, Content-Disposition, blank line, the UTF-8 value, CRLF. */
    fun text(name: String, value: String) {
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"$name\"\r\n")
        write("Content-Type: text/plain; charset=UTF-8\r\n\r\n")
        write(value)
        write("\r\n")
    }

    /** The take of sentence [index], copied from [stream]; the caller closes the stream. */
    fun audio(index: Int, stream: InputStream) {
        write("--$boundary\r\n")
        write("Content-Disposition: form-data; name=\"audio_$index\"; filename=\"segment_$index.m4a\"\r\n")
        write("Content-Type: audio/mp4\r\n\r\n")
        stream.copyTo(output)
        write("\r\n")
    }

    /** Closes the body with the final --boundary-- line. */
    fun finish() {
        write("--$boundary--\r\n")
        output.flush()
    }

    private fun write(text: String) = output.write(text.toByteArray(Charsets.UTF_8))
}
