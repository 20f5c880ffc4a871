/*
 * Holds buffer settings in milliseconds and fills any omitted value with a default: 50000 for min
 * and max, 1000 before playback and 2000 after a rebuffer. maxBufferSize stays null when omitted.
 */
package com.zalrazo.better_player_enhanced

class CustomDefaultLoadControl(
        minBufferMs: Int? = null,
        maxBufferMs: Int? = null,
        bufferForPlaybackMs: Int? = null,
        bufferForPlaybackAfterRebufferMs: Int? = null,
        maxBufferSize: Int? = null
) {
    @JvmField
    val minBufferMs: Int = minBufferMs ?: 50000

    @JvmField
    val maxBufferMs: Int = maxBufferMs ?: 50000

    @JvmField
    val bufferForPlaybackMs: Int =
            bufferForPlaybackMs ?: 1000

    @JvmField
    val bufferForPlaybackAfterRebufferMs: Int =
            bufferForPlaybackAfterRebufferMs
                    ?: 2000
    @JvmField
    val maxBufferSize: Int? = maxBufferSize
}
