package com.zalbetro.tv

import android.app.Application

/** The app's start: sets up DeviceRuntime (store, engine, LAN server, gate). */
class ZalbetroApp : Application() {
    override fun onCreate() {
        super.onCreate()
        DeviceRuntime.start(this)
    }
}
