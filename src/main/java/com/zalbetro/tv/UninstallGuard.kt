package com.zalbetro.tv

import android.app.admin.DeviceAdminReceiver
import android.content.Context

class UninstallGuard : DeviceAdminReceiver() {
    companion object {
        fun active(context: Context): Boolean = false
        fun owner(context: Context): Boolean = false
        fun setEnabled(context: Context, enabled: Boolean) {}
    }
}
