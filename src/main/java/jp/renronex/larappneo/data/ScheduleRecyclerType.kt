/*
 * Numbers the row kinds 0 to 2; fromInt maps any unknown number to BODY.
 */
package jp.renronex.larappneo.data

enum class ScheduleRecyclerType(val int: Int) {
    SECTION(0), BODY(1), NOTHING(2);

    companion object {
        fun fromInt(int: Int): ScheduleRecyclerType {
            return values().firstOrNull() { it.int == int } ?: BODY
        }
    }
}
