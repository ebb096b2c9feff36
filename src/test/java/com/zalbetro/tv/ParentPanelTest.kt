/*
 * Checks how a parent gets into the admin panel and what integration tokens may do. One test logs
 * in over the HTTP auth route. Another walks ParentActivity through its password prompts by
 * completing AnswerInput requests and idling the main looper. The rest issue integration tokens
 * with read and control scopes, then check that scope changes, disabling and the per-minute budget
 * take effect on a token already issued.
 */
package com.zalbetro.tv

import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParentPanelTest {
    private fun bearer(token: String) = mapOf("Authorization" to "Bearer $token")

    @Test
    fun parentLogsInThroughThePanelRouteAndChangesASetting() {
        AdminAuth.setPassword(DeviceRuntime.appContext, "secret123")
        // The panel pages and its service worker are served without a session.
        for (page in listOf("/admin/", "/practice", "/practice-sw.js")) assertEquals(200, TestHttp.call("GET", page).code)
        assertEquals(401, TestHttp.call("POST", "/api/auth", """{"passphrase":"wrong999"}""").code)
        // The right passphrase returns a bearer token that can write config.
        val token = TestHttp.call("POST", "/api/auth", """{"passphrase":"secret123","remember":true}""").json.getString("token")
        val saved = TestHttp.call("PUT", "/api/config", """{"dailyMinutes":30}""", bearer(token))
        assertEquals(30, saved.json.getJSONObject("config").getInt("dailyMinutes"))
    }

    @Test
    fun tvPanelLoadsOnlyAfterTheParentSetsAndEntersThePassword() {
        fun open() = Robolectric.buildActivity(ParentActivity::class.java).setup().get()
        fun web(activity: ParentActivity) = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
        // Each prompt is a started activity in password mode; completing its request id with text
        // and idling the looper hands the answer to ParentActivity.
        fun type(activity: ParentActivity, text: String) {
            val input = shadowOf(activity).nextStartedActivity
            assertTrue(input.getBooleanExtra("passwordMode", false))
            AnswerInput.complete(input.getStringExtra("requestId")!!, JSONObject().put("text", text))
            shadowOf(Looper.getMainLooper()).idle()
        }
        // AdminAuth lives as long as the JVM: a verification left by an earlier test must not count here.
        AdminAuth::class.java.getDeclaredField("verifiedAt").apply { isAccessible = true }.setLong(null, 0L)
        // With no password set, nothing loads yet; the same text typed twice sets the password,
        // after which the panel URL carries a token AdminAuth accepts.
        val first = open()
        assertTrue(first.requiresParentVerification)
        assertNull(shadowOf(web(first)).lastLoadedUrl)
        type(first, "secret123")
        type(first, "secret123")
        assertTrue(AdminAuth.configured(first))
        assertFalse(first.requiresParentVerification)
        assertTrue(AdminAuth.valid(shadowOf(web(first)).lastLoadedUrl.substringAfter("/admin/#token=")))

        // Within two minutes of a verification the panel opens without asking again.
        assertFalse(open().requiresParentVerification)
        // Three minutes of looper time pass that window, so the next open asks again; a wrong
        // password leaves the page empty and the right one clears the prompt.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(3))
        val next = open()
        type(next, "wrong999")
        assertTrue(next.requiresParentVerification)
        assertNull(shadowOf(web(next)).lastLoadedUrl)
        type(next, "secret123")
        assertFalse(next.requiresParentVerification)
    }

    private fun issue(read: Boolean, control: Boolean): Map<String, String> {
        // Issues an integration token with the given scopes and returns it as a bearer header;
        // issued tokens start with sotv_.
        val reply = TestHttp.call("POST", "/api/integration", """{"read":$read,"control":$control}""", TestHttp.parent())
        return bearer(reply.json.getString("token").also { assertTrue(it.startsWith("sotv_")) })
    }

    @Test
    fun readTokenReadsStateButNotParentOrControlRoutes() {
        val token = issue(read = true, control = false)
        assertEquals(200, TestHttp.call("GET", "/api/state", null, token).code)
        // A read token is refused on config and on remote control, and deleting the integration
        // revokes it.
        assertEquals(403, TestHttp.call("PUT", "/api/config", """{"dailyMinutes":30}""", token).code)
        assertEquals(403, TestHttp.call("POST", "/api/remote", """{"action":"unlock","minutes":10}""", token).code)
        TestHttp.call("DELETE", "/api/integration", null, TestHttp.parent())
        assertEquals(401, TestHttp.call("GET", "/api/state", null, token).code)
    }

    @Test
    fun scopeChangesAndDisablingApplyToTheIssuedToken() {
        val token = issue(read = true, control = false)
        val parent = TestHttp.parent()
        // Scope changes reach the token already issued: with read off and control on, it can
        // unlock but cannot read state.
        TestHttp.call("PUT", "/api/integration", """{"read":false,"control":true}""", parent)
        assertEquals(200, TestHttp.call("POST", "/api/remote", """{"action":"unlock","minutes":10}""", token).code)
        assertEquals(403, TestHttp.call("GET", "/api/state", null, token).code)
        // Turning control off too would leave no scope at all, which is refused.
        assertEquals(400, TestHttp.call("PUT", "/api/integration", """{"control":false}""", parent).code)
        val off = TestHttp.call("PUT", "/api/integration", """{"enabled":false}""", parent).json
        assertFalse(off.getBoolean("enabled"))
        assertEquals(401, TestHttp.call("POST", "/api/remote", """{"action":"unlock","minutes":10}""", token).code)
    }

    @Test
    fun integrationBudgetRunsOutWithinAMinute() {
        val token = issue(read = true, control = false)
        // PER_MINUTE requests succeed, and one more within the same minute gets 429.
        repeat(IntegrationAuth.PER_MINUTE) { assertEquals(200, TestHttp.call("GET", "/api/state", null, token).code) }
        assertEquals(429, TestHttp.call("GET", "/api/state", null, token).code)
    }
}
