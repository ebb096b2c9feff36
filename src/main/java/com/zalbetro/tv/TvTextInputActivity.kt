/*
 * Shows a TV text-entry screen for one request and hands the result to AnswerInput.complete at
 * most once per instance. The launching intent supplies the requestId, prompt, draft and the
 * password and voice flags. Text comes from the remote's keyboard, from a cloud
 * VoiceCapture.Session when SpeechReader returns a key, or from the system speech recognizer. The
 * voice path runs voice(), then a microphone permission request (code 9), then a recording
 * session, and falls back to systemVoice(), whose result comes back on code 7. finishWith and
 * onDestroy share the delivered flag, so whichever runs first sends the only completion.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognizerIntent
import android.text.InputType
import android.view.Gravity
import android.view.KeyEvent
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.json.JSONObject

class TvTextInputActivity : Activity() {
    /**
     * Set only by finishWith; onDestroy checks it so a screen already answered through OK, Done or
     * Cancel does not complete the request a second time.
     */
    private var delivered = false
    private var cancelled = false
    /**
     * Holds the cloud recording session only after start() succeeded; the result and error
     * callbacks reset it to null, and onDestroy cancels it.
     */
    private var capture: VoiceCapture.Session? = null
    private lateinit var edit: EditText
    private lateinit var voiceButton: Button

    /**
     * Both getters read the launching intent on every access, so they always reflect the original
     * extras; a missing requestId becomes an empty string.
     */
    private val requestId get() = intent.getStringExtra("requestId").orEmpty()
    private val passwordMode get() = intent.getBooleanExtra("passwordMode", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps the soft keyboard shown and resizes the layout so the field and the button row
        // stay visible above it.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        val density = resources.displayMetrics.density
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setBackgroundColor(TvUi.background(this@TvTextInputActivity))
            // Padding is given in dp and scaled by density; at density 2.0 the sides become 128 px
            // and the top 72 px.
            setPadding((64 * density).toInt(), (36 * density).toInt(), (64 * density).toInt(), (24 * density).toInt())
        }
        root.addView(TextView(this).apply {
            text = if (passwordMode) "家长验证" else "填写答案"
            textSize = 26f
            setTextColor(TvUi.foreground(this@TvTextInputActivity))
        })
        intent.getStringExtra("prompt").orEmpty().let { prompt ->
            if (prompt.isNotBlank()) root.addView(TextView(this).apply {
                text = prompt.take(200); textSize = 16f; setTextColor(TvUi.muted(this@TvTextInputActivity)); maxLines = 3
                setPadding(0, (8 * density).toInt(), 0, (12 * density).toInt())
            }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        }
        edit = EditText(this).apply {
            hint = if (passwordMode) "输入家长管理密码" else "用遥控器或语音输入，完成后选择“确定”"
            inputType = if (passwordMode) InputType.TYPE_TEXT_VARIATION_PASSWORD or InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            imeOptions = EditorInfo.IME_ACTION_DONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            minLines = if (passwordMode) 1 else 2; maxLines = if (passwordMode) 1 else 5
            gravity = Gravity.TOP or Gravity.START
            TvUi.field(this)
            // A draft saved in onSaveInstanceState takes priority over the intent's draft, so a
            // recreated screen keeps what was typed instead of resetting.
            val body = savedInstanceState?.getString("draft") ?: intent.getStringExtra("draft").orEmpty()
            setText(body); setSelection(text.length)
            // Pressing Done on the keyboard submits just like the OK button.
            setOnEditorActionListener { _, actionId, _ -> if (actionId == EditorInfo.IME_ACTION_DONE) { finishWith(true); true } else false }
        }
        root.addView(edit, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (8 * density).toInt() })
        val row = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER }
        // Builds a button through TvUi, adds it to the row with 8 dp margins on each side, and
        // returns it so the voice button can be kept.
        fun action(label: String, primary: Boolean = false, run: () -> Unit) = TvUi.button(this, label, primary, run).also {
            row.addView(it, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = (8 * density).toInt(); rightMargin = (8 * density).toInt() })
        }
        action("确定", primary = true) { finishWith(true) }
        // voiceButton stays uninitialized in password mode; voice() and dispatchKeyEvent both
        // return early in that mode, so it is never touched there.
        if (!passwordMode) voiceButton = action("语音输入 / 重录") { voice() }
        action("清空") { edit.setText("") }
        action("取消") { finishWith(false) }
        root.addView(row, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = (20 * density).toInt() })
        setContentView(root)
        edit.requestFocus()
        // Runs after the view is attached. Auto-voice starts only on first creation, so a
        // recreated screen shows the keyboard instead of recording again.
        edit.post {
            if (!passwordMode && intent.getBooleanExtra("voice", false) && savedInstanceState == null) voice()
            else (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(edit, InputMethodManager.SHOW_IMPLICIT)
        }
    }
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The remote's search and voice-assist keys start voice input on key-down and are
        // consumed.
        if (!passwordMode && event.action == KeyEvent.ACTION_DOWN && (event.keyCode == KeyEvent.KEYCODE_SEARCH || event.keyCode == KeyEvent.KEYCODE_VOICE_ASSIST)) { voice(); return true }
        return super.dispatchKeyEvent(event)
    }

    private fun voice() {
        if (passwordMode) return
        // 没有云端识别 Key 时改用系统语音识别。
        val cloud = try { SpeechReader.recognizeKey(DeviceRuntime.store) } catch (_: Exception) { "" }
        if (cloud.isEmpty()) { systemVoice(); return }
        // 录音需要麦克风权限；没给就先申请，授权后再开录。
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(android.Manifest.permission.RECORD_AUDIO), 9); return
        }
        // A second press while recording stops the session and leaves the label as recognizing
        // until onResult or onError resets it.
        capture?.takeIf { it.active }?.let { it.stop(); voiceButton.text = "正在识别…"; return }
        val session = VoiceCapture.Session(cloud, onState = { state ->
            voiceButton.text = if (state == "recording") "停止并识别" else "正在识别…"
        }, onResult = { text ->
            capture = null
            voiceButton.text = "语音输入 / 重录"
            edit.setText(text)
            edit.setSelection(edit.text.length)
        }, onError = { message ->
            capture = null
            voiceButton.text = "语音输入 / 重录"
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        })
        // A false return means recording could not start, so the system recognizer is tried
        // instead.
        if (!session.start()) {
            voiceButton.text = "语音输入 / 重录"
            Toast.makeText(this, "这台电视没有可用的麦克风，改用系统语音识别", Toast.LENGTH_LONG).show()
            systemVoice(); return
        }
        capture = session
    }
    private fun systemVoice() {
        try {
            // Request code 7 is matched in onActivityResult; the language extra defaults to zh-CN.
            // Throws when no activity can handle the intent, which is reported with a toast.
            startActivityForResult(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                .putExtra(RecognizerIntent.EXTRA_LANGUAGE, intent.getStringExtra("language") ?: "zh-CN"), 7)
        } catch (_: Exception) {
            Toast.makeText(this, "这台电视没有语音识别；家长可以在面板里填写 DeepSeek Key 用云端识别", Toast.LENGTH_LONG).show()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Code 9 comes from voice(). When permission is granted, voice() runs again and passes the
        // check. An empty result array, as from a dismissed dialog, counts as denial.
        if (requestCode == 9) if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) voice() else {
            Toast.makeText(this, "没有麦克风权限，改用系统语音识别", Toast.LENGTH_LONG).show(); systemVoice()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the first candidate is used, and it replaces the whole field.
        if (requestCode == 7 && resultCode == RESULT_OK) data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()?.let {
            edit.setText(it); edit.setSelection(edit.text.length)
        }
    }
    private fun finishWith(save: Boolean) {
        // delivered is set before completing, so a later onDestroy or a repeated button press
        // sends nothing more.
        if (delivered) return; delivered = true; cancelled = !save
        AnswerInput.complete(requestId, if (save) JSONObject().put("text", edit.text.toString()) else null)
        finish()
    }
    override fun onSaveInstanceState(outState: Bundle) { super.onSaveInstanceState(outState); outState.putString("draft", edit.text.toString()) }
    override fun onDestroy() {
        capture?.cancel(); capture = null
        // Covers leaving without OK or Cancel, such as Back. Password mode sends null, while other
        // modes deliver non-blank text as an answer. Nothing is sent during a configuration change
        // because the recreated instance will answer.
        if (!delivered && !isChangingConfigurations) if (passwordMode) AnswerInput.complete(requestId, null)
        else {
            // Guards a destroy that happens before onCreate assigned the field.
            val body = if (::edit.isInitialized) edit.text.toString() else ""
            AnswerInput.complete(requestId, if (body.isNotBlank()) JSONObject().put("text", body) else null)
        }
        super.onDestroy()
    }
}
