package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.HashSet
import java.util.Locale
import java.util.UUID

class LocalStore(context: Context) : SQLiteOpenHelper(context, "zalbetro_native.db", null, 5) {
    private val mediaDir: File = MediaStore.mediaDir(context)
    fun upsertQuestion(item: JSONObject): String {
        val stem = item.optString("q").trim()
        require(stem.isNotEmpty() && stem.length <= 10_000) { "请填写题干" }
        val type = item.optString("type", "single")
        require(type in setOf("single", "multiple", "boolean", "text", "subjective")) { "不支持此题型" }
        // Boolean questions always get the two fixed options, whatever "a" holds.
        val options = if (type == "boolean") JSONArray(listOf("正确", "错误")) else item.optJSONArray("a") ?: JSONArray()
        val optionImages = item.optJSONArray("optionImages")
        val normalizedOptionImages = optionImages?.let { rawImages ->
            require(rawImages.length() <= 8) { "选项配图不能超过 8 张" }
            JSONArray().also { target ->
                repeat(rawImages.length()) { index ->
                    val raw = rawImages.optString(index).trim()
                    // Blank entries stay as "" so image positions keep lining up with option
                    // indices.
                    target.put(if (raw.isEmpty()) "" else MediaStore.normalizeImageRef(mediaDir, raw, label = "选项 ${'A' + index} 配图"))
                }
            }
        }
        if (type !in setOf("text", "subjective")) {
            require(options.length() in 2..8) { "需要 2–8 个选项" }
            repeat(options.length()) { index ->
                val imageRef = normalizedOptionImages?.optString(index).orEmpty()
                require(options.getString(index).trim().isNotBlank() || imageRef.isNotEmpty()) { "选项不能为空" }
            }
        }
        // A non-multiple question without k gets -1, which the range check below rejects unless
        // the type is text or subjective.
        val answers = if (type == "multiple") item.optJSONArray("correctIndices") ?: JSONArray() else JSONArray().put(item.optInt("k", -1))
        if (type in setOf("text", "subjective")) {
            if (type == "text") {
                val expectedAnswers = item.optJSONArray("answers") ?: JSONArray()
                require(expectedAnswers.length() > 0) { "填空题需要至少一个可接受的答案" }
                repeat(expectedAnswers.length()) { answerIndex -> require(expectedAnswers.getString(answerIndex).trim().isNotBlank()) { "答案不能为空" } }
            }
        } else {
            require(answers.length() > 0) { "请选择正确答案" }
            repeat(answers.length()) { answerIndex -> require(answers.getInt(answerIndex) in 0 until options.length()) { "答案序号超出选项范围" } }
        }
        val difficulty = item.optInt("difficulty", 2)
        require(difficulty in 1..5) { "难度需要为 1–5 星" }
        // A missing id gets a fresh "q_" UUID, which is returned so the caller can refer to the
        // new row.
        val id = item.optString("id").ifEmpty { "q_" + UUID.randomUUID() }
        val details = JSONObject(item.toString()).put("type", type)
        // Stats sent in by the caller are never kept in details.
        details.remove("stats"); if (normalizedOptionImages != null) details.put("optionImages", normalizedOptionImages) else details.remove("optionImages")
        val bank = item.optString("bank", DEFAULT_BANK).trim(); require(bank.isNotEmpty() && bank.length <= 64) { "题库名称需要 1–64 个字" }; details.put("bank", bank)
        val image = item.optString("image").trim(); details.put("image", if (image.isEmpty()) "" else MediaStore.normalizeImageRef(mediaDir, image, label = "图片"))
        val audio = item.optString("audio").trim(); require(audio.isEmpty() || ((audio.startsWith("https://") || audio.startsWith("http://")) && audio.length <= 2_048)) { "图片或音频地址无效" }; details.put("audio", audio)
        if (item.has("images")) {
            val rawImages = item.optJSONArray("images") ?: JSONArray()
            require(rawImages.length() <= 4) { "每道题最多支持 4 张配图" }
            val normalizedImages = JSONArray(); repeat(rawImages.length()) { index -> val raw = rawImages.optString(index).trim(); if (raw.isNotEmpty()) normalizedImages.put(MediaStore.normalizeImageRef(mediaDir, raw, label = "第 ${index + 1} 张配图")) }
            // With no explicit image, the first gallery image becomes the main image.
            details.put("images", normalizedImages); if (details.optString("image").isEmpty() && normalizedImages.length() > 0) details.put("image", normalizedImages.getString(0))
        }
        val language = item.optString("language", "zh-CN"); require(language in SpeechReader.LANGUAGES) { "朗读/识别语言需要为中文、粤语或英文，留空表示跟随系统" }; details.put("language", language)
        val enabled = if (item.has("enabled")) item.optBoolean("enabled", true) else true
        val createdAt = item.optLong("createdAt", System.currentTimeMillis())
        // REPLACE overwrites the whole row for an existing id. createdAt falls back to now, so
        // re-saving without createdAt resets it.
        writableDatabase.insertWithOnConflict("questions", null, ContentValues().apply {
            put("id", id); put("subject", item.optString("subject", "常识")); put("level", item.optString("level", ""))
            // The column holds only the first correct index. The full correctIndices list stays in
            // details. Text and subjective questions store 0.
            put("difficulty", difficulty); put("stem", stem); put("options", options.toString()); put("answer", if (type in setOf("text", "subjective")) 0 else answers.getInt(0))
            put("tip", item.optString("tip")); put("enabled", if (enabled) 1 else 0); put("created_at", createdAt); put("details", details.toString()); put("bank", bank); put("type", type)
        }, SQLiteDatabase.CONFLICT_REPLACE); return id
    }

