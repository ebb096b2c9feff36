package com.zalbetro.tv

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.VideoView

/** 课程视频：从配置 educationalVideos 取一个，全屏播放 videoMinutes 分钟，看完告诉引擎。 */
object VideoLessons {
    fun open(activity: Activity) {
        val config = DeviceRuntime.store.config()
        val videos = config.optJSONArray("educationalVideos")
        if (videos == null || videos.length() == 0) {
            Toast.makeText(activity, "家长还没有添加课程视频", Toast.LENGTH_LONG).show(); return
        }
        // 引擎按顺序给出这次的课程（status.videoUrl）。
        val url = DeviceRuntime.learning.status().optString("videoUrl").ifEmpty { videos.optString(0) }
        activity.startActivity(
            Intent(activity, VideoLessonActivity::class.java)
                .putExtra("url", url)
                .putExtra("minutes", config.optInt("videoMinutes", 1).coerceAtLeast(1))
        )
    }
}

/** 全屏播放一节课；在前台看满规定分钟（循环播放）才算完成，中途离开不计。 */
class VideoLessonActivity : Activity() {
    private val main = Handler(Looper.getMainLooper())
    private lateinit var video: VideoView
    private lateinit var label: TextView
    private var watchedSeconds = 0
    private val required get() = intent.getIntExtra("minutes", 1) * 60
    private val tick = object : Runnable {
        override fun run() {
            watchedSeconds++
            val left = required - watchedSeconds
            if (left <= 0) { done(); return }
            label.text = "课程剩余 %d:%02d".format(left / 60, left % 60)
            main.postDelayed(this, 1000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        watchedSeconds = savedInstanceState?.getInt("watched") ?: 0
        video = VideoView(this).apply {
            setVideoURI(Uri.parse(intent.getStringExtra("url").orEmpty()))
            setOnPreparedListener { it.isLooping = true; start() }
            setOnErrorListener { _, what, _ ->
                Toast.makeText(this@VideoLessonActivity, "课程视频无法播放（$what），请让家长检查视频地址", Toast.LENGTH_LONG).show()
                finish(); true
            }
        }
        label = TextView(this).apply { setTextColor(Color.WHITE); textSize = 18f; setShadowLayer(4f, 0f, 0f, Color.BLACK) }
        setContentView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            addView(video, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
            addView(label, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END).apply { setMargins(24, 24, 24, 24) })
        })
    }

    override fun onResume() {
        super.onResume()
        MainActivity.immersive(this)
        video.start()
        main.removeCallbacks(tick)
        main.postDelayed(tick, 1000)
    }

    override fun onPause() {
        main.removeCallbacks(tick)
        video.pause()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("watched", watchedSeconds)
    }

    private fun done() {
        DeviceRuntime.learning.lessonFinished()
        Diag.info("Video", "lesson finished after ${required / 60} min")
        Toast.makeText(this, "课程看完了，可以休息一下啦", Toast.LENGTH_LONG).show()
        GateService.refreshNow()
        finish()
    }

    override fun onDestroy() {
        main.removeCallbacks(tick)
        video.stopPlayback()
        super.onDestroy()
    }
}
