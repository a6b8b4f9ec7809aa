// Stand-in for Alibaba's NUI SDK: what a speech recognition dialog calls back.
package com.alibaba.idst.nui

interface INativeNuiCallback {
  fun onNuiEventCallback(event: Constants.NuiEvent?, resultCode: Int, arg2: Int, kwsResult: KwsResult?, asrResult: AsrResult?)

  /** Fills buffer with up to len bytes of 16-bit mono PCM; answers the count read, or below 0 on failure. */
  fun onNuiNeedAudioData(buffer: ByteArray?, len: Int): Int

  fun onNuiAudioStateChanged(state: Constants.AudioState?)

  fun onNuiAudioRMSChanged(rms: Float)

  fun onNuiVprEventCallback(event: Constants.NuiVprEvent?)
}

/** The service's JSON answer for a recognition event; payload.result holds the text. */
class AsrResult(val allResponse: String)

/** A keyword spotting result: the stand-in spots no keyword, so it is never given. */
class KwsResult
