/*
 * Exercises the learning engine that decides whether the TV is locked, unlocked, free, closed,
 * resting or done. Most tests call DeviceRuntime.learning directly, and a few go through the
 * device HTTP routes. Each test seeds questions in DeviceRuntime.store, saves a partial config,
 * then starts rounds and answers them; the helpers read the round id and current question from
 * status, so every answer targets the live question. Time comes from the mutable t that the
 * engine's clock lambda reads, so moving t moves the engine's notion of now without waiting.
 */
package com.zalbetro.tv

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LearningEngineTest {
    /**
     * These are getters, not stored values, so every access reads whatever engine and store
     * DeviceRuntime holds at that moment.
     */
    private val e get() = DeviceRuntime.learning
    private val s get() = DeviceRuntime.store
    /**
     * Test clock in epoch milliseconds; setUp puts it at noon today and tests only move it
     * forward.
     */
    private var t = 0L

    @Before
    fun setUp() {
        // Noon of today's date, so windows such as 11:30 to 12:30 in the time point test contain
        // it.
        t = s.startOfToday() + 12 * HOUR
        // The engine asks this lambda for the current time, so later writes to t take effect at
        // once.
        e.now = { t }
    }

    /**
     * Stores a three-option question whose k is 1, so choice 1 is right and choice 0 is wrong;
     * extra is spliced in before the closing brace and must start with a comma.
     */
    private fun q(id: String, extra: String = "") =
        s.upsertQuestion(JSONObject("{\"id\":\"$id\",\"q\":\"题$id\",\"a\":[\"甲\",\"乙\",\"丙\"],\"k\":1$extra}"))

    /**
     * Only the given keys are sent, and the tests expect earlier settings to persist across calls,
     * as when playMode changes but questionsPerRound stays 2.
     */
    private fun cfg(vararg pairs: Pair<String, Any>) = e.saveConfig(JSONObject(pairs.toMap()))
    private fun state() = e.status().getString("state")
    private fun round() = e.status().getJSONObject("round")

    /**
     * Answers the question now on screen: the round and question ids come from status, a random
     * nonce makes each submission distinct, fill adds the answer fields, and continueFeedback
     * moves past feedback so the next call sees the next question.
     */
    private fun ans(fill: JSONObject.() -> Unit): JSONObject {
        val r = round()
        val body = JSONObject().put("roundId", r.getString("roundId"))
            .put("qid", r.getJSONObject("question").getString("id")).put("nonce", UUID.randomUUID().toString())
        body.fill()
        return e.answer(body).also { e.continueFeedback() }
    }

    /**
     * Starts a round only if none is open, submits the choices in order and returns only the last
     * reply, which carries finished, passed and rewardMinutes when the round ends on it.
     */
    private fun choose(vararg choices: Int): JSONObject {
        if (e.status().isNull("round")) assertTrue(e.start(JSONObject()).getBoolean("ok"))
        return choices.map { c -> ans { put("choice", c) } }.last()
    }

    @Test
    fun passedRoundOverQuizRoutesGrantsTime() {
        q("a"); q("b")
        cfg("questionsPerRound" to 2, "sessionMinutes" to 15)
        // The HTTP routes run the same flow, and the question sent to the device must not reveal
        // k.
        var round = TestHttp.device("POST", "/api/quiz/start", "{}").json.getJSONObject("round")
        assertFalse(round.getJSONObject("question").has("k"))
        var reply = JSONObject()
        repeat(2) {
            val body = JSONObject().put("roundId", round.getString("roundId"))
                .put("qid", round.getJSONObject("question").getString("id")).put("choice", 1).put("nonce", "n$it")
            reply = TestHttp.device("POST", "/api/quiz/answer", body.toString()).json
            assertTrue(reply.getBoolean("correct"))
            // Continue returns no round once the last answer ended it, so the previous round is
            // kept rather than null.
            round = TestHttp.device("POST", "/api/quiz/continue", "{}").json.optJSONObject("round") ?: round
        }
        assertTrue(reply.getBoolean("finished") && reply.getBoolean("passed"))
        // A passed round earns sessionMinutes, here 15.
        assertEquals(15.0, reply.getDouble("rewardMinutes"), 0.0)
        val learning = TestHttp.device("GET", "/api/state").json.getJSONObject("learning")
        assertEquals("unlocked", learning.getString("state"))
        assertEquals(15.0, learning.getDouble("earnedMinutes"), 0.0)
        assertTrue(learning.getBoolean("canExit"))
    }

    @Test
    fun failedRoundGrantsNoTime() {
        q("a"); q("b")
        cfg("questionsPerRound" to 2)
        assertEquals("locked", state())
        val reply = choose(0, 1)
        assertTrue(reply.getBoolean("finished"))
        assertFalse(reply.getBoolean("passed"))
        assertEquals(0.0, reply.getDouble("rewardMinutes"), 0.0)
        val status = e.status()
        assertEquals("locked", status.getString("state"))
        assertFalse(status.getBoolean("canExit"))
        assertEquals(0.0, status.getDouble("earnedMinutes"), 0.0)
    }

    @Test
    fun outsideAllowedSlotsTheTvIsClosedOrFreeInControlMode() {
        q("a")
        // Every day's slot string is all zeros, so no time is allowed: the state is closed and a
        // start is refused, while scheduleMode control turns the same schedule into free,
        // uncontrolled time.
        cfg("weekSlots" to JSONArray(List(7) { "0".repeat(48) }), "dailyFreeMinutes" to 30)
        assertEquals("closed", state())
        assertEquals("not_now", e.start(JSONObject()).getString("error"))
        cfg("scheduleMode" to "control")
        val status = e.status()
        assertEquals("free", status.getString("state"))
        assertFalse(status.getBoolean("controlled"))
    }

    @Test
    fun dailyAndRoundsLimitsEndTheDay() {
        q("a")
        cfg("dailyMinutes" to 20, "questionsPerRound" to 1, "sessionMinutes" to 30)
        // One right answer passes the one-question round and earns 30 minutes, but the 20-minute
        // daily cap leaves 20.
        choose(1)
        assertEquals(20.0, e.status().getDouble("minutesLeft"), 0.0)
        // After 25 minutes only 20 count as used, because the cap ends the day at 20.
        t += 25 * MINUTE
        var status = e.status()
        assertEquals("done", status.getString("state"))
        assertEquals(20.0, status.getDouble("usedMinutes"), 0.0)
        assertEquals(20.0, s.todayStats().getDouble("usedMinutes"), 0.0)

        // With the cap off, the ten minutes left of the 30-minute reward unlock the TV again; once
        // those are spent the day is done, and roundsPerDay 1 refuses a second round.
        cfg("dailyLimitEnabled" to false, "roundsPerDay" to 1)
        assertEquals("unlocked", state())
        t += 10 * MINUTE
        status = e.status()
        assertEquals("done", status.getString("state"))
        assertEquals(1, status.getInt("roundsLimit"))
        assertEquals("not_now", e.start(JSONObject()).getString("error"))
    }

    @Test
    fun parentCreditsAndUnlocksRemotely() {
        // A credit adds straight to minutesLeft, with no round played.
        assertEquals(15.0, e.remote("credit", 15, "panel").getDouble("minutesLeft"), 0.0)
        val parent = TestHttp.parent()
        val reply = TestHttp.call("POST", "/api/remote", "{\"action\":\"unlock\",\"minutes\":30}", parent)
        val learning = reply.json.getJSONObject("learning")
        assertEquals("free", learning.getString("state"))
        // An unlock is free time ending the given minutes after now, 30 minutes past t.
        assertEquals(t + 30 * MINUTE, learning.getLong("freeUntil"))
        t += 31 * MINUTE
        // Free time does not use the credited minutes.
        assertEquals(15.0, e.status().getDouble("minutesLeft"), 0.0)
        // A negative credit takes the 15 minutes back, leaving none, so the engine locks.
        assertEquals("locked", e.remote("credit", -15, "panel").getString("state"))
    }

    @Test
    fun subjectiveAnswerGoesPendingIsGradedAndAcknowledged() {
        // A subjective question has no options or key, so a typed answer cannot be judged on the
        // device and becomes a review.
        s.upsertQuestion(JSONObject().put("id", "s1").put("q", "写一句话").put("type", "subjective"))
        cfg("questionsPerRound" to 1, "sessionMinutes" to 12)
        e.start(JSONObject())
        val reply = ans { put("text", "春天来了") }
        assertTrue(reply.getBoolean("pending"))
        val id = reply.getString("reviewId")
        assertEquals("pending", e.status().getJSONObject("review").getString("state"))
        // While it waits for grading, the open round points at the same review id.
        assertEquals(id, round().getJSONObject("pending").getString("reviewId"))

        // A score of 80 through the parent route passes the round, grants its 12 minutes and
        // counts as a correct answer in today's stats.
        val graded = TestHttp.call("POST", "/api/reviews/$id", "{\"score\":80,\"feedback\":\"写得好\"}", TestHttp.parent()).json
        assertEquals("graded", graded.getString("state"))
        assertTrue(round().getBoolean("passed"))
        assertEquals(12.0, e.status().getDouble("earnedMinutes"), 0.0)
        assertEquals(1, s.todayStats().getInt("correct"))

        // Once the device acknowledges the graded review, status no longer carries it.
        val ack = TestHttp.device("POST", "/api/quiz/review", "{\"reviewId\":\"$id\"}").json
        assertTrue(ack.getJSONObject("review").getBoolean("acknowledged"))
        assertTrue(e.status().isNull("review"))
    }

    @Test
    fun aReviewGradedWhileAnotherChildIsActiveCountsInTheirRound() {
        s.upsertQuestion(JSONObject().put("id", "s1").put("q", "写一句话").put("type", "subjective"))
        cfg("questionsPerRound" to 1, "sessionMinutes" to 12)
        e.start(JSONObject())
        val id = ans { put("text", "春天来了") }.getString("reviewId")
        // Grading happens while a newly created child is active; switching back with an empty id
        // returns to the first child, whose round must show the pass and the 12 minutes.
        e.switchChild(s.createChild("乙").getString("id"))
        e.grade(id, 80.0, "写得好", "ai")
        e.switchChild("")
        assertTrue(round().getBoolean("passed"))
        assertEquals(12.0, e.status().getDouble("earnedMinutes"), 0.0)
    }

    @Test
    fun flashcardRatingMovesTheDueDate() {
        q("a")
        // memorizeFirst opens the round as flashcards that show the key before any quiz.
        cfg("memorizeFirst" to true, "spacedRepetitionEnabled" to true, "questionsPerRound" to 1)
        val round = e.start(JSONObject()).getJSONObject("round")
        assertEquals("flashcards", round.getString("mode"))
        assertEquals(1, round.getJSONArray("cards").getJSONObject(0).getInt("k"))
        val id = round.getString("roundId")
        // Two top ratings of one card give intervals of 1 then 6 days, so the due dates lie at
        // least five days apart, with a minute of slack.
        val first = e.rateFlashcard(id, "a", 5).getJSONObject("next")
        val second = e.rateFlashcard(id, "a", 5)
        // A reply is a copy: the engine's later changes don't reach it while LanServer writes it out.
        assertFalse(round.getJSONArray("cards").getJSONObject(0).has("rated"))
        assertEquals(1L, first.getLong("intervalDays"))
        assertEquals(6L, second.getJSONObject("next").getLong("intervalDays"))
        assertTrue(second.getJSONObject("next").getLong("dueAt") - first.getLong("dueAt") >= 5 * DAY - MINUTE)
        // preview maps a rating, here 0, to the interval text that rating would give.
        assertEquals("1天", second.getJSONObject("preview").getString("0"))
        // memorized ends the flashcard phase and turns the same round into a quiz whose question
        // hides k again.
        val quiz = e.memorized(id).getJSONObject("round")
        assertEquals("quiz", quiz.getString("mode"))
        assertFalse(quiz.getJSONObject("question").has("k"))
    }

    @Test
    fun playModesDecideWhenARoundPassesAndWhatItEarns() {
        q("a"); q("b")
        // In streak mode with two questions, the answers 1, 0, 1 break the run after the first
        // right answer, so the round stays open; one more right answer makes two in a row and
        // passes.
        cfg("questionsPerRound" to 2, "playMode" to "streak", "extraEnabled" to false)
        assertFalse(choose(1, 0, 1).getBoolean("finished"))
        assertTrue(ans { put("choice", 1) }.getBoolean("passed"))
        // Count mode needs two right answers in total: after 1, 0 the round stays open, and the
        // next right answer passes.
        cfg("playMode" to "count", "roundsLimitEnabled" to false)
        assertFalse(choose(1, 0).getBoolean("finished"))
        assertTrue(ans { put("choice", 1) }.getBoolean("passed"))
        // Round mode with passRatio 0.5 passes on one right answer of two; with difficulty rewards
        // on it expects 2.0 minutes, and roundsDone reaches 3 after these three passes.
        cfg("playMode" to "round", "passRatio" to 0.5, "difficultyRewardEnabled" to true)
        assertEquals(2.0, choose(1, 0).getDouble("rewardMinutes"), 0.0)
        assertEquals(3, e.status().getInt("roundsDone"))
        // A practice round passes but earns nothing and leaves roundsDone at 3.
        cfg("playMode" to "practice")
        val practice = choose(1, 1)
        assertTrue(practice.getBoolean("passed"))
        assertEquals(0.0, practice.getDouble("rewardMinutes"), 0.0)
        assertEquals(3, e.status().getInt("roundsDone"))
    }

    @Test
    fun reachingTheWrongThresholdAddsExtraQuestions() {
        q("a"); q("b"); q("c")
        // One wrong answer reaches wrongThreshold 1, so extraQuestions adds two and the round's
        // total grows from 2 to 4.
        cfg("questionsPerRound" to 2, "wrongThreshold" to 1, "extraQuestions" to 2)
        e.start(JSONObject())
        ans { put("choice", 0) }
        assertEquals(4, round().getInt("total"))
    }

    @Test
    fun answerKindsAreJudgedOrSentForReview() {
        q("m", ",\"type\":\"multiple\",\"correctIndices\":[0,2]")
        s.upsertQuestion(JSONObject("{\"id\":\"b\",\"q\":\"地球是圆的\",\"type\":\"boolean\",\"k\":0}"))
        s.upsertQuestion(JSONObject("{\"id\":\"t\",\"q\":\"首都\",\"type\":\"text\",\"answers\":[\"北京\"]}"))
        q("v"); q("x")
        // Round order is not fixed, so the answer body is picked by the current question id.
        // Choices 2,0 match indices 0,2 in any order, the text with spaces and a trailing full
        // stop still matches, and the letter b names option 1 of a choice question.
        val bodies = mapOf<String, JSONObject.() -> Unit>(
            "m" to { put("choices", JSONArray(listOf(2, 0))) }, "b" to { put("choice", 0) },
            "t" to { put("text", " 北京。") }, "v" to { put("text", "b") }, "x" to { put("text", "不知道") })
        cfg("questionsPerRound" to 5)
        e.start(JSONObject())
        repeat(5) {
            val qid = round().getJSONObject("question").getString("id")
            val reply = ans(bodies.getValue(qid))
            // Only x, whose text matches nothing, goes to review; it is skipped so the round can
            // go on, and the other four are judged correct at once.
            assertEquals(qid, qid == "x", reply.getBoolean("pending"))
            if (qid == "x") e.skipPending() else assertTrue(qid, reply.getBoolean("correct"))
        }
        assertEquals(4, s.todayStats().getInt("correct"))
    }

    @Test
    fun restLocksAfterContinuousWatching() {
        // One minute of continuous watching brings one minute of rest; each step adds a second so
        // the boundary is clearly passed.
        cfg("restEnabled" to true, "restWatchMinutes" to 1, "restMinutes" to 1)
        e.remote("credit", 10, "panel")
        t += MINUTE + 1000
        val status = e.status()
        assertEquals("resting", status.getString("state"))
        // The rest lasts restMinutes from the moment it starts.
        assertEquals(t + MINUTE, status.getLong("restUntil"))
        t += MINUTE + 1000
        assertEquals("unlocked", state())
        t += MINUTE + 1000
        // Once the rest ends, another minute of watching brings the next rest.
        assertEquals("resting", state())
        // Turning rest off ends the rest at once.
        cfg("restEnabled" to false)
        assertEquals("unlocked", state())
    }

    @Test
    fun timePointsExemptWindowsAndBootMinutesFreeOrCountTime() {
        val all = JSONArray(listOf(0, 1, 2, 3, 4, 5, 6))
        // Builds a daily time point from start (default 11:30) to 12:30, which covers noon, with a
        // one-minute allowance.
        fun item(mode: String, start: String = "11:30") = JSONArray().put(JSONObject().put("name", "网课").put("days", all)
            .put("start", start).put("end", "12:30").put("mode", mode).put("dailyMinutes", 1))
        // Mode free makes the window free time; counted unlocks but spends dailyMinutes, so two
        // minutes later the one-minute allowance is gone and the TV is closed.
        cfg("timePoints" to item("free"))
        assertEquals("free", state())
        cfg("timePoints" to item("counted"))
        assertEquals("unlocked", state())
        t += 2 * MINUTE
        assertEquals("closed", state())
        // An exempt window that crosses midnight covers the next morning.
        cfg("exemptWindows" to item("", "22:00"))
        assertEquals("free", state())
        // With no windows or time points left, bootFreeMinutes alone still gives free time at this
        // moment.
        cfg("exemptWindows" to JSONArray(), "timePoints" to JSONArray(), "bootFreeMinutes" to 5)
        assertEquals("free", state())
    }

    @Test
    fun alternateContentTakesTurnsAndWhitelistIsNormalized() {
        q("a")
        // The whitelist comes back trimmed and deduplicated, with empty, space-containing and
        // single-segment names dropped, which leaves only com.a.b.
        val saved = cfg("learningContent" to "alternate", "educationalVideos" to JSONArray().put("http://127.0.0.1/v.mp4"),
            "questionsPerRound" to 1, "sessionMinutes" to 1, "watchWhitelist" to JSONArray(listOf(" com.a.b ", "", "com.a.b", "bad name", "x")))
        assertEquals(JSONArray().put("com.a.b").toString(), saved.getJSONArray("watchWhitelist").toString())
        // Once a quiz round and its one minute are used up, alternate content turns to video: a
        // quiz start is refused until lessonFinished unlocks the TV and hands the next turn back
        // to the quiz.
        choose(1)
        t += 2 * MINUTE
        assertEquals("video", e.status().getString("content"))
        assertEquals("video_needed", e.start(JSONObject()).getString("error"))
        assertEquals("unlocked", e.lessonFinished().getString("state"))
        assertEquals("quiz", e.status().getString("content"))
    }

    private companion object {
        /**
         * Millisecond units for the test clock.
         */
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
