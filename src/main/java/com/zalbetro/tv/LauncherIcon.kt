package com.zalbetro.tv

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager

/** 桌面图标:启动器入口是 activity-alias .LauncherAlias,隐藏即停用该组件。 */
object LauncherIcon {
    private fun alias(context: Context) = ComponentName(context.packageName, "com.zalbetro.tv.LauncherAlias")

    fun hidden(context: Context): Boolean =
        context.packageManager.getComponentEnabledSetting(alias(context)) ==
            PackageManager.COMPONENT_ENABLED_STATE_DISABLED

    fun setHidden(context: Context, hidden: Boolean): Boolean {
        context.packageManager.setComponentEnabledSetting(
            alias(context),
            if (hidden) PackageManager.COMPONENT_ENABLED_STATE_DISABLED else PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            PackageManager.DONT_KILL_APP
        )
        Diag.info("Launcher", "icon hidden=$hidden")
        return hidden(context)
    }
}
