/*
 * Drives speech synthesis from Dart through synthesisAudioInit, synthesisStart, synthesisStop and
 * synthesisRelease, counting the PCM bytes written to any AudioTrack. NativeNui makes a 200 ms
 * tone for each character. At 16 kHz, 16 bits, that is 3200 samples, or 6400 bytes, a character.
 * AudioPlayer signals the end only after the session is marked finished and its queue has drained.
 */
package com.course.finder

import com.course.finder.alinui.AliNiuSdkManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.atomic.AtomicInteger

@RunWith(RobolectricTestRunner::class)
class SpeechSynthesisTest {
  private val settings = mapOf("appKey" to "app-key", "sdkToken" to "token", "voice" to "zhixiaoxia",
    "volume" to 50, "speed" to 0, "pitch" to 0)

  /** Counts the bytes that reach any AudioTrack. */
  private fun audioTrackBytes() = AtomicInteger().also { bytes ->
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> bytes.addAndGet(data.size) }
  }

  @Test
  fun textsInOneSessionPlayUntilStop() {
    val dart = Dart()
    val bytes = audioTrackBytes()
    dart.call("synthesisAudioInit", settings)
    dart.call("synthesisStart", mapOf("voiceText" to "你好", "once" to false))
    assertEquals("success null", dart.call("synthesisStart", mapOf("voiceText" to "世界!", "once" to false)))
    // "你好" and "世界!" are 2 and 3 code points, so 5 × 6400 bytes in all.
    assertTrue(dart.waitFor(2_000) { bytes.get() == 5 * 6400 })
    // With once false the session stays open, so an empty queue alone ends nothing until
    // synthesisStop.
    assertFalse(dart.waitFor(200) { "event: audioPlayOver" in dart.heard })
    assertEquals("success null", dart.call("synthesisStop"))
    assertTrue(dart.waitFor(2_000) { "event: audioPlayOver" in dart.heard })
    // Both texts give one start and one over, with nothing else sent to Dart.
    assertEquals(listOf("event: audioPlayStart", "event: audioPlayOver"), dart.heard)
    assertFalse(AliNiuSdkManager.is_started)
  }

  @Test
  fun onceEndsTheSessionAfterItsText() {
    val dart = Dart()
    val bytes = audioTrackBytes()
    dart.call("synthesisAudioInit", settings)
    dart.call("synthesisStart", mapOf("voiceText" to "你好", "once" to true))
    assertTrue(dart.waitFor(2_000) { "event: audioPlayOver" in dart.heard })
    // Two characters make 2 × 6400 bytes.
    assertEquals(2 * 6400, bytes.get())
    assertFalse(AliNiuSdkManager.is_started)
  }

  @Test
  fun initNeedsKeysAndReleaseAsksForInitAgain() {
    val dart = Dart()
    // An empty appKey is refused with a toast.
    dart.call("synthesisAudioInit", settings + ("appKey" to ""))
    assertTrue(ShadowToast.showedToast("初始化参数不能为空"))
    dart.call("synthesisAudioInit", settings)
    assertEquals("success null", dart.call("synthesisRelease"))
    dart.call("synthesisStart", mapOf("voiceText" to "你好"))
    // After release, a start asks for init again instead of speaking.
    assertEquals("语音服务尚未初始化", ShadowToast.getTextOfLatestToast())
  }
}
