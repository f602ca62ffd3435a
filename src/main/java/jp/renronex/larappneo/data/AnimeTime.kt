/*
 * Holds one time string per anime id; getTime falls back to "00:00", so only existsTime tells an
 * unset time from a stored "00:00".
 */
package jp.renronex.larappneo.data

class AnimeTime {
    var timeMap: MutableMap<String, String> = mutableMapOf()

    fun addTime(animeId: String, time: String) {
        timeMap[animeId] = time
    }

    fun existsTime(animeId: String): Boolean {
        return timeMap.containsKey(animeId)
    }

    fun getTime(animeId: String): String {
        return if (timeMap.containsKey(animeId)) {
            timeMap[animeId]!!
        } else {
            "00:00"
        }
    }

    fun removeTime(animeId: String) {
        timeMap.remove(animeId)
    }
}
