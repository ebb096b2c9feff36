package com.zalbetro.tv

import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class LocalStore : SQLiteOpenHelper {
    private val mediaDir: File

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
        child: String
    ): JSONObject {
        val where = StringBuilder(if (enabledOnly) "questions.enabled=1" else "1=1")
        val args = mutableListOf<String>()
        if (!subject.isNullOrEmpty()){ where.append(" AND questions.subject=?"); args += subject }
        if (!level.isNullOrEmpty()){ where.append(" AND questions.level=?"); args += level }
        if (!bank.isNullOrEmpty()){ where.append(" AND questions.bank=?"); args += bank }
        if (!type.isNullOrEmpty()){ where.append(" AND questions.type=?"); args += type }
        if (difficulty != null){ where.append(" AND questions.difficulty=?"); args += difficulty.toString() }
        // This relies on the LEFT JOIN: questions with no stats row have a NULL last_correct, so
        // they never count as wrong.
        if (wrongOnly){ where.append(" AND stats.last_correct=0") }
        // A search that is blank after trimming adds no filter. Otherwise the same escaped pattern
        // fills all five LIKE placeholders, so args must get exactly five copies.
        search?.trim()?.takeIf { it.isNotEmpty() }?.let {
            where.append(" AND (questions.stem LIKE ? ESCAPE '\\' OR questions.tip LIKE ? ESCAPE '\\' OR questions.options LIKE ? ESCAPE '\\' OR questions.subject LIKE ? ESCAPE '\\' OR questions.level LIKE ? ESCAPE '\\')")
            val like = "%" + escapeLike(it) + "%"
            repeat(5){ args += like }
        }
        // The child value goes first because the stats.child placeholder in the JOIN comes before
        // every placeholder in WHERE. Both queries share this array.
        val allArgs = (listOf(child) + args).toTypedArray()
        // 用同样的筛选条件统计总题数
        val total = readableDatabase.rawQuery("SELECT COUNT(*) FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where", allArgs).use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
        // An unknown sortBy falls back to newest first. "difficulty" and "diff" are the same sort.
        // The rowid tiebreaker gives a fixed order among equal keys.
        val order = when(sortBy){
            "oldest" -> "questions.created_at ASC, questions.rowid ASC"
            "random" -> "RANDOM()"
            "difficulty" -> "questions.difficulty DESC, questions.rowid DESC"
            "diff" -> "questions.difficulty DESC, questions.rowid DESC"
            "type" -> "questions.type ASC, questions.difficulty DESC, questions.rowid DESC"
            else -> "questions.created_at DESC, questions.rowid DESC"
        }
        // The clamped limit and offset are interpolated as numbers, and the same clamped values
        // are reported back in the result.
        val items = readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where ORDER BY $order LIMIT ${limit.coerceIn(1, 50000)} OFFSET ${offset.coerceAtLeast(0)}",
            allArgs
        ).let {
            if (inlineMedia) JSONArray().also { result -> for (i in 0 until it.length()) result.put(MediaStore.inlineQuestionMedia(mediaDir, it.getJSONObject(i))) } else it
        }
        return JSONObject()
            .put("items", items)
            .put("total", total)
            .put("offset", offset.coerceAtLeast(0))
            .put("limit", limit.coerceIn(1, 50000))
    }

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
                cursor.getString(0).orEmpty().ifBlank { "默认题库" }.also { banks += it }
                cursor.getString(1).orEmpty().takeIf { it.isNotBlank() }?.also { subjects += it }
                cursor.getString(2).orEmpty().takeIf { it.isNotBlank() }?.also { levels += it }
                if (cursor.getInt(3) != 0) enabled++
                if (cursor.getInt(4) == 1) wrong++
            }
        }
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
        var total = 0
        var covered = 0
        var untouched = 0
        val pendingSample = mutableListOf<JSONObject>()
        // Each value is [total, covered]. The linked map keeps first-seen order, so banks with
        // equal totals stay in that order after the stable sort below.
        val legacyBanks = linkedMapOf<String, IntArray>() // [total, covered]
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
                val rawBank = cursor.getString(4).orEmpty()
                val bank = rawBank.ifBlank { "默认题库" }
                val row = legacyBanks.getOrPut(bank) { intArrayOf(0, 0) }
                total++
                row[0]++
                if (answeredCorrect > 0){
                    covered++
                    row[1]++
                } else {
                    // Untouched is a subset of pending: never answered correctly and never shown.
                    if (presented == 0) untouched++
                    pendingSample += JSONObject().put("id", cursor.getString(0).orEmpty()).put("q", cursor.getString(1).orEmpty().take(80))
                        .put("bank", bank)
                        .put("subject", cursor.getString(2).orEmpty())
                        .put("level", cursor.getString(3).orEmpty())
                        .put("presented", presented).put("answered", answered)
                }
            }
        }
        // Least-shown questions come first, then least-answered ones. Pending still reports the
        // full count, not just the sample.
        pendingSample.sortWith(compareBy<JSONObject> { it.optInt("presented") }.thenBy { it.optInt("answered") })
        val items = JSONArray()
        // A sample of zero or less gives an empty list.
        for (i in 0 until Math.min(pendingSample.size, sample)) items.put(pendingSample[i])
        val banks = JSONArray()
        for ((name, counts) in legacyBanks.entries.sortedByDescending { it.value[0] }) {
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

    private fun computeStreakDays(child: String): Int {
        // Only events from this window are read, so a streak can never run longer than the window
        // allows.
        val since = startOfToday() - 366 * 24 * 3600_000L  // 最多看 366 天历史
        val days = HashSet<Int>()
        val cal = DeviceClock.calendar(this)
        readableDatabase.rawQuery(
            "SELECT ts FROM events WHERE child=? AND ts>=? AND type IN ('answer','flashcard')",
            arrayOf(child, since.toString())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // One Calendar is reused for every row, and only its day key is kept.
                cal.timeInMillis = cursor.getLong(0)
                days += dayKey(cal)
            }
        }
        if (days.isEmpty()) return 0
        // 从今天倒数：如果今天没学但昨天学了，仍然算 streak 继续
        val today = DeviceClock.calendar(this).apply { timeInMillis = startOfToday() }
        val todayKey = dayKey(today)
        // If nothing was studied today, the count starts from yesterday. If yesterday is also
        // empty, the streak is 0.
        if (!days.contains(todayKey)) {
            today.add(Calendar.DAY_OF_YEAR, -1)
            if (!days.contains(dayKey(today))) return 0
        }
        var streak = 0
        while (days.contains(dayKey(today))) {
            // Calendar.add rolls back across month and year boundaries.
            streak++
            today.add(Calendar.DAY_OF_YEAR, -1)
        }
        return streak
    }

    /**
     * The key is year*10000 + month*100 + day, with Calendar's zero-based month shifted by one.
     * Each day gets a distinct key.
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
                // A question with no stats row reads as -1, so it is never counted as wrong.
                if (lastCorrect == 0) wrong++
                // masteredCount 不论 due_at 是否已到
                if (hasProgress && interval >= 21) mastered++
                // dueCount 只算已经到期的题
                if (hasProgress && dueAt <= now){
                    // spacedScope 为 wrong_only 时，跳过最近一次不是答错且没有答错记录的题
                    if (!spacedWrongOnly || lastCorrect == 0 || answered > correct) {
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

}
