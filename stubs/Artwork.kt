// Stand-in for the artwork search, https://itunes.apple.com/search?term=...&entity=song&limit=1:
// answers from a catalog file of `artist|song|image` lines (image relative to that file) with
// results[0].artworkUrl100, or an empty results list, and serves each image at its 600x600bb URL.
package stubs

import java.io.File
import java.io.OutputStream
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class Artwork(private val catalog: File?) : Handler {

    private class Entry(val artist: String, val song: String, val image: String)

    private val entries = catalog?.takeIf { it.isFile }?.readLines().orEmpty()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split("|").let { (artist, song, image) -> Entry(artist.trim(), song.trim(), image.trim()) } }

    override fun respond(request: Request, out: OutputStream) {
        val image = entries.firstOrNull { request.path == "/image/${it.image}/600x600bb.png" }
        when {
            // Only an exact, case-insensitive "artist song" term finds an entry, and limit and
            // entity are ignored, so there is at most one result, unlike the iTunes search, which
            // matches keywords and honours limit.
            request.path == "/search" -> out.reply("application/json", search(query(request.query)["term"].orEmpty()).toByteArray())
            image != null -> out.reply("image/png", File(catalog!!.parentFile, image.image).readBytes())
            else -> out.reply("text/plain", null)
        }
    }

    private fun search(term: String): String {
        val results = JSONArray()
        entries.filter { "${it.artist} ${it.song}".equals(term.trim(), ignoreCase = true) }.take(1).forEach {
            results.put(JSONObject().put("artistName", it.artist).put("trackName", it.song)
                .put("artworkUrl100", "https://itunes.apple.com/image/${it.image}/100x100bb.png"))
        }
        return JSONObject().put("resultCount", results.length()).put("results", results).toString()
    }

    private fun query(raw: String): Map<String, String> = raw.split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
}
