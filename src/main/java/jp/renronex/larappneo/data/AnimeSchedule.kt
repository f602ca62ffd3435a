/*
 * Groups anime ids into lists keyed by the seven weekday strings plus "occasionally". The init
 * block seeds all eight keys with empty lists. Both addSchedule overloads first call
 * removeSchedule to strip the id from every list, then append it under the chosen key, so an id
 * added only through them sits in one list. getAnimeScheduleType reverses the lookup, turning the
 * key whose list holds the id back into an enum value, with DELETE when nothing matches.
 */
package jp.renronex.larappneo.data

import com.fasterxml.jackson.annotation.JsonIgnore

class AnimeSchedule {

    companion object {

        /**定数*/
        @JsonIgnore
        val MONDAY_KEY = "monday"

        @JsonIgnore
        val TUESDAY_KEY = "tuesday"

        @JsonIgnore
        val WEDNESDAY_KEY = "wednesday"

        @JsonIgnore
        val THURSDAY_KEY = "thursday"

        @JsonIgnore
        val FRIDAY_KEY = "friday"

        @JsonIgnore
        val SATURDAY_KEY = "saturday"

        @JsonIgnore
        val SUNDAY_KEY = "sunday"

        @JsonIgnore
        val OCCASIONALLY_KEY = "occasionally"

    }
    /**
     * Maps each key to its ids in insertion order; it is a public var, so callers can also edit it
     * directly.
     */
    var schedule: MutableMap<String, MutableList<String>> = mutableMapOf()

    /**
     * Removing first moves an id rather than duplicating it; a week string outside the eight keys
     * is accepted and gets a fresh list.
     */
    fun addSchedule(animeId: String, week: String) {
        this.removeSchedule(animeId)
        if (!this.schedule.containsKey(week)) {
            this.schedule[week] = mutableListOf()
        }
        this.schedule[week]!!.add(animeId)
    }

    /**
     * DELETE reaches the else branch, so the id is filed under an empty-string key, which
     * getAnimeScheduleType still reports as DELETE because no branch matches that key.
     */
    fun addSchedule(animeId: String, type: AnimeScheduleType) {
        this.removeSchedule(animeId)
        val week = when (type) {
            AnimeScheduleType.MONDAY -> { MONDAY_KEY }
            AnimeScheduleType.TUESDAY -> { TUESDAY_KEY }
            AnimeScheduleType.WEDNESDAY -> { WEDNESDAY_KEY }
            AnimeScheduleType.THURSDAY -> { THURSDAY_KEY }
            AnimeScheduleType.FRIDAY -> { FRIDAY_KEY }
            AnimeScheduleType.SATURDAY -> { SATURDAY_KEY }
            AnimeScheduleType.SUNDAY -> { SUNDAY_KEY }
            AnimeScheduleType.OCCASIONALLY -> { OCCASIONALLY_KEY }
            else -> {""}
        }

        if (!this.schedule.containsKey(week)) {
            this.schedule[week] = mutableListOf()
        }
        this.schedule[week]!!.add(animeId)
    }

    fun containsSchedule(animeId: String): Boolean {
        // Scans every list, including any under keys beyond the eight seeded ones.
        for (schedule in this.schedule) {
            if (schedule.value.contains(animeId)) return true
        }
        return false
    }

    fun getAnimeScheduleType(animeId: String): AnimeScheduleType {
        // Returns at the first list that holds the id and matches a known key; a list under any
        // other key matches no branch, and the scan moves on.
        this.schedule.forEach { (week, idList) ->
            if (idList.contains(animeId)) {
                when (week) {
                    MONDAY_KEY -> {
                        return AnimeScheduleType.MONDAY
                    }
                    TUESDAY_KEY -> {
                        return AnimeScheduleType.TUESDAY
                    }
                    WEDNESDAY_KEY -> {
                        return AnimeScheduleType.WEDNESDAY
                    }
                    THURSDAY_KEY -> {
                        return AnimeScheduleType.THURSDAY
                    }
                    FRIDAY_KEY -> {
                        return AnimeScheduleType.FRIDAY
                    }
                    SATURDAY_KEY -> {
                        return AnimeScheduleType.SATURDAY
                    }
                    SUNDAY_KEY -> {
                        return AnimeScheduleType.SUNDAY
                    }
                    OCCASIONALLY_KEY -> {
                        return AnimeScheduleType.OCCASIONALLY
                    }
                }
            }
        }
        return AnimeScheduleType.DELETE
    }

    /**
     * Only removes ids; emptied lists and their keys stay in the map.
     */
    fun removeSchedule(animeId: String) {
        for (schedule in this.schedule) {
            val idList = schedule.value
            if (idList.contains(animeId)) {
                idList.remove(animeId)
            }
        }
    }

    /**
     * Ensures a new schedule exposes all eight keys, even before any id is added.
     */
    init {
        this.schedule[MONDAY_KEY] = mutableListOf()
        this.schedule[TUESDAY_KEY] = mutableListOf()
        this.schedule[WEDNESDAY_KEY] = mutableListOf()
        this.schedule[THURSDAY_KEY] = mutableListOf()
        this.schedule[FRIDAY_KEY] = mutableListOf()
        this.schedule[SATURDAY_KEY] = mutableListOf()
        this.schedule[SUNDAY_KEY] = mutableListOf()
        this.schedule[OCCASIONALLY_KEY] = mutableListOf()
    }
}
