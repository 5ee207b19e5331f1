/*
 * Maps a JObj to a ConvMember, one snake_case key per field, including the read_ver counter.
 */
package app.helm.team

private val ConvMemberJson = fun(it: JObj): ConvMember {
    return ConvMember(
        id = it.long("id"),
        convId = it.long("conv_id"),
        userId = it.long("user_id"),
        readVer = it.long("read_ver"),
        deleted = it.bool("deleted"),
    )
}
