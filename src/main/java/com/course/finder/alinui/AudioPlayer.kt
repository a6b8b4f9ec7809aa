package com.course.finder.alinui

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

/**
 * Plays 16 kHz, 16-bit mono PCM on an AudioTrack as it arrives. Chunks queue up through
 * setAudioData and are written from a thread of the player's own while playing.
 */
class AudioPlayer(private val callback: AudioPlayerCallback) {
    private val SAMPLE_RATE = 16000
    private val audioTrack = AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT),
        AudioTrack.MODE_STREAM)
    private val audioQueue = LinkedBlockingQueue<ByteArray>()
    @Volatile private var playing = false
    /**
     * Once true, playOver follows the last queued chunk.
     */
    @Volatile private var finishSend = false
    private var playThread: Thread? = null

    fun setAudioData(data: ByteArray) {
        audioQueue.offer(data)
    }

    fun isFinishSend(isFinish: Boolean) {
        finishSend = isFinish
    }

    /**
     * A session's audio follows; while the last one still plays, its player thread goes on.
     */
    fun play() {
        synchronized(this) {
            finishSend = false
            if (playing) {
                return
            }
            playing = true
        }
        audioTrack.play()
        playThread = Thread({
            callback.playStart()
            while (playing) {
                val chunk = audioQueue.poll(20, TimeUnit.MILLISECONDS)
                if (chunk != null) {
                    callback.playSoundLevel(soundLevel(chunk))
                    audioTrack.write(chunk, 0, chunk.size)
                } else if (endIfFinished()) {
                    callback.playOver()
                }
            }
        }, "audio_player").apply { start() }
    }

    /**
     * Stops playing and drops what is queued.
     */
    fun stop() {
        playing = false
        playThread?.join()
        playThread = null
        audioQueue.clear()
        if (audioTrack.state == AudioTrack.STATE_INITIALIZED) {
            audioTrack.pause()
            audioTrack.flush()
        }
    }

    fun releaseAudioTrack() {
        audioTrack.release()
    }

    private fun endIfFinished(): Boolean = synchronized(this) {
        if (finishSend) {
            playing = false
        }
        finishSend
    }

    private fun soundLevel(pcm: ByteArray): Int {
        val samples = pcm.size / 2
        if (samples == 0) {
            return 0
        }
        var sum = 0.0
        for (i in 0 until samples) {
            val sample = (pcm[2 * i].toInt() and 0xff) or (pcm[2 * i + 1].toInt() shl 8)
            sum += sample.toDouble() * sample
        }
        return (sqrt(sum / samples) * 100 / 32768).toInt()
    }
}
