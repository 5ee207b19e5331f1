package app.helm

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Intent
import android.os.Bundle
import app.helm.phone.field
import app.helm.phone.press
import app.helm.phone.screen
import app.helm.phone.visibleText
import app.helm.team.TeamNotifier
import app.helm.team.TeamRepo
import app.helm.ui.ChatPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private lateinit var app: HelmApplication

    /**
     * Every chat test needs a signed-up account on this phone.
     */
    @Before fun setUp() { app = freshApp(); signUp() }

    private fun meId() = TeamRepo.current.meId

    @Test
    fun directChatCarriesEncryptedMessagesPriorityUnreadAndReadMarks() {
        // The accounts are connected first because only connected people may message each other.
        val ravi = someone("Ravi Kumar"); connect(ravi)
        val act = launch()
        press(act, "Chats")
        press(act, "New chat")
        press(act, "Ravi Kumar")
        await("the chat") { act.stackTop() is ChatPage }
        val conv = (act.stackTop() as ChatPage).convId

        field(act, "Message").setText("Board deck is ready")
        // A long press on Send offers the priority option.
        press(act, "Send. Long-press for a priority ping", long = true)
        press(act, "Send priority")
        // "ok" means the server took the message, and singleOrNull also rules out a duplicate
        // send.
        await("delivered") { TeamRepo.current.messages[conv]?.singleOrNull()?.state == "ok" }

        ravi.sync()
        val got = ravi.state.messages[conv]!!.single()
        assertEquals("Board deck is ready", got.text)
        assertTrue(got.priority)
        // The server only ever holds the sealed envelope.
        assertFalse(ravi.api.call("sync").objs("messages").any { it.str("body").contains("Board deck") })

        // The chat is left first because opening it marks it read, so an incoming message counts
        // as unread only while the chat is closed.
        act.onBackPressed()
        await("chats list") { act.stackTop() == null }
        ravi.send(conv, "On my way")
        syncMe()
        assertEquals(1, TeamRepo.current.unread(conv))
        // The row's description starts with the name, the unread count and the latest message.
        await("the unread row") { screen(act).any { it.contentDescription?.startsWith("Ravi Kumar. 1 unread. On my way") == true } }

        press(act, "Ravi Kumar")
        await("read") { TeamRepo.current.unread(conv) == 0 }
        ravi.sync()
        // The read mark should reach at least the ver of the other side's last message.
        val theirs = ravi.state.messages[conv]!!.last().ver
        // Each pass syncs again because the read mark reaches the server some time after the chat
        // is opened.
        await("read mark on the server") { ravi.sync(); ravi.state.convMembers.values.single { it.convId == conv && it.userId == meId() }.readVer >= theirs }
    }

    @Test
    fun groupDetailsRenameAddMuteSafetyCodeAndLeave() {
        val ravi = someone("Ravi Kumar"); val lena = someone("Lena Park"); val omar = someone("Omar Haddad")
        listOf(ravi, lena, omar).forEach(::connect)
        val act = launch()
        press(act, "Chats")
        press(act, "New chat")
        press(act, "Mark Ravi Kumar as done")
        press(act, "Mark Lena Park as done")
        // The button label counts the people picked so far.
        press(act, "Create group with 2 people")
        // The name field is found by its hint text.
        field(act, "Board prep, Launch war room…").setText("Board prep")
        press(act, "Create")
        await("the group") { act.stackTop() is ChatPage }
        val conv = (act.stackTop() as ChatPage).convId

        press(act, "Chat details")
        await("details") { visibleText(act).contains("Chat details") }
        // The code I read out is the one Ravi's phone shows for me.
        assertTrue(visibleText(act).contains("Security code " + ravi.safetyCode(meId())))

        press(act, "Rename")
        field(act, "Name").setText("Board room")
        press(act, "Save")
        await("renamed") { TeamRepo.current.convs[conv]?.title == "Board room" }

        press(act, "Add people")
        // tap waits for the picker list, which fills in after the call returns.
        tap(act, "Omar Haddad")
        await("Omar added") { omar.state.meId in TeamRepo.current.convMembersOf(conv) }
        omar.sync()
        // A member added after the rename must get the current title.
        assertEquals("Board room", omar.state.convs[conv]?.title)

        press(act, "Mute")
        await("muted") { TeamRepo.current.convs[conv]?.muted == true }

        press(act, "Leave group")
        // The first press opens the confirmation and the second press confirms it.
        press(act, "Leave")
        await("left") { TeamRepo.current.convs[conv]?.left == true && act.stackTop() == null }
        lena.sync()
        // After leaving, the other members no longer list this user.
        assertFalse(meId() in lena.state.convMembersOf(conv))
    }

    @Test
    fun notificationReplyGoesOutThroughReplyReceiver() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The app is marked as in the background, because the sync below is expected to post a
        // notification for the new message.
        TeamRepo.foreground = false
        val ravi = someone("Ravi Kumar"); connect(ravi)
        val conv = TeamRepo.blocking { it.directChat(ravi.state.meId) }
        // The other client syncs so it knows the conversation before sending into it.
        ravi.sync()
        ravi.send(conv, "Are we on for 3pm?")
        var synced = false
        TeamRepo.syncNow { synced = true }   // the app's sync pass, which posts the notification
        await("sync") { synced }

        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val n = nm.allNotifications.single { it.extras.getString(Notification.EXTRA_TITLE) == "Ravi Kumar" }
        val reply = n.actions.single { it.title == "Reply" }
        // The system fills the reply intent this way when the user types inline. The text must be
        // under TeamNotifier.KEY_REPLY.
        val typed = Intent()
        RemoteInput.addResultsToIntent(reply.remoteInputs, typed,
            Bundle().apply { putCharSequence(TeamNotifier.KEY_REPLY, "Yes, see you then") })
        // The filled-in intent is sent just as the notification's action would send it.
        reply.actionIntent.send(app, 0, typed)

        await("reply delivered") { ravi.sync(); ravi.state.messages[conv].orEmpty().any { it.text == "Yes, see you then" } }
        // A reply should also clear the notification and mark the chat read.
        await("notification cleared") { nm.allNotifications.isEmpty() }
        assertEquals(0, TeamRepo.current.unread(conv))
    }
}
