/*
 * Runs a check once a second on a private handler thread, and whenever other code asks, that reads
 * the learning engine's status, the stored config and the foreground package, then covers that
 * package if shouldGate says so. Covering first tries the accessibility service's gate, then this
 * service's own window overlay (GateOverlay), and otherwise launches a gate activity, at most once
 * every two seconds. All check state lives in the companion, so start, refreshNow, refreshSoon and
 * hideGates work whether or not a service instance is alive. check is synchronized because the
 * tick thread, the refresh thread and callers of refreshNow can all enter it, and every view
 * change is sent to the main thread through ui.
 */
package com.zalbetro.tv

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject

/**
 * 管控服务：每秒（以及 refreshNow 时）读取学习引擎状态；电视锁定而前台是其他应用时，
 * 记住该应用并用锁定页（GateActivity）或悬浮层盖住它。
 */
class GateService : Service() {
    /**
     * Thread that owns the tick loop; it is started in onCreate and quit in onDestroy.
     */
    private var worker: HandlerThread? = null
    private var ticks: Handler? = null

    /**
     * Each run posts itself again after TICK_MS, so checks keep going until onDestroy removes the
     * pending callback. check catches its own exceptions, so a failed check does not break the
     * chain.
     */
    private val tick = object : Runnable {
        override fun run() {
            check(this@GateService)
            ticks?.postDelayed(this, TICK_MS)
        }
    }

    /**
     * The service is only ever started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // API 34 起 targetSdk 34 的前台服务必须声明 foregroundServiceType，而 Debian 的 aapt 只认
        // API 29 的属性，清单里写不了 specialUse；不带类型的 startForeground 会抛异常。所以在
        // API 34+ 上本服务只作为普通的已启动服务运行（可能被系统回收，由 Watchdog 的定时任务拉起）。
        if (Build.VERSION.SDK_INT < 34) {
            // If this throws, the failure is logged and the service carries on as a plain started
            // service with foreground left false, and diagnostics reports that.
            try {
                startForeground(NOTIFICATION_ID, notification())
                foreground = true
            } catch (e: Exception) {
                Diag.warn("Gate", "startForeground failed: ${e.message}")
            }
        }
        running = true
        worker = HandlerThread("GateService").also { it.start() }
        // The first check is posted at once, so a gate can appear without waiting a full second.
        ticks = Handler(worker!!.looper).also { it.post(tick) }
        Diag.info("Gate", "service started (foreground=$foreground)")
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed; the intent is never
     * read, so a null intent on restart does no harm.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        running = false
        foreground = false
        // The pending tick is removed before the thread quits, so the self-reposting chain stops.
        ticks?.removeCallbacks(tick)
        worker?.quitSafely()
        // The overlay owns views, so hiding goes through ui to run on the main thread. The field
        // is cleared at once so that a later show builds a fresh overlay.
        overlay?.let { o -> ui { o.hide() } }
        overlay = null
        Diag.info("Gate", "service stopped")
        super.onDestroy()
    }

    private fun notification(): Notification {
        // Channels exist only from API 26. Creating a channel that already exists does not add a
        // second one.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "学习管控", NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        return builder.setContentTitle(getString(R.string.app_name))
            .setContentText("学习管控运行中")
            .setSmallIcon(android.R.drawable.ic_lock_idle_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val TICK_MS = 1_000L
        private const val NOTIFICATION_ID = 47
        private const val CHANNEL = "gate"
        /**
         * Length of the window after openingSystemPage(true) during which the next system app to
         * reach the foreground is allowed.
         */
        private const val SYSTEM_PAGE_WINDOW_MS = 60_000L
        /**
         * Shortest gap between gate activity launches, so the one-second tick does not relaunch
         * the activity on every pass.
         */
        private const val RELAUNCH_MS = 2_000L
        /**
         * Known settings packages; isSettings also accepts any package that handles the system
         * settings intent.
         */
        private val SETTINGS_PACKAGES = setOf("com.android.settings", "com.android.tv.settings", "com.google.android.tv.settings")

        private val main = Handler(Looper.getMainLooper())
        /**
         * Created lazily by refreshSoon and kept for the life of the process.
         */
        private var refresher: Handler? = null

