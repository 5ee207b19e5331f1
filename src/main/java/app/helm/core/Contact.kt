package app.helm.core

// A person in your Rolodex, with an optional follow-up time.
data class Contact(
  val id: String = newId(),
  val name: String,
  val org: String = "",
  val note: String = "",
  val followUpAt: Long? = null,
  val createdAt: Long = System.currentTimeMillis(),
)
