/*
 * Downloads one year's statutory holiday data from a URL template, splits it into days off and
 * make-up work days, and keeps each year in private SharedPreferences as a JSON string under
 * year_<year>. fetch parses before it writes, so a bad download leaves that year's stored data as
 * it was. isHoliday formats a calendar day as yyyy-MM-dd and looks for it among the days off of
 * every stored year.
 */
package com.zalbetro.tv

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 法定节假日数据：按年份从公开的节假日数据源（holiday-cn 的 JSON）下载放假日与调休上班日，
 * 存在本机，供学习引擎的节假日规则（holidayMode）判断某天是否放假。
 */
object HolidayService {
    /** 数据源地址模板，{year} 换成年份；文件形如 {"year":2025,"days":[{"name","date":"2025-01-01","isOffDay":true}]}。 */
    const val DEFAULT_SOURCE = "https://cdn.jsdelivr.net/gh/NateScarlet/holiday-cn@master/{year}.json"
    /**
     * Replaceable source template; fetch substitutes the year into it.
     */
    @Volatile internal var source = DEFAULT_SOURCE
    private val DATE = Regex("^\\d{4}-\\d{2}-\\d{2}$")

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences("holidays", Context.MODE_PRIVATE)

    /**
     * Entries that fail to parse are dropped, and the rest are ordered by year.
     */
    private fun years(context: Context): List<JSONObject> =
        prefs(context).all.filterKeys { it.startsWith("year_") }.values
            .mapNotNull { raw -> runCatching { JSONObject(raw as String) }.getOrNull() }
            .sortedBy { it.optInt("year") }

    /** {source, lastSync, years: [{year, offDays:[{date,name}], workDays:[{date,name}], syncedAt, source}]} */
    fun info(context: Context): JSONObject = JSONObject()
        .put("source", source)
        .put("lastSync", prefs(context).getLong("last_sync", 0L))
        .put("years", JSONArray(years(context)))

    fun fetch(context: Context, year: Int): JSONObject {
        // The year is range-checked before the URL is built.
        require(year in 2000..2100) { "年份需要在 2000–2100 之间" }
        val url = source.replace("{year}", year.toString())
        val data = parse(BankMarket.fetchText(url), year).put("source", url)
        val now = System.currentTimeMillis()
        // commit writes synchronously, so info below already sees the new year.
        prefs(context).edit()
            .putString("year_$year", data.put("syncedAt", now).toString())
            .putLong("last_sync", now)
            .commit()
        Diag.info("Holiday", "$year: ${data.getJSONArray("offDays").length()} days off, ${data.getJSONArray("workDays").length()} make-up days")
        return info(context)
    }

    /** 把数据源的一年数据分成放假日与调休上班日。 */
    internal fun parse(text: String, year: Int): JSONObject {
        val days = try {
            JSONObject(text).getJSONArray("days")
        } catch (_: Exception) {
            throw IllegalArgumentException("节假日数据格式不对")
        }
        val off = JSONArray()
        val work = JSONArray()
        for (i in 0 until days.length()) {
            // Entries that are not objects are skipped. A bad date or a missing isOffDay rejects
            // the whole year.
            val day = days.optJSONObject(i) ?: continue
            val date = day.optString("date")
            if (!DATE.matches(date) || !day.has("isOffDay")) throw IllegalArgumentException("节假日数据格式不对：第 ${i + 1} 天")
            val entry = JSONObject().put("date", date).put("name", day.optString("name"))
            if (day.optBoolean("isOffDay")) off.put(entry) else work.put(entry)
        }
        return JSONObject().put("year", year).put("offDays", off).put("workDays", work)
    }

    /** 那一天是否为存下的法定放假日（一年的数据也可能含相邻年份的日子，所以查全部年份）。 */
    fun isHoliday(context: Context, calendar: Calendar): Boolean {
        // Calendar months start at 0, so January becomes "01". The string must match a stored date
        // exactly.
        val date = String.format(Locale.ROOT, "%04d-%02d-%02d",
            calendar[Calendar.YEAR], calendar[Calendar.MONTH] + 1, calendar[Calendar.DAY_OF_MONTH])
        // Only days off are consulted; make-up work days are never checked here.
        return years(context).any { year ->
            val off = year.optJSONArray("offDays") ?: return@any false
            (0 until off.length()).any { off.optJSONObject(it)?.optString("date") == date }
        }
    }
}
