/*
 * Holds one immutable snapshot of voice-input state, defaulting to off and empty.
 */
package app.helm.voice

data class VoiceState(
    val phase: VoicePhase = VoicePhase.OFF,
    val partial: String = "",
    val level: Float = 0f,
    val lastHeard: String = "",
    val wakeServiceRunning: Boolean = false,
)
