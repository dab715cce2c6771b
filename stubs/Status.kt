// Stand-in for the station's status pages, https://status.lantern.example:8062/: status-json.xsl
// (icestats.source as an object, or as an array when a second mount is given), status.xsl and
// 7.html, each with the station's current title. status-json.xsl can be switched off (404).
package stubs

import java.io.OutputStream
import org.json.JSONArray
import org.json.JSONObject

class Status(private val station: Station, private val json: Boolean, private val secondMount: String?) : Handler {

    override fun respond(request: Request, out: OutputStream) {
        val title = station.currentTitle()
        when (request.path) {
            "/status-json.xsl" -> out.reply("application/json", if (json) statusJson(title).toByteArray() else null)
            "/status.xsl", "/7.html" -> out.reply("text/html; charset=utf-8", "<html><body>${html(title)}</body></html>".toByteArray())
            else -> out.reply("text/html", null)
        }
    }

    private fun statusJson(title: String): String {
        val source = JSONObject().put("listenurl", "https://stream.lantern.example/stream/lanternmelody")
            .put("server_name", "Lantern Melody Hour").put("title", title)
        val sources = if (secondMount == null) source
            else JSONArray().put(source).put(JSONObject().put("listenurl", "https://stream.lantern.example/stream/$secondMount"))
        return JSONObject().put("icestats", JSONObject().put("source", sources)).toString()
    }

    private fun html(text: String) = text.replace("&", "&amp;").replace("<", "&lt;")
}
