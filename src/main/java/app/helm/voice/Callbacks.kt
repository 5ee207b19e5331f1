package app.helm.voice

/**
 * What a [SpeechCapture] reports, always on the main thread. Every callback has a default, so
 * callers name only the ones they need.
 *
 * - [onPartial]: live, non-blank text while speaking.
 * - [onFinal]: one finished, non-blank utterance.
 * - [onError]: a message to show the user.
 * - [onReply]: a notice for the user.
 * - [onEnd]: the capture is over (after a one-shot result, a timeout or a fatal error; not after stop).
 */
class Callbacks(
    val onPartial: (String) -> Unit = {},
    val onFinal: (String) -> Unit = {},
    val onError: (String) -> Unit = {},
    val onReply: (String) -> Unit = {},
    val onEnd: () -> Unit = {},
)
