package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) : SQLiteOpenHelper(context, "zalbetro.db", null, 7) {
    @Volatile
    private var cachedChild: String? = null
    private val childLock = Any()
    private val childOverride = ThreadLocal<String>()

    private fun migrateQuestionDetailsJson(raw: String): String? = try {
        val detail = JSONObject(raw)
        // Null means the JSON did not parse or needed no change, so the stored text can be left
        // alone.
        if (migrateQuestionObjectMedia(detail)) detail.toString() else null
    } catch (e: Exception) {
        null
    }

    private fun migrateReviewPayloadJson(raw: String): String? = try {
        val review = JSONObject(raw)
        var changed = false
        review.optJSONObject("input")?.let { input ->
            val drawing = input.optString("drawing")
            if (drawing.startsWith("data:image/", true)) {
                val migrated = migrateDataUrlField(drawing)
                // An empty migration result removes the drawing instead of storing an empty
                // string.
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
        val buckets = linkedMapOf<Long, Long>()
        db.rawQuery("SELECT payload,ts FROM events WHERE type='usage'", null).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that fails to parse counts as zero, so one bad row cannot stop the
                // compaction.
                val milliseconds = try {
                    JSONObject(cursor.getString(0)).optLong("milliseconds")
                } catch (e: Exception) {
                    0L
                }
                val ts = cursor.getLong(1)
                // Floors to the start of the hour in UTC milliseconds, e.g. ts 7_265_000 becomes
                // 7_200_000.
                val hour = ts / 3_600_000L * 3_600_000L
                buckets[hour] = (buckets[hour] ?: 0L) + milliseconds
            }
        }

        // The delete and the re-inserts share one transaction, so a failure leaves the original
        // usage rows in place.
        db.beginTransaction()
        try {
            db.execSQL("DELETE FROM events WHERE type='usage'")
            // Hours whose total is zero or less are dropped rather than stored as empty rows.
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

    private fun createQuestionStats(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS question_stats(qid TEXT NOT NULL, child TEXT NOT NULL DEFAULT '', presented INTEGER NOT NULL DEFAULT 0, answered INTEGER NOT NULL DEFAULT 0, correct INTEGER NOT NULL DEFAULT 0, last_at INTEGER NOT NULL DEFAULT 0, last_correct INTEGER NOT NULL DEFAULT -1, PRIMARY KEY(qid, child))")
    }

    // Count one showing of a question.
    fun presented(id: String, child: String = activeChild()) {
        // The row must exist before the UPDATE, which would otherwise match nothing; IGNORE keeps
        // an existing row's counters.
        writableDatabase.execSQL("INSERT OR IGNORE INTO question_stats(qid,child) VALUES(?,?)", arrayOf(id, child))
        writableDatabase.execSQL("UPDATE question_stats SET presented=presented+1,last_at=? WHERE qid=? AND child=?",
            arrayOf(System.currentTimeMillis(), id, child))
    }

    // Update answer totals and the most recent result.
    fun answered(id: String, correct: Boolean, child: String = activeChild()) {
        writableDatabase.execSQL("INSERT OR IGNORE INTO question_stats(qid,child) VALUES(?,?)", arrayOf(id, child))
        // last_correct becomes 1 or 0 here; the default -1 marks a question that was never
        // answered.
        writableDatabase.execSQL("UPDATE question_stats SET answered=answered+1,correct=correct+?,last_correct=?,last_at=? WHERE qid=? AND child=?",
            arrayOf(if (correct) 1 else 0, if (correct) 1 else 0, System.currentTimeMillis(), id, child))
    }

    fun idsInBank(bank: String): List<String> {
        require(bank.isNotBlank()) { "请选择题库" }
        val ids = mutableListOf<String>()
        readableDatabase.rawQuery("SELECT id FROM questions WHERE bank=?", arrayOf(bank)).use { cursor ->
            while (cursor.moveToNext()) ids += cursor.getString(0)
        }
        return ids
    }

    fun deleteBank(bank: String): Int = deleteQuestions(idsInBank(bank))

    // Return every non-null question stem.
    fun allStems(): List<String> {
        val stems = mutableListOf<String>()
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
        db.execSQL("CREATE TABLE IF NOT EXISTS question_progress(qid TEXT NOT NULL, child TEXT NOT NULL DEFAULT '', repetitions INTEGER NOT NULL, interval_days INTEGER NOT NULL, ease REAL NOT NULL, due_at INTEGER NOT NULL, updated_at INTEGER NOT NULL, PRIMARY KEY(qid, child))")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_question_due ON question_progress(due_at)")
    }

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
        val child = activeChild()
        val state = progressState(id, child)
        val now = System.currentTimeMillis()
        val next = SpacedRepetition.next(state, quality, now)
        val values = ContentValues()
        values.put("qid", id); values.put("child", child)
        values.put("repetitions", next.repetitions)
        values.put("interval_days", next.intervalDays)
        values.put("ease", next.ease)
        values.put("due_at", next.dueAt)
        values.put("updated_at", now)
        // The (qid, child) primary key makes this replace the child's earlier progress row.
        writableDatabase.insertWithOnConflict("question_progress", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun repetitionStats(): JSONObject {
        val child = activeChild()
        val wrongMode = config().optString("spacedScope") == "wrong_only"
        val now = System.currentTimeMillis().toString()
        // Count only enabled questions.
        val sql = if (wrongMode) "SELECT COUNT(*),COALESCE(SUM(CASE WHEN question_progress.due_at<=? AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0)) THEN 1 ELSE 0 END),0) FROM question_progress JOIN questions ON questions.id=question_progress.qid LEFT JOIN question_stats stats ON stats.qid=questions.id AND stats.child=question_progress.child WHERE questions.enabled=1 AND question_progress.child=?"
        else "SELECT COUNT(*),COALESCE(SUM(CASE WHEN due_at<=? THEN 1 ELSE 0 END),0) FROM question_progress JOIN questions ON questions.id=question_progress.qid WHERE questions.enabled=1 AND question_progress.child=?"
        readableDatabase.rawQuery(sql, arrayOf(now, child)).use { cursor ->
            return if (cursor.moveToFirst()) JSONObject().put("studied", cursor.getInt(0)).put("due", cursor.getInt(1))
            else JSONObject().put("studied", 0).put("due", 0)
        }
    }
    private fun createReviews(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE reviews(id TEXT PRIMARY KEY, nonce TEXT UNIQUE, state TEXT NOT NULL, payload TEXT NOT NULL, ts INTEGER NOT NULL)")
    }

    fun saveReview(value: JSONObject) {
        val values = ContentValues()
        values.put("id", value.getString("id"))
        // getString and getJSONObject throw if id, input, nonce or ts are missing, so nothing is
        // written.
        values.put("nonce", value.getJSONObject("input").getString("nonce"))
        values.put("state", value.optString("state", "pending"))
        values.put("payload", value.toString())
        values.put("ts", value.getLong("ts"))
        // REPLACE removes any row that clashes on id or on the unique nonce, so reusing a nonce
        // under a new id drops the older review.
        writableDatabase.insertWithOnConflict("reviews", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun noteReview(value: JSONObject) {
        val values = ContentValues()
        values.put("payload", value.toString())
        // Only pending reviews take the new payload; the state column is left as it was.
        writableDatabase.update("reviews", values, "id=? AND state='pending'", arrayOf(value.getString("id")))
    }

    fun review(id: String): JSONObject? = readableDatabase.rawQuery(
        "SELECT payload FROM reviews WHERE id=?", arrayOf(id)
    ).use { cursor -> if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null }

    fun reviews(state: String, child: String? = null): JSONArray {
        val rows = readableDatabase.rawQuery(
            "SELECT payload FROM reviews ${if(state=="all") "" else "WHERE state=?"} ORDER BY ts DESC LIMIT 200",
            if(state=="all") null else arrayOf(state)
        )
        val list = JSONArray(); rows.use { while(it.moveToNext()) { val item = JSONObject(it.getString(0));
            // An item with no child field matches only the empty child id.
            if (child == null || item.optString("child", "") == child) list.put(item) } }; return list
    }

    /**
     * The empty id means no child is selected and always counts as existing.
     */
    fun childExists(id: String): Boolean = id == "" || readableDatabase.rawQuery(
        "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(id)
    ).use { it.moveToFirst() }

    // Run block with childId as the active child on this thread, then restore the previous one.
    fun <T> withChild(childId: String, block: () -> T): T {
        // Saving the previous value lets nested calls restore the outer child rather than clearing
        // it.
        val previous = childOverride.get()
        childOverride.set(childId)
        try { return block() } finally {
            if (previous == null) childOverride.remove() else childOverride.set(previous)
        }
    }

    // Keep the active child in memory after the first read.
    fun activeChild(): String {
        // A per-thread override wins over the saved child without changing it.
        childOverride.get()?.let { return it }
        cachedChild?.let { return it }
        synchronized(childLock) {
            // Checked again under the lock so only one thread reads and repairs the saved value.
            cachedChild?.let { return it }
            val saved = rawGet("active_child", "")
            // Forget a saved child that no longer exists.
            val value = if (saved.isEmpty()) "" else readableDatabase.rawQuery(
                "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(saved)
            ).use { cursor ->
                if (cursor.moveToFirst()) saved else { rawSet("active_child", ""); "" }
            }
            // Later calls skip the database until cachedChild is replaced.
            cachedChild = value
            return value
        }
    }

    // Application-wide credentials and preferences stay invariant under every child scope.
    private fun scoped(key: String): String {
        if (key in SHARED_KEYS) return key
        val child = activeChild()
        // With no active child the bare key is used; otherwise e.g. child a1 and key theme give
        // child:a1:theme.
        return if (child == "") key else "child:$child:$key"
    }
    companion object { private val SHARED_KEYS = setOf("admin_token","speech_settings",
        "grading_settings","bank_automation","bank_automation_status","children","active_child",
        "parent_access","onboarded","bank_market_sources") }
}
