package com.zalbetro.tv

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command (`mvn test -Pstart`): runs the app under Robolectric, which stands in
 * for the TV. The Application's own start-up sets up DeviceRuntime and the LAN server; MainActivity
 * is launched as the launcher would, and the main looper keeps turning until `start.minutes` pass.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val port = DeviceRuntime.server?.boundPort
        println("ZalbeTro is running. Device page and API: http://127.0.0.1:$port/  parent panel: http://127.0.0.1:$port/admin/")
        println("Device token (X-Device-Token, loopback only): ${AdminAuth.deviceToken}")
        val minutes = System.getProperty("start.minutes", "60").toLong()
        val end = System.currentTimeMillis() + minutes * 60_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
