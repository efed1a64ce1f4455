package galralix.cerradura

/**
 * Protocol.kt — Protocolo BLE de la cerradura
 *
 * ── FRAME ────────────────────────────────────────────────────────
 * [0] = tipo, [1..n] = bloque (AES-128-ECB o texto plano), [n+1] = CRC XOR de tipo y bloque
 *
 * ── TIPOS ────────────────────────────────────────────────────────
 * 0x58 (88)  CMD normal
 * 0x02 (2)   CMD de consulta de clave
 * 0x09 (9)   CMD tipo usuario
 * 0x08 (8)   CMD tipo clear
 */
object Protocol {
    const val TX_UUID      = "a3c87501-8ed3-4bdf-8a39-a01bebede295"
    const val RX_UUID      = "a3c87502-8ed3-4bdf-8a39-a01bebede295"
    const val EVT_UUID     = "a3c87503-8ed3-4bdf-8a39-a01bebede295"
    const val SERVICE_UUID = "a3c87500-8ed3-4bdf-8a39-a01bebede295"

    const val TYPE_CMD       = 88
    const val TYPE_KEY_QUERY = 2
    const val TYPE_USER      = 9
    const val TYPE_CLEAR     = 8

    /** Empaqueta comando en frame BLE. */
    fun buildFrame(cmd: ByteArray, key: ByteArray, type: Int, encrypt: Boolean = true): ByteArray {
        val payload = if (encrypt) Crypto.aes128EcbEncrypt(key, Crypto.padTo16(cmd))
                      else Crypto.padTo16(cmd)
        val out = ByteArray(payload.size + 2)
        out[0] = type.toByte()
        for (j in payload.indices) out[1 + j] = payload[j]
        var crc = type
        for (i in 1..payload.size) crc = crc xor (out[i].toInt() and 0xFF)
        out[payload.size + 1] = crc.toByte()
        return out
    }

    /** Desencripta respuesta (AES-ECB bytes 1-16). */
    fun parseResponse(raw: ByteArray, key: ByteArray): ByteArray? {
        if (raw.size < 18) return null
        // slice desde índice 1, hasta índice 16
        val block = raw.copyOfRange(1, 17)
        return try { Crypto.aes128EcbDecrypt(key, block) } catch (e: Exception) { null }
    }

    /** CMD con fecha: fecha + token + 4×00 + master + token + 6×00 */
    fun cmd06(fecha: ByteArray, token: ByteArray, master8: ByteArray): ByteArray {
        val tail = master8 + token + ByteArray(6)
        return fecha + token + ByteArray(4) + tail
    }

    fun cmd0c(token: ByteArray): ByteArray =
        token + ByteArray(11)

    fun cmd07(): ByteArray = ByteArray(12)

    fun cmd1a(sub: Int, token: ByteArray, master8: ByteArray): ByteArray {
        val tail = master8 + token + ByteArray(6)
        return byteArrayOf(0x1a, 0x1a, 0x1a, sub.toByte(), 0x00, sub.toByte(), 0x00) + ByteArray(9) + tail
    }

    fun cmd28() = ByteArray(13)

    fun cmdOpenClose(token: ByteArray, open: Boolean): ByteArray =
        token + byteArrayOf(if (open) 1 else 0)

    fun cmdReset(master8: ByteArray, token: ByteArray): ByteArray =
        ByteArray(13) + master8 + token + ByteArray(6)

    fun cmdHandshake1() = ByteArray(13)

    fun cmdSystemKey() = ByteArray(13)

    fun cmdHandshake2() = ByteArray(13)

    fun cmdSessionKey() = ByteArray(13)

    fun cmdAssociate(master8: ByteArray) =
        master8

    /** Usuario pad 11 + master + token + 6×00 */
    fun cmdSetNameToId(user: ByteArray, token: ByteArray, master8: ByteArray) =
        token + Crypto.padTo(user, 11) + master8 + token + ByteArray(6)

    /** Nombre pad 13 + master + token + 6×00 */
    fun cmdSetLockName(name: ByteArray, token: ByteArray, master8: ByteArray) =
        Crypto.padTo(name, 13) + master8 + token + ByteArray(6)

    fun cmdWebIdMac() = ByteArray(13)

    fun cmdEndPairing() = ByteArray(13)

