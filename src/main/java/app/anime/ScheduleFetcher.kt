/*
 * Reads broadcast schedules once from the Firebase Realtime Database, from the "d" and "tv" nodes
 * under masterProRef/schedule. Each fetch registers a single-value listener, so the node is read
 * once and the result reaches the caller's callback asynchronously. The ID listeners reduce each
 * entry to its "id" as text. The data listeners spread each entry's week, time and day fields into
 * three tables keyed by that ID. A cancelled read is only logged, so the caller's callback is not
 * called in that case.
 */
package app.anime

import android.content.Context
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import jp.renronex.larappneo.R
import jp.renronex.larappneo.data.AnimeDay
import jp.renronex.larappneo.data.AnimeSchedule
import jp.renronex.larappneo.data.AnimeScheduleType
import jp.renronex.larappneo.data.AnimeTime
import util.AppLog

/**
 * Firebaseからの番組スケジュールの取得を行う。
 *
 * @param context コンテキスト
 */
class ScheduleFetcher(private val context: Context) {

    /**
     * Supplies masterProRef, the root that every fetch below reads from.
     */
    private val db = FirebaseRefs(context)

    /**
     * The three tables share the same ID strings as keys, so callers can look up one ID in each of
     * them.
     */
    interface ScheduleDataCallback {
        fun onScheduleLoaded(schedule: AnimeSchedule, time: AnimeTime, day: AnimeDay)
    }

    interface IdListCallback {
        fun onIdsLoaded(ids: List<String>)
    }

    /** IDのみ取得。 */
    fun fetchScheduleIds(listener: IdListCallback) {
        // Reads the "d" node once and gives only the IDs to ScheduleIdsListener.
        db.masterProRef.child("schedule").child("d").addListenerForSingleValueEvent(ScheduleIdsListener(listener))
    }

    /** 番組スケジュールの取得。 */
    fun fetchSchedules(listener: ScheduleDataCallback) {
        db.masterProRef.child("schedule").child("d").addListenerForSingleValueEvent(ScheduleDataListener(listener))
    }

    /**
     * Maps the ID's schedule type to a short localized weekday label, and any type outside the
     * seven weekdays gets the occasionally label.
     */
    fun dayLabel(schedule: AnimeSchedule, animeId: Int): String = when (schedule.getAnimeScheduleType(animeId.toString())) {
        AnimeScheduleType.MONDAY -> context.getString(R.string.simple_monday)
        AnimeScheduleType.TUESDAY -> context.getString(R.string.simple_tuesday)
        AnimeScheduleType.WEDNESDAY -> context.getString(R.string.simple_wednesday)
        AnimeScheduleType.THURSDAY -> context.getString(R.string.simple_thursday)
        AnimeScheduleType.FRIDAY -> context.getString(R.string.simple_friday)
        AnimeScheduleType.SATURDAY -> context.getString(R.string.simple_saturday)
        AnimeScheduleType.SUNDAY -> context.getString(R.string.simple_sunday)
        else -> context.getString(R.string.simple_occasionally)
    }

    /** 番組IDのみ。 */
    fun fetchTvIds(listener: IdListCallback) {
        // Same as fetchScheduleIds but for the "tv" node.
        db.masterProRef.child("schedule").child("tv").addListenerForSingleValueEvent(TvIdsListener(listener))
    }

    /** テレビ番組スケジュールの取得。 */
    fun fetchTvSchedules(listener: ScheduleDataCallback) {
        db.masterProRef.child("schedule").child("tv").addListenerForSingleValueEvent(TvDataListener(listener))
    }

    private class ScheduleIdsListener(private val listener: IdListCallback) : ValueEventListener {
        /**
         * Only logs the error, so the caller never hears back from a cancelled read.
         */
        override fun onCancelled(error: DatabaseError) {
            AppLog.error(ScheduleFetcher::class.simpleName, error.message)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val entries = snapshot.value
            // A missing node still answers the caller, with an empty list.
            if (entries == null) {
                listener.onIdsLoaded(ArrayList())
                return
            }
            // The node is read as a list of maps, and each "id" is converted with toString, so an
            // entry without an id yields the text "null".
            val ids = (entries as List<HashMap<String, Any?>>).map { it["id"].toString() }
            listener.onIdsLoaded(ids)
        }
    }

    private class ScheduleDataListener(private val listener: ScheduleDataCallback) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            AppLog.error(ScheduleFetcher::class.simpleName, error.message)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val entries = snapshot.value
            val schedule = AnimeSchedule()
            val time = AnimeTime()
            val day = AnimeDay()
            // With no node, three empty tables are still delivered to the callback.
            if (entries != null) {
                for (entry in entries as List<HashMap<String, Any?>>) {
                    // Each field goes through toString, so a missing week, time or day is stored
                    // as the text "null" under that ID.
                    schedule.addSchedule(entry["id"].toString(), entry["week"].toString())
                    time.addTime(entry["id"].toString(), entry["time"].toString())
                    day.addDay(entry["id"].toString(), entry["day"].toString())
                }
            }
            listener.onScheduleLoaded(schedule, time, day)
        }
    }

    /**
     * Parses the "tv" node exactly as ScheduleIdsListener parses "d".
     */
    private class TvIdsListener(private val listener: IdListCallback) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            AppLog.error(ScheduleFetcher::class.simpleName, error.message)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val entries = snapshot.value
            if (entries == null) {
                listener.onIdsLoaded(ArrayList())
                return
            }
            val ids = (entries as List<HashMap<String, Any?>>).map { it["id"].toString() }
            listener.onIdsLoaded(ids)
        }
    }

    /**
     * Parses the "tv" node exactly as ScheduleDataListener parses "d".
     */
    private class TvDataListener(private val listener: ScheduleDataCallback) : ValueEventListener {
        override fun onCancelled(error: DatabaseError) {
            AppLog.error(ScheduleFetcher::class.simpleName, error.message)
        }

        override fun onDataChange(snapshot: DataSnapshot) {
            val entries = snapshot.value
            val schedule = AnimeSchedule()
            val time = AnimeTime()
            val day = AnimeDay()
            if (entries != null) {
                for (entry in entries as List<HashMap<String, Any?>>) {
                    schedule.addSchedule(entry["id"].toString(), entry["week"].toString())
                    time.addTime(entry["id"].toString(), entry["time"].toString())
                    day.addDay(entry["id"].toString(), entry["day"].toString())
                }
            }
            listener.onScheduleLoaded(schedule, time, day)
        }
    }
}
