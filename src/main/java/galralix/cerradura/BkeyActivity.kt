/*
 * Shows the accessory linked to the active lock and lets the user associate a new one by its code.
 * load fills three labels from LockManager.bkey, whose list is empty when the lock does not
 * answer. After a confirmed association it reloads, so the labels show the lock's new state.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

/** Accesorio (bkey) de la cerradura activa: MAC, persona y estado; asociar uno por su código. */
class BkeyActivity : AppCompatActivity() {
    private lateinit var tvMac: TextView
    private lateinit var tvPerson: TextView
    private lateinit var tvStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bkey)
        tvMac = findViewById(R.id.tvBkeyMac)
        tvPerson = findViewById(R.id.tvBkeyPerson)
        tvStatus = findViewById(R.id.tvBkeyStatus)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnAssociate).setOnClickListener { showAssociateDialog() }
        load()
    }

    /**
     * A non-empty result always holds exactly three strings: MAC, person and status. Indexes 0 to
     * 2 are read only after the empty check has passed.
     */
    private fun load() = LockManager.bkey { r ->
        if (r.isEmpty()) { toast("La cerradura no respondió. Toca el panel e inténtalo."); return@bkey }
        tvMac.text = "MAC: ${r[0]}"
        tvPerson.text = "Persona: ${r[1]}"
        tvStatus.text = "Estado: ${r[2]}"
    }

    private fun showAssociateDialog() {
        val et = EditText(this)
        et.hint = "Código del accesorio"
        AlertDialog.Builder(this)
            .setTitle("Asociar accesorio")
            .setView(et)
            .setPositiveButton("Asociar") { _, _ ->
                val code = et.text.toString().trim()
                // Blank input, after trimming, never reaches the lock. Returning here still lets
                // the dialog close, as a positive button does by default.
                if (code.isEmpty()) { toast("Escribe el código del accesorio"); return@setPositiveButton }
                // ok is false when there is no active lock, no link or no answer, because withLock
                // reports its fail value then. The toast and the reload run directly, since the
                // callback is on the main thread.
                LockManager.associateBkey(code) { ok ->
                    if (ok) { toast("✔ Accesorio asociado"); load() } else toast("✖ No se pudo asociar. Mira Diagnóstico.")
                }
            }
            .setNegativeButton("Cancelar", null).show()
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()
}
