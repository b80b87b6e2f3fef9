/* STAND-IN for the LiveKit Android SDK's track types (see LiveKit.kt beside this file). */
package io.livekit.android.room.track

class LocalAudioTrackOptions(
    val noiseSuppression: Boolean = true,
    val echoCancellation: Boolean = true,
    val autoGainControl: Boolean = true,
    val highPassFilter: Boolean = true,
    val typingNoiseDetection: Boolean = true,
)

enum class DataPublishReliability { RELIABLE, LOSSY }

class Track private constructor() {
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }
}

/** A participant's published track as the room sees it; no media flows through it. */
class TrackPublication internal constructor(val source: Track.Source) {
    @Volatile var muted: Boolean = false
        internal set
}
