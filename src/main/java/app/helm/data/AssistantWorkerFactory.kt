/*
 * Creates daemon threads named helm-voice, so these threads do not keep the JVM alive.
 */
package app.helm.data

import java.util.concurrent.ThreadFactory

object AssistantWorkerFactory : ThreadFactory {
    override fun newThread(r: Runnable) = Thread(r, "helm-voice").apply { isDaemon = true }
}
