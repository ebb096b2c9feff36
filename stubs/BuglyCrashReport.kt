// Stand-in for the Bugly crash report SDK (com.tencent.bugly:crashreport), compiled from stubs/
// because the real SDK is an Android aar that this Maven build cannot put on its class path, and on
// the JVM its crash handler (which can call System.exit and is never removed) would outlive a test.
// It keeps the SDK's class and method names that BuglyInit calls, records whether reporting is on,
// and reports nothing. In an Android build, drop this file and depend on the real aar instead.
package com.tencent.bugly.crashreport

import android.content.Context
import android.util.Log

object CrashReport {
    @Volatile private var context: Context? = null
    @Volatile private var enabled = true

    class UserStrategy(val context: Context) {
        var appVersion: String = ""
            private set
        var appChannel: String = ""
            private set

        fun setAppVersion(version: String): UserStrategy = apply { appVersion = version }
        fun setAppChannel(channel: String): UserStrategy = apply { appChannel = channel }
    }

    @JvmStatic fun enableBugly(enable: Boolean) {
        enabled = enable
    }

    @JvmStatic fun initCrashReport(context: Context, strategy: UserStrategy) {
        if (!enabled) return
        this.context = context
        Log.i("CrashReport", "stand-in started: ${context.packageName} ${strategy.appVersion} ${strategy.appChannel}")
    }

    @JvmStatic fun closeBugly() {
        enabled = false
        context = null
        Log.i("CrashReport", "stand-in closed")
    }
}
