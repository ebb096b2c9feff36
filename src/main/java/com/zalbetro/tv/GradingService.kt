/*
 * Sends grading and question-generation requests to an OpenAI-compatible chat completions service,
 * picked from a fixed provider list or given as a custom base URL. All settings are kept as one
 * JSON string in the store. view turns that string into the outward form, which carries only
 * whether a key exists, while target and merged resolve it into a Target of provider, base URL,
 * model and key that chat and request then use. enqueue grades reviews one at a time on a
 * background thread and writes either a grade or an error onto the review. generateQuestions asks
 * for a batch, checks each item against the bank inside a transaction that is rolled back, and can
 * then import the items that passed.
 */
package com.zalbetro.tv

import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * AI 批改与 AI 出题，走 OpenAI 兼容的 chat/completions 接口（DeepSeek、通义千问等，或家长自填地址的服务）。
 * 设置存在 kv "grading_settings"：provider、model、baseUrl（仅自定义服务用）、apiKey、autoGrade、passScore。
 */
object GradingService {
    /**
     * For the custom entry, baseUrl and model are empty; the user's stored values are used
     * instead.
     */
    private class Provider(val id: String, val name: String, val baseUrl: String, val model: String)

    /**
     * The first entry is the fallback whenever the stored provider is missing or unknown.
     */
    private val PROVIDERS = listOf(
        Provider("deepseek", "DeepSeek", "https://api.deepseek.com/v1", "deepseek-chat"),
        Provider("qwen", "通义千问", "https://dashscope.aliyuncs.com/compatible-mode/v1", "qwen-plus"),
        Provider("moonshot", "Kimi（月之暗面）", "https://api.moonshot.cn/v1", "moonshot-v1-8k"),
        Provider("zhipu", "智谱 GLM", "https://open.bigmodel.cn/api/paas/v4", "glm-4-flash"),
        Provider("siliconflow", "硅基流动", "https://api.siliconflow.cn/v1", "Qwen/Qwen2.5-7B-Instruct"),
        Provider("openai", "OpenAI", "https://api.openai.com/v1", "gpt-4o-mini"),
        // 地址由家长填写，例如局域网里的服务或 stubs/chat_server.py。
        Provider("custom", "自定义（OpenAI 兼容）", "", ""),
    )
    /**
     * The question types generateQuestions accepts; each maps to the answer fields it copies from
     * the reply.
     */
    private val TYPES = setOf("single", "multiple", "boolean", "text", "subjective")

    // One worker: reviews are graded one at a time, never on the caller's (HTTP) thread.
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Asks for a bare {score, feedback} object. enqueue pulls it out of the reply with jsonIn.
     */
    private const val GRADE_PROMPT = "你是耐心的老师，负责批改孩子的作答。对照题目和参考答案给学生答案打分：0–100 的整数，" +
        "意思对即可，不苛求字句；再用一两句中文写评语，语气鼓励。只输出 JSON：{\"score\": 分数, \"feedback\": \"评语\"}"
    /**
     * The per-type field names in this prompt are the same ones generateQuestions copies into each
     * item.
     */
    private const val GENERATE_PROMPT = "你是出题老师。按用户给的科目、年级、题型、数量、难度和主题出题，题目准确、适合该年级、互不重复。" +
        "只输出 JSON：{\"questions\": [...]}，每道题一个对象：q 题干，tip 一句解析，difficulty 1–5。按题型再给：" +
        "single 单选——a 选项数组（4 个）、k 正确选项序号（从 0 起）；multiple 多选——a 选项数组、correctIndices 正确序号数组；" +
        "boolean 判断——k（0 表示正确，1 表示错误）；text 填空——answers 可接受答案数组；subjective 主观题——answers 参考答案数组。"

    /**
     * Lists each provider's defaults for the settings form.
     */
    fun providers(): JSONArray = JSONArray().apply {
        PROVIDERS.forEach { put(JSONObject().put("id", it.id).put("name", it.name).put("baseUrl", it.baseUrl).put("model", it.model)) }
    }

