package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject

object Watchdog {
    fun report(context: Context): JSONObject = JSONObject()
}
