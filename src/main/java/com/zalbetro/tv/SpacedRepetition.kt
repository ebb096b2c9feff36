package com.zalbetro.tv

import kotlin.math.max
import kotlin.math.roundToLong
import org.json.JSONObject

/** SM-2 间隔复习：评分 0–5，低于 3 从头再来，否则间隔 1 天、6 天，之后乘以熟练系数 ease。 */
object SpacedRepetition {
    data class State(val repetitions: Int = 0, val intervalDays: Long = 0L, val ease: Double = 2.5)
    data class Step(val repetitions: Int, val intervalDays: Long, val ease: Double, val dueAt: Long)

    private const val DAY_MS = 86_400_000L

    fun next(state: State, quality: Int, now: Long): Step {
        val q = quality.coerceIn(0, 5)
        // 没记住：次数清零、明天再看，熟练系数不变（SM-2 原规则）。
        if (q < 3) return Step(0, 1L, state.ease, now + DAY_MS)
        val repetitions = state.repetitions + 1
        val interval = when (repetitions) {
            1 -> 1L
            2 -> 6L
            else -> max(1L, (state.intervalDays * state.ease).roundToLong())
        }
        val ease = max(1.3, state.ease + 0.1 - (5 - q) * (0.08 + (5 - q) * 0.02))
        return Step(repetitions, interval, ease, now + interval * DAY_MS)
    }

    /** 每个评分（"0"…"5"）对应的下次间隔，如 "1天"、"6天"、"2个月"。 */
    fun previewLabels(state: State): JSONObject = JSONObject().apply {
        for (q in 0..5) put(q.toString(), label(next(state, q, 0L).intervalDays))
    }

    private fun label(days: Long): String = when {
        days < 30 -> "${days}天"
        days < 365 -> "${days / 30}个月"
        else -> "${days / 365}年"
    }
}
