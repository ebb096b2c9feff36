/*
 * Guards admin access with a salted PBKDF2 password stored in the "parent_access" preferences,
 * escalating lockouts after failed attempts, and random 64-character hex session tokens. verify
 * rejects every attempt until setPassword has stored a hash, and login passes a successful verify
 * on to issueSession. Live sessions sit in an in-memory map with deadlines on the monotonic clock.
 * Remembered sessions persist as SHA-256 digests mapped to wall-clock deadlines in a JSON string.
 * valid accepts a token found in either store, and forget removes it from both.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.json.JSONObject

internal object AdminAuth {
    private const val SESSION_TTL_MS = 43_200_000L

    private const val REMEMBER_MS = 2_592_000_000L
    private const val MAX_LOCKOUT_MS = 300_000L

    private val random = SecureRandom()
    /**
     * Token to monotonic expiry; expired entries are pruned only when issueSession runs.
     */
    private val sessions = LinkedHashMap<String, Long>()
    @Volatile private var verifiedAt = 0L

    private val jvmStartNano = System.nanoTime()

    /**
     * In-memory lockout deadline on the monotonicMs clock; verify also checks the persisted copy.
     */
    @Volatile private var blockedUntilMono = 0L

    val deviceToken = randomToken()

    /**
     * Uses elapsedRealtime, but falls back to nanoTime since this object loaded when that call
     * throws or returns zero, offset by 1000 so the result stays positive.
     */
    internal fun monotonicMs(): Long {
        val e = try { SystemClock.elapsedRealtime() } catch (_: Throwable) { 0L }
        if (e > 0L) return e
        return 1000L + (System.nanoTime() - jvmStartNano) / 1_000_000L
    }

    /**
     * Locks only on multiples of five: 5 gives 60 s, 10 gives 120 s, and 15 or any later multiple
     * gives the cap; 6 to 9 give zero.
     */
    internal fun lockoutDurationMs(cumulative: Int): Long = when {
        cumulative < 5 || cumulative % 5 != 0 -> 0L
        cumulative == 5 -> 60_000L
        cumulative == 10 -> 120_000L

        else -> MAX_LOCKOUT_MS
    }

    /**
     * 32 random bytes become 64 lowercase hex characters, the exact length valid requires.
     */
    private fun randomToken(): String = ByteArray(32).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("parent_access", Context.MODE_PRIVATE)

    fun configured(context: Context): Boolean = prefs(context).contains("hash")

    private fun hash(value: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(PBEKeySpec(value.toCharArray(), salt, 60_000, 256)).encoded

    @Synchronized
    fun setPassword(context: Context, value: String) {
        require(value.length in 6..64) { "管理密码需要 6–64 位" }
        val salt = ByteArray(16).also(random::nextBytes)

        // Each new password also clears the failure count, the persisted lockout and every
        // remembered session.
        prefs(context).edit().putString("salt", MediaStore.encodeBase64(salt)).putString("hash", MediaStore.encodeBase64(hash(value, salt))).remove("failures").remove("blocked_until").remove("remembered").commit()
        blockedUntilMono = 0L
        sessions.clear()
    }

    @Synchronized
    fun verify(context: Context, value: String): Boolean {
        val p = prefs(context)

        val now = monotonicMs()
        val storedDeadline = p.getLong("blocked_until", 0)
        // A persisted lockout still pending counts even when the in-memory one was lost
        val storedLockPending = (storedDeadline - now) in 1..MAX_LOCKOUT_MS
        // Attempts rejected here are not counted as failures.
        if (!configured(context) || value.length !in 6..64 || now < blockedUntilMono || storedLockPending) return false
        val salt = MediaStore.decodeBase64(p.getString("salt", "").orEmpty())
        val saved = MediaStore.decodeBase64(p.getString("hash", "").orEmpty())
        val ok = MessageDigest.isEqual(saved, hash(value, salt))
        if (ok) { blockedUntilMono = 0L; p.edit().remove("failures").remove("blocked_until").commit() }
        else {
            // The count resets only on success or setPassword, so it keeps growing across
            // lockouts.
            val failures = p.getInt("failures", 0) + 1
            val lockMs = lockoutDurationMs(failures)
            // Storing 0 on a non-locking failure overwrites any earlier persisted deadline.
            val blockedUntil = if (lockMs > 0) now + lockMs else 0L
            if (blockedUntil > 0L) blockedUntilMono = blockedUntil
            p.edit().putInt("failures", failures).putLong("blocked_until", blockedUntil).commit()
        }
        return ok
    }

    @Synchronized
    fun issueSession(remember: Boolean = false, context: Context? = null): String {
        val now = monotonicMs()
        sessions.entries.removeAll { it.value <= now }
        return randomToken().also { token ->
            sessions[token] = now + SESSION_TTL_MS
            if (remember) {
                // Without any context the session is still issued, just not remembered.
                val ctx = context ?: runCatching { DeviceRuntime.appContext }.getOrNull()
                if (ctx != null) {
                    val memory = remembered(ctx).apply { put(digest(token), System.currentTimeMillis() + REMEMBER_MS) }
                    // Keeps at most 8 entries by dropping those with the earliest deadlines; with
                    // 10 stored, the 2 expiring soonest go.
                    memory.keys().asSequence().toList().sortedBy(memory::optLong)
                        .take((memory.length() - 8).coerceAtLeast(0)).forEach(memory::remove)
                    prefs(ctx).edit().putString("remembered", memory.toString()).commit()
                }
            }
        }
    }

    @Synchronized
    fun login(context: Context, value: String, remember: Boolean = false): String? =
        if (verify(context, value)) issueSession(remember, context) else null

    internal fun digest(token: String): String =
        MessageDigest.getInstance("SHA-256").digest(token.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Unparseable JSON yields an empty object; expired entries are dropped only from the returned
     * copy, not saved back.
     */
    private fun remembered(context: Context): JSONObject =
        try { JSONObject(prefs(context).getString("remembered", "{}") ?: "{}") } catch (_: Exception) { JSONObject() }
            .also { memory ->
                val now = System.currentTimeMillis()
                memory.keys().asSequence().toList().forEach { key ->
                    if (memory.optLong(key) < now) memory.remove(key)
                }
            }

    @Synchronized
    fun forget(context: Context, token: String?) {
        if (token == null) return
        sessions.remove(token)
        val memory = remembered(context)
        // Preferences are rewritten only when the token was actually remembered.
        if (memory.remove(digest(token)) != null) prefs(context).edit().putString("remembered", memory.toString()).commit()
    }

    fun markVerified() { verifiedAt = monotonicMs() }

    /**
     * True for two minutes after markVerified; zero means it was never called.
     */
    fun recentlyVerified(): Boolean = verifiedAt > 0 && monotonicMs() - verifiedAt < 120_000

    @Synchronized
    fun valid(token: String?): Boolean =
        token != null && token.length == 64 &&
            ((sessions[token] ?: 0L) > monotonicMs() ||
                runCatching { remembered(DeviceRuntime.appContext).has(digest(token)) }.getOrDefault(false))
}
