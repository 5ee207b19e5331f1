package app.helm.voice

/** Where the voice pipeline is. */
enum class VoicePhase { OFF, WAITING_FOR_WAKE, LISTENING, THINKING, SPEAKING }
