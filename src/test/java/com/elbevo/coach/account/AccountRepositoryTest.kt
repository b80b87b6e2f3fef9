/*
 * Checks what AccountRepository.status reports for a newly signed-in account, and for an account
 * whose record the test turns paid and admin on the BackendStandIn. status builds a repository on
 * the device's client and JSON, runs it blocking, and throws on failure, so the assertions only
 * see a successful answer.
 */
package com.elbevo.coach.account

import com.elbevo.coach.auth.Device
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class AccountRepositoryTest {
    /**
     * The backend starts as the test instance is built, so each test gets its own running backend,
     * which tearDown stops.
     */
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    private fun status(device: Device) =
        runBlocking { AccountRepository(device.client, device.json, backend.url, testOnly = false).status() }.getOrThrow()

    @Test
    fun aNewAccountIsUnpaidWithItsMonthlyCredits() {
        val device = Device(backend)
        val session = device.signIn("filipa@example.com")
        val entitlements = status(device)
        assertFalse(entitlements.active)
        // A new account must have 4 included credits with all 4 still remaining.
        assertEquals(4, entitlements.credits.included)
        assertEquals(4, entitlements.credits.remaining)
        assertFalse(entitlements.isAdminAccount(session.user.email))
    }

    @Test
    fun aPaidAccountAndTheAdminPlanShowInTheEntitlements() {
        val device = Device(backend)
        val session = device.signIn("gil@example.com")
        // Set paid by the test alone: the backend stand-in never sells anything.
        backend.user("gil@example.com")!!.apply {
            // A subscription end 30 days ahead makes the account active when status is read, and
            // the admin plan must make isAdminAccount true for its e-mail.
            subscribedUntil = Instant.now().plus(30, ChronoUnit.DAYS)
            plan = "admin"
        }
        val entitlements = status(device)
        assertTrue(entitlements.active)
        assertEquals("admin", entitlements.plan)
        assertTrue(entitlements.isAdminAccount(session.user.email))
    }
}
