/*
 * STAND-IN for the LiveKit Android SDK (io.livekit:livekit-android) and its audio switch
 * (com.github.davidliu:audioswitch), in their own packages, with only the members the app calls.
 * The SDK's WebRTC native libraries are Android builds that can't load here and the audio switch
 * is not served, so this replaces them: rooms live in this process, keyed by the server URL and
 * the room named in the access token (JWT claim video.room; sub, name, metadata, exp and
 * video.canPublish are read too, the signature is not checked). Participants who join the same
 * room see each other, their microphone publications and mutes, and receive each other's data
 * messages. No audio is carried and no LiveKit server is called.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.room.Room
import io.livekit.android.room.participant.AudioTrackPublishDefaults
import io.livekit.android.room.track.LocalAudioTrackOptions
import okhttp3.OkHttpClient

class RoomOptions(
    val adaptiveStream: Boolean = false,
    val dynacast: Boolean = false,
    val audioTrackCaptureDefaults: LocalAudioTrackOptions? = null,
    val audioTrackPublishDefaults: AudioTrackPublishDefaults? = null,
)

class AudioOptions(val audioHandler: AudioSwitchHandler? = null)

class LiveKitOverrides(val okHttpClient: OkHttpClient? = null, val audioOptions: AudioOptions? = null)

object LiveKit {
    fun create(appContext: Context, options: RoomOptions = RoomOptions(), overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(appContext, options, overrides)
}
