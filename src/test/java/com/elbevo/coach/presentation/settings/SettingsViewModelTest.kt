package com.elbevo.coach.presentation.settings

import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.repository.ConnectionState
import com.elbevo.coach.engine.car
import com.elbevo.coach.engine.snap
import com.elbevo.coach.i18n.Textos
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsViewModelTest {
    /**
     * The backend reports an app validity date and expiry message, which the view model is
     * expected to store when it starts.
     */
    private val backend = BackendStandIn(validUntil = "2020-01-31", message = "Esta versão expirou").start()
    private val app = Definicoes(backend)
    /**
     * A getter rather than a stored value, so the lazy view model is only built where a test first
     * names vm.
     */
    private val vm get() = app.vm

    @After
    fun tearDown() {
        backend.stop()
        ShadowTextToSpeech.reset()
    }

    @Test
    fun theAppValidityFromTheBackendIsStoredAtStart() {
        // Naming vm builds the view model and starts its startup work.
        vm
        waitFor("the validity") { app.guardadas().appValidUntil == "2020-01-31" }
        assertEquals("Esta versão expirou", app.guardadas().appExpiredMessage)
    }

    @Test
    fun atStartTheSessionIsRestoredAndTheAccountSynced() {
        // A second device on the same backend signs in and saves a favourite, giving the account
        // something to sync.
        val phone = Device(backend)
        phone.signIn("rita@example.com")
        runBlocking { phone.favorites.togglePilotFavorite("Ana Silva", "4711") }
        // This device starts with the session saved on disk and nothing local.
        waitFor("the session") { vm.session.value?.user?.email == "rita@example.com" }
        waitFor("the sync") { vm.favoritePilots.value.any { it.name == "Ana Silva" } }
        waitFor("the status") { vm.syncState.value == Textos.get(AppLanguage.PT, "definicoes.sincronizado_com_sucesso") }
    }

    @Test
    fun theLanguageSwitchReachesTheTextsAndTheSpokenTestLine() {
        app.ligarVoz()
        vm.setLanguage(AppLanguage.EN)
        vm.setTtsEnabled(false)
        waitFor("English") { vm.settings.value.language == AppLanguage.EN && app.textos.lingua() == AppLanguage.EN && !vm.settings.value.ttsEnabled }
        vm.testarVoz()
        val frase = Textos.get(AppLanguage.EN, "definicoes.frase_teste_voz")
        assertNotEquals(Textos.get(AppLanguage.PT, "definicoes.frase_teste_voz"), frase)
        // The test line is heard even with the voice switched off, in the chosen language.
        assertEquals(listOf(frase), app.tts.spokenTextList)
        assertEquals("en-GB", app.tts.currentLanguage.toLanguageTag())
    }

    @Test
    fun eachVoiceLineSwitchesItsOwnSettingAndSwitchingOffForgetsTheQueue() {
        vm
        // Each pass queues a phrase and then turns one more line off: the queue must be empty
        // afterwards, and only the lines after index i stay on, e.g. after i = 0 all but the
        // first.
        LinhaDaVoz.entries.forEachIndexed { i, linha ->
            app.audio.speak("Quarenta e três e oito")
            vm.alternarLinhaDaVoz(linha, false)
            waitFor("$linha off") { !linha.ligada(app.guardadas()) }
            assertEquals(0, app.audio.pendingCount())
            val ligadas = LinhaDaVoz.entries.filter { it.ligada(app.guardadas()) }
            assertEquals(LinhaDaVoz.entries.drop(i + 1), ligadas)
        }
        app.audio.speak("Quarenta e três e oito")
        // Switching a line back on keeps what is queued, so the phrase queued just before is still
        // pending.
        vm.alternarLinhaDaVoz(LinhaDaVoz.AMEACA, true)
        waitFor("threat on") { app.guardadas().threatAlerts }
        assertEquals(1, app.audio.pendingCount())
    }

    @Test
    fun theAccountErrorKeepsTheLastCredits() {
        app.device.signIn("nuno@example.com")
        vm.refreshAccount()
        waitFor("the account") { vm.account.value.entitlements != null }
        // With the backend gone, the second refresh fails; the error is set but the credits from
        // the first refresh stay.
        backend.stop()
        vm.refreshAccount()
        waitFor("the error") { vm.account.value.error != null && !vm.account.value.loading }
        assertEquals(4, vm.account.value.entitlements!!.credits.remaining)
    }

    @Test
    fun theVoiceBarShowsTheLiveHeatElseTheLastOneSaved() {
        // Before any heat is stored or live, the bar has no history.
        assertEquals(OrigemDaMedicao.SEM_HISTORICO, vm.barraDaVoz.value.origem)
        runBlocking { app.device.settings.setUltimaManga("Final A", 30, 2) }
        waitFor("the last heat") { vm.barraDaVoz.value.origem == OrigemDaMedicao.ULTIMA_MANGA }
        // The stored heat's name and numbers pass straight into the bar, with a zero for the third
        // value.
        assertEquals(BarraDaVoz(30, 2, 0.0, "Final A", OrigemDaMedicao.ULTIMA_MANGA), vm.barraDaVoz.value)

        app.audio.setRate(1f)
        app.audio.speak("Quarenta e três e oito. Líder da corrida")
        // Seconds this phrase needs at rate 1, read before the live heat arrives.
        val falado = app.audio.pedidoSec()
        runBlocking {
            app.telemetria.updateConnection(ConnectionState.CONNECTED)
            // elapsed "2:00" is 120 s, so the expected share is falado / 120 × 100 truncated; e.g.
            // 3 s spoken gives 2.5, stored as 2.
            app.telemetria.updateSnapshot(snap(car(1, "T5", "Eu", 3, 43.8), elapsed = "2:00"))
        }
        waitFor("the live heat") { vm.barraDaVoz.value.origem == OrigemDaMedicao.AO_VIVO }
        val barra = vm.barraDaVoz.value
        assertEquals((falado / 120 * 100).toInt(), barra.pedidoPct)
        // Live data also yields a positive delay.
        assertTrue(barra.atrasoSec > 0)
    }
}
