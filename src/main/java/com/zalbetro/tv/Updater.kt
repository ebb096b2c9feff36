package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject

object Updater {
    class Info(val url: String)

    fun autoCheck(context: Context) {}
    fun status(context: Context): JSONObject = JSONObject()
    fun saveSettings(context: Context, input: JSONObject): JSONObject = JSONObject()
    fun startCheck(context: Context) {}
    fun cachedInfo(context: Context): Info? = null
    fun newerThanCurrent(context: Context, info: Info?): Info? = null
    fun toJson(info: Info): JSONObject = JSONObject()
    fun currentVersion(context: Context): String = BuildConfig.VERSION_NAME
}
