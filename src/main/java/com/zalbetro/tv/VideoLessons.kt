package com.zalbetro.tv

import android.app.Activity

object VideoLessons {
    fun open(activity: Activity) {}
}
