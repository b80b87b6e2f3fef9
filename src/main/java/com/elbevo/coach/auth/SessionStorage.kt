package com.elbevo.coach.auth

import kotlinx.coroutines.flow.StateFlow

/**
 * Where the signed-in session lives: [session] is null when signed out, [restored] turns true once
 * the saved session was read back.
 */
interface SessionStorage {
    val session: StateFlow<Session?>
    val restored: StateFlow<Boolean>
    val currentUser: PitwallUser?

    /** The token held in memory; synchronous, so OkHttp's thread can read it. */
    fun getToken(): String?

    suspend fun restore()
    suspend fun save(session: Session)
    suspend fun clear()
    suspend fun updateCurrentUser(user: PitwallUser)
}

/** The same token as [SessionStorage.getToken], read as a property. */
val SessionStorage.token: String? get() = getToken()
