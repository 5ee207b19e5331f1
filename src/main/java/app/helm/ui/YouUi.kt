package app.helm.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** One-shot background work on the IO dispatcher. */
internal val bg = CoroutineScope(SupervisorJob() + Dispatchers.IO)
