/*
 * Robolectric tests of LockActivity, the screen for the current lock: connection dot and status,
 * door buttons, mode, invitations, people, schedule, info, bridge credentials and factory reset.
 * lockScreen starts the screen and waits until LockManager reports a connection, so every test
 * begins with a live link to the simulated lock. result taps a row, waits for the dialog with the
 * expected title and returns its message. Because every action crosses the simulated Bluetooth
 * link, checks wait on a toast or a status text before they look at the lock's state.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class LockScreenTest : AppTest() {
    private fun lockScreen(): LockActivity {
        val a = start(LockActivity::class.java)
        // The screen connects by itself; without this wait, taps could reach a link that isn't up
        // yet.
        waitUntil { LockManager.isConnected() }
        return a
    }
    private fun result(a: LockActivity, row: Int, title: String): String {
        click(a, row)
        // While the reply is pending there may be no dialog, or one with another title, so the
        // wait keys on the title.
        waitUntil { dialog()?.let { shadowOf(it).title == title } == true }
        return message()
    }

    @Test
    fun nameDotAutoConnectAndConnectButton() {
        pair("Portal")
        val a = lockScreen()
        assertEquals("Portal", text(a, R.id.tvLockName))
        // A filled dot means connected, and the status line still reads "CONECTANDO…" at that
        // point.
        waitUntil { text(a, R.id.tvConn) == "●" }
        assertEquals("CONECTANDO…", text(a, R.id.tvStatus))
        // The link is dropped from outside the UI, so the screen must notice the disconnection by
        // itself.
        LockManager.ble.disconnect()
        waitUntil { text(a, R.id.tvConn) == "○" }
        assertEquals("SIN CONEXIÓN", text(a, R.id.tvStatus))
        click(a, R.id.btnConnect)
        waitUntil { toast() == "✔ Conectada" }
        assertEquals("●", text(a, R.id.tvConn))
    }

    @Test
    fun openAndCloseShowTheDoorStateAndSilenceIsToasted() {
        pair()
        val a = lockScreen()
        click(a, R.id.btnOpen)
        waitUntil { text(a, R.id.tvStatus) == "ABIERTA" }
        click(a, R.id.btnClose)
        waitUntil { text(a, R.id.tvStatus) == "CERRADA" }
        // A sleeping lock drops every frame, so this open gets no answer and must end in the
        // no-reply toast, with the door left closed.
        lock.awake = false
        click(a, R.id.btnOpen)
        waitUntil { toast() == "La cerradura no respondió. Toca el panel e inténtalo." }
        assertFalse(lock.open)
    }

    @Test
    fun modeChosenIsSentAndAcknowledged() {
        pair()
        val a = lockScreen()
        click(a, R.id.rowMode)
        // Item 1 is "Manual", and the lock must report mode 1 after the acknowledgement.
        shadowOf(dialog()).clickOnItem(1)
        waitUntil { toast() == "✔ Modo cambiado: Manual" }
        assertEquals(1, lock.mode)
    }

    @Test
    fun invitationGivesACodeAndPeopleListsTheGuest() {
        pair()
        val a = lockScreen()
        click(a, R.id.rowInvite)
        val form = shadowOf(dialog()).view as LinearLayout
        (form.getChildAt(0) as EditText).setText("Eva")
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(dialog()).title == "Código de invitación" }
        // The code is an M followed by eight upper-case hex digits, for example M0A1B2C3D.
        val code = Regex("M[0-9A-F]{8}").find(message())!!.value
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "Código copiado" }
        val clip = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clip.primaryClip!!.getItemAt(0).text)
        // The people list is numbered in order: Ana comes first, then the guest just invited.
        assertEquals("1. Ana\n2. Eva", result(a, R.id.rowPeople, "Personas autorizadas"))
    }

    @Test
    fun scheduleListsTheSevenDays() {
        pair()
        // One line per day, Monday first, so Sunday is at index 6.
        val lines = result(lockScreen(), R.id.rowSchedule, "Horario de cierre").lines()
        assertEquals(7, lines.size)
        assertEquals("Lunes: cierra a las 22:00", lines[0])
        assertEquals("Domingo: sin cierre", lines[6])
    }

    @Test
    fun infoListsWhatTheLockReports() {
        pair("Portal")
        // The message joins the lock's three answers with newlines: its name, "SIM 1.0" and its
        // mode.
        assertEquals("Portal\nSIM 1.0\nmodo 0", result(lockScreen(), R.id.rowInfo, "Información de la cerradura"))
    }

    @Test
    fun bridgeCredentialsShowTheSavedPairing() {
        val l = pair()
        val a = lockScreen()
        click(a, R.id.rowBridgeCreds)
        // endsWith, because the message has other text before these four lines.
        assertTrue(message().endsWith("syskey: ${l.syskey}\ntoken: ${l.token}\nmac: ${lock.mac}\nmaster: 1234"))
        // syskey is the lock's current key as hex with no spaces, so the app stored the key that
        // pairing gave the lock.
        assertEquals(Crypto.toHexNoSpace(lock.key), l.syskey)
    }

    @Test
    fun factoryResetClearsTheLockAndThePairing() {
        pair()
        val a = lockScreen()
        click(a, R.id.btnReset)
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { toast() == "✔ Restablecida a fábrica" }
        assertFalse(lock.paired)
        // After the reset, active() still returns the lock entry, now with no syskey.
        assertNull(LockManager.active()!!.syskey)
        click(a, R.id.btnOpen)
        // Refused at once with no Bluetooth exchange, and worded without the home screen's
        // "Añádela de nuevo".
        assertEquals("Esta cerradura no está emparejada", toast())
        click(a, R.id.rowBridgeCreds)
        assertEquals("Primero empareja una cerradura", toast())
    }
}
