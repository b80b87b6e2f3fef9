package com.elbevo.coach.auth

import android.content.Context
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/** Keeps the session in memory and in a JSON file of the app's files folder. */
@Singleton
class SessionStore @Inject constructor(
    @ApplicationContext context: Context,
) : SessionStorage {
    private val file = File(context.filesDir, "pitwall_session.json")
    private val json = Json { ignoreUnknownKeys = true }

    private val _session = MutableStateFlow<Session?>(null)
    override val session: StateFlow<Session?> = _session.asStateFlow()
    private val _restored = MutableStateFlow(false)
    override val restored: StateFlow<Boolean> = _restored.asStateFlow()

    override val currentUser: PitwallUser? get() = _session.value?.user

    override fun getToken(): String? = _session.value?.token

    /** One change at a time, so a restore can't bring back a session cleared meanwhile. */
    private val lock = Mutex()

    /** Reads the saved session once; an unreadable file counts as signed out. */
    override suspend fun restore() {
        lock.withLock {
            if (_restored.value) return
            val saved = withContext(Dispatchers.IO) {
                runCatching { json.decodeFromString(Session.serializer(), file.readText()) }.getOrNull()
            }
            if (_session.value == null) _session.value = saved
            _restored.value = true
        }
    }

    override suspend fun save(session: Session) {
        lock.withLock { write(session) }
    }

    override suspend fun clear() {
        lock.withLock {
            // The file goes first: whoever sees the session gone finds no file to restore either.
            withContext(Dispatchers.IO) { file.delete() }
            _session.value = null
        }
    }

    override suspend fun updateCurrentUser(user: PitwallUser) {
        lock.withLock { _session.value?.let { write(it.copy(user = user)) } }
    }

    private suspend fun write(session: Session) {
        _session.value = session
        withContext(Dispatchers.IO) { file.writeText(json.encodeToString(Session.serializer(), session)) }
    }
}
