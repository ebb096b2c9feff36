package com.zalbetro.tv

import android.content.Context
import android.webkit.WebView

/**
 * Entry point for voice and text input.
 * Input is taken by opening [com.zalbetro.tv.TvTextInputActivity].
 */
object InputSupport {
    /** Whether the input activity is showing. */
    val active: Boolean get() = AnswerInput.active

    /** Opens in voice input mode. */
    fun openVoice(context: Context, web: WebView, draft: String, prompt: String, language: String) {
        // The caller's language is converted to a recognition language.
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("voice", true)
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            putExtra("language", SpeechReader.recognitionLanguage(language))
        }
    }

    /** Opens for text input ([voice] is not used). */
    fun open(context: Context, web: WebView, voice: Boolean) = openText(context, web, "", "")

    /** Opens for text input. */
    fun openText(context: Context, web: WebView, draft: String, prompt: String) {
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("draft", draft)
            putExtra("prompt", prompt)
            // Uses AnswerInput's current language, not one passed by the caller.
            putExtra("language", SpeechReader.recognitionLanguage(AnswerInput.language()))
        }
    }

    /** Opens in password input mode. */
    fun openPassword(context: Context, web: WebView, prompt: String) {
        // Password mode sends no draft or language.
        AnswerInput.open(context, web, TvTextInputActivity::class.java) {
            putExtra("passwordMode", true)
            putExtra("prompt", prompt)
        }
    }
}
