package com.zalbetro.tv

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

/**
 * Stands in for the TV's speech engine under Robolectric (wired for every run in
 * robolectric.properties). Robolectric's own TextToSpeech shadow never reports its start; a
 * device engine does, on the main thread, and speaks Chinese and English.
 */
@Implements(TextToSpeech::class)
class TtsEngineShadow : ShadowTextToSpeech() {
    @RealObject lateinit var real: TextToSpeech

    @Implementation
    override fun initTts(): Int {
        for (tag in listOf("zh-CN", "en-US")) {
            val locale = Locale.forLanguageTag(tag)
            addLanguageAvailability(locale)
            addVoice(Voice("$tag-standard", locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, emptySet()))
        }
        val listener = ReflectionHelpers.getField<TextToSpeech.OnInitListener?>(real, "mInitListener")
        Handler(Looper.getMainLooper()).post { listener?.onInit(TextToSpeech.SUCCESS) }
        return TextToSpeech.SUCCESS
    }

    /** Each call while [speakErrors] is above zero is refused, as by an engine that has failed. */
    @Implementation
    override fun speak(text: CharSequence?, queueMode: Int, params: Bundle?, utteranceId: String?): Int =
        if (speakErrors-- > 0) TextToSpeech.ERROR else super.speak(text, queueMode, params, utteranceId)

    companion object { var speakErrors = 0 }
}
