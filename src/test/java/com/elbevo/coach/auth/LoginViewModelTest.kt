/*
 * Drives LoginViewModel against a running backend with a configurable Google account. It then
 * builds a second Device on the same backend to check what sign-in and sign-out leave on disk for
 * the next start. Each test polls view-model or session state with waitFor before it asserts
 * anything.
 */
package com.elbevo.coach.auth

import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.i18n.TextosDeFora
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn
import stubs.googlesignin.useGoogleSignInStandIn

@RunWith(RobolectricTestRunner::class)
class LoginViewModelTest {
    private val backend = BackendStandIn().start()

    /**
     * Stops the backend and clears the Google account, so the next test starts with none unless it
     * sets one itself.
     */
    @After
    fun tearDown() {
        backend.stop()
        useGoogleSignInStandIn(null)
    }

    /**
     * Builds the view model from the device's own auth and favourites, so assertions on
     * device.auth see exactly what the view model did.
     */
    private fun viewModel(device: Device) =
        LoginViewModel(GoogleSignIn(device.context), device.auth, device.favorites, TextosDeFora(SettingsRepository()))

    @Test
    fun signInCreatesTheAccountAndTheSessionIsRestoredOnTheNextStart() {
        useGoogleSignInStandIn("ana.silva@example.com")
        val device = Device(backend)
        val vm = viewModel(device)
        vm.signIn(device.context)
        // Waiting on either outcome lets a failed sign-in end the wait early; the next line then
        // rejects the error case.
        waitFor("sign-in") { vm.state.value.authenticated || vm.state.value.error != null }
        assertNull(vm.state.value.error)
        // The backend user exists only because of this sign-in, and its id must be the one held in
        // the device's session.
        val user = backend.user("ana.silva@example.com")
        assertNotNull(user)
        assertEquals(user!!.id, device.auth.session.value?.user?.id)

        // Another start: a new store reads the session back from disk.
        val next = Device(backend)
        // After restoreSession, restored must be true and the session read back must equal the
        // first device's.
        runBlocking { next.auth.restoreSession() }
        assertTrue(next.auth.restored.value)
        assertEquals(device.auth.session.value, next.auth.session.value)
        assertEquals("ana.silva@example.com", runBlocking { next.auth.refreshMe() }.getOrThrow().user.email)
    }

    @Test
    fun signOutClearsTheSessionHereAndOnTheNextStart() {
        val device = Device(backend)
        // The device signs in directly, not through the view model, so only signOut is under test
        // here.
        device.signIn("bruno@example.com")
        val vm = viewModel(device)
        vm.signOut(device.context)
        // Both conditions must hold before authenticated is checked, so the assertion reads the
        // state after signOut has stopped submitting.
        waitFor("sign-out") { device.auth.session.value == null && !vm.state.value.submitting }
        assertFalse(vm.state.value.authenticated)
        val next = Device(backend)
        runBlocking { next.auth.restoreSession() }
        assertNull(next.auth.session.value)
    }

    @Test
    fun withoutAGoogleAccountSignInShowsAnErrorAndSavesNothing() {
        useGoogleSignInStandIn(null)
        val device = Device(backend)
        val vm = viewModel(device)
        vm.signIn(device.context)
        waitFor("the error") { vm.state.value.error != null }
        assertNull(device.auth.session.value)
        // No user may be created on the backend when no Google account is available.
        assertTrue(backend.users.isEmpty())
    }
}
