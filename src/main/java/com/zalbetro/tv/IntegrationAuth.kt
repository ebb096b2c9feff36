package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import org.json.JSONObject

/**
 * The one integration token (home automation and the like). The token itself is shown once when
 * issued; only its SHA-256 digest is kept, with its read/control rights and an enabled flag.
 */
object IntegrationAuth {
    class Scope(val read: Boolean, val control: Boolean)

    /** Integration requests allowed per minute. */
    internal const val PER_MINUTE = 60

    private val random = SecureRandom()
    private var windowStart = 0L
    private var used = 0

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("integration_access", Context.MODE_PRIVATE)

    /** The scope of an enabled token matching [token], else null. */
    fun verify(context: Context, token: String?): Scope? {
        if (token == null || !token.startsWith("sotv_")) return null
        val p = prefs(context)
        val saved = p.getString("digest", null) ?: return null
        if (!p.getBoolean("enabled", true)) return null
        if (!MessageDigest.isEqual(saved.toByteArray(), AdminAuth.digest(token).toByteArray())) return null
        return Scope(p.getBoolean("read", true), p.getBoolean("control", false))
    }

    /** Spends one request of this minute's budget; false once the minute's budget is used up. */
    @Synchronized
    fun takeBudget(): Boolean {
        val now = AdminAuth.monotonicMs()
        if (now - windowStart >= 60_000L) { windowStart = now; used = 0 }
        if (used >= PER_MINUTE) return false
        used++
        return true
    }

    @Synchronized
    private fun resetBudget() { windowStart = 0L; used = 0 }

    fun state(context: Context): JSONObject {
        val p = prefs(context)
        val exists = p.contains("digest")
        return JSONObject()
            .put("exists", exists)
            .put("enabled", exists && p.getBoolean("enabled", true))
            .put("read", exists && p.getBoolean("read", true))
            .put("control", exists && p.getBoolean("control", false))
            .put("createdAt", p.getLong("created_at", 0L))
            .put("perMinute", PER_MINUTE)
    }

    /** Replaces any earlier token; the returned "sotv_…" value is never stored. */
    fun issue(context: Context, read: Boolean, control: Boolean): String {
        val token = "sotv_" + ByteArray(24).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        prefs(context).edit().putString("digest", AdminAuth.digest(token)).putBoolean("read", read)
            .putBoolean("control", control).putBoolean("enabled", true)
            .putLong("created_at", System.currentTimeMillis()).commit()
        // A new token starts with a fresh budget.
        resetBudget()
        Diag.info("Auth", "集成令牌已生成 read=$read control=$control")
        return token
    }

    fun update(context: Context, enabled: Boolean?, read: Boolean?, control: Boolean?) {
        val p = prefs(context)
        require(p.contains("digest")) { "还没有集成令牌" }
        val nextRead = read ?: p.getBoolean("read", true)
        val nextControl = control ?: p.getBoolean("control", false)
        require(nextRead || nextControl) { "至少选择只读或控制中的一种权限" }
        val edit = p.edit().putBoolean("read", nextRead).putBoolean("control", nextControl)
        if (enabled != null) edit.putBoolean("enabled", enabled)
        edit.commit()
    }

    fun revoke(context: Context) {
        prefs(context).edit().clear().commit()
        resetBudget()
        Diag.info("Auth", "集成令牌已撤销")
    }
}