        @Volatile var running = false
            private set
        @Volatile private var foreground = false
        @Volatile private var lastCheck = 0L
        @Volatile private var lastPackage: String? = null
        @Volatile private var lastState = ""
        /**
         * The last package that was covered. Hiding the gates does not clear it; only start clears
         * it, and only for a new application context.
         */
        @Volatile private var remembered: String? = null
        /**
         * Time of the last gate activity launch. hideGates sets it back to zero so the next show
         * can launch at once.
         */
        @Volatile private var activityShownAt = 0L
        // openingSystemPage(true) 之后放行下一个系统页面，直到别的应用到前台。
        @Volatile private var systemPageUntil = 0L
        /**
         * The one system package currently allowed through; it is set by shouldGate and cleared as
         * soon as any other package comes to the front.
         */
        @Volatile private var systemPage: String? = null
        /**
         * Created on first use in show and reused afterwards, so there is at most one overlay
         * window.
         */
        private var overlay: GateOverlay? = null
        private var startedFor: Context? = null

        fun start(context: Context) {
            val app = context.applicationContext
            // The check is by identity: the same application context keeps all remembered state
            // across repeated calls.
            if (startedFor !== app) {
                // 新进程（或测试里新的 Application）：丢掉上一个的状态。
                startedFor = app
                overlay = null
                remembered = null
                activityShownAt = 0L
                openingSystemPage(false)
            }
            // The watchdog is told and scheduled before the service is started, so it stays in
            // place even if the start below throws.
            Watchdog.noteStart(app)
            Watchdog.schedule(app)
            val intent = Intent(app, GateService::class.java)
            try {
                // A foreground start is used only on API 26–33, which matches onCreate calling
                // startForeground only below 34; every other level uses a plain start.
                if (Build.VERSION.SDK_INT in 26..33) app.startForegroundService(intent) else app.startService(intent)
            } catch (e: Exception) {
                // 后台启动受限（API 26+）：交给 Watchdog 稍后再试。
                Diag.warn("Gate", "start failed: ${e.message}")
            }
        }

        /** 立即按当前状态检查一次（状态或设置变化后由调用方触发）。 */
        fun refreshNow() {
            // Runs on the caller's thread. Because check is synchronized, it waits for any check
            // already in progress.
            check(DeviceRuntime.appContext)
        }

        /** 在后台线程检查一次（无障碍窗口变化时）。 */
        internal fun refreshSoon() {
            // One handler thread is created lazily and reused, so checks triggered by window
            // events never run on the caller's thread.
            val handler = refresher ?: Handler(HandlerThread("GateRefresh").also { it.start() }.looper).also { refresher = it }
            handler.post { check(DeviceRuntime.appContext) }
        }

        fun hideGates() {
            // Only the two window gates are hidden here; the gate activity is left alone. The
            // throttle is reset right away, not on the main thread.
            ui {
                overlay?.hide()
                WatchAccessibilityService.hideGate()
            }
            activityShownAt = 0L
        }

        fun rememberedActive(): String? = remembered

        fun openingSystemPage(value: Boolean) {
            // true opens a 60 s window from now, and false closes it. Both forget any system page
            // already allowed, so a new page has to be picked up again.
            systemPageUntil = if (value) System.currentTimeMillis() + SYSTEM_PAGE_WINDOW_MS else 0L
            systemPage = null
        }

        /**
         * true only when the overlay exists and is showing; the notice text itself is set later,
         * on the main thread.
         */
        fun showNavigationBlocked(): Boolean = overlay?.notice() == true

        fun presentedOverlay(): Boolean = overlay?.shown == true

        /**
         * A snapshot for troubleshooting. The last* fields show the most recent check that got
         * past reading status, config and package.
         */
        fun diagnostics(context: Context): JSONObject = JSONObject()
            .put("running", running)
            .put("foreground", foreground)
            .put("lastCheck", lastCheck)
            .put("lastPackage", lastPackage ?: "")
            .put("state", lastState)
            .put("remembered", remembered ?: "")
            .put("gateShown", presentedOverlay() || WatchAccessibilityService.presentedGate() ||
                Foreground.resumedActivity() is GateActivity)
            .put("overlayPermission", canOverlay(context))
            .put("usageAccess", Foreground.usageAccess(context))
            .put("accessibility", WatchAccessibilityService.enabled(context))
            .put("accessibilityConnected", WatchAccessibilityService.connected())

