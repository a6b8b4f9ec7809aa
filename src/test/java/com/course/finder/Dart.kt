package com.course.finder

import android.Manifest
import android.media.AudioRecord
import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays Dart's part for the tests and the start example: launches MainActivity under Robolectric,
 * listens on the event channel, answers the calls that native code makes, and sends method calls
 * on flutter_finder.
 */
class Dart {
  val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  private val messenger = controller.get().flutterEngine!!.dartExecutor

  /** What native code sent to Dart, in order: "method" or "method(argument)", and "event: name". */
  val heard = CopyOnWriteArrayList<String>()

  init {
    // The launch's own resume asks to stop the recording service; only later requests count.
    while (shadowOf(controller.get().application).nextStoppedService != null) continue
    messenger.dartHandler = { _, call, result ->
      heard.add(call.method + (call.arguments?.let { "($it)" } ?: ""))
      result.success(null)
    }
    messenger.listen("com.nxin.finder/listener", object : EventChannel.EventSink {
      override fun success(event: Any?) {
        heard.add("event: $event")
      }
    })
  }

  /** Calls a method on flutter_finder and answers its reply, or "none" when it gave none. */
  fun call(method: String, arguments: Map<String, Any?>? = null): String {
    var reply = "none"
    messenger.invokeMethod("flutter_finder", MethodCall(method, arguments), object : MethodChannel.Result {
      override fun success(result: Any?) {
        reply = "success $result"
      }

      override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        reply = "error $errorCode $errorMessage"
      }

      override fun notImplemented() {
        reply = "notImplemented"
      }
    })
    idle()
    return reply
  }

  /** Grants RECORD_AUDIO; the microphone gives pcm, then silence, or fails every read when pcm is null. */
  fun microphone(pcm: ByteArray?) {
    shadowOf(controller.get().application).grantPermissions(Manifest.permission.RECORD_AUDIO)
    var position = 0
    val source = object : ShadowAudioRecord.AudioRecordSource {
      override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
        if (pcm == null) return AudioRecord.ERROR_INVALID_OPERATION
        val count = minOf(size, pcm.size - position)
        System.arraycopy(pcm, position, audioData, offset, count)
        audioData.fill(0, offset + count, offset + size)
        position += count
        return size
      }
    }
    ShadowAudioRecord.setSourceProvider { source }
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Idles the main looper until condition holds or timeoutMs has passed; answers the condition. */
  fun waitFor(timeoutMs: Long, condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
      idle()
      if (condition() || System.currentTimeMillis() >= end) return condition()
      Thread.sleep(10)
    }
  }
}
