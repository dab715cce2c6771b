/*
 * Checks the service's title rules directly. Its private methods are called by name through
 * reflection, on a service object that is built but never created or started. Each test feeds
 * hand-made inputs and compares the returned title or verdict.
 */
package com.app.thechristianking

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The rules by which the service picks a title from each source. */
@RunWith(RobolectricTestRunner::class)
class TitleRulesTest {
    /**
     * Only get is called, so onCreate never runs, and these methods run on an uncreated service.
     */
    private val service = Robolectric.buildService(ForegroundPlaybackService::class.java).get()

    /**
     * Takes the first declared method with that name, ignoring parameter types, so each name must
     * be unique among the service's methods.
     */
    private fun call(name: String, vararg args: Any?): Any? =
        ForegroundPlaybackService::class.java.declaredMethods.first { it.name == name }.apply { isAccessible = true }.invoke(service, *args)

    private fun best(candidates: List<String>, icy: String?) = call("chooseBestTitle", candidates, icy)

    private fun romanian(text: String) = call("looksRomanian", text) as Boolean

    @Test
    fun chooseBestTitlePrefersRomanianThenArtistTitleThenIcyThenLongest() {
        // Romanian titles win first, even over a candidate in artist-dash form.
        assertEquals("Inima mea", best(listOf("Artist - Song", "Inima mea"), null))
        assertEquals("Mai multa iubire", best(listOf("Iubire", "Mai multa iubire"), null))
        // Among artist-title candidates the first one listed wins, even when the ICY title equals
        // a later one.
        assertEquals("A - B", best(listOf("Jingle", "A - B", "C - D"), "C - D"))
        assertEquals("Icy", best(listOf("Jingle"), "Icy"))
        // Candidates are trimmed, and the longest wins over the ICY title when nothing else
        // decides.
        assertEquals("Jingle long", best(listOf("Jingle", " Jingle long "), "Jingle"))
        // Blank candidates count as none, so the ICY title is returned.
        assertEquals("Icy", best(listOf(" ", ""), "Icy"))
        assertEquals("Icy", best(emptyList(), "Icy"))
    }

    @Test
    fun looksRomanianByDiacriticsOrWords() {
        // Diacritics alone are enough, in lower case as in câmpie or in upper case as in Ș.
        assertTrue(romanian("Dorin Pop - Inima din c\u00e2mpie"))
        assertTrue(romanian("\u0218TEFAN"))
        // The word si counts in Ana si Maria but not as the capitalised first word of Si Maria.
        assertTrue(romanian("Ana si Maria"))
        assertTrue(romanian("Best of MANELE"))
        assertFalse(romanian("Si Maria"))
        assertFalse(romanian("Aurora Vale - Morning Lanterns"))
    }

    @Test
    fun statusPagesGiveTheirTitle() {
        // Several page shapes are read: a StreamTitle tag, a bold element, the cell after Current
        // Song, and comma-separated status lines whose last field is the title.
        assertEquals("A - B", call("extractTitleFromHtmlOr7", "<p>StreamTitle='A - B';</p>"))
        assertEquals("Aurora Vale - Morning Lanterns", call("extractTitleFromHtmlOr7", "<html><body><b>Aurora Vale - Morning Lanterns</b></body></html>"))
        assertEquals("Aurora Vale - Morning Lanterns", call("extractTitleFromHtmlOr7", "<h1>Status</h1><td>Current Song:</td><td>Aurora Vale - Morning Lanterns</td>"))
        assertEquals("Aurora Vale - Morning Lanterns", call("extractTitleFromHtmlOr7", "<html><body>1,1,45,100,1,128,Aurora Vale - Morning Lanterns</body></html>"))
        // A shorter comma line still yields its last field.
        assertEquals("Artist Song", call("extractTitleFromHtmlOr7", "<html><body>12,1,45,44100,Artist Song</body></html>"))
        assertEquals("Slow Tide", call("extractTitleFromHtmlOr7", "Current Song: Slow Tide\nnext"))
        // A comma line with no title field gives null.
        assertNull(call("extractTitleFromHtmlOr7", "<html><body>1,2</body></html>"))
    }

    @Test
    fun streamTitleIsReadFromTheMetadataBlock() {
        // The title ends at its closing quote and semicolon, trailing fields and NUL padding are
        // ignored, and the key matches in any letter case.
        assertEquals("A - B", call("parseStreamTitleFromMetadata", "StreamTitle='A - B';StreamUrl='';\u0000\u0000"))
        assertEquals("A - B", call("parseStreamTitleFromMetadata", "streamtitle='A - B';"))
        assertNull(call("parseStreamTitleFromMetadata", "StreamUrl='x';"))
    }
}
