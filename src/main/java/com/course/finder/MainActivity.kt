/*
 * Hosts the Flutter UI. It adds FinderPlugin to the engine, pre-initializes the analytics SDK and
 * keeps the live activity in a static. When the meeting flag set through FinderPlugin is true, it
 * starts MeetingRecordingService on pause. It stops the service on every resume, so the service
 * runs only while the activity is in the background.
 */
package com.course.finder

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import com.course.finder.meeting.MeetingRecordingService
import com.umeng.commonsdk.UMConfigure
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity : FlutterActivity() {

  companion object {
    /**
     * Holds the current activity instance.
     */
    var mainActivity: Activity? = null
  }

  override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    super.configureFlutterEngine(flutterEngine)
    // Added before the generated registrant, so its onAttachedToEngine sets the shared channel
    // during engine setup.
    flutterEngine.plugins.add(FinderPlugin())
    GeneratedPluginRegistrant.registerWith(flutterEngine)
    // 初始化友盟统计SDK
    UMConfigure.setLogEnabled(true)
    // Pre-initializes only, with logging on and the channel "home".
    UMConfigure.preInit(this, "UMENG_APP_KEY_PLACEHOLDER", "home") //预初始化函数
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Stored for access from other classes until this activity is destroyed.
    mainActivity = this
  }

  override fun onDestroy() {
    super.onDestroy()
    // The identity check keeps a newer instance from being cleared if its onCreate ran before this
    // one's onDestroy.
    if (mainActivity === this) {
      mainActivity = null
    }
  }

  override fun onPause() {
    super.onPause()
    // False unless Dart sent "sendMeetingStatus" with openStatus true.
    if (MeetingRecordingService.JOIN_MEETING) {
      startRecordingService()
    }
  }

  private fun startRecordingService() {
    Log.i("flutter---MainActivity", "startRecordingService")
    val serviceIntent = Intent(this@MainActivity, MeetingRecordingService::class.java)
    // On API 26 and above, a service started this way must call startForeground soon after
    // starting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // 在后台运行服务时，必须使用 startForegroundService
      startForegroundService(serviceIntent)
    } else {
      startService(serviceIntent)
    }
  }

  override fun onResume() {
    super.onResume()
    // Stopped even when the meeting ended while paused; stopping a service that isn't running does
    // nothing.
    stopRecordingService()
  }

  private fun stopRecordingService() {
    Log.i("flutter---MainActivity", "stopRecordingService")
    val serviceIntent = Intent(this@MainActivity, MeetingRecordingService::class.java)
    stopService(serviceIntent)
  }
}
