package com.zalbetro.tv

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import org.json.JSONObject

/**
 * 电视上的家长后台：本机 LAN 服务的 /admin/ 页面。家长先用遥控器输入管理密码
 * （第一次使用时设置新密码），通过后才加载页面，并把会话令牌交给页面。
 */
class ParentActivity : Activity() {
    private lateinit var web: WebView
    private var verified = false
    private var loaded = false

    /** True until the parent has entered the password here; until then the panel acts like the child's page. */
    val requiresParentVerification: Boolean get() = !verified

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // Lets the page's confirm/prompt dialogs show.
            webChromeClient = WebChromeClient()
            addJavascriptInterface(DeviceBridge(this@ParentActivity, true, this), "SOTV")
        }
        setContentView(web)
        // A parent who has just entered the password (here or on the lock page) is not asked again.
        if (AdminAuth.recentlyVerified()) enter(AdminAuth.issueSession(false, this))
        else if (AdminAuth.configured(this)) askPassword()
        else newPassword("第一次使用：请设置家长管理密码（6–64 位）") { finish() }
    }

    /** Asks for the current and the new password on the remote; the page gets the new session. */
    fun changePassword() {
        if (!verified) return
        ask("输入当前的管理密码") { current ->
            if (current == null) return@ask
            if (!AdminAuth.verify(this, current)) toast("当前密码不正确，连续错误 5 次后需等待一分钟")
            else newPassword("输入新的管理密码（6–64 位）") {}
        }
    }

    private fun askPassword(): Unit = ask("输入家长管理密码，进入家长后台") { value ->
        if (value == null) return@ask finish()
        val token = AdminAuth.login(this, value)
        if (token == null) {
            toast("管理密码错误，连续错误 5 次后需等待一分钟")
            askPassword()
        } else enter(token)
    }

    private fun newPassword(prompt: String, cancelled: () -> Unit): Unit = ask(prompt) { value ->
        if (value == null) return@ask cancelled()
        ask("再输入一次新密码确认") { again ->
            when {
                again == null -> cancelled()
                again != value -> { toast("两次输入的密码不一致"); newPassword(prompt, cancelled) }
                else -> try {
                    AdminAuth.setPassword(this, value)
                    Diag.info("Auth", "家长在电视上设置了管理密码")
                    toast("管理密码已保存")
                    enter(AdminAuth.issueSession(false, this))
                } catch (e: IllegalArgumentException) {
                    toast(e.message ?: "密码格式不正确")
                    newPassword(prompt, cancelled)
                }
            }
        }
    }

    private fun enter(token: String) {
        AdminAuth.markVerified()
        verified = true
        if (!loaded) {
            loaded = true
            val port = DeviceRuntime.server?.boundPort ?: 8099
            // The page reads the session from the fragment, which never reaches the server.
            web.loadUrl("http://127.0.0.1:$port/admin/#token=$token")
        } else {
            web.evaluateJavascript("window.SOTV_SET_TOKEN&&SOTV_SET_TOKEN(${JSONObject.quote(token)})", null)
        }
    }

    private fun ask(prompt: String, then: (String?) -> Unit) =
        AnswerInput.open(this, web, TvTextInputActivity::class.java, { then(it?.optString("text")) }) {
            putExtra("passwordMode", true)
            putExtra("prompt", prompt)
        }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_LONG).show()

    override fun onDestroy() {
        web.destroy()
        super.onDestroy()
    }
}
