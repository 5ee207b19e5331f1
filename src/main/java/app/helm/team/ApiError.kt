package app.helm.team

/** A thrown API failure: server error code plus a human message. */
class ApiError(
    val code: String,
    override val message: String,
    val http: Int = 400
) : Exception(message)
