package com.zalbetro.tv

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.provider.Settings
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * 查看电视上的系统语音：装了哪些引擎、默认哪个、某种语言能不能读，以及打开语音包安装页。
 */
object TtsProbe {
    private const val TAG = "Speech"

    /** Installed engines, system ones first: [{name (package), label}]. */
    fun installedEngines(context: Context): JSONArray {
        val pm = context.packageManager
        val services = pm.queryIntentServices(Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0)
            .mapNotNull { it.serviceInfo }
            .distinctBy { it.packageName }
            .sortedByDescending { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM != 0 }
        return JSONArray(services.map {
            JSONObject().put("name", it.packageName).put("label", it.loadLabel(pm).toString())
        })
    }

    /** The engine chosen in system settings when it is installed, else the first installed one, else "". */
    fun defaultEngine(context: Context): String {
        val engines = installedEngines(context)
        val names = (0 until engines.length()).map { engines.getJSONObject(it).getString("name") }
        val chosen = Settings.Secure.getString(context.contentResolver, Settings.Secure.TTS_DEFAULT_SYNTH).orEmpty()
        return if (chosen in names) chosen else names.firstOrNull().orEmpty()
    }

    /**
     * Starts a TextToSpeech, waits up to 5 s for it to initialise, reports the language's
     * availability and the engine's voices for that language, then shuts it down. Called off the
     * main thread (the engine reports its start on main).
     */
    fun probe(context: Context, language: String): JSONObject {
        val result = JSONObject().put("language", language).put("engine", defaultEngine(context))
        val started = CountDownLatch(1)
        var status = TextToSpeech.ERROR
        val tts = TextToSpeech(context.applicationContext) { status = it; started.countDown() }
        try {
            val answered = started.await(5, TimeUnit.SECONDS)
            val ok = answered && status == TextToSpeech.SUCCESS
            result.put("initialised", ok).put("status", status)
            if (!ok) {
                return result.put("available", false).put("availability", "")
                    .put("voices", JSONArray())
                    .put("message", if (answered) "系统语音引擎启动失败（status=$status）" else "系统语音引擎没有响应")
            }
            val locale = Locale.forLanguageTag(language)
            val code = tts.isLanguageAvailable(locale)
            val availability = when (code) {
                TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE -> "country-variant"
                TextToSpeech.LANG_COUNTRY_AVAILABLE -> "country"
                TextToSpeech.LANG_AVAILABLE -> "language"
                TextToSpeech.LANG_MISSING_DATA -> "missing-data"
                else -> "not-supported"
            }
            val voices = runCatching { tts.voices.orEmpty() }.getOrDefault(emptySet())
                .filter { it.locale.language == locale.language }
                .sortedBy { it.name }
                .map {
                    JSONObject().put("name", it.name).put("locale", it.locale.toLanguageTag())
                        .put("quality", it.quality).put("network", it.isNetworkConnectionRequired)
                        .put("installed", TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED !in it.features.orEmpty())
                }
            return result.put("available", code >= 0).put("availability", availability)
                .put("availabilityCode", code).put("voices", JSONArray(voices))
                .put("message", if (code >= 0) "" else "系统语音不支持 $language，可以安装语音包")
        } finally {
            runCatching { tts.shutdown() }
        }
    }

    /** Opens the default engine's voice-data install page; false when there is no engine or page. */
    fun openInstallVoiceData(context: Context): Boolean {
        val engine = defaultEngine(context)
        if (engine.isEmpty()) return false
        val intent = Intent(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA)
            .setPackage(engine)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        if (intent.resolveActivity(context.packageManager) == null) return false
        return try {
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Diag.warn(TAG, "install voice data failed ${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}")
            false
        }
    }
}