    fun cmdRestartBt() = ByteArray(13)

    fun cmdBkeyOwnMac() = ByteArray(15)

    fun cmdRegisterPeripheral(codeBytes: ByteArray): ByteArray =
        Crypto.padTo(codeBytes, 4)

    fun cmdPeripherals(id: Int, master8: ByteArray, token: ByteArray): ByteArray {
        return byteArrayOf(id.toByte(), id.toByte(), id.toByte()) + ByteArray(13) + master8 + token + ByteArray(6)
    }

    fun cmdNewInvitation(master8: ByteArray, token: ByteArray): ByteArray =
        ByteArray(13) + master8 + token + ByteArray(6)

    fun cmdPreCheck(token: ByteArray): ByteArray =
        token + ByteArray(11)

    /** mode: 1=modo1 | 2=modo2 | otro=predeterminado */
    fun cmdSetMode(mode: Int, master8: ByteArray, token: ByteArray): ByteArray {
        val modeBytes = when (mode) {
            1    -> byteArrayOf(2, 3)   // modo1
            2    -> byteArrayOf(3, 2)   // modo2
            else -> byteArrayOf(1, 0)   // modo predeterminado
        }
        return modeBytes + ByteArray(9) + master8 + token + ByteArray(6)
    }

    fun cmdEvents(master8: ByteArray, token: ByteArray): ByteArray =
        ByteArray(10) + master8 + token + ByteArray(6)

    /** Cada par de dígitos del código pasa a un byte; el dígito bajo ausente vale 10. */
    fun inviteCodeBytes(code: String): ByteArray {
        val part = ByteArray(4)
        for (i in 0 until 4) {
            val a = code.getOrNull(2 * i)?.let { it - '0' and 0xF } ?: 0
            val b = code.getOrNull(2 * i + 1)?.let { it - '0' and 0xF } ?: 10
            part[i] = ((a shl 4) or b).toByte()
        }
        return part
    }

    /** Fecha actual: [YY][MM][DD][HH][mm][ss][DD-sem] Lunes=0...Domingo=6 */
    fun fechaAhora(): ByteArray {
        val cal = java.util.Calendar.getInstance()
        val dow = (cal.get(java.util.Calendar.DAY_OF_WEEK) + 5) % 7
        return byteArrayOf(
            (cal.get(java.util.Calendar.YEAR) % 100).toByte(),
            (cal.get(java.util.Calendar.MONTH) + 1).toByte(),
            cal.get(java.util.Calendar.DAY_OF_MONTH).toByte(),
            cal.get(java.util.Calendar.HOUR_OF_DAY).toByte(),
            cal.get(java.util.Calendar.MINUTE).toByte(),
            cal.get(java.util.Calendar.SECOND).toByte(),
            dow.toByte()
        )
    }

    /**
     * Decodifica código de invitación hexadecimal a bytes.
     * Una letra inicial seguida solo de dígitos hex se descarta.
     */
    fun decodeInviteCode(code: String): ByteArray {
        var s = code.trim().uppercase()
        if (s.length > 1 && (s[0] in 'A'..'Z') && s.drop(1).all { it in "0123456789ABCDEF" }) s = s.drop(1)
        require(s.isNotEmpty() && s.all { it in "0123456789ABCDEF" }) { "Código inválido" }
        if (s.length % 2 == 1) s = "0$s"
        return ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }

    /** CMD[07]: [07 07 07 xx] + 12×00 */
    fun cmdInfo(xx: Int): ByteArray =
        byteArrayOf(0x07, 0x07, 0x07, xx.toByte()) + ByteArray(12)

    /** CMD[2c]: [2c 2c 2c día] + 12×00 + master + token + 6×00 */
    fun cmdSchedule(day: Int, master8: ByteArray, token: ByteArray): ByteArray =
        byteArrayOf(0x2c, 0x2c, 0x2c, day.toByte()) +
                ByteArray(12) + master8 + token + ByteArray(6)

    /** CMD[1a]: consulta de estado */
    fun cmdStatusQuery(xx: Int, master8: ByteArray, token: ByteArray): ByteArray {
        val tail = master8 + token + ByteArray(6)
        return byteArrayOf(0x1a, 0x1a, 0x1a, xx.toByte(), 0x00, xx.toByte(), 0x00) +
                ByteArray(9) + tail
    }
}