    /**
     * A missing or unparsable value gives an empty object, so every default in view applies.
     */
    private fun stored(store: LocalStore): JSONObject =
        runCatching { JSONObject(store.get("grading_settings", "{}")) }.getOrDefault(JSONObject())

    /**
     * The settings without the key. resolve = true gives what the app uses (the provider's base URL and
     * default model filled in, chatUrl); false gives the choices as saved (the backup restores them as
     * they are).
     */
    fun settings(store: LocalStore, resolve: Boolean = true): JSONObject = view(stored(store), resolve)

    private fun view(raw: JSONObject, resolve: Boolean): JSONObject {
        // An unknown or missing id falls back to the first provider.
        val provider = PROVIDERS.firstOrNull { it.id == raw.optString("provider") } ?: PROVIDERS[0]
        val out = JSONObject().put("provider", provider.id)
            .put("model", raw.optString("model"))
            .put("baseUrl", raw.optString("baseUrl"))
            .put("autoGrade", raw.optBoolean("autoGrade", true))
            .put("passScore", raw.optDouble("passScore", 60.0))
            .put("hasKey", raw.optString("apiKey").isNotBlank())
        if (resolve) {
            val base = (if (provider.id == "custom") raw.optString("baseUrl") else provider.baseUrl).trimEnd('/')
            out.put("model", raw.optString("model").ifBlank { provider.model }).put("baseUrl", base)
                .put("chatUrl", if (base.isEmpty()) "" else "$base/chat/completions")
        }
        return out
    }

    /**
     * Only fields present in input change. Each check throws IllegalArgumentException before
     * anything is written, so a bad field leaves the stored settings untouched.
     */
    fun save(store: LocalStore, input: JSONObject): JSONObject {
        val current = stored(store)
        if (input.has("provider")) {
            val id = input.optString("provider").trim()
            require(PROVIDERS.any { it.id == id }) { "未知的 AI 服务" }
            current.put("provider", id)
        }
        if (input.has("model")) {
            current.put("model", input.optString("model").trim())
        }
        if (input.has("baseUrl")) {
            val url = input.optString("baseUrl").trim()
            // An empty value is allowed and clears the address; the custom check below then
            // decides whether that is acceptable.
            require(url.isEmpty() || url.startsWith("http://") || url.startsWith("https://")) { "服务地址需要以 http:// 或 https:// 开头" }
            current.put("baseUrl", url)
        }
        if (input.has("autoGrade")) current.put("autoGrade", input.optBoolean("autoGrade", true))
        if (input.has("passScore")) {
            val score = input.optDouble("passScore", Double.NaN)
            // A value that is not a number reads as NaN, which fails the range check.
            require(score in 0.0..100.0) { "及格分需要在 0–100 之间" }
            current.put("passScore", score)
        }
        // SpeechReader reads provider to reuse a DeepSeek key, so the default is written out.
        current.put("provider", view(current, false).getString("provider"))
        // A custom service must have an address after the merge, whether it came from this input
        // or was stored earlier.
        require(current.getString("provider") != "custom" || current.optString("baseUrl").isNotBlank()) { "自定义服务需要填写地址" }
        // A blank key keeps the stored one; clearKey removes it.
        if (input.optBoolean("clearKey")) current.remove("apiKey")
        val key = input.optString("apiKey").trim()
        if (key.isNotEmpty()) current.put("apiKey", key)
        store.set("grading_settings", current.toString())
        // Returns the resolved view plus ok, never the key itself.
        return settings(store).put("ok", true)
    }

    private class Target(val provider: String, val base: String, val model: String, val key: String)

    private fun target(raw: JSONObject): Target {
        val v = view(raw, true)
        /**
         * The key is trimmed here, so a key of only spaces counts as none in ready.
         */
        return Target(v.getString("provider"), v.getString("baseUrl"), v.getString("model"), raw.optString("apiKey").trim())
    }

    // Set up when a base URL is known and a key is stored; a custom service may run without a key.
    private fun ready(t: Target) = t.base.isNotEmpty() && (t.key.isNotEmpty() || t.provider == "custom")

