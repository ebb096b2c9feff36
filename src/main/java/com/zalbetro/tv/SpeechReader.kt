/*
 * Reads text aloud through the Android TextToSpeech engine or one of four cloud voices (DeepSeek,
 * Azure, Aliyun, Edge). It also plays remote audio URLs, keeps the speech settings, and sends
 * recorded WAV answers to DeepSeek for transcription. Every public entry that starts or stops
 * sound posts to the main looper, where stopNow increments generation. Each read captures that
 * number as its request, and every later callback, worker task and retry compares it with
 * generation, so work from a replaced read drops out silently. The single worker synthesizes cloud
 * text one part at a time through a memory and a disk cache, and the main thread plays each part
 * and chains to the next. Cloud or player failures fall back to the system engine for the
 * remaining text, and every outcome is recorded in last.
 */
package com.zalbetro.tv

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

object SpeechReader {
    /**
     * Set on the main thread from the engine's init status; reset to false when speak returns
     * ERROR and the engine is dropped.
     */
    private var ready = false
    /**
     * Holds only the latest read waiting for engine init: a second read before init finishes
     * replaces the first, and stopNow clears it.
     */
    private var pending: (() -> Unit)? = null
    /**
     * Created lazily by systemRead and kept across reads; set back to null when init fails or
     * speak returns ERROR, so the next read builds a fresh engine.
     */
    private var system: TextToSpeech? = null
    /**
     * MediaPlayer of either playAudio or a cloud part; stopNow releases it before any new read or
     * playAudio starts.
     */
    private var player: MediaPlayer? = null
    /**
     * Written by playPcm on the worker and released by stopNow on the main thread, hence volatile.
     */
    @Volatile private var track: AudioTrack? = null
    /**
     * All state changes and notice deliveries go through this main-looper handler.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Single thread, so cloud synthesis and PCM playback run strictly one task after another.
     */
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * Kept apart from worker because worker is blocked inside playPcm while a part plays; the next
     * part can be synthesized meanwhile.
     */
    private val prefetchWorker = Executors.newSingleThreadExecutor()
    private const val TAG = "Speech"
    /**
     * Tags speech recognition accepts; recognitionLanguage maps any other tag onto one of these.
     */
    private val RECOGNITION_LANGUAGES = listOf("zh-CN", "zh-HK", "zh-TW", "en-US", "en-GB")

    val whitelist: List<String> get() = RECOGNITION_LANGUAGES

    /**
     * Read-language choices; the empty entry means use the language passed by the caller of read.
     */
    val LANGUAGES = listOf("", "zh-CN", "zh-HK", "zh-TW", "en-US", "en-GB")

    // 朗读语言的合法取值 = 目录 + "system"（随设备语言）
    private val OVERRIDES = LANGUAGES + listOf("system")
    /**
     * Used wherever a tag is empty or outside the supported set, as in normalizeLanguageTag,
     * recognitionLanguage and azure.
     */
    private const val DEFAULT_LANG = "zh-CN"
    /**
     * Sentence ends for packedSentences. The ASCII period is not among them, so English text
     * splits only at '!', '?', ';', newlines or the length cap.
     */
    private val SENTENCE_ENDS = "。！？!?；;\n"

    /**
     * Serializes disk cache reads and writes between worker and prefetchWorker.
     */
    private val diskLock = Any()
    /**
     * Application context from the latest read or playAudio. Used for toasts and for the language
     * retry in the progress listener.
     */
    private var cachedContext: Context? = null
    @Volatile private var speaking = false
    /**
     * Incremented only by stopNow, which always runs on the main thread; worker threads read it,
     * so it is volatile.
     */
    @Volatile private var generation = 0
    /**
     * Temp audio file of the cloud part now in MediaPlayer; deleted on completion, on error or by
     * stopNow.
     */
    private var audioFile: File? = null

    /**
     * Media usage with speech content type, shared by the TTS engine, MediaPlayer and AudioTrack
     * paths.
     */
    private fun attributes(): AudioAttributes =
        AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build()

    /**
     * Attached only after engine init succeeds, so nothing reports progress before that. The
     * engine may invoke these on a thread other than main.
     */
    private val progress = object : UtteranceProgressListener() {
        override fun onStart(utteranceId: String?) { speaking = true }
        override fun onDone(utteranceId: String?) {
            // Only the final chunk's id matches lastUtteranceId, so earlier chunks finishing leave
            // the state alone; a read split into three chunks ends on 'sotv-7-2'.
            if (utteranceId != lastUtteranceId) return
            speaking = false
            currentText = ""
            currentLanguage = ""
            lastUtteranceId = ""
        }

        @Deprecated("Deprecated in Java")
        override fun onError(utteranceId: String?) {
            onError(utteranceId, -1)
        }

        override fun onError(utteranceId: String?, errorCode: Int) {
            speaking = false
            Diag.warn(TAG, "utterance error id=$utteranceId code=$errorCode language=${currentLanguage.ifEmpty { "-" }}")
            // Ids have the form 'sotv-<request>-<index>', so 'sotv-7-2' yields 7. An id in another
            // form, or one from a replaced read, is dropped after logging.
            val gen = utteranceId?.split("-")?.getOrNull(1)?.toIntOrNull() ?: return
            if (gen != generation) return
            val text = currentText
            val context = cachedContext
            val defLang = defaultLanguage()
            // 先降级重试一次：语言不可用时用系统语言再读一遍，而不是静默停掉。
            if (!retriedDefault && context != null && text.isNotEmpty() && currentLanguage != defLang) {
                // Set before posting, so a second error for the retried read goes straight to the
                // failure notice. The retry speaks in the device language under mode 'system'.
                retriedDefault = true
                Diag.warn(TAG, "retry reading with default language $defLang (was ${currentLanguage.ifEmpty { "-" }})")
                main.post { speakSystem(context, text, defLang, gen, "system") }
            } else {
                // Reached when a retry already happened, when no text or context remains, or when
                // the failing language already is the device default. utterance-error also raises
                // a toast.
                notify(false, "system", "utterance-error", currentLanguage, currentLanguage, true,
                    "系统语音播放失败（code=$errorCode），可以换一种语言或改用云端语音")
            }
        }
    }

    // 当前朗读的内容，供错误回调时决定要不要降级重试
    private var currentText = ""
    private var currentLanguage = ""
    private var lastUtteranceId = ""
    private var retriedDefault = false
    @Volatile private var last: JSONObject? = null

    private var notice: ((JSONObject) -> Unit)? = null
    val DEEPSEEK_VOICES = listOf("stella", "tide")
    val RECOGNIZE_MODES = listOf("system", "deepseek", "auto")
    val READ_SCOPES = listOf("question", "questionOptions", "questionOptionsAnswer")
    // 这些失败原因会额外弹 toast 提示。
    private val TOAST_REASONS = setOf("engine-unavailable", "language-unavailable", "language-check-failed", "utterance-error", "cloud-unavailable")

