package com.zalbetro.tv

import org.json.JSONArray
import org.json.JSONObject

object GradingService {
    fun settings(store: LocalStore, resolve: Boolean = true): JSONObject = JSONObject()
    fun save(store: LocalStore, input: JSONObject): JSONObject = JSONObject()
    fun providers(): JSONArray = JSONArray()
    fun test(store: LocalStore, input: JSONObject): JSONObject = JSONObject()
    fun models(store: LocalStore, input: JSONObject): JSONObject = JSONObject()
    fun enqueue(store: LocalStore, learning: LearningEngine, reviewId: String) {}
    fun generateQuestions(store: LocalStore, input: JSONObject): JSONObject = JSONObject()
}
