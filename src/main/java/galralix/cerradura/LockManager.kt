/*
 * Central singleton. It keeps the saved locks as a JSON array in SharedPreferences, tracks the
 * active lock, and runs every lock operation over BleClient. Each operation goes through work,
 * which runs the job on a new thread under this object's monitor, so BLE exchanges never
 * interleave, then posts the result to the main thread. withLock adds a lazy connect that first
 * sets the lock's clock. cmd frames each command with the lock's syskey, or Crypto.DEFAULT_KEY
 * before pairing, logs both directions and parses the answer block. Listeners are always invoked
 * on the main thread.
 */
package galralix.cerradura

import android.annotation.SuppressLint
import android.bluetooth.le.ScanCallback
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cerraduras guardadas (SharedPreferences, JSON), cerradura activa, favoritas, escuchas de
 * conexión, proximidad y log, y cada operación con la cerradura. Las operaciones corren en un
 * hilo de trabajo, de una en una, y llaman a su callback en el hilo principal.
 *
 * La cerradura responde a cada frame con un frame [tipo][bloque de 16 bytes, misma clave][CRC].
 * Un bloque todo a cero es una respuesta vacía (fin de una lista). Abrir/cerrar: byte 0 = estado
 * (0 cerrada, 1 abierta, 2 en movimiento). Invitación: bytes 0-3 = código. Persona e info: texto.
 * Horario: [día][activo][hora][minuto]. Evento: [AA][MM][DD][hh][mm][ss][1 abierta, 2 cerrada].
 * Accesorio: [MAC ×6][1 = vinculado][persona]. Emparejado: la 2.ª consulta de clave responde la
 * syskey y la 4.ª empieza por el token (2 bytes).
 */
@SuppressLint("StaticFieldLeak") // solo guarda el contexto de la aplicación
object LockManager {
    private val DIAS = arrayOf("Lunes", "Martes", "Miércoles", "Jueves", "Viernes", "Sábado", "Domingo")

    /**
     * init must run before anything else; reading these lateinit fields earlier throws.
     */
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var main: Handler
    lateinit var ble: BleClient
        private set

    /**
     * Positions matter: activeIdx and toggleFavorite address this list by index, and pair appends
     * new locks at the end.
     */
    private var locks = mutableListOf<Lock>()
    /**
     * -1 means no active lock, so active() is null and every withLock operation returns its fail
     * value without touching Bluetooth.
     */
    private var activeIdx = -1
    private var proxScan: ScanCallback? = null
    /**
     * Lock name mapped to true for each saved lock seen advertising since the proximity scan last
     * started. Entries are never set to false.
     */
    private val near = mutableMapOf<String, Boolean>()
    /**
     * Session log guarded by its own monitor, because cmd appends from worker threads while
     * screens read it through logText.
     */
    private val logBuf = StringBuilder()
    private val connListeners = mutableListOf<(Boolean) -> Unit>()
    private val proxListeners = mutableListOf<(Map<String, Boolean>) -> Unit>()
    private val logListeners = mutableListOf<(String) -> Unit>()

    /** Lo llama la Application al arrancar. */
    fun init(ctx: Context) {
        app = ctx.applicationContext
        prefs = app.getSharedPreferences("locks", Context.MODE_PRIVATE)
        main = Handler(Looper.getMainLooper())
        ble = BleClient(app) { notifyConn(false) }
        locks = load()
        activeIdx = -1
        proxScan = null
    }

    // ---------------- Cerraduras guardadas ----------------
    fun locks(): List<Lock> = locks
    fun setActive(i: Int) { activeIdx = i }
    fun active(): Lock? = locks.getOrNull(activeIdx)
    val lockName: String get() = active()?.name ?: ""
    fun isPaired() = active()?.syskey != null
    /**
     * Both checks are needed. A link to another lock, left from before the active one changed,
     * does not count. null == null must also not count when the active lock has no MAC and nothing
     * is connected.
     */
    fun isConnected() = ble.connectedMac != null && ble.connectedMac == active()?.mac

    fun toggleFavorite(i: Int) {
        // The entry is replaced by a copy, and the whole list is rewritten to preferences.
        locks[i] = locks[i].copy(favorite = !locks[i].favorite)
        save()
    }

    private fun load(): MutableList<Lock> {
        // A missing key yields "[]", an empty list, on first run. mac, syskey and token are read
        // as null when absent; a missing name, deviceName, master, user or favorite throws.
        val a = JSONArray(prefs.getString("locks", "[]"))
        return MutableList(a.length()) { i ->
            with(a.getJSONObject(i)) {
                Lock(getString("name"), getString("deviceName"), optString("mac", null), optString("syskey", null),
                    optString("token", null), getString("master"), getString("user"), getBoolean("favorite"))
            }
        }
    }

