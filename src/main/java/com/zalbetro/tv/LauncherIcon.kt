package com.zalbetro.tv

import android.content.Context

object LauncherIcon {
    fun hidden(context: Context): Boolean = false
    fun setHidden(context: Context, hidden: Boolean): Boolean = hidden
}
