package app.helm

import app.helm.data.Assistant
import app.helm.data.Store
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AssistantTest {
    @Before fun setUp() { freshApp() }

    @Test
    fun undoTakesBackTheLastExpenseOnce() {
        Assistant.handle("add expense 500 for lunch")
        assertEquals(1, Store.current.expenses.size)
        // A reply with nothing to undo leaves the expense's undo in place.
        Assistant.handle("what is 2 plus 2")
        assertEquals("Undone.", Assistant.handle("undo").text)
        assertTrue(Store.current.expenses.isEmpty())

        val again = Assistant.handle("undo")
        assertEquals("Nothing to undo.", again.text)
        assertFalse(again.ok)
    }

    @Test
    fun whatCannotBeDoneIsSaidAndUnclearLinesAreKeptAsNotes() {
        for ((line, answer) in listOf(
            "schedule a call with the bank" to "When should I schedule it?",
            "message Zed: the deck is ready" to "Who should I send that to?",
            "done with the quarterly report" to "I couldn't find that task.",
            "end meeting" to "No meeting is running.",
            "approve all" to "Nothing waiting for your approval.",
        )) {
            val r = Assistant.handle(line)
            assertEquals(line, listOf(answer, false), listOf(r.text, r.ok))
        }
        assertTrue(Store.current.notes.isEmpty())
        assertEquals("I didn't catch that, so I saved it as a note.", Assistant.handle("The weather is lovely").text)
        assertEquals("The weather is lovely", Store.current.notes.single().text)
        assertEquals(6, Store.current.log.size)
    }
}