    /**
     * Returns the stored settings with defaults filled in, and resets an invalid readScope to
     * 'question'.
     */
    fun settings(store: LocalStore): JSONObject {
        val value = JSONObject(store.get("speech_settings", "{}"))
        if (!value.has("mode")) value.put("mode", "system")
        if (!value.has("readLanguage")) value.put("readLanguage", "")
        if (!value.has("edgeVoice")) value.put("edgeVoice", "")
        if (!value.has("speechRate")) value.put("speechRate", 1.0)
        if (!value.has("deepseekVoice")) value.put("deepseekVoice", "stella")
        if (!value.has("recognizeMode")) value.put("recognizeMode", "system")
        if (value.optString("readScope") !in READ_SCOPES) value.put("readScope", "question")
        // The three secrets become booleans, e.g. a stored deepseekKey 'abc' comes back as
        // deepseekKeySet=true with no deepseekKey field, so the result never carries a key.
        for (field in listOf("azureKey", "aliyunSecret", "deepseekKey")) {
            val stored = value.optString(field)
            value.put(field + "Set", stored.isNotEmpty())
            value.remove(field)
        }
        return value
    }

    /**
     * Merges validated input into the stored settings. Any failed require throws
     * IllegalArgumentException before anything is written, and the return value is the masked view
     * from settings.
     */
    fun save(store: LocalStore, input: JSONObject): JSONObject {
        val current = JSONObject(store.get("speech_settings", "{}"))
        val mode = input.optString("mode", "system")
        require(mode in listOf("auto", "system", "edge", "deepseek", "azure", "aliyun")) { "未知朗读通路" }
        // autoRead is always rewritten, so leaving it out of input turns it off, since optBoolean
        // defaults to false.
        current.put("mode", mode).put("autoRead", input.optBoolean("autoRead"))
        if (input.has("readScope")) {
            val scope = input.optString("readScope", "question")
            require(scope in READ_SCOPES) { "未知朗读内容" }
            current.put("readScope", scope)
        }
        if (input.has("recognizeMode")) {
            val rec = input.optString("recognizeMode", "system")
            require(rec in RECOGNIZE_MODES) { "未知语音识别通路" }
            current.put("recognizeMode", rec)
        }
        if (input.has("deepseekVoice")) {
            // A blank voice falls back to 'stella' instead of failing.
            val v = input.optString("deepseekVoice").trim().ifEmpty { "stella" }
            require(v in DEEPSEEK_VOICES) { "不支持的 DeepSeek 音色" }
            current.put("deepseekVoice", v)
        }
        if (input.has("readLanguage")) {
            val lang = input.optString("readLanguage").trim()
            // 'system' is accepted here on top of the catalog; read maps it to an empty tag,
            // meaning the device language.
            require(lang in OVERRIDES) { "不支持的朗读语言" }
            current.put("readLanguage", lang)
        }
        if (input.has("edgeVoice")) {
            val voice = input.optString("edgeVoice").trim()
            require(voice.isEmpty() || voice in EdgeTts.VOICES) { "不支持的 Edge 音色" }
            current.put("edgeVoice", voice)
        }
        if (input.has("speechRate")) {
            val rate = input.optDouble("speechRate", 1.0)
            // 1.6 or NaN is rejected; 0.7 and 1.5 themselves pass.
            require(rate.isFinite() && rate in 0.7..1.5) { "朗读语速需在 0.7 到 1.5 之间" }
            current.put("speechRate", rate)
        }
        // These plain fields are replaced only when present, and each must be at most 200
        // characters before trimming.
        listOf(
            "azureRegion", "azureVoice", "aliyunAppKey", "aliyunAccessKeyId", "aliyunVoice"
        ).forEach { field -> if (input.has(field)) current.put(field, input.getString(field).also { require(it.length <= 200) }.trim()) }
        // Checked on the merged value, so an invalid stored region also blocks the save. An empty
        // region passes because the pattern uses '*'.
        require(Regex("[a-z0-9-]*").matches(current.optString("azureRegion"))) { "Azure 区域格式错误" }
        // Secrets change only when a non-blank value is sent, so a blank key in input keeps the
        // stored one; clearKeys below removes all three.
        listOf("azureKey", "aliyunSecret", "deepseekKey").forEach { field ->
            if (input.has(field) && input.optString(field).isNotBlank()) {
                current.put(field, input.getString(field).also { require(it.length <= 500) }.trim())
            }
        }
        if (input.optBoolean("clearKeys")) {
            current.remove("azureKey")
            current.remove("aliyunSecret")
            current.remove("deepseekKey")
        }
        store.set("speech_settings", current.toString())
        // The cached Aliyun token and the in-memory audio are dropped. Disk entries stay, but
        // deepseek keys include a hash of the API key, and edge keys include voice, locale and
        // rate.
        synchronized(tokenLock) { token = ""; tokenExpires = 0; tokenKey = "" }
        synchronized(synthCache) { synthCache.clear() }
        return settings(store)
    }

    /**
     * Returns at once. On the main thread it stops whatever is playing and starts a new request;
     * blank text is ignored without stopping current speech.
     */
    fun read(context: Context, text: String, language: String = "", notice: ((JSONObject) -> Unit)? = null) {
        if (text.isBlank()) return
        val app = context.applicationContext
        main.post {
            val settings = currentSettings()
            val requestedMode = settings.optString("mode", "system")
            // 'auto' takes the first usable path in this order: a DeepSeek key (own or reused), an
            // Azure key, an Aliyun secret, an installed system engine, else Edge.
            val mode = if (requestedMode == "auto") when {
                deepseekKey(settings).isNotEmpty() -> "deepseek"
                settings.optString("azureKey").isNotEmpty()->"azure"
                settings.optString("aliyunSecret").isNotEmpty()->"aliyun"
                TtsProbe.defaultEngine(app).isNotEmpty()->"system"
                else->"edge"
            } else requestedMode
            // A system read keeps the engine running here; its first chunk is queued with
            // QUEUE_FLUSH, which drops whatever the engine still had queued.
            stopNow(stopSystem = mode != "system")
            // Captured after stopNow has incremented generation, so this id belongs to this read
            // alone until the next stop.
            val request = generation
            this.notice = notice
            cachedContext = app
            // Input is capped at 10000 characters.
            val spoken = text.take(10000)
            // The readLanguage setting wins over the caller's language, and 'system' yields an
            // empty tag. Example: setting '' with caller 'en-US' gives 'en-US'; setting 'system'
            // gives '', which later resolves to the device language.
            val lang = settings.optString("readLanguage").trim().let {
                if (it == "system") "" else it.ifEmpty { language }
            }
            if (mode == "system") systemRead(app, spoken, lang, request)
            else cloudPart(app, cloudChunks(spoken, mode), 0, lang, settings, mode, request)
        }
    }