        @Synchronized
        private fun check(context: Context) {
            try {
                // Status, config and the foreground package are all read before anything is
                // recorded, so if any read throws, the previous check's values stay as they were.
                val status = DeviceRuntime.learning.status()
                val config = DeviceRuntime.store.config()
                val pkg = Foreground.current(context)
                lastCheck = System.currentTimeMillis()
                lastPackage = pkg
                lastState = status.optString("state")
                // A null package, meaning the foreground is unknown, takes the hide branch and
                // never shows a gate.
                if (pkg != null && shouldGate(context, status, config, pkg)) {
                    remembered = pkg
                    show(context, config, status)
                } else if (presentedOverlay() || WatchAccessibilityService.presentedGate()) {
                    hideGates()
                }
            } catch (e: Exception) {
                Diag.warn("Gate", "check failed: ${e.message}")
            }
        }

        private fun shouldGate(context: Context, status: JSONObject, config: JSONObject, pkg: String): Boolean {
            // 有意打开的系统页：放行到前台的第一个系统应用，直到别的应用（含本应用）到前台。
            if (systemPage != null && pkg != systemPage) systemPage = null
            if (pkg == context.packageName) return false
            // Only the first system app seen inside the window is taken, and the window closes at
            // once. Example: openingSystemPage(true) at 0 s and settings in front at 3 s, so
            // settings is allowed. If a system launcher then comes to the front, it clears
            // systemPage and is not allowed, because systemPageUntil is now 0.
            if (systemPage == null && systemPageUntil > System.currentTimeMillis() && isSystemApp(context, pkg)) {
                systemPage = pkg
                systemPageUntil = 0L
            }
            if (pkg == systemPage) return false
            val whitelist = config.optJSONArray("watchWhitelist")
            // Entries must match the package name exactly.
            if (whitelist != null && (0 until whitelist.length()).any { whitelist.optString(it) == pkg }) return false
            // 锁定时桌面也算其他应用；空闲时段（free）引擎不报 locked，桌面和其他应用都不拦。
            if (status.optBoolean("locked")) return true
            // When not locked, only settings apps are covered, and only while controlled with
            // blockSettingsDuringControl left at its default of true.
            return status.optBoolean("controlled") && config.optBoolean("blockSettingsDuringControl", true) &&
                isSettings(context, pkg)
        }

        private fun show(context: Context, config: JSONObject, status: JSONObject, viaAccessibility: Boolean = true) {
            val app = context.applicationContext
            val reason = status.optString("reason")
            // forceFullscreenGate skips both window gates and goes straight to the activity.
            if (!config.optBoolean("forceFullscreenGate")) {
                // 优先用无障碍服务的悬浮层（无需悬浮窗权限），其次是本服务的悬浮窗；
                // 无障碍悬浮层没显示出来时（如 API 21 没有这种窗口）也改用后两者。
                if (viaAccessibility && WatchAccessibilityService.connected()) {
                    // If the accessibility gate does not appear, show runs again without it. That
                    // call is already on the main thread, so the ui inside it runs inline and
                    // reaches the overlay or the activity.
                    ui { if (!WatchAccessibilityService.showGate(reason)) show(app, config, status, viaAccessibility = false) }
                    return
                }
                if (canOverlay(app)) {
                    // The reason is updated each time; an overlay that is already shown only has
                    // its text changed.
                    ui { (overlay ?: GateOverlay(app, overlayType()).also { overlay = it }).show(reason) }
                    return
                }
            }
            val now = System.currentTimeMillis()
            // Example: a launch at t=1000 means a check at t=2000 is skipped (gap 1000 < 2000),
            // and a check at t=3000 relaunches (gap 2000 is not < 2000).
            if (now - activityShownAt < RELAUNCH_MS) return
            activityShownAt = now
            try {
                // Locked opens the lock page and unlocked opens the main page, following gatePage.
                app.startActivity(gatePage(app, status.optBoolean("locked")))
                Diag.info("Gate", "gate over ${remembered}")
            } catch (e: Exception) {
                Diag.warn("Gate", "gate activity failed: ${e.message}")
            }
        }

        /** 锁定时是锁定页；仅因管控拦设置时（未锁定，锁定页会自行关闭）是学习主页。 */
        internal fun gatePage(context: Context, locked: Boolean): Intent =
            Intent(context, if (locked) GateActivity::class.java else MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)

        /**
         * TYPE_APPLICATION_OVERLAY is required for overlay windows from API 26; older levels use
         * TYPE_PHONE.
         */
        private fun overlayType(): Int =
            if (Build.VERSION.SDK_INT >= 26) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

