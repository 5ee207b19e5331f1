/*
 * Holds voice state in one StateFlow, and each function swaps in a copy that changes only its own
 * fields.
 */
package app.helm.voice

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide voice state: where the pipeline is, live mic level, partial text. */
object VoiceBus {
    private val _state = MutableStateFlow(VoiceState())
    val state: StateFlow<VoiceState> = _state.asStateFlow()

    /**
     * Omitting partial keeps the current text.
     */
    fun set(phase: VoicePhase, partial: String = _state.value.partial) {
        _state.value = _state.value.copy(phase = phase, partial = partial)
    }
    fun partial(text: String) { _state.value = _state.value.copy(partial = text) }
    fun level(v: Float) { _state.value = _state.value.copy(level = v) }
    fun heard(text: String) { _state.value = _state.value.copy(lastHeard = text) }
    /**
     * Starting the service also sets the phase to waiting for wake, and stopping it sets the phase
     * to off.
     */
    fun service(running: Boolean) {
        _state.value = _state.value.copy(
            wakeServiceRunning = running,
            phase = if (running) VoicePhase.WAITING_FOR_WAKE else VoicePhase.OFF,
        )
    }
}
