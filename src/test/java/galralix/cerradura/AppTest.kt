/*
 * Shared Robolectric base. Before each test it grants the permissions the app checks and creates a
 * new SimulatedLock that advertises. Helpers poll the main looper for results from worker threads,
 * pair a lock through LockManager, and wrap common activity, toast and dialog checks.
 */
package galralix.cerradura

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.TextView
import galralix.cerradura.stubs.SimulatedLock
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** Base of the app's tests: permissions granted, Bluetooth on, the stand-in lock advertising. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app = RuntimeEnvironment.getApplication()
    lateinit var lock: SimulatedLock

    @Before
    fun phone() {
        // Permissions.needed follows the SDK level Robolectric runs, so the granted list always
        // matches what Permissions.has checks.
        shadowOf(app).grantPermissions(*Permissions.needed())
        lock = SimulatedLock()
        lock.advertise()
    }

    /** Runs the main looper until [done] holds: the app's lock work runs on its own threads. */
    fun waitUntil(done: () -> Boolean) {
        // A 15-second budget. Each round runs the queued main-thread tasks, where LockManager
        // callbacks land, then sleeps 5 ms so worker threads can progress.
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    /** Pairs [with] through LockManager, as PairWizardActivity does, and makes it the active lock. */
    fun pair(name: String = "Portal", with: SimulatedLock = lock): Lock {
        val n = LockManager.locks().size
        // The callback is ignored; a failed pairing shows up as a timeout in waitUntil.
        LockManager.pair(Lock(name, with.name, with.mac, master = "1234", user = "Ana")) {}
        waitUntil { LockManager.locks().size > n }
        // pair appends the new lock at index n, so n becomes the active index.
        LockManager.setActive(n)
        return LockManager.locks()[n]
    }

    fun <T : Activity> start(cls: Class<T>): T = Robolectric.buildActivity(cls).setup().get()
    fun <T : Activity> click(a: T, id: Int): T { a.findViewById<View>(id).performClick(); return a }
    fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * nextStartedActivity consumes the recorded intent, so each one can be read only once; null
     * when nothing was started.
     */
    fun started(a: Activity) = shadowOf(a).nextStartedActivity
    fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()
    fun message(): String = shadowOf(dialog()).message.toString()
}
