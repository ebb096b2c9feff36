package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context, name: String, version: Int) : SQLiteOpenHelper(context, name, null, version) {
  private val configCache = ConcurrentHashMap<String, String>()
  private fun fullWeek(): JSONArray {
    val array = JSONArray()
    for (day in 0 until 7) array.put("1".repeat(48))
    return array
  }
  private fun normalizeWeek(raw: JSONArray?): JSONArray? {
    if (raw == null || raw.length() != 7) return null
    val array = JSONArray()
    for (day in 0 until 7) {
      val row = raw.optString(day)
      // One bad row rejects the whole week rather than part of it.
      if (row.length != 48 || row.any { it != '0' && it != '1' }) return null
      array.put(row)
    }
    return array
  }
  private fun normalizeWindows(raw: JSONArray?, timePoint: Boolean, title: String): JSONArray {
    val array = JSONArray()
    if (raw == null) return array
    if (raw.length() > 50) throw IllegalArgumentException("$title" + "最多 50 条")
    // matches() needs the whole string to fit, so "24:00" and "7:30" fail.
    val hhmm = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
    for (i in 0 until raw.length()) {
      val item = raw.optJSONObject(i) ?: throw IllegalArgumentException("$title" + "格式不正确")
      val name = item.optString("name").trim()
      if (name.isEmpty() || name.length > 20) throw IllegalArgumentException("$title" + "名称需要 1–20 个字")
      val start = item.optString("start")
      val end = item.optString("end")
      if (!hhmm.matches(start) || !hhmm.matches(end)) throw IllegalArgumentException("$title" + "需要有效的开始和结束时间（精确到分钟）")
      // Only equal times are rejected. An end earlier than the start passes.
      if (start == end) throw IllegalArgumentException("$title" + "的开始与结束时间不能相同")
      val days = JSONArray()
      val seenDays = mutableSetOf<Int>()
      val rawDays = item.optJSONArray("days") ?: JSONArray()
      for (j in 0 until rawDays.length()) {
        // Non-numeric entries become -1 and are rejected. Repeated days are dropped, keeping first
        // order.
        val day = rawDays.optInt(j, -1)
        if (day < 0 || day >= 7) throw IllegalArgumentException("$title" + "的星期设置不正确")
        if (seenDays.add(day)) days.put(day)
      }
      // A missing or empty days list is rejected.
      if (days.length() <= 0) throw IllegalArgumentException("请为$title" + "选择星期")
      // A trimmed id of 1 to 64 characters is kept. Otherwise a new prefixed UUID is generated, so
      // an item saved without an id gets a different one each save.
      val value = JSONObject()
        .put("id", item.optString("id").trim().takeIf { it.isNotEmpty() && it.length <= 64 } ?: ((if (timePoint) "tp_" else "ex_") + UUID.randomUUID().toString()))
        .put("name", name)
        .put("days", days)
        .put("start", start)
        .put("end", end)
      if (timePoint) {
        // A missing mode counts as "free". dailyMinutes is stored only for "counted".
        val mode = item.optString("mode", "free")
        if (mode !in listOf("free", "counted")) throw IllegalArgumentException("$title" + "的用途需要为自由使用或计入限额")
        value.put("mode", mode)
        if (mode == "counted") {
          val minutes = item.optInt("dailyMinutes", 0)
          if (minutes !in 1..480) throw IllegalArgumentException("计入限额的$title" + "需要 1–480 分钟")
          value.put("dailyMinutes", minutes)
        }
      }
      array.put(value)
    }
    return array
  }

  fun saveConfig(input: JSONObject): JSONObject {
    // Absent keys keep their stored values. Nothing is written until the end, so any rejected
    // field leaves the stored config unchanged.
    val current = config()
    val ranges = mapOf(
      "dailyMinutes" to 1..480,
      "dailyFreeMinutes" to 0..120,
      "sessionMinutes" to 1..120,
      "questionsPerRound" to 1..100,
      "roundsPerDay" to 1..100,
      "wrongThreshold" to 1..100,
      "extraQuestions" to 1..100,
      "bootFreeMinutes" to 0..120,
      "restWatchMinutes" to 1..480,
      "restMinutes" to 1..120,
      "wrongReviewSeconds" to 0..300,
      "fontScale" to 75..200,
      "videoMinutes" to 1..30
    )
    for ((key, range) in ranges) {
      if (!input.has(key)) continue
      val number = input.getDouble(key)
      val whole = number.toInt()
      // A fractional value such as 30.5 is rejected because it differs from its Int truncation,
      // while 30.0 is stored as 30. NaN fails that comparison too, and huge values saturate toInt
      // and fall outside the range.
      if (abs(number) > Double.MAX_VALUE || number != whole.toDouble() || whole !in range) {
        throw IllegalArgumentException("$key 超出范围")
      }
      current.put(key, whole)
    }
    // The incoming allDay takes precedence, so the times are judged against the new setting. When
    // allDay is on, an invalid time is ignored and the old value is kept.
    val allDay = if (input.has("allDay")) input.getBoolean("allDay") else current.optBoolean("allDay")
    for (key in listOf("windowStart", "windowEnd")) if (input.has(key)) {
      val valid = Regex("([01][0-9]|2[0-3]):[0-5][0-9]").matches(input.optString(key))
      if (!allDay && !valid) throw IllegalArgumentException("请输入有效的开始和结束时间")
      if (valid) current.put(key, input.getString(key))
    }
    if (input.has("timezone")) {
      val zone = input.optString("timezone").trim()
      if (zone !in DeviceClock.ZONES) throw IllegalArgumentException("不支持的时区")
      current.put("timezone", zone)
    }
    if (input.has("passRatio")) {
      val ratio = input.getDouble("passRatio")
      // The negated comparison also rejects NaN and infinities. The accepted range is above 0 up
      // to 1.
      if (!(abs(ratio) <= Double.MAX_VALUE) || ratio <= 0.0 || ratio > 1.0) {
        throw IllegalArgumentException("答对比例需要大于 0 且不超过 100%")
      }
      current.put("passRatio", ratio)
    }

    if (input.has("learningContent")) {
      val value = input.getString("learningContent")
      if (value !in listOf("quiz", "video", "alternate")) throw IllegalArgumentException("未知学习内容模式")
      current.put("learningContent", value)
    }
    if (input.has("educationalVideos")) {
      val videos = input.getJSONArray("educationalVideos")
      if (videos.length() > 50) throw IllegalArgumentException("最多 50 个公益视频")
      for (i in 0 until videos.length()) {
        val url = videos.getString(i)
        if (url.length > 2048 || (!url.startsWith("https://") && !url.startsWith("http://"))) {
          throw IllegalArgumentException("请使用 HTTP/HTTPS 视频直链")
        }
      }
      current.put("educationalVideos", videos)
    }
    if (input.has("watchWhitelist")) {
      val videos = input.optJSONArray("watchWhitelist") ?: throw IllegalArgumentException("白名单格式不正确")
      val normalized = JSONArray()
      val valid = WatchWhitelist.normalize((0 until videos.length()).map(videos::optString))
      valid.forEach { normalized.put(it) }
      current.put("watchWhitelist", normalized)
    }
    // This runs after learningContent and educationalVideos are applied, so switching to video or
    // alternate needs videos in this request or already stored.
    if (current.optString("learningContent", "quiz") != "quiz" && current.getJSONArray("educationalVideos").length() <= 0) {
      throw IllegalArgumentException("视频学习模式需要添加视频地址")
    }
    if (input.has("playMode")) {
      val value = input.getString("playMode")
      if (value !in listOf("round", "streak", "practice", "count")) {
        throw IllegalArgumentException("未知玩法")
      }
      current.put("playMode", value)
    }
    if (input.has("spacedScope")) {
      val value = input.optString("spacedScope")
      if (value !in listOf("all", "wrong_only")) throw IllegalArgumentException("未知复习范围")
      current.put("spacedScope", value)
    }
    for (key in listOf("supervisionEnabled", "memorizeFirst", "extraEnabled", "coverageFirst", "newFirst", "difficultyRewardEnabled", "allDay", "spacedRepetitionEnabled", "blockSettingsDuringControl", "shuffleOptions", "showCountdown", "dailyLimitEnabled", "roundsLimitEnabled", "restEnabled", "childSelectLevel", "trafficAssistEnabled", "backgroundAnchorEnabled", "forceFullscreenGate", "wrongFirst", "allowQuizUnlock")) {
      if (input.has(key)) current.put(key, input.getBoolean(key))
    }
    for (key in listOf("praisePhrases", "encouragePhrases")) {
      if (!input.has(key)) continue
      val source = input.getJSONArray(key)
      val phrases = JSONArray()
      for (i in 0 until source.length()) {
        // Blank phrases are dropped before the 40-character and 30-phrase limits are checked. An
        // all-blank list falls back to the defaults.
        source.optString(i).trim().takeIf(String::isNotEmpty)?.let {
          if (it.length > 40) throw IllegalArgumentException("每句鼓励语不超过 40 个字")
          phrases.put(it)
        }
      }
      if (phrases.length() > 30) throw IllegalArgumentException("鼓励语最多 30 句")
      if (phrases.length() == 0) {
        (if (key == "praisePhrases") DEFAULT_PRAISE else DEFAULT_ENCOURAGE).forEach(phrases::put)
      }
      current.put(key, phrases)
    }

    if (input.has("scheduleMode")) {
      val value = input.getString("scheduleMode")
      if (value !in listOf("allow", "control")) throw IllegalArgumentException("未知的时段用途")
      current.put("scheduleMode", value)
    }
    for (key in listOf("quizSubjects", "quizLevels", "quizBanks")) {
      if (!input.has(key)) continue
      val source = input.optJSONArray(key) ?: JSONArray()
      val seen = JSONArray()
      // Only the first 50 entries are read and the rest are dropped silently. Blank, overlong and
      // repeated values are skipped, keeping first-seen order. Bank names may be 64 characters,
      // others 32.
      for (i in 0 until minOf(source.length(), 50)) {
        val value = source.optString(i).trim().takeIf {
          it.isNotEmpty() && it.length <= if (key.endsWith("Banks")) 64 else 32
        }
        if (value != null && (0 until seen.length()).none { seen.optString(it) == value }) {
          seen.put(value)
        }
      }
      current.put(key, seen)
    }
    if (input.has("weekSlots")) {
      val week = normalizeWeek(input.optJSONArray("weekSlots"))
        ?: throw IllegalArgumentException("可用时段格式不正确")
      current.put("weekSlots", week)
    }
    if (input.has("timePoints")) current.put("timePoints", normalizeWindows(input.optJSONArray("timePoints"), true, "网课时段"))
    if (input.has("exemptWindows")) current.put("exemptWindows", normalizeWindows(input.optJSONArray("exemptWindows"), false, "大人豁免时段"))
    if (input.has("holidayMode")) {
      val value = input.getString("holidayMode")
      if (value !in listOf("sunday", "normal")) throw IllegalArgumentException("未知的节假日规则")
      current.put("holidayMode", value)
    }
    if (input.has("theme")) {
      val value = input.getString("theme")
      if (value !in listOf("dark", "light", "system")) throw IllegalArgumentException("外观需要为深色、浅色或跟随系统")
      current.put("theme", value)
    }
    if (input.has("autoNextSeconds")) {
      val seconds = input.getInt("autoNextSeconds")
      if (seconds !in 0..30) throw IllegalArgumentException("自动下一题需要为 0–30 秒，0 表示手动")
      current.put("autoNextSeconds", seconds)
    }
    if (input.has("difficultyRewards")) {
      val rewards = input.getJSONObject("difficultyRewards")
      // All five levels "1" to "5" must be present. Any other keys are stored unchecked.
      for (level in 1..5) {
        val reward = rewards.getDouble(level.toString())
        if (abs(reward) > Double.MAX_VALUE || reward !in 0.1..120.0) throw IllegalArgumentException("每题奖励需要为 0.1–120 分钟")
      }
      current.put("difficultyRewards", rewards)
    }
    // This increments on every successful save, so a config without a version is saved as 2.
    current.put("version", current.optInt("version", 1) + 1)
    val serialized = current.toString()
    set("config", serialized)
    // The cache is refreshed so later reads for the active child see this save. The caller gets a
    // fresh parse, not the object being edited.
    configCache[activeChild()] = serialized
    return JSONObject(serialized)
  }

}
