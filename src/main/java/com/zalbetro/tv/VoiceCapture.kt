package com.zalbetro.tv

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** 录下学生的口头答案（16 kHz 单声道 16 位 PCM → WAV），交给 SpeechReader.transcribe 转成文字。 */
object VoiceCapture {
    private const val RATE = 16_000
    // transcribe 最多收 8 MiB，留出 WAV 头。
    private const val MAX_PCM = 8_388_608 - 44

    class Session(
        private val key: String,
        private val onState: (String) -> Unit,
        private val onResult: (String) -> Unit,
        private val onError: (String) -> Unit
    ) {
        private val main = Handler(Looper.getMainLooper())
        private val pcm = ByteArrayOutputStream()
        private var record: AudioRecord? = null
        private var reader: Thread? = null
        @Volatile private var recording = false
        @Volatile private var cancelled = false

        val active: Boolean get() = recording

        /** 打不开麦克风时返回 false。 */
        fun start(): Boolean {
            if (recording) return true
            val size = maxOf(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), RATE)
            val audio = try {
                AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
            } catch (e: Exception) {
                Diag.warn("Voice", "microphone unavailable: ${e.message}"); return false
            }
            try {
                if (audio.state != AudioRecord.STATE_INITIALIZED) { audio.release(); return false }
                audio.startRecording()
                if (audio.recordingState != AudioRecord.RECORDSTATE_RECORDING) { audio.release(); return false }
            } catch (e: Exception) {
                Diag.warn("Voice", "recording failed to start: ${e.message}"); audio.release(); return false
            }
            record = audio
            recording = true
            reader = Thread({
                val buffer = ByteArray(size)
                while (recording) {
                    val count = audio.read(buffer, 0, buffer.size)
                    if (count > 0 && pcm.size() + count <= MAX_PCM) synchronized(pcm) { pcm.write(buffer, 0, count) }
                }
            }, "VoiceCapture").also { it.start() }
            onState("recording")
            return true
        }

        /** 结束录音并在后台识别；结果与错误都回到主线程。 */
        fun stop() {
            if (!recording) return
            recording = false
            onState("recognizing")
            Thread({
                finishRecording()
                val outcome = runCatching { SpeechReader.transcribe(key, wave()) }
                main.post {
                    if (cancelled) return@post
                    outcome.onSuccess(onResult).onFailure { onError(it.message ?: "语音识别失败") }
                }
            }, "VoiceTranscribe").start()
        }

        /** 丢弃录音，不再回调。 */
        fun cancel() {
            cancelled = true
            if (!recording) return
            recording = false
            Thread({ finishRecording() }, "VoiceCancel").start()
        }

        private fun finishRecording() {
            reader?.join(2000)
            record?.let { runCatching { it.stop() }; it.release() }
            record = null
        }

        private fun wave(): ByteArray {
            val data = synchronized(pcm) { pcm.toByteArray() }
            val head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
            head.put("RIFF".toByteArray()).putInt(36 + data.size).put("WAVE".toByteArray())
            head.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(RATE).putInt(RATE * 2)
                .putShort(2).putShort(16)
            head.put("data".toByteArray()).putInt(data.size)
            return head.array() + data
        }
    }
}
