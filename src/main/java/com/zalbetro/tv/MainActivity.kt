package com.zalbetro.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient

/** 启动页：全屏显示本机 LAN 服务上的学生页（web/index.html），页面通过 SOTV 桥调用设备。 */
class MainActivity : Activity() {
    private lateinit var web: WebView
    private var launchingOwn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = devicePage(this, connectionAllowed = true)
        setContentView(web)
        // 首次启动先去权限页（它写入 onboarded）。
        if (DeviceRuntime.store.get("onboarded").isEmpty()) startActivity(Intent(this, OnboardingActivity::class.java))
    }

    override fun onResume() {
        super.onResume()
        launchingOwn = false
        immersive(this)
        web.evaluateJavascript("window.SOTV_REFRESH&&SOTV_REFRESH()", null)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int, options: Bundle?) {
        // 本应用自己打开的页面不算“离开”。
        launchingOwn = true
        super.startActivityForResult(intent, requestCode, options)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && LearningNavigation.shouldBlockHome()) {
            LearningNavigation.notifyBlocked(this); return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        if (!launchingOwn && !AnswerInput.active && LearningNavigation.shouldBlockHome()) LearningNavigation.notifyBlocked(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // 作为电视桌面时，Home 键会再次送来 HOME intent。
        if (intent.hasCategory(Intent.CATEGORY_HOME) && LearningNavigation.shouldBlockHome()) LearningNavigation.notifyBlocked(this)
    }

    fun showNavigationBlocked(): Boolean = LearningNavigation.showBlockedNotice(web)

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }

    companion object {
        /** 学生页：开 JavaScript，挂上 DeviceBridge（名为 SOTV），加载 http://127.0.0.1:<端口>/。 */
        @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
        fun devicePage(activity: Activity, connectionAllowed: Boolean): WebView = WebView(activity).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false
            setBackgroundColor(TvUi.background(activity))
            webViewClient = WebViewClient()
            isFocusable = true
            addJavascriptInterface(DeviceBridge(activity, connectionAllowed, this), "SOTV")
            loadUrl("http://127.0.0.1:${DeviceRuntime.server?.boundPort ?: 8099}/")
            requestFocus()
        }

        @Suppress("DEPRECATION")
        fun immersive(activity: Activity) {
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }
    }
}
