/*
 * Unit tests for chat helpers: markdown block and inline parsing, same-day checks, clipboard file
 * detection, photo shrinking before sending, and emoji search. They call the functions directly,
 * without UI, and compare exact results for hand-picked inputs.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import im.moria.app.PickedFile
import im.moria.app.decodeImage
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.time.ZoneId
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertSame
import kotlin.test.assertTrue

class ChatRulesTest {
    @Test fun markdownBlocks() {
        // CRLF is swapped in below, so the parser must treat \r\n like \n. "12)" is an item but
        // "1000." is not, "#tag" without a space is no heading, a blank line inside a fence is
        // kept, and an unclosed fence runs to the end.
        val text = "# Plan\nfirst line\nsecond line\n\n- milk\n* eggs\n12) bread\n1000. not a list\n#tag\n" +
            "```kotlin\nval x = 1\n\n```\ntail\n~~~\nopen to the end"
        assertEquals(
            listOf(
                MdBlock.Heading("Plan"),
                MdBlock.Paragraph("first line\nsecond line"),
                MdBlock.Item("•", "milk"),
                MdBlock.Item("•", "eggs"),
                MdBlock.Item("12)", "bread"),
                MdBlock.Paragraph("1000. not a list\n#tag"),
                MdBlock.Code("kotlin", "val x = 1\n"),
                MdBlock.Paragraph("tail"),
                MdBlock.Code("", "open to the end"),
            ),
            parseMarkdown(text.replace("\n", "\r\n")),
        )
    }

    @Test fun inlineSpansMentionsAndLinks() {
        val mention = SpanStyle(color = Color.Red)
        val link = SpanStyle(color = Color.Blue)
        val code = SpanStyle(color = Color.Green)
        // Markers are stripped from the text, but snake_case_var and 2*3*4 keep theirs because the
        // markers sit inside words.
        val s = inlineMarkdown("a **b** `c` _d_ *e* snake_case_var 2*3*4 @ann see https://x.io/p.", mention, link, code)
        assertEquals("a b c d e snake_case_var 2*3*4 @ann see https://x.io/p.", s.text)
        // The styles whose range covers index i.
        fun styleAt(i: Int) = s.spanStyles.filter { i >= it.start && i < it.end }.map { it.item }
        // In the stripped text "a b c d e", index 2 is b, 4 is c, 6 is d and 8 is e.
        assertEquals(FontWeight.SemiBold, styleAt(2).single().fontWeight)
        assertEquals(listOf(code), styleAt(4))
        assertEquals(FontStyle.Italic, styleAt(6).single().fontStyle)
        assertEquals(FontStyle.Italic, styleAt(8).single().fontStyle)
        assertTrue(styleAt(s.text.indexOf("case")).isEmpty())
        assertTrue(styleAt(s.text.indexOf("3")).isEmpty())
        val at = s.text.indexOf("@ann")
        assertEquals(listOf(mention), styleAt(at))
        val url = s.text.indexOf("https")
        assertEquals(listOf(link), styleAt(url))
        val links = s.getLinkAnnotations(0, s.length)
        // The trailing period is left out of the link.
        assertEquals("https://x.io/p", (links.single().item as LinkAnnotation.Url).url)
        assertEquals(url until url + "https://x.io/p".length, links.single().start until links.single().end)
    }

    @Test fun sameDayIsTheLocalCalendarDay() {
        val zone = ZoneId.systemDefault()
        // Times on a given day in the system zone, so the checks hold in any zone.
        fun at(h: Int, m: Int, day: Int = 10) = LocalDateTime.of(2026, 3, day, h, m).atZone(zone).toInstant().toEpochMilli()
        assertTrue(sameDay(at(0, 1), at(23, 59)))
        // One minute before midnight and two minutes later fall on different days.
        assertFalse(sameDay(at(23, 59, 9), at(0, 1)))
    }

    @Test fun pasteDetection() {
        assertTrue(clipTypesHoldFile(listOf("text/plain", "image/png")))
        // A file-list type alone counts as a file, while plain text and HTML do not.
        assertTrue(clipTypesHoldFile(listOf("application/x-java-file-list")))
        assertFalse(clipTypesHoldFile(listOf("text/plain", "text/html")))
        assertFalse(clipTypesHoldFile(emptyList()))
        assertEquals("Pasted image.jpg", pastedImageName("image/jpeg"))
        // BMP still gets a .png name.
        assertEquals("Pasted image.png", pastedImageName("image/bmp"))
    }

    @Test fun photosAreShrunkBeforeSending() {
        // One byte over the limit is enough to try shrinking.
        val big = ByteArray(PHOTO_SMALL_BYTES + 1)
        val small = ByteArray(100)
        // Large photos are re-encoded when that comes out smaller, with a .jpg name.
        val shrunk = photoForSending(PickedFile(big, "IMG_1.heic", "image/HEIC")) { ByteArray(10) }
        assertEquals("IMG_1.jpg", shrunk.name)
        assertEquals("image/jpeg", shrunk.mime)
        assertEquals(10, shrunk.bytes.size)
        // A name with nothing before its extension becomes photo.jpg.
        assertEquals("photo.jpg", photoForSending(PickedFile(big, ".png", "image/png")) { ByteArray(10) }.name)
        // Small photos, other kinds, a bigger result or a failed encode: sent as picked.
        val keep = listOf(
            PickedFile(small, "a.png", "image/png") to { _: ByteArray -> ByteArray(1) },
            PickedFile(big, "a.gif", "image/gif") to { _: ByteArray -> ByteArray(1) },
            PickedFile(big, "a.mp4", "video/mp4") to { _: ByteArray -> ByteArray(1) },
            PickedFile(big, "a.png", "image/png") to { _: ByteArray -> ByteArray(big.size) },
            PickedFile(big, "a.png", "image/png") to { _: ByteArray -> error("bad image") },
            PickedFile(big, "a.png", "image/png") to { _: ByteArray -> null },
        )
        // assertSame requires the very same PickedFile object back, not an equal copy.
        for ((f, shrink) in keep) assertSame(f, photoForSending(f, shrink))
    }

    @Test fun aLargePhotoIsReencodedToItsLongSide() {
        val img = BufferedImage(2000, 1000, BufferedImage.TYPE_INT_RGB)
        val r = Random(1)
        // Random noise compresses poorly as PNG, so the JPEG comes out smaller and is kept.
        for (y in 0 until 1000) for (x in 0 until 2000) img.setRGB(x, y, r.nextInt())
        val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
        val sent = photoForSending(PickedFile(png, "noise.png", "image/png"))
        assertEquals("image/jpeg", sent.mime)
        assertTrue(sent.bytes.size < png.size)
        val back = decodeImage(sent.bytes)!!
        // The 2000x1000 image is scaled so its long side is PHOTO_MAX_SIDE while keeping the 2:1
        // ratio; a height of 800 means that side is 1600.
        assertEquals(PHOTO_MAX_SIDE to 800, back.width to back.height)
    }

    @Test fun emojiSearch() {
        // A blank query returns every emoji in every group.
        assertEquals(EMOJI_GROUPS.sumOf { it.emoji.size }, searchEmoji("  ").size)
        assertEquals(listOf("👍"), searchEmoji("thumbs up").map { it.emoji })
        // Each query word must begin a word of the name, ignoring case, so "umbs" below matches
        // nothing.
        assertEquals(listOf("👍", "👎"), searchEmoji(" TH thu ").map { it.emoji })
        // The emoji character itself also matches.
        assertEquals(listOf("🎉"), searchEmoji("🎉").map { it.emoji })
        assertTrue("❤️" in searchEmoji("heart").map { it.emoji })
        assertTrue(searchEmoji("umbs").isEmpty())
    }
}
