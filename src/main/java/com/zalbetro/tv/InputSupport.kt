package com.zalbetro.tv

import android.content.Context
import android.webkit.WebView

/**
 * 音声/文字入力の窓口。
 * 入力は [com.zalbetro.tv.TvTextInputActivity] を開いて受け付ける。
 */
object InputSupport {
    /** 入力 Activity 表示中かどうか。 */
    val active: Boolean get() = AnswerInput.active

    /** 音声入力モードで開く。 */
    fun openVoice(context: Context, web: WebView, draft: String, prompt: String, language: String) {
        // The caller's language is converted to a recognition language.
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("voice", true)
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            putExtra("language", SpeechReader.recognitionLanguage(language))
        }
    }

    /** 文字入力で開く([voice] は使わない)。 */
    fun open(context: Context, web: WebView, voice: Boolean) = openText(context, web, "", "")

    /** 文字入力で開く。 */
    fun openText(context: Context, web: WebView, draft: String, prompt: String) {
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            // Uses AnswerInput's current language, not one passed by the caller.
            putExtra("language", SpeechReader.recognitionLanguage(AnswerInput.language()))
        }
    }

    /** パスワード入力モードで開く。 */
    fun openPassword(context: Context, web: WebView, prompt: String) {
        // Password mode sends no draft or language.
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("passwordMode", true)
            putExtra("prompt", prompt)
        }
    }
}
