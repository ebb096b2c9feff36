package com.zalbetro.tv

/**
 * 读 WAV（RIFF）文件：云端语音返回的 16 位 PCM 交给 AudioTrack 直接播放。
 */
object WavAudio {
    class Pcm(val sampleRate: Int, val channels: Int, val data: ByteArray, val frames: Long)

    fun isWave(bytes: ByteArray): Boolean =
        bytes.size >= 12 && tag(bytes, 0) == "RIFF" && tag(bytes, 8) == "WAVE"

    /**
     * Walks the chunks after the 12-byte RIFF header to "fmt " and "data". Only plain PCM
     * (format 1) at 16 bits per sample is returned; anything else gives null.
     */
    fun parse(bytes: ByteArray): Pcm? {
        if (!isWave(bytes)) return null
        var offset = 12
        var channels = 0
        var sampleRate = 0
        var pcm16 = false
        while (offset + 8 <= bytes.size) {
            val id = tag(bytes, offset)
            val size = int32(bytes, offset + 4)
            val body = offset + 8
            if (id == "fmt " && size >= 16 && body + 16 <= bytes.size) {
                pcm16 = int16(bytes, body) == 1 && int16(bytes, body + 14) == 16
                channels = int16(bytes, body + 2)
                sampleRate = int32(bytes, body + 4).toInt()
            } else if (id == "data") {
                if (!pcm16 || channels <= 0 || sampleRate <= 0) return null
                // Streamed WAVs may carry a size larger than what was written (often 0xFFFFFFFF):
                // the data runs to the end of the bytes then, cut to whole frames.
                val frameBytes = channels * 2
                val available = minOf(size, (bytes.size - body).toLong())
                val frames = available / frameBytes
                if (frames <= 0) return null
                return Pcm(sampleRate, channels, bytes.copyOfRange(body, body + (frames * frameBytes).toInt()), frames)
            }
            // Chunks are padded to an even length.
            val next = body + size + (size and 1)
            if (next > bytes.size) return null
            offset = next.toInt()
        }
        return null
    }

    private fun tag(b: ByteArray, at: Int) = String(b, at, 4, Charsets.US_ASCII)

    private fun int16(b: ByteArray, at: Int) = (b[at].toInt() and 0xff) or ((b[at + 1].toInt() and 0xff) shl 8)

    private fun int32(b: ByteArray, at: Int): Long =
        (int16(b, at).toLong() or (int16(b, at + 2).toLong() shl 16))
}
