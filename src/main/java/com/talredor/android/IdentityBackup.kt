package com.talredor.android

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * The address backup: this device's client token sealed under a passphrase (PBKDF2 key, AES-GCM,
 * the short id bound in as associated data), so the account server only ever holds ciphertext.
 */
object IdentityBackup {
    enum class Problem { TOO_SHORT, TOO_SIMPLE }

    private const val MIN_LENGTH = 12
    private const val ITERATIONS = 120_000

    fun passphraseProblem(p: String): Problem? = when {
        p.length < MIN_LENGTH -> Problem.TOO_SHORT
        p.toSet().size < 5 -> Problem.TOO_SIMPLE
        else -> null
    }

    /** The id a backup is stored under: a short hash of the token, which doesn't reveal it. */
    fun shortId(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).take(8).joinToString("") { "%02x".format(it) }

    fun encrypt(token: String, passphrase: String): JSONObject {
        val random = SecureRandom()
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val sealed = cipher(Cipher.ENCRYPT_MODE, passphrase, salt, iv, shortId(token)).doFinal(token.toByteArray())
        val b64 = Base64.getEncoder()
        return JSONObject().put("v", 1).put("iter", ITERATIONS)
            .put("salt", b64.encodeToString(salt)).put("iv", b64.encodeToString(iv)).put("data", b64.encodeToString(sealed))
    }

    /** The token, or null when the passphrase (or the id it was stored under) is wrong. */
    fun decrypt(blob: JSONObject, passphrase: String, vpId: String): String? = runCatching {
        val b64 = Base64.getDecoder()
        val c = cipher(Cipher.DECRYPT_MODE, passphrase, b64.decode(blob.getString("salt")), b64.decode(blob.getString("iv")),
            vpId, blob.optInt("iter", ITERATIONS))
        String(c.doFinal(b64.decode(blob.getString("data"))))
    }.getOrNull()

    private fun cipher(mode: Int, passphrase: String, salt: ByteArray, iv: ByteArray, vpId: String, iter: Int = ITERATIONS): Cipher {
        val key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(passphrase.toCharArray(), salt, iter, 256)).encoded
        return Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(vpId.toByteArray())
        }
    }
}
