package com.zalbetro.tv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import org.json.JSONObject

/** 自启与保活：开机广播拉起管控服务，定时任务在服务被回收后重启它。 */
object Watchdog {
    private const val PREFS = "watchdog"
    private const val JOB_ID = 4701
    private const val PERIOD_MS = 15 * 60_000L

    /** 开机（或应用更新）后：进程启动时 Application 已建好运行时，这里拉起 GateService。 */
    class BootReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            Diag.info("Watchdog", "${intent.action}: starting gate")
            note(context, "lastBoot")
            GateService.start(context)
        }
    }

    /** 周期任务：GateService 不在运行时重启它。 */
    class RestartJob : JobService() {
        override fun onStartJob(params: JobParameters?): Boolean {
            if (!GateService.running) {
                Diag.warn("Watchdog", "gate service not running, restarting")
                note(this, "lastRestart")
                GateService.start(this)
            }
            return false
        }

        override fun onStopJob(params: JobParameters?): Boolean = false
    }

    fun noteStart(context: Context) = note(context, "lastStart")

    private fun note(context: Context, key: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(key, System.currentTimeMillis()).apply()
    }

    /** 安排周期任务（已安排则不动）。 */
    fun schedule(context: Context) {
        try {
            val jobs = context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
            if (jobs.allPendingJobs.any { it.id == JOB_ID }) return
            jobs.schedule(JobInfo.Builder(JOB_ID, ComponentName(context, RestartJob::class.java))
                .setPeriodic(PERIOD_MS)
                .setPersisted(true)
                .build())
        } catch (e: Exception) {
            Diag.warn("Watchdog", "schedule failed: ${e.message}")
        }
    }

    fun report(context: Context): JSONObject {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val receiver = try {
            context.packageManager.queryBroadcastReceivers(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName), 0)
                .any { it.activityInfo?.name == BootReceiver::class.java.name } &&
                context.packageManager.getComponentEnabledSetting(ComponentName(context, BootReceiver::class.java)) !=
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED
        } catch (_: Exception) { false }
        val job = try {
            (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).allPendingJobs.any { it.id == JOB_ID }
        } catch (_: Exception) { false }
        return JSONObject()
            .put("bootReceiver", receiver)
            .put("job", job)
            .put("serviceRunning", GateService.running)
            .put("lastStart", prefs.getLong("lastStart", 0L))
            .put("lastBoot", prefs.getLong("lastBoot", 0L))
            .put("lastRestart", prefs.getLong("lastRestart", 0L))
    }
}
