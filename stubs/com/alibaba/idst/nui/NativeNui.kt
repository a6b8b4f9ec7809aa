// Stand-in for Alibaba's NUI SDK, a client of a cloud speech service that can't be had here. It
// recognises no words and speaks no voice: it drives the SDK's callbacks from the app's own input,
// on threads of its own. A dialog pulls microphone audio at a live pace and turns each run of loud
// frames into a sentence whose text describes the sound; a synthesis session turns each text into a
// plain tone whose length comes from the text and whose loudness comes from the volume.
package com.alibaba.idst.nui

import com.alibaba.fastjson.JSONObject
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.log10
import kotlin.math.sin
import kotlin.math.sqrt

class NativeNui() {
  companion object {
    /** Codes that this stand-in answers; 0 is success. */
    const val ERROR_PARAMS = 1
    const val ERROR_NOT_STARTED = 2
    const val ERROR_MIC = 3

    private const val FRAME_MS = 40
    private const val LOUD_DB = -40f
    private const val QUIET_FRAMES_ENDING_SENTENCE = 12
  }

  constructor(mode: Constants.ModeType) : this()

  @Volatile private var callback: INativeNuiCallback? = null
  @Volatile private var sampleRate = 16000
  @Volatile private var dialog: Thread? = null
  @Volatile private var tts: TtsSession? = null
  private val ttsWorker = Executors.newSingleThreadExecutor { Thread(it, "nui_tts").apply { isDaemon = true } }

  fun initialize(callback: INativeNuiCallback, parameters: String, level: Constants.LogLevel, saveLog: Boolean): Int {
    val json = parseOrNull(parameters) ?: return ERROR_PARAMS
    if (json.getString("app_key").isNullOrEmpty() || json.getString("token").isNullOrEmpty()) return ERROR_PARAMS
    this.callback = callback
    return 0
  }

  fun setParams(params: String): Int {
    val nlsConfig = parseOrNull(params)?.getJSONObject("nls_config") ?: return ERROR_PARAMS
    sampleRate = nlsConfig.getIntValue("sample_rate").takeIf { it > 0 } ?: sampleRate
    return 0
  }

  fun startDialog(vadMode: Constants.VadMode, dialogParams: String): Int {
    val callback = callback ?: return ERROR_NOT_STARTED
    if (dialog != null) return ERROR_NOT_STARTED
    val thread = Thread({ runDialog(callback) }, "nui_dialog")
    thread.isDaemon = true
    dialog = thread
    thread.start()
    return 0
  }

  fun stopDialog(): Int {
    val thread = dialog ?: return ERROR_NOT_STARTED
    dialog = null
    thread.join()
    return 0
  }

  fun release(): Int {
    stopDialog()
    callback = null
    return 0
  }

  private fun runDialog(callback: INativeNuiCallback) {
    val me = Thread.currentThread()
    val frame = ByteArray(sampleRate * FRAME_MS / 1000 * 2)
    var sentences = 0
    var loudFrames = 0
    var quietFrames = 0
    fun event(event: Constants.NuiEvent, result: String? = null, code: Int = 0) {
      val response = JSONObject()
      if (result != null) response["payload"] = JSONObject(mapOf("result" to result, "index" to sentences))
      callback.onNuiEventCallback(event, code, 0, null, AsrResult(response.toString()))
    }
    fun describe() = String.format("声音%.1f秒", loudFrames * FRAME_MS / 1000f)
    fun endSentence() {
      event(Constants.NuiEvent.EVENT_SENTENCE_END, describe())
      loudFrames = 0
    }

    callback.onNuiAudioStateChanged(Constants.AudioState.STATE_OPEN)
    event(Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED)
    var failed = false
    while (dialog === me) {
      val read = callback.onNuiNeedAudioData(frame, frame.size)
      if (read < 0) {
        event(Constants.NuiEvent.EVENT_MIC_ERROR, code = ERROR_MIC)
        failed = true
        break
      }
      val db = decibels(frame, read)
      callback.onNuiAudioRMSChanged(db)
      if (db >= LOUD_DB) {
        if (loudFrames == 0) {
          sentences++
          event(Constants.NuiEvent.EVENT_SENTENCE_START, "")
        }
        val before = describe()
        loudFrames++
        quietFrames = 0
        if (describe() != before) event(Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT, describe())
      } else if (loudFrames > 0 && ++quietFrames >= QUIET_FRAMES_ENDING_SENTENCE) {
        endSentence()
      }
      Thread.sleep(FRAME_MS.toLong())
    }
    if (!failed) {
      if (loudFrames > 0) endSentence()
      event(Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE)
    }
    if (dialog === me) dialog = null
    callback.onNuiAudioStateChanged(Constants.AudioState.STATE_CLOSE)
  }

