/*
 * Immutable value pairing an id and name with a Long televisionTime.
 */
package jp.renronex.larappneo.data

data class Cour(val id: Int, val name: String, val televisionTime: Long)
