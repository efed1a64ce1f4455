/*
 * Robolectric tests for adding a lock. They cover the full path from Home through matching, the
 * pairing wizard and the done screen to opening the lock, plus field checks, a lock that does not
 * answer, navigation buttons and the invitation-code screen. Each screen is built by hand from the
 * intent the previous one recorded.
 */
package galralix.cerradura

import android.app.Activity
import android.content.Intent
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import galralix.cerradura.stubs.SimulatedLock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AddLockTest : AppTest() {
    /**
     * Reads the next recorded intent, checks that it targets cls, and builds that activity with
     * the same intent so its extras carry over.
     */
    private fun <T : Activity> next(from: Activity, cls: Class<T>): T {
        val intent = started(from)
        assertEquals(cls.name, intent.component!!.className)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }
    private fun fill(a: Activity, master: String, name: String, user: String) {
        a.findViewById<EditText>(R.id.etMaster).setText(master)
        a.findViewById<EditText>(R.id.etName).setText(name)
        a.findViewById<EditText>(R.id.etUser).setText(user)
    }

    @Test
    fun newUserPairsALockFromHomeAndOpensIt() {
        val add = next(click(start(HomeActivity::class.java), R.id.btnAdd), AddLockActivity::class.java)
        val scan = next(click(add, R.id.btnMatch), ScanActivity::class.java)
        val devices = scan.findViewById<LinearLayout>(R.id.deviceList)
        waitUntil { devices.childCount == 1 }
        // After the same lock advertises again and another device advertises, the list must still
        // have a single row.
        lock.advertise()
        SimulatedLock("11:22:33:44:55:66", "Altavoz").advertise()
        // Runs the posted main-thread work so that scan results are applied before the count is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertEquals(1, devices.childCount)
        assertEquals("bNOVA-0001", devices.getChildAt(0).findViewById<TextView>(R.id.tvDevName).text)
        assertEquals("C0:FF:EE:00:00:01-58", devices.getChildAt(0).findViewById<TextView>(R.id.tvDevMac).text)
        // Pair must stay disabled until a row is picked.
        assertFalse(scan.findViewById<TextView>(R.id.btnPair).isEnabled)
        devices.getChildAt(0).performClick()

        val wizard = next(click(scan, R.id.btnPair), PairWizardActivity::class.java)
        assertEquals(lock.mac, wizard.intent.getStringExtra("mac"))
        fill(wizard, "1234", "Portal", "Ana")
        click(wizard, R.id.btnPrimary)
        // Pairing runs on a LockManager worker thread, so the test polls until the wizard starts
        // its next activity.
        waitUntil { shadowOf(wizard).peekNextStartedActivity() != null }
        val saved = LockManager.locks().single()
        // The saved lock must hold lock.key as hex. The token is taken from saved itself, because
        // its value is not checked.
        assertEquals(Lock("Portal", "bNOVA-0001", lock.mac, Crypto.toHexNoSpace(lock.key), saved.token, "1234", "Ana"), saved)
        assertEquals("Portal", lock.lockName)

        val done = next(wizard, PairDoneActivity::class.java)
        val home = next(click(done, R.id.btnManage), HomeActivity::class.java)
        val card = home.findViewById<LinearLayout>(R.id.lockList).getChildAt(0)
        assertEquals("Portal", card.findViewById<TextView>(R.id.tvName).text)
        card.performClick()
        val screen = next(home, LockActivity::class.java)
        click(screen, R.id.btnOpen)
        // Opening first needs the lazy connect and the clock command, so the status arrives only
        // after several exchanges.
        waitUntil { text(screen, R.id.tvStatus) == "ABIERTA" }
    }

    @Test
    fun pairingNeedsEveryFieldAndALockThatAnswers() {
        val intent = Intent().putExtra("devName", lock.name).putExtra("mac", lock.mac)
        val wizard = Robolectric.buildActivity(PairWizardActivity::class.java, intent).setup().get()
        // A blank name shows the message at once, before any Bluetooth work.
        fill(wizard, "1234", "", "Ana")
        click(wizard, R.id.btnPrimary)
        assertEquals("Rellena el código maestro, el nombre de la cerradura y tu nombre.", text(wizard, R.id.tvProgress))
        // With awake false, pairing must fail: no lock is saved and no activity is started.
        lock.awake = false
        fill(wizard, "1234", "Portal", "Ana")
        click(wizard, R.id.btnPrimary)
        waitUntil { text(wizard, R.id.tvProgress).startsWith("✖") }
        assertTrue(LockManager.locks().isEmpty())
        assertNull(started(wizard))
    }

    @Test
    fun addLockAndPairDoneButtons() {
        val add = start(AddLockActivity::class.java)
        next(click(add, R.id.btnInvite), InviteCodeActivity::class.java)
        assertTrue(click(add, R.id.btnBack).isFinishing)
        val done = click(start(PairDoneActivity::class.java), R.id.btnClose)
        assertTrue(done.isFinishing)
        // Both the close button and back on the done screen must lead to Home.
        assertEquals(HomeActivity::class.java.name, started(done).component!!.className)
        val back = start(PairDoneActivity::class.java)
        @Suppress("DEPRECATION") back.onBackPressed()
        assertEquals(HomeActivity::class.java.name, started(back).component!!.className)
    }

    @Test
    fun invitationCodeScreen() {
        val a = start(InviteCodeActivity::class.java)
        val et = a.findViewById<EditText>(R.id.etCode)
        et.setText("m9abe6b5")
        // The counter shows the typed length over 9.
        assertEquals("8/9", text(a, R.id.tvCodeCount))
        click(a, R.id.btnCheck)
        assertTrue(toast()!!.startsWith("El código debe tener 9 caracteres"))
        // Surrounding spaces and lowercase must still pass the check.
        et.setText(" m9abe6b53 ")
        click(a, R.id.btnCheck)
        assertEquals("Código válido ✔", shadowOf(dialog()).title)
        click(a, R.id.btnEye)
        assertEquals(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD, et.inputType)
        click(a, R.id.btnQr)
        assertEquals("Próximamente: escaneo del código QR de la cerradura.", toast())
    }
}
