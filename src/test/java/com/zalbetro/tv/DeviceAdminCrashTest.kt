package com.zalbetro.tv

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class DeviceAdminCrashTest {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun parent(method: String, path: String, body: String? = null) =
        TestHttp.call(method, path, body, TestHttp.parent()).also { assertEquals(it.body, 200, it.code) }

    /** The app's next start, as a new process runs it: a new Application over the same storage. */
    private fun nextStart() = ZalbetroApp().apply {
        ReflectionHelpers.callInstanceMethod<Unit>(this, "attach", ReflectionHelpers.ClassParameter.from(Context::class.java, app.baseContext))
    }.onCreate()

    @Test
    fun uninstallGuardGoesOnAndOffThroughTheDevicePolicy() {
        val dpm = app.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        val admin = ComponentName(app, UninstallGuard::class.java)
        parent("PUT", "/api/device/uninstall-guard")
        val ask = shadowOf(app).nextStartedActivity
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.action)
        assertEquals(admin, ask.extras!!.get(DevicePolicyManager.EXTRA_DEVICE_ADMIN))
        shadowOf(dpm).setActiveAdmin(admin) // the parent accepts
        assertTrue(parent("GET", "/api/device").json.getBoolean("uninstallProtected"))
        parent("DELETE", "/api/device/uninstall-guard")
        assertFalse(parent("GET", "/api/device").json.getBoolean("uninstallProtected"))

        // Provisioned as device owner, the guard blocks uninstalling, and turning it off unblocks.
        shadowOf(dpm).setDeviceOwner(admin)
        assertTrue(parent("PUT", "/api/device/uninstall-guard").json.getBoolean("uninstallProtected"))
        assertTrue(dpm.isUninstallBlocked(admin, app.packageName) && parent("GET", "/api/device").json.getBoolean("deviceOwner"))
        parent("DELETE", "/api/device/uninstall-guard")
        assertFalse(dpm.isUninstallBlocked(null, app.packageName))
    }

    @Test
    fun launcherIconHidesAndShows() {
        val alias = ComponentName(app, "com.zalbetro.tv.LauncherAlias")
        assertFalse(parent("GET", "/api/device").json.getBoolean("launcherHidden"))
        assertTrue(parent("PUT", "/api/device/launcher", """{"hidden":true}""").json.getBoolean("launcherHidden"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(alias))
        assertTrue(parent("GET", "/api/device").json.getBoolean("launcherHidden"))
        assertFalse(parent("PUT", "/api/device/launcher", """{"hidden":false}""").json.getBoolean("launcherHidden"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(alias))
    }

    @Test
    fun tvHomeTurnsOnAndOff() {
        assertFalse(parent("GET", "/api/device").json.getJSONObject("desktop").getBoolean("enabled"))
        val on = parent("PUT", "/api/device/desktop", """{"enabled":true}""").json
        assertTrue(on.getBoolean("enabled"))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            app.packageManager.getComponentEnabledSetting(ComponentName(app, "com.zalbetro.tv.HomeAlias")))
        parent("POST", "/api/device/desktop/choose")
        assertTrue(shadowOf(app).nextStartedActivity.hasCategory(android.content.Intent.CATEGORY_HOME))
        val off = parent("PUT", "/api/device/desktop", """{"enabled":false}""").json
        assertFalse(off.getBoolean("enabled") || off.getBoolean("isDefault"))
    }

    @Test
    fun crashSummaryUploadsOnTheNextStartAndAnHttpErrorKeepsItPending() {
        val received = LinkedBlockingQueue<Pair<String, ByteArray>>()
        val codes = ArrayDeque(listOf(500, 200))
        val endpoint = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/crash") { ex ->
                received.add(ex.requestHeaders.getFirst("Authorization") to ex.requestBody.readBytes())
                ex.sendResponseHeaders(codes.removeFirst(), -1)
                ex.close()
            }
            start()
        }
        try {
            parent("PUT", "/api/device/crash",
                """{"consent":true,"endpoint":"http://127.0.0.1:${endpoint.address.port}/crash","token":"t0k"}""")
            Thread({ throw IllegalStateException("boom") }, "worker-7").apply { start(); join() }
            assertTrue(parent("GET", "/api/device").json.getJSONObject("crashUpload").getBoolean("pending"))

            nextStart()
            assertNotNull(received.poll(10, TimeUnit.SECONDS))
            val deadline = System.currentTimeMillis() + 10_000
            while (!CrashDetector.hasPending(app) && System.currentTimeMillis() < deadline) Thread.sleep(50)
            assertTrue("HTTP 500 puts the summary back", CrashDetector.hasPending(app))

            nextStart()
            val (auth, zip) = received.poll(10, TimeUnit.SECONDS)!!
            assertEquals("Bearer t0k", auth)
            val entry = ZipInputStream(ByteArrayInputStream(zip)).use { z ->
                assertEquals("crash_summary.txt", z.nextEntry!!.name)
                z.readBytes().toString(Charsets.UTF_8)
            }
            assertTrue(entry, entry.contains("thread: worker-7") && entry.contains("IllegalStateException: boom") &&
                entry.contains("version: 0.5.0") && entry.contains("at "))
            Thread.sleep(300)
            assertFalse(CrashDetector.hasPending(app))
        } finally {
            endpoint.stop(0)
        }
    }

    @Test
    fun fullLogRotatesIntoTheFirstNumberedFile() {
        val dir = java.io.File(app.filesDir, "logs").apply { mkdirs() }
        java.io.File(dir, "sotv.log").writeText("old line\n" + "x".repeat(1_048_576))
        Diag.info("Test", "after rotation")
        assertTrue(java.io.File(dir, "sotv.log.1").readText().startsWith("old line"))
        assertTrue(parent("GET", "/api/logs?q=line").json.getJSONArray("lines").toString().contains("old line"))
    }

    @Test
    fun buglyStartsWithTheParentsConsentAndOnTheNextStartOnlyWhileConsented() {
        fun starts() = parent("GET", "/api/logs?q=crash%20report%20started").json.getJSONArray("lines").length()
        assertTrue(parent("PUT", "/api/device/bugly", """{"enabled":true}""").json.getBoolean("buglyConsent"))
        assertEquals(1, starts())
        assertFalse(parent("PUT", "/api/device/bugly", """{"enabled":false}""").json.getBoolean("buglyConsent"))
        nextStart()
        assertEquals(1, starts())
        // Consent that an earlier run stored: the next start starts Bugly.
        Prefs.setBuglyConsent(app, true)
        nextStart()
        assertEquals(2, starts())
        BuglyInit.revoke(app)
    }
}
