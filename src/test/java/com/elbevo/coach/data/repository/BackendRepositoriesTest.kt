/*
 * Runs the backend-facing repositories against a live BackendStandIn, with Device instances on one
 * backend playing separate installs of one account. It covers cloud sync of favourites and
 * settings, and the first-start copy of starred pilots into followed keys. It also covers
 * suggestions, the validity date set by one account and read by another, and passes.
 */
package com.elbevo.coach.data.repository

import com.elbevo.coach.auth.ApiException
import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.remote.EventCard
import java.time.LocalDate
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
class BackendRepositoriesTest {
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    @Test
    fun favouritesAndSettingsReachAnotherStartOfTheAccount(): Unit = runBlocking {
        val phone = Device(backend)
        phone.signIn("hugo@example.com")
        // 1.5 lies under the 1.6 clamp, so it can arrive on the other device unchanged.
        phone.settings.setTtsRate(1.5f)
        phone.favorites.pushSettingsToCloud(phone.settings.currentSettings())
        // togglePilotFavorite returns true when it stars and false when it removes a star.
        assertTrue(phone.favorites.togglePilotFavorite("Ana Silva", "4711", "RC Lisboa"))
        assertTrue(phone.favorites.toggleEventFavorite(EventCard("501", "Swiss Cup", "AMSC", "7", "Wohlen", "CH", "12", "Mai", "2025")))

        // Another start of the account: signing in syncs by itself.
        val tablet = Device(backend)
        // Reading favorites creates it before the sign-in, so the sync awaited below follows from
        // signing in rather than from an explicit call.
        tablet.favorites
        tablet.signIn("hugo@example.com")
        // A pilot, an event and the pushed speech rate can arrive separately, so the wait covers
        // all three.
        waitFor("the sync") {
            tablet.favorites.favoritePilots.value.isNotEmpty() && tablet.favorites.favoriteEvents.value.isNotEmpty() &&
                runBlocking { tablet.settings.currentSettings().ttsRate } == 1.5f
        }
        val pilot = tablet.favorites.favoritePilots.value.single()
        assertEquals("Ana Silva" to "4711", pilot.name to pilot.transponder)
        assertEquals("Swiss Cup", tablet.favorites.favoriteEvents.value.single().name)

        // Un-starring on the tablet removes the pilot on the backend as well.
        assertFalse(tablet.favorites.togglePilotFavorite("Ana Silva", "4711"))
        // The removal is checked on the backend user itself, not through another device.
        assertTrue(backend.user("hugo@example.com")!!.favoritePilots.isEmpty())
    }

    @Test
    fun pilotsStarredBeforeTheVoiceFollowedStarsAreFollowedOnTheFirstStart(): Unit = runBlocking {
        val phone = Device(backend)
        // The star is written straight into the DAO, bypassing favourites, as a pilot saved before
        // followed keys were kept.
        phone.database.favoritePilotDao().addFavorite(FavoritePilotEntity("4711_ana silva", "Ana Silva", "4711"))
        phone.favorites
        // Both the transponder and the name of the starred pilot must become followed keys once
        // favorites is created.
        waitFor("the star in the voice") { runBlocking { phone.settings.currentSettings().followedKeys } == setOf("4711", "Ana Silva") }
    }

    @Test
    fun aSuggestionIsSent() = runBlocking {
        val device = Device(backend)
        device.signIn("joao@example.com")
        // Built by hand from the signed-in device's client and JSON on the backend's URL.
        val reply = SuggestionRepository(device.client, device.json, backend.url, kotlinx.coroutines.Dispatchers.IO)
            .send("Say the gap to the car behind", "pitboard")
        assertEquals("received", reply.status)
        // The backend keeps the text as a JSON element, so toString quotes it and the quotes are
        // trimmed off.
        assertEquals("Say the gap to the car behind", backend.suggestions.single()["text"].toString().trim('"'))
    }

    @Test
    fun theAdminsExpiryDateIsWhatEveryoneReads() = runBlocking {
        val admin = Device(backend)
        admin.signIn("admin@example.com")
        // The date set here lies in the past, so any later reading counts as expired.
        AppConfigRepository(admin.client, admin.json, backend.url, kotlinx.coroutines.Dispatchers.IO)
            .setValidity("2020-01-31", "This version has expired.")

        val user = Device(backend)
        user.signIn("karl@example.com")
        val configs = AppConfigRepository(user.client, user.json, backend.url, kotlinx.coroutines.Dispatchers.IO)
        val validity = configs.validity()
        assertEquals("This version has expired.", validity.message)
        // Expiry is judged against today's ISO date string.
        assertTrue(validity.isExpired(LocalDate.now().toString()))
        // The second account can read the validity but is refused with FORBIDDEN when it tries to
        // change it.
        val refused = runCatching { configs.setValidity("2999-01-01") }.exceptionOrNull() as ApiException
        assertEquals("FORBIDDEN", refused.code)
    }

    @Test
    fun passesStayUnpaid() = runBlocking {
        val device = Device(backend)
        device.signIn("lena@example.com")
        val passes = PassRepository(device.client, device.json, backend.url, kotlinx.coroutines.Dispatchers.IO)
        assertFalse(passes.status().active)
        val error = runCatching { passes.checkout(passes.status().prices.first().kind) }.exceptionOrNull() as ApiException
        // Checkout is refused with PAYMENTS_OFF even for a price kind the status lists.
        assertEquals("PAYMENTS_OFF", error.code)
    }
}
