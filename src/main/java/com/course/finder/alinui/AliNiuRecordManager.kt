/*
 * Runs streaming speech-to-text for Flutter through the NativeNui SDK, serving both as the command
 * entry point and as the SDK's callback. init stores the credentials, starts a handler thread and
 * initializes the SDK. startVoice2Text checks the record permission, creates a 16-bit mono
 * AudioRecord if none exists, and posts parameter setup and startDialog to that thread. The SDK
 * then opens, pauses and closes the recorder through onNuiAudioStateChanged and pulls PCM through
 * onNuiNeedAudioData. onNuiEventCallback parses recognition events and sends start, text,
 * completion and error notices to Flutter on the UI thread, while start, stop, error and
 * completion paths set and clear the shared is_recording flag.
 */
package com.course.finder.alinui

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONException
import com.alibaba.fastjson.JSONObject
import com.alibaba.idst.nui.AsrResult
import com.alibaba.idst.nui.Constants
import com.alibaba.idst.nui.INativeNuiCallback
import com.alibaba.idst.nui.KwsResult
import com.alibaba.idst.nui.NativeNui
import com.course.finder.FinderPlugin
import com.course.finder.MainActivity
import com.course.finder.Utils
import io.flutter.plugin.common.MethodCall

/**
 * A single process-wide instance, so the SDK instance, recorder, handler and flags are shared by
 * every caller.
 */
object AliNiuRecordManager: INativeNuiCallback {
    private const val TAG = "RecordManager"
    private const val SAMPLE_RATE = 16000
    /**
     * Samples in one 40 ms frame at SAMPLE_RATE; the recorder buffer below is four of these,
     * counted in bytes.
     */
    private const val WAVE_FRAME_SIZE = SAMPLE_RATE * 40 / 1000 // 640
    private val nuiInstance = NativeNui()
    private val paramModel = AliNiuRecordParams()
    /**
     * Set by init and null before the first init, so the posts in startVoice2Text and
     * stopVoice2Text do nothing until then.
     */
    private var mHandler: Handler? = null
    /**
     * Created by startVoice2Text only when null; the SDK's audio state callbacks start, stop and
     * release it.
     */
    private var mAudioRecorder: AudioRecord? = null
    var mInit = false //语音识别初始化成功标记
    /**
     * Becomes true only on EVENT_TRANSCRIBER_STARTED; a stop, completion, error, release, failed
     * start or missing permission makes it false.
     */
    var is_recording = false

    fun init(call: MethodCall){
        val appKey: String? = call.argument("appKey")
        val sdkToken: String? = call.argument("sdkToken")

        Log.i(TAG,"init--appKey:$appKey")
        // Both credentials are required; when one is missing, mInit turns false and the earlier
        // handler thread and SDK state stay as they were.
        if (appKey.isNullOrEmpty() || sdkToken.isNullOrEmpty()){
            Utils.showToast("初始化参数不能为空")
            mInit = false
            return
        }
        // These must be stored before genInitParams runs below, because it reads them from
        // paramModel to build the init JSON.
        paramModel.appKey = appKey
        paramModel.sdkToken = sdkToken

        // SDK setup and dialog calls are posted to this thread so they run in order, off the
        // caller's thread. The last init's thread is quit.
        mHandler?.looper?.quitSafely()
        val nuiThread = HandlerThread("process_thread")
        nuiThread.start()

        mHandler = Handler(nuiThread.looper)

        // Runs on the caller's thread and registers this object as the callback; 0 means success,
        // and any other code becomes a toast message through AliNiuUtils.
        val ret = nuiInstance.initialize(this,
            genInitParams(),
            Constants.LogLevel.LOG_LEVEL_VERBOSE,
            false)
        Log.i(TAG,"init ----- $ret")
        when(ret){
            0 -> {
                mInit = true
            }
            else -> {
                mInit = false

                val message: String = AliNiuUtils.getMsgWithErrorCode(ret,"init")
                Utils.showToast(message)
            }
        }
    }

    // 开始语音识别
    fun startVoice2Text(){
        // Needs MainActivity.mainActivity to be set, because !! throws otherwise; here the
        // activity is used only for the permission check.
        val mainActivity = MainActivity.mainActivity!!
        if (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            Utils.showToast("未获得录音权限，无法正常运行。请通过设置界面重新开启权限。")
            is_recording = false
            return
        }
        if (mAudioRecorder == null){
            // The buffer is WAVE_FRAME_SIZE * 4 = 2560 bytes, which is 1280 16-bit mono samples or
            // 80 ms at 16 kHz; its size follows the SAMPLE_RATE constant, while the rate follows
            // paramModel.sampleRate.
            mAudioRecorder = AudioRecord(MediaRecorder.AudioSource.DEFAULT, paramModel.sampleRate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, WAVE_FRAME_SIZE * 4)
        }
        mHandler?.post{
            val params = genParams()
            Log.i(TAG,"startVoice2Text-- params $params")
            // Parameters are set before startDialog on the same thread, so the dialog starts with
            // this sample rate and format.
            nuiInstance.setParams(params)

            val ret = nuiInstance.startDialog(Constants.VadMode.TYPE_P2T, genDialogParams())
            Log.i(TAG,"startVoice2Text done with $ret")
            if (ret == 0){
                Log.i(TAG,"开始语音识别")
            } else {
                // Only a failed start clears the flag here; after a successful start,
                // EVENT_TRANSCRIBER_STARTED sets it later.
                is_recording = false
                Utils.showToast("语音识别启动失败")
            }
        }


    }

