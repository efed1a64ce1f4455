/*
 * Immutable settings of one lock, where the nullable mac, syskey and token default to unset.
 */
package galralix.cerradura

data class Lock(
    val name: String = "Cerradura",
    val deviceName: String = "bNOVA",
    val mac: String? = null,
    val syskey: String? = null,
    val token: String? = null,
    val master: String = "1234",
    val user: String = "Anonimo",
    val favorite: Boolean = false
)
