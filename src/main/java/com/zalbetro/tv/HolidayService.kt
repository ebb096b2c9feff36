package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject

object HolidayService {
    fun info(context: Context): JSONObject = JSONObject()
    fun fetch(context: Context, year: Int): JSONObject = JSONObject()
}
