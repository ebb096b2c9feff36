package com.zalbetro.tv

import android.app.Activity

class MainActivity : Activity() {
    fun showNavigationBlocked(): Boolean = false
}
