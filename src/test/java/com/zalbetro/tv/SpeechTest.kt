/*
 * Exercises the speech features through the app's loopback HTTP routes and DeviceBridge, using
 * Robolectric shadows for the package manager and the TTS engine. Routes that wait on engine
 * start-up are called from another thread through `turning`, because TtsEngineShadow posts its
 * init callback to the main looper. Pure helpers are tested directly: WavAudio parsing of
 * hand-built RIFF bytes, and EdgeTts message building and turn assembly.
 */
package com.zalbetro.tv

import android.app.Activity
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.speech.tts.TextToSpeech
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.FutureTask
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class SpeechTest {
    /**
     * Lazy, so the first test that needs parent auth sets the password and logs in once for this
     * instance.
     */
    private val auth by lazy { TestHttp.parent() }

    /** Calls a route from another thread while the main looper turns as the README's start turns it. */
    private fun turning(method: String, path: String, body: String? = null): JSONObject {
        val task = FutureTask { TestHttp.call(method, path, body, auth) }
        Thread(task).start()
        // A plain blocking call would wait forever on work queued to the main looper, so the test
        // thread advances the looper in 100 ms steps until the request finishes.
        while (!task.isDone) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(100) }
        return task.get().json
    }

    @Test
    fun settingsSaveAndHideKeys() {
        val input = JSONObject().put("mode", "edge").put("edgeVoice", "zh-HK-HiuGaaiNeural").put("azureKey", "k-secret")
        assertEquals(200, TestHttp.call("PUT", "/api/speech", input.toString(), auth).code)
        val got = TestHttp.call("GET", "/api/speech", null, auth)
        assertEquals("edge", got.json.getString("mode"))
        assertEquals("zh-HK-HiuGaaiNeural", got.json.getString("edgeVoice"))
        // The saved key comes back only as a flag, and the raw value must not appear anywhere in
        // the body.
        assertTrue(got.json.getBoolean("azureKeySet"))
        assertFalse(got.body.contains("k-secret"))
        // Only the voices Edge offers are taken.
        assertEquals(400, TestHttp.call("PUT", "/api/speech", "{\"edgeVoice\":\"fr-FR-DeniseNeural\"}", auth).code)
    }

    @Test
    fun enginesAndProbeReportTheInstalledEngine() {
        // Registers a fake engine package whose service answers the TTS service action, so the
        // engines route and the probe find it as the default engine.
        val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        pm.installPackage(PackageInfo().apply {
            packageName = "com.example.tts"
            applicationInfo = ApplicationInfo().apply { packageName = "com.example.tts"; nonLocalizedLabel = "示例语音" }
        })
        val service = ComponentName("com.example.tts", "com.example.tts.Engine")
        pm.addServiceIfNotPresent(service)
        pm.addIntentFilterForService(service, IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE))
        val installer = ComponentName("com.example.tts", "com.example.tts.Install")
        pm.addActivityIfNotPresent(installer)
        // The DEFAULT category is needed for an implicit startActivity to resolve to this
        // installer.
        pm.addIntentFilterForActivity(installer, IntentFilter(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA).apply { addCategory("android.intent.category.DEFAULT") })

        val engines = TestHttp.call("GET", "/api/speech/engines", null, auth).json
        assertEquals("com.example.tts", engines.getString("defaultEngine"))
        assertEquals("示例语音", engines.getJSONArray("engines").getJSONObject(0).getString("label"))
        // The probe waits for the engine's onInit, which only fires once the main looper turns.
        val probe = turning("GET", "/api/speech/probe?language=zh-CN")
        assertTrue(probe.getBoolean("initialised"))
        assertTrue(probe.getBoolean("available"))
        assertEquals("com.example.tts", probe.getString("engine"))
        // zh-CN comes first because TtsEngineShadow adds zh-CN before en-US.
        assertEquals("zh-CN", probe.getJSONArray("voices").getJSONObject(0).getString("locale"))
        assertTrue(TestHttp.call("POST", "/api/speech/install-voice", "{}", auth).json.getBoolean("ok"))
        val opened = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals("com.example.tts", opened.`package`)
    }

    @Test
    fun testReadReachesTheSystemEngine() {
        val status = turning("POST", "/api/speech/test", "{\"text\":\"今天天气不错\"}")
        assertTrue(status.getBoolean("ok"))
        assertEquals("system", status.getString("mode"))
        assertEquals("ok", status.getString("reason"))
        // The device page reads through DeviceBridge.
        val bridge = DeviceBridge(Robolectric.buildActivity(Activity::class.java).setup().get())
        bridge.readInLanguage("Good morning", "en-US")
        // DeviceBridge's reads run on the main thread, so they only reach the engine after idling.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("en-US", JSONObject(bridge.speechStatus()).getString("language"))
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertEquals("Good morning", engine.lastSpokenText)
        bridge.stopReading()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.isStopped)
        // An engine that keeps refusing is rebuilt once, then the failure is reported.
        TtsEngineShadow.speakErrors = 2
        bridge.readInLanguage("Good night", "en-US")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("speak-error", JSONObject(bridge.speechStatus()).getString("reason"))
    }

    /**
     * Builds a RIFF file in memory: a 16-byte fmt body with the given format tag and bit depth,
     * two channels at 22050 Hz, block align 4, then a padded LIST chunk and the data chunk.
     */
    private fun wav(format: Int, bits: Int, data: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // Writes a little-endian field of `size` bytes, filled by the lambda.
        fun le(size: Int, fill: ByteBuffer.() -> Unit) = out.write(ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN).apply(fill).array())
        out.write("RIFF".toByteArray()); le(4) { putInt(0) }; out.write("WAVE".toByteArray())
        out.write("fmt ".toByteArray())
        // 20 bytes: the 4-byte chunk size (16) followed by the 16-byte fmt body.
        le(20) { putInt(16); putShort(format.toShort()); putShort(2); putInt(22050); putInt(22050 * 4); putShort(4); putShort(bits.toShort()) }
        // An odd-sized chunk before the data is skipped with its pad byte.
        out.write("LIST".toByteArray()); le(4) { putInt(3) }; out.write(byteArrayOf(1, 2, 3, 0))
        out.write("data".toByteArray()); le(4) { putInt(data.size) }; out.write(data)
        return out.toByteArray()
    }

    @Test
    fun wavParsesToPcmAndOthersDoNot() {
        // Eight bytes of 16-bit stereo at 4 bytes per frame give 2 frames.
        val samples = ByteArray(8) { it.toByte() }
        val pcm = WavAudio.parse(wav(1, 16, samples))!!
        assertEquals(22050, pcm.sampleRate)
        assertEquals(2, pcm.channels)
        assertEquals(2L, pcm.frames)
        assertArrayEquals(samples, pcm.data)
        // The same layout at 8 bits is refused, so only 16-bit PCM parses.
        assertNull(WavAudio.parse(wav(1, 8, samples)))
        // Bytes that open with an ID3 tag rather than RIFF.
        val mp3 = "ID3\u0004\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000".toByteArray()
        assertFalse(WavAudio.isWave(mp3))
        assertNull(WavAudio.parse(mp3))
    }

    @Test
    fun edgeMessagesAreFramedAndParsed() {
        // Rate 1.2 becomes '+20%', pitch 0 becomes '+0Hz', and the '<' in the text is escaped as
        // &lt;.
        val ssml = EdgeTts.ssmlMessage("r1", "a<b", "zh-CN-XiaoxiaoNeural", 1.2, 0)
        val head = EdgeTts.headers(ssml)
        assertEquals("ssml", head["Path"])
        assertEquals("r1", head["X-RequestId"])
        assertTrue(ssml.endsWith("<voice name='Microsoft Server Speech Text to Speech Voice (zh-CN, XiaoxiaoNeural)'>" +
            "<prosody pitch='+0Hz' rate='+20%' volume='+0%'>a&lt;b</prosody></voice></speak>"))
        // An English read gets an English voice even when a Chinese one is chosen.
        assertEquals("en-US-JennyNeural", EdgeTts.voiceFor("zh-CN-XiaoxiaoNeural", "en-US"))

        val turn = EdgeTts.Turn()
        // A binary frame is a 2-byte big-endian header length, the header text, then the audio
        // bytes.
        fun frame(header: String, audio: ByteArray): ByteArray {
            val h = header.toByteArray()
            return byteArrayOf((h.size shr 8).toByte(), h.size.toByte()) + h + audio
        }
        turn.binary(frame("X-RequestId:r1\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n", byteArrayOf(1, 2)))
        // The metadata frame's byte 9 is left out of the audio, so only the two audio frames join,
        // as 1, 2, 3.
        turn.binary(frame("X-RequestId:r1\r\nPath:audio.metadata\r\n", byteArrayOf(9)))
        turn.binary(frame("X-RequestId:r1\r\nContent-Type:audio/mpeg\r\nPath:audio\r\n", byteArrayOf(3)))
        // text returns true only for turn.end, which marks the turn as finished.
        assertFalse(turn.text("X-RequestId:r1\r\nPath:turn.start\r\n\r\n{}"))
        assertTrue(turn.text("X-RequestId:r1\r\nPath:turn.end\r\n\r\n{}"))
        assertArrayEquals(byteArrayOf(1, 2, 3), turn.audio())
    }
}
