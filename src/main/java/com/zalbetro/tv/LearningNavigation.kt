/*
 * Decides whether navigation away from guarded screens is blocked, and shows a notice when it is.
 * start stores the engine and runs a background loop that calls engine.status() about once a
 * second. The exit check reads the engine's exitSnapshot and permits exit only while that snapshot
 * allows it and is at most two seconds old. Blocked notices are coalesced through an atomic flag,
 * run on the main thread, and go to the first surface that accepts them before falling back to a
 * toast.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import android.widget.Toast
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

object LearningNavigation {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Set while a notice is queued; calls made before the posted block runs are dropped, so a
     * burst of blocked attempts shows one notice.
     */
    private val noticePending = AtomicBoolean(false)

    /**
     * Written by start and read from the worker and main threads.
     */
    @Volatile
    private var engine: LearningEngine? = null
    private var worker: Handler? = null
    private var notice: Toast? = null

    fun notifyBlocked(context: Context) {
        if (!noticePending.compareAndSet(false, true)) return
        val application = context.applicationContext
        main.post {
            noticePending.set(false)
            // Rechecked on the main thread because the state may have changed since the request
            // was made.
            if (!shouldBlockHome()) return@post
            notice?.cancel()
            // The surfaces are tried in order; the first one that reports true has shown the
            // message, and the toast is skipped.
            if (WatchAccessibilityService.showNavigationBlocked() ||
                GateService.showNavigationBlocked()) return@post
            val active = Foreground.resumedActivity() as? MainActivity
            if (active?.showNavigationBlocked() == true) return@post
            val toast = Toast.makeText(
                application,
                R.string.navigation_unavailable,
                Toast.LENGTH_SHORT
            )
            toast.show()
            // Kept so that the next notice cancels this one instead of stacking on top of it.
            notice = toast
        }
    }

    fun showBlockedNotice(web: WebView?): Boolean {
        // Only an attached, visible page can show the message; returning false lets the caller
        // fall back to another surface.
        if (web == null || !web.isAttachedToWindow || !web.isShown) return false
        // quote turns the text into an escaped JavaScript string literal. The script calls the
        // page hook only when the page defines it.
        val message = JSONObject.quote(web.context.getString(R.string.navigation_unavailable))
        return try {
            web.evaluateJavascript(
                "window.SOTV_NAVIGATION_BLOCKED&&" +
                    "window.SOTV_NAVIGATION_BLOCKED($message)",
                null
            )
            true
        } catch (_: RuntimeException) {
            false
        }
    }

    fun start(value: LearningEngine) {
        engine = value
        // The thread is created once and reused. Later calls only swap the engine and restart the
        // loop, and removeCallbacks prevents two loops from running at once.
        if (worker == null) {
            val thread = HandlerThread("LearningNavigation").also { it.start() }
            worker = Handler(thread.looper)
        }
        worker?.removeCallbacks(refresh)
        worker?.post(refresh)
    }

    val snapshot: LearningExitSnapshot?
        get() = engine?.exitSnapshot

    fun policyAllowsExit(now: Long = SystemClock.elapsedRealtime()): Boolean =
        allows(snapshot, now)

    // Exit is allowed only while a recently published snapshot permits it.
    internal fun allows(current: LearningExitSnapshot?, now: Long): Boolean {
        if (current == null || !current.canExit) return false
        val age = now - current.publishedAt
        // now defaults to elapsedRealtime, so publishedAt must use the same clock. For example,
        // with publishedAt 10_000, a now of 11_500 gives an age of 1_500 and is allowed, while
        // 12_001 is denied. A negative age, with publishedAt ahead of now, is also denied.
        return age in 0..ALLOW_LEASE_MS
    }

    fun shouldBlockHome(): Boolean {
        val active: Activity? = Foreground.resumedActivity()
        // True when the screen in front is one that must keep the child in place until exit is
        // permitted.
        val parentVerification = when (active) {
            is MainActivity -> true
            is ParentActivity -> active.requiresParentVerification
            // No resumed activity: a gate overlay on screen still counts.
            null -> GateService.presentedOverlay() || WatchAccessibilityService.presentedGate()
            else -> AnswerInput.owns(active)
        }
        return parentVerification && !policyAllowsExit()
    }

    private val refresh = object : Runnable {
        override fun run() {
            try {
                engine?.status()
            } catch (error: Exception) {
                Log.w("ZalbeTro", "Navigation state refresh failed", error)
            } finally {
                // Rescheduled in finally, so a throwing status call does not end the loop.
                worker?.postDelayed(this, REFRESH_MS)
            }
        }
    }

    private const val ALLOW_LEASE_MS = 2_000L
    private const val REFRESH_MS = 1_000L
}
