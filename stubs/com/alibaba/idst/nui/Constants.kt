// Stand-in for Alibaba's NUI SDK (a client of a cloud speech service that can't be had here):
// the enums that the app passes to and gets from NativeNui.
package com.alibaba.idst.nui

object Constants {
  enum class LogLevel {
    LOG_LEVEL_VERBOSE;

    companion object {
      @JvmStatic
      fun toInt(level: LogLevel): Int = level.ordinal
    }
  }

  enum class VadMode { TYPE_P2T }

  enum class ModeType { MODE_STREAM_INPUT_TTS }

  enum class NuiEvent {
    EVENT_TRANSCRIBER_STARTED,
    EVENT_TRANSCRIBER_COMPLETE,
    EVENT_SENTENCE_START,
    EVENT_SENTENCE_END,
    EVENT_ASR_PARTIAL_RESULT,
    EVENT_RESULT_TRANSLATED,
    EVENT_ASR_ERROR,
    EVENT_MIC_ERROR,
  }

  enum class AudioState { STATE_OPEN, STATE_PAUSE, STATE_CLOSE }

  /** Voiceprint events: the stand-in recognises no speaker, so it has none. */
  enum class NuiVprEvent
}
