package app.helm.core

/**
 * The user's own settings. Every field has a default, so Profile() is a fresh profile; the
 * defaults match the ones Json.decode falls back to. [kind] is the account kind chosen at sign-up
 * and is not persisted.
 */
data class Profile(
    val name: String = "",
    val email: String = "",
    val company: String = "",
    val role: String = "Founder",
    val stage: String = "Pre-seed",
    val currency: String = "INR",
    val wakeWord: String = "hey helm",
    val goals: List<String> = emptyList(),
    val workStartHour: Int = 9,
    val workEndHour: Int = 19,
    val briefHour: Int = 8,
    val speakReplies: Boolean = true,
    val wakeWordEnabled: Boolean = false,
    val onboarded: Boolean = false,
    val instantAlerts: Boolean = false,
    val appLock: Boolean = false,
    val secureScreen: Boolean = true,
    val kind: String = "",
)