    fun stopVoice2Text(){
        if (!mInit){
            Log.e(TAG,"sdk未初始化")
            return
        }
        // Cleared at once, before the posted stopDialog runs, so callers see not-recording while
        // the SDK is still finishing.
        is_recording = false
        mHandler?.post{
            val ret = nuiInstance.stopDialog()
            Log.i(TAG,"stopVoice2Text--ret:$ret")
        }
    }

    fun releaseVoice2Text(){
        // Releases the SDK instance directly on the caller's thread rather than through mHandler.
        nuiInstance.release()
        is_recording = false
    }

    override fun onNuiEventCallback(
        event: Constants.NuiEvent?,
        resultCode: Int,
        arg2: Int,
        kwsResult: KwsResult?,
        asrResult: AsrResult?
    ) {
        Log.i(TAG,"onNuiEventCallback--event=$event; resultCode=$resultCode")
        // Each Flutter notice is sent with runOnUiThread and skipped when no activity is set;
        // every branch except the two error ones acts only when asrResult is present.
        when(event){
            Constants.NuiEvent.EVENT_TRANSCRIBER_STARTED -> {
                // 识别开始事件返回。
                if (asrResult != null) {
                    val mainActivity = MainActivity.mainActivity
                    if (mainActivity != null){
                        mainActivity.runOnUiThread{
                            FinderPlugin.invokeFlutterMethod("speechRecogitionStart")
                        }
                    }

                    // Set outside the UI runnable, so the flag changes on the callback thread
                    // without waiting for Flutter.
                    is_recording =true
                }
            }
            Constants.NuiEvent.EVENT_TRANSCRIBER_COMPLETE -> {
                // 识别结束事件返回。
                if (asrResult != null) {
                    val mainActivity = MainActivity.mainActivity
                    if (mainActivity != null){
                        mainActivity.runOnUiThread{
                            FinderPlugin.invokeFlutterMethod("speechRecogitionComplete")
                        }
                    }
                    is_recording = false
                }
            }
            Constants.NuiEvent.EVENT_SENTENCE_START -> {
                // 识别一句话开始时的事件返回。
                if (asrResult != null) {
                    val mainActivity = MainActivity.mainActivity
                    if (mainActivity != null){
                        mainActivity.runOnUiThread{
                            FinderPlugin.invokeFlutterMethod("speechRecognitionStart")
                        }
                    }
                }
            }
            Constants.NuiEvent.EVENT_SENTENCE_END -> {
                // 一句话结束时的事件返回。
                if (asrResult != null) {
                    Log.i(TAG,"一句话结束：" + asrResult.allResponse);
                    // allResponse is JSON whose payload.result holds the finished sentence text,
                    // which is passed to Flutter as speechRecognized.
                    val json_object = JSONObject.parseObject(asrResult.allResponse);
                    val result = json_object.getJSONObject("payload").getString("result")

                    val mainActivity = MainActivity.mainActivity
                    if (mainActivity != null){
                        mainActivity.runOnUiThread{
                            FinderPlugin.invokeFlutterMethod("speechRecognized",result)
                        }
                    }
                }
            }
            Constants.NuiEvent.EVENT_ASR_PARTIAL_RESULT -> {
                if (asrResult != null) {
                    Log.i(TAG,"一句话识别中：" + asrResult.allResponse);
                    // Reads the same payload.result field, but for text still in progress, and
                    // sends it as speechRecognition; these results are requested by
                    // enable_intermediate_result in genParams.
                    val json_object = JSONObject.parseObject(asrResult.allResponse);
                    val result = json_object.getJSONObject("payload").getString("result")

                    val mainActivity = MainActivity.mainActivity
                    if (mainActivity != null){
                        mainActivity.runOnUiThread{
                            FinderPlugin.invokeFlutterMethod("speechRecognition",result)
                        }
                    }
                }
            }
            Constants.NuiEvent.EVENT_RESULT_TRANSLATED -> {
                // 结果翻译。
                if (asrResult != null) {
                    Log.i(TAG,"识别结果-translated：" + asrResult.allResponse);
                    val json_object = JSONObject.parseObject(asrResult.allResponse);
                    val transResultList: JSONArray =
                        json_object.getJSONObject("payload").getJSONArray("translate_result")
                    for (i in 0 until transResultList.size){
                        val transResult = transResultList.getJSONObject(i)
                        transResult.getString("text")
                    }

                }
            }
            Constants.NuiEvent.EVENT_ASR_ERROR -> {
                // 该事件表示ASR识别出错。
                val message: String = AliNiuUtils.getMsgWithErrorCode(resultCode,"start")
                val mainActivity = MainActivity.mainActivity
                if (mainActivity != null){
                    mainActivity.runOnUiThread{
                        FinderPlugin.invokeFlutterMethod("speechRecognitionError")
                        Utils.showToast(message)
                    }
                }

                is_recording = false
            }
            Constants.NuiEvent.EVENT_MIC_ERROR -> {
                // 录音设备出错。
                val message: String = AliNiuUtils.getMsgWithErrorCode(resultCode,"start")
                val mainActivity = MainActivity.mainActivity
                if (mainActivity != null){
                    mainActivity.runOnUiThread{
                        FinderPlugin.invokeFlutterMethod("speechRecognitionError")
                        Utils.showToast(message)
                    }
                }

                is_recording = false
            }

            else -> {

            }
        }
    }

