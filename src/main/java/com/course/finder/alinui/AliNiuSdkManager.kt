/*
 * Connects Flutter method calls to one streaming-input text-to-speech engine and an AudioPlayer
 * that plays its output. init stores the call's parameters in paramModel, replaces the audio
 * player and starts a fresh handler thread. startText2Voice opens an engine session on demand
 * through startTts, which builds the ticket and parameters from paramModel at that moment, then
 * posts the text to the handler thread. Engine callbacks start playback, feed audio bytes to the
 * player and clear is_started when synthesis ends or fails, so the next text opens a new session.
 * init must run before any speech, and again after releaseText2Voice.
 */
package com.course.finder.alinui

import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeStreamInputTtsCallback
import com.alibaba.idst.nui.NativeNui
import com.course.finder.FinderPlugin
import com.course.finder.MainActivity
import com.course.finder.Utils
import io.flutter.plugin.common.MethodCall

object AliNiuSdkManager {

    val TAG:String = "AliNiuSdk"
    /**
     * Filled by init and read only when startTts builds a session, so new init values apply from
     * the next session on.
     */
    private val paramModel:AliNiuParamModel = AliNiuParamModel()
    /**
     * Null until init and after releaseText2Voice; startText2Voice treats null as not initialized.
     */
    var mAudioPlayer:AudioPlayer? = null


    /**
     * If appKey or sdkToken is null or empty, it shows a toast and changes no state. The optional
     * values default to voice "", volume 100, speed 0 and pitch 0.
     */
    fun init(call: MethodCall) {
        val appKey = call.argument<String>("appKey")
        val sdkToken = call.argument<String>("sdkToken")
        Log.i(TAG,"init--appKey:$appKey;sdkToken set:${!sdkToken.isNullOrEmpty()}")
        if(appKey.isNullOrEmpty() || sdkToken.isNullOrEmpty()){
            Utils.showToast("初始化参数不能为空")
            return
        }
        paramModel.appKey = appKey
        paramModel.sdkToken = sdkToken
        paramModel.voice = call.argument<String>("voice") ?: ""
        paramModel.volume = call.argument<Int>("volume") ?: 100
        paramModel.speed = call.argument<Int>("speed") ?: 0
        paramModel.pitch = call.argument<Int>("pitch") ?: 0

        // The old player is stopped and its track released before the new one replaces it, so no
        // old track keeps playing.
        mAudioPlayer?.stop()
        mAudioPlayer?.releaseAudioTrack()
        mAudioPlayer = AudioPlayer(object : AudioPlayerCallback{
            override fun playStart() {
                MainActivity.mainActivity?.runOnUiThread {
                    FinderPlugin.sendEvent2Flutter("audioPlayStart")
                }
            }

            // Sound levels are ignored.
            override fun playSoundLevel(level: Int) {

            }

            override fun playOver() {
                MainActivity.mainActivity?.runOnUiThread {
                    FinderPlugin.sendEvent2Flutter("audioPlayOver")
                }
            }
        })
        // Each init starts a new HandlerThread and quits the last one; text is sent to the engine
        // from it rather than from the caller's thread.
        mHandler?.looper?.quitSafely()
        val thread = HandlerThread("thread_speech_text")
        thread.start()
        mHandler = Handler(thread.looper)

    }

    /**
     * 开始流式语音合成
     */
    private fun startTts():Int{
        Log.i(TAG, "startTts")
        // The engine is started on the caller's thread, with the ticket and parameters generated
        // from paramModel for this call.
        val ret: Int = ttsInstance.startStreamInputTts(object : INativeStreamInputTtsCallback {
            override fun onStreamInputTtsEventCallback(event: INativeStreamInputTtsCallback.StreamInputTtsEvent?, task_id: String?, session_id: String?, ret_code: Int, error_msg: String?, timestamp: String?, all_response: String?) {
                Log.i(TAG, "onStreamInputTtsEventCallback--event:$event;task_id:$task_id;session_id:$session_id;ret_code:$ret_code;error_msg:$error_msg")
                when (event) {
                    INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_STARTED -> {
                       // 开始合成
                       mAudioPlayer?.play()
                    }

                    INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_SYNTHESIS_COMPLETE -> {
                        // 合成文本转语音完成
                        is_started = false
                        mAudioPlayer?.isFinishSend(true)
                    }

                    INativeStreamInputTtsCallback.StreamInputTtsEvent.STREAM_INPUT_TTS_EVENT_TASK_FAILED -> {
                        // 合成失败
                        is_started = false
                        mAudioPlayer?.isFinishSend(true)
                        // The toast text is built from the callback's ret_code and error_msg and
                        // shown on the UI thread.
                        val msg: String = AliNiuUtils.getMsgWithErrorCode(ret_code, error_msg)
                        MainActivity.mainActivity?.runOnUiThread {
                            Utils.showToast(msg)
                        }
                    }
                    else -> {

                    }
                }
            }

            override fun onStreamInputTtsDataCallback(data: ByteArray?) {
                if (null == data) {
                    return
                }
                // Chunks are passed on only for pcm or wav. With mEncodeType at its default "pcm"
                // and genParameters always asking for pcm, every non-empty chunk reaches the
                // player.
                if (data.isNotEmpty() && (mEncodeType == "pcm" || mEncodeType == "wav")) {
                    mAudioPlayer?.setAudioData(data)
                }
            }
        }, genTicket(), genParameters(), "", Constants.LogLevel.toInt(Constants.LogLevel.LOG_LEVEL_VERBOSE), false)
        // A return of 0 marks the session open; any other code leaves it closed and shows a toast.
        if (ret == 0) {
            is_started = true
        } else {
            is_started = false
            Log.i(TAG, "startTts failed $ret")
            val msg: String = AliNiuUtils.getMsgWithErrorCode(ret, "start")
            MainActivity.mainActivity?.runOnUiThread {
                Utils.showToast(msg)
            }
        }
        return ret
    }

