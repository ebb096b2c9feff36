package com.zalbetro.tv

import android.accessibilityservice.AccessibilityService
import android.content.ComponentName
import android.content.Context
import android.provider.Settings
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

/** 无障碍监听：记录窗口切换给 Foreground 和 GateService；开启后可在其他应用上方显示闸门。 */
class WatchAccessibilityService : AccessibilityService() {
    private var gate: GateOverlay? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        // 无障碍悬浮层不需要悬浮窗权限。
        gate = GateOverlay(this, WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY)
        instance = this
        Diag.info("Gate", "accessibility watcher connected")
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) return
        val pkg = event.packageName?.toString() ?: return
        // 本应用的窗口（含自己的悬浮层）由 Activity 生命周期追踪。
        if (pkg == packageName) return
        Foreground.windowChanged(pkg)
        GateService.refreshSoon()
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        gate?.hide()
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @Volatile private var instance: WatchAccessibilityService? = null

        private fun live(): WatchAccessibilityService? =
            instance?.takeIf { it.application === DeviceRuntime.appContext }

        fun connected(): Boolean = live() != null

        /** 系统设置里已开启本服务。 */
        fun enabled(context: Context): Boolean {
            val names = Settings.Secure.getString(context.contentResolver,
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
            val me = ComponentName(context, WatchAccessibilityService::class.java)
            return names.split(':').any { ComponentName.unflattenFromString(it) == me }
        }

        internal fun showGate(reason: String): Boolean {
            val gate = live()?.gate ?: return false
            gate.show(reason)
            return gate.shown
        }

        internal fun hideGate() { live()?.gate?.hide() }

        fun showNavigationBlocked(): Boolean = live()?.gate?.notice() == true

        fun presentedGate(): Boolean = live()?.gate?.shown == true
    }
}