    /** Stored settings with the form's unsaved provider, model, base URL and key laid over them. */
    private fun merged(store: LocalStore, input: JSONObject): Target {
        // Lets test and models try unsaved form values without writing them. A blank key in the
        // form keeps the stored one, and an unknown provider falls back in view.
        val raw = stored(store)
        for (field in listOf("provider", "model", "baseUrl")) if (input.has(field)) raw.put(field, input.optString(field).trim())
        input.optString("apiKey").trim().takeIf { it.isNotEmpty() }?.let { raw.put("apiKey", it) }
        return target(raw)
    }

    fun test(store: LocalStore, input: JSONObject): JSONObject {
        val started = System.currentTimeMillis()
        return try {
            // A tiny reply (16 tokens, temperature 0) is enough to prove the address, key and
            // model work.
            val (model, reply) = chat(merged(store, input), null, "这是连接测试，请只回复：OK", 16, 0.0)
            JSONObject().put("ok", true).put("model", model).put("reply", reply.trim().take(200))
                .put("ms", System.currentTimeMillis() - started)
        } catch (e: Exception) {
            // Failures are returned as data with the elapsed time rather than thrown, so the form
            // can show them.
            JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
                .put("ms", System.currentTimeMillis() - started)
        }
    }

    fun models(store: LocalStore, input: JSONObject): JSONObject = try {
        // With no body, request leaves the method at HttpURLConnection's default, GET.
        val data = request(merged(store, input), "/models", null).optJSONArray("data") ?: JSONArray()
        val ids = JSONArray()
        // Entries without a non-blank id are skipped.
        for (i in 0 until data.length()) data.optJSONObject(i)?.optString("id")?.takeIf { it.isNotBlank() }?.let { ids.put(it) }
        JSONObject().put("ok", true).put("models", ids)
    } catch (e: Exception) {
        JSONObject().put("ok", false).put("error", e.message ?: e.javaClass.simpleName)
    }

    /** Grades a pending review in the background; a failure is noted on the review, which stays pending. */
    fun enqueue(store: LocalStore, learning: LearningEngine, reviewId: String) {
        worker.execute {
            // Settings are read when the job runs, not when it is queued, so a change made in
            // between applies.
            val raw = stored(store)
            val target = target(raw)
            // If grading is off or the service is not ready, the job does nothing and the review
            // stays pending without an error.
            if (!raw.optBoolean("autoGrade", true) || !ready(target)) return@execute
            // Only a review still pending is graded, so a review a parent graded while it waited
            // is left alone.
            val review = store.review(reviewId)?.takeIf { it.optString("state") == "pending" } ?: return@execute
            try {
                val answer = review.optJSONObject("input")?.optString("text").orEmpty().trim()
                require(answer.isNotEmpty()) { "没有文字答案，请家长批改" }
                val (_, content) = chat(target, GRADE_PROMPT, gradeMessage(review.optJSONObject("question") ?: JSONObject(), answer), 400, 0.0)
                val result = jsonIn(content)
                val score = result.optDouble("score", Double.NaN)
                check(!score.isNaN()) { "AI 回复里没有分数" }
                // The score is clamped: for example 120 becomes 100 and -5 becomes 0. Feedback is
                // cut to 500 characters.
                learning.grade(reviewId, score.coerceIn(0.0, 100.0), result.optString("feedback").trim().take(500), "ai")
                Diag.info("Grading", "review $reviewId scored $score")
            } catch (e: Exception) {
                Diag.warn("Grading", "review $reviewId failed: ${e.message}")
                // The review is read again, so the error is written onto its latest copy, which
                // still stays pending.
                store.review(reviewId)?.let { store.noteReview(it.put("error", e.message ?: e.javaClass.simpleName).put("errorAt", System.currentTimeMillis())) }
            }
        }
    }