    /**
     * Plays an http or https audio URL after stopping any current read. Other schemes fail at
     * once: the notice runs on the calling thread and playback is left untouched.
     */
    fun playAudio(context: Context, url: String, notice: ((JSONObject) -> Unit)? = null) {
        val app = context.applicationContext
        if (!url.startsWith("https://") && !url.startsWith("http://")) {
            recordFailure("audio", "unsupported-url", "", "", false, "音频地址不正确，无法播放", notice)
            return
        }
        main.post {
            stopNow()
            val request = generation
            this.notice = notice
            cachedContext = app
            try {
                MediaPlayer().apply {
                    // Stored at once, so the catch below releases it if setting it up throws.
                    player = this
                    setAudioAttributes(attributes())
                    setDataSource(url)
                    // If generation moved on during preparation, the player is released instead of
                    // started.
                    setOnPreparedListener {
                        if (request == generation) it.start() else it.release()
                    }
                    // Success is recorded with reason 'done'; notify passes only failures to
                    // callbacks, so this just updates status.
                    setOnCompletionListener {
                        it.release()
                        if (request == generation) {
                            player = null
                            notify(true, "audio", "done", "", "", false, "")
                        }
                    }
                    setOnErrorListener { media, what, extra ->
                        media.release()
                        // The shared field is cleared only if it still belongs to this request, so
                        // a newer playback is left alone.
                        if (request == generation) player = null
                        audioFailed(app, request, "player-error", "音频无法播放（what=$what extra=$extra），请检查网络或改用朗读")
                        true
                    }
                    prepareAsync()
                }
            } catch (e: Exception) {
                // player was stored inside apply, so this releases a half-built player.
                player?.release()
                player = null
                audioFailed(app, request, e.javaClass.simpleName, "音频无法播放（${e.javaClass.simpleName} ${e.message?.take(80).orEmpty()}），请检查网络或改用朗读")
            }
        }
    }

    /**
     * Posted so that stopNow runs on the main thread like every other state change.
     */
    fun stop() {
        main.post { stopNow() }
    }

    /**
     * Returns a copy of the last outcome, so callers cannot change it. Before any outcome exists
     * it returns an idle record.
     */
    fun status(): JSONObject =
        last?.let { JSONObject(it.toString()) } ?: JSONObject()
            .put("ok", true).put("mode", "").put("requested", "")
            .put("language", "").put("degraded", false).put("reason", "idle")
            .put("message", "").put("at", 0L)

    fun speaking(): Boolean =
        speaking

    /**
     * Builds the status record with ok=false and the current time; notify overwrites ok for
     * successes.
     */
    fun failureNotice(
        mode: String,
        reason: String,
        requested: String,
        language: String,
        degraded: Boolean,
        message: String,
    ): JSONObject =
        JSONObject()
            .put("ok", false)
            .put("mode", mode)
            .put("requested", requested)
            .put("language", language)
            .put("degraded", degraded)
            .put("reason", reason)
            .put("message", message)
            .put("at", System.currentTimeMillis())

    /**
     * Result of resolveLanguage: requested is the trimmed caller value (possibly empty), and
     * language is the tag to use or the one that failed. reason is 'available', 'fallback' or
     * 'unavailable'.
     */
    data class LanguagePlan(
        val requested: String,
        val language: String,
        val accepted: Boolean,
        val degraded: Boolean,
        val reason: String,
    )

    /**
     * Maps device and user tags onto the catalog's tags. Empty becomes zh-CN, and anything
     * unrecognized returns trimmed but unchanged. Examples: 'zh-Hans-CN' gives zh-CN, 'zh-Hant-MO'
     * gives zh-HK, 'en-AU' gives en-GB, 'fr-FR' stays.
     */
    fun normalizeLanguageTag(raw: String): String {
        val tag = raw.trim()
        if (tag.isEmpty()) return DEFAULT_LANG
        if (tag.startsWith("zh-Hans") || tag == "zh" || tag == DEFAULT_LANG) return DEFAULT_LANG
        if (tag.startsWith("zh-Hant-TW") || tag == "zh-TW") return "zh-TW"
        if (tag.startsWith("zh-Hant-HK") || tag == "zh-HK" || tag.startsWith("zh-Hant-MO")) return "zh-HK"
        // Checked before the general 'en-' rule below, which would otherwise turn en-US into
        // en-GB.
        if (tag.startsWith("en-US") || tag == "en") return "en-US"
        if (tag.startsWith("en-GB") || tag.startsWith("en-")) return "en-GB"
        return tag
    }

    fun defaultLanguage(): String =
        normalizeLanguageTag(Locale.getDefault().toLanguageTag())

    /**
     * available follows TextToSpeech.setLanguage codes: negative means missing or unsupported, and
     * null means unknown and counts as available. Example: 'en-GB' gives -2 and the device's
     * 'zh-CN' gives 0, so the result is language zh-CN, accepted, degraded, reason 'fallback'.
     */
    fun resolveLanguage(
        requested: String,
        fallback: String = defaultLanguage(),
        available: (String) -> Int?,
    ): LanguagePlan {
        val preferredRequest = requested.trim()
        val requestedTag = preferredRequest.ifEmpty { fallback }
        val requestedAvailability = ask(available, requestedTag)
        if (requestedAvailability == null || requestedAvailability >= 0) {
            return LanguagePlan(preferredRequest, requestedTag, true, false, "available")
        }
        // Nothing else to try when the request already is the fallback.
        if (requestedTag == fallback) {
            return LanguagePlan(preferredRequest, requestedTag, false, true, "unavailable")
        }
        val fallbackAvailability = ask(available, fallback)
        return if (fallbackAvailability == null || fallbackAvailability >= 0) {
            LanguagePlan(preferredRequest, fallback, true, true, "fallback")
        } else {
            // Both failed; the requested tag is reported, not the fallback.
            LanguagePlan(preferredRequest, requestedTag, false, true, "unavailable")
        }
    }

    // 查询失败按“不知道”处理，返回 null。
    private fun ask(available: (String) -> Int?, tag: String): Int? =
        try {
            available(tag)
        } catch (e: Exception) {
            null
        }

    /**
     * Picks the recognition tag. Empty uses the device language if listed, a listed tag is kept,
     * and anything else degrades with a warning. Example: 'fr-FR' gives en-US on an en-US device
     * and zh-CN on a fr-FR device.
     */
    fun recognitionLanguage(requested: String): String {
        val value = requested.trim()
        if (value.isEmpty()) {
            val current = defaultLanguage()
            return if (current in RECOGNITION_LANGUAGES) current else DEFAULT_LANG
        }
        if (value in RECOGNITION_LANGUAGES) return value
        val fallback = defaultLanguage().let { if (it in RECOGNITION_LANGUAGES) it else DEFAULT_LANG }
        Diag.warn(TAG, "recognition language $value not supported, degraded to $fallback")
        return fallback
    }

