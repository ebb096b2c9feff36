package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

class LocalStore(private val appContext: Context) : SQLiteOpenHelper(appContext, "zalbetro.db", null, 1) {
  // 保护 cachedChild 的读写
  private val childLock = Any()
  @Volatile
  private var cachedChild: String? = null
  private val configCache = ConcurrentHashMap<String, String>()

  companion object {
    // Keys here are never written from the backup's kv object. Grading and speech settings come
    // back only through their own merge step below.
    private val SECRET_KV_KEYS = setOf("admin_token", "speech_settings", "grading_settings", "parent_access")
  }

  fun restoreBackup(backup: JSONObject, mode: String): JSONObject {
    if (backup.optString("format") != "zalbetro-backup") throw IllegalArgumentException("不是有效的题了个题备份文件")
    if (mode !in listOf("replace", "merge")) throw IllegalArgumentException("恢复模式仅支持 replace 或 merge")
    val replace = mode == "replace"
    val db = writableDatabase
    // Replace overwrites rows with the same key. Merge keeps the local row and drops the backup's.
    val conflict = if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
    // 暂存恢复前的 grading/speech 设置,备份中缺失的密钥沿用本机旧值
    val oldGrading = runCatching { JSONObject(rawGet("grading_settings", "{}")) }.getOrDefault(JSONObject())
    val oldSpeech = runCatching { JSONObject(rawGet("speech_settings", "{}")) }.getOrDefault(JSONObject())
    db.beginTransaction()
    try {
      // The kv rows kept are not the same as SECRET_KV_KEYS, so replace deletes parent_access and
      // nothing restores it. The question bank is cleared only when the backup carries questions
      // and includeQuestions is not false.
      if (replace) { db.delete("children", null, null); db.delete("events", null, null); db.delete("reviews", null, null); db.delete("question_progress", null, null); db.delete("question_stats", null, null); db.delete("kv", "k NOT IN ('admin_token','grading_settings','speech_settings','onboarded')", null); if (backup.optBoolean("includeQuestions", true) && backup.has("questions")) db.delete("questions", null, null) }
      // At most 8 children are read. A blank name becomes 孩子N from the array index (index 2 gives
      // 孩子3) and is cut to 12 characters.
      backup.optJSONArray("children")?.let { arr -> for (i in 0 until minOf(arr.length(), 8)) { val obj = arr.optJSONObject(i) ?: continue; val id = obj.optString("id"); val name = obj.optString("name").trim().ifEmpty { "孩子${i + 1}" }.take(12); db.insertWithOnConflict("children", null, ContentValues().apply { put("id", id); put("name", name); put("created_at", obj.optLong("createdAt", System.currentTimeMillis())) }, if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE) } }
      ensureDefaultChild()
      // 敏感 KV 不从备份恢复
      backup.optJSONObject("kv")?.let { kv ->
        kv.keys().forEach { k -> if (k !in SECRET_KV_KEYS) db.insertWithOnConflict("kv", null, ContentValues().apply { put("k", k); put("v", kv.optString(k, "")) }, conflict) }
      }
      // 激活孩子:仅 replace 且该孩子存在时覆盖;merge 保留当前
      val activeChild = backup.optString("activeChild", "")
      // Runs after the children are restored, so the existence check sees the backup's children.
      // Merge never changes the active child.
      if (replace && childExists(activeChild)) rawSet("active_child", activeChild)
      // At most 50000 are read. In merge, a question whose id already exists is skipped, and one
      // without an id is always upserted.
      backup.optJSONArray("questions")?.let { arr -> for (i in 0 until minOf(arr.length(), 50000)) { val q = arr.optJSONObject(i) ?: continue; if (replace || q.optString("id").isEmpty() || !questionExists(q.optString("id"))) upsertQuestion(q) } }
      // Counters below zero become 0, and lastCorrect is clamped to -1..1.
      backup.optJSONArray("questionStats")?.let { arr -> for (i in 0 until arr.length()) { val item = arr.optJSONObject(i) ?: continue; val qid = item.optString("qid"); if (qid.isEmpty()) continue; db.insertWithOnConflict("question_stats", null, ContentValues().apply { put("qid", qid); put("child", item.optString("child", "")); put("presented", item.optInt("presented", 0).coerceAtLeast(0)); put("answered", item.optInt("answered", 0).coerceAtLeast(0)); put("correct", item.optInt("correct", 0).coerceAtLeast(0)); put("last_at", item.optLong("lastAt", 0)); put("last_correct", item.optInt("lastCorrect", -1).coerceIn(-1, 1)) }, conflict) } }
      // NaN and infinity fail the abs check and fall back to 2.5. A finite ease below 1.3 is
      // raised, so 0.9 becomes 1.3.
      backup.optJSONArray("questionProgress")?.let { arr -> for (i in 0 until arr.length()) { val item = arr.optJSONObject(i) ?: continue; val qid = item.optString("qid"); if (qid.isEmpty()) continue; db.insertWithOnConflict("question_progress", null, ContentValues().apply { put("qid", qid); put("child", item.optString("child", "")); put("repetitions", item.optInt("repetitions", 0).coerceAtLeast(0)); put("interval_days", item.optLong("intervalDays", 0).coerceAtLeast(0)); put("ease", item.optDouble("ease", 2.5).takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }?.coerceAtLeast(1.3) ?: 2.5); put("due_at", item.optLong("dueAt", 0)); put("updated_at", item.optLong("updatedAt", 0)) }, conflict) } }
      // Only the first 5000 entries are read, inserted from last to first. Merge skips an event
      // whose type, ts and child already exist.
      backup.optJSONArray("events")?.let { arr -> for (i in minOf(arr.length(), 5000) - 1 downTo 0) { val item = arr.optJSONObject(i) ?: continue; val type = item.optString("type"); if (type.isEmpty()) continue; val payload = item.optJSONObject("payload")?.toString() ?: item.optString("payload", "{}"); val ts = item.optLong("ts", System.currentTimeMillis()); val child = item.optString("child", ""); if (!replace) { val duplicate = db.rawQuery("SELECT 1 FROM events WHERE type=? AND ts=? AND child=? LIMIT 1", arrayOf(type, ts.toString(), child)).use { it.moveToFirst() }; if (duplicate) continue } ; db.execSQL("INSERT INTO events(type,payload,ts,child) VALUES(?,?,?,?)", arrayOf(type, payload, ts, child)) } }
      // At most 200 are read. The entry is copied before its media is migrated, so the backup
      // object stays unchanged. A drawing whose migration returns empty is removed.
      backup.optJSONArray("reviews")?.let { arr -> for (i in 0 until minOf(arr.length(), 200)) { val raw = arr.optJSONObject(i) ?: continue; val item = JSONObject(raw.toString()); val id = item.optString("id"); if (id.isEmpty()) continue; val nonce = item.optJSONObject("input")?.optString("nonce") ?: continue; if (nonce.isEmpty()) continue; if (!replace && review(id) != null) continue; item.optJSONObject("input")?.let { input -> val drawing = input.optString("drawing").trim(); if (drawing.startsWith("data:image/", true)) { val migrated = migrateDataUrlField(drawing); if (migrated.isEmpty()) input.remove("drawing") else input.put("drawing", migrated) } }; item.optJSONObject("question")?.let { migrateQuestionObjectMedia(it) }; db.insertWithOnConflict("reviews", null, ContentValues().apply { put("id", id); put("nonce", nonce); put("state", item.optString("state", "pending")); put("payload", item.toString()); put("ts", item.optLong("ts", System.currentTimeMillis())) }, conflict) } }
      val bg = backup.optJSONObject("grading")
      // Merge writes these settings only when none exist locally.
      if (bg != null && (replace || rawGet("grading_settings").isEmpty() )) {
        val copy = JSONObject(bg.toString())
        listOf("hasKey","chatUrl","providers").forEach { copy.remove(it) }; copy.remove("clearKey")
        // A backup with a blank apiKey keeps the local one.
        if (copy.optString("apiKey").isBlank() && oldGrading.optString("apiKey").isNotBlank()) copy.put("apiKey", oldGrading.getString("apiKey"))
        rawSet("grading_settings", copy.toString())
      }
      val bs = backup.optJSONObject("speech")
      if (bs != null && (replace || rawGet("speech_settings").isEmpty() )) {
        val copy = JSONObject(bs.toString())
        // 去掉 *Set 标记;备份里密钥为空时沿用本机旧值
        listOf("azureKey","aliyunSecret","deepseekKey").forEach { k ->
          copy.remove("${k}Set")
          if (copy.optString(k).isBlank() && oldSpeech.optString(k).isNotBlank()) copy.put(k, oldSpeech.getString(k))
        }
        rawSet("speech_settings", copy.toString())
      }
      // 恢复题库自动化任务(只恢复任务输入,去掉 running/status)
      backup.optJSONObject("bankAutomation")?.let { ba ->
        if (replace || rawGet("bank_automation").isEmpty()) {
          val copy = JSONObject(ba.toString()).apply { remove("running"); remove("status") }
          rawSet("bank_automation", copy.toString())
        }
      }
      // replace 模式下恢复设备名(长度 1..32)
      if (replace) {
        backup.optString("deviceName").trim().takeIf { it.length in 1..32 }?.let { Prefs.setDeviceName(appContext, it) }
      }
      // 清缓存,恢复后重新从库读取
      configCache.clear()
      // Cleared before commit, so later reads load the restored rows.
      synchronized(childLock) { cachedChild = null }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    // 事务结束后清理不再被引用的媒体
    if (!db.inTransaction()) pruneMedia()
    // These count whole tables after the commit, not only the rows restored.
    val questions = readableDatabase.rawQuery("SELECT COUNT(*) FROM questions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    val events = readableDatabase.rawQuery("SELECT COUNT(*) FROM events", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    val reviews = readableDatabase.rawQuery("SELECT COUNT(*) FROM reviews", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    return JSONObject().put("ok", true).put("children", children().length()).put("questions", questions).put("events", events).put("reviews", reviews)
  }
}
