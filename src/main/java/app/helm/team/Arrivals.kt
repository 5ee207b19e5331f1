package app.helm.team

/** What arrived in one sync round. */
data class Arrivals(
    val messages: List<Msg> = emptyList(),
    val notifs: List<Notif> = emptyList(),
    val keyChanged: List<Long> = emptyList()
)
