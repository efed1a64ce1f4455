/*
 * Wraps Android BLE for one lock at a time. Scanning reports each advertisement's name, MAC and
 * RSSI. connect opens a GATT link and blocks until notifications on the RX characteristic are
 * enabled. request writes a frame to TX and blocks for the next notification, so it only works
 * after a successful connect. GATT callbacks run on other threads and feed notification payloads
 * into a queue that request reads. Losing the link, or calling disconnect, clears connectedMac and
 * fires onDisconnect once.
 */
package galralix.cerradura

import android.annotation.SuppressLint
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Cliente BLE de la cerradura: escaneo, conexión GATT al servicio de Protocol, notificaciones
 * de RX y escritura de frames en TX. connect y request bloquean: se llaman desde un hilo de trabajo.
 * Los permisos de Bluetooth los piden las pantallas antes de llegar aquí.
 */
@SuppressLint("MissingPermission")
@Suppress("DEPRECATION", "OVERRIDE_DEPRECATION")
class BleClient(private val ctx: Context, private val onDisconnect: () -> Unit) {
    /**
     * Notification payloads pushed by GATT callback threads and taken by request. It is cleared
     * before every write so that a late frame from an earlier exchange is not read as the reply.
     */
    private val answers = LinkedBlockingQueue<ByteArray>()
    private var gatt: BluetoothGatt? = null
    private var tx: BluetoothGattCharacteristic? = null

    /** MAC de la cerradura conectada, o null. */
    @Volatile var connectedMac: String? = null
        private set

    /**
     * Looked up on every use. It is null on devices without Bluetooth, and every caller goes
     * through ?. to handle that.
     */
    private val adapter get() = (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /** Empieza a escanear; cb recibe nombre, MAC y RSSI de cada anuncio. Null si el Bluetooth está apagado. */
    fun startScan(cb: (String, String, Int) -> Unit): ScanCallback? {
        // Returns null without scanning when there is no adapter or Bluetooth is off. In either
        // case the caller gets nothing to stop later.
        val scanner = adapter?.takeIf { it.isEnabled }?.bluetoothLeScanner ?: return null
        val sc = object : ScanCallback() {
            // Devices that advertise no name are reported with an empty string.
            override fun onScanResult(callbackType: Int, r: ScanResult) =
                cb(r.scanRecord?.deviceName ?: "", r.device.address, r.rssi)
        }
        scanner.startScan(sc)
        return sc
    }

    fun stopScan(sc: ScanCallback?) { if (sc != null) adapter?.bluetoothLeScanner?.stopScan(sc) }

    /** Escanea durante [seconds] segundos (bloquea) e informa de cada anuncio. Falla si el Bluetooth está apagado. */
    fun scanDevices(seconds: Int, cb: (String, String, Int) -> Unit) {
        val sc = startScan(cb) ?: throw IllegalStateException("el Bluetooth está apagado")
        // finally stops the scan even if the sleeping thread is interrupted. For example, seconds
        // = 5 blocks for 5000 ms.
        try { Thread.sleep(seconds * 1000L) } finally { stopScan(sc) }
    }

    /** Conecta con [mac], descubre el servicio y activa las notificaciones de RX. */
    fun connect(mac: String): Boolean {
        // Drops any earlier link first, so only one GATT connection and one callback object exist
        // at a time. If a lock was connected, this also fires onDisconnect.
        disconnect()
        val ready = CountDownLatch(1)
        val cb = object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
                // Any state other than connected goes through lost. Service discovery starts only
                // once the link is up.
                if (newState == BluetoothProfile.STATE_CONNECTED) g.discoverServices() else lost()
            }
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
                // If the service is missing, the latch never counts down and connect returns false
                // after 10 seconds.
                val s = g.getService(UUID.fromString(Protocol.SERVICE_UUID)) ?: return
                tx = s.getCharacteristic(UUID.fromString(Protocol.TX_UUID))
                val rx = s.getCharacteristic(UUID.fromString(Protocol.RX_UUID))
                g.setCharacteristicNotification(rx, true)
                val d = rx.getDescriptor(CCCD)
                d.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                g.writeDescriptor(d)
            }
            // The descriptor write completing is the signal that RX notifications are on, which is
            // the point at which request can be used.
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = ready.countDown()
            override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) { answers.offer(c.value) }
        }
        // connectGatt returns at once; readiness arrives later through the latch, set by the
        // callbacks above.
        gatt = adapter?.getRemoteDevice(mac)?.connectGatt(ctx, false, cb) ?: return false
        if (!ready.await(10, TimeUnit.SECONDS)) { disconnect(); return false }
        // Set only after readiness, so a lost() call during setup does not fire onDisconnect for
        // this attempt.
        connectedMac = mac
        return true
    }

    /** Escribe un frame y espera el frame de respuesta; null si la cerradura no responde. */
    fun request(frame: ByteArray): ByteArray? {
        val g = gatt ?: return null
        val c = tx ?: return null
        answers.clear()
        c.value = frame
        if (!g.writeCharacteristic(c)) return null
        // Waits up to 3 seconds and takes only the first notification as the answer; returns null
        // on timeout.
        return answers.poll(3, TimeUnit.SECONDS)
    }

    fun disconnect() {
        gatt?.run { disconnect(); close() }
        gatt = null
        lost()
    }

    private fun lost() {
        // The null check means onDisconnect runs once per connection, even when disconnect and a
        // state change both call lost.
        if (connectedMac != null) { connectedMac = null; onDisconnect() }
    }

    companion object {
        /** Descriptor estándar de configuración de notificaciones. */
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
