package com.zalbetro.tv

import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.PowerManager
import android.os.Process
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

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
        ShadowSettings.setCanDrawOverlays(false)
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, WatchAccessibilityService::class.java).flattenToString())
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val page = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        fun row(key: String) = page.window.decorView.findViewWithTag<LinearLayout>(key)
        val set = mapOf("overlay" to "未开启", "usage" to "已开启", "accessibility" to "已开启", "battery" to "已开启", "notifications" to "未开启")
        for ((key, state) in set) assertEquals(key, state, (row(key).getChildAt(1) as TextView).text.toString())
        row("accessibility").getChildAt(2).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(page).nextStartedActivity.action)
        assertEquals("1", DeviceRuntime.store.get("onboarded"))
    }

    @Test
    @Config(shadows = [NoAccessibilityOverlay::class])
    fun gateFallsBackToTheOverlayWindowWhenTheAccessibilityOverlayShowsNothing() {
        val watcher = Robolectric.buildService(WatchAccessibilityService::class.java).create().get()
        WatchAccessibilityService::class.java.getDeclaredMethod("onServiceConnected").apply { isAccessible = true }.invoke(watcher)
        assertTrue(WatchAccessibilityService.connected())
        front("com.example.video")
        assertTrue(gated())
        assertFalse(WatchAccessibilityService.presentedGate())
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

/** A TV without the accessibility overlay window type (API 21): adding such a window fails. */
@Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
class NoAccessibilityOverlay : ShadowWindowManagerImpl() {
    @Implementation
    override fun addView(view: View, params: ViewGroup.LayoutParams) {
        if ((params as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY) throw WindowManager.BadTokenException()
        super.addView(view, params)
    }
}