    private fun gradeMessage(question: JSONObject, answer: String): String {
        // A missing type is sent to the model as subjective.
        val lines = mutableListOf("题型：${question.optString("type", "subjective")}", "题目：${question.optString("q")}")
        val options = question.optJSONArray("a")
        if (options != null && options.length() > 0) {
            // Options are lettered from their index, for example "A. x；B. y".
            lines += "选项：" + (0 until options.length()).joinToString("；") { "${'A' + it}. ${options.optString(it)}" }
        }
        val answers = question.optJSONArray("answers")
        // Reference answers are joined the same way; if there are none, the model is told to judge
        // by the question.
        val reference = if (answers != null) (0 until answers.length()).joinToString("；") { answers.optString(it) } else ""
        lines += "参考答案：" + reference.ifBlank { "（无，请按题意判断）" }
        question.optString("tip").takeIf { it.isNotBlank() }?.let { lines += "解析：$it" }
        lines += "学生答案：$answer"
        return lines.joinToString("\n")
    }

    fun generateQuestions(store: LocalStore, input: JSONObject): JSONObject {
        val topic = input.optString("topic").trim()
        // All input is checked before any network call, so bad input fails fast with
        // IllegalArgumentException.
        require(topic.isNotEmpty() && topic.length <= 4000) { "请填写主题或资料（4000 字以内）" }
        val count = input.optInt("count", 5)
        require(count in 1..20) { "每次生成 1–20 道题" }
        val type = input.optString("type").trim().ifEmpty { "single" }
        require(type in TYPES) { "不支持此题型" }
        val difficulty = input.optInt("difficulty", 2)
        require(difficulty in 1..5) { "难度需要为 1–5 星" }
        val subject = input.optString("subject").trim().ifEmpty { "常识" }.take(32)
        val level = input.optString("level").trim().take(32)
        val bank = input.optString("bank").trim()
        val target = target(stored(store))
        // The same readiness rule as enqueue, but here it throws so the caller sees why.
        require(ready(target)) { "请先在 AI 设置里选择服务并填写 API Key" }
        val ask = "科目：$subject\n年级：${level.ifEmpty { "不限" }}\n题型：$type\n数量：$count\n难度：$difficulty\n主题：$topic"
        // A higher temperature and a 4000-token limit leave room for a varied, longer batch.
        val list = jsonIn(chat(target, GENERATE_PROMPT, ask, 4000, 0.7).second).optJSONArray("questions")
            ?: throw IllegalStateException("AI 回复里没有题目")
        // Only these fields are copied from each reply item, so anything else the model adds is
        // dropped.
        val fields = when (type) {
            "single" -> listOf("a", "k")
            "multiple" -> listOf("a", "correctIndices")
            "boolean" -> listOf("k")
            else -> listOf("answers")
        }
        // Stem keys of every stored question. Keys accepted in this batch are added as well, so
        // duplicates inside the batch are caught too.
        val known = store.allStems().mapTo(HashSet()) { store.stemKey(it) }
        val items = JSONArray()
        var duplicates = 0
        var invalid = 0
        val db = store.writableDatabase
        // upsertQuestion checks each item with the bank's own rules; the transaction is never marked
        // successful, so nothing is written here.
        db.beginTransaction()
        try {
            for (i in 0 until list.length()) {
                // Stops at the requested count even if the model returned more.
                if (items.length() >= count) break
                val source = list.optJSONObject(i)
                if (source == null) { invalid++; continue }
                val item = JSONObject().put("type", type).put("subject", subject).put("level", level)
                    .put("q", source.optString("q").trim()).put("tip", source.optString("tip").trim())
                    .put("difficulty", source.optInt("difficulty", difficulty).takeIf { it in 1..5 } ?: difficulty)
                fields.forEach { field -> source.opt(field)?.let { item.put(field, it) } }
                if (bank.isNotEmpty()) item.put("bank", bank)
                val key = store.stemKey(item.getString("q"))
                // An empty stem key is never treated as a duplicate; upsertQuestion decides about
                // such an item.
                if (key.isNotEmpty() && key in known) { duplicates++; continue }
                // Only IllegalArgumentException counts as invalid; any other exception leaves the
                // method, after the transaction is ended in finally.
                try { store.upsertQuestion(item) } catch (_: IllegalArgumentException) { invalid++; continue }
                known += key
                items.put(item)
            }
        } finally {
            // Ending a transaction that was never marked successful rolls it back, which discards
            // every upsert made above.
            db.endTransaction()
        }
        val result = JSONObject().put("ok", true).put("items", items).put("requested", count)
            .put("duplicates", duplicates).put("invalid", invalid)
        if (input.optBoolean("import") && items.length() > 0) {
            // Import skips duplicates on its own, and only the number it reports as added is
            // returned.
            result.put("imported", store.importQuestions(items, skipDuplicates = true).optInt("added"))
        }
        return result
    }