    private fun save() {
        val a = JSONArray()
        // JSONObject.put with a null value removes the key, so an unpaired lock is stored without
        // syskey and token, and load reads them back as null.
        for (l in locks) a.put(JSONObject().put("name", l.name).put("deviceName", l.deviceName).put("mac", l.mac)
            .put("syskey", l.syskey).put("token", l.token).put("master", l.master).put("user", l.user)
            .put("favorite", l.favorite))
        // apply writes in the background; the in-memory list already holds the new state.
        prefs.edit().putString("locks", a.toString()).apply()
    }

    // ---------------- Escuchas ----------------
    fun addConnListener(l: (Boolean) -> Unit) { connListeners += l }
    fun removeConnListener(l: (Boolean) -> Unit) { connListeners -= l }
    fun addProxListener(l: (Map<String, Boolean>) -> Unit) { proxListeners += l }
    fun removeProxListener(l: (Map<String, Boolean>) -> Unit) { proxListeners -= l }
    fun addLogListener(l: (String) -> Unit) { logListeners += l }
    fun removeLogListener(l: (String) -> Unit) { logListeners -= l }

    /**
     * Iterates over a copy, so a listener can unregister itself while being called.
     */
    private fun notifyConn(on: Boolean) = main.post { connListeners.toList().forEach { it(on) } }

    fun logText(): String = synchronized(logBuf) { logBuf.toString() }

    private fun log(m: String) {
        synchronized(logBuf) { logBuf.append(m).append('\n') }
        // The buffer is updated at once on the calling thread; listeners receive the single line
        // later, on the main thread.
        main.post { logListeners.toList().forEach { it(m) } }
    }

    // ---------------- Proximidad ----------------
    /** Escanea mientras se muestra Home: las cerraduras guardadas que se anuncian quedan cercanas. */
    fun startProximity() {
        // Does nothing if a scan is already running or permissions are missing. If Bluetooth is
        // off, startScan returns null, proxScan stays null and the next call tries again.
        if (proxScan != null || !Permissions.has(app)) return
        near.clear()
        proxScan = ble.startScan { _, mac, _ ->
            val l = locks.firstOrNull { it.mac == mac } ?: return@startScan
            // The map is changed on the main thread, and listeners get a copy rather than the live
            // map.
            main.post { near[l.name] = true; proxListeners.toList().forEach { it(near.toMap()) } }
        }
    }

    fun stopProximity() { ble.stopScan(proxScan); proxScan = null }

    // ---------------- Operaciones ----------------
    private fun <T> work(cb: (T) -> Unit, job: () -> T) {
        // Every call starts its own thread, but synchronized(this) runs the jobs one at a time, in
        // no guaranteed order. cb always runs on the main thread, including when the job returns
        // its fail value.
        Thread { val r = synchronized(this) { job() }; main.post { cb(r) } }.start()
    }

    /** Con la cerradura activa emparejada y conectada; si no, cb recibe [fail]. */
    private fun <T> withLock(cb: (T) -> Unit, fail: T, job: (Lock) -> T) = work(cb) {
        val l = active()
        // For example, with no active lock, personas gets emptyList() and connect gets false.
        if (l != null && ensureConnected(l)) job(l) else fail
    }

    private fun ensureConnected(l: Lock): Boolean {
        // An existing link to this same lock is reused without resending the clock command.
        if (isConnected()) return true
        // Locks without a syskey or MAC never connect here; pairing connects on its own through
        // pair.
        if (l.syskey == null || l.mac == null || !Permissions.has(app) || !ble.connect(l.mac)) return false
        // Al conectar se pone en hora el reloj de la cerradura.
        if (cmd(l, Protocol.cmd06(Protocol.fechaAhora(), token(l), master8(l))) == null) {
            ble.disconnect(); return false
        }
        notifyConn(true)
        return true
    }

    /** Envía un comando a [l] con su clave y devuelve el bloque de la respuesta, o null. */
    private fun cmd(l: Lock, cmd: ByteArray, type: Int = Protocol.TYPE_CMD): ByteArray? {
        // The same key builds the frame and decodes the answer.
        val key = key(l)
        val frame = Protocol.buildFrame(cmd, key, type)
        log("→ " + Crypto.toHex(frame))
        val raw = ble.request(frame)
        log(if (raw == null) "✖ Sin respuesta" else "← " + Crypto.toHex(raw))
        // null when nothing arrives within BleClient.request's 3-second wait; otherwise the block
        // from parseResponse.
        return raw?.let { Protocol.parseResponse(it, key) }
    }

    /** Repite la consulta (0, 1, 2…) hasta una respuesta vacía o ninguna. */
    private fun readAll(l: Lock, query: (Int) -> ByteArray): List<ByteArray> {
        val out = mutableListOf<ByteArray>()
        while (true) {
            // query receives the number of records read so far. For example, two records and then
            // an all-zero block call query(0), query(1) and query(2) and return 2 items. A missing
            // answer ends the list with what was read.
            val r = cmd(l, query(out.size))
            if (r == null || isEmpty(r)) return out
            out += r
        }
    }

