/*
 * Home screen that lists the saved locks from LockManager as cards, shows each lock's proximity
 * and connection state, and sends open and close commands. Connection and proximity listeners are
 * registered in onResume and removed in onPause, so LockManager only calls back while the screen
 * is in front. renderAll rebuilds every card and refills proxViews and connViews, which are keyed
 * by lock name. renderProx then paints those views from the latest proximity map, which is cached
 * in near so that a rebuild keeps the status shown.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.navigation.NavigationView

class HomeActivity : AppCompatActivity() {
    /**
     * Request code that onRequestPermissionsResult checks before restarting proximity.
     */
    companion object { private const val REQ_PERM = 100 }

    private lateinit var drawer: DrawerLayout
    private lateinit var lockList: LinearLayout
    private lateinit var tvEmpty: TextView
    /**
     * Latest proximity map, reapplied after each rebuild because renderAll throws away the old
     * status views.
     */
    private var near: Map<String, Boolean> = emptyMap()
    /**
     * The system permission dialog pauses and resumes this activity, so without this flag onResume
     * would ask again each time the dialog closes.
     */
    private var permAsked = false

    /**
     * Kept as properties so that onPause removes the same instance it registered; a new lambda
     * there would not match. Any connection change rebuilds every card.
     */
    private val connListener: (Boolean) -> Unit = { renderAll() }
    private val proxListener: (Map<String, Boolean>) -> Unit = { m -> renderProx(m) }

    /**
     * Keyed by lock name, so if two locks share a name, only the later card's view is kept and
     * updated.
     */
    private val proxViews = mutableMapOf<String, TextView>()
    private val connViews = mutableMapOf<String, TextView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        drawer = findViewById(R.id.drawer)
        lockList = findViewById(R.id.lockList)
        tvEmpty = findViewById(R.id.tvEmpty)

        findViewById<View>(R.id.btnMenu).setOnClickListener { drawer.open() }
        // If permissions are missing, this asks for them instead of opening the add screen, and
        // the user must tap again after granting.
        findViewById<View>(R.id.btnAdd).setOnClickListener {
            if (!Permissions.has(this)) requestPermissions(Permissions.needed(), REQ_PERM)
            else startActivity(Intent(this, AddLockActivity::class.java))
        }

        findViewById<NavigationView>(R.id.navView).setNavigationItemSelectedListener { item ->
            drawer.close()
            when (item.itemId) {
                // Already on this screen, so nothing happens apart from the drawer closing.
                R.id.navDoors -> Unit
                R.id.navSettings -> startActivity(Intent(this, SettingsActivity::class.java))
                R.id.navUpdate -> showUpdateDialog()
                R.id.navSupport -> showSupportDialog()
                R.id.navAccounts -> showAccountsDialog()
                R.id.navPair -> startActivity(Intent(this, AddLockActivity::class.java))
            }
            // Returning true marks the item as handled.
            true
        }

        renderAll()
    }

    override fun onResume() {
        super.onResume()
        LockManager.addConnListener(connListener)
        LockManager.addProxListener(proxListener)
        ensurePermissions()
        renderAll()
        LockManager.startProximity()
    }

    override fun onPause() {
        super.onPause()
        LockManager.removeConnListener(connListener)
        LockManager.removeProxListener(proxListener)
        LockManager.stopProximity()
    }

    private fun ensurePermissions() {
        if (!Permissions.has(this)) {
            if (!permAsked) { permAsked = true; requestPermissions(Permissions.needed(), REQ_PERM) }
            return
        }
        // The adapter is null on devices without Bluetooth; either case only shows a toast and
        // blocks nothing.
        val ba = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (ba == null || !ba.isEnabled) toast("Activa el Bluetooth del móvil")
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // grantResults is not read; Permissions.has checks the current grant state again.
        if (requestCode == REQ_PERM && Permissions.has(this)) { LockManager.startProximity(); toast("✔ Permisos concedidos") }
    }

    // ---------------- Render ----------------
    private fun renderAll() {
        val locks = LockManager.locks()
        // Clearing the views and both maps before refilling means that locks removed from the list
        // leave no stale entries behind.
        lockList.removeAllViews()
        proxViews.clear(); connViews.clear()
        tvEmpty.visibility = if (locks.isEmpty()) View.VISIBLE else View.GONE
        // The index i is the lock's position in LockManager.locks(), and it is what setActive and
        // toggleFavorite receive later.
        for ((i, l) in locks.withIndex()) lockList.addView(createCard(i, l))
        renderProx(near)
    }

    private fun createCard(i: Int, l: Lock): View {
        val card = LayoutInflater.from(this).inflate(R.layout.item_lock_card, lockList, false)
        val tvName = card.findViewById<TextView>(R.id.tvName)
        val tvProx = card.findViewById<TextView>(R.id.tvProx)
        val tvConn = card.findViewById<TextView>(R.id.tvConn)
        val ivStar = card.findViewById<ImageView>(R.id.ivStar)

        tvName.text = l.name
        ivStar.setImageResource(if (l.favorite) R.drawable.ic_star_fill else R.drawable.ic_star)
        // The whole list is rebuilt just to redraw the star.
        ivStar.setOnClickListener { LockManager.toggleFavorite(i); renderAll() }

        card.setOnClickListener {
            LockManager.setActive(i)
            startActivity(Intent(this, LockActivity::class.java))
        }
        card.findViewById<ImageButton>(R.id.btnOpen).setOnClickListener { action(i, true) }
        card.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { action(i, false) }

        proxViews[l.name] = tvProx
        connViews[l.name] = tvConn
        // Each new card gets its connection badge right away; connListener later refreshes it by
        // rebuilding everything.
        renderConnFor(l.name)
        return card
    }

    private fun renderProx(m: Map<String, Boolean>) {
        near = m
        for ((name, tv) in proxViews) {
            // A lock missing from the map counts the same as one marked false.
            val on = m[name] == true
            tv.text = if (on) "Cercano" else "No detectado"
            tv.setCompoundDrawablesWithIntrinsicBounds(if (on) R.drawable.dot_green else R.drawable.dot_gray, 0, 0, 0)
        }
    }

    private fun renderConnFor(name: String) {
        val tv = connViews[name] ?: return
        val active = LockManager.active()
        // For example, if lock "A" is active and connected, only A's card shows the badge; while
        // disconnected, no card shows it.
        tv.visibility = if (active?.name == name && LockManager.isConnected()) View.VISIBLE else View.GONE
    }

    private fun action(i: Int, open: Boolean) {
        // The lock becomes active even when the action stops for missing permissions.
        LockManager.setActive(i)
        if (!Permissions.has(this)) { ensurePermissions(); return }
        val l = LockManager.active()
        // A lock without a syskey counts as unpaired and gets no command.
        if (l == null || l.syskey == null) {
            toast("Esta cerradura no está emparejada. Añádela de nuevo."); return
        }
        if (open) LockManager.open { st -> handleStatus(st) }
        else LockManager.close { st -> handleStatus(st) }
    }

    private fun handleStatus(st: String) {
        // Any status other than these three, including an empty one, is reported as no response.
        when (st) {
            "CERRADA" -> toast("✔ Puerta cerrada")
            "ABIERTA" -> toast("✔ Puerta abierta")
            "EN_MOVIMIENTO" -> toast("⏳ La puerta está en movimiento…")
            else -> toast("La cerradura no respondió. Toca el panel e inténtalo.")
        }
    }

    // ---------------- Menú lateral ----------------
    private fun showUpdateDialog() {
        // Any exception, including a null versionName assigned to this non-null String, leaves the
        // version blank in the message.
        val ver: String = try { packageManager.getPackageInfo(packageName, 0).versionName } catch (e: Exception) { "" }
        // The positive button opens the download page with ACTION_VIEW, leaving the choice of app
        // to the system.
        AlertDialog.Builder(this)
            .setTitle("Actualizaciones de la app")
            .setMessage("Tienes instalada la versión $ver. Descarga siempre la última desde la web oficial de Portalia.")
            .setPositiveButton("Abrir web") { _, _ ->
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://portalia.example/app.html")))
            }
            .setNegativeButton("Cerrar", null).show()
    }
    private fun showSupportDialog() {
        AlertDialog.Builder(this).setTitle("Soporte Portalia")
            .setMessage("Contacto: tu fabricante de puertas\nWeb: https://portalia.example")
            .setPositiveButton("Cerrar", null).show()
    }
    /**
     * Only informational, with no further action.
     */
    private fun showAccountsDialog() {
        AlertDialog.Builder(this).setTitle("Cuentas")
            .setMessage("El registro de cuentas en tu propio servidor Portalia está en desarrollo. Muy pronto podrás gestionar tus puertas desde la nube propia.")
            .setPositiveButton("Entendido", null).show()
    }
    /**
     * Every message on this screen uses a long toast.
     */
    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
