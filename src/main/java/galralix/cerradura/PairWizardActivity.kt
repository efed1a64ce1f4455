/*
 * Collects the master code, lock name and user name, builds an unpaired Lock from the scanned
 * device's extras, and passes it to LockManager.pair. On success it opens the done screen and
 * finishes. On failure the form stays for another try.
 */
package galralix.cerradura

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Emparejado con la cerradura elegida en ScanActivity (extras devName y mac). */
class PairWizardActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_wizard)
        val etMaster = findViewById<EditText>(R.id.etMaster)
        val etName = findViewById<EditText>(R.id.etName)
        val etUser = findViewById<EditText>(R.id.etUser)
        val tvProgress = findViewById<TextView>(R.id.tvProgress)
        val btnPrimary = findViewById<View>(R.id.btnPrimary)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        btnPrimary.setOnClickListener {
            val master = etMaster.text.toString().trim()
            val name = etName.text.toString().trim()
            val user = etUser.text.toString().trim()
            // All three fields are required after trimming; nothing is sent while any of them is
            // blank.
            if (master.isEmpty() || name.isEmpty() || user.isEmpty()) {
                tvProgress.text = "Rellena el código maestro, el nombre de la cerradura y tu nombre."
                return@setOnClickListener
            }
            // Disabled until the callback arrives, so a second tap cannot start a second pairing
            // in parallel.
            btnPrimary.isEnabled = false
            tvProgress.text = "Emparejando… toca el panel de la cerradura."
            // If the devName extra is missing, a fixed default name is used. The positional
            // arguments are name, device name and MAC.
            val lock = Lock(name, intent.getStringExtra("devName") ?: "bNOVA", intent.getStringExtra("mac"),
                master = master, user = user)
            LockManager.pair(lock) { ok ->
                btnPrimary.isEnabled = true
                if (ok) { startActivity(Intent(this, PairDoneActivity::class.java)); finish() }
                else tvProgress.text = "✖ La cerradura no respondió. Toca su panel e inténtalo de nuevo."
            }
        }
    }
}
