package com.zalbetro.tv

import android.content.Context
import android.graphics.Color
import android.widget.Button
import android.widget.EditText

object TvUi {
    fun systemNight(context: Context): Boolean = false
    fun background(context: Context): Int = Color.BLACK
    fun foreground(context: Context): Int = Color.WHITE
    fun muted(context: Context): Int = Color.GRAY
    fun field(edit: EditText) {}
    fun button(context: Context, label: String, primary: Boolean, run: () -> Unit): Button =
        Button(context).apply { text = label; setOnClickListener { run() } }
}
