package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * 应用更新：从更新清单地址拉取 JSON
 * {"versionName":"0.6.0","versionCode":52,"url":"…apk（可写相对清单的地址）","notes":"…"}，
 * 缓存下来；版本号高于本机（BuildConfig.VERSION_CODE）时提示更新。设置存在 SharedPreferences。
 */
object Updater {
    class Info(val latest: String, val versionCode: Int, val url: String, val notes: String)

    private val checking = AtomicBoolean(false)

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("updater", Context.MODE_PRIVATE)

    private fun manifestUrl(context: Context): String = prefs(context).getString("manifest_url", "").orEmpty()
    private fun autoEnabled(context: Context): Boolean = prefs(context).getBoolean("auto_check", true)

    /** 启动时：开着自动检查且设了清单地址就在后台检查一次。 */
    fun autoCheck(context: Context) {
        if (autoEnabled(context) && manifestUrl(context).isNotBlank()) startCheck(context)
    }

    fun status(context: Context): JSONObject {
        val p = prefs(context)
        val info = cachedInfo(context)
        return JSONObject()
            .put("current", currentVersion(context))
            .put("currentCode", BuildConfig.VERSION_CODE)
            .put("manifestUrl", manifestUrl(context))
            .put("autoCheck", autoEnabled(context))
            .put("checking", checking.get())
            .put("lastCheck", p.getLong("last_check", 0L))
            .put("error", p.getString("error", "").orEmpty())
            .put("info", info?.let(::toJson) ?: JSONObject.NULL)
            .put("available", newerThanCurrent(context, info) != null)
    }

    fun saveSettings(context: Context, input: JSONObject): JSONObject {
        val edit = prefs(context).edit()
        if (input.has("manifestUrl")) {
            val raw = input.optString("manifestUrl").trim()
            // 与题库市场相同的地址规则：https，或局域网内的 http；留空表示不检查。
            edit.putString("manifest_url", if (raw.isEmpty()) "" else BankMarket.validate(raw).toString())
        }
        if (input.has("autoCheck")) edit.putBoolean("auto_check", input.optBoolean("autoCheck"))
        edit.commit()
        return status(context)
    }

    /** 在后台拉取清单并缓存；正在检查时不重复启动。 */
    fun startCheck(context: Context) {
        val url = manifestUrl(context)
        if (url.isBlank()) {
            prefs(context).edit().putString("error", "还没有设置更新清单地址").commit()
            return
        }
        if (!checking.compareAndSet(false, true)) return
        val app = context.applicationContext
        Thread({
            val edit = prefs(app).edit().putLong("last_check", System.currentTimeMillis())
            try {
                val info = parse(url, JSONObject(BankMarket.fetchText(url)))
                edit.putString("cached", toJson(info).toString()).putString("error", "")
                Diag.info("Updater", "manifest: ${info.latest} (${info.versionCode})")
            } catch (e: Exception) {
                edit.putString("error", e.message ?: "检查更新失败")
                Diag.warn("Updater", "check failed: ${e.message}")
            } finally {
                edit.commit()
                checking.set(false)
            }
        }, "update-check").apply { isDaemon = true }.start()
    }

    private fun parse(manifestUrl: String, json: JSONObject): Info {
        val code = json.optInt("versionCode", 0)
        val name = json.optString("versionName").trim()
        val apk = json.optString("url").trim()
        require(code > 0 && name.isNotEmpty() && apk.isNotEmpty()) { "更新清单缺少 versionName、versionCode 或 url" }
        val absolute = BankMarket.validate(URL(URL(manifestUrl), apk).toString()).toString()
        return Info(name, code, absolute, json.optString("notes"))
    }

    fun cachedInfo(context: Context): Info? {
        val raw = prefs(context).getString("cached", null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            Info(json.getString("latest"), json.getInt("versionCode"), json.getString("url"), json.optString("notes"))
        }.getOrNull()
    }

    fun newerThanCurrent(context: Context, info: Info?): Info? =
        info?.takeIf { it.versionCode > BuildConfig.VERSION_CODE }

    fun toJson(info: Info): JSONObject = JSONObject()
        .put("latest", info.latest)
        .put("versionCode", info.versionCode)
        .put("url", info.url)
        .put("notes", info.notes)

    fun currentVersion(context: Context): String = BuildConfig.VERSION_NAME
}
