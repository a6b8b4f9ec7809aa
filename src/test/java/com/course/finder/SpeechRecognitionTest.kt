/*
 * Drives speech recognition from Dart's side through recordInit, recordStart, recordStop and
 * recordRelease, with the microphone fed PCM that sound builds. NativeNui's dialog reads 40 ms
 * frames at a live pace, treats a frame at or above -40 dB as loud, and ends a sentence after 12
 * quiet frames. The spans are chosen to land on whole frames. Tests check the calls and events
 * Dart heard, the toasts, and the manager's recording state.
 */
package com.course.finder

import com.alibaba.idst.nui.Constants
import com.course.finder.alinui.AliNiuRecordManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SpeechRecognitionTest {
  private val keys = mapOf("appKey" to "app-key", "sdkToken" to "token")

  /** 16 kHz 16-bit mono: a square wave for each loud span, silence for each quiet one, in ms. */
  private fun sound(vararg spans: Int): ByteArray {
    // At 16 kHz, 16 bits, that is 32 bytes a millisecond, so 200 ms is 6400 bytes, or 5 frames of
    // 1280.
    val pcm = ByteArray(spans.sum() * 32)
    var at = 0
    spans.forEachIndexed { index, ms ->
      if (index % 2 == 0) for (i in 0 until ms * 16) pcm[at + 2 * i + 1] = if (i / 20 % 2 == 0) 0x30 else -0x30
      at += ms * 32
    }
    return pcm
  }

  @Test
  fun recordInitNeedsAppKeyAndToken() {
    val dart = Dart()
    assertEquals("success true", dart.call("recordInit", keys))
    assertEquals("success false", dart.call("recordInit", mapOf("appKey" to "app-key", "sdkToken" to "")))
    assertTrue(ShadowToast.showedToast("初始化参数不能为空"))
  }

  @Test
  fun recordStartWithoutPermissionOnlyToasts() {
    val dart = Dart()
    dart.call("recordInit", keys)
    assertEquals("success false", dart.call("recordStart"))
    assertTrue(ShadowToast.showedToast("未获得录音权限，无法正常运行。请通过设置界面重新开启权限。"))
    assertFalse(dart.waitFor(300) { dart.heard.isNotEmpty() })
  }

  @Test
  fun aSessionTurnsEachRunOfSoundIntoASentence() {
    val dart = Dart()
    // Trace: 5 quiet frames, then 15 loud frames make "声音0.6秒". Twenty quiet frames end that
    // sentence after 12. Then 10 loud frames make "声音0.4秒", and the final silence ends it.
    dart.microphone(sound(0, 200, 600, 800, 400, 800))
    dart.call("recordInit", keys)
    dart.call("recordStart")
    // The dialog sleeps 40 ms a frame, so the second sentence ends only about 2.5 s in.
    assertTrue(dart.waitFor(10_000) { dart.heard.count { it.startsWith("speechRecognized") } == 2 })
    assertEquals("success null", dart.call("recordStop"))
    assertTrue(dart.waitFor(2_000) { "speechRecogitionComplete" in dart.heard })

    val heard = dart.heard.filterNot { it.startsWith("recordRMSChange") }
    assertEquals("speechRecogitionStart", heard.first())
    assertEquals(listOf("speechRecognized(声音0.6秒)", "speechRecognized(声音0.4秒)"),
      heard.filter { it.startsWith("speechRecognized") })
    assertEquals(2, heard.count { it == "speechRecognitionStart" })
    // A partial result fires whenever the one-decimal length changes; at the 7th loud frame, 0.28
    // s first shows as 0.3.
    assertTrue("speechRecognition(声音0.3秒)" in heard)
    // Levels are in decibels below full scale, -160 for silence, so every value is negative.
    assertTrue(dart.heard.any { it.startsWith("recordRMSChange(-") })
    assertFalse(AliNiuRecordManager.is_recording)
    // The recorder field is read by reflection to check that stopping cleared it.
    assertEquals(null, AliNiuRecordManager.javaClass.getDeclaredField("mAudioRecorder").apply { isAccessible = true }.get(AliNiuRecordManager))
  }

  @Test
  fun recordStopIsIgnoredUnlessInitSucceededAndReleaseEndsTheDialog() {
    val dart = Dart()
    dart.microphone(sound(0, 200))
    dart.call("recordInit", keys)
    dart.call("recordStart")
    assertTrue(dart.waitFor(2_000) { "speechRecogitionStart" in dart.heard })
    // Without sdkToken this init fails; the recordStop that follows is then ignored while the
    // dialog keeps running.
    dart.call("recordInit", mapOf("appKey" to "app-key"))
    dart.call("recordStop")
    assertFalse(dart.waitFor(300) { "speechRecogitionComplete" in dart.heard })
    assertEquals("success null", dart.call("recordRelease"))
    // Releasing joins the dialog, which ends with a transcriber-complete event because no read
    // failed.
    assertTrue(dart.waitFor(2_000) { "speechRecogitionComplete" in dart.heard })
  }

  @Test
  fun aFailingMicrophoneIsAnError() {
    val dart = Dart()
    // Every microphone read now fails. NativeNui answers with EVENT_MIC_ERROR and code 3, which
    // getMsgWithErrorCode words with "start", and it sends no complete event.
    dart.microphone(null)
    dart.call("recordInit", keys)
    dart.call("recordStart")
    assertTrue(dart.waitFor(2_000) { "speechRecognitionError" in dart.heard })
    assertTrue(ShadowToast.showedToast("start：录音设备出错，请检查麦克风（错误码：3）"))
    assertFalse(AliNiuRecordManager.is_recording)
  }

  @Test
  fun anAsrErrorIsReportedToDartWithAToast() {
    val dart = Dart()
    // The callback is called directly, with no session. 240999 is none of the codes 1 to 3, so the
    // toast says 未知错误.
    AliNiuRecordManager.onNuiEventCallback(Constants.NuiEvent.EVENT_ASR_ERROR, 240999, 0, null, null)
    dart.idle()
    assertEquals(listOf("speechRecognitionError"), dart.heard)
    assertTrue(ShadowToast.showedToast("start：未知错误（错误码：240999）"))
  }
}
