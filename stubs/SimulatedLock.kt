/*
 * STAND-IN for the real door lock, a Bluetooth LE device that can't be had here. It is a plain
 * simulated lock on Robolectric's Bluetooth shadows, used by the tests and the start command: it
 * advertises as "bNOVA…" with a MAC, serves Protocol's service, decrypts each frame with its key,
 * tells commands apart by frame type, by the bytes Protocol puts first and, for the pairing steps
 * that share the same bytes, by their order, and answers from its own state in the layout that
 * LockManager's comment gives.
 */
package galralix.cerradura.stubs

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import galralix.cerradura.BleClient
import galralix.cerradura.Crypto
import galralix.cerradura.Protocol
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.UUID
import kotlin.random.Random

@Suppress("DEPRECATION")
class SimulatedLock(val mac: String = "C0:FF:EE:00:00:01", val name: String = "bNOVA-0001") {
    /** False: the lock sleeps and answers nothing, as before its panel is touched. */
    var awake = true
    var key: ByteArray = Crypto.DEFAULT_KEY
        private set
    var open = false
        private set
    var mode = 0
        private set
    var lockName = ""
        private set
    private var master = ""
    private val people = mutableListOf<String>()
    private val events = mutableListOf<ByteArray>()
    private var bkey: ByteArray? = null
    private var token = ByteArray(2)
    private var newKey = key
    private var keyQueries = 0
    private var plainCmds = 0
    private var eventCursor = 0
    /** Closing hour of each day, Monday first; -1 = does not close by itself. */
    private val closingHour = intArrayOf(22, 22, 22, 22, 22, -1, -1)

    val paired get() = !key.contentEquals(Crypto.DEFAULT_KEY)

    private val service = BluetoothGattService(UUID.fromString(Protocol.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val tx = BluetoothGattCharacteristic(UUID.fromString(Protocol.TX_UUID),
        BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE)
    private val rx = notifying(Protocol.RX_UUID)

    /** Powered on: connectable by its MAC, even while its advertisements reach no scan. */
    init {
        service.addCharacteristic(tx)
        service.addCharacteristic(rx)
        service.addCharacteristic(notifying(Protocol.EVT_UUID))
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { accept(it) }
    }

    private fun notifying(uuid: String) = BluetoothGattCharacteristic(UUID.fromString(uuid),
        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0).apply {
        addDescriptor(BluetoothGattDescriptor(BleClient.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
    }

    /** Switches the phone's Bluetooth on and advertises: scans running now and later see the lock. */
    fun advertise() {
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        val ad = byteArrayOf((name.length + 1).toByte(), 0x09) + name.toByteArray()
        // The signal strength is fixed at -58 for every result, whereas a real device's RSSI
        // varies with distance.
        val result = ScanResult(device, ScanRecord.parseFromBytes(ad), -58, System.nanoTime())
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(result)
        // Each scan running now gets exactly one result, while a real advertiser repeats its
        // packet at intervals so that a scan keeps seeing it.
        for (scan in scanner.activeScans) scan.scanCallback()?.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result)
    }

    /** Links the app's new GATT client to this lock: service, notifications and frame handling. */
    private fun accept(gatt: BluetoothGatt) {
        keyQueries = 0; plainCmds = 0 // a new connection starts the pairing steps again
        val sg = shadowOf(gatt)
        sg.addDiscoverableService(service)
        sg.allowCharacteristicNotification(rx)
        val app = sg.gattCallback
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                app.onConnectionStateChange(g, status, newState)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                app.onDescriptorWrite(g, d, status)
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                app.onCharacteristicWrite(g, c, status)
                val answer = if (awake) receive(c.value) else null
                // The answer is delivered through onCharacteristicChanged within the same write
                // callback, while a real peripheral's notification arrives later and
                // asynchronously, over the air.
                if (answer != null) { rx.value = answer; app.onCharacteristicChanged(g, rx, answer) }
            }
        })
        sg.notifyConnection(mac)
    }

