package app.helm.team

/**
 * Inverts isHead, so false sorts first and heads come before other members.
 */
private val NonHeadFilter = fun(it: DeptMember): Comparable<*>? { return !it.isHead }
