/*
 * Tests AuthRepository's session handling against the BackendStandIn: a 401 answer clears the
 * stored session through AuthInterceptor, an avatar change reaches both the backend and refreshMe,
 * and a banned account fails to sign in with USER_BANNED and keeps no session.
 */
package com.elbevo.coach.auth

import com.elbevo.coach.account.AccountRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun aRejectedTokenClearsTheSessionThroughTheInterceptor() {
        val device = Device(backend)
        device.signIn("carla@example.com")
        // The account is gone from the backend (an admin deleted it): its token now answers 401.
        backend.users.clear()
        val error = runBlocking { AccountRepository(device.client, device.json, backend.url, testOnly = false).status() }
            .exceptionOrNull() as ApiException
        assertEquals("UNAUTHORIZED", error.code)
        assertEquals(401, error.httpStatus)
        // The session clears in the background, hence the wait. A fresh Device then restores from
        // its own SessionStore on the same application context and must find nothing, which shows
        // that the clearing also reached storage.
        waitFor("the session to clear") { device.auth.session.value == null }
        val next = Device(backend)
        runBlocking { next.auth.restoreSession() }
        assertNull(next.auth.session.value)
    }

    @Test
    fun avatarIsKeptLocallyAndOnTheBackend() {
        val device = Device(backend)
        device.signIn("dora@example.com")
        runBlocking { device.auth.updateAvatar("https://img.example/dora.png") }
        assertEquals("https://img.example/dora.png", backend.user("dora@example.com")!!.avatarUrl)
        val me = runBlocking { device.auth.refreshMe() }.getOrThrow()
        assertEquals("https://img.example/dora.png", me.user.avatarUrl)
        // refreshMe must return the avatar stored on the backend, together with a token that is
        // not blank.
        assertTrue(me.token.isNotBlank())
    }

    @Test
    fun aBannedAccountCannotSignIn() {
        val device = Device(backend)
        device.signIn("eva@example.com")
        // The log-out comes first so that the refused sign-in starts with no session, which makes
        // the null check meaningful.
        runBlocking { device.auth.logout() }
        backend.user("eva@example.com")!!.banned = true
        val error = runCatching { device.signIn("eva@example.com") }.exceptionOrNull() as ApiException
        assertEquals("USER_BANNED", error.code)
        assertNull(device.auth.session.value)
    }
}
