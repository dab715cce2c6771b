// Starts the stand-ins of stubs/ on this machine: the stream and the artwork search over HTTPS on
// port 443, the status pages on 8062. The JVM reaches them through stubs/hosts, stubs/stubs.p12 as
// its trust store and stubs/java.security (see pom.xml's stubs.jvm).
package stubs

import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/**
 * What the stand-ins serve. As start-command options: --playlist=FILE, --period=SECONDS,
 * --no-icy, --no-status-json, --no-status, --catalog=FILE (empty: no results), --second-mount=NAME.
 */
class StubOptions(
    var playlist: File = File("stubs/playlist.txt"),
    var periodSeconds: Long = 20,
    var icy: Boolean = true,
    var statusJson: Boolean = true,
    var status: Boolean = true,
    var catalog: File? = File("stubs/catalog.txt"),
    var secondMount: String? = null,
) {
    companion object {
        fun parse(args: List<String>) = StubOptions().apply {
            for (arg in args) {
                val value = arg.substringAfter("=", "")
                when (arg.substringBefore("=")) {
                    "--playlist" -> playlist = File(value)
                    "--period" -> periodSeconds = value.toLong()
                    "--no-icy" -> icy = false
                    "--no-status-json" -> statusJson = false
                    "--no-status" -> status = false
                    "--catalog" -> catalog = value.takeIf { it.isNotEmpty() }?.let(::File)
                    "--second-mount" -> secondMount = value
                    else -> throw IllegalArgumentException("unknown stand-in option $arg")
                }
            }
        }
    }
}

/** One request: its path, its raw query and its headers, named in lower case. */
class Request(val path: String, val query: String, val headers: Map<String, String>)

fun interface Handler {
    fun respond(request: Request, out: OutputStream)
}

/** Writes an HTTP/1.0 status line, 200 or 404, and the given headers. */
fun OutputStream.head(found: Boolean, vararg headers: String) =
    write(((if (found) "HTTP/1.0 200 OK" else "HTTP/1.0 404 Not Found") + headers.joinToString("") { "\r\n$it" } + "\r\n\r\n").toByteArray())

/** A whole response: [body], or 404 when it is null. */
fun OutputStream.reply(type: String, body: ByteArray?) {
    head(body != null, "Content-Type: $type", "Content-Length: ${body?.size ?: 0}")
    body?.let { write(it) }
}

class Stubs(options: StubOptions) : AutoCloseable {
    val station = Station(options.playlist.readLines().filter { it.isNotBlank() }, options.periodSeconds * 1000, options.icy)
    private val executor: ExecutorService = Executors.newCachedThreadPool()
    private val sockets = mutableListOf<ServerSocket>()

    init {
        val ssl = sslContext()
        val artwork = Artwork(options.catalog)
        serve(ssl, 443, mapOf("/stream/lanternmelody" to station, "/search" to artwork, "/image/" to artwork))
        if (options.status) serve(ssl, 8062, mapOf("/" to Status(station, options.statusJson, options.secondMount)))
    }

    private fun serve(ssl: SSLContext, port: Int, routes: Map<String, Handler>) {
        val socket = ssl.serverSocketFactory.createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        sockets += socket
        executor.execute {
            while (true) {
                val client = runCatching { socket.accept() }.getOrNull() ?: break
                executor.execute { answer(client, routes) }
            }
        }
    }

    private fun answer(client: Socket, routes: Map<String, Handler>) = client.use {
        runCatching {
            val input = BufferedReader(InputStreamReader(it.getInputStream(), Charsets.ISO_8859_1))
            // Only the target is read from the request line and the method is ignored, so any
            // method gets the same answer a GET would, unlike an HTTP server, which would answer
            // by method.
            val target = input.readLine().split(" ")[1]
            val headers = generateSequence { input.readLine()?.takeIf(String::isNotEmpty) }
                .associate { line -> line.substringBefore(":").trim().lowercase() to line.substringAfter(":").trim() }
            val request = Request(target.substringBefore("?"), target.substringAfter("?", ""), headers)
            val out = BufferedOutputStream(it.getOutputStream())
            val handler = routes.entries.firstOrNull { (prefix, _) -> request.path.startsWith(prefix) }?.value
            if (handler == null) out.reply("text/plain", null) else handler.respond(request, out)
            out.flush()
        }
    }

    private fun sslContext(): SSLContext {
        val password = "changeit".toCharArray()
        val keys = KeyStore.getInstance("PKCS12").apply { File("stubs/stubs.p12").inputStream().use { load(it, password) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
        return SSLContext.getInstance("TLS").apply { init(managers.keyManagers, null, null) }
    }

    override fun close() {
        sockets.forEach { it.close() }
        executor.shutdownNow()
    }
}
