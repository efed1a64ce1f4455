package galralix.cerradura

import android.content.ClipData
import android.content.ClipboardManager
import android.os.Bundle
import android.view.View
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton

/**
 * Log de comunicaciones en pantalla. Se suscribe a LockManager.addLogListener
 * y muestra en vivo cada línea nueva.
 */
class LogActivity : AppCompatActivity() {
    private lateinit var tvLog: TextView
    /**
     * Kept in a field so add and remove receive the same instance.
     */
    private val listener: (String) -> Unit = { m -> append(m) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        tvLog = findViewById(R.id.tvLog)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.btnCopy).setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("log", tvLog.text.toString()))
            Toast.makeText(this, "✔ Log copiado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Only listens while resumed. The history is reloaded on each resume, so lines logged while
     * paused are shown too.
     */
    override fun onResume() {
        super.onResume()
        tvLog.text = LockManager.logText()   // histórico acumulado
        LockManager.addLogListener(listener)
    }
    override fun onPause() { super.onPause(); LockManager.removeLogListener(listener) }

    private fun append(m: String) {
        tvLog.append(m + "\n")
        // Evita que crezca sin límite (mantiene ~20k caracteres recientes).
        if (tvLog.text.length > 40000) {
            val t = tvLog.text
            tvLog.text = t.subSequence(t.length - 20000, t.length).toString()
        }
        // Posted so the scroll runs after the new text is laid out.
        tvLog.post {
            val parent = tvLog.parent
            if (parent is ScrollView) parent.fullScroll(View.FOCUS_DOWN)
        }
    }
}
