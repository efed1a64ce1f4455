/*
 * Settings screen with a back button and the installed package's version name, shown when the
 * screen is created.
 */
package galralix.cerradura

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<TextView>(R.id.tvVersion).text =
            "Versión ${packageManager.getPackageInfo(packageName, 0).versionName}"
    }
}