    /**
     * Records every outcome in last. Only failures are logged, toasted when the reason is in
     * TOAST_REASONS, and delivered to the current notice. It may run on the worker, so the toast
     * and callback are posted to main.
     */
    private fun notify(
        ok: Boolean,
        mode: String,
        reason: String,
        requested: String,
        language: String,
        degraded: Boolean,
        message: String,
    ) {
        val value = failureNotice(mode, reason, requested, language, degraded, message)
            .put("ok", ok)
        last = value
        if (!ok) {
            Diag.warn(
                TAG,
                "failed mode=$mode reason=$reason requested=${requested.ifEmpty { "-" }} used=${language.ifEmpty { "-" }} message=$message",
            )
            if (reason in TOAST_REASONS) main.post { runCatching { cachedContext?.let { Toast.makeText(it, message, Toast.LENGTH_LONG).show() } } }
            // Each callback gets its own copy, so changes it makes do not reach last.
            notice?.let { callback ->
                val copy = JSONObject(value.toString())
                main.post { runCatching { callback(copy) } }
            }
        }
    }

    /**
     * Like notify, but for failures before a read starts. The callback runs at once on the calling
     * thread, with no toast and without replacing notice.
     */
    private fun recordFailure(
        mode: String,
        reason: String,
        requested: String,
        language: String,
        degraded: Boolean,
        message: String,
        callback: ((JSONObject) -> Unit)?,
    ) {
        val value = failureNotice(mode, reason, requested, language, degraded, message)
        last = value
        Diag.warn(
            TAG,
            "failed mode=$mode reason=$reason requested=${requested.ifEmpty { "-" }} used=${language.ifEmpty { "-" }} message=$message",
        )
        callback?.let { runCatching { it(JSONObject(value.toString())) } }
    }

    /**
     * Ignores failures of a replaced playback. The reasons passed here are not in TOAST_REASONS,
     * so this short toast is the only one shown.
     */
    private fun audioFailed(context: Context, request: Int, reason: String, message: String) {
        if (request != generation) return
        speaking = false
        notify(false, "audio", reason, "", "", false, message)
        runCatching { Toast.makeText(context, "音频无法播放，请检查网络或改用朗读", Toast.LENGTH_SHORT).show() }
    }

    /**
     * Cancels everything in flight and must run on the main thread. Incrementing generation first
     * makes every pending callback, worker task and PCM loop see a stale request and quit. The
     * rest releases the track, player and temp file and clears the per-read state, the retry flag
     * and notice.
     */
    private fun stopNow(stopSystem: Boolean = true) {
        generation += 1
        pending = null
        if (stopSystem) system?.stop()
        track?.let {
            // pause and flush silence it at once. Each step is wrapped because the worker may be
            // writing to or releasing the same track.
            runCatching { it.pause(); it.flush() }
            runCatching { it.release() }
        }
        track = null
        player?.release()
        player = null
        audioFile?.delete()
        audioFile = null
        speaking = false
        currentText = ""
        currentLanguage = ""
        lastUtteranceId = ""
        retriedDefault = false
        notice = null
    }

    /**
     * Speaks through the system engine, building it on first use. The start closure rechecks
     * request, so a read replaced during engine init is skipped.
     */
    private fun systemRead(context: Context, text: String, language: String, request: Int, mode: String = "system") {
        cachedContext = context.applicationContext
        val start = {
            if (request == generation) speakSystem(context, text, language, request, mode)
        }
        if (ready) {
            start()
            return
        }
        pending = start
        if (system == null) {
            // The init result is posted back to main before any engine state is touched.
            system = TextToSpeech(context) { status ->
                main.post {
                    ready = status == TextToSpeech.SUCCESS
                    val waiting = pending
                    pending = null
                    if (ready) {
                        system?.setOnUtteranceProgressListener(progress)
                    } else {
                        // On failure the engine is discarded, but the waiting read still runs:
                        // speakSystem then finds no engine and reports engine-unavailable.
                        system?.shutdown()
                        system = null
                        Diag.warn(TAG, "tts init failed status=$status")
                    }
                    waiting?.invoke()
                }
            }
        }
    }

    /**
     * Resolves the language, applies attributes and rate, then queues the text in chunks with ids
     * 'sotv-<request>-<index>'. Success and failure both go through notify.
     */
    private fun speakSystem(context: Context, text: String, language: String, request: Int, mode: String) {
        val engine = system
        if (engine == null) {
            notify(false, mode, "engine-unavailable", language, "", false, "这台电视没有内置的系统语音，读不出来；家长可以在面板「题目朗读」里选 DeepSeek 语音")
            return
        }
        val plan = try {
            // setLanguage serves as the probe, so the engine stays set to the last tag it
            // accepted. An exception inside a probe counts as unknown, which is accepted.
            resolveLanguage(language, defaultLanguage()) { tag ->
                try {
                    engine.setLanguage(Locale.forLanguageTag(tag))
                } catch (e: Exception) {
                    null
                }
            }
        } catch (e: Exception) {
            Diag.warn(TAG, "setLanguage failed ${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}")
            notify(false, mode, "language-check-failed", language, "", false, "系统语音不可用（${e.javaClass.simpleName}）")
            return
        }
        if (plan.reason == "fallback") Diag.info(TAG, "language ${plan.requested} unavailable, fell back to ${plan.language}")
        if (!plan.accepted) {
            notify(false, mode, "language-unavailable", plan.requested, plan.language, true, "这台设备的系统语音不支持 ${plan.requested}，装个语音包或换一种语言再试")
            return
        }
        runCatching { engine.setAudioAttributes(attributes()) }
        // Rate comes from the stored settings, clamped to 0.7..1.5, with NaN or infinity read as
        // 1.0; 2.0 becomes 1.5.
        runCatching { val r = currentSettings().optDouble("speechRate", 1.0); engine.setSpeechRate((if (r.isFinite()) r else 1.0).coerceIn(0.7, 1.5).toFloat()) }
        currentText = text
        currentLanguage = plan.language
        // A read that already landed on the fallback language, or that is itself a retry, counts
        // as retried, so neither onError nor a speak ERROR will retry it again.
        retriedDefault = retriedDefault || plan.degraded

        // 每段不超过 180 字，也不超过引擎允许的单次输入上限。
        val chunkMax = minOf(180, TextToSpeech.getMaxSpeechInputLength())
        val chunks = packedSentences(text, chunkMax).ifEmpty { listOf(text) }
        // Set before queuing so that onDone of the last chunk is recognised even if it arrives
        // quickly.
        lastUtteranceId = "sotv-$request-${chunks.size - 1}"
        chunks.forEachIndexed { index, part ->
            val accepted = engine.speak(
                part,
                if (index == 0) TextToSpeech.QUEUE_FLUSH else TextToSpeech.QUEUE_ADD,
                null,
                "sotv-$request-$index",
            )
            // An ERROR drops the engine. One rebuild-and-retry is allowed per read, with the same
            // request so the start check still passes; a read already degraded counts as retried.
            if (accepted == TextToSpeech.ERROR) {
                Diag.warn(TAG, "engine.speak returned ERROR on part $index, reinitializing TTS")
                runCatching { engine.shutdown() }
                system = null
                ready = false
                if (!retriedDefault) {
                    retriedDefault = true
                    systemRead(context, text, language, request, mode)
                } else notify(false, mode, "speak-error", plan.requested, plan.language, plan.degraded, "系统语音引擎无响应，请重试或改用云端语音")
                return
            }
        }
        // Set here as well as in onStart, so speaking() turns true as soon as the chunks are
        // queued.
        speaking = true
        // A read served in the fallback language still counts as success but is marked degraded.
        val reason = if (plan.degraded) "language-fallback" else "ok"
        notify(
            true,
            mode,
            reason,
            plan.requested.ifEmpty { plan.language },
            plan.language,
            plan.degraded,
            "",
        )
    }

