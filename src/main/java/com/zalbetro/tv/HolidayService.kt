package com.zalbetro.tv

import android.content.Context
import java.util.Calendar
import org.json.JSONObject

object HolidayService {
    fun info(context: Context): JSONObject = JSONObject()
    fun fetch(context: Context, year: Int): JSONObject = JSONObject()
    fun isHoliday(context: Context, calendar: Calendar): Boolean = false
}
