package com.zalbetro.tv

import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/** Calls the running app's LAN server on loopback, as the device page or a parent would. */
object TestHttp {
    class Reply(val code: Int, val body: String) {
        val json: JSONObject get() = JSONObject(body)
    }

    fun call(method: String, path: String, body: String? = null, headers: Map<String, String> = emptyMap()): Reply {
        val port = DeviceRuntime.server!!.boundPort
        val conn = URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection
        conn.requestMethod = method
        headers.forEach { (k, v) -> conn.setRequestProperty(k, v) }
        if (body != null) {
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.outputStream.use { it.write(body.toByteArray()) }
        }
        val code = conn.responseCode
        val stream = if (code < 400) conn.inputStream else conn.errorStream
        return Reply(code, stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty())
    }

    /** A request carrying the device token, as the device page sends it. */
    fun device(method: String, path: String, body: String? = null): Reply =
        call(method, path, body, mapOf("X-Device-Token" to AdminAuth.deviceToken))

    /** Sets the parent password (first use) and returns a logged-in bearer header. */
    fun parent(password: String = "secret123"): Map<String, String> {
        val context = DeviceRuntime.appContext
        if (!AdminAuth.configured(context)) AdminAuth.setPassword(context, password)
        return mapOf("Authorization" to "Bearer " + AdminAuth.login(context, password)!!)
    }
}
