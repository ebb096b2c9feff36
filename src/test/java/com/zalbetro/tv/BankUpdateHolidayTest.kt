package com.zalbetro.tv

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BankUpdateHolidayTest {
    private val files = HashMap<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = files[ex.requestURI.path]?.toByteArray()
            ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
            body?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val parent by lazy { TestHttp.parent() }

    @After
    fun stop() {
        server.stop(0)
        HolidayService.source = HolidayService.DEFAULT_SOURCE
    }

    private fun waitFor(path: String, done: (JSONObject) -> Boolean): JSONObject {
        repeat(100) {
            val reply = TestHttp.call("GET", path, headers = parent).json
            if (done(reply)) return reply
            Thread.sleep(100)
        }
        throw AssertionError("$path did not finish")
    }

    private fun question(q: String) = JSONObject().put("q", q).put("a", JSONArray(listOf("对", "错"))).put("k", 0)

    @Test
    fun automationImportsBanksFromAFollowedSourceSkippingDuplicates() {
        DeviceRuntime.store.upsertQuestion(question("地球是圆的吗？"))
        files["/index.json"] = JSONObject().put("banks", JSONArray()
            .put(JSONObject().put("name", "常识").put("url", "$base/bank.json"))
            .put(JSONObject().put("name", "缺失").put("url", "$base/missing.json"))).toString()
        files["/bank.json"] = JSONObject().put("questions", JSONArray()
            .put(question("地球是圆的吗"))
            .put(question("月亮会发光吗？"))
            .put(question("鱼会游泳吗？"))).toString()
        // Public http is refused by the market's address rules; a loopback source is kept.
        assertEquals(400, TestHttp.call("PUT", "/api/bank-automation", """{"urls":["http://example.com/a.json"]}""", parent).code)
        val saved = TestHttp.call("PUT", "/api/bank-automation", """{"sources":["$base/index.json"],"intervalHours":6}""", parent).json
        assertEquals(6, saved.getInt("intervalHours"))

        TestHttp.call("POST", "/api/bank-automation/sync", "", parent)
        val status = waitFor("/api/bank-automation") { !it.getBoolean("running") && it.getJSONObject("status").has("lastRun") }
            .getJSONObject("status")
        assertEquals(2, status.getInt("added"))
        assertEquals(1, status.getInt("skipped"))
        assertEquals("$base/missing.json", status.getJSONArray("errors").getJSONObject(0).getString("url"))
        val bank = DeviceRuntime.store.questionPage(null, null, "常识", null, null, null, false, false, "newest", 10, 0, false)
        assertEquals(2, bank.getJSONArray("items").length())
    }

    @Test
    fun updateManifestIsOfferedOnlyWhenNewer() {
        val context = DeviceRuntime.appContext
        fun check(code: Int): JSONObject {
            files["/m/update.json"] = JSONObject().put("versionName", "0.$code").put("versionCode", code)
                .put("url", "app.apk").put("notes", "更新说明").toString()
            val before = Updater.status(context).getLong("lastCheck")
            TestHttp.call("POST", "/api/update/check", "", parent)
            return waitFor("/api/update") { !it.getBoolean("checking") && it.getLong("lastCheck") > before }
        }
        TestHttp.call("PUT", "/api/update", """{"manifestUrl":"$base/m/update.json","autoCheck":false}""", parent)

        val newer = check(BuildConfig.VERSION_CODE + 1)
        assertTrue(newer.getBoolean("available"))
        assertEquals("$base/m/app.apk", newer.getJSONObject("info").getString("url"))

        val older = check(BuildConfig.VERSION_CODE - 1)
        assertFalse(older.getBoolean("available"))
    }

    @Test
    fun holidayDataParsesAndTheSundayRuleUsesIt() {
        HolidayService.source = "$base/holidays/{year}.json"
        files["/holidays/2031.json"] = JSONObject().put("year", 2031).put("days", JSONArray()
            .put(JSONObject().put("name", "国庆节").put("date", "2031-10-01").put("isOffDay", true))
            .put(JSONObject().put("name", "国庆节").put("date", "2031-10-02").put("isOffDay", true))
            .put(JSONObject().put("name", "国庆节").put("date", "2031-09-27").put("isOffDay", false))).toString()
        val info = TestHttp.call("POST", "/api/holidays/sync?year=2031", "", parent).json
        val year = info.getJSONArray("years").getJSONObject(0)
        assertEquals(2, year.getJSONArray("offDays").length())
        assertEquals("2031-09-27", year.getJSONArray("workDays").getJSONObject(0).getString("date"))
        fun day(month: Int, date: Int) = Calendar.getInstance().apply { set(2031, month - 1, date) }
        // The engine's Sunday rule: only Sunday's row is open, and a holiday takes Sunday's row.
        val engine = DeviceRuntime.learning
        engine.saveConfig(JSONObject().put("weekSlots", JSONArray(List(7) { (if (it == 6) "1" else "0").repeat(48) })))
        fun stateAtNoon(date: Int): String {
            engine.now = { day(10, date).apply { set(Calendar.HOUR_OF_DAY, 12) }.timeInMillis }
            return engine.status().getString("state")
        }
        assertEquals("closed", stateAtNoon(3))
        assertEquals("locked", stateAtNoon(2))

        files["/holidays/2032.json"] = """{"days":[{"date":"2032/01/01"}]}"""
        assertEquals("holiday_failed", TestHttp.call("POST", "/api/holidays/sync?year=2032", "", parent).json.getString("error"))
    }
}