    /**
     * Fills the SDK's buffer with up to len bytes from the recorder and returns the number read,
     * or -1 when there is no initialized recorder; negative error codes from AudioRecord.read are
     * passed through unchanged.
     */
    override fun onNuiNeedAudioData(buffer: ByteArray?, len: Int): Int {
        if (mAudioRecorder == null){
            return -1
        }
        if (mAudioRecorder!!.state != AudioRecord.STATE_INITIALIZED){
            Log.e(TAG,"onNuiNeedAudioData recorder not init")
            return -1
        }

        return mAudioRecorder!!.read(buffer!!, 0, len)
    }

    override fun onNuiAudioStateChanged(state: Constants.AudioState?) {
        Log.e(TAG,"onNuiAudioStateChanged---state:$state")
        when(state){
            Constants.AudioState.STATE_OPEN -> mAudioRecorder?.startRecording()
            Constants.AudioState.STATE_PAUSE -> mAudioRecorder?.stop()
            // A released AudioRecord cannot be reused, so the field is cleared and startVoice2Text
            // builds a new one next time.
            Constants.AudioState.STATE_CLOSE -> {
                mAudioRecorder?.release()
                mAudioRecorder = null
            }
            else -> {

            }
        }
    }

    override fun onNuiAudioRMSChanged(rms: Float) {
        // Sends each loudness value to Flutter as a string on the UI thread; nothing happens when
        // no activity is set.
        MainActivity.mainActivity?.runOnUiThread{
            FinderPlugin.invokeFlutterMethod("recordRMSChange",rms.toString())
        }
    }

    override fun onNuiVprEventCallback(event: Constants.NuiVprEvent?) {
        Log.i(TAG,"onNuiVprEventCallback--event")
    }

    // 用户需要在这里传递阿里云账号信息
    private fun genInitParams(workpath: String = "",
                              debugpath:String = ""): String {
        // A JSONException is only printed, so str keeps its initial value and init receives it
        // unchanged.
        var str = ""
        try {
            val nui_dict: JSONObject = JSONObject()
            nui_dict["app_key"] = this.paramModel.appKey  // 阿里云账号注册的
            nui_dict["token"] = this.paramModel.sdkToken // 阿里云账号获取的 token

            nui_dict["url"] = "wss://nls-gateway-cn-shanghai.aliyuncs.com/ws/v1"

            nui_dict["save_wav"] = "false" //是否保存中间音频
            nui_dict["debug_path"] = debugpath //如果设置保存音频，该参数是保存路径

            nui_dict["device_id"] = "demo_device_id"

            // 运行模式
            nui_dict["service_mode"] = "1"
            str = nui_dict.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "InsideUserContext generated")
        return str
    }

    private fun genParams(): String {
        var str = ""
        try {
            val nls_config = JSONObject()
            // Sample rate and format come from paramModel, so they match the AudioRecord that
            // startVoice2Text creates from the same sampleRate.
            nls_config["sample_rate"] = paramModel.sampleRate
            nls_config["sr_format"] = paramModel.format
            nls_config["enable_intermediate_result"] = true // 是否返回中间结果
            nls_config["enable_punctuation_prediction"] = true // 是否在后处理中添加标点

            val parameters = JSONObject()
            parameters["nls_config"] = nls_config
            parameters["service_type"] = 4

            str = parameters.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        return str
    }

    // 对话参数，当前为空
    private fun genDialogParams(): String {
        var params = ""
        try {
            val dialog_param = JSONObject()
            params = dialog_param.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        Log.i(TAG, "genDialogParams---params: $params")
        return params
    }
}
