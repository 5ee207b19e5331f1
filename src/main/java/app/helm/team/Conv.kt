/*
 * Immutable Conv record; as a data class, its generated equals, hashCode and copy cover every
 * constructor field listed.
 */
package app.helm.team

data class Conv(val id: Long, val kind: String, val title: String, val orgId: Long, val refType: String, val refId: Long,
                val createdBy: Long, val created: Long, val deleted: Boolean, val left: Boolean,
                val readVer: Long, val muted: Boolean, val joined: Long)
