package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(
    context: Context,
    databaseName: String = "zalbetro.db",
) : SQLiteOpenHelper(context, databaseName, null, DB_VERSION) {
    @Volatile
    private var cachedChild: String? = null
    /**
     * Keeps the application context when one is available instead of holding the caller's context.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * The default database uses "media". Any other name gets its own directory with unsafe
     * characters replaced, for example "a b.db" becomes "media_a_b.db".
     */
    val mediaDir: File = File(appContext.filesDir, if (databaseName == "zalbetro.db") "media" else "media_" + databaseName.replace(Regex("[^A-Za-z0-9_.-]"), "_"))
    private val configCache = ConcurrentHashMap<String, String>()
    private val childLock = Any()
    private val childOverride = ThreadLocal<String>()

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE questions(id TEXT PRIMARY KEY, subject TEXT, level TEXT, difficulty INTEGER, stem TEXT NOT NULL, options TEXT NOT NULL, answer INTEGER NOT NULL, tip TEXT, enabled INTEGER DEFAULT 1, created_at INTEGER, details TEXT, bank TEXT NOT NULL DEFAULT '默认题库', type TEXT NOT NULL DEFAULT 'single')")
    createQuestionIndexes(db)
    db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
    db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, payload TEXT, ts INTEGER, child TEXT NOT NULL DEFAULT '')")
    db.execSQL("CREATE INDEX idx_events_ts ON events(ts)")
    createReviews(db)
    createProgress(db)
    createQuestionStats(db)
    createChildren(db)
  }

  /**
   * Each step runs for every version above oldVersion, so an old database replays all later steps
   * in order. A new step needs its own `if` and a matching change in onCreate.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      db.execSQL("ALTER TABLE questions ADD COLUMN details TEXT")
    }
    if (oldVersion < 3) {
      createReviews(db)
    }
    if (oldVersion < 4) {
      createProgress(db)
    }
    if (oldVersion < 5) {
      compactUsage(db)
    }
    if (oldVersion < 6) {
      createQuestionStats(db)
    }
    if (oldVersion < 7) {
      // 多孩子模式：建children表、events加child列、迁移question_progress。
      createChildren(db)
      addColumn(db, "events", "child", "TEXT NOT NULL DEFAULT ''")
      migrateProgressForChildren(db)
    }
    if (oldVersion < 8) {
      // question_stats增加last_correct列
      addColumn(db, "question_stats", "last_correct", "INTEGER NOT NULL DEFAULT -1")
    }
    if (oldVersion < 9) {
      // 从details JSON取出bank/type放到独立列：先加列带默认值，再用已有details里的值回填。
      addColumn(db, "questions", "bank", "TEXT NOT NULL DEFAULT '默认题库'")
      addColumn(db, "questions", "type", "TEXT NOT NULL DEFAULT 'single'")
      backfillQuestionColumns(db)
      // Must run after the bank and type columns exist, because the indexes reference them.
      createQuestionIndexes(db)
    }
    if (oldVersion < 10) {
      // question_stats按孩子拆分，并把内联图片迁到media目录。
      migrateQuestionStatsForChildren(db)
      migrateInlineMedia(db)
    }
  }

  override fun close() {
    super.close()
    // 关库时清设置/孩子缓存。
    configCache.clear()
    // Reset under childLock, the same lock that guards cachedChild.
    synchronized(childLock) { cachedChild = null }
  }

  private fun createQuestionIndexes(db: SQLiteDatabase) {
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_bank ON questions(bank)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_type ON questions(type)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_enabled ON questions(enabled)")
  }

  private fun backfillQuestionColumns(db: SQLiteDatabase) {
    val update = db.compileStatement("UPDATE questions SET bank=?,type=? WHERE id=?")
    try {
      var lastRowId = -1L
      while (true) {
        val rows = ArrayList<Triple<String, String, String>>()
        // Reads a batch of up to 500 rows and closes the cursor before updating them. An empty
        // batch ends the loop.
        db.rawQuery("SELECT rowid,id,details FROM questions WHERE rowid>? ORDER BY rowid LIMIT 500", arrayOf(lastRowId.toString())).use { cursor ->
          while (cursor.moveToNext()) {
            lastRowId = cursor.getLong(0)
            val details = try {
              // Null, blank or malformed details count as an empty object, so those rows get the
              // column defaults.
              JSONObject(cursor.getString(2)?.takeIf { it.isNotBlank() } ?: "{}")
            } catch (_: Exception) { JSONObject() }
            // These fallbacks must match the DEFAULT values of the bank and type columns.
            rows.add(Triple(cursor.getString(1), details.optString("bank").takeIf { it.isNotBlank() } ?: "默认题库", details.optString("type").takeIf { it.isNotBlank() } ?: "single"))
          }
        }
        if (rows.isEmpty()) break
        rows.forEach { (id, bank, type) ->
          update.clearBindings()
          update.bindString(1, bank)
          update.bindString(2, type)
          update.bindString(3, id)
          update.executeUpdateDelete()
        }
      }
    } finally {
      update.close()
    }
  }

  /**
   * Checking table_info first makes the step repeatable when the column already exists. The table
   * and column names are spliced into SQL, so only constant names may be passed.
   */
  private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
    val existing = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
      while (cursor.moveToNext()) existing.add(cursor.getString(1))
    }
    if (column !in existing) db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
  }

  private fun createChildren(db: SQLiteDatabase) {
    db.execSQL("CREATE TABLE IF NOT EXISTS children(id TEXT PRIMARY KEY, name TEXT NOT NULL, created_at INTEGER NOT NULL)")
  }

  private fun migrateProgressForChildren(db: SQLiteDatabase) {
    val columns = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info(question_progress)", null).use { cursor ->
      while (cursor.moveToNext()) columns.add(cursor.getString(1))
    }
    // 没有child列时重建表；老数据归给默认孩子''。
    if ("child" in columns) return
    // Adds child as part of the new table and keeps the existing rows. Each copied row gets child
    // ''.
    db.execSQL("ALTER TABLE question_progress RENAME TO question_progress_legacy")
    createProgress(db)
    db.execSQL("INSERT INTO question_progress(qid,child,repetitions,interval_days,ease,due_at,updated_at) SELECT qid,'',repetitions,interval_days,ease,due_at,updated_at FROM question_progress_legacy")
    db.execSQL("DROP TABLE question_progress_legacy")
  }

  private fun migrateQuestionStatsForChildren(db: SQLiteDatabase) {
    val columns = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info(question_stats)", null).use { cursor ->
      while (cursor.moveToNext()) columns.add(cursor.getString(1))
    }
    // table_info returns no rows when the table is absent. In that case the current schema is
    // created and there is nothing to copy.
    if (columns.isEmpty()) {
      createQuestionStats(db)
      return
    }
    if ("child" in columns) return
    // Tables from before version 8 lack last_correct, so the copy writes the literal -1, matching
    // that column's default.
    val lastCorrect = if ("last_correct" in columns) "last_correct" else "-1"
    // Clears a leftover legacy table so the RENAME below cannot fail on a name clash.
    db.execSQL("DROP TABLE IF EXISTS question_stats_legacy")
    db.execSQL("ALTER TABLE question_stats RENAME TO question_stats_legacy")
    createQuestionStats(db)
    db.execSQL("INSERT OR REPLACE INTO question_stats(qid,child,presented,answered,correct,last_at,last_correct) SELECT qid,'',presented,answered,correct,last_at,$lastCorrect FROM question_stats_legacy")
    db.execSQL("DROP TABLE question_stats_legacy")
  }

  /** 把question details/review payload里内联的data:image图片迁到media目录。 */
  private fun migrateInlineMedia(db: SQLiteDatabase) {
    val update = db.compileStatement("UPDATE questions SET details=? WHERE id=?")
    try {
      var lastRowId = -1L
      while (true) {
        var id = ""
        var details = ""
        // Keyset paging one row at a time. A row whose JSON does not change still moves lastRowId
        // forward, so it is never fetched again. The else branch resets lastRowId to -1 only to
        // end the loop.
        db.rawQuery("SELECT rowid,id,details FROM questions WHERE rowid>? AND details LIKE '%data:image/%' ORDER BY rowid LIMIT 1", arrayOf(lastRowId.toString())).use { cursor ->
          if (cursor.moveToFirst()) {
            lastRowId = cursor.getLong(0)
            id = cursor.getString(1).orEmpty()
            details = cursor.getString(2).orEmpty()
          } else lastRowId = -1L
        }
        if (lastRowId < 0) break
        val migrated = migrateQuestionDetailsJson(details)
        if (migrated != null && migrated != details) {
          update.clearBindings()
          update.bindString(1, migrated)
          update.bindString(2, id)
          update.executeUpdateDelete()
        }
      }
    } finally {
      update.close()
    }
    val reviewUpdate = db.compileStatement("UPDATE reviews SET payload=? WHERE id=?")
    try {
      var lastRowId = -1L
      while (true) {
        var id = ""
        var payload = ""
        db.rawQuery("SELECT rowid,id,payload FROM reviews WHERE rowid>? AND payload LIKE '%data:image/%' ORDER BY rowid LIMIT 1", arrayOf(lastRowId.toString())).use { cursor ->
          if (cursor.moveToFirst()) {
            lastRowId = cursor.getLong(0)
            id = cursor.getString(1).orEmpty()
            payload = cursor.getString(2).orEmpty()
          } else lastRowId = -1L
        }
        if (lastRowId < 0) break
        val migrated = migrateReviewPayloadJson(payload)
        if (migrated != null && migrated != payload) {
          reviewUpdate.clearBindings()
          reviewUpdate.bindString(1, migrated)
          reviewUpdate.bindString(2, id)
          reviewUpdate.executeUpdateDelete()
        }
      }
    } finally {
      reviewUpdate.close()
    }
  }

  private fun migrateDataUrlField(raw: String): String {
    val value = raw.trim()
    // Returns the untrimmed input, so callers comparing against raw see no change. A save failure
    // becomes an empty string instead of aborting the upgrade.
    if (!value.startsWith("data:image/", ignoreCase = true)) return raw
    return try {
      MediaStore.saveDataUrl(mediaDir, value, 2_000_000)
    } catch (_: Exception) {
      ""
    }
  }

  private fun migrateQuestionObjectMedia(obj: JSONObject): Boolean {
    var changed = false
    val image = obj.optString("image")
    if (image.startsWith("data:image/", ignoreCase = true)) {
      obj.put("image", migrateDataUrlField(image))
      changed = true
    }
    obj.optJSONArray("images")?.let { array ->
      val next = JSONArray()
      var localChanged = false
      for (i in 0 until array.length()) {
        val raw = array.optString(i)
        val value = migrateDataUrlField(raw)
        if (value != raw) localChanged = true
        // Images that fail to migrate come back empty and are dropped from the list.
        if (value.isNotEmpty()) next.put(value)
      }
      if (localChanged) {
        obj.put("images", next)
        changed = true
      }
    }
    obj.optJSONArray("optionImages")?.let { array ->
      val next = JSONArray()
      var localChanged = false
      for (i in 0 until array.length()) {
        val raw = array.optString(i)
        val value = migrateDataUrlField(raw)
        if (value != raw) localChanged = true
        // Failed images stay as empty strings here, unlike `images`, so each entry keeps its
        // position in the array.
        next.put(value)
      }
      if (localChanged) {
        obj.put("optionImages", next)
        changed = true
      }
    }
    return changed
  }

  companion object {
    private const val DB_VERSION = 10
    const val DEFAULT_CHILD = ""
    /** 最多可添加的孩子数。 */
    const val MAX_CHILDREN = 8
    /** 全局共用、不按孩子区分的键。 */
    private val SHARED_KEYS = setOf(
      "admin_token",
      "speech_settings",
      "grading_settings",
      "bank_automation",
      "bank_automation_status",
      "children",
      "active_child",
      "parent_access",
      "onboarded",
      "bank_market_sources",
    )
    /** 含敏感信息的键。 */
    private val SECRET_KV_KEYS = setOf("admin_token", "speech_settings", "grading_settings", "parent_access")
    val DEFAULT_PRAISE = listOf("太棒了！", "答对啦！", "完全正确！", "真厉害！", "好样的，继续保持！", "漂亮！你越来越熟练了")
    val DEFAULT_ENCOURAGE = listOf("没关系，记住正确答案就好", "差一点点，下一题加油！", "错误也是学习的一部分", "别灰心，再接再厉！")
  }
}
