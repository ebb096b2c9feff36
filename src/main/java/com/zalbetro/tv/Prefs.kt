package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/** Device-level preferences that are not part of a child's config. */
object Prefs {
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE)

    /** The name parents see; the device model until one is set. */
    fun deviceName(context: Context): String =
        prefs(context).getString("device_name", null)?.takeIf { it.isNotBlank() } ?: Build.MODEL.orEmpty()

    fun setDeviceName(context: Context, name: String) {
        prefs(context).edit().putString("device_name", name).commit()
    }

    fun buglyConsent(context: Context): Boolean = prefs(context).getBoolean("bugly_consent", false)

    fun setBuglyConsent(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("bugly_consent", value).commit()
    }

    fun crashUploadConsent(context: Context): Boolean = prefs(context).getBoolean("crash_upload_consent", false)

    fun setCrashUploadConsent(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean("crash_upload_consent", value).commit()
    }

    fun crashEndpointStored(context: Context): String = prefs(context).getString("crash_endpoint", "").orEmpty()

    fun setCrashEndpoint(context: Context, value: String) {
        prefs(context).edit().putString("crash_endpoint", value).commit()
    }

    fun crashToken(context: Context): String = prefs(context).getString("crash_token", "").orEmpty()

    fun setCrashToken(context: Context, value: String) {
        prefs(context).edit().putString("crash_token", value).commit()
    }
}
