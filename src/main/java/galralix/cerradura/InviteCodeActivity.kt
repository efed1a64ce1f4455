/*
 * Screen for entering a lock invitation code. It counts the characters as they are typed, can mask
 * the field, and checks the code's format when the check button is tapped. A valid code only opens
 * an informational dialog, and the QR button only shows a toast. No state is kept between taps:
 * each listener reads the field at the moment it runs.
 */
package galralix.cerradura

import android.app.AlertDialog
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class InviteCodeActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invite_code)

        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        val etCode = findViewById<EditText>(R.id.etCode)
        val tvCount = findViewById<TextView>(R.id.tvCodeCount)

        etCode.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Counts the raw text, spaces included, against the 9 characters that the check
                // expects.
                tvCount.text = "${s?.length ?: 0}/9"
            }
            override fun afterTextChanged(s: Editable?) {}
        })

        // Ojo: oculta el código como una contraseña.
        findViewById<ImageView>(R.id.btnEye).setOnClickListener {
            // Each tap applies password masking. Changing inputType can move the cursor, so the
            // next line puts it back at the end.
            etCode.inputType =
                InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            etCode.setSelection(etCode.text.length)
        }

        findViewById<View>(R.id.btnCheck).setOnClickListener {
            // Trimming and uppercasing come first, so " m9abe6b53 " becomes M9ABE6B53 and passes,
            // while M9ABE6G53 fails because G is not in 0-9A-F.
            val code = etCode.text.toString().trim().uppercase()
            if (!Regex("^M[0-9A-F]{8}$").matches(code)) {
                Toast.makeText(this,
                    "El código debe tener 9 caracteres: M seguida de 8 números/letras (ej. M9ABE6B53).",
                    Toast.LENGTH_LONG).show()
                // Leaves the listener here, so an invalid code never reaches the dialog.
                return@setOnClickListener
            }
            // Formato válido, pero el flujo de invitado aún no hace el pairing real.
            AlertDialog.Builder(this)
                .setTitle("Código válido ✔")
                .setMessage(
                    "El código tiene el formato correcto. La incorporación por invitación aún " +
                    "está en desarrollo: el protocolo del invitado se capturará en la próxima " +
                    "tanda de pruebas. Hasta entonces, usa «hacer coincidir una cerradura»."
                )
                .setPositiveButton("Entendido", null)
                .show()
        }

        // Nothing is scanned; only the message is shown.
        findViewById<View>(R.id.btnQr).setOnClickListener {
            Toast.makeText(this, "Próximamente: escaneo del código QR de la cerradura.",
                Toast.LENGTH_LONG).show()
        }
    }
}
