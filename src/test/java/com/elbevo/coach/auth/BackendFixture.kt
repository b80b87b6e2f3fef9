package com.elbevo.coach.auth

import android.content.Context
import android.os.Looper
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.data.local.AppDatabase
import com.elbevo.coach.data.local.SettingsRepository
import com.elbevo.coach.data.repository.FavoritesRepository
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import stubs.backend.BackendStandIn
import stubs.googlesignin.useGoogleSignInStandIn

/** One "device" of the app against the backend stand-in: its own session file, settings and favourites. */
class Device(val backend: BackendStandIn, name: String = UUID.randomUUID().toString()) {
    val context: Context = ApplicationProvider.getApplicationContext()
    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }
    val store = SessionStore(context)
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(AuthInterceptor(store)).build()
    val auth = AuthRepository(client, json, store, backend.url, "test-client-id", testOnly = false)
    val settings = SettingsRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + SupervisorJob())) {
            File(context.filesDir, "$name.preferences_pb")
        },
    )
    val database: AppDatabase = Room.inMemoryDatabaseBuilder(context, AppDatabase::class.java).build()
    val favorites by lazy {
        FavoritesRepository(database.favoritePilotDao(), database.favoriteEventDao(), settings, auth, client, json, backend.url, Dispatchers.IO)
    }

    /** Signs [email] in through the app's Google sign-in (the sign-in stand-in) and the backend. */
    fun signIn(email: String): Session = offMain {
        useGoogleSignInStandIn(email)
        val idToken = GoogleSignIn(context).idToken(context, onlyAuthorizedAccounts = false)
        auth.loginWithGoogle(idToken).getOrThrow()
    }
}

/** Runs [block] off the main thread, which keeps looping, as the sign-in service answers on it. */
fun <T> offMain(block: suspend () -> T): T {
    val call = CoroutineScope(Dispatchers.IO).async { block() }
    waitFor("the call") { call.isCompleted }
    return runBlocking { call.await() }
}

/** Runs the main looper until [done] holds, for view-model and background work. */
fun waitFor(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        shadowOf(Looper.getMainLooper()).idle()
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(20)
    }
}
