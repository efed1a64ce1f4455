/*
 * Runs the control screen for one lock. onCreate connects each button and settings row to a
 * LockManager call, and each callback answers with a toast or a dialog. onResume registers a
 * connection listener and onPause removes it. While registered, that listener keeps the dot
 * indicator and the door status current. The door state lives only in doorOpen: open/close replies
 * set it through setDoor, renderConn clears it on disconnect, and renderDoor always redraws from
 * it. Actions that lack permissions request them and stop, so the user has to tap again once
 * permissions are granted.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton

/**
 * Control de una cerradura: botones de abrir/cerrar, indicador de conexión
 * (punto gris/verde) y filas de configuración.
 */
class LockActivity : AppCompatActivity() {

    /**
     * Three states: true and false come from the last open/close reply, and null makes renderDoor
     * show either a connecting or an offline label.
     */
    private var doorOpen: Boolean? = null           // null = desconocido
    private lateinit var tvConn: TextView
    private lateinit var ivStatus: ImageView
    private lateinit var tvStatus: TextView
    private lateinit var tvStatusHint: TextView

    /**
     * Kept in a field so onResume and onPause pass the very same function object to
     * addConnListener and removeConnListener.
     */
    private val connListener: (Boolean) -> Unit = { renderConn(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lock)

        tvConn = findViewById(R.id.tvConn)
        tvStatus = findViewById(R.id.tvStatus)
        tvStatusHint = findViewById(R.id.tvStatusHint)
        ivStatus = findViewById(R.id.ivStatus)
        // The name is read only once, at creation. It is not refreshed in onResume.
        findViewById<TextView>(R.id.tvLockName).text = LockManager.lockName

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }

        findViewById<ImageButton>(R.id.btnOpen).setOnClickListener { action(open = true) }
        findViewById<ImageButton>(R.id.btnClose).setOnClickListener { action(open = false) }

        findViewById<View>(R.id.rowMode).setOnClickListener { showModeDialog() }
        findViewById<View>(R.id.rowInvite).setOnClickListener { showInviteDialog() }
        findViewById<View>(R.id.rowPeople).setOnClickListener {
            toast("Consultando…")
            // The callback gets a list of lines, and showResult turns an empty list into the
            // no-data message.
            LockManager.personas { showResult("Personas autorizadas", it) }
        }
        findViewById<View>(R.id.rowSchedule).setOnClickListener {
            toast("Consultando…")
            LockManager.horario { showResult("Horario de cierre", it) }
        }
        findViewById<View>(R.id.rowAccess).setOnClickListener {
            startActivity(Intent(this, AccessActivity::class.java))
        }
        findViewById<View>(R.id.rowAccessories).setOnClickListener {
            startActivity(Intent(this, BkeyActivity::class.java))
        }
        findViewById<View>(R.id.rowTech).setOnClickListener {
            startActivity(Intent(this, TechActivity::class.java))
        }
        findViewById<View>(R.id.rowInfo).setOnClickListener {
            toast("Consultando…")
            LockManager.info { showResult("Información de la cerradura", it) }
        }
        // Copia las credenciales del puente (syskey, token, mac, master) para
        // pegarlas en la página de configuración del puente ESP32.
        findViewById<View>(R.id.rowBridgeCreds).setOnClickListener {
            // This needs an active record with a syskey. A missing token or mac is shown as a dash
            // instead of blocking the copy.
            val r = LockManager.active()
            if (r == null || r.syskey == null) { toast("Primero empareja una cerradura"); return@setOnClickListener }
            val txt = "syskey: ${r.syskey}\ntoken: ${r.token ?: "—"}\nmac: ${r.mac ?: "—"}\nmaster: ${r.master}"
            AlertDialog.Builder(this)
                .setTitle("Credenciales del puente")
                .setMessage("Pega estos datos en la página de configuración del puente ESP32:\n\n$txt")
                .setPositiveButton("Copiar") { _, _ ->
                    val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    // The clip holds only the credential lines, without the explanatory sentence
                    // shown in the dialog.
                    cm.setPrimaryClip(ClipData.newPlainText("creds", txt))
                    toast("✔ Copiadas. Pégalas en el puente (web de configuración).")
                }
                .setNegativeButton("Cerrar", null).show()
        }

        findViewById<MaterialButton>(R.id.btnConnect).setOnClickListener {
            // When permissions are missing, this only requests them and returns, so nothing
            // connects until the user taps again.
            if (!Permissions.has(this)) { requestPermissions(Permissions.needed(), REQ_PERM); return@setOnClickListener }
            toast("Conectando…")
            // The callback only decides which toast to show. The connection dot is left to
            // connListener and renderConn.
            LockManager.connect { ok ->
                toast(if (ok) "✔ Conectada" else "✖ No se encontró. Toca el panel de la cerradura.")
            }
        }

        // Restablecer a fábrica: borra el emparejamiento. Queda sin emparejar.
        findViewById<MaterialButton>(R.id.btnReset).setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("¿Restablecer a fábrica?")
                .setMessage("Se borrará el emparejamiento y el historial. Tendrás que emparejar de nuevo.")
                .setPositiveButton("Restablecer") { _, _ ->
                    LockManager.factoryReset { toast("✔ Restablecida a fábrica") }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is added before the current state is drawn, so the screen shows the live
        // state right away instead of waiting for a change.
        LockManager.addConnListener(connListener)
        renderConn(LockManager.isConnected())
        // Conexión automática: si está emparejada y sin conexión, se conecta sola.
        if (LockManager.isPaired() && !LockManager.isConnected()) LockManager.connect()
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener while paused keeps connection events from redrawing this screen's
        // views.
        LockManager.removeConnListener(connListener)
    }

