package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject

// This file is an excerpt of the LocalStore class. It holds the helpers that build
// question selection and listing queries and that read question rows from the database.
// Members used here but declared in other parts of the class:
//   fun activeChild(): String
class LocalStore(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * For example, 3 gives "?,?,?". Zero gives an empty string, so callers guard with isNotEmpty,
     * since "IN ()" is not valid SQL.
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
        if (subjects.isNotEmpty()) { where.append(" AND questions.subject IN (${placeholders(subjects.size)})"); args += subjects }
        if (levels.isNotEmpty()) { where.append(" AND questions.level IN (${placeholders(levels.size)})"); args += levels }
        // This can combine with the levels list, and then both must hold.
        if (level.isNotEmpty()) { where.append(" AND questions.level=?"); args += level }
        if (banks.isNotEmpty()) {
            // When the default bank name is among the banks, rows with an empty bank column also
            // match. The added OR takes no placeholder, so the argument count still equals
            // banks.size.
            if ("默认题库" in banks) {
                where.append(" AND (questions.bank IN (${placeholders(banks.size)}) OR questions.bank='')")
            } else {
                where.append(" AND questions.bank IN (${placeholders(banks.size)})")
            }
            args += banks
        }
    }

    fun distinctLevels(
        allowedLevels: List<String> = emptyList(),
        subjects: List<String> = emptyList(),
        banks: List<String> = emptyList()
    ): List<String> {
        // Null and blank levels are excluded in SQL.
        val where = StringBuilder("questions.enabled=1 AND TRIM(COALESCE(questions.level,''))!=''")
        val args = mutableListOf<String>()
        appendScopeFilters(where, args, subjects, allowedLevels, "", banks)
        val levels = mutableListOf<String>()
        readableDatabase.rawQuery(
            "SELECT DISTINCT questions.level FROM questions WHERE $where", args.toTypedArray()
        ).use { while (it.moveToNext()) it.getString(0)?.trim().orEmpty().takeIf(String::isNotEmpty)?.let(levels::add) }
        // Trimming can merge values that SQL saw as distinct, for example "A " and "A", so
        // distinct is applied again.
        return levels.distinct().sorted()
    }

    fun wrongQuestionsSample(subject: String? = null, limit: Int = 8, child: String = activeChild()): List<JSONObject> {
        // The inner join keeps only questions with a stats row for this child.
        val where = StringBuilder("questions.enabled=1 AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0))")
        // The child binds the JOIN placeholder, which appears in the SQL before any WHERE
        // placeholder.
        val args = mutableListOf<String>(child)
        if (!subject.isNullOrBlank()) { where.append(" AND questions.subject=?"); args += subject.trim() }
        return readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions JOIN question_stats stats ON questions.id=stats.qid AND stats.child=? WHERE $where ORDER BY CASE WHEN stats.last_correct=0 THEN 0 ELSE 1 END, (stats.answered-stats.correct) DESC, stats.last_at DESC LIMIT ${limit.coerceIn(1,20)}",
            args.toTypedArray()
        ).let { array -> (0 until array.length()).map { array.getJSONObject(it) } }
    }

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
        // Using 1=1 keeps every later " AND ..." append valid.
        val where = StringBuilder(if (enabledOnly) "questions.enabled=1" else "1=1")
        val args = mutableListOf<String>()
        if (!subject.isNullOrEmpty()) { where.append(" AND questions.subject=?"); args += subject }
        if (!level.isNullOrEmpty()) { where.append(" AND questions.level=?"); args += level }
        // Join parameters come before the WHERE parameters in the final argument list.
        val joinArgs = mutableListOf<String>()
        val join = buildString {
            // The progress join exists only when spaced, which is the only time buildQuestionOrder
            // refers to progress. Its placeholder precedes the stats placeholder, which matches
            // the order of joinArgs.
            if (spaced) { append(" LEFT JOIN question_progress progress ON questions.id=progress.qid AND progress.child=?"); joinArgs += child }
            append(" LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=?"); joinArgs += child
        }
        val order = buildQuestionOrder(spaced, sortBy, wrongFirst, coverageFirst, newFirst)
        // A limit of 0 or less still returns up to one row.
        return readQuestions("SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions$join WHERE $where ORDER BY $order LIMIT ${limit.coerceIn(1,50000)}", (joinArgs + args).toTypedArray())
    }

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
        // Stats come from a LEFT JOIN, but these filters compare stats columns. A question with no
        // stats row for the child yields NULL or 0>0, so it is dropped just as an inner join would
        // drop it.
        if (onlyWrong) {
            where.append(" AND stats.last_correct=0")
        } else if (missedOnly) {
            where.append(" AND (stats.last_correct=0 OR COALESCE(stats.answered,0)>COALESCE(stats.correct,0))")
        }
        // Join parameters come before the WHERE parameters in the final argument list.
        val joinArgs = mutableListOf<String>()
        val join = buildString {
            if (spaced) {
                // Pushing the argument before appending keeps the same order: progress child
                // first, then stats child.
                joinArgs += child
                append(" LEFT JOIN question_progress progress ON questions.id=progress.qid AND progress.child=?")
            }
            append(" LEFT JOIN question_stats stats ON questions.id=stats.qid AND stats.child=?")
            joinArgs += child
        }
        val order = buildQuestionOrder(spaced, "random", wrongFirst, coverageFirst, newFirst)
        return readQuestions(
            "SELECT questions.*,COALESCE(stats.presented,0) AS presented,COALESCE(stats.answered,0) AS answered_count,COALESCE(stats.correct,0) AS correct_count,COALESCE(stats.last_correct,-1) AS last_correct FROM questions$join WHERE $where ORDER BY $order LIMIT ${count.coerceIn(1,100)}",
            (joinArgs + args).toTypedArray()
        )
    }

    /**
     * This returns null when nothing matches.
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
        // The current time is baked into the SQL as a millisecond literal when the query is built.
        // A NULL due_at fails the first test and lands in group 1 only if no progress row exists.
        val baseOrder = if (spaced) {
            "CASE WHEN progress.due_at<=${System.currentTimeMillis()} THEN 0 WHEN progress.qid IS NULL THEN 1 ELSE 2 END, progress.due_at ASC, RANDOM()"
        } else when (sortBy) {
            "newest" -> "questions.created_at DESC, questions.rowid DESC"
            "oldest" -> "questions.created_at ASC, questions.rowid ASC"
            else -> "RANDOM()"
        }
        // Earlier keys dominate: wrong answers, then unseen, then coverage, then the base order
        // breaks ties.
        return buildList {
            if (wrongFirst) add("CASE WHEN stats.last_correct=0 THEN 0 ELSE 1 END")
            if (newFirst) add("CASE WHEN COALESCE(stats.presented,0)=0 THEN 0 ELSE 1 END")
            // Questions never answered correctly come first, then the least shown.
            if (coverageFirst) { add("CASE WHEN COALESCE(stats.correct,0)=0 THEN 0 ELSE 1 END"); add("COALESCE(stats.presented,0) ASC") }
            add(baseOrder)
        }.joinToString(", ")
    }

    private fun escapeLike(value: String): String = value.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    private fun readQuestions(sql: String, args: Array<String>): JSONArray {
        val result=JSONArray()
        readableDatabase.rawQuery(sql,args).use{c->while(c.moveToNext()){
            // The details JSON is the base object. Column values then overwrite its keys, except
            // type, which is taken from the column only when details has none. Malformed details
            // or options JSON throws and aborts the whole read.
            val details=c.getString(c.getColumnIndexOrThrow("details")); val obj=if (details.isNullOrEmpty()) JSONObject() else JSONObject(details)
            result.put(obj.put("id",c.getString(c.getColumnIndexOrThrow("id"))).put("q",c.getString(c.getColumnIndexOrThrow("stem"))).put("a",JSONArray(c.getString(c.getColumnIndexOrThrow("options")))).put("k",c.getInt(c.getColumnIndexOrThrow("answer"))).put("difficulty",c.getInt(c.getColumnIndexOrThrow("difficulty"))).put("tip",c.getString(c.getColumnIndexOrThrow("tip")) ?: "")
                .put("subject",c.getString(c.getColumnIndexOrThrow("subject")) ?: "").put("level",c.getString(c.getColumnIndexOrThrow("level")) ?: "")
                .put("bank",(c.getString(c.getColumnIndexOrThrow("bank")) ?: "").ifBlank{obj.optString("bank").ifBlank{"默认题库"}}).put("enabled",c.getInt(c.getColumnIndexOrThrow("enabled"))!=0)
                .put("stats",JSONObject().put("presented",c.getInt(c.getColumnIndexOrThrow("presented"))).put("answered",c.getInt(c.getColumnIndexOrThrow("answered_count"))).put("correct",c.getInt(c.getColumnIndexOrThrow("correct_count"))).put("lastCorrect",c.getInt(c.getColumnIndexOrThrow("last_correct")).let{if(it<0) JSONObject.NULL else it==1}))
                .also { if (!it.has("type")) it.put("type",(c.getString(c.getColumnIndexOrThrow("type")) ?: "").ifBlank{"single"}) })
        }}
        return result
    }

}
