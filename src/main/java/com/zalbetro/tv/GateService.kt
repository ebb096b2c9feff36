package com.zalbetro.tv

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import org.json.JSONObject

class GateService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {}
        fun refreshNow() {}
        fun hideGates() {}
        fun rememberedActive(): String? = null
        fun openingSystemPage(value: Boolean) {}
        fun showNavigationBlocked(): Boolean = false
        fun presentedOverlay(): Boolean = false
        fun diagnostics(context: Context): JSONObject = JSONObject()
    }
}
