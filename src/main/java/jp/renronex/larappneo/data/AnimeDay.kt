/*
 * Keeps one day string per anime id in a mutable map; adding the same id again overwrites its day,
 * and a missing id reads as an empty string.
 */
package jp.renronex.larappneo.data

class AnimeDay {
    var dayMap: MutableMap<String, String> = mutableMapOf()

    fun addDay(animeId: String, day: String) {
        dayMap[animeId] = day
    }

    fun getDay(animeId: String): String {
        return if (dayMap.containsKey(animeId)) {
            dayMap[animeId]!!
        } else {
            ""
        }
    }

    fun removeDay(animeId: String) {
        dayMap.remove(animeId)
    }
}
