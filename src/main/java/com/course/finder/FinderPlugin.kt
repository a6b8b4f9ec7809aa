/*
 * Connects the Flutter side to native code. It registers the "flutter_finder" method channel,
 * whose calls onMethodCall dispatches to the meeting flag, AliNiuRecordManager or
 * AliNiuSdkManager. It also registers an event channel whose sink is kept in the companion object,
 * so any native code can push strings to Dart through sendEvent2Flutter. The channel and eventSink
 * are shared statics that stay null until onAttachedToEngine and Dart's first listen. Calls made
 * before then are dropped silently through the safe-call operator.
 */
package com.course.finder

import android.os.Build
import android.util.Log
import com.course.finder.alinui.AliNiuRecordManager
import com.course.finder.alinui.AliNiuSdkManager
import com.course.finder.meeting.MeetingRecordingService
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class FinderPlugin : FlutterPlugin, MethodCallHandler {

  companion object {
    /**
     * Calls into Dart on the stored channel and does nothing if no engine has attached yet. The
     * reply is ignored on success and only logged on error or when Dart has no handler.
     */
    fun invokeFlutterMethod(method: String, argument: String? = null) {
      channel?.invokeMethod(method, argument, object : MethodChannel.Result {
        override fun success(result: Any?) {
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
          Log.i("FinderPlugin", "callFlutterMethod--errorCode:${errorCode};${errorMessage};${errorDetails}")
        }

        override fun notImplemented() {
          Log.i("FinderPlugin", "callFlutterMethod--notImplemented")
        }

      })
    }

    /**
     * Set by whichever plugin instance attached last, and shared by every caller of
     * invokeFlutterMethod.
     */
    private var channel: MethodChannel? = null

    /**
     * Assigned in onListen when Dart subscribes to the event stream; until then sendEvent2Flutter
     * drops the event.
     */
    var eventSink: EventSink? = null

    fun sendEvent2Flutter(event: String) {
      eventSink?.success(event)
    }
  }

  private val EVENT_CHANNEL = "com.nxin.finder/listener"
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_finder")
    channel!!.setMethodCallHandler(this)
    // The event stream uses a different name from the method channel, so Dart must subscribe to
    // this exact string.
    val eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, EVENT_CHANNEL);
    eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
      override fun onListen(arguments: Any?, events: EventSink?) {
        eventSink = events
      }

      override fun onCancel(arguments: Any?) {
      }
    })
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    when (call.method) {
      "getPlatformVersion" -> result.success("Android ${Build.VERSION.RELEASE}")
      "isHarmonyOS" -> result.success(Utils.isHarmonyOS())
      "sendMeetingStatus" -> {
        // A missing or null "openStatus" counts as false. MainActivity.onPause reads this flag to
        // decide whether to start the recording service.
        MeetingRecordingService.JOIN_MEETING = call.argument<Boolean>("openStatus") ?: false
        result.success(null)
      }

      "hideMeeting" -> {
        // Acknowledged with no native work.
        result.success(null)
      }
      //阿里牛智能-ASR
      "recordInit" -> {
        AliNiuRecordManager.init(call)
        // Replies with mInit as read right after init returns, so Dart gets the manager's own init
        // state.
        result.success(AliNiuRecordManager.mInit)
      }

      "recordStart" -> {
        AliNiuRecordManager.startVoice2Text()
        // Replies with is_recording as read right after the start call.
        result.success(AliNiuRecordManager.is_recording)
      }

      "recordStop" -> {
        AliNiuRecordManager.stopVoice2Text()
        result.success(null)
      }

      "recordRelease" -> {
        AliNiuRecordManager.releaseVoice2Text()
        result.success(null)
      }
      //阿里牛智能-TTS
      "synthesisAudioInit" -> {
        AliNiuSdkManager.init(call)
        // Replies with an empty string, not a status, so Dart cannot tell from this whether init
        // worked.
        result.success("")
      }

      "synthesisStart" -> {
        AliNiuSdkManager.startText2Voice(call)
        result.success(null)
      }

      "synthesisStop" -> {
        AliNiuSdkManager.stopStreamInputTts()
        result.success(null)
      }

      "synthesisRelease" -> {
        AliNiuSdkManager.releaseText2Voice()
        result.success(null)
      }

      else -> result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Only the method handler is removed; the static channel and eventSink keep their values.
    channel?.setMethodCallHandler(null)
  }
}
