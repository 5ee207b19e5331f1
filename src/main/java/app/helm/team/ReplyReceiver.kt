/*
 * Handles the two broadcasts TeamNotifier sends here: an inline reply, passed to TeamRepo.run to
 * send it and mark the conversation read with a callback that clears that conversation's
 * notification, and an event alarm, handed to TeamNotifier.eventSoon.
 */
package app.helm.team

import android.app.RemoteInput
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Inline replies from the notification shade and the event-reminder alarms. */
class ReplyReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        TeamRepo.init(context)
        when (intent.action) {
            TeamNotifier.ACTION_REPLY -> {
                val convId = intent.getLongExtra(TeamNotifier.EXTRA_CONV, 0L)
                val text = RemoteInput.getResultsFromIntent(intent)
                    ?.getCharSequence(TeamNotifier.KEY_REPLY)?.toString()?.trim().orEmpty()
                if (convId == 0L || text.isEmpty()) return
                // goAsync keeps the broadcast alive after onReceive returns; pending.finish() in
                // the TeamRepo.run callback releases it.
                val pending = goAsync()
                TeamRepo.run({ c -> c.send(convId, text); c.markRead(convId) }) {
                    TeamNotifier.clearConv(context, convId)
                    pending.finish()
                }
            }
            TeamNotifier.ACTION_EVENT ->
                TeamNotifier.eventSoon(context, intent.getLongExtra("event", 0L))
        }
    }
}
