package com.elbevo.coach.intercom

import android.app.Application
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.auth.offMain
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.session.RaceSession
import java.util.WeakHashMap
import org.robolectric.Shadows.shadowOf

private val viewModels = WeakHashMap<Phone, IntercomViewModel>()

/** The phone's intercom screen view model. */
val Phone.viewModel: IntercomViewModel
    get() = viewModels.getOrPut(this) {
        IntercomViewModel(device.context, engine, sessions, device.auth, device.settings, team, TextosDeFora(device.settings))
    }

/** Opens the intercom screen's view model, waits for the team to be picked and joins. */
fun Phone.joinThroughTheScreen(pick: RaceSession? = null) {
    viewModel.enterIntercom()
    waitFor("the team sessions") { viewModel.form.value.selectedSessionId != null }
    pick?.let { viewModel.setSelectedSession(it.id) }
    viewModel.join()
    serveIntent()
    waitFor("$email connected") { engine.state.value.connected }
}

/**
 * Robolectric starts no service: this does what PitwallForegroundService does with the view
 * model's intents (INTERCOM_JOIN connects the engine, INTERCOM_LEAVE disconnects it).
 */
fun Phone.serveIntent(): Intent {
    val app = shadowOf(ApplicationProvider.getApplicationContext<Application>())
    var intent: Intent? = null
    waitFor("the intercom service intent") { app.nextStartedService?.also { intent = it } != null }
    val started = intent!!
    when (started.action) {
        "com.elbevo.coach.action.INTERCOM_JOIN" -> offMain {
            engine.connect(
                started.getStringExtra("intercomUrl")!!,
                started.getStringExtra("intercomToken")!!,
                IntercomRole.parse(started.getStringExtra("intercomRole")),
            )
        }
        "com.elbevo.coach.action.INTERCOM_LEAVE" -> engine.disconnect()
    }
    return started
}
