/*
 * Saves and restores an AnimeTime as JSON in the default SharedPreferences under timeKey,
 * following the same load and save pattern as ScheduleStore. It also prunes times whose ID is no
 * longer in the current schedule, so stale entries are not saved again.
 */
package app.anime

import android.content.Context
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeTime
import util.AppLog
import java.io.IOException

/**
 * 放送時刻表の永続化と、削除済み番組のクレンジング。
 */
internal class TimeStore(private val context: Context) {

    private val timeKey = "time_key"

    /**
     * 削除された番組のデータを消去する。
     * @param time 現在放送時刻表。
     * @param schedule 現在のスケジュール。
     */
    fun removeStaleTimes(time: AnimeTime, schedule: AnimeSchedule) {
        // Loops over a copy of the keys so removeTime can change the map during the loop; e.g.
        // with times for IDs 1 and 2 and a schedule holding only 1, the entry for 2 is removed.
        val ids = HashSet(time.timeMap.keys)
        for (id in ids) {
            if (!schedule.containsSchedule(id)) {
                time.removeTime(id)
            }
        }
    }

    fun loadTime(): AnimeTime {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        val json = sharedPref.getString(timeKey, "")
        AppLog.log(this.javaClass.simpleName, "load anime time: $json")

        val mapper = ObjectMapper()
        return try {
            // An empty stored string makes readValue throw, which gives an empty AnimeTime below.
            val time = mapper.readValue(json, AnimeTime::class.java)
            time.timeMap.remove("")
            time
        } catch (e: IOException) {
            AppLog.warn("番組表がありませんでした。")
            AnimeTime()
        }
    }

    fun saveTime(time: AnimeTime) {
        // Mutates the caller's table before it is serialized.
        time.timeMap.remove("")

        val mapper = ObjectMapper()
        try {
            val json = mapper.writeValueAsString(time)
            AppLog.log(this.javaClass.simpleName, "save anime time: $json")

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            sharedPref.edit().apply {
                putString(timeKey, json)
                apply()
            }
        } catch (e: JsonProcessingException) {
            // If serialization fails, the previously stored times are kept.
            e.printStackTrace()
        }
    }
}
