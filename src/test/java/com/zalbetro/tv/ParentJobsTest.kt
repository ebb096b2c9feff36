/*
 * Drives the parent-side HTTP API end to end through TestHttp with a parent session. It covers
 * question bank editing and media, child profiles with their own config, backup restore modes,
 * reports, device settings, logs, passwords and CORS. Tests call the local server as the admin
 * panel would, check status codes and reply bodies, then read the result back through other routes
 * or DeviceRuntime.store. The parent headers are created once per test instance, on first use.
 */
package com.zalbetro.tv

import android.app.Activity
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParentJobsTest {
    private val parent by lazy { TestHttp.parent() }
    /**
     * Sends a request with the parent's headers; a null body sends none.
     */
    private fun call(method: String, path: String, body: String? = null) = TestHttp.call(method, path, body, parent)
    /**
     * Builds a two-option question whose first option (k 0) is correct, filed in the given bank.
     */
    private fun question(q: String, bank: String = "默认题库") =
        JSONObject().put("q", q).put("a", JSONArray(listOf("对", "错"))).put("k", 0).put("bank", bank)

    @Test
    fun questionBankAddListPauseDeleteAndImages() {
        // A 1×1 PNG.
        val png = "data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        // The image is sent as a data URL, and the listing later returns a /api/media/ path for it
        // instead.
        val id = call("POST", "/api/questions", question("长江是最长的河吗").put("image", png).toString()).json.getString("id")
        // With skipDuplicates, a question that differs only by a trailing full-width question mark
        // counts as already stored, so one item is added and one skipped.
        val imported = call("POST", "/api/questions", JSONObject().put("skipDuplicates", true)
            .put("items", JSONArray().put(question("长江是最长的河吗？")).put(question("黄河是黄色的吗", "地理"))).toString()).json
        assertEquals(1, imported.getInt("added"))
        assertEquals(1, imported.getInt("skipped"))
        // Empty question text is refused.
        assertEquals("bad_question", call("POST", "/api/questions", """{"q":"","a":["1","2"],"k":0}""").json.getString("error"))

        // The URL-encoded search term must match only the first question.
        val found = call("GET", "/api/questions?search=%E9%95%BF%E6%B1%9F").json.getJSONArray("items")
        assertEquals(1, found.length())
        val image = found.getJSONObject(0).getString("image")
        assertTrue(image.startsWith("/api/media/"))
        // The media path is fetched without parent headers and is still served.
        assertEquals(200, TestHttp.call("GET", image).code)

        call("POST", "/api/questions/pause", JSONObject().put("ids", JSONArray().put(id)).toString())
        val meta = call("GET", "/api/questions/meta").json
        assertEquals(1, meta.getInt("paused"))
        // The pause shows up in the paused count, and both banks in use are listed.
        assertEquals(JSONArray(listOf("地理", "默认题库")).toString(), meta.getJSONArray("banks").toString())

        // Deleting a whole bank without confirm true is rejected; with it, the bank's one question
        // is deleted.
        assertEquals(400, call("DELETE", "/api/questions/bank", """{"bank":"地理"}""").code)
        assertEquals(1, call("DELETE", "/api/questions/bank", """{"bank":"地理","confirm":true}""").json.getInt("deleted"))
        assertTrue(call("DELETE", "/api/questions/$id").json.getBoolean("ok"))
        assertEquals(0, call("GET", "/api/questions?all=1").json.getInt("total"))
        // Deleting the last question that used the image removes its file.
        assertEquals(404, TestHttp.call("GET", image).code)
    }

    @Test
    fun childrenAreCreatedRenamedSwitchedAndDeletedWithTheirOwnSettings() {
        // A second child with the same name is rejected.
        val child = call("POST", "/api/children", """{"name":"小明"}""").json.getJSONObject("child").getString("id")
        assertEquals(400, call("POST", "/api/children", """{"name":"小明"}""").code)
        call("PUT", "/api/children", JSONObject().put("id", child).put("name", "小红").toString())
        call("POST", "/api/children/switch", JSONObject().put("id", child).toString())
        // Config is saved for the active child, so after the switch dailyMinutes 15 belongs to the
        // renamed child.
        call("PUT", "/api/config", """{"dailyMinutes":15}""")
        val state = call("GET", "/api/state").json
        assertEquals(child, state.getString("activeChild"))
        assertEquals(15, state.getJSONObject("config").getInt("dailyMinutes"))

        // Deleting the active child falls back to the empty id with one entry left, whose
        // dailyMinutes of 40 applies again; the empty id itself cannot be deleted.
        val after = call("POST", "/api/children/delete", JSONObject().put("id", child).toString()).json
        assertEquals("", after.getString("active"))
        assertEquals(1, after.getJSONArray("items").length())
        assertEquals(40, call("GET", "/api/state").json.getJSONObject("config").getInt("dailyMinutes"))
        assertEquals(400, call("POST", "/api/children/delete", """{"id":""}""").code)
    }

    @Test
    fun backupRestoresByReplaceAndMergeKeepsLocalRows() {
        DeviceRuntime.store.upsertQuestion(question("一加一等于二吗").put("id", "q1"))
        call("PUT", "/api/config", """{"dailyMinutes":25}""")
        // The backup leaves out admin_token.
        val backup = call("GET", "/api/backup").json
        assertFalse(backup.getJSONObject("kv").has("admin_token"))

        call("PUT", "/api/config", """{"dailyMinutes":50}""")
        DeviceRuntime.store.upsertQuestion(question("二加二等于四吗").put("id", "q2"))
        // Merge adds the backup's rows but keeps local ones: q2 stays beside q1, and the later
        // config value 50 stays.
        val merged = call("POST", "/api/backup/restore", JSONObject().put("backup", backup).put("mode", "merge").toString()).json
        assertEquals(2, merged.getInt("questions"))
        assertEquals(50, DeviceRuntime.store.config().getInt("dailyMinutes"))

        // Replace drops local data: only q1 remains and dailyMinutes returns to 25.
        val replaced = call("POST", "/api/backup/restore", JSONObject().put("backup", backup).put("mode", "replace").toString()).json
        assertEquals(1, replaced.getInt("questions"))
        assertEquals(25, DeviceRuntime.store.config().getInt("dailyMinutes"))
        // A body without a recognised backup is rejected.
        assertEquals(400, call("POST", "/api/backup/restore", """{"format":"other"}""").code)
    }

    @Test
    fun reportsCountTheChildsAnswers() {
        val store = DeviceRuntime.store
        store.upsertQuestion(question("水会结冰吗").put("id", "q1"))
        store.upsertQuestion(question("火是冷的吗").put("id", "q2"))
        // q1 is marked answered for coverage, and two answer events, one right and one wrong, feed
        // the history.
        store.answered("q1", true)
        store.logEvent("answer", JSONObject().put("qid", "q1").put("correct", true))
        store.logEvent("answer", JSONObject().put("qid", "q2").put("correct", false))
        // The event route accepts study time but refuses quiz_pass, even with parent headers.
        assertEquals(200, call("POST", "/api/event", """{"type":"study","minutes":3}""").code)
        assertEquals(403, call("POST", "/api/event", """{"type":"quiz_pass"}""").code)

        // Today's entry sees two answers with one right, 50 percent; coverage counts one of two
        // questions answered, also 50 percent.
        val today = call("GET", "/api/history?days=3").json.getJSONArray("items").getJSONObject(0)
        assertEquals(2, today.getInt("answered"))
        assertEquals(50, today.getInt("accuracy"))
        val coverage = call("GET", "/api/coverage").json
        assertEquals(1, coverage.getInt("covered"))
        assertEquals(50, coverage.getInt("percent"))
        assertEquals(2, call("GET", "/api/analytics?days=7").json.getJSONObject("overview").getInt("totalQuestions"))
        // Events come newest first, so the one-item page holds the study event just posted.
        assertEquals("study", call("GET", "/api/events?limit=1").json.getJSONArray("items").getJSONObject(0).getString("type"))
    }

    @Test
    fun deviceNameAndTimeZone() {
        // A blank name is refused, a padded one is stored trimmed, and an unknown time zone id is
        // refused.
        assertEquals(400, call("PUT", "/api/device", """{"name":"  "}""").code)
        call("PUT", "/api/device", """{"name":" 客厅电视 "}""")
        call("PUT", "/api/config", """{"timezone":"Asia/Shanghai"}""")
        assertEquals(400, call("PUT", "/api/config", """{"timezone":"Mars/Base"}""").code)
        val device = call("GET", "/api/device").json
        assertEquals("客厅电视", device.getString("name"))
        assertEquals("Asia/Shanghai", device.getJSONObject("timezone").getString("id"))
        // The unauthenticated hello route also reports the new name.
        assertEquals("客厅电视", TestHttp.call("GET", "/api/hello").json.getString("name"))
    }

    @Test
    fun logsAreReadFilteredExportedAndCleared() {
        Diag.info("Test", "needle in the log")
        Diag.info("Test", "other line")
        // The q filter ignores case.
        val lines = call("GET", "/api/logs?q=NEEDLE").json.getJSONArray("lines")
        assertEquals(1, lines.length())
        // The export is a zip, so it is read as raw bytes, with the parent headers copied onto the
        // connection.
        val zip = java.net.URL("http://127.0.0.1:${DeviceRuntime.server!!.boundPort}/api/logs/export").openConnection()
            .apply { parent.forEach { (k, v) -> setRequestProperty(k, v) } }.getInputStream().use { it.readBytes() }
        val names = ZipInputStream(ByteArrayInputStream(zip)).use { z -> generateSequence { z.nextEntry?.name }.toList() }
        assertTrue("logs/sotv.log" in names && "device.json" in names && "config.json" in names)
        call("DELETE", "/api/logs")
        assertEquals(0, call("GET", "/api/logs?q=needle").json.getJSONArray("lines").length())
    }

    @Test
    fun logoutPasswordChangeAndLockout() {
        val context = DeviceRuntime.appContext
        val header = parent
        // A wrong current password is refused; the right one returns a fresh token.
        assertEquals(403, TestHttp.call("POST", "/api/password", """{"current":"nottheone","password":"newsecret1"}""", header).code)
        val token = TestHttp.call("POST", "/api/password", """{"current":"secret123","password":"newsecret1"}""", header).json.getString("token")
        // The new password drops every earlier session.
        assertEquals(401, TestHttp.call("GET", "/api/state", headers = header).code)
        val bearer = mapOf("Authorization" to "Bearer $token")
        // Logging out ends that bearer token.
        TestHttp.call("POST", "/api/logout", "", bearer)
        assertEquals(401, TestHttp.call("GET", "/api/state", headers = bearer).code)
        repeat(5) { assertFalse(AdminAuth.verify(context, "wrongpass$it")) }
        // The fifth failure locks even the right password out for a while.
        assertFalse(AdminAuth.verify(context, "newsecret1"))
    }

    @Test
    fun quizUnlockFromTheLockPageNeedsTheSettingAndThePassword() {
        AdminAuth.setPassword(DeviceRuntime.appContext, "secret123")
        DeviceRuntime.store.upsertQuestion(question("猫会叫吗"))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The bridge checks allowQuizUnlock before the password, so with the setting off even the
        // right password gives disabled.
        val bridge = DeviceBridge(activity, false, null)
        assertEquals("disabled", JSONObject(bridge.quizUnlock("secret123")).getString("error"))
        DeviceRuntime.learning.saveConfig(JSONObject().put("allowQuizUnlock", true))
        assertEquals("wrong", JSONObject(bridge.quizUnlock("secret999")).getString("error"))
        val unlocked = JSONObject(bridge.quizUnlock("secret123"))
        assertTrue(unlocked.getBoolean("ok"))
        assertTrue(DeviceRuntime.learning.status().getBoolean("canExit"))
    }

    @Test
    fun preflightAndCorsAnswerOnlyLocalOrigins() {
        // HttpURLConnection drops an Origin header; OkHttp sends it.
        fun allowed(method: String, origin: String) = OkHttpClient().newCall(Request.Builder().method(method, null).header("Origin", origin)
            .url("http://127.0.0.1:${DeviceRuntime.server!!.boundPort}/api/hello").build()).execute().use { it.header("Access-Control-Allow-Origin") }
        // A private-network origin is echoed back on preflight, a public one gets no header, and
        // an empty origin gets a wildcard.
        assertEquals("http://192.168.1.5:8099", allowed("OPTIONS", "http://192.168.1.5:8099"))
        assertEquals(null, allowed("GET", "https://evil.example.com"))
        assertEquals("*", allowed("GET", ""))
    }
}
