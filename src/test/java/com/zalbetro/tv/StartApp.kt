package com.zalbetro.tv

import android.app.Service
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The README's start command (`mvn test -Pstart`): the app's own start-up under Robolectric, which
 * stands in for the TV. MainActivity opens as from the launcher, the services the app starts are
 * created as the system would, and the main looper turns until `start.minutes` pass.
 * `-Dstart.password=…` sets the first parent password; `-Dholiday.source=…` the holiday data address.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        System.getProperty("start.password")?.takeIf { !AdminAuth.configured(app) }?.let { AdminAuth.setPassword(app, it) }
        System.getProperty("holiday.source")?.let { HolidayService.source = it }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val port = DeviceRuntime.server?.boundPort
        println("ZalbeTro is running. Device page and API: http://127.0.0.1:$port/  parent panel: http://127.0.0.1:$port/admin/")
        println("Device token (X-Device-Token, loopback only): ${AdminAuth.deviceToken}")
        val minutes = System.getProperty("start.minutes", "60").toLong()
        val end = System.currentTimeMillis() + minutes * 60_000
        val services = HashMap<String, ServiceController<out Service>>()
        while (System.currentTimeMillis() < end) {
            shadowOf(app).nextStartedService?.let { intent ->
                val name = intent.component!!.className
                @Suppress("UNCHECKED_CAST")
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create() }
                    .withIntent(intent).startCommand(0, services.size)
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }
}
