package com.zalbetro.tv

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class LocalStore(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) :
    SQLiteOpenHelper(context, name, factory, version) {

    fun logEvent(type: String, payload: JSONObject) {
        writableDatabase.execSQL(
            "INSERT INTO events(type,payload,ts,child) VALUES(?,?,?,?)",
            arrayOf(type, payload.toString(), System.currentTimeMillis(), activeChild())
        )
    }

    fun recentEvents(limit: Int = 50): JSONArray {
        val out = JSONArray()
        // The limit is clamped before going into the SQL, so 0 becomes 1 and 1000 becomes 500.
        readableDatabase.rawQuery(
            "SELECT type,payload,ts FROM events WHERE type!='usage' AND child=? ORDER BY id DESC LIMIT ${limit.coerceIn(1, 500)}",
            arrayOf(activeChild())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // Unlike stats, a payload that isn't valid JSON throws here.
                out.put(JSONObject().put("type", cursor.getString(0)).put("payload", JSONObject(cursor.getString(1))).put("ts", cursor.getLong(2)))
            }
        }
        return out
    }

    fun stats(start: Long, end: Long): JSONObject {
        var used = 0L; var answered = 0; var correct = 0; var rounds = 0
        readableDatabase.rawQuery(
            "SELECT type,payload FROM events WHERE ts>=? AND ts<? AND child=?",
            arrayOf(start.toString(), end.toString(), activeChild())
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A payload that isn't valid JSON is read as empty, so an answer still counts but
                // never as correct.
                val p = try { JSONObject(cursor.getString(1)) } catch (e: Exception) { JSONObject() }
                when (cursor.getString(0)) {
                    "answer", "flashcard" -> { answered++; if (p.optBoolean("correct")) correct++ }
                    // Native quizzes are already counted through their individual answers
                    "quiz" -> if (!p.optBoolean("native")) {
                        answered += p.optInt("total")
                        correct += p.optInt("correct")
                    }
                    "usage" -> used += p.optLong("milliseconds")
                    "quiz_pass" -> rounds++
                }
            }
        }
        // Usage is stored in milliseconds, so 90_000 ms gives 1.5 minutes. Accuracy uses integer
        // division, so 2 correct of 3 gives 66, and no answers gives 0.
        val minutes = used / 60_000.0
        return JSONObject()
            .put("usedMinutes", minutes)
            .put("watch", minutes)
            .put("answered", answered)
            .put("correct", correct)
            .put("rounds", rounds)
            .put("accuracy", if (answered > 0) correct * 100 / answered else 0)
    }

    /**
     * With no upper bound, events stamped later than today are counted too.
     */
    fun todayStats(): JSONObject = stats(startOfToday(), Long.MAX_VALUE)

    fun roundsDoneToday(): Int {
        // This counts the same rows as the rounds value in todayStats.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM events WHERE type='quiz_pass' AND ts>=? AND child=?", arrayOf(startOfToday().toString(), activeChild())).use { cursor ->
            if (cursor.moveToFirst()) return cursor.getInt(0)
        }
        return 0
    }

    fun historyDays(days: Int = 7): JSONArray {
        val out = JSONArray()
        for (index in 0 until days.coerceIn(1, 90)) {
            val calendar = DeviceClock.calendar(this)
            calendar.timeInMillis = startOfToday()
            calendar.add(Calendar.DAY_OF_YEAR, -index)
            val start = calendar.timeInMillis
            val label = when (index) { 0 -> "今天"; 1 -> "昨天"; else -> "${calendar.get(Calendar.MONTH) + 1}/${calendar.get(Calendar.DAY_OF_MONTH)}" }
            // The end is the next day's start. Adding a calendar day keeps days with clock changes
            // whole.
            calendar.add(Calendar.DAY_OF_YEAR, 1)
            out.put(stats(start, calendar.timeInMillis).put("label", label))
        }
        return out
    }

    fun startOfToday(): Long {
        val calendar = DeviceClock.calendar(this)
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.timeInMillis
    }
}
