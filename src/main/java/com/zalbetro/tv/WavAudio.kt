package com.zalbetro.tv

object WavAudio {
    class Pcm(val sampleRate: Int, val channels: Int, val data: ByteArray, val frames: Long)

    fun isWave(bytes: ByteArray): Boolean = false
    fun parse(bytes: ByteArray): Pcm? = null
}
