/*
 * Holds one keyword and tests texts for it as a substring; an empty keyword matches every text.
 */
package search

/**
 * Search test for the schedule list: a text matches when it contains the keyword. The caller
 * lowercases both sides, so the test itself is case-sensitive.
 */
class KeywordMatcher(private val keyword: String) {
    fun matches(text: String): Boolean = text.contains(keyword)
}
