package com.zalbetro.tv

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.provider.Settings
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

@RunWith(RobolectricTestRunner::class)
class GateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private var clock = 0L

    @Before
    fun overlayAllowed() = ShadowSettings.setCanDrawOverlays(true)

    /** Another package comes to the front, as UsageStatsManager reports it. */
    private fun front(pkg: String) {
        val usage = app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        clock = maxOf(clock + 1, System.currentTimeMillis() - 500)
        shadowOf(usage).addEvent(pkg, clock, UsageEvents.Event.MOVE_TO_FOREGROUND)
    }

    private fun gated(): Boolean {
        GateService.refreshNow()
        return GateService.presentedOverlay()
    }

    @Test
    fun lockedEngineGatesTheAppInFrontAndDeviceApiReportsIt() {
        assertTrue(DeviceRuntime.learning.status().getBoolean("locked"))
        front("com.example.video")
        assertTrue(gated())
        assertEquals("com.example.video", GateService.rememberedActive())
        val monitor = TestHttp.call("GET", "/api/device", headers = TestHttp.parent()).json.getJSONObject("monitor")
        assertTrue(monitor.getBoolean("gateShown"))
        assertEquals("com.example.video", monitor.getString("lastPackage"))
        // With forceFullscreenGate the lock page itself comes up.
        DeviceRuntime.learning.saveConfig(JSONObject().put("forceFullscreenGate", true))
        GateService.hideGates()
        GateService.refreshNow()
        assertEquals(GateActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
    }

    @Test
    fun whitelistedPackageIsNotGated() {
        DeviceRuntime.learning.saveConfig(JSONObject().put("watchWhitelist", JSONArray().put("com.example.class")))
        front("com.example.class")
        assertFalse(gated())
    }

    @Test
    fun bootReceiverAndJobStartTheService() {
        shadowOf(app).clearStartedServices()
        Watchdog.BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals(GateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        Robolectric.buildService(Watchdog.RestartJob::class.java).create().get().onStartJob(null)
        assertEquals(GateService::class.java.name, shadowOf(app).nextStartedService.component?.className)
        val report = Watchdog.report(app)
        assertTrue(report.getBoolean("bootReceiver"))
        assertTrue(report.getBoolean("job"))
        assertTrue(report.getLong("lastBoot") > 0 && report.getLong("lastRestart") > 0)
    }

    @Test
    fun permissionsPageListsEachPermissionWithItsState() {
        val page = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        fun row(key: String) = page.window.decorView.findViewWithTag<LinearLayout>(key)
        fun state(key: String) = (row(key).getChildAt(1) as TextView).text.toString()
        assertEquals("已开启", state("overlay"))
        ShadowSettings.setCanDrawOverlays(false)
        Robolectric.buildActivity(OnboardingActivity::class.java).setup().get().also { again ->
            assertEquals("未开启", (again.window.decorView.findViewWithTag<LinearLayout>("overlay").getChildAt(1) as TextView).text)
        }
        for (key in listOf("usage", "accessibility", "battery", "notifications")) assertTrue(state(key) in setOf("已开启", "未开启"))
        row("accessibility").getChildAt(2).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).nextStartedActivity.action)
        assertEquals("1", DeviceRuntime.store.get("onboarded"))
    }

    @Test
    fun homeScreenIsGatedWhileLockedAndUnlockingHidesTheGate() {
        val home = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.example.home"; name = "Home" } }
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home)
        assertTrue(Foreground.isLauncher("com.example.home"))
        front("com.example.home")
        assertTrue(gated())
        // A parent's unlock starts free time: the home screen (and every app) stays uncovered.
        DeviceRuntime.learning.remote("unlock", 30, "parent")
        assertFalse(gated())
    }

    @Test
    fun settingsAreGatedOnlyUnderControlAndOncePerOpening() {
        front("com.android.settings")
        DeviceRuntime.learning.remote("credit", 30, "parent")
        assertEquals("unlocked", DeviceRuntime.learning.status().getString("state"))
        assertTrue(gated())
        GateService.openingSystemPage(true)
        assertFalse(gated())
        front("com.example.video")
        assertFalse(gated())
        front("com.android.settings")
        assertTrue(gated())
        DeviceRuntime.learning.saveConfig(JSONObject().put("blockSettingsDuringControl", false))
        assertFalse(gated())
        DeviceRuntime.learning.saveConfig(JSONObject().put("blockSettingsDuringControl", true).put("supervisionEnabled", false))
        assertFalse(gated())
    }
}
