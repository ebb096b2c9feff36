/*
 * Keeps the app's local data in one SQLite database and one folder of image files. The data covers
 * question banks, per-child answer stats and spaced-repetition progress, event logs, reviews,
 * child profiles and a key-value table of settings. The active child comes from a thread-local
 * override, then an in-memory cache, then the stored active_child key. That child scopes kv keys,
 * logged events and the default arguments of the stats and question queries. Config is the
 * defaults merged with the child's saved JSON, validated, and cached per child until any config
 * key is written. Question reads share readQuestions, and backup export and restore walk every
 * table, turning media files into inline data URLs and back.
 */
package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each helper opens the file named by databaseName. A name other than the default also gets its
 * own media folder, so a second database keeps its image files apart from the first.
 */
class LocalStore(
    context: Context,
    databaseName: String = "zalbetro.db",
) : SQLiteOpenHelper(context, databaseName, null, DB_VERSION) {
    /**
     * Read once without the lock as a fast path and again inside childLock before it is filled. It
     * is volatile so other threads see the value written under the lock.
     */
    @Volatile
    private var cachedChild: String? = null
    /**
     * Used for device-name reads and writes during backup export and restore. Falls back to the
     * given context when no application context is returned.
     */
    private val appContext: Context = context.applicationContext ?: context
    /**
     * Non-default database names are sanitized into the folder name. For example "test db.db"
     * becomes media_test_db.db, because the space is not in the allowed character set.
     */
    val mediaDir: File = File(appContext.filesDir, if (databaseName == "zalbetro.db") "media" else "media_" + databaseName.replace(Regex("[^A-Za-z0-9_.-]"), "_"))
    /**
     * Maps a child id to its serialized config JSON. config() parses a new JSONObject from the
     * cached text on every hit, so callers cannot change the cached copy.
     */
    private val configCache = ConcurrentHashMap<String, String>()
    // 保护 cachedChild 的读写
    private val childLock = Any()
    /**
     * Set only by withChild. When present, it wins over cachedChild for the current thread alone,
     * which lets one thread work on behalf of another child without switching the stored active
     * child.
     */
    private val childOverride = ThreadLocal<String>()

  /**
   * Creates the current schema directly, so a fresh install skips the onUpgrade chain. The tables
   * made here must match what that chain produces from older versions, including the composite
   * (qid, child) keys and the child column on events.
   */
  override fun onCreate(db: SQLiteDatabase) {
    // Holds the full question JSON in details, but copies bank and type into their own columns so
    // filters and indexes can use them without parsing JSON.
    db.execSQL("CREATE TABLE questions(id TEXT PRIMARY KEY, subject TEXT, level TEXT, difficulty INTEGER, stem TEXT NOT NULL, options TEXT NOT NULL, answer INTEGER NOT NULL, tip TEXT, enabled INTEGER DEFAULT 1, created_at INTEGER, details TEXT, bank TEXT NOT NULL DEFAULT '默认题库', type TEXT NOT NULL DEFAULT 'single')")
    createQuestionIndexes(db)
    db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
    // An event with an empty child belongs to the default child, which matches DEFAULT_CHILD.
    db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, payload TEXT, ts INTEGER, child TEXT NOT NULL DEFAULT '')")
    db.execSQL("CREATE INDEX idx_events_ts ON events(ts)")
    createReviews(db)
    createProgress(db)
    createQuestionStats(db)
    createChildren(db)
  }

  /**
   * The steps add up in order. For example, a database at version 6 runs the 7, 8, 9 and 10 blocks
   * one after another, so a later block can rely on tables made by earlier ones; the version-7
   * step rebuilds question_progress, which the version-4 step created.
   */
  override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    if (oldVersion < 2) {
      // This is the only step that uses a bare ALTER. Later column additions go through addColumn,
      // which skips columns that already exist.
      db.execSQL("ALTER TABLE questions ADD COLUMN details TEXT")
    }
    if (oldVersion < 3) {
      createReviews(db)
    }
    if (oldVersion < 4) {
      createProgress(db)
    }
    if (oldVersion < 5) {
      // Runs before the events table has a child column, so the merged usage rows take the
      // column's default once version 7 adds it.
      compactUsage(db)
    }
    if (oldVersion < 6) {
      createQuestionStats(db)
    }
    if (oldVersion < 7) {
      // 多孩子模式：建children表、events加child列、迁移question_progress。
      createChildren(db)
      // Existing events get the empty child id and so count for the default child.
      addColumn(db, "events", "child", "TEXT NOT NULL DEFAULT ''")
      // Must run after createChildren and before any per-child progress read, because it rebuilds
      // the table with a child key.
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
      // Runs before the indexes are built, so the index build sees the filled-in values.
      backfillQuestionColumns(db)
      // Indexes come last because bank and type must exist as columns before an index can name
      // them.
      createQuestionIndexes(db)
    }
    if (oldVersion < 10) {
      // question_stats按孩子拆分，并把内联图片迁到media目录。
      migrateQuestionStatsForChildren(db)
      // The stats split runs first so the media move works on a finished schema. Both steps are
      // no-ops when their work is already done.
      migrateInlineMedia(db)
    }
  }

  override fun close() {
    // super.close() closes the database; the caches are cleared afterwards so the next read goes
    // back to the reopened database.
    super.close()
    // 关库时清设置/孩子缓存。
    configCache.clear()
    // Cleared under the same lock activeChild fills it with, so the next call rereads
    // active_child.
    synchronized(childLock) { cachedChild = null }
  }

  /**
   * IF NOT EXISTS lets both onCreate and the version-9 upgrade call this without conflict.
   */
  private fun createQuestionIndexes(db: SQLiteDatabase) {
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_bank ON questions(bank)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_type ON questions(type)")
    db.execSQL("CREATE INDEX IF NOT EXISTS idx_questions_enabled ON questions(enabled)")
  }

  /**
   * Pages through questions by rowid, 500 rows at a time. Each page is read into memory and the
   * cursor is closed before any UPDATE runs. lastRowId moves past the page, so the loop ends when
   * a page comes back empty.
   */
  private fun backfillQuestionColumns(db: SQLiteDatabase) {
    val update = db.compileStatement("UPDATE questions SET bank=?,type=? WHERE id=?")
    try {
      var lastRowId = -1L
      while (true) {
        val rows = ArrayList<Triple<String, String, String>>()
        // Ordering by rowid and filtering on rowid>lastRowId keeps the pages stable, because the
        // updates change neither rowid nor the set of rows.
        db.rawQuery("SELECT rowid,id,details FROM questions WHERE rowid>? ORDER BY rowid LIMIT 500", arrayOf(lastRowId.toString())).use { cursor ->
          while (cursor.moveToNext()) {
            lastRowId = cursor.getLong(0)
            val details = try {
              // A null or blank details value, or text that does not parse, becomes an empty
              // object, so that row gets the default bank and type.
              JSONObject(cursor.getString(2)?.takeIf { it.isNotBlank() } ?: "{}")
            } catch (_: Exception) { JSONObject() }
            // A blank bank or type inside details falls back to the same defaults as the new
            // columns, so the backfill never writes an empty string.
            rows.add(Triple(cursor.getString(1), details.optString("bank").takeIf { it.isNotBlank() } ?: DEFAULT_BANK, details.optString("type").takeIf { it.isNotBlank() } ?: "single"))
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

  private fun addColumn(db: SQLiteDatabase, table: String, column: String, type: String) {
    val existing = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info($table)", null).use { cursor ->
      while (cursor.moveToNext()) existing.add(cursor.getString(1))
    }
    if (column !in existing) db.execSQL("ALTER TABLE $table ADD COLUMN $column $type")
  }

  private fun createChildren(db: SQLiteDatabase) {
    // IF NOT EXISTS lets both onCreate and the version-7 upgrade create the table.
    db.execSQL("CREATE TABLE IF NOT EXISTS children(id TEXT PRIMARY KEY, name TEXT NOT NULL, created_at INTEGER NOT NULL)")
  }

  /**
   * Moves progress rows to the (qid, child) key. The existing rows all go to the default child,
   * whose id is empty.
   */
  private fun migrateProgressForChildren(db: SQLiteDatabase) {
    val columns = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info(question_progress)", null).use { cursor ->
      while (cursor.moveToNext()) columns.add(cursor.getString(1))
    }
    // 没有child列时重建表；老数据归给默认孩子''。
    if ("child" in columns) return
    // The table is renamed, recreated with the composite primary key, copied and dropped, because
    // ALTER TABLE cannot change a table's primary key.
    db.execSQL("ALTER TABLE question_progress RENAME TO question_progress_legacy")
    createProgress(db)
    // The constant '' in the select list fills the new child column for every copied row.
    db.execSQL("INSERT INTO question_progress(qid,child,repetitions,interval_days,ease,due_at,updated_at) SELECT qid,'',repetitions,interval_days,ease,due_at,updated_at FROM question_progress_legacy")
    db.execSQL("DROP TABLE question_progress_legacy")
  }

  private fun migrateQuestionStatsForChildren(db: SQLiteDatabase) {
    val columns = mutableSetOf<String>()
    db.rawQuery("PRAGMA table_info(question_stats)", null).use { cursor ->
      while (cursor.moveToNext()) columns.add(cursor.getString(1))
    }
    if (columns.isEmpty()) {
      createQuestionStats(db)
      return
    }
    if ("child" in columns) return
    // A source table without last_correct gets the literal -1, meaning "never answered", which is
    // also the new column's default.
    val lastCorrect = if ("last_correct" in columns) "last_correct" else "-1"
    // Removes any question_stats_legacy table left over from an earlier attempt, so the RENAME
    // below cannot collide with it.
    db.execSQL("DROP TABLE IF EXISTS question_stats_legacy")
    db.execSQL("ALTER TABLE question_stats RENAME TO question_stats_legacy")
    createQuestionStats(db)
    // OR REPLACE keeps the copy going if two legacy rows map to the same (qid, '') key. The later
    // row wins.
    db.execSQL("INSERT OR REPLACE INTO question_stats(qid,child,presented,answered,correct,last_at,last_correct) SELECT qid,'',presented,answered,correct,last_at,$lastCorrect FROM question_stats_legacy")
    db.execSQL("DROP TABLE question_stats_legacy")
  }

  /** 把question details/review payload里内联的data:image图片迁到media目录。 */
  private fun migrateInlineMedia(db: SQLiteDatabase) {
    // Each query fetches one matching row, and lastRowId moves past it. A row whose image cannot
    // be saved keeps its data URL and still matches the LIKE, but it is not picked again, so the
    // loop ends.
    val update = db.compileStatement("UPDATE questions SET details=? WHERE id=?")
    try {
      var lastRowId = -1L
      while (true) {
        var id = ""
        var details = ""
        // The LIKE filter skips rows with no inline image before any JSON is parsed.
        db.rawQuery("SELECT rowid,id,details FROM questions WHERE rowid>? AND details LIKE '%data:image/%' ORDER BY rowid LIMIT 1", arrayOf(lastRowId.toString())).use { cursor ->
          if (cursor.moveToFirst()) {
            lastRowId = cursor.getLong(0)
            id = cursor.getString(1).orEmpty()
            details = cursor.getString(2).orEmpty()
          } else lastRowId = -1L
        }
        // A query that finds nothing resets lastRowId to -1, and this check ends the loop.
        if (lastRowId < 0) break
        val migrated = migrateQuestionDetailsJson(details)
        // A null result means the JSON did not parse or nothing changed. The row is written only
        // when the text actually differs.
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
    // Same one-row-at-a-time walk as for questions, this time over review payloads.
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
    // Whitespace around the value is removed before the prefix check and before saving.
    val value = raw.trim()
    // Returns the untrimmed input, so callers comparing against raw see no change. A save failure
    // keeps the inline image instead of aborting the upgrade.
    if (!value.startsWith("data:image/", ignoreCase = true)) return raw
    return try {
      // The string returned by MediaStore.saveDataUrl replaces the field. Callers treat an empty
      // result as "drop this image".
      MediaStore.saveDataUrl(mediaDir, value, 2_000_000)
    } catch (_: Exception) {
      raw
    }
  }

  /**
   * Changes obj in place and returns true when it touched image, images or optionImages. The
   * callers compare serialized text afterwards to decide whether to write.
   */
  private fun migrateQuestionObjectMedia(obj: JSONObject): Boolean {
    var changed = false
    val image = obj.optString("image")
    if (image.startsWith("data:image/", ignoreCase = true)) {
      // changed is set even if the save fell back to the original string. The caller's text
      // comparison then finds no real change.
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
        // Empty entries are dropped from the list.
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
        // Empty entries stay here, unlike `images`, so each entry keeps its position in the array.
        next.put(value)
      }
      if (localChanged) {
        obj.put("optionImages", next)
        changed = true
      }
    }
    return changed
  }

    /**
     * Returns null when there is nothing to write, either because raw is not valid JSON or because
     * it holds no inline image.
     */
    private fun migrateQuestionDetailsJson(raw: String): String? = try {
        val detail = JSONObject(raw)
        if (migrateQuestionObjectMedia(detail)) detail.toString() else null
    } catch (e: Exception) {
        null
    }

    /**
     * Handles the drawing under input, which is dropped when the migrated value is empty, and any
     * images inside an embedded question object. Returns null when raw does not parse or nothing
     * changed.
     */
    private fun migrateReviewPayloadJson(raw: String): String? = try {
        val review = JSONObject(raw)
        var changed = false
        review.optJSONObject("input")?.let { input ->
            val drawing = input.optString("drawing")
            if (drawing.startsWith("data:image/", true)) {
                val migrated = migrateDataUrlField(drawing)
                if (migrated.isEmpty()) input.remove("drawing") else input.put("drawing", migrated)
                changed = true
            }
        }
        review.optJSONObject("question")?.let { question ->
            if (migrateQuestionObjectMedia(question)) changed = true
        }
        if (changed) review.toString() else null
    } catch (e: Exception) {
        null
    }

    // Merge usage events into one row per hour.
    private fun compactUsage(db: SQLiteDatabase) {
        // A linked map keeps the hours in the order they were first seen, so the rows are
        // re-inserted in that order.
        val buckets = linkedMapOf<Long, Long>()
        db.rawQuery("SELECT payload,ts FROM events WHERE type='usage'", null).use { cursor ->
            while (cursor.moveToNext()) {
                val milliseconds = try {
                    // A payload that does not parse counts as 0 ms for its hour.
                    JSONObject(cursor.getString(0)).optLong("milliseconds")
                } catch (e: Exception) {
                    0L
                }
                val ts = cursor.getLong(1)
                // Integer division floors the timestamp to the start of its hour. For example
                // 7,385,000 ms becomes 2 × 3,600,000 = 7,200,000.
                val hour = ts / 3_600_000L * 3_600_000L
                buckets[hour] = (buckets[hour] ?: 0L) + milliseconds
            }
        }

        // The delete and the re-inserts share one transaction, so a failure part-way leaves the
        // original usage rows in place.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM events WHERE type='usage'")
            buckets.forEach { (hourStart, milliseconds) ->
                if (milliseconds > 0L) {
                    db.execSQL(
                        "INSERT INTO events(type,payload,ts) VALUES(?,?,?)",
                        arrayOf("usage", JSONObject().put("milliseconds", milliseconds).toString(), hourStart)
                    )
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * One row per question per child. last_correct is -1 when the question was never answered, 0
     * after a wrong answer and 1 after a right one. readQuestions maps these to null, false and
     * true.
     */
    private fun createQuestionStats(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS question_stats(qid TEXT NOT NULL, child TEXT NOT NULL DEFAULT '', presented INTEGER NOT NULL DEFAULT 0, answered INTEGER NOT NULL DEFAULT 0, correct INTEGER NOT NULL DEFAULT 0, last_at INTEGER NOT NULL DEFAULT 0, last_correct INTEGER NOT NULL DEFAULT -1, PRIMARY KEY(qid, child))")
    }

    // Count one showing of a question.
    fun presented(id: String, child: String = activeChild()) {
        // INSERT OR IGNORE first creates the row with all counters at their defaults. The UPDATE
        // then always finds exactly one row, so the first showing leaves presented at 1.
        writableDatabase.execSQL("INSERT OR IGNORE INTO question_stats(qid,child) VALUES(?,?)", arrayOf(id, child))
        writableDatabase.execSQL("UPDATE question_stats SET presented=presented+1,last_at=? WHERE qid=? AND child=?",
            arrayOf(System.currentTimeMillis(), id, child))
    }

    // Update answer totals and the most recent result.
    fun answered(id: String, correct: Boolean, child: String = activeChild()) {
        // A correct answer adds 1 to both answered and correct and sets last_correct to 1. A wrong
        // one adds 1 to answered only and sets last_correct to 0. For example, 3 answered with 2
        // correct, followed by a wrong answer, gives 4 and 2.
        writableDatabase.execSQL("INSERT OR IGNORE INTO question_stats(qid,child) VALUES(?,?)", arrayOf(id, child))
        writableDatabase.execSQL("UPDATE question_stats SET answered=answered+1,correct=correct+?,last_correct=?,last_at=? WHERE qid=? AND child=?",
            arrayOf(if (correct) 1 else 0, if (correct) 1 else 0, System.currentTimeMillis(), id, child))
    }

    /**
     * Matches the bank column exactly, so questions with a blank bank are not listed even when
     * bank is the default bank name. appendScopeFilters treats that case differently.
     */
    fun idsInBank(bank: String): List<String> {
        require(bank.isNotBlank()) { "请选择题库" }
        val ids = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT id FROM questions WHERE bank=?", arrayOf(bank)).use { cursor ->
            while (cursor.moveToNext()) ids += cursor.getString(0)
        }
        return ids
    }

    /**
     * Goes through deleteQuestions, so progress and stats rows for those ids are removed as well
     * and unused media may be pruned.
     */
    fun deleteBank(bank: String): Int = deleteQuestions(idsInBank(bank))

    // Return every non-null question stem.
    fun allStems(): List<String> {
        val stems = mutableListOf<String>()
        // Reads stems from every question, enabled or not, for every bank.
        readableDatabase.rawQuery("SELECT stem FROM questions", null).use { cursor ->
            while (cursor.moveToNext()) cursor.getString(0)?.let { stems.add(it) }
        }
        return stems
    }

    // Check one id without reading every stored question.
    fun questionExists(id: String): Boolean =
        readableDatabase.rawQuery("SELECT 1 FROM questions WHERE id=? LIMIT 1", arrayOf(id)).use { it.moveToFirst() }

    // Due state is keyed by both question and child.
    private fun createProgress(db: SQLiteDatabase) {
        // The primary key (qid, child) keeps one progress row per child for each question. The
        // due_at index serves the due-first ordering and the due counts.
        db.execSQL("CREATE TABLE IF NOT EXISTS question_progress(qid TEXT NOT NULL, child TEXT NOT NULL DEFAULT '', repetitions INTEGER NOT NULL, interval_days INTEGER NOT NULL, ease REAL NOT NULL, due_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(qid, child))")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_question_due ON question_progress(due_at)")
    }

    /**
     * With no row for this child, returns SpacedRepetition.State() with its defaults, as if the
     * question had never been scheduled.
     */
    fun progressState(id: String, child: String = activeChild()): SpacedRepetition.State =
        readableDatabase.rawQuery(
            "SELECT repetitions,interval_days,ease FROM question_progress WHERE qid=? AND child=?",
            arrayOf(id, child)
        ).use { cursor ->
            if (cursor.moveToFirst()) SpacedRepetition.State(cursor.getInt(0), cursor.getLong(1), cursor.getDouble(2))
            else SpacedRepetition.State()
        }

    // Preview intervals without mutating progress.
    fun previewIntervals(id: String, child: String = activeChild()): JSONObject =
        SpacedRepetition.previewLabels(progressState(id, child))

    // Store the next spaced-repetition step for the active child.
    fun recordProgress(id: String, quality: Int) {
        // The child is read once, so the state read and the row written below belong to the same
        // child even if the active child changes during the call.
        val child = activeChild()
        val state = progressState(id, child)
        val now = System.currentTimeMillis()
        // SpacedRepetition.next turns the current state, the answer quality and now into the next
        // repetitions, interval, ease and due time.
        val next = SpacedRepetition.next(state, quality, now)
        val values = ContentValues()
        values.put("qid", id); values.put("child", child)
        values.put("repetitions", next.repetitions)
        values.put("interval_days", next.intervalDays)
        values.put("ease", next.ease)
        values.put("due_at", next.dueAt)
        values.put("updated_at", now)
        // CONFLICT_REPLACE overwrites the existing (qid, child) row, so each question keeps a
        // single progress row per child.
        writableDatabase.insertWithOnConflict("question_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * studied counts this child's progress rows whose question is enabled, and due counts those
     * with due_at at or before now. With spacedScope wrong_only, due also requires the question to
     * be last answered wrong or to have any wrong answer. For example, answered 5 with correct 5
     * and last_correct 1 is not due.
     */
    fun repetitionStats(): JSONObject {
        val child = activeChild()
        val wrongMode = config().optString("spacedScope") == "wrong_only"
        // Passed as a string bind argument. SQLite compares it numerically against the INTEGER
        // column because of the column's type affinity.
        val now = System.currentTimeMillis().toString()
        // Count only enabled questions.
        val sql = if (wrongMode) "SELECT COUNT(*),COALESCE(SUM(CASE WHEN question_progress.due_at<=? AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0)) THEN 1 ELSE 0 END),0) FROM question_progress JOIN questions ON questions.id=question_progress.qid LEFT JOIN question_stats stats ON stats.qid=questions.id AND stats.child=question_progress.child WHERE questions.enabled=1 AND question_progress.child=?"
        else "SELECT COUNT(*),COALESCE(SUM(CASE WHEN due_at<=? THEN 1 ELSE 0 END),0) FROM question_progress JOIN questions ON questions.id=question_progress.qid WHERE questions.enabled=1 AND question_progress.child=?"
        // The bind order is now first, then child, matching the two placeholders. The return
        // inside use still closes the cursor.
        readableDatabase.rawQuery(sql, arrayOf(now, child)).use { cursor ->
            return if (cursor.moveToFirst()) JSONObject().put("studied", cursor.getInt(0)).put("due", cursor.getInt(1))
            else JSONObject().put("studied", 0).put("due", 0)
        }
    }
    /**
     * nonce is UNIQUE, so two reviews can never share a nonce.
     */
    private fun createReviews(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE reviews(id TEXT PRIMARY KEY, nonce TEXT UNIQUE, state TEXT NOT NULL, payload TEXT NOT NULL, ts INTEGER NOT NULL)")
    }

    /**
     * Throws when id, input.nonce or ts is missing, because it uses the get* accessors. state
     * defaults to pending. CONFLICT_REPLACE removes any existing row with the same id or the same
     * nonce before inserting.
     */
    fun saveReview(value: JSONObject) {
        val values = ContentValues()
        values.put("id", value.getString("id"))
        values.put("nonce", value.getJSONObject("input").getString("nonce"))
        values.put("state", value.optString("state", "pending"))
        values.put("payload", value.toString())
        values.put("ts", value.getLong("ts"))
        writableDatabase.insertWithOnConflict("reviews", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Rewrites the payload only while the stored row is still pending. The state column itself is
     * left unchanged, and a review in any other state is not touched.
     */
    fun noteReview(value: JSONObject) {
        val values = ContentValues()
        values.put("payload", value.toString())
        writableDatabase.update("reviews", values, "id=? AND state='pending'", arrayOf(value.getString("id")))
    }

    /**
     * Returns null for an unknown id.
     */
    fun review(id: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT payload FROM reviews WHERE id=?", arrayOf(id)
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    /**
     * state "all" skips the SQL filter. The child filter runs in Kotlin after LIMIT 200, so a
     * child's list only covers the newest 200 reviews overall. A payload without a child field
     * counts for the default child.
     */
    fun reviews(state: String, child: String? = null): JSONArray {
        val rows = readableDatabase.rawQuery(
            "SELECT payload FROM reviews ${if(state=="all") "" else "WHERE state=?"} ORDER BY ts DESC LIMIT 200",
            if(state=="all") null else arrayOf(state)
        )
        val list = JSONArray(); rows.use { while(it.moveToNext()) { val item = JSONObject(it.getString(0));
            if (child == null || item.optString("child", "") == child) list.put(item) } }; return list
    }

    /**
     * The empty id always counts as existing, even before the default child's row has been
     * inserted.
     */
    fun childExists(id: String): Boolean = id == "" || readableDatabase.rawQuery(
        "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(id)
    ).use { it.moveToFirst() }

    // Run block with childId as the active child on this thread, then restore the previous one.
    fun <T> withChild(childId: String, block: () -> T): T {
        // The previous override is saved and restored in finally, so nested calls unwind
        // correctly. With no outer override, the slot is removed rather than set to null.
        val previous = childOverride.get()
        childOverride.set(childId)
        try { return block() } finally {
            if (previous == null) childOverride.remove() else childOverride.set(previous)
        }
    }

    // Keep the active child in memory after the first read.
    fun activeChild(): String {
        // A thread-local override wins and is never cached.
        childOverride.get()?.let { return it }
        cachedChild?.let { return it }
        synchronized(childLock) {
            // Checked again under the lock, because another thread may have filled the cache while
            // this one waited.
            cachedChild?.let { return it }
            val saved = rawGet("active_child", "")
            // Forget a saved child that no longer exists.
            val value = if (saved.isEmpty()) "" else readableDatabase.rawQuery(
                "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(saved)
            ).use { cursor ->
                if (cursor.moveToFirst()) saved else { rawSet("active_child", ""); "" }
            }
            // A stored id whose child was deleted has already been reset to the default above, so
            // only an existing child id is cached.
            cachedChild = value
            return value
        }
    }

    // Application-wide credentials and preferences stay invariant under every child scope.
    private fun scoped(key: String): String {
        // For example, with active child c1a2b3c4 the key config becomes child:c1a2b3c4:config.
        // The default child and the shared keys use the bare key.
        if (key in SHARED_KEYS) return key
        val child = activeChild()
        return if (child == "") key else "child:$child:$key"
    }

    // ---- kv conveniences ----------------------------------------------------

    private fun rawGet(k: String, default: String = ""): String {
        // A stored null value also returns default.
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(k)).use {
            if (it.moveToFirst()) return it.getString(0) ?: default
        }
        return default
    }

    private fun rawSet(k: String, v: String) {
        writableDatabase.insertWithOnConflict(
            "kv", null,
            ContentValues().apply { put("k", k); put("v", v) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        // Writing any config key, whether the default child's config or child:<id>:config, clears
        // the whole cache for every child. The next config() call rebuilds from the database.
        if (k == "config" || k.endsWith(":config")) configCache.clear()
    }

    // 参数隔离入口：业务键经 scoped 按当前孩子隔离；跨孩子共享的键须用 rawGet/rawSet。
    fun get(key: String, default: String = ""): String = rawGet(scoped(key), default)
    /**
     * Runs through scoped, so the value lands under the active child's prefix unless the key is
     * shared.
     */
    fun set(key: String, value: String) = rawSet(scoped(key), value)

    // ---- 多孩子档案 --------------------------------------------------------
    // 档案清单在 children 表；档案级 kv 键用 child:<id>:<key>（见 scoped）。首个档案 id=""。

    fun children(): JSONArray {
        // The default child's row is created first, so it always appears in the list. Rows are
        // ordered by creation time and then id, and the active child is flagged.
        ensureDefaultChild()
        val active = activeChild()
        val arr = JSONArray()
        readableDatabase.rawQuery(
            "SELECT id,name,created_at FROM children ORDER BY created_at,id", null
        ).use { c ->
            while (c.moveToNext()) arr.put(
                JSONObject().put("id", c.getString(0)).put("name", c.getString(1))
                    .put("createdAt", c.getLong(2)).put("active", c.getString(0) == active))
        }
        return arr
    }

    /**
     * CONFLICT_IGNORE makes this harmless if another call inserts the row first.
     */
    private fun ensureDefaultChild() {
        val has = readableDatabase.rawQuery(
            "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(DEFAULT_CHILD)
        ).use { it.moveToFirst() }
        if (!has) writableDatabase.insertWithOnConflict(
            "children", null,
            ContentValues().apply {
                put("id", DEFAULT_CHILD); put("name", "孩子1"); put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    /**
     * The name is trimmed and must be 1 to 12 characters. except lets a rename keep its own
     * current name. For example, renaming child X to X's existing name passes, while taking
     * another child's name fails.
     */
    private fun validName(raw: String, except: String? = null): String {
        val n = raw.trim()
        require(n.length in 1..12) { "孩子名字需要 1–12 个字" }
        val owner = readableDatabase.rawQuery(
            "SELECT id FROM children WHERE name=?", arrayOf(n)
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        require(owner == null || owner == except) { "已经有同名的孩子" }
        return n
    }

    /**
     * The count includes the default child, so MAX_CHILDREN caps all profiles, the default one
     * included. The new id is "c" plus the first 8 hex characters of a random UUID.
     */
    fun createChild(raw: String): JSONObject {
        ensureDefaultChild()
        val n = validName(raw)
        val count = readableDatabase.rawQuery("SELECT COUNT(*) FROM children", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
        require(count < MAX_CHILDREN) { "最多只能添加 8 个孩子" }
        val id = "c" + UUID.randomUUID().toString().replace("-", "").take(8)
        // Reads the active child's raw saved config, not the merged defaults. The new child starts
        // with a copy of it, or with pure defaults if nothing was saved.
        val cfg = rawGet(scoped("config"))
        writableDatabase.insertWithOnConflict("children", null, ContentValues().apply {
            put("id", id); put("name", n); put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        if (cfg.isNotEmpty()) rawSet("child:$id:config", cfg)
        return JSONObject().put("id", id).put("name", n)
    }

    /**
     * update returns the number of rows changed. Zero means the id does not exist, and require
     * then throws.
     */
    fun renameChild(id: String, raw: String): JSONObject {
        val n = validName(raw, id)
        require(writableDatabase.update("children",
            ContentValues().apply { put("name", n) }, "id=?", arrayOf(id)) > 0) { "孩子档案不存在" }
        return JSONObject().put("id", id).put("name", n)
    }

    fun deleteChild(id: String): Boolean {
        // The default profile cannot be deleted. Every other function relies on it existing, and
        // ensureDefaultChild recreates it on demand.
        require(id != DEFAULT_CHILD) { "第一个孩子不能删除，可以改名" }
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("children", "id=?", arrayOf(id))
            // 档案级数据：kv 键 / 事件 / 题目进度 / 统计 +
            // 该孩子的复习内容（payload.child 为该孩子的）——整档抹除
            db.delete("kv", "k LIKE ?", arrayOf("child:$id:%"))
            db.delete("events", "child=?", arrayOf(id))
            db.delete("question_progress", "child=?", arrayOf(id))
            db.delete("question_stats", "child=?", arrayOf(id))
            val reviewIds = ArrayList<String>()
            // The owning child lives inside the payload JSON, not in a column. Every review is
            // parsed, and a payload that does not parse counts for the default child.
            db.rawQuery("SELECT id,payload FROM reviews", null).use { c ->
                while (c.moveToNext()) {
                    val rid = c.getString(0) ?: continue
                    val payload = c.getString(1) ?: continue
                    val owner = try { JSONObject(payload).optString("child", "") }
                                catch (t: Exception) { "" }
                    if (owner == id) reviewIds.add(rid)
                }
            }
            reviewIds.forEach { rid -> db.delete("reviews", "id=?", arrayOf(rid)) }
            // The cache is keyed by child id, so only this child's entry is dropped.
            configCache.remove(id)
            // Runs inside the transaction, so the active_child write commits or rolls back
            // together with the deletions.
            if (activeChild() == id) switchChild(DEFAULT_CHILD)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Skipped when a caller holds an outer transaction that has not committed yet. Otherwise
        // media still referenced by rows that might be rolled back could be removed.
        if (!db.inTransaction()) pruneMedia()
        return true
    }

    /**
     * Holds childLock so the stored key and the cache change together. An unknown id throws before
     * anything is written.
     */
    fun switchChild(id: String) {
        synchronized(childLock) {
            ensureDefaultChild()
            readableDatabase.rawQuery(
                "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(id)
            ).use { if (!it.moveToFirst()) throw IllegalArgumentException("孩子档案不存在") }
            rawSet("active_child", id)
            cachedChild = id
        }
    }

    // ---- admin token ------------------------------------------------------

    fun adminToken(): String {
        // admin_token is one of SHARED_KEYS, so all children share one token, created on first use.
        var t = get("admin_token")
        // The token is created and stored on the first call, and later calls return the same
        // value.
        if (t.isEmpty()) { t = UUID.randomUUID().toString(); set("admin_token", t) }
        return t
    }

    // ---- config (return parsed, with defaults) ----------------------------

    fun config(): JSONObject {
        // 缓存键含 active child，切孩子后天然取到该孩子的配置
        val cacheKey = activeChild()
        // A cache hit returns a newly parsed copy, so changes made by the caller never reach the
        // cache.
        configCache[cacheKey]?.let { return JSONObject(it) }

        // Every known setting has a default here, so a caller can read any key without a has()
        // check.
        val cfg = JSONObject()
            .put("dailyMinutes", 40)
            .put("dailyFreeMinutes", 0)
            .put("sessionMinutes", 10)
            .put("questionsPerRound", 5)
            .put("roundsPerDay", 3)
            .put("passRatio", 0.6)
            .put("windowStart", "18:30")
            .put("windowEnd", "20:00")
            // allDay = 全天可用，不按时间窗限制
            .put("allDay", true)
            // 监督模式开关
            .put("supervisionEnabled", true)
            // 间隔复习（跨会话）开关
            .put("spacedRepetitionEnabled", false)
            // 单次复习模式：true=先背再做
            .put("memorizeFirst", false)
            // 回捞范围：all | wrong_only
            .put("spacedScope", "all")
            // 选题优先覆盖全部题目
            .put("coverageFirst", true)
            // 新题优先：让没做过的题尽早出现
            .put("newFirst", false)
            // 做题模式，默认 round（按轮次）
            .put("playMode", "round")
            // 本轮附加题开关
            .put("extraEnabled", true)
            // 做题时打乱选项顺序
            .put("shuffleOptions", false)
            // 显示倒计时
            .put("showCountdown", true)
            // 答错阈值
            .put("wrongThreshold", 3)
            // 附加题数量
            .put("extraQuestions", 2)
            // 难度奖励默认关闭
            .put("difficultyRewardEnabled", false)
            .put("difficultyRewards", JSONObject()
                .put("1", 1).put("2", 2).put("3", 3).put("4", 4).put("5", 5))
            // 表扬/鼓励短语，默认取内置列表
            .put("praisePhrases", JSONArray(DEFAULT_PRAISE))
            .put("encouragePhrases", JSONArray(DEFAULT_ENCOURAGE))
            // 自动下一题倒计时（秒，0=不自动）
            .put("autoNextSeconds", 0)
            .put("scheduleMode", "allow")   // allow = 时段内可用
            .put("blockSettingsDuringControl", true)
            .put("theme", "dark")           // dark | light | system
            // 节假日模式：sunday | normal
            .put("holidayMode", "sunday")
            // 开机后的免费分钟数
            .put("bootFreeMinutes", 0)
            // 每日限时/轮数限制开关
            .put("dailyLimitEnabled", true)
            .put("roundsLimitEnabled", true)
            // 休息开关与时长（分钟）
            .put("restEnabled", false)
            .put("restWatchMinutes", 40)
            .put("restMinutes", 10)
            .put("wrongReviewSeconds", 0)
            .put("fontScale", 100)
            .put("childSelectLevel", false)
            .put("trafficAssistEnabled", false)
            .put("backgroundAnchorEnabled", true)
            .put("forceFullscreenGate", false)
            .put("watchWhitelist", JSONArray())
            .put("allowQuizUnlock", false)
            .put("learningContent", "quiz")
            .put("educationalVideos", JSONArray())
            .put("videoMinutes", 1)
            .put("quizBanks", JSONArray())
            .put("quizSubjects", JSONArray())
            .put("quizLevels", JSONArray())
            .put("timePoints", JSONArray())
            .put("exemptWindows", JSONArray())
            // 时区，空 = 未设置
            .put("timezone", "")
            .put("version", 1)
        // Saved keys override the defaults one by one, and keys absent from the defaults are kept
        // too. A saved value that does not parse is ignored as a whole.
        val saved = try { JSONObject(get("config", "{}")) } catch (e: Exception) { JSONObject() }
        saved.keys().forEach { cfg.put(it, saved[it]) }

        // 只承认 dark/light/system 三套主题；daylight 归为 light，其余一律回到默认 dark。
        cfg.put("theme", when (cfg.optString("theme")) {
            "system" -> "system"
            "light", "daylight" -> "light"
            else -> "dark"
        })

        // 时段校验：非法值回落默认，避免解析崩溃
        val hhmm = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
        // Both checks test the merged values, so a bad saved time falls back to the default below.
        val startValid = hhmm.matches(cfg.optString("windowStart"))
        val endValid = hhmm.matches(cfg.optString("windowEnd"))
        if (!startValid) cfg.put("windowStart", "18:30")
        if (!endValid) cfg.put("windowEnd", "20:00")
        // allDay 字段缺失但两端合法且相等 → 本意就是全程可用，自动补
        if (!saved.has("allDay") && startValid && endValid &&
            saved.optString("windowStart") == saved.optString("windowEnd")) {
            // A saved window whose start equals its end is read as "all day". This also covers a
            // config that saved neither field, since both read as empty and compare equal.
            cfg.put("allDay", true)
        }
        // weekSlots 优先；缺失则从旧 windowStart/windowEnd/allDay 迁移一遍
        cfg.put("weekSlots", normalizeWeek(saved.optJSONArray("weekSlots")) ?: run {
            // Nothing saved about windows gives a full week. A saved weekSlots array that is
            // malformed is also rebuilt here instead of being kept.
            if (!saved.has("allDay") && !saved.has("windowStart") && !saved.has("windowEnd")) fullWeek()
            else if (!cfg.optBoolean("allDay") &&
                cfg.optString("windowStart") == "18:30" &&
                cfg.optString("windowEnd") == "20:00") {
                // The legacy combination of allDay false with the untouched default window is
                // turned into allDay with every slot open.
                cfg.put("allDay", true)
                fullWeek()
            } else weekFromWindow(
                cfg.optBoolean("allDay"),
                cfg.optString("windowStart"),
                cfg.optString("windowEnd")
            )
        })
        // Saved values outside the known set are replaced, so readers only ever see sunday or
        // normal.
        if (cfg.optString("holidayMode") !in listOf("sunday", "normal")) cfg.put("holidayMode", "sunday")

        if (cfg.optString("spacedScope") !in listOf("all", "wrong_only")) {
            cfg.put("spacedScope", "all")
        }
        // Cached as text and parsed again on return, for the same copy-safety as a cache hit.
        val json = cfg.toString()
        configCache[cacheKey] = json
        return JSONObject(json)
    }

    // ---- weekSlots: 可用时间窗（每天 48×30min 槽）------------------------

    /** "HH:MM" → 距午夜分钟；非法返回 null。 */
    private fun minutesOf(s: String): Int? = try {
        // For example "07:45" gives 7×60+45 = 465. Text without a colon, or with a non-number on
        // either side, returns null.
        val p = s.split(":"); p[0].toInt() * 60 + p[1].toInt()
    } catch (e: Exception) { null }

    /** 由 allDay/windowStart/windowEnd 的组合渲染成 7 行×48 槽。 */
    private fun weekFromWindow(allDay: Boolean, start: String, end: String): JSONArray {
        // A value that does not parse falls back to the same 18:30 and 20:00 defaults that config
        // uses.
        val s = minutesOf(start) ?: 18 * 60 + 30
        val e = minutesOf(end) ?: 20 * 60
        // Slot i covers minutes i×30 to i×30+29. With 18:30 to 20:00 (1110 to 1200), slots 37 and
        // 38 are open and slot 40, starting at 1200, is closed. With 22:00 to 06:00, slots 44–47
        // and 0–11 are open. When start equals end, every slot is open.
        val row = CharArray(48) { i ->
            val slotStart = i * 30
            val allowed = when {
                allDay -> true
                s < e -> slotStart in s until e
                else -> slotStart >= s || slotStart < e  // 跨午夜窗口
            }
            if (allowed) '1' else '0'
        }.concatToString()
        // The same row is used for all seven days.
        return JSONArray().apply { repeat(7) { put(row) } }
    }

  /**
   * Seven rows of 48 '1' characters, meaning every half hour of every day is allowed.
   */
  private fun fullWeek(): JSONArray {
    val array = JSONArray()
    for (day in 0 until 7) array.put("1".repeat(48))
    return array
  }
  /**
   * Accepts only exactly 7 rows, each exactly 48 characters of '0' or '1'. Any other shape returns
   * null, and callers fall back or throw.
   */
  private fun normalizeWeek(raw: JSONArray?): JSONArray? {
    if (raw == null || raw.length() != 7) return null
    val array = JSONArray()
    for (day in 0 until 7) {
      val row = raw.optString(day)
      if (row.length != 48 || row.any { it != '0' && it != '1' }) return null
      array.put(row)
    }
    return array
  }
  /**
   * Validates a list of named weekly windows and returns a cleaned copy. Any bad entry throws with
   * title in the message, so a save either takes the whole list or none of it. A null input gives
   * an empty array.
   */
  private fun normalizeWindows(raw: JSONArray?, timePoint: Boolean, title: String): JSONArray {
    val array = JSONArray()
    if (raw == null) return array
    if (raw.length() > 50) throw IllegalArgumentException("${title}最多 50 条")
    val hhmm = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
    for (i in 0 until raw.length()) {
      val item = raw.optJSONObject(i) ?: throw IllegalArgumentException("${title}格式不正确")
      val name = item.optString("name").trim()
      if (name.isEmpty() || name.length > 20) throw IllegalArgumentException("${title}名称需要 1–20 个字")
      val start = item.optString("start")
      val end = item.optString("end")
      // Times must be zero-padded 24-hour HH:MM. A start after the end is allowed, since nothing
      // here orders the two.
      if (!hhmm.matches(start) || !hhmm.matches(end)) throw IllegalArgumentException("${title}需要有效的开始和结束时间（精确到分钟）")
      if (start == end) throw IllegalArgumentException("${title}的开始与结束时间不能相同")
      val days = JSONArray()
      val seenDays = mutableSetOf<Int>()
      val rawDays = item.optJSONArray("days") ?: JSONArray()
      for (j in 0 until rawDays.length()) {
        val day = rawDays.optInt(j, -1)
        if (day < 0 || day >= 7) throw IllegalArgumentException("${title}的星期设置不正确")
        // Duplicate days are dropped while keeping the first-seen order. For example [1,1,3]
        // becomes [1,3].
        if (seenDays.add(day)) days.put(day)
      }
      if (days.length() <= 0) throw IllegalArgumentException("请为${title}选择星期")
      // An id that is non-blank and at most 64 characters is kept, so editing a window keeps its
      // identity. Otherwise a new id is made with the tp_ or ex_ prefix.
      val value = JSONObject()
        .put("id", item.optString("id").trim().takeIf { it.isNotEmpty() && it.length <= 64 } ?: ((if (timePoint) "tp_" else "ex_") + UUID.randomUUID().toString()))
        .put("name", name)
        .put("days", days)
        .put("start", start)
        .put("end", end)
      // Only time points carry a mode. A counted time point must also have a daily budget of 1 to
      // 480 minutes, while a free one stores no dailyMinutes.
      if (timePoint) {
        val mode = item.optString("mode", "free")
        if (mode !in listOf("free", "counted")) throw IllegalArgumentException("${title}的用途需要为自由使用或计入限额")
        value.put("mode", mode)
        if (mode == "counted") {
          val minutes = item.optInt("dailyMinutes", 0)
          if (minutes !in 1..480) throw IllegalArgumentException("计入限额的${title}需要 1–480 分钟")
          value.put("dailyMinutes", minutes)
        }
      }
      array.put(value)
    }
    return array
  }

  /**
   * Starts from the merged current config, so keys missing from input keep their values. Every
   * check runs before anything is stored, and one bad field throws and leaves the saved config
   * unchanged.
   */
  fun saveConfig(input: JSONObject): JSONObject {
    val current = config()
    val ranges = mapOf(
      "dailyMinutes" to 1..480,
      "dailyFreeMinutes" to 0..120,
      "sessionMinutes" to 1..120,
      "questionsPerRound" to 1..100,
      "roundsPerDay" to 1..100,
      "wrongThreshold" to 1..100,
      "extraQuestions" to 1..100,
      "bootFreeMinutes" to 0..120,
      "restWatchMinutes" to 1..480,
      "restMinutes" to 1..120,
      "wrongReviewSeconds" to 0..300,
      "fontScale" to 75..200,
      "videoMinutes" to 1..30
    )
    for ((key, range) in ranges) {
      if (!input.has(key)) continue
      // Values must be whole numbers inside the range. For example 10.0 passes as 10, 10.5 fails
      // because it differs from its Int (10), NaN fails because NaN.toInt() is 0 and 0.0 differs
      // from NaN, and 0 fails for dailyMinutes because the range starts at 1.
      val number = input.getDouble(key)
      val whole = number.toInt()
      if (number.isInfinite() || number != whole.toDouble() || whole !in range) {
        throw IllegalArgumentException("$key 超出范围")
      }
      current.put(key, whole)
    }
    // An allDay value sent in the same request decides whether invalid window times are rejected
    // or just ignored.
    val allDay = if (input.has("allDay")) input.getBoolean("allDay") else current.optBoolean("allDay")
    // With allDay on, an invalid time is silently skipped and the old value stays. With allDay
    // off, it throws.
    for (key in listOf("windowStart", "windowEnd")) if (input.has(key)) {
      val valid = Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(input.optString(key))
      if (!allDay && !valid) throw IllegalArgumentException("请输入有效的开始和结束时间")
      if (valid) current.put(key, input.getString(key))
    }
    if (input.has("timezone")) {
      val zone = input.optString("timezone").trim()
      // Only zones listed in DeviceClock.ZONES are accepted, compared after trimming.
      if (zone !in DeviceClock.ZONES) throw IllegalArgumentException("不支持的时区")
      current.put("timezone", zone)
    }
    if (input.has("passRatio")) {
      val ratio = input.getDouble("passRatio")
      // The isFinite check also rejects NaN and infinities. The accepted range is above 0 up
      // to 1.
      if (!ratio.isFinite() || ratio <= 0.0 || ratio > 1.0) {
        throw IllegalArgumentException("答对比例需要大于 0 且不超过 100%")
      }
      current.put("passRatio", ratio)
    }

    if (input.has("learningContent")) {
      val value = input.getString("learningContent")
      if (value !in listOf("quiz", "video", "alternate")) throw IllegalArgumentException("未知学习内容模式")
      current.put("learningContent", value)
    }
    if (input.has("educationalVideos")) {
      val videos = input.getJSONArray("educationalVideos")
      if (videos.length() > 50) throw IllegalArgumentException("最多 50 个公益视频")
      for (i in 0 until videos.length()) {
        val url = videos.getString(i)
        if (url.length > 2048 || (!url.startsWith("https://") && !url.startsWith("http://"))) {
          throw IllegalArgumentException("请使用 HTTP/HTTPS 视频直链")
        }
      }
      current.put("educationalVideos", videos)
    }
    if (input.has("watchWhitelist")) {
      val packages = input.optJSONArray("watchWhitelist") ?: throw IllegalArgumentException("白名单格式不正确")
      val normalized = JSONArray()
      // The package list is passed through WatchWhitelist.normalize, and its result replaces the
      // stored whitelist completely.
      WatchWhitelist.normalize((0 until packages.length()).map(packages::optString)).forEach { normalized.put(it) }
      current.put("watchWhitelist", normalized)
    }
    // Checked against the merged result, so switching to video or alternate mode requires at least
    // one video, either in this request or already saved.
    if (current.optString("learningContent", "quiz") != "quiz" && current.getJSONArray("educationalVideos").length() <= 0) {
      throw IllegalArgumentException("视频学习模式需要添加视频地址")
    }
    if (input.has("playMode")) {
      val value = input.getString("playMode")
      if (value !in listOf("round", "streak", "practice", "count")) {
        throw IllegalArgumentException("未知玩法")
      }
      current.put("playMode", value)
    }
    if (input.has("spacedScope")) {
      val value = input.optString("spacedScope")
      if (value !in listOf("all", "wrong_only")) throw IllegalArgumentException("未知复习范围")
      current.put("spacedScope", value)
    }
    // Only keys present in input change. wrongFirst is stored even though it has no entry in the
    // defaults.
    for (key in listOf("supervisionEnabled", "memorizeFirst", "extraEnabled", "coverageFirst", "newFirst", "difficultyRewardEnabled", "allDay", "spacedRepetitionEnabled", "blockSettingsDuringControl", "shuffleOptions", "showCountdown", "dailyLimitEnabled", "roundsLimitEnabled", "restEnabled", "childSelectLevel", "trafficAssistEnabled", "backgroundAnchorEnabled", "forceFullscreenGate", "wrongFirst", "allowQuizUnlock")) {
      if (input.has(key)) current.put(key, input.getBoolean(key))
    }
    for (key in listOf("praisePhrases", "encouragePhrases")) {
      if (!input.has(key)) continue
      val source = input.getJSONArray(key)
      val phrases = JSONArray()
      for (i in 0 until source.length()) {
        // Entries that are blank after trimming are dropped before the length checks.
        source.optString(i).trim().takeIf(String::isNotEmpty)?.let {
          if (it.length > 40) throw IllegalArgumentException("每句鼓励语不超过 40 个字")
          phrases.put(it)
        }
      }
      if (phrases.length() > 30) throw IllegalArgumentException("鼓励语最多 30 句")
      // An empty list after filtering falls back to the built-in phrases, so the stored list is
      // never empty.
      if (phrases.length() == 0) {
        (if (key == "praisePhrases") DEFAULT_PRAISE else DEFAULT_ENCOURAGE).forEach(phrases::put)
      }
      current.put(key, phrases)
    }

    if (input.has("scheduleMode")) {
      val value = input.getString("scheduleMode")
      if (value !in listOf("allow", "control")) throw IllegalArgumentException("未知的时段用途")
      current.put("scheduleMode", value)
    }
    for (key in listOf("quizSubjects", "quizLevels", "quizBanks")) {
      if (!input.has(key)) continue
      val source = input.optJSONArray(key) ?: JSONArray()
      val seen = JSONArray()
      // Only the first 50 entries are looked at; anything beyond is ignored rather than rejected.
      // Bank names may be 64 characters, subjects and levels 32.
      for (i in 0 until minOf(source.length(), 50)) {
        val value = source.optString(i).trim().takeIf {
          it.isNotEmpty() && it.length <= if (key.endsWith("Banks")) 64 else 32
        }
        // Linear duplicate check that keeps the first occurrence and the original order.
        if (value != null && (0 until seen.length()).none { seen.optString(it) == value }) {
          seen.put(value)
        }
      }
      current.put(key, seen)
    }
    if (input.has("weekSlots")) {
      val week = normalizeWeek(input.optJSONArray("weekSlots"))
        ?: throw IllegalArgumentException("可用时段格式不正确")
      current.put("weekSlots", week)
    }
    if (input.has("timePoints")) current.put("timePoints", normalizeWindows(input.optJSONArray("timePoints"), true, "网课时段"))
    if (input.has("exemptWindows")) current.put("exemptWindows", normalizeWindows(input.optJSONArray("exemptWindows"), false, "大人豁免时段"))
    if (input.has("holidayMode")) {
      val value = input.getString("holidayMode")
      if (value !in listOf("sunday", "normal")) throw IllegalArgumentException("未知的节假日规则")
      current.put("holidayMode", value)
    }
    if (input.has("theme")) {
      val value = input.getString("theme")
      if (value !in listOf("dark", "light", "system")) throw IllegalArgumentException("外观需要为深色、浅色或跟随系统")
      current.put("theme", value)
    }
    if (input.has("autoNextSeconds")) {
      val seconds = input.getInt("autoNextSeconds")
      if (seconds !in 0..30) throw IllegalArgumentException("自动下一题需要为 0–30 秒，0 表示手动")
      current.put("autoNextSeconds", seconds)
    }
    if (input.has("difficultyRewards")) {
      val rewards = input.getJSONObject("difficultyRewards")
      for (level in 1..5) {
        // getDouble throws when any of the levels 1 to 5 is missing, so a partial rewards object
        // is rejected. The object is stored as given, including any extra keys.
        val reward = rewards.getDouble(level.toString())
        if (reward.isInfinite() || reward !in 0.1..120.0) throw IllegalArgumentException("每题奖励需要为 0.1–120 分钟")
      }
      current.put("difficultyRewards", rewards)
    }
    // version rises by one on every successful save.
    current.put("version", current.optInt("version", 1) + 1)
    val serialized = current.toString()
    set("config", serialized)
    // set wrote a config key, which cleared the whole cache. Only this child's entry is refilled
    // with the saved text.
    configCache[activeChild()] = serialized
    return JSONObject(serialized)
  }

    /**
     * For example, size 3 gives "?,?,?".
     */
    private fun placeholders(size: Int): String = List(size){"?"}.joinToString(",")

    // Questions without a bank belong to the default bank, so selecting it also matches an empty bank column.
    private fun appendScopeFilters(
        where: StringBuilder,
        args: MutableList<String>,
        subjects: List<String>,
        levels: List<String>,
        level: String,
        banks: List<String>
    ) {
        // Each clause adds its values to args in the same order as its placeholders, so the bind
        // list lines up with the SQL.
        if (subjects.isNotEmpty()) { where.append(" AND questions.subject IN (${placeholders(subjects.size)})"); args += subjects }
        if (levels.isNotEmpty()) { where.append(" AND questions.level IN (${placeholders(levels.size)})"); args += levels }
        // A single selected level is added on top of the levels list. Both must hold, so a level
        // outside levels matches nothing.
        if (level.isNotEmpty()) { where.append(" AND questions.level=?"); args += level }
        if (banks.isNotEmpty()) {
            // When the default bank name is among the selected banks, rows with an empty bank
            // column match as well.
            if (DEFAULT_BANK in banks) {
                where.append(" AND (questions.bank IN (${placeholders(banks.size)}) OR questions.bank='')")
            } else {
                where.append(" AND questions.bank IN (${placeholders(banks.size)})")
            }
            args += banks
        }
    }

    /**
     * Returns the non-blank levels of enabled questions within the given subject, level and bank
     * scope, sorted.
     */
    fun distinctLevels(
        allowedLevels: List<String> = emptyList(),
        subjects: List<String> = emptyList(),
        banks: List<String> = emptyList()
    ): List<String> {
        val where = StringBuilder("questions.enabled=1 AND TRIM(COALESCE(questions.level,''))!=''")
        val args = mutableListOf<String>()
        appendScopeFilters(where, args, subjects, allowedLevels, "", banks)
        val levels = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT DISTINCT questions.level FROM questions WHERE $where", args.toTypedArray()
        ).use { while (it.moveToNext()) it.getString(0)?.trim().orEmpty().takeIf(String::isNotEmpty)?.let(levels::add) }
        // SQL DISTINCT works on the raw values, so this second distinct catches entries that only
        // differ by surrounding spaces once trimmed, such as " 3" and "3".
        return levels.distinct().sorted()
    }

    /**
     * Returns up to limit questions, clamped to 1–20, that this child last got wrong or has ever
     * got wrong. The inner JOIN drops questions this child has never been shown.
     */
    fun wrongQuestionsSample(subject: String? = null, limit: Int = 8, child: String = activeChild()): List<JSONObject> {
        val where = StringBuilder("questions.enabled=1 AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0))")
        // child is bound first because the JOIN's placeholder comes before the WHERE placeholders
        // in the SQL text.
        val args = mutableListOf<String>(child)
        if (!subject.isNullOrBlank()) { where.append(" AND questions.subject=?"); args += subject.trim() }
        return readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where ORDER BY CASE WHEN stats.last_correct=0 THEN 0 ELSE 1 END, (stats.answered-stats.correct) DESC, stats.last_at DESC LIMIT ${limit.coerceIn(1,20)}",
            args.toTypedArray()
        ).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }

    /**
     * General question listing. The stats join always uses this child, and the progress join is
     * added only when spaced ordering needs it. limit is clamped to 1–50000.
     */
    fun questions(
        subject: String? = null,
        level: String? = null,
        limit: Int = 200,
        spaced: Boolean = false,
        enabledOnly: Boolean = true,
        sortBy: String = "random",
        wrongFirst: Boolean = false,
        coverageFirst: Boolean = false,
        newFirst: Boolean = false,
        child: String = activeChild()
    ): JSONArray {
        // "1=1" gives the later " AND ..." clauses something to attach to when all questions are
        // allowed.
        val where = StringBuilder(if (enabledOnly) "questions.enabled=1" else "1=1")
        val args = mutableListOf<String>()
        if (!subject.isNullOrEmpty()) { where.append(" AND questions.subject=?"); args += subject }
        if (!level.isNullOrEmpty()) { where.append(" AND questions.level=?"); args += level }
        // Join parameters come before the WHERE parameters in the final argument list.
        val joinArgs = mutableListOf<String>()
        val join = buildString {
            // The progress join exists only in spaced mode. buildQuestionOrder refers to progress
            // only when spaced is true, so the two always agree.
            if (spaced) { append(" LEFT JOIN question_progress progress ON questions.id=progress.qid AND progress.child=?"); joinArgs += child }
            append(" LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=?"); joinArgs += child
        }
        val order = buildQuestionOrder(spaced, sortBy, wrongFirst, coverageFirst, newFirst)
        return readQuestions("SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions$join WHERE $where ORDER BY $order LIMIT ${limit.coerceIn(1,50000)}", (joinArgs + args).toTypedArray())
    }

    /**
     * Picks up to count questions (clamped to 1–100) in random base order after the priority keys.
     * The filters on stats work through the LEFT JOIN, so questions this child has never answered
     * fail onlyWrong.
     */
    fun pickDeck(
        count: Int,
        subjects: List<String> = emptyList(),
        levels: List<String> = emptyList(),
        selectedLevel: String = "",
        banks: List<String> = emptyList(),
        spaced: Boolean = false,
        wrongFirst: Boolean = false,
        coverageFirst: Boolean = false,
        newFirst: Boolean = false,
        excludeId: String? = null,
        onlyWrong: Boolean = false,
        missedOnly: Boolean = false,
        child: String = activeChild()
    ): JSONArray {
        val where = StringBuilder("questions.enabled=1")
        val args = mutableListOf<String>()
        appendScopeFilters(where, args, subjects, levels, selectedLevel, banks)
        if (!excludeId.isNullOrEmpty()) {
            where.append(" AND questions.id!=?")
            args += excludeId
        }
        // onlyWrong takes precedence. missedOnly also takes questions answered right last time
        // that have an earlier wrong answer, for example answered 3 with correct 2.
        if (onlyWrong) {
            where.append(" AND stats.last_correct=0")
        } else if (missedOnly) {
            where.append(" AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0))")
        }
        // Join parameters come before the WHERE parameters in the final argument list.
        val joinArgs = mutableListOf<String>()
        val join = buildString {
            if (spaced) {
                joinArgs += child
                append(" LEFT JOIN question_progress progress ON questions.id=progress.qid AND progress.child=?")
            }
            append(" LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=?")
            joinArgs += child
        }
        // The picker always uses the random base order. Only the priority flags change the front
        // of the order.
        val order = buildQuestionOrder(spaced, "random", wrongFirst, coverageFirst, newFirst)
        return readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions$join WHERE $where ORDER BY $order LIMIT ${count.coerceIn(1,100)}",
            (joinArgs + args).toTypedArray()
        )
    }

    /**
     * Calls pickDeck with count 1 and returns its only element, or null when nothing matches.
     */
    fun pickQuestion(
        subjects: List<String> = emptyList(),
        levels: List<String> = emptyList(),
        selectedLevel: String = "",
        banks: List<String> = emptyList(),
        spaced: Boolean = false,
        wrongFirst: Boolean = false,
        coverageFirst: Boolean = false,
        newFirst: Boolean = false,
        excludeId: String? = null,
        onlyWrong: Boolean = false,
        missedOnly: Boolean = false,
        child: String = activeChild()
    ): JSONObject? = pickDeck(1, subjects, levels, selectedLevel, banks, spaced, wrongFirst, coverageFirst, newFirst, excludeId, onlyWrong, missedOnly, child).let { if (it.length()>0) it.getJSONObject(0) else null }

    // Spaced order puts due questions first, then never-scheduled ones, then the rest by due time.
    private fun buildQuestionOrder(
        spaced: Boolean,
        sortBy: String,
        wrongFirst: Boolean,
        coverageFirst: Boolean,
        newFirst: Boolean
    ): String {
        // The current time is written into the SQL as a literal. Due rows sort first, then
        // questions with no progress row, then the rest by due time, with ties broken at random.
        val baseOrder = if (spaced) {
            "CASE WHEN progress.due_at<=${System.currentTimeMillis()} THEN 0 WHEN progress.qid IS NULL THEN 1 ELSE 2 END, progress.due_at ASC, RANDOM()"
        } else when (sortBy) {
            "newest" -> "questions.created_at DESC, questions.rowid DESC"
            "oldest" -> "questions.created_at ASC, questions.rowid ASC"
            else -> "RANDOM()"
        }
        // The priority keys stack in this order: last answer wrong, then never shown, then never
        // answered right with the least-shown first, and the base order last.
        return buildList {
            if (wrongFirst) add("CASE WHEN stats.last_correct=0 THEN 0 ELSE 1 END")
            if (newFirst) add("CASE WHEN COALESCE(stats.presented,0)=0 THEN 0 ELSE 1 END")
            if (coverageFirst) { add("CASE WHEN COALESCE(stats.correct,0)=0 THEN 0 ELSE 1 END"); add("COALESCE(stats.presented,0) ASC") }
            add(baseOrder)
        }.joinToString(", ")
    }

    /**
     * Escapes the backslash first, then % and _, so the query's ESCAPE '\' treats them as literal
     * characters. For example 10%_a becomes 10\%\_a.
     */
    private fun escapeLike(value: String): String = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    /**
     * Every query passed here must select the presented, answered_count, correct_count and
     * last_correct aliases, because getColumnIndexOrThrow fails without them.
     */
    private fun readQuestions(sql: String, args: Array<String>): JSONArray {
        val result=JSONArray()
        readableDatabase.rawQuery(sql,args).use{c->while(c.moveToNext()){
            // The details JSON is the base object, and column values overwrite its id, q, a, k and
            // the other keys set below.
            val details=c.getString(c.getColumnIndexOrThrow("details")); val obj=if (details.isNullOrEmpty()) JSONObject() else JSONObject(details)
            // bank falls back from the column to details and then to the default. lastCorrect maps
            // -1 to JSON null, 1 to true and 0 to false. type comes from the column only when
            // details has none.
            result.put(obj.put("id",c.getString(c.getColumnIndexOrThrow("id"))).put("q",c.getString(c.getColumnIndexOrThrow("stem"))).put("a",JSONArray(c.getString(c.getColumnIndexOrThrow("options")))).put("k",c.getInt(c.getColumnIndexOrThrow("answer"))).put("difficulty",c.getInt(c.getColumnIndexOrThrow("difficulty"))).put("tip",c.getString(c.getColumnIndexOrThrow("tip")) ?: "")
                .put("subject",c.getString(c.getColumnIndexOrThrow("subject")) ?: "").put("level",c.getString(c.getColumnIndexOrThrow("level")) ?: "")
                .put("bank",(c.getString(c.getColumnIndexOrThrow("bank")) ?: "").ifBlank{obj.optString("bank").ifBlank{DEFAULT_BANK}}).put("enabled",c.getInt(c.getColumnIndexOrThrow("enabled"))!=0)
                .put("stats",JSONObject().put("presented",c.getInt(c.getColumnIndexOrThrow("presented"))).put("answered",c.getInt(c.getColumnIndexOrThrow("answered_count"))).put("correct",c.getInt(c.getColumnIndexOrThrow("correct_count"))).put("lastCorrect",c.getInt(c.getColumnIndexOrThrow("last_correct")).let{if(it<0) JSONObject.NULL else it==1}))
                .also { if (!it.has("type")) it.put("type",(c.getString(c.getColumnIndexOrThrow("type")) ?: "").ifBlank{"single"}) })
        }}
        return result
    }

    /**
     * Returns one page of questions together with the total matching count, using the same filters
     * for both, so total covers every page and not just this one.
     */
    fun questionPage(
        subject: String?,
        level: String?,
        bank: String?,
        search: String?,
        type: String?,
        difficulty: Int?,
        wrongOnly: Boolean,
        enabledOnly: Boolean,
        sortBy: String,
        limit: Int,
        offset: Int,
        inlineMedia: Boolean,
        child: String = activeChild()
    ): JSONObject {
        val where = StringBuilder(if (enabledOnly) "questions.enabled=1" else "1=1")
        val args = mutableListOf<String>()
        if (!subject.isNullOrEmpty()){ where.append(" AND questions.subject=?"); args += subject }
        if (!level.isNullOrEmpty()){ where.append(" AND questions.level=?"); args += level }
        if (!bank.isNullOrEmpty()){ where.append(" AND questions.bank=?"); args += bank }
        if (!type.isNullOrEmpty()){ where.append(" AND questions.type=?"); args += type }
        if (difficulty != null){ where.append(" AND questions.difficulty=?"); args += difficulty.toString() }
        if (wrongOnly){ where.append(" AND stats.last_correct=0") }
        // The same escaped pattern is bound five times, once for each searched column.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            where.append(" AND (questions.stem LIKE ? ESCAPE '\\' OR questions.tip LIKE ? ESCAPE '\\' OR questions.options LIKE ? ESCAPE '\\' OR questions.subject LIKE ? ESCAPE '\\' OR questions.level LIKE ? ESCAPE '\\')")
            val like = "%" + escapeLike(it) + "%"
            repeat(5){ args += like }
        }
        // child leads the bind list because the JOIN placeholder comes before every WHERE
        // placeholder. The same array serves both the count and the page query.
        val allArgs = (listOf(child) + args).toTypedArray()
        // 用同样的筛选条件统计总题数
        val total = readableDatabase.rawQuery("SELECT COUNT(*) FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where", allArgs).use {
            // An empty result counts as 0.
            if (it.moveToFirst()) it.getInt(0) else 0
        }
        // difficulty and diff are aliases. Any unknown value, including an empty one, sorts newest
        // first.
        val order = when(sortBy){
            "oldest" -> "questions.created_at ASC, questions.rowid ASC"
            "random" -> "RANDOM()"
            "difficulty" -> "questions.difficulty DESC, questions.rowid DESC"
            "diff" -> "questions.difficulty DESC, questions.rowid DESC"
            "type" -> "questions.type ASC, questions.difficulty DESC, questions.rowid DESC"
            else -> "questions.created_at DESC, questions.rowid DESC"
        }
        val items = readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where ORDER BY $order LIMIT ${limit.coerceIn(1, 50000)} OFFSET ${offset.coerceAtLeast(0)}",
            allArgs
        ).let {
            // With inlineMedia, each item is passed through MediaStore.inlineQuestionMedia before
            // it is returned.
            if (inlineMedia) JSONArray().also { result -> for (i in 0 until it.length()) result.put(MediaStore.inlineQuestionMedia(mediaDir, it.getJSONObject(i))) } else it
        }
        return JSONObject()
            .put("items", items)
            .put("total", total)
            .put("offset", offset.coerceAtLeast(0))
            .put("limit", limit.coerceIn(1, 50000))
    }

    /**
     * Counts cover every question, enabled or not. wrong counts questions this child last answered
     * wrong, including disabled ones.
     */
    fun questionMeta(child: String = activeChild()): JSONObject {
        val banks = sortedSetOf<String>()
        val subjects = sortedSetOf<String>()
        val levels = sortedSetOf<String>()
        var total = 0
        var enabled = 0
        var wrong = 0
        // 用 stats 的左外连接一次算出本人的错题标记，同时数出总数与启用数。
        readableDatabase.rawQuery(
            "SELECT questions.bank,questions.subject,questions.level,questions.enabled," +
                "CASE WHEN stats.last_correct=0 THEN 1 ELSE 0 END AS wrong " +
                "FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=?",
            arrayOf(child)
        ).use { cursor ->
            while (cursor.moveToNext()){
                total++
                cursor.getString(0).orEmpty().ifBlank { DEFAULT_BANK }.also { banks += it }
                cursor.getString(1).orEmpty().takeIf { it.isNotBlank() }?.also { subjects += it }
                cursor.getString(2).orEmpty().takeIf { it.isNotBlank() }?.also { levels += it }
                if (cursor.getInt(3) != 0) enabled++
                if (cursor.getInt(4) == 1) wrong++
            }
        }
        // Everything not enabled is reported as paused.
        val disabled = total - enabled
        return JSONObject()
            .put("banks", JSONArray(banks.toList()))
            .put("subjects", JSONArray(subjects.toList()))
            .put("levels", JSONArray(levels.toList()))
            .put("total", total)
            .put("enabled", enabled)
            .put("paused", disabled)
            .put("wrong", wrong)
    }

    /**
     * Counts enabled questions across every bank, with no child involved.
     */
    fun countQuestions(): Int {
        return readableDatabase.rawQuery("SELECT COUNT(*) FROM questions WHERE enabled=1", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    }

    /**
     * 学习覆盖率报告：统计启用题中本人答对过的题。
     * - `covered`：本人答对过至少 1 次
     * - `pending`：还没答对过的题数
     * - `untouched`：还没答对过且从未展示过的题数
     *
     * 额外返回:
     * - `banks`：每个题库的 total + covered + percent，按题数从多到少排列
     * - `items`：还没答对过的题按展示次数、回答次数升序排列后的前 sample 道
     */
    fun coverage(sample: Int=20, child: String = activeChild()): JSONObject {
        // These counters cover enabled questions only, judged by this child's stats.
        var total = 0
        var covered = 0
        var untouched = 0
        val pendingSample = mutableListOf<JSONObject>()
        val bankCounts = linkedMapOf<String, IntArray>() // [total, covered]
        // 一次全表扫描，同时累计每个题库的计数
        readableDatabase.rawQuery(
            "SELECT questions.id,questions.stem,questions.subject,questions.level,questions.bank," +
                "COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count " +
                "FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE questions.enabled=1",
            arrayOf(child)
        ).use { cursor ->
            while (cursor.moveToNext()){
                val presented = cursor.getInt(5)
                val answered = cursor.getInt(6)
                val answeredCorrect = cursor.getInt(7)
                val bank = cursor.getString(4).orEmpty().ifBlank { DEFAULT_BANK }
                val row = bankCounts.getOrPut(bank) { intArrayOf(0, 0) }
                total++
                row[0]++
                if (answeredCorrect > 0){
                    covered++
                    row[1]++
                } else {
                    // untouched is a subset of pending: questions never answered right and never
                    // shown.
                    if (presented == 0) untouched++
                    pendingSample += JSONObject().put("id", cursor.getString(0).orEmpty()).put("q", cursor.getString(1).orEmpty().take(80))
                        .put("bank", bank)
                        .put("subject", cursor.getString(2).orEmpty())
                        .put("level", cursor.getString(3).orEmpty())
                        .put("presented", presented).put("answered", answered)
                }
            }
        }
        // Least-shown pending questions come first, with ties broken by fewest answers.
        pendingSample.sortWith(compareBy<JSONObject> { it.optInt("presented") }.thenBy { it.optInt("answered") })
        val items = JSONArray()
        // A sample of zero or less yields no items, while pending still reports the full count.
        for (i in 0 until Math.min(pendingSample.size, sample)) items.put(pendingSample[i])
        val banks = JSONArray()
        // Banks sort by question count, largest first. percent is rounded, so 2 covered out of 3
        // gives 67.
        for ((name, counts) in bankCounts.entries.sortedByDescending { it.value[0] }) {
            banks.put(JSONObject()
                .put("name", name)
                .put("total", counts[0])
                .put("covered", counts[1])
                .put("percent", if (counts[0] == 0) 0 else Math.round(counts[1] * 100f / counts[0])))
        }
        return JSONObject()
            .put("total", total)
            .put("covered", covered)
            .put("percent", if (total == 0) 0 else Math.round(covered * 100f / total))
            .put("pending", pendingSample.size)
            .put("untouched", untouched)
            .put("banks", banks)
            .put("items", items)
    }

    /**
     * Counts consecutive days with at least one answer or flashcard event for this child, looking
     * back at most 366 days.
     */
    private fun computeStreakDays(child: String): Int {
        val since = startOfToday() - 366 * 24 * 3600_000L  // 最多看 366 天历史
        val days = HashSet<Int>()
        val cal = DeviceClock.calendar(this)
        readableDatabase.rawQuery(
            "SELECT ts FROM events WHERE child=? AND ts>=? AND type IN ('answer','flashcard')",
            arrayOf(child, since.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                cal.timeInMillis = cursor.getLong(0)
                // Each timestamp is turned into a day key in the calendar from
                // DeviceClock.calendar, so day boundaries follow that calendar's time zone.
                days += dayKey(cal)
            }
        }
        if (days.isEmpty()) return 0
        // 从今天倒数：如果今天没学但昨天学了，仍然算 streak 继续
        val today = DeviceClock.calendar(this).apply { timeInMillis = startOfToday() }
        val todayKey = dayKey(today)
        // With nothing logged today, the count may start from yesterday. With neither day present,
        // the streak is 0.
        if (!days.contains(todayKey)) {
            today.add(Calendar.DAY_OF_YEAR, -1)
            if (!days.contains(dayKey(today))) return 0
        }
        var streak = 0
        // Walks backwards one calendar day at a time until a day has no activity.
        while (days.contains(dayKey(today))) {
            streak++
            today.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    /**
     * Packs year, month and day into one Int, so month 3, day 7 gives year×10000 + 307. Month is
     * 0-based in Calendar, hence the +1.
     */
    private fun dayKey(cal: Calendar): Int = cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH)

    /**
     * 一次取走学习概览需要的数据：
     * - streakDays:连续学习天数（看每天是否回答过题卡）
     * - todayAnswered/todayCorrect:今日答了几题、答对几个
     * - dueCount:已到期待复习的题数
     * - wrongCount:启用题中最近一次是错的题数
     * - masteredCount:间隔 ≥ 21 天的成熟卡片数
     */
    fun studySummary(child: String = activeChild()): JSONObject {
        val now = System.currentTimeMillis()
        // Read from the active child's config even when another child is passed in, so due
        // counting follows the active child's spacedScope.
        val spacedWrongOnly = config().optString("spacedScope") == "wrong_only"
        var total = 0
        var wrong = 0
        var mastered = 0
        var due = 0
        // 一次扫描题库，把 due/wrong/mastered 三个指标放到同一个结果集上
        readableDatabase.rawQuery(
            "SELECT COALESCE(stats.last_correct,-1),COALESCE(stats.answered,0),COALESCE(stats.correct,0)," +
                "progress.qid IS NOT NULL,COALESCE(progress.interval_days,0),COALESCE(progress.due_at,0) " +
                "FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? LEFT JOIN question_progress progress ON questions.id=progress.qid AND progress.child=? WHERE questions.enabled=1",
            arrayOf(child, child)
        ).use { cursor ->
            while (cursor.moveToNext()){
                total++
                val lastCorrect = cursor.getInt(0)
                val answered = cursor.getInt(1)
                val correct = cursor.getInt(2)
                val hasProgress = cursor.getInt(3) != 0
                val interval = cursor.getLong(4)
                val dueAt = cursor.getLong(5)
                if (lastCorrect == 0) wrong++
                // masteredCount 不论 due_at 是否已到
                if (hasProgress && interval >= 21) mastered++
                // dueCount 只算已经到期的题
                if (hasProgress && dueAt <= now){
                    // spacedScope 为 wrong_only 时，跳过最近一次不是答错且没有答错记录的题
                    if (!spacedWrongOnly || lastCorrect == 0 || answered > correct) {
                        // Due is counted only for questions with a progress row and due_at at or
                        // before now. In wrong_only scope, the question also needs a wrong last
                        // answer or any earlier wrong answer.
                        due++
                    }
                }
            }
        }
        // todayAnswered:只计 answer/flashcard
        var todayAnswered = 0
        var todayCorrect = 0
        readableDatabase.rawQuery(
            "SELECT payload FROM events WHERE child=? AND ts>=? AND type IN ('answer','flashcard')",
            arrayOf(child, startOfToday().toString())
        ).use { cursor ->
            while (cursor.moveToNext()){
                todayAnswered++
                val obj = try { JSONObject(cursor.getString(0)) } catch (e: Exception) { JSONObject() }
                // A payload that does not parse counts as answered but not correct.
                if (obj.optBoolean("correct")) todayCorrect++
            }
        }
        val streakDays = computeStreakDays(child)
        return JSONObject()
            .put("streakDays", streakDays)
            .put("todayAnswered", todayAnswered)
            .put("todayCorrect", todayCorrect)
            .put("dueCount", due)
            .put("wrongCount", wrong)
            .put("masteredCount", mastered)
            .put("totalQuestions", total)
    }

    /**
     * accuracy is rounded. For example 2 correct out of 3 answered gives 67, and nothing answered
     * gives 0.
     */
    private data class SubjectStat(
        val subject: String,
        var total: Int = 0,
        var answered: Int = 0,
        var correct: Int = 0,
        var wrong: Int = 0,
        var mastered: Int = 0
    ) {
        val accuracy: Int get() = if (answered > 0) Math.round(correct * 100f / answered) else 0
    }

    private data class BankStat(
        val bank: String,
        var total: Int = 0,
        var answered: Int = 0,
        var correct: Int = 0,
        var wrong: Int = 0,
        var covered: Int = 0
    ) {
        val accuracy: Int get() = if (answered > 0) Math.round(correct * 100f / answered) else 0
    }

    /**
     * One calendar day of event totals. date is the yyyy-MM-dd key used to match events, and
     * daysAgo counts back from today.
     */
    private data class DayBucket(
        val date: String,
        val label: String,
        val daysAgo: Int,
        var answered: Int = 0,
        var correct: Int = 0,
        var usedMs: Long = 0,
        var flashcards: Int = 0
    )

    /**
     * Builds the analytics report for one child: a per-question pass for stage, subject, bank,
     * hard-question and forecast totals, then a per-event pass for daily totals.
     */
    fun learningAnalytics(days: Int, child: String = activeChild()): JSONObject {
        /**
         * The window is held to 7–60 days. For example, 3 becomes 7 and 90 becomes 60.
         */
        val safeDays = days.coerceIn(7, 60)
        val db = readableDatabase
        val now = System.currentTimeMillis()
        val todayStart = startOfToday()

        // ── 遍历题库 + 复习进度 ───────────────────────────────
        var totalQuestions = 0
        var studiedQuestions = 0
        var masteredQuestions = 0
        var wrongCount = 0
        var dueNow = 0
        var totalAnswered = 0
        var totalCorrect = 0
        var neverSeen = 0
        var learning = 0
        var young = 0
        var mature = 0
        val subjectStats = linkedMapOf<String, SubjectStat>()
        val bankStats = linkedMapOf<String, BankStat>()
        val hardQuestions = mutableListOf<Pair<Long, JSONObject>>()

        // 未来 7 天到期分布的日界桶
        val forecastBuckets = DeviceClock.calendar(this).let { boundCal ->
            Array(7) { i ->
                boundCal.timeInMillis = todayStart
                // Each forecast bucket spans one calendar day, from that day's start to the next
                // day's start, measured from todayStart.
                boundCal.add(Calendar.DAY_OF_YEAR, i)
                val start = boundCal.timeInMillis
                val label = when (i) { 0 -> "今天"; 1 -> "明天"; else -> "${boundCal.get(Calendar.MONTH) + 1}/${boundCal.get(Calendar.DAY_OF_MONTH)}" }
                boundCal.add(Calendar.DAY_OF_YEAR, 1)
                val end = boundCal.timeInMillis
                Triple(start, end, label)
            }
        }
        /**
         * Due times more than 6 days out match no bucket and are not counted.
         */
        val forecastCounts = IntArray(7)

        db.rawQuery(
            """
            SELECT q.id,q.stem,q.subject,q.level,q.bank,q.type,q.tip,
                   COALESCE(st.presented,0),COALESCE(st.answered,0),
                   COALESCE(st.correct,0),COALESCE(st.last_at,0),COALESCE(st.last_correct,-1),
                   p.qid IS NOT NULL,COALESCE(p.interval_days,0),COALESCE(p.due_at,0)
            FROM questions q
            LEFT JOIN question_stats st ON q.id=st.qid AND st.child=?
            LEFT JOIN question_progress p ON q.id=p.qid AND p.child=?
            WHERE q.enabled=1
            """.trimIndent(),
            arrayOf(child, child)
        ).use { cursor ->
            while (cursor.moveToNext()) {
                totalQuestions++
                val qid = cursor.getString(0) ?: ""
                val stem = cursor.getString(1) ?: ""
                val rawSubject = cursor.getString(2).orEmpty().trim()
                val subject = rawSubject.ifEmpty { "未分类" }
                val level = cursor.getString(3).orEmpty()
                val bank = cursor.getString(4).orEmpty().trim().ifEmpty { DEFAULT_BANK }
                val qtype = cursor.getString(5).orEmpty().ifBlank { "single" }
                val tip = cursor.getString(6).orEmpty()
                val presented = cursor.getInt(7)
                val answered = cursor.getInt(8)
                val correct = cursor.getInt(9)
                val lastAt = cursor.getLong(10)
                val lastCorrect = cursor.getInt(11)
                val tracked = cursor.getInt(12) != 0
                val intervalDays = cursor.getLong(13)
                val dueAt = cursor.getLong(14)

                // The number of wrong answers this question has collected for this child.
                val wrong = answered - correct
                totalAnswered += answered
                totalCorrect += correct
                if (lastCorrect == 0) wrongCount++

                // 复习阶段
                val mastered = tracked && intervalDays >= 21
                if (tracked) {
                    when {
                        // Stage by interval: 1 day or less is learning, 2–20 days is young, 21 or
                        // more is mature, the same cut-off as mastered.
                        intervalDays <= 1 -> learning++
                        intervalDays <= 20 -> young++
                        else -> mature++
                    }
                    if (dueAt <= now) dueNow++
                    // 未来 7 天到期分布
                    for (i in 0 until 7) {
                        val (start, end, _) = forecastBuckets[i]
                        // Bucket 0 has no lower bound, so overdue questions are counted as due
                        // today.
                        val inRange = if (i == 0) dueAt < end else dueAt in start until end
                        if (inRange) {
                            forecastCounts[i]++
                            break
                        }
                    }
                } else {
                    neverSeen++
                }
                if (tracked || answered > 0) studiedQuestions++
                if (mastered) masteredQuestions++

                // 知识点聚合
                val ss = subjectStats.getOrPut(subject) { SubjectStat(subject) }
                ss.total++
                ss.answered += answered
                ss.correct += correct
                if (lastCorrect == 0) ss.wrong++
                if (mastered) ss.mastered++

                // 卷包聚合
                val bs = bankStats.getOrPut(bank) { BankStat(bank) }
                bs.total++
                bs.answered += answered
                bs.correct += correct
                if (correct > 0) bs.covered++
                if (lastCorrect == 0) bs.wrong++

                // 高频错题（按错次数 + 最近作答时间排序）
                if (wrong > 0) {
                    // The wrong count is multiplied by 10^12 while lastAt is in seconds, which
                    // keeps the recency part below that step. A higher wrong count therefore
                    // always sorts first, and ties go to the most recently answered. For example 2
                    // wrong beats 1 wrong regardless of time.
                    val score = wrong.toLong() * 1_000_000_000_000L + lastAt.coerceAtLeast(0) / 1000
                    hardQuestions.add(score to JSONObject()
                        .put("id", qid).put("q", stem).put("subject", rawSubject)
                        .put("level", level).put("bank", bank).put("type", qtype)
                        .put("presented", presented).put("answered", answered)
                        .put("correct", correct).put("wrongTimes", wrong)
                        .put("lastCorrect", if (lastCorrect < 0) JSONObject.NULL else lastCorrect == 1)
                        .put("tip", tip))
                }
            }
        }

        // ── 遍历事件（按日聚合，覆盖 max(safeDays,14) 天确保环比不丢数据） ─────
        val analysisDays = maxOf(safeDays, 14)
        /**
         * Keyed by the formatted date, so events can be placed in a bucket by formatting their own
         * timestamp.
         */
        val dayBuckets = linkedMapOf<String, DayBucket>()
        /**
         * The formatter uses the same time zone as the device calendar, so bucket keys and event
         * keys agree.
         */
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).also {
            it.timeZone = DeviceClock.calendar(this).timeZone
        }
        var rangeStart = todayStart
        for (i in analysisDays - 1 downTo 0) {
            val bucketCal = DeviceClock.calendar(this)
            bucketCal.timeInMillis = todayStart
            bucketCal.add(Calendar.DAY_OF_YEAR, -i)
            // The oldest bucket's start is the lower bound of the event query.
            if (i == analysisDays - 1) rangeStart = bucketCal.timeInMillis
            val dayStart = bucketCal.timeInMillis
            val date = fmt.format(Date(dayStart))
            val label = when (i) { 0 -> "今天"; 1 -> "昨天"; else -> "${bucketCal.get(Calendar.MONTH) + 1}/${bucketCal.get(Calendar.DAY_OF_MONTH)}" }
            dayBuckets[date] = DayBucket(date, label, i)
        }

        db.rawQuery(
            "SELECT type,payload,ts FROM events WHERE child=? AND ts>=? AND type IN ('answer','flashcard','usage')",
            arrayOf(child, rangeStart.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val type = cursor.getString(0) ?: continue
                val payload = runCatching { JSONObject(cursor.getString(1) ?: "{}") }.getOrDefault(JSONObject())
                val ts = cursor.getLong(2)
                // Events whose date has no bucket are skipped.
                val bucket = dayBuckets[fmt.format(Date(ts))] ?: continue
                when (type) {
                    "answer" -> {
                        bucket.answered++
                        if (payload.optBoolean("correct")) bucket.correct++
                    }
                    "flashcard" -> {
                        // Flashcards also count as answered, so daily totals include them.
                        bucket.flashcards++
                        bucket.answered++
                        if (payload.optBoolean("correct")) bucket.correct++
                    }
                    "usage" -> bucket.usedMs += payload.optLong("milliseconds")
                }
            }
        }

        // ── 组装 JSON ─────────────────────────────────────────
        val dailyArr = JSONArray()
        var recent7Ans = 0; var recent7Cor = 0
        var prev7Ans = 0; var prev7Cor = 0
        var todayAns = 0; var todayCor = 0
        for (bucket in dayBuckets.values) {
            if (bucket.daysAgo == 0) {
                todayAns = bucket.answered; todayCor = bucket.correct
            }
            // Days 0–6 feed the recent-week accuracy and days 7–13 the previous week. This is why
            // at least 14 buckets are built even when safeDays is 7.
            if (bucket.daysAgo in 0..6) {
                recent7Ans += bucket.answered; recent7Cor += bucket.correct
            } else if (bucket.daysAgo in 7..13) {
                prev7Ans += bucket.answered; prev7Cor += bucket.correct
            }
            // Only the requested window is returned, even though up to 14 days were aggregated.
            if (bucket.daysAgo < safeDays) {
                dailyArr.put(JSONObject()
                    .put("date", bucket.date).put("label", bucket.label)
                    .put("answered", bucket.answered).put("correct", bucket.correct)
                    .put("accuracy", if (bucket.answered > 0) Math.round(bucket.correct * 100f / bucket.answered) else 0)
                    .put("watchMinutes", Math.round(bucket.usedMs / 6000.0) / 10.0)
                    .put("flashcards", bucket.flashcards))
            }
        }

        val subjectArr = JSONArray()
        /**
         * Subjects with the most questions come first, then lower accuracy, then more wrong
         * answers.
         */
        subjectStats.values.sortedWith(compareByDescending<SubjectStat> { it.total }.thenBy { it.accuracy }.thenByDescending { it.wrong })
            .forEach { s ->
                subjectArr.put(JSONObject()
                    .put("subject", s.subject).put("total", s.total)
                    .put("answered", s.answered).put("correct", s.correct)
                    .put("wrong", s.wrong).put("accuracy", s.accuracy)
                    .put("mastered", s.mastered))
            }

        val bankArr = JSONArray()
        bankStats.values.sortedByDescending { it.total }.forEach { b ->
            bankArr.put(JSONObject()
                .put("bank", b.bank).put("total", b.total)
                .put("covered", b.covered).put("wrong", b.wrong)
                .put("accuracy", b.accuracy))
        }

        /**
         * Sorted by the combined score, and only the top 20 are returned.
         */
        hardQuestions.sortByDescending { it.first }
        val hardArr = JSONArray()
        hardQuestions.take(20).forEach { hardArr.put(it.second) }

        val forecastArr = JSONArray()
        for (i in 0 until 7) {
            forecastArr.put(JSONObject()
                .put("dayOffset", i).put("label", forecastBuckets[i].third)
                .put("dueCount", forecastCounts[i]))
        }

        val overview = JSONObject()
            .put("totalQuestions", totalQuestions)
            .put("studiedQuestions", studiedQuestions)
            .put("masteredQuestions", masteredQuestions)
            .put("learningQuestions", (studiedQuestions - masteredQuestions).coerceAtLeast(0))
            .put("wrongCount", wrongCount)
            .put("dueNow", dueNow)
            .put("streakDays", computeStreakDays(child))
            .put("totalAnswered", totalAnswered)
            .put("totalCorrect", totalCorrect)
            .put("accuracyPercent", if (totalAnswered > 0) Math.round(totalCorrect * 100f / totalAnswered) else 0)
            .put("recent7dAccuracy", if (recent7Ans > 0) Math.round(recent7Cor * 100f / recent7Ans) else 0)
            .put("prev7dAccuracy", if (prev7Ans > 0) Math.round(prev7Cor * 100f / prev7Ans) else 0)
            .put("todayAnswered", todayAns)
            .put("todayCorrect", todayCor)
        val maturity = JSONObject()
            .put("unseen", neverSeen).put("learning", learning)
            .put("young", young).put("mature", mature)

        return JSONObject()
            .put("overview", overview).put("maturity", maturity)
            .put("daily", dailyArr).put("bySubject", subjectArr)
            .put("byBank", bankArr).put("hardQuestions", hardArr)
            .put("forecast", forecastArr)
    }

    /**
     * Validates one question, stores its media through MediaStore and upserts it by id, returning
     * the id. A validation failure throws IllegalArgumentException before anything is written.
     */
    fun upsertQuestion(item: JSONObject): String {
        val stem = item.optString("q").trim()
        require(stem.isNotEmpty() && stem.length <= 10_000) { "请填写题干" }
        val type = item.optString("type", "single")
        require(type in setOf("single", "multiple", "boolean", "text", "subjective")) { "不支持此题型" }
        // True/false questions always get the two fixed options, and any options in item are
        // ignored.
        val options = if (type == "boolean") JSONArray(listOf("正确", "错误")) else item.optJSONArray("a") ?: JSONArray()
        val optionImages = item.optJSONArray("optionImages")
        val normalizedOptionImages = optionImages?.let { rawImages ->
            require(rawImages.length() <= 8) { "选项配图不能超过 8 张" }
            JSONArray().also { target ->
                repeat(rawImages.length()) { index ->
                    val raw = rawImages.optString(index).trim()
                    // Blank entries stay as empty strings so each image keeps its option's index.
                    // The label names the option letter, so index 1 becomes option B.
                    target.put(if (raw.isEmpty()) "" else MediaStore.normalizeImageRef(mediaDir, raw, label = "选项 ${'A' + index} 配图"))
                }
            }
        }
        if (type !in setOf("text", "subjective")) {
            require(options.length() in 2..8) { "需要 2–8 个选项" }
            repeat(options.length()) { index ->
                val imageRef = normalizedOptionImages?.optString(index).orEmpty()
                // An option may have empty text if it has an image at the same index.
                require(options.getString(index).isNotBlank() || imageRef.isNotEmpty()) { "选项不能为空" }
            }
        }
        // Multiple-choice questions take their answers from correctIndices. Other types wrap k,
        // which defaults to -1 and so fails the range check when missing.
        val answers = if (type == "multiple") item.optJSONArray("correctIndices") ?: JSONArray() else JSONArray().put(item.optInt("k", -1))
        if (type in setOf("text", "subjective")) {
            if (type == "text") {
                val expectedAnswers = item.optJSONArray("answers") ?: JSONArray()
                require(expectedAnswers.length() > 0) { "填空题需要至少一个可接受的答案" }
                repeat(expectedAnswers.length()) { answerIndex -> require(expectedAnswers.getString(answerIndex).isNotBlank()) { "答案不能为空" } }
            }
        } else {
            require(answers.length() > 0) { "请选择正确答案" }
            // Every answer index must point at an existing option. For example, with 4 options the
            // valid indices are 0–3.
            repeat(answers.length()) { answerIndex -> require(answers.getInt(answerIndex) in 0 until options.length()) { "答案序号超出选项范围" } }
        }
        val difficulty = item.optInt("difficulty", 2)
        require(difficulty in 1..5) { "难度需要为 1–5 星" }
        // An item without an id gets a new q_-prefixed UUID, so re-importing it later creates
        // another row.
        val id = item.optString("id").ifEmpty { "q_" + UUID.randomUUID() }
        // details starts as a full copy of item, so any extra fields the caller sent are kept in
        // the stored JSON.
        val details = JSONObject(item.toString()).put("type", type)
        // Runtime stats are never stored in details. optionImages is replaced by its normalized
        // form, or removed when absent.
        details.remove("stats"); if (normalizedOptionImages != null) details.put("optionImages", normalizedOptionImages) else details.remove("optionImages")
        // The bank is trimmed and must be 1–64 characters. It is stored both in details and in the
        // bank column.
        val bank = item.optString("bank", DEFAULT_BANK).trim(); require(bank.isNotEmpty() && bank.length <= 64) { "题库名称需要 1–64 个字" }; details.put("bank", bank)
        val image = item.optString("image").trim(); details.put("image", if (image.isEmpty()) "" else MediaStore.normalizeImageRef(mediaDir, image, label = "图片"))
        val audio = item.optString("audio").trim(); require(audio.isEmpty() || ((audio.startsWith("https://") || audio.startsWith("http://")) && audio.length <= 2_048)) { "图片或音频地址无效" }; details.put("audio", audio)
        if (item.has("images")) {
            val rawImages = item.optJSONArray("images") ?: JSONArray()
            require(rawImages.length() <= 4) { "每道题最多支持 4 张配图" }
            // Blank entries are dropped, at most 4 images are allowed, and the first image fills
            // image when no separate image was given.
            val normalizedImages = JSONArray(); repeat(rawImages.length()) { index -> val raw = rawImages.optString(index).trim(); if (raw.isNotEmpty()) normalizedImages.put(MediaStore.normalizeImageRef(mediaDir, raw, label = "第 ${index + 1} 张配图")) }
            details.put("images", normalizedImages); if (details.optString("image").isEmpty() && normalizedImages.length() > 0) details.put("image", normalizedImages.getString(0))
        }
        // Without a language field, zh-CN is used, and it must be listed in
        // SpeechReader.LANGUAGES.
        val language = item.optString("language", "zh-CN"); require(language in SpeechReader.LANGUAGES) { "朗读/识别语言需要为中文、粤语或英文，留空表示跟随系统" }; details.put("language", language)
        val enabled = item.optBoolean("enabled", true)
        val createdAt = item.optLong("createdAt", System.currentTimeMillis())
        // CONFLICT_REPLACE overwrites an existing question with the same id. Its stats and
        // progress rows are kept, since they live in other tables.
        writableDatabase.insertWithOnConflict("questions", null, ContentValues().apply {
            put("id", id); put("subject", item.optString("subject", "常识")); put("level", item.optString("level", ""))
            // The answer column stores the first correct index, or 0 for text and subjective
            // questions. The full answer lists stay in details.
            put("difficulty", difficulty); put("stem", stem); put("options", options.toString()); put("answer", if (type in setOf("text", "subjective")) 0 else answers.getInt(0))
            put("tip", item.optString("tip")); put("enabled", if (enabled) 1 else 0); put("created_at", createdAt); put("details", details.toString()); put("bank", bank); put("type", type)
        }, SQLiteDatabase.CONFLICT_REPLACE); return id
    }

    /** Removes media files no longer referenced by questions, reviews or key-value entries. */
    fun pruneMedia(): Int {
        // Returns the count from MediaStore.pruneUnreferenced, or 0 when the media folder does not
        // exist.
        if (!mediaDir.exists()) return 0
        val referenced = HashSet<String>()
        readableDatabase.apply {
            // Only rows whose JSON mentions media are parsed.
            rawQuery("SELECT details FROM questions WHERE details LIKE '%media%'", null).use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
            rawQuery("SELECT payload FROM reviews WHERE payload LIKE '%media%'", null).use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
            rawQuery("SELECT v FROM kv WHERE v LIKE '%media%'", null).use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
        }
        // Any file not named in referenced is handed over for removal. That is why callers run
        // this only after their deletions have committed.
        return MediaStore.pruneUnreferenced(mediaDir, referenced)
    }

    /**
     * Lower-cases the stem and removes whitespace and the listed punctuation, so stems differing
     * only in spacing or punctuation compare equal. For example "What is it?" becomes "whatisit".
     */
    internal fun stemKey(stem: String): String =
        stem.lowercase(Locale.ROOT).replace(Regex("[\\s，。？?！!、；;：:（）()\"'“”‘’《》<>]"), "")

    /** Imports a batch in one transaction. With [skipDuplicates], items with an unknown id whose normalized stem is already present are skipped. */
    fun importQuestions(items: JSONArray, skipDuplicates: Boolean = false): JSONObject {
        // Holds a batch to 1–50,000 items. The existing ids and stems are loaded only when
        // duplicates are to be skipped.
        require(items.length() in 1..50_000) { "每次导入 1–50000 道题" }
        val db = writableDatabase
        val knownIds = HashSet<String>()
        val knownStems = HashSet<String>()
        if (skipDuplicates) {
            db.rawQuery("SELECT id, stem FROM questions", null).use { cursor ->
                while (cursor.moveToNext()) {
                    knownIds.add(cursor.getString(0))
                    knownStems.add(stemKey(cursor.getString(1) ?: ""))
                }
            }
        }
        var added = 0
        db.beginTransaction()
        try {
            repeat(items.length()) { index ->
                val item = items.optJSONObject(index)
                    ?: throw IllegalArgumentException("第 ${index + 1} 题：不是一条题目对象")
                if (skipDuplicates) {
                    val id = item.optString("id")
                    val stem = stemKey(item.optString("q"))
                    // A stored id is imported again as an update; a new id with a known stem is skipped.
                    if ((id.isEmpty() || id !in knownIds) && stem.isNotEmpty() && !knownStems.add(stem)) return@repeat
                    // Ids are recorded as they are imported, so a later item in the same batch
                    // with that id is treated as an update instead of a duplicate.
                    if (id.isNotEmpty()) knownIds.add(id)
                }
                // The error is rethrown with the 1-based item number. It leaves the transaction
                // before setTransactionSuccessful, so the whole batch rolls back and nothing is
                // added.
                try { upsertQuestion(item); added++ } catch (error: IllegalArgumentException) { throw IllegalArgumentException("第 ${index + 1} 题：${error.message}") }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Because any failure aborts the batch, skipped here counts only the duplicates that were
        // passed over.
        return JSONObject().put("added", added).put("skipped", items.length() - added)
    }

    /**
     * Deletes every question with its progress and stats in one transaction and returns the number
     * of questions removed. Media is pruned only when no outer transaction is still open.
     */
    fun clearQuestions(): Int { val db = writableDatabase; db.beginTransaction(); val count = try { val deleted = db.delete("questions", null, null); db.delete("question_progress", null, null); db.delete("question_stats", null, null); db.setTransactionSuccessful(); deleted } finally { db.endTransaction() }; if (!db.inTransaction()) pruneMedia(); return count }
    /** Deletes the given questions together with their progress and stats rows. */
    fun deleteQuestions(ids: List<String>): Int {
        // An empty list returns before opening a transaction or pruning media.
        if (ids.isEmpty()) return 0
        val db = writableDatabase; var deleted = 0
        db.beginTransaction(); try {
            // Progress and stats for each id are removed for every child, not just the active one.
            // Only question rows add to the returned count.
            ids.forEach { id -> deleted += db.delete("questions", "id=?", arrayOf(id)); db.delete("question_progress", "qid=?", arrayOf(id)); db.delete("question_stats", "qid=?", arrayOf(id)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        if (!db.inTransaction()) pruneMedia()
        return deleted
    }
    fun deleteQuestion(id: String): Boolean = deleteQuestions(listOf(id)) > 0
    /**
     * Returns the number of rows changed. Unknown ids add nothing, and all updates commit
     * together.
     */
    fun setEnabled(ids: List<String>, enabled: Boolean): Int { val db = writableDatabase; var changed = 0; db.beginTransaction(); try { ids.forEach { id -> changed += db.update("questions", ContentValues().apply { put("enabled", if (enabled) 1 else 0) }, "id=?", arrayOf(id)) }; db.setTransactionSuccessful() } finally { db.endTransaction() }; return changed }

    /**
     * Builds a JSON backup of the whole database. Secret kv keys are left out, and media files are
     * turned back into inline data URLs so the backup stands alone.
     */
    fun exportBackup(includeQuestions: Boolean): JSONObject {
        ensureDefaultChild()
        val kv = JSONObject()
        // 密钥不随备份明文导出。
        readableDatabase.rawQuery("SELECT k,v FROM kv", null).use { cursor ->
            while (cursor.moveToNext()) {
                val key = cursor.getString(0) ?: continue
                if (key in SECRET_KV_KEYS) continue
                kv.put(key, cursor.getString(1) ?: "")
            }
        }
        val questions = JSONArray()
        if (includeQuestions) {
            // The zero stat columns satisfy readQuestions' required aliases. The stats object is
            // then removed, because real per-child stats go into questionStats.
            val rows = readQuestions("SELECT questions.*,0 AS presented,0 AS answered_count,0 AS correct_count,-1 AS last_correct FROM questions ORDER BY rowid ASC", emptyArray())
            for (i in 0 until rows.length()) {
                val row = rows.getJSONObject(i)
                // inlineQuestionMedia turns stored media references back into data URLs.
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
        // Holds the newest 5,000 events, newest first. restoreBackup reads the list backwards to
        // insert them oldest first.
        readableDatabase.rawQuery("SELECT type,payload,ts,child FROM events ORDER BY id DESC LIMIT 5000", null).use { cursor ->
            while (cursor.moveToNext()) {
                val payload = try {
                    JSONObject(cursor.getString(1) ?: "{}")
                } catch (exception: Exception) {
                    // A payload that is not JSON is kept as its raw string instead of dropping the
                    // event.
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
                        // A drawing with no inline data (an empty result) is removed from the
                        // review instead of being exported as empty.
                        val dataUrl = MediaStore.toDataUrl(mediaDir, drawing)
                        if (dataUrl.isEmpty()) input.remove("drawing") else input.put("drawing", dataUrl)
                    }
                }
                review.optJSONObject("question")?.let { question -> review.put("question", MediaStore.inlineQuestionMedia(mediaDir, question)) }
                reviews.put(review)
            }
        }
        // The running flag is removed so a restore does not bring back a task marked as in
        // progress.
        val bankAutomation = BankAutomation.settings(this).also { it.remove("running") }
        return JSONObject()
            .put("format", "zalbetro-backup")
            .put("version", 1)
            .put("exportedAt", System.currentTimeMillis())
            .put("appVersion", BuildConfig.VERSION_NAME)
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

  /**
   * Restores a backup built by exportBackup in one transaction. replace wipes the per-child tables
   * and most kv keys first and lets backup rows win. merge keeps existing rows and only adds
   * missing ones. Any exception, such as a question failing upsertQuestion's checks, rolls
   * everything back.
   */
  fun restoreBackup(backup: JSONObject, mode: String): JSONObject {
    if (backup.optString("format") != "zalbetro-backup") throw IllegalArgumentException("不是有效的题了个题备份文件")
    if (mode !in listOf("replace", "merge")) throw IllegalArgumentException("恢复模式仅支持 replace 或 merge")
    val replace = mode == "replace"
    val db = writableDatabase
    val conflict = if (replace) SQLiteDatabase.CONFLICT_REPLACE else SQLiteDatabase.CONFLICT_IGNORE
    // 暂存恢复前的 grading/speech 设置,备份中缺失的密钥沿用本机旧值
    val oldGrading = runCatching { JSONObject(rawGet("grading_settings", "{}")) }.getOrDefault(JSONObject())
    // Both old settings objects are read before the transaction, so blank secrets in the backup
    // can be filled from them. A stored value that does not parse becomes an empty object.
    val oldSpeech = runCatching { JSONObject(rawGet("speech_settings", "{}")) }.getOrDefault(JSONObject())
    db.beginTransaction()
    try {
      // In replace mode the four listed kv keys survive the wipe. Questions are deleted only when
      // the backup actually carries a questions list and includeQuestions is not false.
      if (replace) { db.delete("children", null, null); db.delete("events", null, null); db.delete("reviews", null, null); db.delete("question_progress", null, null); db.delete("question_stats", null, null); db.delete("kv", "k NOT IN ('admin_token','grading_settings','speech_settings','onboarded')", null); if (backup.optBoolean("includeQuestions", true) && backup.has("questions")) db.delete("questions", null, null) }
      // At most MAX_CHILDREN profiles are read. A blank name becomes a numbered default and is cut
      // to 12 characters. merge mode ignores ids that already exist.
      backup.optJSONArray("children")?.let { arr -> for (i in 0 until minOf(arr.length(), MAX_CHILDREN)) { val obj = arr.optJSONObject(i) ?: continue; val id = obj.optString("id"); val name = obj.optString("name").trim().ifEmpty { "孩子${i + 1}" }.take(12); db.insertWithOnConflict("children", null, ContentValues().apply { put("id", id); put("name", name); put("created_at", obj.optLong("createdAt", System.currentTimeMillis())) }, conflict) } }
      // Makes sure the default profile exists even if the backup did not include it.
      ensureDefaultChild()
      // 敏感 KV 不从备份恢复
      backup.optJSONObject("kv")?.let { kv ->
        kv.keys().forEach { k -> if (k !in SECRET_KV_KEYS) db.insertWithOnConflict("kv", null, ContentValues().apply { put("k", k); put("v", kv.optString(k, "")) }, conflict) }
      }
      // 激活孩子:仅 replace 且该孩子存在时覆盖;merge 保留当前
      val activeChild = backup.optString("activeChild", "")
      // Only replace changes the active child, and only to a child that now exists. merge keeps
      // the current choice.
      if (replace && childExists(activeChild)) rawSet("active_child", activeChild)
      // replace upserts every question. merge adds only questions without an id or with an id not
      // yet stored.
      backup.optJSONArray("questions")?.let { arr -> for (i in 0 until minOf(arr.length(), 50000)) { val q = arr.optJSONObject(i) ?: continue; if (replace || q.optString("id").isEmpty() || !questionExists(q.optString("id"))) upsertQuestion(q) } }
      // Counters are held at zero or more, and last_correct is held to -1..1. Rows without a qid
      // are skipped.
      backup.optJSONArray("questionStats")?.let { arr -> for (i in 0 until arr.length()) { val item = arr.optJSONObject(i) ?: continue; val qid = item.optString("qid"); if (qid.isEmpty()) continue; db.insertWithOnConflict("question_stats", null, ContentValues().apply { put("qid", qid); put("child", item.optString("child", "")); put("presented", item.optInt("presented", 0).coerceAtLeast(0)); put("answered", item.optInt("answered", 0).coerceAtLeast(0)); put("correct", item.optInt("correct", 0).coerceAtLeast(0)); put("last_at", item.optLong("lastAt", 0)); put("last_correct", item.optInt("lastCorrect", -1).coerceIn(-1, 1)) }, conflict) } }
      // NaN and infinity fail the isFinite check and fall back to 2.5. A finite ease below 1.3 is
      // raised, so 0.9 becomes 1.3.
      backup.optJSONArray("questionProgress")?.let { arr -> for (i in 0 until arr.length()) { val item = arr.optJSONObject(i) ?: continue; val qid = item.optString("qid"); if (qid.isEmpty()) continue; db.insertWithOnConflict("question_progress", null, ContentValues().apply { put("qid", qid); put("child", item.optString("child", "")); put("repetitions", item.optInt("repetitions", 0).coerceAtLeast(0)); put("interval_days", item.optLong("intervalDays", 0).coerceAtLeast(0)); put("ease", item.optDouble("ease", 2.5).takeIf { it.isFinite() }?.coerceAtLeast(1.3) ?: 2.5); put("due_at", item.optLong("dueAt", 0)); put("updated_at", item.optLong("updatedAt", 0)) }, conflict) } }
      // The list is walked from its end to its start, so events exported newest first are inserted
      // oldest first and new ids keep time order. merge skips an event when one with the same
      // type, timestamp and child already exists.
      backup.optJSONArray("events")?.let { arr -> for (i in minOf(arr.length(), 5000) - 1 downTo 0) { val item = arr.optJSONObject(i) ?: continue; val type = item.optString("type"); if (type.isEmpty()) continue; val payload = item.optJSONObject("payload")?.toString() ?: item.optString("payload", "{}"); val ts = item.optLong("ts", System.currentTimeMillis()); val child = item.optString("child", ""); if (!replace) { val duplicate = db.rawQuery("SELECT 1 FROM events WHERE type=? AND ts=? AND child=? LIMIT 1", arrayOf(type, ts.toString(), child)).use { it.moveToFirst() }; if (duplicate) continue } ; db.execSQL("INSERT INTO events(type,payload,ts,child) VALUES(?,?,?,?)", arrayOf(type, payload, ts, child)) } }
      // A review needs both an id and an input nonce. merge skips ids already stored. Inline
      // drawing and question images are moved into the media folder before the row is inserted.
      backup.optJSONArray("reviews")?.let { arr -> for (i in 0 until minOf(arr.length(), 200)) { val raw = arr.optJSONObject(i) ?: continue; val item = JSONObject(raw.toString()); val id = item.optString("id"); if (id.isEmpty()) continue; val nonce = item.optJSONObject("input")?.optString("nonce") ?: continue; if (nonce.isEmpty()) continue; if (!replace && review(id) != null) continue; item.optJSONObject("input")?.let { input -> val drawing = input.optString("drawing").trim(); if (drawing.startsWith("data:image/", true)) { val migrated = migrateDataUrlField(drawing); if (migrated.isEmpty()) input.remove("drawing") else input.put("drawing", migrated) } }; item.optJSONObject("question")?.let { migrateQuestionObjectMedia(it) }; db.insertWithOnConflict("reviews", null, ContentValues().apply { put("id", id); put("nonce", nonce); put("state", item.optString("state", "pending")); put("payload", item.toString()); put("ts", item.optLong("ts", System.currentTimeMillis())) }, conflict) } }
      val backupGrading = backup.optJSONObject("grading")
      // In merge mode, grading settings are taken from the backup only when none are stored
      // locally.
      if (backupGrading != null && (replace || rawGet("grading_settings").isEmpty() )) {
        val copy = JSONObject(backupGrading.toString())
        // These fields are removed before storing, so only the settings themselves are kept.
        listOf("hasKey","chatUrl","providers").forEach { copy.remove(it) }; copy.remove("clearKey")
        // A blank API key in the backup keeps the local key instead of erasing it.
        if (copy.optString("apiKey").isBlank() && oldGrading.optString("apiKey").isNotBlank()) copy.put("apiKey", oldGrading.getString("apiKey"))
        rawSet("grading_settings", copy.toString())
      }
      val backupSpeech = backup.optJSONObject("speech")
      if (backupSpeech != null && (replace || rawGet("speech_settings").isEmpty() )) {
        val copy = JSONObject(backupSpeech.toString())
        // 去掉 *Set 标记;备份里密钥为空时沿用本机旧值
        listOf("azureKey","aliyunSecret","deepseekKey").forEach { k ->
          copy.remove("${k}Set")
          // For each secret field, the *Set marker is dropped and a blank value keeps the local
          // one, the same rule as the grading key.
          if (copy.optString(k).isBlank() && oldSpeech.optString(k).isNotBlank()) copy.put(k, oldSpeech.getString(k))
        }
        rawSet("speech_settings", copy.toString())
      }
      // 恢复题库自动化任务(只恢复任务输入,去掉 running/status)
      backup.optJSONObject("bankAutomation")?.let { ba ->
        if (replace || rawGet("bank_automation").isEmpty()) {
          // Only the task input is restored. running and status are removed.
          val copy = JSONObject(ba.toString()).apply { remove("running"); remove("status") }
          rawSet("bank_automation", copy.toString())
        }
      }
      // replace 模式下恢复设备名(长度 1..32)
      if (replace) {
        // The device name is changed only in replace mode and only for a trimmed name of 1–32
        // characters.
        backup.optString("deviceName").trim().takeIf { it.length in 1..32 }?.let { Prefs.setDeviceName(appContext, it) }
      }
      // 清缓存,恢复后重新从库读取
      configCache.clear()
      // Both caches are cleared inside the transaction, so the next read loads the restored config
      // and active child.
      synchronized(childLock) { cachedChild = null }
      db.setTransactionSuccessful()
    } finally { db.endTransaction() }
    // 事务结束后清理不再被引用的媒体
    if (!db.inTransaction()) pruneMedia()
    // The totals are counted after commit and pruning, so they reflect the restored state.
    val questions = readableDatabase.rawQuery("SELECT COUNT(*) FROM questions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    val events = readableDatabase.rawQuery("SELECT COUNT(*) FROM events", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    val reviews = readableDatabase.rawQuery("SELECT COUNT(*) FROM reviews", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
    return JSONObject().put("ok", true).put("children", children().length()).put("questions", questions).put("events", events).put("reviews", reviews)
  }

    /**
     * Every event is stamped with the active child and the current time.
     */
    fun logEvent(type: String, payload: JSONObject) {
        writableDatabase.execSQL(
            "INSERT INTO events(type,payload,ts,child) VALUES(?,?,?,?)",
            arrayOf(type, payload.toString(), System.currentTimeMillis(), activeChild())
        )
    }

    /**
     * Returns the active child's newest events, usage excluded, with the limit held to 1–500.
     */
    fun recentEvents(limit: Int = 50): JSONArray {
        val out = JSONArray()
        readableDatabase.rawQuery(
            "SELECT type,payload,ts FROM events WHERE type!='usage' AND child=? ORDER BY id DESC LIMIT ${limit.coerceIn(1, 500)}",
            arrayOf(activeChild())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                out.put(JSONObject().put("type", cursor.getString(0)).put("payload", JSONObject(cursor.getString(1))).put("ts", cursor.getLong(2)))
            }
        }
        return out
    }

    /**
     * Totals the active child's events in the range [start, end). Usage adds to minutes, answers
     * and flashcards add one each, and quiz_pass adds a round.
     */
    fun stats(start: Long, end: Long): JSONObject {
        var used = 0L; var answered = 0; var correct = 0; var rounds = 0
        readableDatabase.rawQuery(
            "SELECT type,payload FROM events WHERE ts>=? AND ts<? AND child=?",
            arrayOf(start.toString(), end.toString(), activeChild())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val p = try { JSONObject(cursor.getString(1)) } catch (e: Exception) { JSONObject() }
                when (cursor.getString(0)) {
                    "answer", "flashcard" -> { answered++; if (p.optBoolean("correct")) correct++ }
                    // Native quizzes are already counted through their individual answers
                    "quiz" -> if (!p.optBoolean("native")) {
                        // Non-native quiz events carry their own totals, which are added as a
                        // batch.
                        answered += p.optInt("total")
                        correct += p.optInt("correct")
                    }
                    "usage" -> used += p.optLong("milliseconds")
                    "quiz_pass" -> rounds++
                }
            }
        }
        // The accuracy below uses integer division and truncates, so 2 correct out of 3 gives 66.
        val minutes = used / 60_000.0
        return JSONObject()
            .put("usedMinutes", minutes)
            .put("watch", minutes)
            .put("answered", answered)
            .put("correct", correct)
            .put("rounds", rounds)
            .put("accuracy", if (answered > 0) correct * 100 / answered else 0)
    }

    /**
     * Long.MAX_VALUE as the end also includes events stamped after now.
     */
    fun todayStats(): JSONObject = stats(startOfToday(), Long.MAX_VALUE)

    /**
     * Counts today's passed rounds for the active child.
     */
    fun roundsDoneToday(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE type='quiz_pass' AND ts>=? AND child=?", arrayOf(startOfToday().toString(), activeChild())).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    /**
     * Index 0 is today and the list runs backwards, held to 1–90 days. Each day spans one calendar
     * day, from its start to the start of the next.
     */
    fun historyDays(days: Int = 7): JSONArray {
        val out = JSONArray()
        for (index in 0 until days.coerceIn(1, 90)) {
            val calendar = DeviceClock.calendar(this)
            calendar.timeInMillis = startOfToday()
            calendar.add(Calendar.DAY_OF_YEAR, -index)
            val start = calendar.timeInMillis
            val label = when (index) { 0 -> "今天"; 1 -> "昨天"; else -> "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}" }
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            out.put(stats(start, calendar.timeInMillis).put("label", label))
        }
        return out
    }

    /**
     * Sets the time fields of the calendar from DeviceClock.calendar to zero, giving the start of
     * that calendar's day in its own time zone.
     */
    fun startOfToday(): Long {
        val calendar = DeviceClock.calendar(this)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }

  companion object {
    /**
     * onUpgrade has a step for each version up to this one. Raising it requires a matching step
     * there and in onCreate.
     */
    private const val DB_VERSION = 10
    /**
     * The default child has the empty id. Its kv keys carry no child: prefix, and older rows
     * migrated to per-child tables belong to it.
     */
    const val DEFAULT_CHILD = ""
    /**
     * Matches the questions.bank column default and stands in wherever a bank is blank.
     */
    private const val DEFAULT_BANK = "默认题库"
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
    /**
     * 含敏感信息的键。
     * These kv keys are never written to a backup.
     */
    // Keys here are never written from the backup's kv object. Grading and speech settings come
    // back only through their own merge step in restoreBackup.
    private val SECRET_KV_KEYS = setOf("admin_token", "speech_settings", "grading_settings", "parent_access")
    /**
     * Used as the phrase defaults in config() and as the fallback when a saved phrase list ends up
     * empty.
     */
    val DEFAULT_PRAISE = listOf("太棒了！", "答对啦！", "完全正确！", "真厉害！", "好样的，继续保持！", "漂亮！你越来越熟练了")
    val DEFAULT_ENCOURAGE = listOf("没关系，记住正确答案就好", "差一点点，下一题加油！", "错误也是学习的一部分", "别灰心，再接再厉！")
  }
}
