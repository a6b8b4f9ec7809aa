/*
 * Mutable settings holder: credentials default to empty strings, voice to "zhixiaoxia", volume to
 * 50, and speed and pitch to 0.
 */
package com.course.finder.alinui

class AliNiuParamModel {
    /**
     * 阿里牛智能SDK-AppKey
     */
    var appKey: String = ""

    /**
     * 阿里牛智能SDK-Token
     */
    var sdkToken: String = ""

    /**
     * 合成说话人的音色。默认zhixiaoxia-知夏
     */
    var voice: String = "zhixiaoxia"

    /**
     * 音量。默认为50。
     */
    var volume: Int = 50

    /**
     * 语速。默认为0。
     */
    var speed: Int = 0

    /**
     * 音高。默认为0。
     */
    var pitch: Int = 0
}
