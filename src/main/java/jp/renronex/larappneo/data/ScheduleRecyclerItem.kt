/*
 * Pairs a row type with an untyped payload; both can be reassigned.
 */
package jp.renronex.larappneo.data

class ScheduleRecyclerItem(
    var type: ScheduleRecyclerType,
    var obj: Any
)
