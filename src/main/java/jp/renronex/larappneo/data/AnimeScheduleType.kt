/*
 * Numbers the weekdays 0 to 6, occasionally 7 and DELETE 8; fromInt maps any other number, such as
 * 9, to DELETE.
 */
package jp.renronex.larappneo.data

enum class AnimeScheduleType(val int: Int) {
    MONDAY(0), TUESDAY(1), WEDNESDAY(2), THURSDAY(3),
    FRIDAY(4), SATURDAY(5), SUNDAY(6), OCCASIONALLY(7), DELETE(8);

    companion object {
        fun fromInt(int: Int): AnimeScheduleType {
            return values().firstOrNull() { it.int == int } ?: DELETE
        }
    }
}
