/*
 * Robolectric tests of the secondary screens: access history, accessory association, latch
 * diagnostics, the live log and settings. Some tests drive LockManager directly through its
 * callbacks to produce lock events first. Then they start the screen and wait until it has loaded
 * what the simulated lock reports.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ToolsTest : AppTest() {

    @Test
    fun accessHistoryListsTheDoorEvents() {
        pair()
        var done = false
        // Close runs inside open's callback, so the commands reach the lock in order and the
        // history lists "Abierta" before "Cerrada".
        LockManager.open { LockManager.close { done = true } }
        waitUntil { done }
        val a = start(AccessActivity::class.java)
        val list = a.findViewById<LinearLayout>(R.id.eventList)
        waitUntil { list.childCount == 2 }
        assertTrue((list.getChildAt(0) as TextView).text.endsWith("· Abierta"))
        assertTrue((list.getChildAt(1) as TextView).text.endsWith("· Cerrada"))
        // The rows are cleared first, so the next wait proves that Refresh loads the events again.
        list.removeAllViews()
        click(a, R.id.btnRefresh)
        waitUntil { list.childCount == 2 }
    }

    @Test
    fun accessoryIsShownAndAssociatedByItsCode() {
        pair()
        val a = start(BkeyActivity::class.java)
        waitUntil { text(a, R.id.tvBkeyStatus) == "Estado: Sin accesorio" }
        click(a, R.id.btnAssociate)
        // Confirming with the code field empty must prompt for a code rather than send anything.
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "Escribe el código del accesorio" }
        click(a, R.id.btnAssociate)
        (shadowOf(dialog()).view as EditText).setText("1234")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { text(a, R.id.tvBkeyStatus) == "Estado: Vinculado" }
        assertEquals("MAC: B0:0B:12:34:0A:0A", text(a, R.id.tvBkeyMac))
        assertEquals("Persona: Ana", text(a, R.id.tvBkeyPerson))
    }

    @Test
    fun diagnosticsShowTheLatchesAndOpenTheLog() {
        pair()
        val a = start(TechActivity::class.java)
        waitUntil { text(a, R.id.tvLatch0F).startsWith("Pestillo 0F: 1A 0F 01") }
        // No wait here: the 0D row is expected to be filled in the same load as the 0F row.
        assertTrue(text(a, R.id.tvLatch0D).startsWith("Pestillo 0D: 1A 0D 01"))
        click(a, R.id.btnLog)
        assertEquals(LogActivity::class.java.name, started(a).component!!.className)
    }

    @Test
    fun logShowsHistoryLiveLinesAndLinesFromWhilePaused() {
        pair()
        // The controller is kept instead of using start, so the test can pause and resume the
        // activity.
        val log = Robolectric.buildActivity(LogActivity::class.java).setup()
        val tv = log.get().findViewById<TextView>(R.id.tvLog)
        assertEquals(LockManager.logText(), tv.text.toString())
        var connected = false
        LockManager.connect { connected = it }
        waitUntil { connected }
        // Live lines are appended to the view, so its tail must match the last 300 characters of
        // the log.
        assertTrue(tv.text.endsWith(LockManager.logText().takeLast(300)))
        log.pause()
        var opened = ""
        LockManager.open { opened = it }
        waitUntil { opened == "ABIERTA" }
        log.resume()
        // After resume the view shows the whole log, so lines written while paused are not lost.
        assertEquals(LockManager.logText(), tv.text.toString())
        click(log.get(), R.id.btnCopy)
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(tv.text.toString(), clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun settingsShowTheVersion() {
        val a = start(SettingsActivity::class.java)
        assertEquals("Versión 1.0", text(a, R.id.tvVersion))
        // click returns the activity, and Back must have finished it.
        assertTrue(click(a, R.id.btnBack).isFinishing)
    }
}