    /**
     * 开始语音播报
     */
    fun startText2Voice(call: MethodCall) {
        // 播放文本
        val voiceText = call.argument<String>("voiceText")
        // When once is true, the session is stopped right after this text is sent, so the
        // following text starts a new session.
        val isOnce = call.argument<Boolean>("once") ?: false
        if (voiceText.isNullOrEmpty()) {
            return
        }
        if (mAudioPlayer == null) {
            Utils.showToast("语音服务尚未初始化")
            return
        }
        // is_started is checked again after startTts because a failed start leaves it false, and
        // then the text is dropped.
        if (!is_started) {
            startTts()
        }
        if (is_started) {
            // Sending happens on the handler thread from init. If init never ran, mHandler is null
            // and nothing is posted.
            mHandler?.post {
                Log.i(TAG, "startText2Voice--thread:" + Thread.currentThread().name + ";once:" + isOnce)
                ttsInstance.sendStreamInputTts(voiceText)
                if (isOnce) {
                    ttsInstance.stopStreamInputTts()
                }
            }
        } else {
            Log.i(TAG, "startText2Voice--is_started:$is_started")
        }
    }

    /**
     * 停止合成
     */
    fun stopStreamInputTts() {
        Log.i(TAG, "stopStreamInputTts--")
        // Any exception or error from the engine is only logged. is_started is not changed here;
        // the completion callback clears it.
        try {
            ttsInstance.stopStreamInputTts()
        } catch (e: Throwable) {
            Log.i(TAG, e.toString())
        }
    }

    /**
     * 停止并释放tts播放
     */
    fun releaseText2Voice() {
        Log.i(TAG, "releaseText2Voice--")
        mAudioPlayer?.stop()
        mAudioPlayer?.releaseAudioTrack()
        // The engine is stopped only if a session is open; with mAudioPlayer null afterwards, init
        // must run again before speaking.
        if (is_started) {
            ttsInstance.stopStreamInputTts()
            is_started = false
        }
        mAudioPlayer = null
    }

    var mEncodeType: String = "pcm"
    /**
     * Shared session flag: set by startTts and cleared by the complete and failed callbacks and by
     * releaseText2Voice.
     */
    var is_started = false
    /**
     * A single engine instance, in stream-input mode, serves every session for the object's whole
     * life.
     */
    private val ttsInstance: NativeNui = NativeNui(Constants.ModeType.MODE_STREAM_INPUT_TTS) //流式输入语音合成模式

    private var mHandler:Handler? = null

    /**
     * 用户参数输入
     */
    private fun genParameters(): String {
        // For example, with the init defaults this gives volume 100, speech_rate 0 and pitch_rate
        // 0, with format pcm at 16000 Hz. A JSONException yields an empty string.
        val params = try {
            val parameters = JSONObject()
            parameters["enable_subtitle"] = true
            parameters["voice"] = paramModel.voice //发音人设置
            parameters["format"] = "pcm"
            parameters["sample_rate"] = 16000
            parameters["volume"] = paramModel.volume
            parameters["speech_rate"] = paramModel.speed

            //语调
            parameters["pitch_rate"] = paramModel.pitch
            parameters.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            ""
        }
        Log.i(TAG, "user parameters:$params")
        return params
    }

    /**
     * 生成鉴权票据
     */
    private fun genTicket(): String {
        // The ticket comes from Auth using the stored appKey and sdkToken, with a url field set on
        // it. A JSONException yields an empty string.
        val ticket = try {
            //use token:
            val getTokenMethod = Auth.GetTicketMethod.GET_TOKEN_IN_CLIENT_FOR_ONLINE_FEATURES
            Auth.setAppKey(paramModel.appKey)
            Auth.setToken(paramModel.sdkToken)
            Log.i(TAG, "Use method:$getTokenMethod")
            val ticketJo: JSONObject = Auth.getTicket(getTokenMethod)
            // A ticket without token or sts_token only causes a log entry and a toast; it is still
            // returned and used to start the engine.
            if (!ticketJo.containsKey("token") && !ticketJo.containsKey("sts_token")) {
                Log.e(TAG, "Cannot get token or sts_token!!!")
                Utils.showToast("未获得有效临时凭证！")
            }
            ticketJo["url"] = "wss://nls-gateway-cn-beijing.aliyuncs.com/ws/v1"
            ticketJo.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
            ""
        }
        Log.i(TAG, "user ticket generated:${ticket.isNotEmpty()}")
        return ticket
    }
}
