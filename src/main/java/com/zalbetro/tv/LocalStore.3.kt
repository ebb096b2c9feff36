package com.zalbetro.tv

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class LocalStore(context: Context, name: String, version: Int) :
    SQLiteOpenHelper(context, name, null, version) {

    @Volatile private var cachedChild: String? = null
    private val configCache = ConcurrentHashMap<String, String>()
    private val childLock = Any()

    // ---- kv conveniences ----------------------------------------------------

    private fun rawGet(k: String, default: String = ""): String {
        readableDatabase.rawQuery("SELECT v FROM kv WHERE k=?", arrayOf(k)).use {
            if (it.moveToFirst()) return it.getString(0) ?: default
        }
        return default
    }

    private fun rawSet(k: String, v: String) {
        writableDatabase.insertWithOnConflict(
            "kv", null,
            ContentValues().apply { put("k", k); put("v", v) },
            SQLiteDatabase.CONFLICT_REPLACE
        )
        // Any write to a config key, for any child, empties the whole cache, so the next config()
        // call re-merges defaults with the saved JSON.
        if (k == "config" || k.endsWith(":config")) configCache.clear()
    }

    // 参数隔离入口：业务键经 scoped 按当前孩子隔离；跨孩子共享的键须用 rawGet/rawSet。
    fun get(key: String, default: String = ""): String = rawGet(scoped(key), default)
    fun set(key: String, value: String) = rawSet(scoped(key), value)

    // ---- 多孩子档案 --------------------------------------------------------
    // 档案清单在 children 表；档案级 kv 键用 child:<id>:<key>（见 scoped）。首个档案 id=""。

    fun children(): JSONArray {
        // The list always contains at least the default child.
        ensureDefaultChild()
        val active = activeChild()
        val arr = JSONArray()
        readableDatabase.rawQuery(
            "SELECT id,name,created_at FROM children ORDER BY created_at,id", null
        ).use { c ->
            while (c.moveToNext()) arr.put(
                JSONObject().put("id", c.getString(0)).put("name", c.getString(1))
                    .put("createdAt", c.getLong(2)).put("active", c.getString(0) == active))
        }
        return arr
    }

    private fun ensureDefaultChild() {
        val has = readableDatabase.rawQuery(
            "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf("")
        ).use { it.moveToFirst() }
        if (!has) writableDatabase.insertWithOnConflict(
            "children", null,
            ContentValues().apply {
                // The default child uses id "". CONFLICT_IGNORE keeps a concurrent insert from
                // failing.
                put("id", ""); put("name", "孩子1"); put("created_at", System.currentTimeMillis())
            }, SQLiteDatabase.CONFLICT_IGNORE)
    }

    private fun validName(raw: String, except: String? = null): String {
        val n = raw.trim()
        // Length is checked after trimming. The name must be unique; except lets a rename keep its
        // own name.
        require(n.length in 1..12) { "孩子名字需要 1–12 个字" }
        val owner = readableDatabase.rawQuery(
            "SELECT id FROM children WHERE name=?", arrayOf(n)
        ).use { if (it.moveToFirst()) it.getString(0) else null }
        require(owner == null || owner == except) { "已经有同名的孩子" }
        return n
    }

    fun createChild(raw: String): JSONObject {
        ensureDefaultChild()
        val n = validName(raw)
        val count = readableDatabase.rawQuery("SELECT COUNT(*) FROM children", null)
            .use { if (it.moveToFirst()) it.getInt(0) else 0 }
        // The count includes the default child, so at most 8 profiles exist in total.
        require(count < 8) { "最多只能添加 8 个孩子" }
        // The id is "c" plus the first 8 hex digits of a random UUID, 9 characters in all, so it
        // never equals the default id "".
        val id = "c" + java.util.UUID.randomUUID().toString().replace("-", "").take(8)
        // The new profile starts with a copy of the active child's saved config. It is written
        // under the raw child:<id>:config key because the new id is not active yet.
        val cfg = rawGet(scoped("config"))
        writableDatabase.insertWithOnConflict("children", null, ContentValues().apply {
            put("id", id); put("name", n); put("created_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
        if (cfg.isNotEmpty()) rawSet("child:$id:config", cfg)
        return JSONObject().put("id", id).put("name", n)
    }

    fun renameChild(id: String, raw: String): JSONObject {
        val n = validName(raw, id)
        // If no row was updated, the id does not exist.
        require(writableDatabase.update("children",
            ContentValues().apply { put("name", n) }, "id=?", arrayOf(id)) > 0) { "孩子档案不存在" }
        return JSONObject().put("id", id).put("name", n)
    }

    fun deleteChild(id: String): Boolean {
        require(id != "") { "第一个孩子不能删除，可以改名" }
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("children", "id=?", arrayOf(id))
            // 档案级数据：kv 键 / 事件 / 题目进度 / 统计 +
            // 该孩子的复习内容（payload.child 为该孩子的）——整档抹除
            db.delete("kv", "k LIKE ?", arrayOf("child:$id:%"))
            db.delete("events", "child=?", arrayOf(id))
            db.delete("question_progress", "child=?", arrayOf(id))
            db.delete("question_stats", "child=?", arrayOf(id))
            val contentRows = ArrayList<String>()
            // Reviews have no child column; the owner comes from the payload's "child" field. A
            // payload that fails to parse or has no child counts as "", so it is never removed
            // here. Matching ids are collected first and deleted after the cursor closes.
            db.rawQuery("SELECT id,payload FROM reviews", null).use { c ->
                while (c.moveToNext()) {
                    val rid = c.getString(0) ?: continue
                    val payload = c.getString(1) ?: continue
                    val owner = try { JSONObject(payload).optString("child", "") }
                                catch (t: Exception) { "" }
                    if (owner == id) contentRows.add(rid)
                }
            }
            contentRows.forEach { rid -> db.delete("reviews", "id=?", arrayOf(rid)) }
            // The config cache is keyed by child id.
            configCache.remove(id)
            // Deleting the active child falls back to the default profile, which always exists.
            if (activeChild() == id) switchChild("")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs only after the transaction has ended, not while an outer transaction on this
        // connection is still open.
        if (!db.inTransaction()) pruneMedia()
        return true
    }

    fun switchChild(id: String) {
        // The lock keeps the stored active_child and cachedChild in step across threads.
        synchronized(childLock) {
            ensureDefaultChild()
            readableDatabase.rawQuery(
                "SELECT 1 FROM children WHERE id=? LIMIT 1", arrayOf(id)
            ).use { if (!it.moveToFirst()) throw IllegalArgumentException("孩子档案不存在") }
            // The raw key is shared by all children.
            rawSet("active_child", id)
            cachedChild = id
        }
    }

    // ---- admin token ------------------------------------------------------

    fun adminToken(): String {
        // Goes through scoped get/set, so each child has its own token, created on first use.
        var t = get("admin_token")
        if (t.isEmpty()) { t = UUID.randomUUID().toString(); set("admin_token", t) }
        return t
    }

    // ---- config (return parsed, with defaults) ----------------------------

    fun config(): JSONObject {
        // 缓存键含 active child，切孩子后天然取到该孩子的配置
        val cacheKey = activeChild()
        // Returns a new object each time, so callers can change it without touching the cached
        // string.
        configCache[cacheKey]?.let { return JSONObject(it) }

        val cfg = JSONObject()
            .put("dailyMinutes", 40)
            .put("dailyFreeMinutes", 0)
            .put("sessionMinutes", 10)
            .put("questionsPerRound", 5)
            .put("roundsPerDay", 3)
            .put("passRatio", 0.6)
            .put("windowStart", "18:30")
            .put("windowEnd", "20:00")
            // allDay = 全天可用，不按时间窗限制
            .put("allDay", true)
            // 监督模式开关
            .put("supervisionEnabled", true)
            // 间隔复习（跨会话）开关
            .put("spacedRepetitionEnabled", false)
            // 单次复习模式：true=先背再做
            .put("memorizeFirst", false)
            // 回捞范围：all | wrong_only
            .put("spacedScope", "all")
            // 选题优先覆盖全部题目
            .put("coverageFirst", true)
            // 新题优先：让没做过的题尽早出现
            .put("newFirst", false)
            // 做题模式，默认 round（按轮次）
            .put("playMode", "round")
            // 本轮附加题开关
            .put("extraEnabled", true)
            // 做题时打乱选项顺序
            .put("shuffleOptions", false)
            // 显示倒计时
            .put("showCountdown", true)
            // 答错阈值
            .put("wrongThreshold", 3)
            // 附加题数量
            .put("extraQuestions", 2)
            // 难度奖励默认关闭
            .put("difficultyRewardEnabled", false)
            .put("difficultyRewards", JSONObject()
                .put("1", 1).put("2", 2).put("3", 3).put("4", 4).put("5", 5))
            // 表扬/鼓励短语，默认取内置列表
            .put("praisePhrases", JSONArray(DEFAULT_PRAISE))
            .put("encouragePhrases", JSONArray(DEFAULT_ENCOURAGE))
            // 自动下一题倒计时（秒，0=不自动）
            .put("autoNextSeconds", 0)
            .put("scheduleMode", "allow")   // allow = 时段内可用
            .put("blockSettingsDuringControl", true)
            .put("theme", "dark")           // dark | light | system
            // 节假日模式：sunday | normal
            .put("holidayMode", "sunday")
            // 开机后的免费分钟数
            .put("bootFreeMinutes", 0)
            // 每日限时/轮数限制开关
            .put("dailyLimitEnabled", true)
            .put("roundsLimitEnabled", true)
            // 休息开关与时长（分钟）
            .put("restEnabled", false)
            .put("restWatchMinutes", 40)
            .put("restMinutes", 10)
            .put("wrongReviewSeconds", 0)
            .put("fontScale", 100)
            .put("childSelectLevel", false)
            .put("trafficAssistEnabled", false)
            .put("backgroundAnchorEnabled", true)
            .put("forceFullscreenGate", false)
            .put("watchWhitelist", JSONArray())
            .put("allowQuizUnlock", false)
            .put("learningContent", "quiz")
            .put("educationalVideos", JSONArray())
            .put("videoMinutes", 1)
            .put("quizBanks", JSONArray())
            .put("quizSubjects", JSONArray())
            .put("quizLevels", JSONArray())
            .put("timePoints", JSONArray())
            .put("exemptWindows", JSONArray())
            // 时区，空 = 未设置
            .put("timezone", "")
            .put("version", 1)
        // An unparseable saved config counts as empty, leaving only the defaults. Saved keys
        // override defaults one by one, and unknown keys are kept.
        val saved = try { JSONObject(get("config", "{}")) } catch (e: Exception) { JSONObject() }
        saved.keys().forEach { cfg.put(it, saved[it]) }

        // 只承认 dark/light/system 三套主题；daylight 归为 light，其余一律回到默认 dark。
        cfg.put("theme", when (cfg.optString("theme")) {
            "system" -> "system"
            "light", "daylight" -> "light"
            else -> "dark"
        })

        // 时段校验：非法值回落默认，避免解析崩溃
        val hhmm = Regex("([01][0-9]|2[0-3]):[0-5][0-9]")
        // Requires two-digit hours 00–23, so "9:30" fails and falls back to the default.
        val okS = hhmm.matches(cfg.optString("windowStart"))
        val okE = hhmm.matches(cfg.optString("windowEnd"))
        if (!okS) cfg.put("windowStart", "18:30")
        if (!okE) cfg.put("windowEnd", "20:00")
        // allDay 字段缺失但两端合法且相等 → 本意就是全程可用，自动补
        if (!saved.has("allDay") && okS && okE &&
            saved.optString("windowStart") == saved.optString("windowEnd")) {
            cfg.put("allDay", true)
        }
        // weekSlots 优先；缺失则从旧 windowStart/windowEnd/allDay 迁移一遍
        cfg.put("weekSlots", normalizeWeek(saved.optJSONArray("weekSlots")) ?: run {
            if (!saved.has("allDay") && !saved.has("windowStart") && !saved.has("windowEnd")) fullWeek()
            else if (!cfg.optBoolean("allDay") &&
                cfg.optString("windowStart") == "18:30" &&
                cfg.optString("windowEnd") == "20:00") {
                cfg.put("allDay", true)
                fullWeek()
            } else weekFromWindow(
                cfg.optBoolean("allDay"),
                cfg.optString("windowStart"),
                cfg.optString("windowEnd")
            )
        })
        if (cfg.optString("holidayMode") !in listOf("sunday", "normal")) cfg.put("holidayMode", "sunday")

        if (cfg.optString("spacedScope") !in listOf("all", "wrong_only")) {
            cfg.put("spacedScope", "all")
        }
        val json = cfg.toString()
        configCache[cacheKey] = json
        return JSONObject(json)
    }

    // ---- weekSlots: 可用时间窗（每天 48×30min 槽）------------------------

    /** "HH:MM" → 距午夜分钟；非法返回 null。 */
    private fun minutesOf(s: String): Int? = try {
        // There is no range check; callers here only pass values already matched against hhmm.
        val p = s.split(":"); p[0].toInt() * 60 + p[1].toInt()
    } catch (e: Exception) { null }

    /** 由 allDay/windowStart/windowEnd 的组合渲染成 7 行×48 槽。 */
    private fun weekFromWindow(allDay: Boolean, start: String, end: String): JSONArray {
        val s = minutesOf(start) ?: 18 * 60 + 30
        val e = minutesOf(end) ?: 20 * 60
        // Slot i starts at minute i*30 and is open only if that start lies inside the window. For
        // 18:30–20:00, s=1110 and e=1200, so slots 37–39 are open. For 22:00–06:00, slots 44–47
        // and 0–11 are open. When s == e, every slot is open.
        val row = CharArray(48) { i ->
            val slotStart = i * 30
            val allowed = when {
                allDay -> true
                s < e -> slotStart in s until e
                else -> slotStart >= s || slotStart < e  // 跨午夜窗口
            }
            if (allowed) '1' else '0'
        }.concatToString()
        // The same row is used for all 7 days.
        return JSONArray().apply { repeat(7) { put(row) } }
    }
}
