/*
 * Robolectric tests of HomeActivity, the list of paired locks shown as cards, plus its drawer and
 * the plus button. Each test pairs simulated locks through the AppTest helpers, starts the screen
 * and reads card views by id, comparing them with the Spanish texts the app shows. Door actions
 * travel over the simulated Bluetooth link, so tests wait for the toast before they check the
 * lock's own state. Calling LockManager.init(app) again stands for a restart: whatever the
 * assertions see after it has outlived a fresh init.
 */
package galralix.cerradura

import android.bluetooth.BluetoothAdapter
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.material.navigation.NavigationView
import galralix.cerradura.stubs.SimulatedLock
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class HomeTest : AppTest() {
    /**
     * Cards are the direct children of lockList; these tests take child 0 to be the lock paired
     * first, as with "Portal" in the two-lock tests.
     */
    private fun card(home: HomeActivity, i: Int = 0) = home.findViewById<LinearLayout>(R.id.lockList).getChildAt(i)
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Test
    fun savedLocksAreListedAndSurviveARestart() {
        // Started before any pairing, so the empty-list label must be visible.
        val empty = start(HomeActivity::class.java)
        assertEquals(View.VISIBLE, empty.findViewById<View>(R.id.tvEmpty).visibility)
        pair("Portal")
        // Init runs again before the second start, so the card comes from what init loads rather
        // than from memory left by pair.
        LockManager.init(app)
        val home = start(HomeActivity::class.java)
        assertEquals(View.GONE, home.findViewById<View>(R.id.tvEmpty).visibility)
        assertEquals("Portal", text(card(home), R.id.tvName))
    }

    @Test
    fun starTogglesTheFavouriteAndKeepsIt() {
        pair()
        val home = start(HomeActivity::class.java)
        card(home).findViewById<View>(R.id.ivStar).performClick()
        // The star is looked up again after the click, so the check still holds if the click
        // rebuilt the cards.
        val star = card(home).findViewById<ImageView>(R.id.ivStar)
        // createdFromResId, from Robolectric's drawable shadow, gives the resource the image was
        // made from; here it must be the filled star.
        assertEquals(R.drawable.ic_star_fill, shadowOf(star.drawable).createdFromResId)
        LockManager.init(app)
        assertTrue(LockManager.locks()[0].favorite)
    }

    @Test
    fun cardButtonsOpenAndCloseAndAnUnpairedLockIsRefused() {
        pair()
        val home = start(HomeActivity::class.java)
        card(home).findViewById<View>(R.id.btnOpen).performClick()
        // Opening goes over Bluetooth, so the test waits for the success toast and then asserts on
        // the simulated lock itself, not only on the UI.
        waitUntil { toast() == "✔ Puerta abierta" }
        assertTrue(lock.open)
        card(home).findViewById<View>(R.id.btnClose).performClick()
        waitUntil { toast() == "✔ Puerta cerrada" }
        assertFalse(lock.open)
        LockManager.factoryReset {}
        // The reset completes asynchronously; the card is still listed while its lock is now
        // unpaired.
        waitUntil { !LockManager.isPaired() }
        card(home).findViewById<View>(R.id.btnOpen).performClick()
        // There is no wait before this check: the refusal toast is already there when the click
        // returns, with no Bluetooth exchange.
        assertEquals("Esta cerradura no está emparejada. Añádela de nuevo.", toast())
    }

    @Test
    fun tappingACardOpensTheLockScreenForIt() {
        // The second lock gets its own MAC and advertised name, so the two pairings don't collide.
        pair("Portal"); pair("Garaje", SimulatedLock("C0:FF:EE:00:00:02", "bNOVA-0002"))
        val home = start(HomeActivity::class.java)
        card(home, 0).performClick()
        assertEquals(LockActivity::class.java.name, started(home).component!!.className)
        // Tapping a card both starts LockActivity and makes that card's lock the current one in
        // LockManager.
        assertEquals("Portal", LockManager.lockName)
    }

    @Test
    fun proximityMarksTheLocksInRange() {
        pair("Portal"); pair("Garaje", SimulatedLock("C0:FF:EE:00:00:02", "bNOVA-0002"))
        val home = start(HomeActivity::class.java)
        waitUntil { text(card(home, 0), R.id.tvProx) == "Cercano" }
        // Checked after card 0 has turned "Cercano", so the scan has had time to run; the second
        // lock must still read as not detected.
        assertEquals("No detectado", text(card(home, 1), R.id.tvProx))
    }

    @Test
    fun permissionsAreAskedAndBluetoothOffIsToasted() {
        shadowOf(app).denyPermissions(*Permissions.needed())
        val asked = start(HomeActivity::class.java)
        // Denying every needed permission makes the screen request them, and it must ask for
        // exactly Permissions.needed(), in the same order.
        assertArrayEquals(Permissions.needed(), shadowOf(asked).lastRequestedPermission.requestedPermissions)
        shadowOf(app).grantPermissions(*Permissions.needed())
        // Permissions are granted but the adapter is switched off, so the next start must warn
        // with a toast instead of asking again.
        @Suppress("DEPRECATION") shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false)
        start(HomeActivity::class.java)
        assertEquals("Activa el Bluetooth del móvil", toast())
    }

    @Test
    fun drawerItemsAndThePlusButton() {
        val home = start(HomeActivity::class.java)
        val menu = home.findViewById<NavigationView>(R.id.navView).menu
        menu.performIdentifierAction(R.id.navSettings, 0)
        assertEquals(SettingsActivity::class.java.name, started(home).component!!.className)
        menu.performIdentifierAction(R.id.navUpdate, 0)
        // The update item reports the version in a message dialog, not in a new screen.
        assertTrue(message().contains("versión 1.0"))
        menu.performIdentifierAction(R.id.navSupport, 0)
        assertEquals("Soporte Portalia", shadowOf(dialog()).title)
        menu.performIdentifierAction(R.id.navAccounts, 0)
        assertEquals("Cuentas", shadowOf(dialog()).title)
        menu.performIdentifierAction(R.id.navPair, 0)
        assertEquals(AddLockActivity::class.java.name, started(home).component!!.className)
        // The plus button leads to the same AddLockActivity as the drawer's pair item.
        click(home, R.id.btnAdd)
        assertEquals(AddLockActivity::class.java.name, started(home).component!!.className)
    }
}
