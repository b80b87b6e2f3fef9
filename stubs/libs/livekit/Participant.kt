/* STAND-IN for the LiveKit Android SDK's participants (see LiveKit.kt beside this file). */
package io.livekit.android.room.participant

import io.livekit.android.room.Room
import io.livekit.android.room.track.DataPublishReliability
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.concurrent.ConcurrentHashMap

class AudioTrackPublishDefaults(val audioBitrate: Int? = null, val dtx: Boolean = true, val red: Boolean = true)

/** One participant as the in-process room knows it; its own client and every other client read the same object. */
internal class Member(
    val identity: Participant.Identity?,
    val name: String?,
    val metadata: String?,
    val sid: Participant.Sid,
    val canPublish: Boolean,
) {
    val publications = ConcurrentHashMap<Track.Source, TrackPublication>()
}

open class Participant internal constructor(@Volatile internal var member: Member) {
    @JvmInline value class Identity(val value: String)
    @JvmInline value class Sid(val value: String)

    val identity: Identity? get() = member.identity
    val name: String? get() = member.name
    val metadata: String? get() = member.metadata
    val sid: Sid get() = member.sid
    /** No audio is carried, so nobody is ever heard. */
    val audioLevel: Float get() = 0f
    val isSpeaking: Boolean get() = false

    fun getTrackPublication(source: Track.Source): TrackPublication? = member.publications[source]
}

class RemoteParticipant internal constructor(member: Member) : Participant(member)

class LocalParticipant internal constructor(private val room: Room, member: Member) : Participant(member) {
    /** Publishes the microphone the first time, then mutes and unmutes it; true once applied. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = room.setMicrophone(enabled)

    /** Delivers [data] to every other participant of the room, in order. */
    suspend fun publishData(
        data: ByteArray,
        reliability: DataPublishReliability = DataPublishReliability.RELIABLE,
        topic: String? = null,
    ) = room.publish(data, topic)
}
