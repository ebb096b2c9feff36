package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context) : SQLiteOpenHelper(context, DATABASE, null, VERSION) {
    private data class SubjectStat(
        val subject: String,
        var total: Int = 0,
        var answered: Int = 0,
        var correct: Int = 0,
        var wrong: Int = 0,
        var mastered: Int = 0
    ) {
        /**
         * Whole percent, 0 when nothing is answered. For example, 2 of 3 correct → 67.
         */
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

    private data class DayBucket(
        val date: String,
        val label: String,
        val daysAgo: Int,
        var answered: Int = 0,
        var correct: Int = 0,
        var usedMs: Long = 0,
        var flashcards: Int = 0
    )

    fun learningAnalytics(days: Int, child: String): JSONObject {
        /**
         * Clamped to 7–60 days, so 3 becomes 7 and 90 becomes 60.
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
                boundCal.add(Calendar.DAY_OF_YEAR, i)
                val start = boundCal.timeInMillis
                val label = when (i) { 0 -> "今天"; 1 -> "明天"; else -> "${boundCal.get(Calendar.MONTH) + 1}/${boundCal.get(Calendar.DAY_OF_MONTH)}" }
                // The end is the next calendar day's start, not start + 24 h, so days that are not
                // 24 hours long still line up.
                boundCal.add(Calendar.DAY_OF_YEAR, 1)
                val end = boundCal.timeInMillis
                Triple(start, end, label)
            }
        }
        val forecastCounts = IntArray(7)

        /**
         * Missing stats or progress rows turn into zeros. last_correct becomes -1, meaning never
         * answered. The p.qid test tells whether a progress row exists.
         */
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
                val bank = cursor.getString(4).orEmpty().trim().ifEmpty { "默认题库" }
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

                val wrong = answered - correct
                totalAnswered += answered
                totalCorrect += correct
                // This counts questions whose latest answer was wrong, not total wrong answers.
                // The value -1 (never answered) is excluded.
                if (lastCorrect == 0) wrongCount++

                // 复习阶段
                val mastered = tracked && intervalDays >= 21
                if (tracked) {
                    when {
                        // An interval of 0–1 days is learning, 2–20 is young, and 21 or more is
                        // mature, which is the same test as mastered.
                        intervalDays <= 1 -> learning++
                        intervalDays <= 20 -> young++
                        else -> mature++
                    }
                    if (dueAt <= now) dueNow++
                    // 未来 7 天到期分布
                    for (i in 0 until 7) {
                        val (start, end, _) = forecastBuckets[i]
                        // Bucket 0 also takes overdue items, anything due before tomorrow starts.
                        // Items due after the seventh day fall in no bucket.
                        val inRange = if (i == 0) dueAt < end else dueAt in start until end
                        if (inRange) {
                            forecastCounts[i]++
                            break
                        }
                    }
                } else {
                    neverSeen++
                }
                // A question with a progress row counts as studied even with no recorded answers.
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
                // Covered means answered correctly at least once.
                if (correct > 0) bs.covered++
                if (lastCorrect == 0) bs.wrong++

                // 高频错题（按错次数 + 最近作答时间排序）
                if (wrong > 0) {
                    // Wrong count dominates the score and recency breaks ties, since seconds since
                    // the epoch stay far below 10^12. For example, 3 wrong answers with lastAt
                    // 1,700,000,000,000 ms give 3,000,000,000,000 + 1,700,000,000.
                    val score = wrong.toLong() * 1_000_000_000_000L + lastAt.coerceAtLeast(0) / 1000
                    // This uses the raw subject, which may be empty, whereas the aggregation uses
                    // the placeholder.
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
         * The comparison needs days 0–13 even when only 7 are shown, so at least 14 buckets are
         * built.
         */
        val dayBuckets = linkedMapOf<String, DayBucket>()
        /**
         * The formatter uses the device clock's time zone so event timestamps map to the same keys
         * as the buckets. Locale.US keeps the digits ASCII.
         */
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US).also {
            it.timeZone = DeviceClock.calendar(this).timeZone
        }
        var rangeStart = todayStart
        for (i in analysisDays - 1 downTo 0) {
            val bucketCal = DeviceClock.calendar(this)
            bucketCal.timeInMillis = todayStart
            bucketCal.add(Calendar.DAY_OF_YEAR, -i)
            // The oldest bucket's start is the lower bound for the events query.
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
                // An unparsable payload becomes an empty object, so the event still counts as
                // answered but not as correct.
                val payload = runCatching { JSONObject(cursor.getString(1) ?: "{}") }.getOrDefault(JSONObject())
                val ts = cursor.getLong(2)
                // Events whose local date has no bucket are skipped, such as future timestamps.
                val bucket = dayBuckets[fmt.format(Date(ts))] ?: continue
                when (type) {
                    "answer" -> {
                        bucket.answered++
                        if (payload.optBoolean("correct")) bucket.correct++
                    }
                    "flashcard" -> {
                        // A flashcard review also counts as an answer toward the daily totals and
                        // accuracy.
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
            if (bucket.daysAgo in 0..6) {
                recent7Ans += bucket.answered; recent7Cor += bucket.correct
            } else if (bucket.daysAgo in 7..13) {
                prev7Ans += bucket.answered; prev7Cor += bucket.correct
            }
            // Only the requested safeDays are emitted. Older buckets feed the previous-7-day
            // figure alone.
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
         * More questions come first, then lower accuracy, then more wrong questions.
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

        hardQuestions.sortByDescending { it.first }
        val hardArr = JSONArray()
        /**
         * Only the 20 highest scores are returned.
         */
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

}
