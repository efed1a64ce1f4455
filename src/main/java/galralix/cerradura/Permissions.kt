/*
 * Lists the Bluetooth runtime permissions needed on the running Android version and checks that
 * all are granted. LockManager checks has before scanning or connecting.
 */
package galralix.cerradura

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Permisos de Bluetooth que necesita la app según la versión de Android. */
object Permissions {
    fun needed(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        else arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

    fun has(ctx: Context): Boolean =
        needed().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
