/*
 * Lists nearby Bluetooth devices whose name starts with "bNOVA" and passes the chosen one's name
 * and MAC to the pairing wizard. The scan runs on a worker thread, and each result is posted to
 * the UI thread, so `addDevice` and the selection fields are only touched on the main thread.
 * `startScan` clears the list and selection and disables the pair button. Tapping a row selects it
 * and enables the button.
 */
package galralix.cerradura

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import java.util.LinkedHashSet

class ScanActivity : AppCompatActivity() {

    private lateinit var deviceList: LinearLayout
    private lateinit var tvScanning: TextView
    private lateinit var btnPair: AppCompatButton

    /**
     * MACs already reported. Repeated callbacks for the same device add at most one row.
     */
    private val seen = LinkedHashSet<String>()
    /**
     * Name and MAC of the tapped row. It stays null until a tap, so the pair button does nothing
     * before then.
     */
    private var selected: Pair<String, String>? = null
    private var selectedView: View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan)

        deviceList = findViewById(R.id.deviceList)
        tvScanning = findViewById(R.id.tvScanning)
        btnPair = findViewById(R.id.btnPair)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnCancel).setOnClickListener { finish() }
        btnPair.setOnClickListener {
            val sel = selected ?: return@setOnClickListener
            startActivity(Intent(this, PairWizardActivity::class.java)
                .putExtra("devName", sel.first)
                .putExtra("mac", sel.second))
        }

        startScan()
    }

    private fun startScan() {
        deviceList.removeAllViews()
        selected = null
        selectedView = null
        btnPair.isEnabled = false
        btnPair.setBackgroundResource(R.drawable.bg_disabled)
        tvScanning.text = "Escaneando…"

        // The scan call runs off the main thread so it does not block the UI.
        Thread {
            @Suppress("TooGenericExceptionCaught")
            try {
                LockManager.ble.scanDevices(25) { name, mac, rssi ->
                    runOnUiThread { addDevice(name, mac, rssi) }
                }
            } catch (e: Exception) {
                runOnUiThread { tvScanning.text = "No se pudo escanear: ${e.message}" }
                return@Thread
            }
            runOnUiThread {
                // The activity may have closed during the scan, so the status text is only set if
                // it is still alive.
                if (!isFinishing && !isDestroyed) {
                    tvScanning.text = "Escaneo terminado."
                }
            }
        }.start()
    }

    fun addDevice(name: String, mac: String, rssi: Int) {
        // The MAC is recorded before the name filter. A device first reported without the "bNOVA"
        // prefix is therefore never listed, even if a later callback carries a matching name.
        if (mac in seen) return
        seen.add(mac)
        if (!name.startsWith("bNOVA")) return

        val item = LayoutInflater.from(this)
            .inflate(R.layout.item_scan_device, deviceList, false)

        item.findViewById<TextView>(R.id.tvDevName).text = name
        item.findViewById<TextView>(R.id.tvDevMac).text = "$mac$rssi"

        item.setOnClickListener {
            // Hides the previous row's checkmark so only one row shows as selected.
            selectedView?.findViewById<ImageView>(R.id.ivSel)?.visibility = View.GONE
            selectedView = item
            item.findViewById<ImageView>(R.id.ivSel).visibility = View.VISIBLE
            selected = Pair(name, mac)
            btnPair.isEnabled = true
            btnPair.setBackgroundResource(R.drawable.gradient_primary)
        }

        deviceList.addView(item)
    }
}
