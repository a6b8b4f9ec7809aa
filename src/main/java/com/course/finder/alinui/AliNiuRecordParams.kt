/*
 * Credentials and audio settings that AliNiuRecordManager reads to configure recognition.
 */
package com.course.finder.alinui

class AliNiuRecordParams {
    var appKey: String = ""

    var sdkToken: String = ""

    var sampleRate: Int = 16000

    var format: String = "pcm" // 语音流格式

}
