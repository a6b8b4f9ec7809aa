package com.course.finder

import com.alibaba.fastjson.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.util.ReflectionHelpers
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File
import java.util.concurrent.atomic.AtomicLong

/**
 * The start example, kept out of the default test run (see README): launches MainActivity and
 * plays Dart's part, one line of the file named by -Dscript at a time. -Dwav names a 16 kHz 16-bit
 * mono WAV that the microphone gives, and grants RECORD_AUDIO.
 */
@RunWith(RobolectricTestRunner::class)
class DartHost {
  @Test
  fun run() {
    val dart = Dart()
    val app = shadowOf(dart.controller.get().application)
    System.getProperty("wav")?.takeIf { it.isNotEmpty() }?.let { dart.microphone(pcmOf(File(it).readBytes())) }
    val audioBytes = AtomicLong()
    ShadowAudioTrack.addAudioDataListener { _, data, _ -> audioBytes.addAndGet(data.size.toLong()) }
    var heard = 0
    var toasts = 0
    var audioPrinted = 0L
    for (line in File(System.getProperty("script")).readLines().map { it.trim() }) {
      if (line.isEmpty() || line.startsWith("#")) continue
      println("> $line")
      val words = line.split(" ", limit = 2)
      when (words[0]) {
        "pause" -> dart.controller.pause()
        "resume" -> dart.controller.resume()
        "wait" -> dart.waitFor(words[1].toLong()) { false }
        else -> println("  reply: " + dart.call(words[0], words.getOrNull(1)?.let { JSONObject.parseObject(it) }))
      }
      dart.waitFor(200) { false }
      while (heard < dart.heard.size) println("  dart <- " + dart.heard[heard++])
      while (toasts < app.shownToasts.size) println("  toast: " + ReflectionHelpers.getField<String>(shadowOf(app.shownToasts[toasts++]), "text"))
      generateSequence { app.nextStartedService }.forEach { println("  service started: " + it.component?.className) }
      generateSequence { app.nextStoppedService }.forEach { println("  service stopped: " + it.component?.className) }
      if (audioBytes.get() != audioPrinted) {
        audioPrinted = audioBytes.get()
        println("  audio track: $audioPrinted bytes in all")
      }
    }
  }

  /** The samples of a 16 kHz, 16-bit, mono WAV file. */
  private fun pcmOf(wav: ByteArray): ByteArray {
    fun int(at: Int, bytes: Int) = (0 until bytes).sumOf { (wav[at + it].toInt() and 0xff) shl (8 * it) }
    require(int(22, 2) == 1 && int(24, 4) == 16000 && int(34, 2) == 16) { "the WAV must be 16 kHz, 16-bit, mono" }
    var chunk = 12
    while (String(wav, chunk, 4) != "data") chunk += 8 + int(chunk + 4, 4)
    return wav.copyOfRange(chunk + 8, minOf(wav.size, chunk + 8 + int(chunk + 4, 4)))
  }
}
