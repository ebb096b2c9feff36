/*
 * Exposes device actions to a WebView page through JavaScript-callable methods, returning JSON
 * strings, plain strings or booleans. Methods that start activities or touch views post their work
 * with runOnUiThread or the WebView's post. The connectionAllowed flag gates LAN info, clipboard
 * copying, onboarding and password change. When web is null, input dialogs and speech notices are
 * skipped without error. Speech results flow back to the page through speechNotice, and the
 * companion holds settings and app-launch helpers that can be called without a bridge instance.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONObject

/**
 * 供页面通过 JavaScript 调用的设备桥。
 */
open class DeviceBridge(
    protected val activity: Activity,
    private val connectionAllowed: Boolean = false,
    private val web: WebView? = null
) {
    /**
     * The platform is reported as "android-tv" for every device, because isTv returns true
     * regardless of context.
     */
    @JavascriptInterface
    fun deviceInfo(): String = JSONObject()
        .put("platform", if (isTv(activity)) "android-tv" else "android")
        .put("model", Build.MODEL)
        .put("version", BuildConfig.VERSION_NAME)
        .put("night", TvUi.systemNight(activity))
        .toString()

    /** 只在允许连接时返回局域网连接信息，否则返回空串。 */
    @JavascriptInterface
    fun lanInfo(): String {
        // An empty string, not null or an error, tells the page that connection details are
        // withheld.
        if (!connectionAllowed) return ""
        return DeviceRuntime.connection(activity).toString()
    }

    /** 打开家长后台。 */
    @JavascriptInterface
    fun openParent() {
        // Starting the activity is posted to the UI thread rather than done directly on the thread
        // that called the bridge.
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, ParentActivity::class.java))
        }
    }

    /** 学生在锁定页输入家长密码后，临时解锁 30 分钟。 */
    @JavascriptInterface
    fun askParentPassword() {
        activity.runOnUiThread {
            // The config is read when the posted block runs, so a change made before then still
            // takes effect.
            if (!quizUnlockAllowed()) return@runOnUiThread
            web?.let { InputSupport.openPassword(activity, it, "输入家长密码，验证后可临时解锁 $QUIZ_UNLOCK_MINUTES 分钟") }
        }
    }

    /**
     * Steps run in order: config check, password check, verified mark, remote unlock, then gate
     * refresh. For example, a missing allowQuizUnlock key returns {"ok":false,"error":"disabled"},
     * a bad password returns "wrong", and an exception from any later step returns "failed".
     */
    @JavascriptInterface
    fun quizUnlock(value: String): String {
        if (!quizUnlockAllowed()) return JSONObject().put("ok", false).put("error", "disabled").toString()
        if (!AdminAuth.verify(activity, value)) {
            return JSONObject().put("ok", false).put("error", "wrong").toString()
        }
        return try {
            // The verified mark is set before the unlock request, so it stays set even if a later
            // step throws.
            AdminAuth.markVerified()
            val status = DeviceRuntime.learning.remote("unlock", QUIZ_UNLOCK_MINUTES, "quiz")
            Diag.info("Auth", "家长在锁定页临时解锁 $QUIZ_UNLOCK_MINUTES 分钟")
            // Gates are hidden at once, and refreshNow then re-evaluates them against the new
            // status.
            GateService.hideGates()
            GateService.refreshNow()
            JSONObject().put("ok", true).put("status", status).toString()
        } catch (e: Exception) {
            Diag.warn("Auth", "quiz unlock failed: ${e.message}")
            JSONObject().put("ok", false).put("error", "failed").toString()
        }
    }

    /**
     * A missing key, or any exception while reading the config, yields false, so unlock stays off
     * by default.
     */
    private fun quizUnlockAllowed(): Boolean =
        runCatching { DeviceRuntime.store.config().optBoolean("allowQuizUnlock", false) }.getOrDefault(false)

    /**
     * Always returns true once LearningNavigation has been notified.
     */
    @JavascriptInterface
    fun navigationBlocked(): Boolean {
        LearningNavigation.notifyBlocked(activity)
        return true
    }

    /** 学习状态允许退出时，隐藏闸门并离开当前页面。 */
    @JavascriptInterface
    fun exitToLauncher() {
        // This check runs on the calling thread before anything is posted. A missing canExit field
        // counts as false, so nothing happens.
        if (!DeviceRuntime.learning.status().optBoolean("canExit")) return
        activity.runOnUiThread {
            GateService.hideGates()
            // A GateActivity is closed, while any other activity sends its whole task to the back.
            if (activity is GateActivity) activity.finish() else activity.moveTaskToBack(true)
        }
    }

    /**
     * 隐藏学习闸门，把当前任务退到后台；若记住的前台应用既不是本应用
     * 也不是桌面，稍后仍未回到它时再启动它。
     */
    @JavascriptInterface
    fun resumePrevious() {
        activity.runOnUiThread {
            GateService.hideGates()
            // The app to restore is looked up after the gates have been hidden.
            val previous = GateService.rememberedActive()
            if (activity is GateActivity) activity.finish() else activity.moveTaskToBack(true)
            // No relaunch is scheduled when nothing was remembered, or when the remembered app is
            // this package or a launcher.
            if (previous != null && previous != activity.packageName && !Foreground.isLauncher(previous)) {
                // The 700 ms delay gives the system time to bring the previous app forward by
                // itself. If the window is null, nothing is scheduled.
                activity.window?.decorView?.postDelayed({
                    // A failure to read the foreground app counts as null, which leads to a
                    // relaunch.
                    val current = try { Foreground.current(activity) } catch (_: Exception) { null }
                    if (current == null || current == activity.packageName || Foreground.isLauncher(current)) {
                        launchPackage(previous)
                    }
                }, 700)
            }
        }
    }

    private fun launchPackage(pkg: String): Boolean = Companion.launchPackage(activity, pkg)

    /** 回到题目主页；从家长后台进入时关闭家长后台。 */
    @JavascriptInterface
    fun backToQuiz() {
        activity.runOnUiThread {
            // CLEAR_TOP brings an existing MainActivity forward and removes the activities above
            // it.
            activity.startActivity(
                Intent(activity, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            )
            if (activity is ParentActivity) activity.finish()
        }
    }

    /** 缓存中有比当前更新的版本时返回其信息，否则返回空串。 */
    @JavascriptInterface
    fun updateInfo(): String {
        // Returns an empty string when the cached info is missing or is not newer than the
        // installed version.
        val info = Updater.newerThanCurrent(activity, Updater.cachedInfo(activity))
        return if (info == null) "" else Updater.toJson(info)
            .put("current", Updater.currentVersion(activity)).toString()
    }

    /** 打开更新页；地址与缓存的新版本一致时沿用缓存信息。 */
    @JavascriptInterface
    fun installUpdate(url: String, latest: String, notes: String) {
        // Cached update info is used only when its url matches the requested one. Otherwise the
        // payload is built from the page's arguments.
        val payload = Updater.newerThanCurrent(activity, Updater.cachedInfo(activity))
            ?.takeIf { it.url == url }?.let(Updater::toJson)
            ?: JSONObject().put("latest", latest).put("notes", notes).put("url", url)
        // The current version always comes from BuildConfig, overriding any value already in the
        // payload.
        payload.put("current", BuildConfig.VERSION_NAME)
        activity.runOnUiThread {
            activity.startActivity(
                Intent(activity, UpdateActivity::class.java)
                    .putExtra("payload", payload.toString())
            )
        }
    }

    @JavascriptInterface
    fun answerInput(voice: Boolean) {
        activity.runOnUiThread {
            // Dialogs write their result back into this WebView, so they open only when one was
            // given.
            web?.let { InputSupport.open(activity, it, voice) }
        }
    }

    @JavascriptInterface
    fun answerText(draft: String, prompt: String) {
        activity.runOnUiThread {
            web?.let { InputSupport.openText(activity, it, draft, prompt) }
        }
    }

    @JavascriptInterface
    fun answerVoice(draft: String, prompt: String, language: String) {
        activity.runOnUiThread {
            web?.let { InputSupport.openVoice(activity, it, draft, prompt, SpeechReader.recognitionLanguage(language)) }
        }
    }

    /** 返回朗读状态。 */
    @JavascriptInterface
    fun speechStatus(): String = SpeechReader.status().toString()

    /**
     * speechNotice is handed to SpeechReader as a callback and may run off the UI thread, so it
     * posts to the WebView.
     */
    internal fun speechNotice(payload: JSONObject) {
        val target = web ?: return
        target.post {
            // The payload is inserted as a JSON literal. The guard calls the function only if the
            // page defined it, and runCatching swallows any evaluation error.
            runCatching { target.evaluateJavascript("window.SOTV_SPEECH_NOTICE&&SOTV_SPEECH_NOTICE($payload)", null) }
        }
    }

    @JavascriptInterface
    fun apiToken(): String = AdminAuth.deviceToken

    @JavascriptInterface
    fun copyText(value: String): Boolean {
        // Returns false when connection is not allowed, when no clipboard service exists, or when
        // setting the clip throws.
        if (!connectionAllowed) return false
        return try {
            val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
                ?: return false
            clipboard.setPrimaryClip(ClipData.newPlainText("题了个题", value))
            true
        } catch (error: Exception) {
            Diag.warn("UI", "copyText failed: ${error.message}")
            false
        }
    }

    /** 打开视频课程。 */
    @JavascriptInterface
    fun watchLesson() {
        activity.runOnUiThread {
            VideoLessons.open(activity)
        }
    }

    @JavascriptInterface
    fun openPermissions() {
        if (!connectionAllowed) return
        activity.runOnUiThread {
            activity.startActivity(Intent(activity, OnboardingActivity::class.java))
        }
    }

    /** 在家长后台中发起改密。 */
    @JavascriptInterface
    fun changePassword() {
        if (!connectionAllowed) return
        activity.runOnUiThread {
            (activity as? ParentActivity)?.changePassword()
        }
    }

    /** 朗读文本。 */
    @JavascriptInterface
    fun readAloud(text: String) =
        SpeechReader.read(activity, text, "", ::speechNotice)

    /** 按指定语言朗读文本。 */
    @JavascriptInterface
    fun readInLanguage(text: String, language: String) =
        SpeechReader.read(activity, text, language, ::speechNotice)

    @JavascriptInterface
    fun stopReading() = SpeechReader.stop()

    /** 播放指定地址的音频。 */
    @JavascriptInterface
    fun playAudio(url: String) =
        SpeechReader.playAudio(activity, url, ::speechNotice)

    companion object {
        // Used both in the password prompt text and as the duration of the remote unlock.
        const val QUIZ_UNLOCK_MINUTES = 30

        fun isTv(context: Context): Boolean {
            // 所有设备都按电视处理。
            return true
        }

        // Tries general settings first, then this app's details page. The first intent that starts
        // without throwing returns true.
        fun openSystemSettings(context: Context): Boolean {
            // 提前标记为有意打开系统页面。
            runCatching { GateService.openingSystemPage(true) }
            listOf(
                Intent(Settings.ACTION_SETTINGS),
                Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:${context.packageName}")
                )
            ).forEach { intent ->
                try {
                    // NEW_TASK is required because the context may not be an Activity.
                    context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    Diag.info("UI", "opened system settings ${intent.action}")
                    // Because forEach is inline, this return exits openSystemSettings itself, not
                    // just the lambda.
                    return true
                } catch (_: Exception) {
                }
            }
            Diag.warn("UI", "no system settings activity on this device")
            return false
        }

        fun launchPackage(context: Context, pkg: String): Boolean {
            return try {
                // A package with no launch intent returns false without logging.
                val intent = context.packageManager.getLaunchIntentForPackage(pkg) ?: return false
                // RESET_TASK_IF_NEEDED brings the app's existing task forward in its launch state.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                context.startActivity(intent)
                Diag.info("UI", "resumed previous app $pkg")
                true
            } catch (error: Exception) {
                Diag.warn("UI", "resume $pkg failed: ${error.message}")
                false
            }
        }
    }

}
