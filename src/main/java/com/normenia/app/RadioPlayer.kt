/*
 * Streams one audio source through a single MediaPlayer and publishes the playing state as a
 * StateFlow. On first use, play builds the player and prepares it asynchronously. The prepared
 * listener then starts it, so isPlaying turns true only after preparation finishes, not when play
 * returns. stop and release drop the player, so the next play prepares again from scratch, while
 * pause keeps it for a quick resume.
 */
package com.normenia.app

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class RadioPlayer(private val context: Context) {
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Set only by the prepared listener. It keeps start() from being called on a player that is
     * still preparing.
     */
    private var prepared = false
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // The system property points the player at another stream, as the tests do.
    private val streamUrl = System.getProperty("normenia.radio.url", "http://203.0.113.10:8082")

    fun toggle() {
        // isPlaying stays false while the player prepares. A second tap in that time calls play,
        // which does nothing because prepared is still false.
        if (_isPlaying.value) stop() else play()
    }

    /**
     * Returns whether playback was started (preparing or resumed); false when the stream cannot be opened.
     */
    fun play(): Boolean {
        try {
            if (mediaPlayer == null) {
                prepared = false
                mediaPlayer = MediaPlayer().apply {
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                    setDataSource(streamUrl)
                    setOnPreparedListener {
                        prepared = true
                        it.start()
                        _isPlaying.value = true
                    }
                    // Returning true marks the error as handled, so no completion callback
                    // follows. Clearing the field lets the next play build a new player.
                    setOnErrorListener { _, _, _ ->
                        _isPlaying.value = false
                        mediaPlayer?.release()
                        mediaPlayer = null
                        true
                    }
                    prepareAsync()
                }
            } else if (prepared) {
                // Resumes after pause, which keeps both the player and the prepared flag.
                mediaPlayer?.start()
                _isPlaying.value = true
            }
        } catch (e: Exception) {
            // The stream cannot be opened.
            return false
        }
        return true
    }

    fun pause() {
        mediaPlayer?.pause()
        _isPlaying.value = false
    }

    fun stop() {
        mediaPlayer?.stop()
        mediaPlayer?.release()
        mediaPlayer = null
        _isPlaying.value = false
    }

    fun release() {
        stop()
    }
}
