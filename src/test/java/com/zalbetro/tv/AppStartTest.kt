package com.zalbetro.tv

import android.database.sqlite.SQLiteDatabase
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsAndLanServerSaysHello() {
        DeviceRuntime.store.upsertQuestion(org.json.JSONObject().put("q", "1+1=?").put("a", org.json.JSONArray(listOf("1", "2"))).put("k", 1))
        val reply = TestHttp.call("GET", "/api/hello")
        assertEquals(200, reply.code)
        assertEquals("ZalbeTro", reply.json.getString("app"))
        assertEquals(1, reply.json.getInt("questions"))
        assertEquals(401, TestHttp.call("GET", "/api/state").code)
        assertEquals(200, TestHttp.device("GET", "/api/state").code)
    }

    @Test
    fun versionOneDatabaseUpgradesWithItsRows() {
        val context = RuntimeEnvironment.getApplication()
        val file = context.getDatabasePath("old.db").apply { parentFile?.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE questions(id TEXT PRIMARY KEY, subject TEXT, level TEXT, difficulty INTEGER, stem TEXT NOT NULL, options TEXT NOT NULL, answer INTEGER NOT NULL, tip TEXT, enabled INTEGER DEFAULT 1, created_at INTEGER)")
            db.execSQL("CREATE TABLE kv(k TEXT PRIMARY KEY, v TEXT)")
            db.execSQL("CREATE TABLE events(id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, payload TEXT, ts INTEGER)")
            db.execSQL("INSERT INTO questions VALUES('q1','数学','一年级',2,'2+2=?','[\"3\",\"4\"]',1,'',1,1)")
            db.execSQL("INSERT INTO kv VALUES('config','{\"dailyMinutes\":25}')")
            db.execSQL("INSERT INTO events(type,payload,ts) VALUES('usage','{\"milliseconds\":60000}',7265000)")
            db.execSQL("INSERT INTO events(type,payload,ts) VALUES('usage','{\"milliseconds\":30000}',7300000)")
            db.version = 1
        }
        val store = LocalStore(context, "old.db")
        val page = store.questionPage(null, null, null, null, null, null, false, false, "newest", 10, 0, false)
        val item = page.getJSONArray("items").getJSONObject(0)
        assertEquals("2+2=?", item.getString("q"))
        assertEquals("默认题库", item.getString("bank"))
        assertEquals("single", item.getString("type"))
        assertEquals(25, store.config().getInt("dailyMinutes"))
        // Usage events were compacted into one row per hour.
        store.readableDatabase.rawQuery("SELECT payload,ts FROM events WHERE type='usage'", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(90_000L, org.json.JSONObject(it.getString(0)).getLong("milliseconds"))
            assertEquals(7_200_000L, it.getLong(1))
            assertEquals(1, it.count)
        }
        assertEquals(10, store.readableDatabase.version)
        store.close()
    }

    @Test
    fun upgradeKeepsAnInlineImageThatCannotBeSaved() {
        val context = RuntimeEnvironment.getApplication()
        val image = "data:image/png;base64,iVBORw0KGgo="
        LocalStore(context, "nine.db").writableDatabase.apply {
            execSQL("INSERT INTO questions(id,stem,options,answer,details) VALUES('q1','?','[]',0,?)", arrayOf("{\"image\":\"$image\"}"))
            version = 9
            close()
        }
        // A file where the media folder should be makes every save fail, as a full disk does.
        val store = LocalStore(context, "nine.db")
        store.mediaDir.writeText("")
        store.readableDatabase.rawQuery("SELECT details FROM questions", null).use {
            assertTrue(it.moveToFirst())
            assertEquals(image, org.json.JSONObject(it.getString(0)).getString("image"))
        }
        store.close()
    }
}
