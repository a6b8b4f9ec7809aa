package com.course.finder.alinui

interface AudioPlayerCallback {
    fun playStart()

    /**
     * The level of the chunk about to play, from 0 to 100.
     */
    fun playSoundLevel(level: Int)

    fun playOver()
}
