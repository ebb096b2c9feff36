package com.zalbetro.tv

import android.app.admin.DeviceAdminReceiver
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent

/** 防卸载:设备管理器。激活后系统要求先停用才能卸载;作为设备所有者时直接禁止卸载。 */
class UninstallGuard : DeviceAdminReceiver() {
    override fun onDisableRequested(context: Context, intent: Intent): CharSequence =
        "停用后本应用可以被卸载，学习管控将失效。"

    companion object {
        private fun admin(context: Context) = ComponentName(context, UninstallGuard::class.java)
        private fun dpm(context: Context) =
            context.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

        fun active(context: Context): Boolean = dpm(context).isAdminActive(admin(context))
        fun owner(context: Context): Boolean = dpm(context).isDeviceOwnerApp(context.packageName)

        /** true: 请求激活设备管理器(设备所有者则禁止卸载);false: 解除禁止并移除管理器。 */
        fun setEnabled(context: Context, enabled: Boolean) {
            val dpm = dpm(context)
            val admin = admin(context)
            if (enabled) {
                if (owner(context)) dpm.setUninstallBlocked(admin, context.packageName, true)
                if (!dpm.isAdminActive(admin)) {
                    context.startActivity(Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                        .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin)
                        .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, "激活后，孩子无法直接卸载本应用。")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                }
                Diag.info("Guard", "enable requested, active=${dpm.isAdminActive(admin)} owner=${owner(context)}")
            } else {
                if (owner(context)) {
                    dpm.setUninstallBlocked(admin, context.packageName, false)
                    // 设备所有者不能直接移除管理器,先放弃所有者身份
                    @Suppress("DEPRECATION")
                    dpm.clearDeviceOwnerApp(context.packageName)
                }
                if (dpm.isAdminActive(admin)) dpm.removeActiveAdmin(admin)
                Diag.info("Guard", "removed")
            }
        }
    }
}
