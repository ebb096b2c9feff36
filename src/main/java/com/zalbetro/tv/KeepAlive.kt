/*
 * Reads the power, notification and developer settings that decide whether the app keeps running,
 * and bundles them with device identity into a JSON report. Each check catches its own exceptions
 * and falls back to a fixed answer, so report can call all four without guarding them. brandTip
 * matches the lowercased manufacturer and brand text against known vendor names to add a hint for
 * settings that can only be changed by hand.
 */
package com.zalbetro.tv

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import org.json.JSONObject

// Inspects the device settings that keep the app running and suggests how to fix each.
object KeepAlive {

    // Already exempt from Doze / standby battery optimization?
    fun ignoringBattery(context: Context): Boolean {
        // Below API 23 there is no Doze, so the app counts as exempt; if the power service call
        // throws, the answer is false.
        if (Build.VERSION.SDK_INT < 23) return true
        return try {
            val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
            pm.isIgnoringBatteryOptimizations(context.packageName)
        } catch (_: Exception) { false }
    }

    // System notifications allowed for this app (TV gate messages).
    fun notificationsEnabled(context: Context): Boolean {
        try {
            // On API 33 and up, a missing POST_NOTIFICATIONS runtime grant answers false before
            // the per-app notification switch is read.
            if (Build.VERSION.SDK_INT >= 33 &&
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            ) return false
            if (Build.VERSION.SDK_INT >= 24) {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                return nm.areNotificationsEnabled()
            }
        } catch (_: Exception) {}
        // Reached below API 24 or when a check throws, and treated as enabled, whereas a throwing
        // battery check answers false.
        return true
    }

    fun usbDebugging(context: Context): Boolean = globalFlag(context, Settings.Global.ADB_ENABLED)
    fun developerOptions(context: Context): Boolean =
        globalFlag(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)

    /**
     * Only the exact value 1 counts as on; a missing key reads as the default 0, and an exception
     * also gives false.
     */
    private fun globalFlag(context: Context, key: String): Boolean = try {
        Settings.Global.getInt(context.contentResolver, key, 0) == 1
    } catch (_: Exception) { false }

    /**
     * Every call queries the system afresh. brandTip is always asked for the TV wording; when no
     * brand matches it returns null, and org.json's put with a null value leaves the key out.
     */
    fun report(context: Context): JSONObject =
        JSONObject().put("ignoringBattery", ignoringBattery(context))
            .put("notifications", notificationsEnabled(context))
            .put("usbDebugging", usbDebugging(context))
            .put("developerOptions", developerOptions(context))
            .put("sdk", Build.VERSION.SDK_INT)
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("android", Build.VERSION.RELEASE)
            .put("brandTip", brandTip(true))

    // Brand-specific hint for entries the plain system switches cannot cover.
    fun brandTip(tv: Boolean): String? {
        // Both fields are joined and tested by substring, and the first matching branch wins. For
        // example, manufacturer "Xiaomi" with brand "Redmi" gives "xiaomi redmi" and takes the
        // xiaomi branch. Short keys such as "lg" match wherever those letters appear in either
        // field.
        val s = "${Build.MANUFACTURER} ${Build.BRAND}".lowercase()
        // tv picks between the TV hint list and the phone hint list; a brand found in neither list
        // gives null.
        return if (tv) when {
            "tcl" in s -> "TCL 电视：设置 → 应用 → 题了个题 → 自启动，开启「允许自启动」"
            "hisense" in s || "vidaa" in s -> "海信电视：设置 → 应用管理 → 题了个题 → 权限 → 允许自启动"
            "skyworth" in s || "coocaa" in s -> "创维 / 酷开：设置 → 应用 → 题了个题 → 自启动权限，设为允许"
            "xiaomi" in s || "redmi" in s -> "小米 / Redmi 电视：设置 → 应用 → 应用管理 → 题了个题，允许自启动，省电策略设为「无限制」。新版系统没有「应用管理」入口时不用强求：本页「管控服务」「开机自启」正常即可，需要跳转时点下面的「打开系统设置」"
            "changhong" in s -> "长虹电视：设置 → 应用管理 → 题了个题 → 允许后台运行"
            "huawei" in s || "honor" in s -> "华为 / 荣耀智慧屏：设置 → 应用 → 应用启动管理 → 题了个题 → 手动管理，全部允许"
            "sony" in s -> "索尼电视：设置 → 应用 → 题了个题 → 电池 → 不受限制"
            "samsung" in s -> "三星电视：设置 → 应用 → 题了个题 → 电池 → 不受限制"
            "lg" in s -> "LG 电视：设置 → 常规 → 应用 → 题了个题 → 电池 → 不限制"
            "philips" in s -> "飞利浦电视：设置 → 应用 → 题了个题 → 自启动 / 后台运行，设为允许"
            "sharp" in s -> "夏普电视：设置 → 应用管理 → 题了个题 → 自启动，设为允许"
            "konka" in s -> "康佳电视：设置 → 应用 → 题了个题 → 自启动，设为允许"
            "letv" in s -> "乐视电视：设置 → 应用管理 → 题了个题 → 自启动，设为允许"
            else -> null
        } else when {
            "xiaomi" in s || "redmi" in s || "poco" in s -> "小米 / Redmi / POCO 手机：设置 → 应用设置 → 应用管理 → 题了个题 → 自启动；省电策略 → 无限制"
            "huawei" in s || "honor" in s -> "华为 / 荣耀手机：设置 → 应用 → 应用启动管理 → 题了个题 → 手动管理，全部允许"
            "oppo" in s || "realme" in s || "oneplus" in s -> "OPPO / realme / 一加：设置 → 应用 → 自启动管理 → 题了个题；电池 → 允许后台活动"
            "vivo" in s || "iqoo" in s -> "vivo / iQOO：设置 → 应用与权限 → 权限管理 → 自启动 → 题了个题"
            "samsung" in s -> "三星手机：设置 → 电池 → 后台使用限制 → 从不休眠的应用，加入题了个题"
            "meizu" in s -> "魅族手机：设置 → 应用管理 → 权限 → 后台管理 → 允许后台运行"
            else -> null
        }
    }
}
