package com.zalbetro.tv

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

class WatchAccessibilityService : AccessibilityService() {
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    companion object {
        fun showNavigationBlocked(): Boolean = false
        fun presentedGate(): Boolean = false
    }
}
