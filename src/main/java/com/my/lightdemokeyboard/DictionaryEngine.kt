/*
 * Suggests up to three word completions from a fixed table of weighted words merged with counts
 * learned from use. Learned counts live in wordFrequencies, which is loaded lazily from a JSON
 * string in shared preferences on the first call of any public method and written back whole after
 * each recorded word. Suggestions add learned counts on top of the default weights before ranking.
 */
package com.my.lightdemokeyboard

import android.content.Context
import org.json.JSONObject

class DictionaryEngine {

    private var isLoaded = false
    private val wordFrequencies = mutableMapOf<String, Int>()
    
    // Default high-frequency words and common dictionary fillers
    private val defaultWords = mapOf(
        "the" to 100, "be" to 95, "to" to 90, "of" to 85, "and" to 80,
        "a" to 75, "in" to 70, "that" to 65, "have" to 60, "it" to 55,
        "for" to 50, "not" to 45, "on" to 40, "with" to 35, "he" to 30,
        "as" to 25, "you" to 20, "do" to 15, "at" to 10, "this" to 5,
        "congratulations" to 50, "awesome" to 45, "professional" to 40,
        "beautiful" to 35, "everything" to 30, "something" to 25,
        "keyboard" to 100, "android" to 90, "google" to 80, "mobile" to 70,
        "phone" to 60, "light" to 50, "demo" to 40, "easy" to 30,
        "hello" to 100, "thanks" to 90, "please" to 80, "sorry" to 70,
        "welcome" to 60, "morning" to 50, "night" to 40, "because" to 50,
        "between" to 40, "different" to 30, "important" to 50, "information" to 40,
        "possible" to 30, "thought" to 30, "through" to 40, "understand" to 50,
        "together" to 40, "without" to 30, "friend" to 50, "really" to 40
    )

    /**
     * Runs once per instance; if the stored JSON is malformed or holds a non-integer value,
     * entries read before the error stay and isLoaded is still set, so loading is not retried.
     */
    private fun loadFrequencies(context: Context) {
        if (isLoaded) return
        val prefs = context.getSharedPreferences("dictionary_prefs", Context.MODE_PRIVATE)
        val jsonStr = prefs.getString("word_freq_json", "{}") ?: "{}"
        try {
            val json = JSONObject(jsonStr)
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                wordFrequencies[key] = json.getInt(key)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        isLoaded = true
    }

    private fun saveFrequencies(context: Context) {
        val prefs = context.getSharedPreferences("dictionary_prefs", Context.MODE_PRIVATE)
        val json = JSONObject()
        for ((word, freq) in wordFrequencies) {
            json.put(word, freq)
        }
        prefs.edit().putString("word_freq_json", json.toString()).apply()
    }

    fun getSuggestions(context: Context, prefix: String): List<String> {
        if (prefix.isEmpty()) return emptyList()
        loadFrequencies(context)
        
        val lowerPrefix = prefix.lowercase()
        
        // Combine default words with learned words
        val allWords = mutableMapOf<String, Int>()
        for ((word, freq) in defaultWords) {
            allWords[word] = freq
        }
        for ((word, freq) in wordFrequencies) {
            // Learned counts add to the default weight, so the word the, weighted 100 and recorded
            // twice through recordWordUsage, ranks at 110.
            allWords[word] = (allWords[word] ?: 0) + freq
        }

        // Filter by prefix and sort by frequency descending
        return allWords.keys
            .filter { it.lowercase().startsWith(lowerPrefix) }
            .sortedWith(compareByDescending<String> { allWords[it] }.thenBy { it.length })
            .distinct()
            .take(3)
    }

    fun recordWordUsage(context: Context, word: String) {
        // The length test runs before trimming, so an input like a followed by a space passes and
        // is stored as a.
        if (word.length < 2) return
        loadFrequencies(context)
        
        val cleanWord = word.trim().lowercase()
        val currentFreq = wordFrequencies[cleanWord] ?: 0
        // Each use adds 5, and every call rewrites the full map to preferences.
        wordFrequencies[cleanWord] = currentFreq + 5 // Learn user word
        saveFrequencies(context)
    }
    
    fun containsWord(context: Context, word: String): Boolean {
        loadFrequencies(context)
        val lower = word.lowercase()
        return defaultWords.containsKey(lower) || wordFrequencies.containsKey(lower)
    }
}