    /**
     * syskey is stored as hex without spaces, so hex turns it back into bytes.
     */
    private fun key(l: Lock) = l.syskey?.let { hex(it) } ?: Crypto.DEFAULT_KEY
    /**
     * With no token, the empty string gives an empty byte array.
     */
    private fun token(l: Lock) = hex(l.token ?: "")
    private fun master8(l: Lock) = Crypto.padTo(l.master.toByteArray(), 8)
    /**
     * Each pair of characters becomes one byte. For example, "ff01" gives [-1, 1], because 0xff is
     * -1 as a signed byte.
     */
    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
    private fun isEmpty(b: ByteArray) = b.all { it.toInt() == 0 }
    /**
     * Decodes from the given offset to the end and drops trailing NUL padding. For example, "Ana"
     * followed by 13 zero bytes gives "Ana".
     */
    private fun text(b: ByteArray, from: Int = 0) = String(b, from, b.size - from).trimEnd('\u0000')

    /**
     * Only connects, which includes setting the clock; cb(true) means the active lock is linked.
     */
    fun connect(cb: (Boolean) -> Unit = {}) = withLock(cb, false) { true }

    fun open(cb: (String) -> Unit) = openClose(true, cb)
    fun close(cb: (String) -> Unit) = openClose(false, cb)

    private fun openClose(open: Boolean, cb: (String) -> Unit) = withLock(cb, "") { l ->
        when (cmd(l, Protocol.cmdOpenClose(token(l), open))?.get(0)?.toInt()) {
            // A missing answer and any unknown state byte both give "", the same value as the fail
            // case.
            0 -> "CERRADA"
            1 -> "ABIERTA"
            2 -> "EN_MOVIMIENTO"
            else -> ""
        }
    }

    /** mode: 0 automático, 1 manual, 2 día de parada; cb solo si la cerradura lo confirma. */
    fun setMode(mode: Int, cb: () -> Unit) = withLock({ ok: Boolean -> if (ok) cb() }, false) { l ->
        cmd(l, Protocol.cmdSetMode(mode, master8(l), token(l))) != null
    }

    /** Crea una invitación a nombre de [name]; cb recibe el código ("M" + 8 hex) o null. */
    fun invite(name: String, cb: (String?) -> Unit) = withLock(cb, null) { l ->
        val r = cmd(l, Protocol.cmdNewInvitation(master8(l), token(l)))
        // Both commands must be answered. Bytes 0 to 3 of the first answer become 8 hex
        // characters, so the code is 9 characters long with the leading "M". The name is attached
        // with TYPE_USER.
        if (r != null && cmd(l, Protocol.cmdSetNameToId(name.toByteArray(), token(l), master8(l)), Protocol.TYPE_USER) != null)
            "M" + Crypto.toHexNoSpace(r.copyOf(4))
        else null
    }

    /**
     * The indexes sent to the lock start at 1, while readAll counts from 0. Lines are numbered
     * from 1, for example "1. Ana".
     */
    fun personas(cb: (List<String>) -> Unit) = withLock(cb, emptyList()) { l ->
        readAll(l) { Protocol.cmdPeripherals(it + 1, master8(l), token(l)) }.mapIndexed { i, r -> "${i + 1}. ${text(r)}" }
    }

    /**
     * Each of the 7 days is queried separately, with 0 meaning Lunes. A day that gets no answer is
     * left out instead of ending the list. For example, a block starting [0,1,22,30] gives "Lunes:
     * cierra a las 22:30".
     */
    fun horario(cb: (List<String>) -> Unit) = withLock(cb, emptyList()) { l ->
        DIAS.indices.mapNotNull { d ->
            cmd(l, Protocol.cmdSchedule(d, master8(l), token(l)))?.let { r ->
                DIAS[d] + ": " + if (r[1].toInt() == 0) "sin cierre" else "cierra a las %02d:%02d".format(r[2], r[3])
            }
        }
    }

    fun info(cb: (List<String>) -> Unit) = withLock(cb, emptyList()) { l ->
        readAll(l) { Protocol.cmdInfo(it) }.map { text(it) }
    }

    /**
     * The same query is sent every time, because readAll's index is ignored, until the lock
     * returns an empty block. Bytes AA MM DD are printed as DD/MM/AA. Any final byte other than 1
     * reads "Cerrada".
     */
    fun events(cb: (List<String>) -> Unit) = withLock(cb, emptyList()) { l ->
        readAll(l) { Protocol.cmdEvents(master8(l), token(l)) }.map { e ->
            "%02d/%02d/%02d %02d:%02d:%02d · %s".format(e[2], e[1], e[0], e[3], e[4], e[5],
                if (e[6].toInt() == 1) "Abierta" else "Cerrada")
        }
    }

