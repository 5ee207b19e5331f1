package app.helm.core

// One voice turn: what was heard and the reply given.
data class Exchange(
  val id: String = newId(),
  val heard: String,
  val reply: String,
  val at: Long = System.currentTimeMillis(),
  val ok: Boolean = true,
)