    private fun action(open: Boolean) {
        // Permissions are checked before pairing. Either failure returns before any command is
        // sent. Replies from both open and close go to handleStatus.
        if (!Permissions.has(this)) { requestPermissions(Permissions.needed(), REQ_PERM); return }
        if (!LockManager.isPaired()) { toast("Esta cerradura no está emparejada"); return }
        if (open) LockManager.open { handleStatus(it) } else LockManager.close { handleStatus(it) }
    }

    private fun handleStatus(st: String) {
        // EN_MOVIMIENTO leaves doorOpen unchanged. Any other unknown string, including an empty
        // one, is treated as no reply.
        when (st) {
            "CERRADA" -> setDoor(false)
            "ABIERTA" -> setDoor(true)
            "EN_MOVIMIENTO" -> toast("⏳ La puerta está en movimiento…")
            else -> toast("La cerradura no respondió. Toca el panel e inténtalo.")
        }
    }

    // ----- Indicador de conexión (punto gris/verde) -----
    private fun renderConn(connected: Boolean) {
        tvConn.text = if (connected) "●" else "○"
        tvConn.setTextColor(ContextCompat.getColor(this, if (connected) R.color.ok else R.color.ink_soft))
        // A disconnect discards the known door state. Reconnecting does not bring it back; only
        // the next open/close reply sets it again.
        if (!connected) doorOpen = null
        renderDoor()
    }

    // ----- Estado de la puerta -----
    private fun setDoor(open: Boolean) {
        doorOpen = open
        renderDoor()
    }

    private fun renderDoor() {
        when (doorOpen) {
            true -> {
                ivStatus.setImageResource(R.drawable.ic_lock_open)
                ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.ok))
                tvStatus.text = "ABIERTA"; tvStatus.setTextColor(ContextCompat.getColor(this, R.color.ok))
            }
            false -> {
                ivStatus.setImageResource(R.drawable.ic_lock)
                ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.ink))
                tvStatus.text = "CERRADA"; tvStatus.setTextColor(ContextCompat.getColor(this, R.color.ink))
            }
            null -> {
                ivStatus.setImageResource(R.drawable.ic_lock)
                ivStatus.setColorFilter(ContextCompat.getColor(this, R.color.ink_soft))
                // With doorOpen null, a live connection shows CONECTANDO…; for example, right
                // after resuming while connected and before any command. Without a connection it
                // shows SIN CONEXIÓN.
                tvStatus.text = if (LockManager.isConnected()) "CONECTANDO…" else "SIN CONEXIÓN"
                tvStatus.setTextColor(ContextCompat.getColor(this, R.color.ink_soft))
            }
        }
    }

    private fun edit(padre: LinearLayout, hint: String, texto: String): EditText {
        // Adds a prefilled field to the parent layout and returns it, so the dialog's button
        // handler can read the edited text later.
        val e = EditText(this); e.hint = hint; e.setText(texto); padre.addView(e); return e
    }

    private fun showInviteDialog() {
        // setPadding takes raw pixels, so the space around the field changes with screen density.
        val f = LinearLayout(this); f.orientation = LinearLayout.VERTICAL; f.setPadding(48, 24, 48, 0)
        val etName = edit(f, "Nombre del invitado", "Invitado")
        // The name is read when Crear is tapped. A null code from invite means failure and shows
        // the error toast instead of the code dialog.
        AlertDialog.Builder(this)
            .setTitle("Crear código de invitación")
            .setView(f)
            .setPositiveButton("Crear") { _, _ ->
                LockManager.invite(etName.text.toString()) { code ->
                    if (code != null) {
                        AlertDialog.Builder(this)
                            .setTitle("Código de invitación")
                            .setMessage("Envía este código (9 caracteres, con la M):\n\n$code")
                            .setPositiveButton("Copiar") { _, _ ->
                                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                                cm.setPrimaryClip(ClipData.newPlainText("code", code)); toast("Código copiado")
                            }
                            .setNegativeButton("Cerrar", null).show()
                    } else toast("✖ No se pudo crear. Mira Diagnóstico.")
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun showModeDialog() {
        // The position in this array is the value passed to setMode, so reordering the entries
        // changes which mode is sent. The toast keeps the text before " (", for example "Manual
        // (cierra a botón)" gives "Manual".
        val modos = arrayOf("Automático (cierra sola)", "Manual (cierra a botón)", "Día de parada (solo llave)")
        AlertDialog.Builder(this)
            .setTitle("Modo de funcionamiento")
            .setItems(modos) { _, i -> LockManager.setMode(i) { toast("✔ Modo cambiado: ${modos[i].substringBefore(" (")}") } }
            .setNegativeButton("Cancelar", null).show()
    }

    /**
     * Lines are joined with newlines, and an empty list shows a hint to check the connection.
     */
    fun showResult(title: String, lines: List<String>) {
        AlertDialog.Builder(this).setTitle(title)
            .setMessage(if (lines.isEmpty()) "Sin datos. Si no hay conexión, toca el panel y revisa Diagnóstico." else lines.joinToString("\n"))
            .setPositiveButton("Cerrar", null).show()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // A grant is confirmed only when REQ_PERM matches and Permissions.has now returns true. A
        // refusal shows nothing.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The toast only invites a retry and does not repeat the action.
        if (requestCode == REQ_PERM && Permissions.has(this)) toast("✔ Permisos concedidos. Vuelve a intentarlo.")
    }

    /**
     * Every message on this screen uses LENGTH_LONG, including the short progress notices.
     */
    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    /**
     * This is the single request code shared by the connect button and the open/close actions. The
     * result handler checks for it.
     */
    companion object { private const val REQ_PERM = 101 }
}
