package com.zalbetro.tv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

object TtsProbe {
    fun installedEngines(context: Context): JSONArray = JSONArray()
    fun defaultEngine(context: Context): String = ""
    fun probe(context: Context, language: String): JSONObject = JSONObject()
    fun openInstallVoiceData(context: Context): Boolean = false
}
