package com.course.finder.alinui

object AliNiuUtils {
    /**
     * The toast text for an SDK error code, with the step or the SDK's message that it came from.
     */
    fun getMsgWithErrorCode(code: Int, status: String?): String {
        val reason = when (code) {
            1 -> "参数错误，请检查AppKey和Token"
            2 -> "语音服务尚未初始化或未开始"
            3 -> "录音设备出错，请检查麦克风"
            else -> "未知错误"
        }
        return "$status：$reason（错误码：$code）"
    }
}
