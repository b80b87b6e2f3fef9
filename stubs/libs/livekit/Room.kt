/*
 * STAND-IN for the LiveKit Android SDK's Room (see LiveKit.kt beside this file): the rooms of a
 * LiveKit server kept in this process, keyed by the server URL and the token's video.room.
 */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.LiveKitOverrides
import io.livekit.android.RoomOptions
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Member
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication
import java.util.Base64
import java.util.UUID
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * Keeps every connected client in the process-wide servers map under its (url, room name) key.
 * connect reads the identity and grants from the token on the device, and join links the new
 * client with each one already there as remote participants. Microphone changes and data messages
 * are then emitted straight into the other clients' event flows, with no server in between.
 */
class Room internal constructor(
    val context: Context,
    val options: RoomOptions,
    val overrides: LiveKitOverrides,
) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val eventFlow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 256)
    val events = EventListenable(eventFlow)

    @Volatile var state: State = State.DISCONNECTED
        private set

    val localParticipant = LocalParticipant(this, Member(null, null, null, Participant.Sid(""), canPublish = false))

    private val remotes = LinkedHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant>
        get() = synchronized(remotes) { LinkedHashMap(remotes) }

    /** The (url, room name) this client joined, while connected. */
    private var key: Pair<String, String>? = null

    suspend fun connect(url: String, token: String) {
        state = State.CONNECTING
        try {
            val claims = Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(token.split('.')[1]))).jsonObject
            fun JsonObject.text(name: String) = (this[name] as? JsonPrimitive)?.content
            val video = claims["video"] as? JsonObject
            val roomName = video?.text("room") ?: throw IllegalArgumentException("token grants no room")
            val exp = claims.text("exp")?.toLongOrNull()
            if (exp != null && exp * 1000 < System.currentTimeMillis()) throw IllegalArgumentException("token expired")
            val identity = claims.text("sub")?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("token has no identity")
            localParticipant.member = Member(
                Participant.Identity(identity), claims.text("name"), claims.text("metadata"),
                Participant.Sid("PA_" + UUID.randomUUID()), canPublish = video.text("canPublish") != "false",
            )
            join(url to roomName)
            state = State.CONNECTED
            eventFlow.tryEmit(RoomEvent.Connected(this))
        } catch (error: Exception) {
            state = State.DISCONNECTED
            eventFlow.tryEmit(RoomEvent.FailedToConnect(this, error))
            throw error
        }
    }

    fun disconnect() {
        leave()
        eventFlow.tryEmit(RoomEvent.Disconnected(this, null))
    }

    fun release() = leave()

    internal suspend fun setMicrophone(enabled: Boolean): Boolean {
        val me = localParticipant.member
        check(state == State.CONNECTED) { "not connected" }
        if (enabled && !me.canPublish) throw SecurityException("the token does not allow publishing")
        val existing = me.publications[Track.Source.MICROPHONE]
        when {
            existing == null && enabled -> {
                val publication = TrackPublication(Track.Source.MICROPHONE).also { me.publications[it.source] = it }
                others().forEach { it.emitFor(me) { p -> RoomEvent.TrackPublished(it, publication, p) } }
            }
            existing != null && existing.muted == enabled -> {
                existing.muted = !enabled
                others().forEach {
                    it.emitFor(me) { p -> if (enabled) RoomEvent.TrackUnmuted(it, existing, p) else RoomEvent.TrackMuted(it, existing, p) }
                }
            }
        }
        return true
    }

    internal suspend fun publish(data: ByteArray, topic: String?) {
        check(state == State.CONNECTED) { "not connected" }
        val me = localParticipant.member
        others().forEach { it.emitFor(me) { p -> RoomEvent.DataReceived(it, data.copyOf(), p, topic) } }
    }

    private fun others(): List<Room> = synchronized(servers) { servers[key].orEmpty().filter { it !== this } }

    private fun emitFor(member: Member, event: (RemoteParticipant) -> RoomEvent) {
        val participant = synchronized(remotes) { member.identity?.let { remotes[it] } } ?: return
        eventFlow.tryEmit(event(participant))
    }

    private fun join(roomKey: Pair<String, String>) {
        val me = localParticipant.member
        val kicked = synchronized(servers) {
            val members = servers.getOrPut(roomKey) { mutableListOf() }
            // One identity per room: a second join with it takes the place of the first.
            val duplicates = members.filter { it.localParticipant.identity == me.identity }
            members.removeAll(duplicates)
            duplicates.forEach { old -> members.forEach { it.dropRemote(old.localParticipant.member) } }
            members.forEach { other ->
                addRemote(other.localParticipant.member, announce = false)
                other.addRemote(me, announce = true)
            }
            members += this
            key = roomKey
            duplicates
        }
        kicked.forEach {
            it.key = null
            synchronized(it.remotes) { it.remotes.clear() }
            it.state = State.DISCONNECTED
            it.eventFlow.tryEmit(RoomEvent.Disconnected(it, null))
        }
    }

    private fun leave() {
        val me = localParticipant.member
        synchronized(servers) {
            val members = servers[key] ?: return@synchronized
            members.remove(this)
            members.forEach { it.dropRemote(me) }
            if (members.isEmpty()) servers.remove(key)
        }
        key = null
        synchronized(remotes) { remotes.clear() }
        me.publications.clear()
        state = State.DISCONNECTED
    }

    private fun addRemote(member: Member, announce: Boolean) {
        val participant = RemoteParticipant(member)
        synchronized(remotes) { remotes[member.identity ?: return] = participant }
        if (announce) eventFlow.tryEmit(RoomEvent.ParticipantConnected(this, participant))
    }

    private fun dropRemote(member: Member) {
        val participant = synchronized(remotes) { remotes.remove(member.identity ?: return) } ?: return
        eventFlow.tryEmit(RoomEvent.ParticipantDisconnected(this, participant))
    }

    private companion object {
        /** Every room of every server in this process: (url, room name) -> the clients in it. */
        val servers = HashMap<Pair<String, String>, MutableList<Room>>()
    }
}
