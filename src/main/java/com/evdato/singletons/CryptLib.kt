/*
 * Encrypts and decrypts chat text through one shared instance. Every call derives the key again
 * and builds a new Cipher, and decryption takes the first 16 decoded bytes as the IV and the rest
 * as cipher text.
 */
package com.evdato.singletons

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

// AES-256-CBC with a random IV carried at the front of the Base64 cipher text; the key is the SHA-256 of the given key.
class CryptLib private constructor() {

    fun encryptPlainTextWithRandomIV(plainText: String, key: String): String {
        val iv = ByteArray(IV_LENGTH).also { SecureRandom().nextBytes(it) }
        val encrypted = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(plainText.toByteArray(Charsets.UTF_8))
        // For example, 5 bytes of text pad to one 16-byte block; with the IV that makes 32 bytes,
        // or 44 Base64 characters.
        return Base64.encodeToString(iv + encrypted, Base64.NO_WRAP)
    }

    fun decryptCipherTextWithRandomIV(cipherText: String, key: String): String {
        if (cipherText.isEmpty()) return "" // a plain chat's opening message
        val bytes = Base64.decode(cipherText, Base64.NO_WRAP)
        // Decoded input shorter than 16 bytes makes copyOfRange throw.
        val decrypted = cipher(Cipher.DECRYPT_MODE, key, bytes.copyOfRange(0, IV_LENGTH))
            .doFinal(bytes, IV_LENGTH, bytes.size - IV_LENGTH)
        return String(decrypted, Charsets.UTF_8)
    }

    private fun cipher(mode: Int, key: String, iv: ByteArray): Cipher {
        // SHA-256 turns a key of any length into the 32 bytes that AES-256 needs.
        val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        return Cipher.getInstance("AES/CBC/PKCS5Padding").apply {
            init(mode, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
        }
    }

    companion object {
        private const val IV_LENGTH = 16
        private val instance = CryptLib()

        @JvmStatic
        fun getInstance(): CryptLib = instance
    }
}
