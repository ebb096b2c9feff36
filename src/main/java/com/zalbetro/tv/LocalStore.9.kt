package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class LocalStore(context: Context) : SQLiteOpenHelper(context, "zalbetro.db", null, 8) {
    companion object {
        /**
         * These kv keys are never written to a backup.
         */
        private val SECRET_KV_KEYS = setOf("admin_token", "speech_settings", "grading_settings", "parent_access")
    }

    private val appContext: Context = context.applicationContext
    private val mediaDir: File = File(appContext.filesDir, "media")

    fun exportBackup(includeQuestions: Boolean): JSONObject {
        ensureDefaultChild()
        val kv = JSONObject()
        // 密钥不随备份明文导出。
        readableDatabase.rawQuery("SELECT k,v FROM kv", null).use { cursor ->
            while (cursor.moveToNext()) {
                // Rows with a null key are skipped.
                val key = cursor.getString(0) ?: continue
                if (key in SECRET_KV_KEYS) continue
                kv.put(key, cursor.getString(1) ?: "")
            }
        }
        val questions = JSONArray()
        if (includeQuestions) {
            // The literal columns give each row zero stats and a last_correct of -1. The stats
            // object is then removed, because per-child stats are exported separately in
            // questionStats.
            val rows = readQuestions("SELECT questions.*,0 AS presented,0 AS answered_count,0 AS correct_count,-1 AS last_correct FROM questions ORDER BY rowid ASC", emptyArray())
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // Question media is inlined from mediaDir, so the backup carries it rather than
                // file references.
                questions.put(MediaStore.inlineQuestionMedia(mediaDir, row).apply { remove("stats") })
            }
        }
        val questionStats = JSONArray()
        readableDatabase.rawQuery("SELECT qid,child,presented,answered,correct,last_at,last_correct FROM question_stats", null).use { cursor ->
            while (cursor.moveToNext()) {
                questionStats.put(JSONObject()
                    .put("qid", cursor.getString(0))
                    .put("child", cursor.getString(1) ?: "")
                    .put("presented", cursor.getInt(2))
                    .put("answered", cursor.getInt(3))
                    .put("correct", cursor.getInt(4))
                    .put("lastAt", cursor.getLong(5))
                    .put("lastCorrect", cursor.getInt(6)))
            }
        }
        val questionProgress = JSONArray()
        readableDatabase.rawQuery("SELECT qid,child,repetitions,interval_days,ease,due_at,updated_at FROM question_progress", null).use { cursor ->
            while (cursor.moveToNext()) {
                questionProgress.put(JSONObject()
                    .put("qid", cursor.getString(0))
                    .put("child", cursor.getString(1) ?: "")
                    .put("repetitions", cursor.getInt(2))
                    .put("intervalDays", cursor.getLong(3))
                    .put("ease", cursor.getDouble(4))
                    .put("dueAt", cursor.getLong(5))
                    .put("updatedAt", cursor.getLong(6)))
            }
        }
        val events = JSONArray()
        // Only the 5000 newest events are exported, listed newest first, so older history is
        // dropped from the backup.
        readableDatabase.rawQuery("SELECT type,payload,ts,child FROM events ORDER BY id DESC LIMIT 5000", null).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that does not parse as a JSON object is exported as its raw string, so
                // one bad row does not abort the backup.
                val payload = try {
                    JSONObject(cursor.getString(1) ?: "{}")
                } catch (exception: Exception) {
                    cursor.getString(1) ?: "{}"
                }
                events.put(JSONObject()
                    .put("type", cursor.getString(0) ?: "")
                    .put("payload", payload)
                    .put("ts", cursor.getLong(2))
                    .put("child", cursor.getString(3) ?: ""))
            }
        }
        val reviews = JSONArray()
        // Only the 200 most recent reviews are kept.
        readableDatabase.rawQuery("SELECT payload FROM reviews ORDER BY ts DESC LIMIT 200", null).use { cursor ->
            while (cursor.moveToNext()) {
                val review = try {
                    JSONObject(cursor.getString(0) ?: "{}")
                } catch (_: Exception) {
                    // Ignore one damaged review payload; a backup should preserve the rest.
                    continue
                }
                val input = review.optJSONObject("input")
                if (input != null) {
                    val drawing = input.optString("drawing")
                    if (drawing.isNotEmpty()) {
                        // The drawing file reference becomes an inline data URL. If no data URL
                        // can be made, the field is dropped rather than left pointing at a file
                        // the restoring device lacks.
                        val dataUrl = MediaStore.toDataUrl(mediaDir, drawing)
                        if (dataUrl.isEmpty()) input.remove("drawing") else input.put("drawing", dataUrl)
                    }
                }
                (review.optJSONObject("question"))?.let { question -> review.put("question", MediaStore.inlineQuestionMedia(mediaDir, question)) }
                reviews.put(review)
            }
        }
        // The running flag is removed, so the backup stores settings without the automation's
        // current run state.
        val bankAutomation = BankAutomation.settings(this).also { it.remove("running") }
        return JSONObject()
            .put("format", "zalbetro-backup")
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("appVersion", "0.5.0")
            .put("deviceName", Prefs.deviceName(appContext))
            .put("includeQuestions", includeQuestions)
            .put("activeChild", activeChild())
            .put("children", children())
            .put("kv", kv)
            .put("questions", questions)
            .put("questionStats", questionStats)
            .put("questionProgress", questionProgress)
            .put("events", events)
            .put("reviews", reviews)
            .put("speech", SpeechReader.settings(this))
            .put("grading", GradingService.settings(this, false))
            .put("bankAutomation", bankAutomation)
    }

}
