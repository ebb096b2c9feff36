package com.zalbetro.tv

import android.app.Activity

class ParentActivity : Activity() {
    val requiresParentVerification: Boolean get() = true
    fun changePassword() {}
}
