package com.zalbetro.tv

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import android.widget.Button
import android.widget.EditText

/** 原生页面（输入页、课程视频）的配色与遥控器可用的控件，跟随配置 theme（dark / light / system）。 */
object TvUi {
    fun systemNight(context: Context): Boolean =
        context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    private fun dark(context: Context): Boolean =
        when (runCatching { DeviceRuntime.store.config().optString("theme") }.getOrDefault("dark")) {
            "light" -> false
            "system" -> systemNight(context)
            else -> true
        }

    fun background(context: Context): Int = if (dark(context)) 0xFF101820.toInt() else 0xFFF3F5F8.toInt()
    fun foreground(context: Context): Int = if (dark(context)) 0xFFF2F4F7.toInt() else 0xFF18202A.toInt()
    fun muted(context: Context): Int = if (dark(context)) 0xFF9AA5B1.toInt() else 0xFF5B6673.toInt()
    private fun surface(context: Context): Int = if (dark(context)) 0xFF1E2A36.toInt() else Color.WHITE

    private const val ACCENT = 0xFF2F80ED.toInt()
    private const val FOCUS = 0xFFFFC53D.toInt()

    private fun shape(context: Context, fill: Int, stroke: Int, width: Int) = GradientDrawable().apply {
        val density = context.resources.displayMetrics.density
        cornerRadius = 10 * density
        setColor(fill)
        setStroke((width * density).toInt(), stroke)
    }

    /** 输入框：聚焦时描黄边。 */
    fun field(edit: EditText) {
        val context = edit.context
        edit.textSize = 22f
        edit.setTextColor(foreground(context))
        edit.setHintTextColor(muted(context))
        val pad = (14 * context.resources.displayMetrics.density).toInt()
        edit.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(context, surface(context), FOCUS, 3))
            addState(intArrayOf(), shape(context, surface(context), muted(context), 1))
        }
        edit.setPadding(pad, pad, pad, pad)
    }

    /** 遥控器按钮：聚焦（黄边放大）、按下（加深）与主按钮（强调色）各不相同。 */
    fun button(context: Context, label: String, primary: Boolean, run: () -> Unit): Button =
        Button(context).apply {
            text = label
            textSize = 20f
            isAllCaps = false
            isFocusable = true
            setTextColor(if (primary) Color.WHITE else foreground(context))
            val fill = if (primary) ACCENT else surface(context)
            background = StateListDrawable().apply {
                addState(intArrayOf(android.R.attr.state_pressed), shape(context, if (primary) 0xFF1B5FB8.toInt() else muted(context), FOCUS, 3))
                addState(intArrayOf(android.R.attr.state_focused), shape(context, fill, FOCUS, 4))
                addState(intArrayOf(), shape(context, fill, fill, 1))
            }
            val pad = (12 * context.resources.displayMetrics.density).toInt()
            setPadding(pad * 2, pad, pad * 2, pad)
            onFocusChangeListener = View.OnFocusChangeListener { view, focused ->
                view.animate().scaleX(if (focused) 1.08f else 1f).scaleY(if (focused) 1.08f else 1f).setDuration(120).start()
            }
            setOnClickListener { run() }
        }
}
