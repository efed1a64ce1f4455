/*
 * Shows the active lock's access history. On creation and on each refresh it asks
 * LockManager.events for formatted lines and rebuilds the list with one TextView per line.
 */
package galralix.cerradura

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Historial de accesos de la cerradura activa, un evento por línea. */
class AccessActivity : AppCompatActivity() {
    private lateinit var eventList: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_access)
        eventList = findViewById(R.id.eventList)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnRefresh).setOnClickListener { load() }
        load()
    }

    /**
     * The callback arrives on the main thread, so views can be changed directly. An empty list
     * means either no events or no answer from the lock, so it is shown as a single hint line that
     * replaces the old rows.
     */
    private fun load() = LockManager.events { lines ->
        eventList.removeAllViews()
        for (s in lines.ifEmpty { listOf("Sin eventos. Si no hay conexión, toca el panel.") }) {
            eventList.addView(TextView(this).apply { text = s; setPadding(0, 12, 0, 12) })
        }
    }
}
