/*
 * Runs LockManager.init once per process, before any screen is created, so every activity can use
 * LockManager directly.
 */
package galralix.cerradura

import android.app.Application

/** Entrega a LockManager el contexto de la aplicación al arrancar. */
class CerraduraApp : Application() {
    override fun onCreate() {
        super.onCreate()
        LockManager.init(this)
    }
}
