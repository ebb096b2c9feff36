package com.zalbetro.tv

import org.json.JSONObject

object SpacedRepetition {
    data class State(val repetitions: Int = 0, val intervalDays: Long = 0L, val ease: Double = 2.5)
    data class Step(val repetitions: Int, val intervalDays: Long, val ease: Double, val dueAt: Long)

    fun next(state: State, quality: Int, now: Long): Step = Step(state.repetitions, state.intervalDays, state.ease, now)
    fun previewLabels(state: State): JSONObject = JSONObject()
}
