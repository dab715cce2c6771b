// Stand-in for the station's stream, https://stream.lantern.example/stream/lanternmelody: an
// endless 8 kHz mono 16-bit PCM WAV tone. A request with `Icy-MetaData: 1` gets an `icy-metaint`
// header and, every META_INT bytes, an ICY metadata block (`StreamTitle='...';` in ISO-8859-1)
// whenever the title differs from the last one sent on that connection, else a zero length byte.
package stubs

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin

class Station(private val titles: List<String>, private val periodMs: Long, private val icy: Boolean) : Handler {
    private val started = System.currentTimeMillis()

    /** The playlist entry that is on now: it moves on every period. */
    fun currentTitle(): String =
        if (titles.isEmpty()) "" else titles[((System.currentTimeMillis() - started) / periodMs % titles.size).toInt()]

    override fun respond(request: Request, out: OutputStream) {
        val metaInt = if (icy && request.headers["icy-metadata"] == "1") META_INT else 0
        out.head(true, "Content-Type: audio/wav", *(if (metaInt > 0) arrayOf("icy-metaint: $metaInt") else emptyArray()))
        stream(out, metaInt)
    }

    private fun stream(out: OutputStream, metaInt: Int) {
        val begin = System.currentTimeMillis()
        var sent = 0L
        var untilMeta = metaInt
        var lastTitle: String? = null
        var chunk = wavHeader()
        while (true) {
            var pos = 0
            while (pos < chunk.size) {
                val n = if (metaInt > 0) minOf(chunk.size - pos, untilMeta) else chunk.size - pos
                out.write(chunk, pos, n)
                pos += n
                untilMeta -= n
                if (metaInt > 0 && untilMeta == 0) {
                    val title = currentTitle()
                    out.write(if (title == lastTitle) byteArrayOf(0) else metadataBlock(title))
                    lastTitle = title
                    untilMeta = metaInt
                }
            }
            out.flush()
            sent += chunk.size
            chunk = TONE
            // A burst first, so the player can start at once; then as fast as it plays.
            val due = begin + (sent - BURST_BYTES) * 1000 / BYTES_PER_SECOND
            Thread.sleep(maxOf(0L, due - System.currentTimeMillis()))
        }
    }

    companion object {
        const val META_INT = 8000
        private const val RATE = 8000
        private const val BYTES_PER_SECOND = RATE * 2
        private const val BURST_BYTES = BYTES_PER_SECOND * 4L

        /** A tenth of a second of a quiet 440 Hz tone. */
        private val TONE = ByteBuffer.allocate(BYTES_PER_SECOND / 10).order(ByteOrder.LITTLE_ENDIAN).apply {
            for (i in 0 until RATE / 10) putShort((2000 * sin(2 * Math.PI * 440 * i / RATE)).toInt().toShort())
        }.array()

        /** A WAV header whose RIFF and data sizes are 0xFFFFFFFF: a stream of no known length. */
        private fun wavHeader(): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(-1); put("WAVEfmt ".toByteArray())
            putInt(16); putShort(1); putShort(1); putInt(RATE); putInt(BYTES_PER_SECOND); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(-1)
        }.array()

        /** One length byte counting 16-byte units, then the text padded with NULs to that length. */
        private fun metadataBlock(title: String): ByteArray {
            val text = "StreamTitle='$title';".toByteArray(Charsets.ISO_8859_1)
            val units = (text.size + 15) / 16
            return byteArrayOf(units.toByte()) + text.copyOf(units * 16)
        }
    }
}
