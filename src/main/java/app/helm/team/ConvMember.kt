/*
 * Immutable record linking one userId to one convId, with readVer and deleted flag.
 */
package app.helm.team

data class ConvMember(val id: Long, val convId: Long, val userId: Long, val readVer: Long, val deleted: Boolean)