    /** Removes media files no longer referenced by questions, reviews or key-value entries. */
    fun pruneMedia(): Int {
        if (!mediaDir.exists()) return 0
        val referenced = HashSet<String>()
        readableDatabase.apply {
            // Only rows whose JSON mentions media are parsed.
            val rawQuestionCursor = rawQuery("SELECT details FROM questions WHERE details LIKE '%media%'", null)
            rawQuestionCursor.use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
            val rawProgressCursor = rawQuery("SELECT payload FROM reviews WHERE payload LIKE '%media%'", null)
            rawProgressCursor.use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
            val rawProfileCursor = rawQuery("SELECT v FROM kv WHERE v LIKE '%media%'", null)
            rawProfileCursor.use { cursor ->
                while (cursor.moveToNext()) MediaStore.collectMediaNamesFromJson(cursor.getString(0) ?: continue, referenced)
            }
        }
        return MediaStore.pruneUnreferenced(mediaDir, referenced)
    }

    /**
     * Lowercases and drops whitespace and the listed punctuation, e.g. "What is it?" and "what is
     * it" both become "whatisit".
     */
    private fun stemKey(stem: String): String =
        stem.lowercase(Locale.ROOT).replace(Regex("[\\s，。？?！!、；;：:（）()\"'“”‘’《》<>]"), "")

    /** Imports a batch in one transaction. With [skipDuplicates], items with an unknown id whose normalized stem is already present are skipped. */
    fun importQuestions(items: JSONArray, skipDuplicates: Boolean = false): JSONObject {
        require(items.length() in 1..50_000) { "每次导入 1–50000 道题" }
        val db = writableDatabase
        val knownIds = HashSet<String>()
        val knownStems = HashSet<String>()
        if (skipDuplicates) {
            // All stored ids and stems are loaded before the transaction starts, and only when
            // skipDuplicates is set.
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
                    if (id.isNotEmpty()) knownIds.add(id)
                }
                // The rethrow keeps the 1-based item number. Any failure leaves the repeat before
                // setTransactionSuccessful, so the whole batch rolls back.
                try { upsertQuestion(item); added++ } catch (error: IllegalArgumentException) { throw IllegalArgumentException("第 ${index + 1} 题：${error.message}") }
            }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Failures throw instead of returning, so skipped counts only duplicates.
        return JSONObject().put("added", added).put("skipped", items.length() - added)
    }

    /**
     * Same rule as deleteQuestions: media is pruned only outside an enclosing transaction.
     */
    fun clearQuestions(): Int { val db = writableDatabase; db.beginTransaction(); val count = try { val deleted = db.delete("questions", null, null); db.delete("question_progress", null, null); db.delete("question_stats", null, null); db.setTransactionSuccessful(); deleted } finally { db.endTransaction() }; if (!db.inTransaction()) pruneMedia(); return count }
    /** Deletes the given questions together with their progress and stats rows. */
    fun deleteQuestions(ids: List<String>): Int {
        if (ids.isEmpty()) return 0
        val db = writableDatabase; var deleted = 0
        db.beginTransaction(); try {
            ids.forEach { id -> deleted += db.delete("questions", "id=?", arrayOf(id)); db.delete("question_progress", "qid=?", arrayOf(id)); db.delete("question_stats", "qid=?", arrayOf(id)) }
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Pruning runs only once no outer transaction is open. Inside one, the deletes are
        // uncommitted, and a rollback would bring back rows whose files were already removed.
        if (!db.inTransaction()) pruneMedia()
        return deleted
    }
    fun deleteQuestion(id: String): Boolean = deleteQuestions(listOf(id)) > 0
    /**
     * Ids with no matching row add 0 to the count.
     */
    fun setEnabled(ids: List<String>, enabled: Boolean): Int { val db = writableDatabase; var changed = 0; db.beginTransaction(); try { ids.forEach { id -> changed += db.update("questions", ContentValues().apply { put("enabled", if (enabled) 1 else 0) }, "id=?", arrayOf(id)) }; db.setTransactionSuccessful() } finally { db.endTransaction() }; return changed }


    companion object {
        private const val DEFAULT_BANK = "默认题库"
    }
}
