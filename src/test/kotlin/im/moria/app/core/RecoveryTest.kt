/*
 * Checks that a hex key and its recovery word list convert both ways, that bad lists are refused,
 * and that pasted text is split into words.
 */
package im.moria.app.core

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class RecoveryTest {
    @Test
    fun wordsAndKeyRoundTripWithTheStandardVector() {
        val zero = "00".repeat(32)
        assertEquals(List(23) { "abandon" } + "art", Recovery.wordsFromKey(zero))
        val key = Recovery.randomKey()
        // The words are padded and upper-cased before going back, so keyFromWords has to trim them
        // and ignore case.
        assertEquals(key, Recovery.keyFromWords(Recovery.wordsFromKey(key).map { " ${it.uppercase()} " }))
    }

    @Test
    fun badWordsAreRefused() {
        val words = Recovery.wordsFromKey("00".repeat(32))
        assertNull(Recovery.keyFromWords(words.dropLast(1)))
        assertNull(Recovery.keyFromWords(words.dropLast(1) + "notaword"))
        // A listed word in the last place is still refused, so the last word is checked against
        // the ones before it.
        assertNull(Recovery.keyFromWords(words.dropLast(1) + "zoo"))
    }

    @Test
    fun parseSplitsPastedText() {
        assertEquals(listOf("abandon", "ability", "able"), Recovery.parse(" 1. Abandon,\n2) ability  able "))
    }
}
