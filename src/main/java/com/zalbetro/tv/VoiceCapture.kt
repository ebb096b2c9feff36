package com.zalbetro.tv

object VoiceCapture {
    class Session(
        private val key: String,
        private val onState: (String) -> Unit,
        private val onResult: (String) -> Unit,
        private val onError: (String) -> Unit
    ) {
        val active: Boolean get() = false
        fun start(): Boolean = false
        fun stop() {}
        fun cancel() {}
    }
}