    /**
     * Unreadable stored JSON gives an empty object, so callers fall back to their defaults.
     */
    private fun currentSettings(): JSONObject =
        runCatching { JSONObject(DeviceRuntime.store.get("speech_settings", "{}")) }.getOrDefault(JSONObject())

    /**
     * 将文本拆成朗读片段。
     * 第一层在句末标点处（或长度到 [maxChars] 时）收口，第二层把短句合并到 [maxChars] 以内。
     */
    private fun packedSentences(text: String, maxChars: Int): List<String> {
        // Example with maxChars 5: 'abcdefg' is cut by length into 'abcde' and 'fg', which stay
        // separate since 5+2 exceeds 5. With 180, '你好。再见！' packs back into one chunk.
        val sentences = mutableListOf<String>()
        val current = StringBuilder()
        for (ch in text) {
            current.append(ch)
            if (ch in SENTENCE_ENDS || current.length >= maxChars) flushSentence(current, sentences)
        }
        flushSentence(current, sentences)
        val packed = mutableListOf<String>()
        val bucket = StringBuilder()
        for (sentence in sentences) {
            if (bucket.isNotEmpty() && bucket.length + sentence.length > maxChars) {
                packed.add(bucket.toString()); bucket.setLength(0)
            }
            // Sentences are trimmed and joined without separators, so whitespace between them is
            // dropped.
            bucket.append(sentence)
        }
        if (bucket.isNotEmpty()) packed.add(bucket.toString())
        return packed.ifEmpty { listOf(text) }
    }

    private fun flushSentence(current: StringBuilder, sentences: MutableList<String>) {
        val s = current.toString().trim()
        if (s.isNotEmpty()) sentences += s
        current.setLength(0)
    }

    // deepseek 按句子打包到 400 字以内，其它云端按 150 字硬切。
    fun cloudChunks(text: String, mode: String = "azure"): List<String> =
        if (mode == "deepseek") packedSentences(text, 400) else text.chunked(150)

    /**
     * Uses the own DeepSeek key first. Otherwise it uses the grading key when reuseGradingKey is
     * absent or true and the grading provider is deepseek; else it returns empty.
     */
    fun deepseekKey(config: JSONObject): String {
        val own = config.optString("deepseekKey").trim()
        if (own.isNotEmpty()) return own
        if (!config.optBoolean("reuseGradingKey", true)) return ""
        val grading = runCatching { JSONObject(DeviceRuntime.store.get("grading_settings", "{}")) }.getOrNull()
        return if (grading != null && grading.optString("provider") == "deepseek") grading.optString("apiKey").trim() else ""
    }

    /**
     * Empty when recognition is set to 'system'; 'deepseek' and 'auto' resolve the key the same
     * way reading does.
     */
    fun recognizeKey(store: LocalStore): String {
        val cfg = runCatching { JSONObject(store.get("speech_settings", "{}")) }.getOrDefault(JSONObject())
        return if (cfg.optString("recognizeMode", "system") == "system") "" else deepseekKey(cfg)
    }

    /**
     * Requests WAV with a validated voice; throws when no key resolves.
     */
    private fun deepseekBytes(settings: JSONObject, text: String, language: String): ByteArray {
        val key = deepseekKey(settings)
        require(key.isNotEmpty()) { "还没填 DeepSeek API Key" }
        val voice = settings.optString("deepseekVoice").trim().let { if (it in DEEPSEEK_VOICES) it else "stella" }
        val body = JSONObject().put("text", text).put("voice_id", voice).put("format", "wav").toString()
        return postBytes("https://api.deepseek.com/v1/tools/tts", key, body, "语音合成")
    }

