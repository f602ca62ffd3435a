/*
 * Saves and restores an AnimeSchedule as one JSON string, using Jackson, in the default
 * SharedPreferences under scheduleKey, and maps schedule types to display labels. When nothing is
 * stored or the JSON cannot be read, loadSchedule returns an empty schedule. Both load and save
 * drop any entry keyed by an empty ID before it is used or written.
 */
package app.anime

import android.content.Context
import androidx.preference.PreferenceManager
import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.ObjectMapper
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import util.AppLog
import java.io.IOException

/**
 * 番組スケジュールの読み込み・保存と、曜日の表示ラベル取得。
 */
internal class ScheduleStore(private val context: Context) {

    private val scheduleKey = "schedule_key"

    /** 番組の放送曜日の表示ラベルを取得する。 */
    fun getDayLabel(schedule: AnimeSchedule, animeId: Int): String {
        val scheduleType = schedule.getAnimeScheduleType(animeId.toString())

        return when (scheduleType) {
            AnimeScheduleType.MONDAY -> context.getString(R.string.simple_monday)
            AnimeScheduleType.TUESDAY -> context.getString(R.string.simple_tuesday)
            AnimeScheduleType.WEDNESDAY -> context.getString(R.string.simple_wednesday)
            AnimeScheduleType.THURSDAY -> context.getString(R.string.simple_thursday)
            AnimeScheduleType.FRIDAY -> context.getString(R.string.simple_friday)
            AnimeScheduleType.SATURDAY -> context.getString(R.string.simple_saturday)
            AnimeScheduleType.SUNDAY -> context.getString(R.string.simple_sunday)
            AnimeScheduleType.OCCASIONALLY -> context.getString(R.string.simple_occasionally)
            else -> context.getString(R.string.simple_add_schedule)
        }
    }

    fun loadSchedule(): AnimeSchedule {
        val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
        // When nothing is stored, the empty default makes readValue throw a Jackson input
        // exception, which is an IOException and is caught below.
        val json = sharedPref.getString(scheduleKey, "")
        AppLog.log(this.javaClass.simpleName, "load schedule: $json")

        val mapper = ObjectMapper()
        return try {
            val schedule = mapper.readValue(json, AnimeSchedule::class.java)
            // Drops an entry with an empty ID, so one never survives a load.
            schedule.schedule.remove("")
            schedule
        } catch (e: IOException) {
            AppLog.warn("番組表がありませんでした。")
            // Any read failure falls back to an empty schedule, so callers never get null.
            AnimeSchedule()
        }

    }

    fun saveSchedule(schedule: AnimeSchedule) {
        // Mutates the caller's schedule, not a copy.
        schedule.schedule.remove("")

        val mapper = ObjectMapper()
        try {
            val json = mapper.writeValueAsString(schedule)
            AppLog.log(this.javaClass.simpleName, "save schedule: $json")

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(context)
            sharedPref.edit().apply {
                putString(scheduleKey, json)
                // apply inside the editor block writes asynchronously.
                apply()
            }
        } catch (e: JsonProcessingException) {
            // If serialization fails, nothing is written and the previously stored schedule stays.
            e.printStackTrace()
        }

    }
}