    /** Estado de pestillo [xx] en hexadecimal, o null. */
    fun statusQuery(xx: Int, cb: (String?) -> Unit) = withLock(cb, null) { l ->
        cmd(l, Protocol.cmdStatusQuery(xx, master8(l), token(l)))?.let { Crypto.toHex(it) }
    }

    /** Accesorio (bkey): MAC, persona y estado; vacía si la cerradura no responde. */
    fun bkey(cb: (List<String>) -> Unit) = withLock(cb, emptyList()) { l ->
        val r = cmd(l, Protocol.cmdBkeyOwnMac())
        // null means no answer, which callers treat as a failure. An all-zero block means no
        // accessory. Otherwise bytes 0 to 5 become a colon-separated MAC by replacing toHex's
        // spaces, byte 6 is the link flag, and the person's name starts at byte 7.
        when {
            r == null -> emptyList()
            isEmpty(r) -> listOf("—", "—", "Sin accesorio")
            else -> listOf(Crypto.toHex(r.copyOf(6)).replace(' ', ':'), text(r, 7),
                if (r[6].toInt() == 1) "Vinculado" else "No vinculado")
        }
    }

    /**
     * Any parsed answer counts as a successful association.
     */
    fun associateBkey(code: String, cb: (Boolean) -> Unit) = withLock(cb, false) { l ->
        cmd(l, Protocol.cmdRegisterPeripheral(Protocol.inviteCodeBytes(code))) != null
    }

    /** Restablece la cerradura a fábrica y borra su emparejamiento en la app; cb si lo confirma. */
    fun factoryReset(cb: () -> Unit) = withLock({ l: Lock? ->
        if (l != null) { replace(l, l.copy(syskey = null, token = null)); cb() }
    }, null) { l ->
        l.takeIf { cmd(l, Protocol.cmdReset(master8(l), token(l)), Protocol.TYPE_CLEAR) != null }?.also { ble.disconnect() }
    }

    /**
     * Finds the old value by equality; if it is no longer in the list, nothing is saved.
     */
    private fun replace(old: Lock, new: Lock) {
        val i = locks.indexOf(old)
        if (i >= 0) { locks[i] = new; save() }
    }

    /**
     * Empareja la cerradura [lock] (sin syskey ni token) y la guarda con ellos; cb(false) si no
     * responde, y entonces no se guarda nada.
     */
    fun pair(lock: Lock, cb: (Boolean) -> Unit) = work({ l: Lock? ->
        if (l != null) { locks.add(l); save() }
        // The list is updated before cb, so the next screen already sees the new lock.
        cb(l != null)
    }) {
        // Works on the given lock, not the active one. The link is always dropped afterwards,
        // whether pairing succeeded or not. No MAC or a failed connect gives null, and nothing is
        // saved.
        if (lock.mac != null && ble.connect(lock.mac)) pairSteps(lock).also { ble.disconnect() } else null
    }

    /** Pasos de emparejado, con la clave por defecto (la cerradura aún no tiene syskey). */
    private fun pairSteps(l: Lock): Lock? {
        // The four key queries all use TYPE_KEY_QUERY. Each must be answered before the next is
        // sent.
        val kq = Protocol.TYPE_KEY_QUERY
        cmd(l, Protocol.cmdHandshake1(), kq) ?: return null
        val syskey = cmd(l, Protocol.cmdSystemKey(), kq) ?: return null
        cmd(l, Protocol.cmdHandshake2(), kq) ?: return null
        // Only the first 2 bytes of the fourth answer form the token.
        val token = cmd(l, Protocol.cmdSessionKey(), kq)?.copyOf(2) ?: return null
        val m8 = master8(l)
        // The steps run in this order. any stops at the first unanswered one, and the remaining
        // steps are not sent.
        val steps = listOf(
            Protocol.cmdAssociate(m8) to Protocol.TYPE_CMD,
            Protocol.cmdSetNameToId(l.user.toByteArray(), token, m8) to Protocol.TYPE_USER,
            Protocol.cmdSetLockName(l.name.toByteArray(), token, m8) to Protocol.TYPE_CMD,
            Protocol.cmdWebIdMac() to Protocol.TYPE_CMD,
            Protocol.cmdEndPairing() to Protocol.TYPE_CMD,
            Protocol.cmdRestartBt() to Protocol.TYPE_CMD
        )
        if (steps.any { (c, t) -> cmd(l, c, t) == null }) return null
        // syskey and token are attached only once every step has been answered, as hex without
        // spaces, the form key and token read back.
        return l.copy(syskey = Crypto.toHexNoSpace(syskey), token = Crypto.toHexNoSpace(token))
    }
}