    /** One chat completion; returns the model that answered and the reply text. */
    private fun chat(t: Target, system: String?, user: String, maxTokens: Int, temperature: Double): Pair<String, String> {
        // A blank model can only come from a custom service with no model saved.
        require(t.model.isNotBlank()) { "请填写模型名称" }
        val messages = JSONArray()
        if (system != null) messages.put(JSONObject().put("role", "system").put("content", system))
        messages.put(JSONObject().put("role", "user").put("content", user))
        val body = JSONObject().put("model", t.model).put("messages", messages)
            .put("temperature", temperature).put("max_tokens", maxTokens).put("stream", false)
        val reply = request(t, "/chat/completions", body)
        // Only the first choice's message is used.
        val content = reply.optJSONArray("choices")?.optJSONObject(0)?.optJSONObject("message")?.optString("content").orEmpty()
        check(content.isNotBlank()) { "AI 服务没有返回内容" }
        // Reports the model the service says answered, falling back to the one requested.
        return reply.optString("model").ifBlank { t.model } to content
    }

    // Models often wrap the JSON in prose or ``` fences.
    private fun jsonIn(content: String): JSONObject {
        // Takes everything from the first "{" to the last "}". If there is no "{", the substring
        // throws, which the catch turns into the error below.
        val start = content.indexOf('{')
        val end = content.lastIndexOf('}')
        return runCatching { JSONObject(content.substring(start, end + 1)) }
            .getOrElse { throw IllegalStateException("AI 回复不是 JSON：" + content.take(80)) }
    }

    private fun request(t: Target, path: String, body: JSONObject?): JSONObject {
        // A blank or schemeless base URL is refused before any connection is opened.
        require(t.base.startsWith("http://") || t.base.startsWith("https://")) { "请先填写 AI 服务地址" }
        val connection = URL(t.base + path).openConnection() as HttpURLConnection
        val text = try {
            // Allows 8 s to connect and 60 s to read, since a completion can take a while.
            connection.connectTimeout = 8000
            connection.readTimeout = 60000
            // With no key, which only a custom service allows, no Authorization header is sent.
            if (t.key.isNotEmpty()) connection.setRequestProperty("Authorization", "Bearer ${t.key}")
            if (body != null) {
                val data = body.toString().toByteArray()
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // Not in streaming mode: there the JDK drops a 401's body, which carries the reason.
                connection.outputStream.use { it.write(data) }
            }
            // Reading the response code sends the request and waits for the status.
            val status = connection.responseCode
            // errorStream can be null, which gives an empty reply.
            val reply = (if (status in 200..299) connection.inputStream else connection.errorStream)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            if (status !in 200..299) {
                // Uses error.message from an OpenAI-style error body, and otherwise the first 160
                // characters of the raw reply.
                val message = runCatching { JSONObject(reply).getJSONObject("error").getString("message") }.getOrElse { reply.take(160) }
                throw IllegalStateException("AI 服务出错（HTTP $status）" + if (message.isBlank()) "" else "：$message")
            }
            reply
        } catch (e: IOException) {
            // Only I/O failures are rewritten here; the HTTP error thrown above is not an
            // IOException and passes through unchanged.
            throw IllegalStateException(if (e is SocketTimeoutException) "AI 服务响应超时" else "连不上 AI 服务：${e.message}", e)
        } finally {
            connection.disconnect()
        }
        // A non-JSON success body, an empty one included, becomes an IllegalStateException.
        return runCatching { JSONObject(text) }.getOrElse { throw IllegalStateException("AI 服务返回的不是 JSON") }
    }
}