  /** The level of 16-bit little-endian samples, in decibels below full scale (-160 for silence). */
  private fun decibels(pcm: ByteArray, length: Int): Float {
    val samples = length / 2
    if (samples == 0) return -160f
    var sum = 0.0
    for (i in 0 until samples) {
      val sample = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
      sum += sample.toDouble() * sample
    }
    val rms = sqrt(sum / samples)
    return if (rms < 1) -160f else (20 * log10(rms / 32768)).toFloat()
  }

  private class TtsSession(val callback: INativeStreamInputTtsCallback, val sampleRate: Int, val volume: Int)

  fun startStreamInputTts(callback: INativeStreamInputTtsCallback, ticket: String, parameters: String, sessionId: String, logLevel: Int, saveLog: Boolean): Int {
    val auth = parseOrNull(ticket) ?: return ERROR_PARAMS
    val params = parseOrNull(parameters) ?: return ERROR_PARAMS
    if (auth.getString("app_key").isNullOrEmpty()) return ERROR_PARAMS
    if (auth.getString("token").isNullOrEmpty() && auth.getString("sts_token").isNullOrEmpty()) return ERROR_PARAMS
    // Only raw samples can be made here: pcm, or wav without its header as the SDK streams it.
    if (params.getString("format") !in listOf(null, "pcm", "wav")) return ERROR_PARAMS
    val session = TtsSession(callback, params.getIntValue("sample_rate").takeIf { it > 0 } ?: 16000,
      params.getInteger("volume") ?: 50)
    tts = session
    ttsWorker.execute { ttsEvent(session, INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED) }
    return 0
  }

  /** Synthesises a 200 ms tone a character, at a loudness of volume out of 100. */
  fun sendStreamInputTts(text: String): Int {
    val session = tts ?: return ERROR_NOT_STARTED
    ttsWorker.execute {
      val samples = text.codePointCount(0, text.length) * session.sampleRate / 5
      val amplitude = 32767.0 * session.volume.coerceIn(0, 100) / 100
      val pcm = ByteArray(samples * 2)
      for (i in 0 until samples) {
        val sample = (amplitude * sin(2 * PI * 440 * i / session.sampleRate)).toInt()
        pcm[2 * i] = sample.toByte()
        pcm[2 * i + 1] = (sample shr 8).toByte()
      }
      session.callback.onStreamInputTtsDataCallback(pcm)
    }
    return 0
  }

  fun stopStreamInputTts(): Int {
    val session = tts ?: return ERROR_NOT_STARTED
    tts = null
    ttsWorker.execute { ttsEvent(session, INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE) }
    return 0
  }

  private fun ttsEvent(session: TtsSession, event: INativeStreamInputTtsCallback.StreamInputTtsEvent) {
    session.callback.onStreamInputTtsEventCallback(event, "", "", 0, "", System.currentTimeMillis().toString(), "{}")
  }

  private fun parseOrNull(json: String): JSONObject? = try {
    JSONObject.parseObject(json)
  } catch (e: RuntimeException) {
    null
  }
}
