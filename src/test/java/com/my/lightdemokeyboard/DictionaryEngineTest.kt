/*
 * Checks DictionaryEngine's suggestion ranking and its stored word counts under Robolectric, using
 * the application context.
 */
package com.my.lightdemokeyboard

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DictionaryEngineTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun learnedUsesAddToDefaultScores() {
        val engine = DictionaryEngine()
        // Prefixes match regardless of case: "Th" gets the lowercase default order.
        assertEquals(listOf("the", "thanks", "that"), engine.getSuggestions(context, "Th"))
        // Three uses of "Thanks ", with a capital and a trailing space, move thanks ahead of the.
        // Learned counts add to the built-in scores.
        repeat(3) { engine.recordWordUsage(context, "Thanks ") }
        assertEquals(listOf("thanks", "the", "that"), engine.getSuggestions(context, "th"))
        // A one-letter word is not learned.
        engine.recordWordUsage(context, "q")
        assertFalse(engine.containsWord(context, "q"))
        assertEquals(emptyList<String>(), engine.getSuggestions(context, ""))
    }

    @Test
    fun badStoredCountKeepsTheEntriesBeforeIt() {
        // A non-number count for zulu ends the load there. zebra, stored before it, is kept, and
        // zoo, stored after it, is lost.
        context.getSharedPreferences("dictionary_prefs", Context.MODE_PRIVATE).edit()
            .putString("word_freq_json", """{"zebra":5,"zulu":"many","zoo":5}""").commit()
        val engine = DictionaryEngine()
        assertEquals(listOf("zebra"), engine.getSuggestions(context, "z"))
        assertFalse(engine.containsWord(context, "zoo"))
    }
}
