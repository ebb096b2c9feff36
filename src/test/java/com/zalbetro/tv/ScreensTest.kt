/*
 * Runs the Android screens under Robolectric and checks how they connect to the engine and the
 * local server. The main activity's WebView loads the device page and exposes DeviceBridge as
 * SOTV. Bridge calls start other activities, which the tests build from the recorded intents and
 * drive by clicking buttons found in the view tree. Work posted to the main looper runs only when
 * a test idles it, so each posting step is followed by idle or idleFor.
 */
package com.zalbetro.tv

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Flattens a view tree depth-first, parent before children, so tests can search every view in
     * a window.
     */
    private fun views(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

    private fun mainPage(): Pair<MainActivity, WebView> {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The main page must hold exactly one WebView, or single throws.
        return activity to views(activity.window.decorView).filterIsInstance<WebView>().single()
    }

    /**
     * Returns the DeviceBridge the page registered under the name SOTV.
     */
    private fun bridge(web: WebView) = shadowOf(web).getJavascriptInterface("SOTV") as DeviceBridge

    @Test
    fun mainActivityLoadsTheDevicePageWithTheBridge() {
        val (activity, web) = mainPage()
        assertEquals("http://127.0.0.1:${DeviceRuntime.server!!.boundPort}/", shadowOf(web).lastLoadedUrl)
        // First start: the permissions page opens.
        assertEquals(OnboardingActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    /** Opens the text input from the page, as the page's 键盘输入 button does, and returns the page and the input screen. */
    private fun typeAnswer(): Pair<WebView, TvTextInputActivity> {
        // Marking onboarding done keeps the permissions screen from being the next started
        // activity.
        DeviceRuntime.store.set("onboarded", "1")
        val (activity, web) = mainPage()
        // answerText posts the start of the input screen; idling runs it, and the recorded intent
        // then builds the input activity, which must own the active request.
        bridge(web).answerText("", "2+3=?")
        looper.idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertTrue(AnswerInput.active)
        val input = Robolectric.buildActivity(TvTextInputActivity::class.java, intent).setup().get()
        assertTrue(AnswerInput.owns(input))
        return web to input
    }

    /**
     * Clicks the first button labelled with the given text, then idles so the reply reaches the
     * page.
     */
    private fun press(input: TvTextInputActivity, label: String) {
        views(input.window.decorView).filterIsInstance<Button>().first { it.text == label }.performClick()
        looper.idle()
    }

    @Test
    fun typedAnswerReachesThePageCallback() {
        val (web, input) = typeAnswer()
        views(input.window.decorView).filterIsInstance<EditText>().single().setText("5")
        press(input, "确定")
        // The answer comes back as a guarded call to window.SOTV_ANSWER_INPUT whose JSON payload
        // carries the request id and the text, and the request is no longer active afterwards.
        val call = shadowOf(web).lastEvaluatedJavascript
        assertTrue(call, call.startsWith("window.SOTV_ANSWER_INPUT&&"))
        val payload = JSONObject(call.substringAfter("SOTV_ANSWER_INPUT(").removeSuffix(")"))
        assertEquals(input.intent.getStringExtra("requestId"), payload.getString("requestId"))
        assertEquals("5", payload.getString("text"))
        assertFalse(AnswerInput.active)
    }

    @Test
    fun cancellingReportsACancel() {
        val (web, input) = typeAnswer()
        press(input, "取消")
        // Cancelling sends cancelled true and no text.
        val payload = JSONObject(shadowOf(web).lastEvaluatedJavascript.substringAfter("SOTV_ANSWER_INPUT(").removeSuffix(")"))
        assertTrue(payload.getBoolean("cancelled"))
        assertFalse(payload.has("text"))
    }

    @Test
    fun lockPageClosesOnUnlock() {
        assertTrue(DeviceRuntime.learning.status().getBoolean("locked"))
        val gate = Robolectric.buildActivity(GateActivity::class.java).setup().get()
        // The lock page stays open while locked, and it finishes within two seconds of looper time
        // after a remote unlock.
        looper.idleFor(Duration.ofSeconds(2))
        assertFalse(gate.isFinishing)
        DeviceRuntime.learning.remote("unlock", 30, "test")
        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(gate.isFinishing)
    }

    @Test
    fun finishedVideoLessonGrantsTime() {
        // Uses video content with a one-minute lesson: the lesson screen is still open after 30
        // seconds and has finished by 61, which unlocks the TV.
        DeviceRuntime.learning.saveConfig(JSONObject().put("learningContent", "video").put("videoMinutes", 1)
            .put("educationalVideos", JSONArray().put("http://127.0.0.1:9/lesson.mp4")))
        DeviceRuntime.store.set("onboarded", "1")
        val (activity, web) = mainPage()
        assertEquals("video", DeviceRuntime.learning.status().getString("content"))
        bridge(web).watchLesson()
        looper.idle()
        val lesson = Robolectric.buildActivity(VideoLessonActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        looper.idleFor(Duration.ofSeconds(30))
        assertFalse(lesson.isFinishing)
        looper.idleFor(Duration.ofSeconds(31))
        assertTrue(lesson.isFinishing)
        assertEquals("unlocked", DeviceRuntime.learning.status().getString("state"))
    }
}
