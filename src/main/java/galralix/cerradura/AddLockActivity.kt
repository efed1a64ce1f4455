/*
 * Entry screen with two ways to add a lock: the scan screen to match a nearby lock, or the
 * invitation-code screen. It only launches them and does not finish, so backing out of either
 * returns here.
 */
package galralix.cerradura

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity

/** Añadir cerradura: hacer coincidir una cerradura cercana o usar un código de invitación. */
class AddLockActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_lock)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnMatch).setOnClickListener { startActivity(Intent(this, ScanActivity::class.java)) }
        findViewById<View>(R.id.btnInvite).setOnClickListener { startActivity(Intent(this, InviteCodeActivity::class.java)) }
    }
}
