/*
 * Byte-level helpers: MD5 hashing, zero-padding to 16-byte blocks or to a fixed length, raw AES
 * block encryption and decryption, an XOR checksum, and hex and ASCII renderings for display. The
 * AES calls add no padding, so callers must align data first with padTo16 or padTo. Every call
 * builds a fresh MessageDigest or Cipher, so no state is shared between calls.
 */
package galralix.cerradura

import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.SecretKeySpec

object Crypto {
    /**
     * Computed once, on first use of the object; an MD5 digest is 16 bytes, the size an AES-128
     * key needs.
     */
    val DEFAULT_KEY: ByteArray = md5("0000")

    fun md5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)
    fun md5(str: String): ByteArray = md5(str.toByteArray(Charsets.UTF_8))

    fun padTo16(data: ByteArray): ByteArray {
        // Aligned input, including an empty array, is returned as the same array, not a copy.
        if (data.size % 16 == 0) return data
        // For example, 20 bytes become 20 + 16 - 4 = 32, with the 12 extra bytes left as zeros.
        val out = ByteArray(data.size + 16 - data.size % 16)
        data.copyInto(out)
        return out
    }

    /** AES-128 ECB sin padding (datos alineados a 16 bytes). */
    fun aes128EcbEncrypt(key: ByteArray, data: ByteArray): ByteArray {
        // With NoPadding, doFinal throws IllegalBlockSizeException unless the data length is a
        // multiple of 16.
        val c = Cipher.getInstance("AES/ECB/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"))
        return c.doFinal(data)
    }

    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    fun aes128EcbDecrypt(key: ByteArray, data: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/ECB/NoPadding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"))
        return c.doFinal(data)
    }

    /**
     * Each byte is XORed as an unsigned value, so the result stays in 0..255; for example, 0x0F
     * and 0xF0 give 0xFF, and empty input gives 0.
     */
    fun xorOf(data: ByteArray): Int = data.fold(0) { acc, b -> acc xor (b.toInt() and 0xFF) }

    /**
     * Formatter treats a negative Byte as unsigned, so -1 prints as FF; for example, {0x0A, -1}
     * gives "0A FF".
     */
    fun toHex(data: ByteArray): String = data.joinToString(" ") { "%02X".format(it) }
    fun toHexNoSpace(data: ByteArray): String = data.joinToString("") { "%02X".format(it) }

    /** Rellena con ceros hasta exactamente n bytes (recorta si sobra). */
    fun padTo(data: ByteArray, n: Int): ByteArray {
        val out = ByteArray(n)
        // For example, with n = 5, three input bytes become those bytes followed by two zeros, and
        // seven input bytes are cut to the first five.
        val take = if (data.size > n) data.copyOf(n) else data
        take.copyInto(out)
        return out
    }

    /** ASCII imprimible (punto si no lo es). */
    fun asciiPrintable(data: ByteArray): String =
        data.map { b -> if (b.toInt() in 0x20..0x7E) b.toInt().toChar() else '.' }.joinToString("")
}