    /**
     * Blocking POST with a bearer key. A non-2xx status throws IllegalStateException with the hint
     * and up to 160 characters of the error body; oversize or empty bodies throw
     * IllegalArgumentException.
     */
    private fun postBytes(url: String, key: String, body: String, label: String): ByteArray {
        val data = body.toByteArray()
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 30000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $key")
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setFixedLengthStreamingMode(data.size)
            connection.outputStream.use { it.write(data) }
            val status = connection.responseCode
            if (status !in 200..299) {
                val errorText = try {
                    connection.errorStream?.use { it.readBytes().toString(Charsets.UTF_8) }
                } catch (e: Exception) {
                    null
                }
                val detail = errorText?.take(160)?.let { "：$it" } ?: ""
                throw IllegalStateException("DeepSeek $label 失败（HTTP $status${deepseekHint(status)}）$detail")
            }
            val bytes = connection.inputStream.use { stream ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = stream.read(buffer); if (count < 0) break
                        output.write(buffer, 0, count)
                        // Aborts once past 4,000,000 bytes, before the whole body is held.
                        require(output.size() <= 4_000_000) { "DeepSeek $label 返回的数据过大" }
                    }
                }.toByteArray()
            }
            // A body no longer than a 44-byte WAV header carries no samples and counts as empty.
            require(bytes.size > 44) { "DeepSeek $label 返回的数据是空的" }
            bytes
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Adds a short user hint for common statuses; other statuses get none.
     */
    private fun deepseekHint(status: Int) = when (status) {
        401, 403 -> "，API Key 不正确"
        413 -> "，内容太大"
        429 -> "，请求太频繁，稍后再试"
        503, 504 -> "，服务繁忙，稍后再试"
        else -> ""
    }

    // 把学生的录音（WAV）交给 DeepSeek 转成文字。
    fun transcribe(key: String, wav: ByteArray): String {
        // Blocking network call, so it must run off the main thread, as Android refuses network
        // I/O there. The recording must exceed 44 bytes and be at most 8,388,608 bytes (8 MiB).
        require(key.isNotEmpty()) { "还没填 DeepSeek API Key" }
        require(wav.size > 44) { "没有录到声音" }
        require(wav.size <= 8_388_608) { "录音太长，请分段说" }
        // The random boundary keeps the separator from matching bytes inside the recording.
        val boundary = "----sotv" + UUID.randomUUID().toString().replace("-", "")
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"answer.wav\"\r\nContent-Type: audio/wav\r\n\r\n"
        val tail = "\r\n--$boundary--\r\n"
        val headBytes = head.toByteArray()
        val tailBytes = tail.toByteArray()
        val connection = URL("https://api.deepseek.com/v1/tools/asr").openConnection() as HttpURLConnection
        return try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 8000
            connection.readTimeout = 60000
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer $key")
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // The declared length is head, WAV and tail together, matching the three writes below
            // exactly.
            connection.setFixedLengthStreamingMode(headBytes.size + wav.size + tailBytes.size)
            connection.outputStream.use {
                it.write(headBytes); it.write(wav); it.write(tailBytes)
            }
            val status = connection.responseCode
            // On failure the error stream is read, so its text can go into the exception.
            val responseText = try {
                (if (status in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }
            } catch (e: Exception) {
                null
            }
            val text = responseText.orEmpty()
            if (status !in 200..299) {
                throw IllegalStateException(
                    "DeepSeek 语音识别失败（HTTP $status${deepseekHint(status)}）" +
                        text.take(160).let { if (it.isNotEmpty()) "：$it" else "" },
                )
            }
            // A 2xx body must be JSON; its trimmed 'text' field is the answer, and an empty one
            // asks the user to repeat.
            JSONObject(text).optString("text").trim()
                .ifEmpty { throw IllegalArgumentException("没有听清，请再说一遍") }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * The cache directory is trimmed back to this 16 MiB once it passes 20 MiB.
     */
    private const val DISK_LIMIT = 16 * 1024 * 1024
    /**
     * Audio over 512 KiB is neither kept in memory nor written to disk.
     */
    private const val ENTRY_LIMIT = 512 * 1024

    /**
     * Names each entry by the SHA-256 hex of its key, so any key length gives a fixed-size file
     * name.
     */
    private fun diskFile(context: Context, cacheKey: String): File? {
        if (cacheKey.isEmpty()) return null
        val directory = File(context.cacheDir, "tts_cache").apply { if (!exists()) mkdirs() }
        val hash = MessageDigest.getInstance("SHA-256").digest(cacheKey.toByteArray()).joinToString("") { "%02x".format(it) }
        return File(directory, "$hash.bin")
    }

    /**
     * Touching the modified time on a hit makes eviction in writeDiskCache least-recently-used,
     * not oldest-written.
     */
    private fun readDiskCache(context: Context, cacheKey: String): ByteArray? = synchronized(diskLock) {
        val file = diskFile(context, cacheKey) ?: return@synchronized null
        if (!file.exists()) return@synchronized null
        file.setLastModified(System.currentTimeMillis())
        runCatching { file.readBytes() }.getOrNull()
    }

    // 目录超过 20MB 时，从最旧的文件开始删，直到回到 16MB 以内。
    private fun writeDiskCache(context: Context, cacheKey: String, bytes: ByteArray) {
        synchronized(diskLock) {
            if (cacheKey.isEmpty() || bytes.size > ENTRY_LIMIT) return@synchronized
            val file = diskFile(context, cacheKey) ?: return@synchronized
            runCatching {
                file.writeBytes(bytes)
                val directory = file.parentFile ?: return@runCatching
                val entries = directory.listFiles() ?: return@runCatching
                var used = entries.sumOf { it.length() }
                // Example: at 21 MiB, files are deleted oldest first until the total is at most 16
                // MiB; after that, return@forEach skips the rest.
                if (used > DISK_LIMIT + DISK_LIMIT / 4) {
                    entries.sortedBy { it.lastModified() }.forEach { entry ->
                        if (used <= DISK_LIMIT) return@forEach
                        val size = entry.length()
                        if (entry.delete()) used -= size
                    }
                }
            }
        }
    }

    // 只有 deepseek 和 edge 走缓存，其它通路返回空键。
    private fun cacheKeyFor(mode: String, settings: JSONObject, locale: String, part: String): String {
        // Clamped exactly as synthesis clamps it, so equal effective rates share an entry; only
        // the edge key uses it.
        val rate = settings.optDouble("speechRate", 1.0).let { if (it.isFinite()) it else 1.0 }.coerceIn(0.7, 1.5)
        // deepseek keys hold the API key's hashCode, the voice and the text; edge keys hold voice,
        // locale, rate and text. Azure and Aliyun get an empty key and are never cached.
        return when (mode) {
            "deepseek" -> "${deepseekKey(settings).hashCode()}|${settings.optString("deepseekVoice")}|$part"
            "edge" -> "edge|${settings.optString("edgeVoice")}|$locale|$rate|$part"
            else -> ""
        }
    }

    // 同一句话朗读几回只合成一次：先查内存，再查磁盘。
    // 缓存会被 worker 和 prefetchWorker 同时访问，读写都要加锁。
    private fun synthWithCache(context: Context, mode: String, settings: JSONObject, locale: String, part: String): ByteArray {
        val key = cacheKeyFor(mode, settings, locale, part)
        if (key.isNotEmpty()) {
            // Returning from inside let exits synthWithCache with the cached bytes.
            synchronized(synthCache) { synthCache[key] }?.let { return it }
            // 内存命中不了就看磁盘：重启后复听同一句，省一次合成。
            readDiskCache(context, key)?.let { bytes ->
                synchronized(synthCache) { synthCache[key] = bytes }
                return bytes
            }
        }
        val rate = settings.optDouble("speechRate", 1.0).let { if (it.isFinite()) it else 1.0 }.coerceIn(0.7, 1.5)
        // Any mode other than deepseek, azure and edge goes to aliyun.
        val bytes = when (mode) {
            "deepseek" -> deepseekBytes(settings, part, locale)
            "azure" -> azure(settings, part, locale)
            "edge" -> EdgeTts.synthesize(part, settings.optString("edgeVoice"), locale, rate)
            else -> aliyun(settings, part)
        }
        // Results over ENTRY_LIMIT are returned but not cached.
        if (key.isNotEmpty() && bytes.size <= ENTRY_LIMIT) {
            synchronized(synthCache) { synthCache[key] = bytes }
            writeDiskCache(context, key, bytes)
        }
        return bytes
    }

    // 最近合成的 6 段音频，按访问顺序淘汰。
    private val synthCache = object : LinkedHashMap<String, ByteArray>(4, 0.75f, true) {
        // Access order plus this check keeps the six most recently used entries; inserting a
        // seventh evicts the least recently used one.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?) = size > 6
    }

    // 能解析成 PCM 的 WAV 进 AudioTrack，其它进 MediaPlayer，失败都落回系统语音。
    private fun cloudPart(context: Context, parts: List<String>, index: Int, localeOverride: String, settings: JSONObject, mode: String, request: Int) {
        // The chain ends past the last part or once a newer request has taken over; finishing the
        // last part records no status.
        if (index >= parts.size || request != generation) return
        // Synthesis runs on the single worker. Playback returns to main and chains index+1 from
        // its completion, so parts play strictly in order.
        worker.execute {
            if (request != generation) return@execute
            try {
                val bytes = synthWithCache(context, mode, settings, localeOverride, parts[index])
                // 预取下一段，让段间衔接不留白。
                if (index + 1 < parts.size && mode in listOf("edge", "deepseek")) prefetchWorker.execute {
                    if (request == generation) runCatching {
                        synthWithCache(context, mode, settings, localeOverride, parts[index + 1])
                    }
                }
                // DeepSeek WAV that WavAudio can parse goes to AudioTrack, and WAV it cannot parse
                // goes to MediaPlayer. A body that is not WAV at all, such as an error JSON,
                // throws with a snippet.
                val pcm = if (mode == "deepseek") WavAudio.parse(bytes) else null
                if (mode == "deepseek" && pcm == null && !WavAudio.isWave(bytes)) {
                    throw IllegalStateException("云端朗读返回的不是音频：${bodySnippet(bytes)}")
                }
                if (pcm != null) {
                    main.post {
                        if (request != generation) return@post
                        playPcm(pcm, request, {
                            cloudPart(context, parts, index + 1, localeOverride, settings, mode, request)
                        }, { _ ->
                            // 出错原因已在 playPcm 里记过日志，这里直接回落系统语音。
                            systemRead(context, parts.drop(index).joinToString(""), localeOverride, request, mode)
                        })
                    }
                    return@execute
                }
                // Other modes are written as .mp3; azure and aliyun request MP3 in their calls.
                val suffix = if (mode == "deepseek") ".wav" else ".mp3"
                val file = File.createTempFile("reading-", suffix, context.cacheDir)
                file.writeBytes(bytes)
                main.post {
                    // A stop that came while the file was written leaves it unused, so it is
                    // deleted here.
                    if (request != generation) { file.delete(); return@post }
                    try {
                        audioFile = file
                        player = MediaPlayer().apply {
                            // Stored at once, so the catch below releases it if prepare or start throws.
                            SpeechReader.player = this
                            setAudioAttributes(attributes())
                            setDataSource(file.absolutePath)
                            setOnCompletionListener {
                                release()
                                SpeechReader.player = null
                                file.delete()
                                audioFile = null
                                // Advances with the same request, so a stop in between ends the
                                // chain.
                                cloudPart(context, parts, index + 1, localeOverride, settings, mode, request)
                            }
                            setOnErrorListener { mediaPlayer, what, extra ->
                                mediaPlayer.release()
                                SpeechReader.player = null
                                file.delete()
                                audioFile = null
                                Diag.warn(TAG, "cloud audio error mode=$mode what=$what extra=$extra, fallback to system")
                                // The fallback reads all text from this part on, joined back into
                                // one string. mode keeps the cloud name, so the fallback's status
                                // shows which path was used.
                                systemRead(context, parts.drop(index).joinToString(""), localeOverride, request, mode)
                                true
                            }
                            // Synchronous prepare on a local file; any exception here falls into
                            // the catch below.
                            prepare()
                            start()
                        }
                    } catch (e: Exception) {
                        // 播放器起不来就地回落系统语音。
                        Diag.warn(TAG, "cloud playback failed mode=$mode ${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}, fallback to system")
                        player?.release(); player = null; file.delete(); audioFile = null
                        systemRead(context, parts.drop(index).joinToString(""), localeOverride, request, mode)
                    }
                }
            } catch (e: Exception) {
                // A failure from a read that was stopped or replaced is not reported.
                if (request != generation) return@execute
                // 合成失败：通知调用方，剩下的部分改用系统语音读。
                Diag.warn(TAG, "cloud synth failed mode=$mode ${e.javaClass.simpleName}: ${e.message.orEmpty().take(120)}, fallback to system")
                // notify raises a cloud-unavailable toast and tells the caller; then the system
                // engine reads the remaining text on main.
                val detail = e.message ?: e.javaClass.simpleName
                notify(false, mode, "cloud-unavailable", localeOverride, "", true, "云端朗读失败：${detail.take(80)}")
                main.post { systemRead(context, parts.drop(index).joinToString(""), localeOverride, request, mode) }
            }
        }
    }

    /**
     * Takes the first 200 bytes as UTF-8, collapses whitespace and keeps at most 160 characters
     * for error messages; a decoding failure gives an empty string.
     */
    private fun bodySnippet(bytes: ByteArray): String = runCatching {
        String(bytes.copyOf(minOf(bytes.size, 200)), Charsets.UTF_8).replace(Regex("\\s+"), " ").trim()
    }.getOrDefault("").take(160)

    // 在 worker 上用 AudioTrack 播放 PCM，播完回调 onDone，出错回调 onError。
    private fun playPcm(pcm: WavAudio.Pcm, request: Int, onDone: () -> Unit, onError: (String) -> Unit) {
        // Occupies the worker for the whole part, which is why prefetching uses its own thread.
        worker.execute {
            var out: AudioTrack? = null
            try {
                if (request != generation) return@execute
                // More than two channels still get the stereo mask.
                val mask = if (pcm.channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
                val format = AudioFormat.Builder()
                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(pcm.sampleRate)
                    .setChannelMask(mask)
                    .build()
                // At least 16 KiB of buffer, the same size as each write below.
                val bufSize = AudioTrack.getMinBufferSize(pcm.sampleRate, mask, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(16 * 1024)
                out = AudioTrack(attributes(), format, bufSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE)
                track = out
                out.play()
                var offset = 0
                // A stop ends feeding at the next write.
                while (offset < pcm.data.size && request == generation) {
                    val wrote = out.write(pcm.data, offset, (pcm.data.size - offset).coerceAtMost(16 * 1024))
                    // write returns 0 or a negative error code on failure; feeding then stops, and
                    // only the wait below remains.
                    if (wrote <= 0) break
                    offset += wrote
                }
                // write 返回只代表进了缓冲区，不代表放完。等 playbackHead 追到总帧数
                // （最多多等 3 秒）再通知 done。
                val totalFrames = pcm.frames
                // Example: 48,000 frames at 24,000 Hz give 2000 ms plus 3000 ms, a 5 s limit.
                // coerceAtLeast(1) prevents division by zero.
                val deadline = System.currentTimeMillis() + totalFrames * 1000L / pcm.sampleRate.coerceAtLeast(1) + 3000
                // The infix 'and' binds tighter than '<'. playbackHeadPosition is an unsigned
                // 32-bit frame count held in an Int, so it is masked to a non-negative Long before
                // the comparison.
                while (request == generation && out.playbackHeadPosition.toLong() and 0xffff_ffffL < totalFrames && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20)
                }
                // Checked on the worker and again on main, because a stop can land between post
                // and run.
                if (request == generation) main.post { if (request == generation) onDone() }
            } catch (e: Exception) {
                val reason = "${e.javaClass.simpleName}: ${e.message.orEmpty().take(80)}"
                Diag.warn(TAG, "pcm playback failed $reason")
                main.post { if (request == generation) onError(reason) }
            } finally {
                // A newer playPcm may already have stored its own track, so only this one is
                // cleared. Release is wrapped because stopNow may have released it already.
                if (track === out) track = null
                runCatching { out?.pause(); out?.flush() }
                runCatching { out?.release() }
            }
        }
    }

    /**
     * Plain HTTP helper for azure and aliyun: GET, or POST when a body is given, with 5 s connect
     * and 10 s read timeouts. A non-2xx status, more than 2,000,000 bytes or an empty body throws
     * IllegalArgumentException without detail.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap(), body: ByteArray? = null): ByteArray {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 5000
            connection.readTimeout = 10000
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.outputStream.use { it.write(body) }
            }
            require(connection.responseCode in 200..299)
            connection.inputStream.use { stream ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = stream.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                        require(output.size() <= 2_000_000)
                    }
                }
            }.toByteArray().also { require(it.isNotEmpty()) }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Escapes the five XML special characters, '&' first so the entities added afterwards are not
     * escaped again. Example: 'a<b&c' becomes 'a&lt;b&amp;c'.
     */
    internal fun xml(value: String): String =
        value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&apos;")

    /**
     * Synthesizes one chunk as 16 kHz mono MP3 from SSML.
     */
    private fun azure(settings: JSONObject, text: String, requestedLocale: String): ByteArray {
        val region = settings.getString("azureRegion")
        // The region becomes part of the host name, so only lowercase letters, digits and hyphens
        // pass. A missing region or key throws JSONException, which cloudPart turns into a
        // fallback.
        require(Regex("[a-z0-9-]+").matches(region))
        // Blank uses the device language, and any tag that is not zh or en becomes zh-CN: 'fr-FR'
        // gives zh-CN, 'en-GB' stays.
        val locale = requestedLocale.ifBlank { defaultLanguage() }.takeIf { it.startsWith("zh") || it.startsWith("en") } ?: DEFAULT_LANG
        // Example: locale 'en-GB' with no configured voice picks en-US-JennyNeural.
        val voice = settings.optString("azureVoice").ifBlank {
            when {
                locale.startsWith("en") -> "en-US-JennyNeural"
                locale == "zh-HK" -> "zh-HK-HiuMaanNeural"
                locale == "zh-TW" -> "zh-TW-HsiaoChenNeural"
                else -> "zh-CN-XiaoxiaoNeural"
            }
        }
        // Attributes are single-quoted and xml escapes apostrophes, so no value can close an
        // attribute early.
        val ssml = "<speak version='1.0' xml:lang='${xml(locale)}'><voice name='${xml(voice)}'>${xml(text)}</voice></speak>"
        return request(
            "https://$region.tts.speech.microsoft.com/cognitiveservices/v1",
            mapOf(
                "Ocp-Apim-Subscription-Key" to settings.getString("azureKey"),
                "Content-Type" to "application/ssml+xml",
                "X-Microsoft-OutputFormat" to "audio-16khz-32kbitrate-mono-mp3",
            ),
            ssml.toByteArray(),
        )
    }

    /**
     * RFC 3986 style percent-encoding: URLEncoder writes spaces as '+', leaves '*' and escapes
     * '~', and these three replacements undo that. Example: 'a b*~' becomes 'a%20b%2A~'.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")

    /**
     * Guards the Aliyun token cache; save clears the token under the same lock.
     */
    private val tokenLock = Any()
    /**
     * Cached token, its expiry in epoch seconds, and the credential pair it was issued for.
     */
    @Volatile private var token = ""
    @Volatile private var tokenExpires = 0L
    @Volatile private var tokenKey = ""

    /**
     * Gets or reuses an access token, then fetches one chunk as 16 kHz MP3 from the streaming TTS
     * endpoint.
     */
    private fun aliyun(settings: JSONObject, text: String): ByteArray {
        val credentials = settings.getString("aliyunAccessKeyId") + settings.getString("aliyunSecret")
        // The token is created inside the lock, so concurrent worker and prefetch calls share one
        // request.
        val currentToken = synchronized(tokenLock) {
            // Refreshes when there is no token, when the credentials changed, or when 120 s or
            // less remain. Example: with expiry 1000, a time of 879 keeps the token and 880
            // fetches a new one.
            if (token.isEmpty() || credentials != tokenKey || System.currentTimeMillis() / 1000 >= tokenExpires - 120) {
                val timestamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.format(Date())
                // sortedMapOf keeps the parameters in key order for the canonical query that gets
                // signed. A fresh nonce and UTC timestamp go into each request.
                val parameters = sortedMapOf(
                    "AccessKeyId" to settings.getString("aliyunAccessKeyId"),
                    "Action" to "CreateToken",
                    "Format" to "JSON",
                    "Version" to "2019-02-28",
                    "SignatureMethod" to "HMAC-SHA1",
                    "SignatureVersion" to "1.0",
                    "SignatureNonce" to UUID.randomUUID().toString(),
                    "Timestamp" to timestamp,
                )
                val query = parameters.entries.joinToString("&") { (name, value) ->
                    "${encode(name)}=${encode(value)}"
                }
                val mac = Mac.getInstance("HmacSHA1")
                mac.init(SecretKeySpec((settings.getString("aliyunSecret") + "&").toByteArray(), "HmacSHA1"))
                // The string to sign is the method, the encoded '/' and the encoded query, signed
                // with HMAC-SHA1 keyed by the secret plus '&'.
                val signature = mac.doFinal("GET&%2F&${encode(query)}".toByteArray())
                val response = request(
                    "https://nls-meta.cn-shanghai.aliyuncs.com/?$query&Signature=${encode(MediaStore.encodeBase64(signature))}",
                )
                // A response without Token, Id or ExpireTime throws JSONException, which cloudPart
                // turns into a fallback.
                val tokenJson = JSONObject(response.toString(Charsets.UTF_8)).getJSONObject("Token")
                token = tokenJson.getString("Id")
                tokenExpires = tokenJson.getLong("ExpireTime")
                tokenKey = credentials
            }
            token
        }
        // Uses the default voice 'xiaoyun' when none is set; text and token are URL-encoded into
        // the query.
        val voice = settings.optString("aliyunVoice").ifBlank { "xiaoyun" }
        return request(
            "https://nls-gateway-cn-shanghai.aliyuncs.com/stream/v1/tts" +
                "?appkey=${encode(settings.getString("aliyunAppKey"))}" +
                "&token=${encode(currentToken)}&text=${encode(text)}" +
                "&format=mp3&sample_rate=16000&voice=${encode(voice)}",
        )
    }
}