        /**
         * Below API 23 the overlay permission is granted at install, so no runtime check is
         * needed.
         */
        fun canOverlay(context: Context): Boolean =
            Build.VERSION.SDK_INT < 23 || Settings.canDrawOverlays(context)

        /**
         * If the package query throws, the package is treated as not being a settings app.
         */
        private fun isSettings(context: Context, pkg: String): Boolean = pkg in SETTINGS_PACKAGES || try {
            context.packageManager.queryIntentActivities(Intent(Settings.ACTION_SETTINGS), 0)
                .any { it.activityInfo?.packageName == pkg }
        } catch (_: Exception) { false }

        /**
         * An unknown package makes getApplicationInfo throw, and that counts as not being a system
         * app.
         */
        private fun isSystemApp(context: Context, pkg: String): Boolean = isSettings(context, pkg) || try {
            context.packageManager.getApplicationInfo(pkg, 0).flags and ApplicationInfo.FLAG_SYSTEM != 0
        } catch (_: Exception) { false }

        /**
         * Runs inline when already on the main thread, so nested ui calls keep their order instead
         * of being posted one behind another.
         */
        internal fun ui(block: () -> Unit) {
            if (Looper.myLooper() == Looper.getMainLooper()) block() else main.post(block)
        }
    }
}

/** 盖住其他应用的悬浮层：原因、「去学习」按钮（打开锁定页）和导航提示。 */
internal class GateOverlay(private val context: Context, private val type: Int) {
    /**
     * Non-null only after addView succeeded, so shown means the window is really attached.
     */
    private var root: View? = null
    private var reasonView: TextView? = null
    private var noticeView: TextView? = null
    val shown: Boolean get() = root != null

    private val windowManager get() = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    fun show(reason: String) {
        // When already shown, only the reason changes; a blank reason falls back to the default
        // line.
        root?.let { reasonView?.text = reason.ifBlank { "先完成学习再看电视吧" }; return }
        val column = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
        }
        // Each text view is added to the column as it is made. The children are therefore title 0,
        // reason 1, button 2 and notice 3, which is why getChildAt(2) below is the button.
        fun text(size: Float) = TextView(context).apply {
            setTextColor(Color.WHITE); textSize = size; gravity = Gravity.CENTER
        }.also { column.addView(it) }
        text(34f).text = "该学习啦"
        reasonView = text(20f).apply { text = reason.ifBlank { "先完成学习再看电视吧" } }
        column.addView(Button(context).apply {
            text = "去学习"
            setOnClickListener {
                // If the status lookup fails, it counts as locked, so the button opens the lock
                // page.
                val locked = runCatching { DeviceRuntime.learning.status().optBoolean("locked") }.getOrDefault(true)
                context.startActivity(GateService.gatePage(context, locked))
            }
        })
        noticeView = text(18f).apply { visibility = View.GONE }
        val frame = object : FrameLayout(context) {
            // Both the down and up events of the back key are consumed; the notice is shown only
            // on up, once per press.
            override fun dispatchKeyEvent(event: KeyEvent): Boolean {
                // 返回键不放行，只提示。
                if (event.keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_UP) notice()
                    return true
                }
                return super.dispatchKeyEvent(event)
            }
        }
        frame.setBackgroundColor(0xF0101820.toInt())
        frame.addView(column, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        // Without FLAG_NOT_FOCUSABLE the window takes key focus. That is what lets the frame
        // receive the back key and the button take focus.
        val params = WindowManager.LayoutParams(MATCH_PARENT, MATCH_PARENT, type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_FULLSCREEN,
            PixelFormat.TRANSLUCENT)
        try {
            windowManager.addView(frame, params)
            root = frame
            // Focus goes to the button, so the remote's centre key presses it.
            column.getChildAt(2).requestFocus()
        } catch (e: Exception) {
            Diag.warn("Gate", "overlay failed: ${e.message}")
        }
    }

    fun hide() {
        // A failed removal is ignored; root is cleared either way, so shown turns false.
        root?.let { runCatching { windowManager.removeView(it) } }
        root = null
    }

    fun notice(): Boolean {
        val view = noticeView ?: return false
        // No notice while the overlay is not attached, which leaves showNavigationBlocked false.
        if (root == null) return false
        GateService.ui {
            view.text = context.getString(R.string.navigation_unavailable)
            view.visibility = View.VISIBLE
        }
        return true
    }
}
