/*
 * Diagnostics screen. On creation and on refresh it runs two latch status queries, each queued
 * separately in LockManager, and it opens the communication log.
 */
package galralix.cerradura

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Diagnóstico: estado de los pestillos 0x0D y 0x0F y acceso al log de comunicaciones. */
class TechActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tech)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { load() }
        findViewById<View>(R.id.btnLog).setOnClickListener { startActivity(Intent(this, LogActivity::class.java)) }
        load()
    }

    private fun load() {
        latch(0x0D, findViewById(R.id.tvLatch0D))
        latch(0x0F, findViewById(R.id.tvLatch0F))
    }

    private fun latch(xx: Int, tv: TextView) = LockManager.statusQuery(xx) {
        // Each label updates when its own answer arrives. %02X prints 13 as "0D", and a null
        // result, meaning no link or no answer, reads "sin respuesta".
        tv.text = "Pestillo %02X: %s".format(xx, it ?: "sin respuesta")
    }
}