    /** One frame in, its answer frame out (null: no answer). */
    private fun receive(frame: ByteArray): ByteArray? {
        if (Crypto.xorOf(frame) != 0) return null // bad CRC
        val k = key
        val type = frame[0].toInt()
        val b = Crypto.aes128EcbDecrypt(k, frame.copyOfRange(1, frame.size - 1))
        val answer = when {
            type == Protocol.TYPE_CLEAR && paired -> { factoryReset(); OK }
            type == Protocol.TYPE_USER -> { setPersonName(text(b, 2, 11)); OK }
            type == Protocol.TYPE_KEY_QUERY && !paired -> keyQuery()
            type == Protocol.TYPE_CMD && !paired -> pairingCommand(b)
            type == Protocol.TYPE_CMD -> command(b)
            else -> null
        } ?: return null
        return Protocol.buildFrame(answer, k, type)
    }

    private fun keyQuery(): ByteArray = when (++keyQueries) {
        2 -> Random.nextBytes(16).also { newKey = it }
        4 -> byteArrayOf(0x5A, Random.nextInt(1, 256).toByte()).also { token = it }
        else -> OK
    }

    /** Associate (master), lock name, then web id / end of pairing / Bluetooth restart, in order. */
    private fun pairingCommand(b: ByteArray): ByteArray {
        when {
            b.size > 16 -> lockName = text(b, 0, 13)
            !zero(b) -> master = text(b, 0, 8)
            ++plainCmds == 3 -> key = newKey
        }
        return OK
    }

    private fun command(b: ByteArray): ByteArray {
        fun starts(vararg p: Int) = p.indices.all { b[it] == p[it].toByte() }
        if (b.size == 16) return when {
            starts(7, 7, 7) -> info(b[3].toInt())
            b.copyOf(2).contentEquals(token) -> door(b[2].toInt() == 1)
            zero(b) -> bkey?.let { byteArrayOf(0xB0.toByte(), 0x0B) + it + 1 + people[0].toByteArray() } ?: EMPTY
            else -> { bkey = b.copyOf(4); OK }
        }
        return when {
            starts(0x2c, 0x2c, 0x2c) -> closingHour[b[3].toInt()].let { h -> byteArrayOf(b[3], if (h < 0) 0 else 1, h.coerceAtLeast(0).toByte(), 0) }
            starts(0x1a, 0x1a, 0x1a) -> byteArrayOf(0x1a, b[3], if (open) 0 else 1)
            b[0] == b[1] && b[1] == b[2] && b[0].toInt() != 0 -> people.getOrNull(b[0] - 1)?.toByteArray() ?: EMPTY
            zero(b.copyOf(13)) -> { people += ""; Random.nextBytes(4) }
            zero(b.copyOf(10)) -> events.getOrNull(eventCursor++) ?: EMPTY.also { eventCursor = 0 }
            b[2].toInt() == 0 -> { mode = when (b[0].toInt()) { 2 -> 1; 3 -> 2; else -> 0 }; OK }
            else -> OK // cmd06: the clock, kept by the host here
        }
    }

    private fun info(xx: Int) = listOf(lockName, "SIM 1.0", "modo $mode").getOrNull(xx)?.toByteArray() ?: EMPTY

    private fun door(open: Boolean): ByteArray {
        this.open = open
        val c = Calendar.getInstance()
        events += byteArrayOf((c.get(Calendar.YEAR) % 100).toByte(), (c.get(Calendar.MONTH) + 1).toByte(),
            c.get(Calendar.DAY_OF_MONTH).toByte(), c.get(Calendar.HOUR_OF_DAY).toByte(),
            c.get(Calendar.MINUTE).toByte(), c.get(Calendar.SECOND).toByte(), if (open) 1 else 2)
        return byteArrayOf(if (open) 1 else 0)
    }

    /** While pairing it names the owner; later, the guest of the last invitation. */
    private fun setPersonName(n: String) {
        if (!paired) people += n else people[people.lastIndex] = n
    }

    private fun factoryReset() {
        key = Crypto.DEFAULT_KEY; newKey = key; token = ByteArray(2)
        open = false; mode = 0; lockName = ""; master = ""; bkey = null
        people.clear(); events.clear()
        keyQueries = 0; plainCmds = 0; eventCursor = 0
    }

    private fun zero(b: ByteArray) = b.all { it.toInt() == 0 }
    private fun text(b: ByteArray, from: Int, len: Int) = String(b, from, len).trimEnd('\u0000')

    companion object {
        private val OK = byteArrayOf(1)
        private val EMPTY = ByteArray(16)
    }
}
