/*
 * Final screen after pairing, where manage, close and back all run goHome, which returns to
 * HomeActivity instead of the previous screen.
 */
package galralix.cerradura

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

class PairDoneActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pair_done)
        findViewById<View>(R.id.btnManage).setOnClickListener { goHome() }
        findViewById<View>(R.id.btnClose).setOnClickListener { goHome() }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { goHome() }

    /** Vuelve a la pantalla inicial (HomeActivity) cerrando las pantallas abiertas encima. */
    private fun goHome() {
        // CLEAR_TOP removes the screens above an existing HomeActivity, and SINGLE_TOP reuses that
        // instance instead of creating another.
        startActivity(
            Intent(this, HomeActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        // Also closes this screen itself.
        finish()
    }
}
