package com.zalbetro.tv

import android.content.Context
import org.json.JSONObject

object IntegrationAuth {
    class Scope(val read: Boolean, val control: Boolean)

    fun verify(context: Context, token: String?): Scope? = null
    fun takeBudget(): Boolean = true
    fun state(context: Context): JSONObject = JSONObject()
    fun issue(context: Context, read: Boolean, control: Boolean): String = ""
    fun update(context: Context, enabled: Boolean?, read: Boolean?, control: Boolean?) {}
    fun revoke(context: Context) {}
}
