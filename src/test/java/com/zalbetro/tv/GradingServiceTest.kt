package com.zalbetro.tv

import android.os.Looper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GradingServiceTest {
    // A chat provider on loopback: records each request and answers with [reply].
    private val asked = LinkedBlockingQueue<JSONObject>()
    @Volatile private var reply: (JSONObject) -> Pair<Int, String> = { 500 to "{}" }
    private lateinit var provider: HttpServer
    private val store get() = DeviceRuntime.store

    @Before
    fun startProvider() {
        provider = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        provider.createContext("/v1/") { exchange ->
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8).ifEmpty { "{}" }
            val request = JSONObject(body).put("path", exchange.requestURI.path)
                .put("auth", exchange.requestHeaders.getFirst("Authorization").orEmpty())
            asked.put(request)
            val (code, text) = reply(request)
            val bytes = text.toByteArray()
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        provider.start()
    }

    @After
    fun stopProvider() = provider.stop(0)

    private fun completion(content: String) = JSONObject().put("model", "m1").put(
        "choices", JSONArray().put(JSONObject().put("message", JSONObject().put("role", "assistant").put("content", content)))
    ).toString()

    private fun useProvider(): Map<String, String> {
        val parent = TestHttp.parent()
        val body = JSONObject().put("provider", "custom").put("baseUrl", "http://127.0.0.1:${provider.address.port}/v1/")
            .put("model", "m1").put("apiKey", "sk-test").put("autoGrade", true)
        assertEquals(200, TestHttp.call("PUT", "/api/grading", body.toString(), parent).code)
        return parent
    }

    private fun waitFor(id: String, done: (JSONObject) -> Boolean): JSONObject {
        val until = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            store.review(id)?.takeIf(done)?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("review $id: ${store.review(id)}")
    }

    private fun lastMessage(request: JSONObject): String {
        val messages = request.getJSONArray("messages")
        return messages.getJSONObject(messages.length() - 1).getString("content")
    }

    @Test
    fun subjectiveAnswerIsGradedThroughProviderAndEngine() {
        useProvider()
        store.upsertQuestion(JSONObject().put("q", "为什么要刷牙？").put("type", "subjective")
            .put("answers", JSONArray().put("保护牙齿，防止蛀牙")))
        reply = { 200 to completion("好的：```json\n{\"score\": 85, \"feedback\": \"说对了要点\"}\n```") }
        val round = TestHttp.device("POST", "/api/quiz/start", "{}").json.getJSONObject("round")
        val answer = JSONObject().put("roundId", round.getString("roundId"))
            .put("qid", round.getJSONObject("question").getString("id")).put("text", "防止蛀牙").put("nonce", "n1")
        val result = TestHttp.device("POST", "/api/quiz/answer", answer.toString()).json
        assertTrue(result.toString(), result.getBoolean("pending"))

        val review = waitFor(result.getString("reviewId")) { it.optString("state") == "graded" }
        assertEquals(85.0, review.getDouble("score"), 0.0)
        assertEquals("说对了要点", review.getString("feedback"))
        assertEquals("ai", review.getString("source"))
        val request = asked.poll(1, TimeUnit.SECONDS)!!
        assertEquals("/v1/chat/completions", request.getString("path"))
        assertEquals("Bearer sk-test", request.getString("auth"))
        assertTrue(lastMessage(request).contains("参考答案：保护牙齿，防止蛀牙"))
        assertTrue(lastMessage(request).contains("学生答案：防止蛀牙"))
    }

    @Test
    fun providerErrorLeavesReviewPendingWithError() {
        useProvider()
        reply = { 401 to "{\"error\":{\"message\":\"invalid key\"}}" }
        val question = JSONObject().put("q", "说说春天").put("type", "subjective")
        store.saveReview(JSONObject().put("id", "r1").put("ts", 1L).put("child", "").put("state", "pending")
            .put("question", question).put("input", JSONObject().put("text", "花开了").put("nonce", "n2")))
        GradingService.enqueue(store, DeviceRuntime.learning, "r1")

        val review = waitFor("r1") { it.has("error") }
        assertEquals("pending", review.getString("state"))
        assertTrue(review.getString("error"), review.getString("error").contains("HTTP 401"))
        assertTrue(review.getString("error"), review.getString("error").contains("invalid key"))
    }

    @Test
    fun generatedQuestionsAreCheckedAndDuplicatesLeftOut() {
        val parent = useProvider()
        store.upsertQuestion(JSONObject().put("q", "1+1=?").put("a", JSONArray(listOf("1", "2"))).put("k", 1))
        val generated = JSONArray()
            .put(JSONObject().put("q", "1 + 1 = ？").put("a", JSONArray(listOf("1", "2"))).put("k", 1)) // stored already
            .put(JSONObject().put("q", "2+3=?").put("a", JSONArray(listOf("4", "5"))).put("k", 1).put("tip", "2 加 3"))
            .put(JSONObject().put("q", "3+3=?").put("a", JSONArray(listOf("6"))).put("k", 0)) // one option only
            .put(JSONObject().put("q", "2 + 3 = ?").put("a", JSONArray(listOf("5", "6"))).put("k", 0)) // same batch
        reply = { 200 to completion(JSONObject().put("questions", generated).toString()) }
        val input = JSONObject().put("subject", "数学").put("topic", "十以内加法").put("level", "一年级")
            .put("type", "single").put("count", 3).put("import", true)
        val result = TestHttp.call("POST", "/api/questions/generate", input.toString(), parent).json

        assertEquals(1, result.getJSONArray("items").length())
        assertEquals("2+3=?", result.getJSONArray("items").getJSONObject(0).getString("q"))
        assertEquals(2, result.getInt("duplicates"))
        assertEquals(1, result.getInt("invalid"))
        assertEquals(1, result.getInt("imported"))
        assertEquals(listOf("1+1=?", "2+3=?"), store.allStems().sorted())
        val ask = lastMessage(asked.poll(1, TimeUnit.SECONDS)!!)
        assertTrue(ask, ask.contains("数量：3") && ask.contains("题型：single") && ask.contains("主题：十以内加法"))
    }

    @Test
    fun settingsNeverReturnTheKeyWhileTestAndModelsUseIt() {
        val parent = useProvider()
        val settings = TestHttp.call("GET", "/api/grading", null, parent).json
        assertFalse(settings.toString().contains("sk-test"))
        assertTrue(settings.getBoolean("hasKey"))
        assertEquals("http://127.0.0.1:${provider.address.port}/v1/chat/completions", settings.getString("chatUrl"))
        assertFalse(store.exportBackup(false).getJSONObject("grading").has("apiKey"))

        reply = { if (it.getString("path").endsWith("/models")) 200 to "{\"data\":[{\"id\":\"m1\"},{\"id\":\"m2\"}]}" else 200 to completion("OK") }
        val test = TestHttp.call("POST", "/api/grading/test", "{}", parent).json
        assertTrue(test.toString(), test.getBoolean("ok"))
        assertEquals("m1", test.getString("model"))
        assertEquals("Bearer sk-test", asked.poll(1, TimeUnit.SECONDS)!!.getString("auth"))
        val models = TestHttp.call("POST", "/api/grading/models", "{\"apiKey\":\"sk-other\"}", parent).json
        assertEquals("[\"m1\",\"m2\"]", models.getJSONArray("models").toString())
        assertEquals("Bearer sk-other", asked.poll(1, TimeUnit.SECONDS)!!.getString("auth"))
    }

    @Test
    fun blankKeyKeepsStoredKeyAndClearKeyRemovesIt() {
        val parent = useProvider()
        fun put(body: String) = TestHttp.call("PUT", "/api/grading", body, parent)
        assertTrue(put("{\"apiKey\":\"  \",\"passScore\":80}").json.getBoolean("hasKey"))
        assertEquals("sk-test", JSONObject(store.get("grading_settings")).getString("apiKey"))
        assertEquals(80.0, GradingService.settings(store).getDouble("passScore"), 0.0)
        assertFalse(put("{\"clearKey\":true}").json.getBoolean("hasKey"))
        assertFalse(JSONObject(store.get("grading_settings")).has("apiKey"))
        assertEquals(400, put("{\"passScore\":150}").code)
        assertEquals(400, put("{\"provider\":\"custom\",\"baseUrl\":\"\"}").code)
    }
}
