/*
 * Keeps a rolling diagnostic log in the app's files directory and packages it for export and crash
 * upload. Each write rotates the current file once it reaches 1 MiB, appends one timestamped line
 * and mirrors the message to logcat. read merges the backups and the current file, oldest first.
 * export and buildCrashZip build in-memory zips of the log files plus device.json, and
 * uploadPendingCrash sends the crash zip from a background thread. write and clear are
 * synchronized on the object, and rotate runs only inside write.
 */
package com.zalbetro.tv

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONArray
import org.json.JSONObject

object Diag {
    private const val FILE = "sotv.log"
    /**
     * Rotation is checked before each append, so the current file can exceed this by at most one
     * line before the next write rotates it.
     */
    private const val MAX_BYTES = 1_048_576L
    /**
     * Number of numbered backups kept; with 3 the log spans sotv.log.3, .2, .1 and sotv.log, and
     * the oldest backup is overwritten on each rotation.
     */
    private const val KEEP = 3
    /**
     * SimpleDateFormat is not thread-safe; it is used only inside the synchronized write.
     * Timestamps carry no year.
     */
    private val format = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US)

    /**
     * mkdirs runs on every call and its result is ignored, so an existing directory is fine.
     */
    private fun dir(context: Context): File = File(context.filesDir, "logs").apply { mkdirs() }

    @Synchronized
    fun write(level: String, tag: String, message: String) {
        try {
            val context = DeviceRuntime.appContext
            // Rotating before the append puts the new line into the fresh file rather than the one
            // just renamed.
            rotate(context)
            val line = "${format.format(Date())} $level/$tag ${Thread.currentThread().name}: $message\n"
            File(dir(context), FILE).appendText(line)
            // The details also go to logcat.
            Log.println(
                if (level == "E") Log.ERROR else Log.INFO,
                "ZalbeTro-$tag", message
            )
        } catch (_: Throwable) {
            // Diagnostics never throw.
        }
    }

    fun info(tag: String, message: String) = write("I", tag, message)
    fun warn(tag: String, message: String) = write("W", tag, message)
    fun error(tag: String, message: String, throwable: Throwable? = null) {
        // For IllegalStateException("x") and message "load", the first line reads "load |
        // IllegalStateException: x".
        val detail = if (throwable == null) "" else " | ${throwable::class.java.simpleName}: ${throwable.message.orEmpty()}"
        write("E", tag, message + detail)
        // The stack trace is a second, separate write capped at 8000 characters, so another
        // thread's line can land between the two.
        if (throwable != null) write("E", tag, throwable.stackTraceToString().take(8000))
    }

    private fun rotate(context: Context) {
        val current = File(dir(context), FILE)
        if (!current.exists() || current.length() < MAX_BYTES) return
        // With KEEP = 3 this moves .2 to .3 (deleting the old .3) and then .1 to .2, freeing the
        // .1 name.
        for (index in KEEP - 1 downTo 1) {
            val src = File(dir(context), "$FILE.$index")
            val dst = File(dir(context), "$FILE.${index + 1}")
            if (src.exists()) {
                dst.delete()
                src.renameTo(dst)
            }
        }
        // No new file is created here; the next appendText creates sotv.log again.
        current.renameTo(File(dir(context), "$FILE.1"))
    }

    /** Returns the last [limit] lines, oldest first (optionally filtered by a string). */
    fun read(context: Context, limit: Int = 500, query: String = ""): JSONArray {
        val lines = ArrayList<String>()
        // The order .3, .2, .1, current makes the merged list oldest first.
        val files = (KEEP downTo 1).map { File(dir(context), "$FILE.$it") } + File(dir(context), FILE)
        for (file in files) {
            if (!file.exists()) continue
            try {
                // The limit is applied per file before filtering, so a query only searches the
                // last limit lines of each file.
                lines.addAll(file.readLines().takeLast(limit))
            } catch (_: Exception) {}
        }
        // The match is a case-insensitive substring check on the trimmed query; a blank query
        // keeps every line.
        val filtered = if (query.trim().isEmpty()) lines
            else lines.filter { it.lowercase(Locale.ROOT).contains(query.trim().lowercase(Locale.ROOT)) }
        // The limit is applied again after merging and filtering, so at most limit lines are
        // returned, taken from the newest end.
        return JSONArray(filtered.takeLast(limit))
    }

    @Synchronized
    fun clear(context: Context) {
        try {
            // Removes the backups as well as the current file, but keeps the directory. Because
            // this is synchronized, it cannot run in the middle of a write.
            dir(context).listFiles()?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    private fun buildDeviceJson(context: Context): JSONObject = JSONObject()
        .put("app", "ZalbeTro")
        .put("version", BuildConfig.VERSION_NAME)
        .put("versionCode", BuildConfig.VERSION_CODE)
        .put("flavor", BuildConfig.FLAVOR)
        .put("package", context.packageName)
        .put("model", Build.MODEL)
        .put("manufacturer", Build.MANUFACTURER)
        .put("android", Build.VERSION.RELEASE)
        .put("sdk", Build.VERSION.SDK_INT)
        .put("uptimeMinutes", SystemClock.elapsedRealtime() / 60_000)
        .put("monitor", GateService.diagnostics(context))
        .put("autostart", Watchdog.report(context))
        .put("update", Updater.status(context))

    /** Builds the log zip: every file in logs/ plus device.json and config.json. */
    fun export(context: Context): ByteArray {
        // The zip is built entirely in memory. export is not synchronized, so a file may be read
        // while a line is being appended to it.
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            dir(context).listFiles()?.filter { it.isFile }?.forEach { file ->
                zip.putNextEntry(ZipEntry("logs/${file.name}"))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("device.json"))
            zip.write(buildDeviceJson(context).toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // The config goes in too (left out if it cannot be read).
            try {
                // config() is called before the entry is opened, so if it throws, no empty
                // config.json entry is written.
                val cfg = DeviceRuntime.store.config()
                zip.putNextEntry(ZipEntry("config.json"))
                zip.write(cfg.toString(2).toByteArray(Charsets.UTF_8))
                zip.closeEntry()
            } catch (_: Exception) {}
        }
        return out.toByteArray()
    }

    /**
     * Automatic crash upload (only with consent).
     * Packs the crash summary saved by the previous process, the logs and device.json into one
     * zip and POSTs it to the endpoint. On an HTTP error the summary is written back as pending.
     */
    fun uploadPendingCrash(context: Context, endpoint: String, token: String) {
        // Returns without logging when there is no consent, the endpoint is blank or no crash
        // summary is pending.
        if (!Prefs.crashUploadConsent(context) || endpoint.isBlank() || !CrashDetector.hasPending(context)) return
        Thread {
            var conn: HttpURLConnection? = null
            try {
                // The summary is cleared before any network work, so only the HTTP-error branch
                // restores it.
                val summary = CrashDetector.readAndClear(context)
                val zipBytes = buildCrashZip(context, summary)
                conn = URL(endpoint).openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $token")
                conn.setRequestProperty("Content-Type", "application/zip")
                conn.setRequestProperty("X-App-Version", BuildConfig.VERSION_NAME)
                conn.setRequestProperty("X-App-VersionCode", BuildConfig.VERSION_CODE.toString())
                conn.setRequestProperty("X-Device-Model", Build.MODEL)
                conn.setRequestProperty("X-Device-Manufacturer", Build.MANUFACTURER)
                conn.setRequestProperty("X-Android-SDK", Build.VERSION.SDK_INT.toString())
                conn.connectTimeout = 15_000
                conn.readTimeout = 20_000
                conn.doOutput = true
                conn.outputStream.use { it.write(zipBytes) }
                // Reading responseCode completes the request. Any code outside 200..299, including
                // redirects, counts as a failure.
                val code = conn.responseCode
                if (code in 200..299) {
                    info("Crash", "upload ok → $endpoint (${zipBytes.size} bytes, HTTP $code)")
                } else {
                    // A failed upload writes the crash summary back as pending, so the next start retries it.
                    warn("Crash", "upload failed: HTTP $code — writing back pending for retry")
                    CrashDetector.writePending(context, summary)
                }
                conn.disconnect()
            } catch (e: Exception) {
                // An exception is only logged; the summary is not written back as pending.
                warn("Crash", "upload error: ${e.javaClass.simpleName}: ${e.message}")
                conn?.disconnect()
            }
        }.apply { name = "crash-upload"; isDaemon = true }.start()
    }

    /**
     * Unlike export, this puts the crash summary first, orders the log files by modification time
     * (oldest first) and leaves out config.json.
     */
    private fun buildCrashZip(context: Context, summary: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("crash_summary.txt"))
            zip.write(summary.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
            // Every file in logs/, sorted, goes into the zip.
            dir(context).listFiles()?.filter { it.isFile }?.sortedBy { it.lastModified() }?.forEach { file ->
                zip.putNextEntry(ZipEntry("logs/${file.name}"))
                zip.write(file.readBytes())
                zip.closeEntry()
            }
            zip.putNextEntry(ZipEntry("device.json"))
            zip.write(buildDeviceJson(context).toString(2).toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    /** Logs an uncaught exception, then hands it to the default handler (the crash is not hidden). */
    fun installCrashHandler() {
        // The previous handler is captured before being replaced, so it still runs after logging
        // and the platform's crash behaviour is kept.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                write("E", "Crash", "thread=${thread.name} ${throwable::class.java.name}: ${throwable.message}")
                // Calls write directly, with a larger 12,000-character cap than error uses;
                // failures inside are swallowed so the previous handler is always reached.
                write("E", "Crash", throwable.stackTraceToString().take(12_000))
            } catch (_: Throwable) {}
            previous?.uncaughtException(thread, throwable)
        }
    }
}
