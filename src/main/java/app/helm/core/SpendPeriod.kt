package app.helm.core

/** The time window a spend question asks about. */
enum class SpendPeriod { TODAY, WEEK, MONTH, LAST_MONTH, YEAR }
