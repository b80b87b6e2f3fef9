package com.elbevo.coach.presentation.settings

import android.media.AudioManager
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.i18n.Textos
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createComposeRule()
    private val backend = BackendStandIn().start()
    private val app = Definicoes(backend)
    /**
     * Counters for the demo and login callbacks, checked after a single tap.
     */
    private var demoPedida = 0
    private var entrarPedido = 0

    @After
    fun tearDown() {
        backend.stop()
        ShadowTextToSpeech.reset()
    }

    /**
     * Wrapping SettingsHost in NaRaiz lets a language or theme change restyle the whole screen as
     * it does in the app.
     */
    private fun mostrar(demoActive: Boolean = false) = compose.setContent {
        NaRaiz(app.vm) {
            SettingsHost(app.vm, demoActive, onBack = {}, onLogin = { entrarPedido++ }, onDemoRace = { demoPedida++ })
        }
    }

    private fun pt(chave: String) = Textos.get(AppLanguage.PT, chave)
    /**
     * Rows further down are off screen, so each tap scrolls its node into view first.
     */
    private fun toque(texto: String) = compose.onNodeWithText(texto).performScrollTo().performClick()
    /**
     * A row's label and its switch merge into one toggleable node, so matching both finds the
     * switch rather than a plain label.
     */
    private fun interruptor(rotulo: String): SemanticsNodeInteraction =
        compose.onNode(isToggleable() and hasText(rotulo, substring = true)).performScrollTo()

    /** The view model's work comes back on the main looper, which the compose clock alone doesn't run. */
    private fun espera(condicao: () -> Boolean) = compose.waitUntil(15_000) {
        // Without idling the main looper, the saved value never reaches the condition and the wait
        // runs out after 15 s.
        shadowOf(Looper.getMainLooper()).idle()
        condicao()
    }

    @Test
    fun theLanguageSwitchesTheWholeScreen() {
        mostrar()
        compose.onNodeWithText(pt("definicoes.titulo")).assertExists()
        // The language picker shows each language by its own label, not by a Textos key.
        toque(AppLanguage.EN.label)
        espera { app.guardadas().language == AppLanguage.EN }
        // The stored value changes before the screen recomposes, so the UI is let settle before
        // its texts are checked.
        compose.waitForIdle()
        listOf("definicoes.titulo", "definicoes.coach_por_voz", "pitboard.alertas_tempo_volta", "definicoes.sincronizar").forEach {
            compose.onNodeWithText(Textos.get(AppLanguage.EN, it)).assertExists()
        }
        // The Portuguese title must be gone, not just the English one present, to show that the
        // whole screen switched.
        compose.onNodeWithText(pt("definicoes.titulo")).assertDoesNotExist()
    }

    @Test
    fun theThemeIsSavedAndPushedToTheAccount() {
        // Signing in first gives the theme change an account to be pushed to.
        app.device.signIn("lia@example.com")
        mostrar()
        toque(pt("definicoes.tema_ciano_neon"))
        // The theme arrives in the account's settings JSON under "themeMode" as the enum's name.
        espera { backend.user("lia@example.com")!!.settings?.jsonObject?.get("themeMode")?.jsonPrimitive?.content == "DARK_CYAN" }
        assertEquals(ThemeMode.DARK_CYAN, app.guardadas().themeMode)
    }

    @Test
    fun theVoiceIsSwitchedOffAndItsRateSet() {
        mostrar()
        interruptor(pt("definicoes.coach_por_voz")).performClick()
        espera { !app.guardadas().ttsEnabled }
        // onNode needs exactly one match, so the speech rate slider is the only node with a
        // progress range; SetProgress moves it to 1.4.
        compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo))
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(1.4f) }
        // The stored rate is a float, so it is compared within a small margin.
        espera { abs(app.guardadas().ttsRate - 1.4f) < 0.001f }
    }

    @Test
    fun aVoiceLineIsSwitchedOffAndOnAgain() {
        mostrar()
        interruptor(pt("pitboard.alertas_tempo_volta")).performClick()
        espera { !app.guardadas().announceLapTime }
        // With lap time alerts off, every line but the first stays on, so the lap time line is the
        // first LinhaDaVoz entry.
        assertEquals(LinhaDaVoz.entries.drop(1), LinhaDaVoz.entries.filter { it.ligada(app.guardadas()) })
        interruptor(pt("pitboard.alertas_tempo_volta")).performClick()
        espera { app.guardadas().announceLapTime }
    }

    @Test
    fun theFollowModeIsChosenAndAFollowedPilotDropped() {
        // One followed pilot has a name and number, the other only a transponder key, so both
        // label forms appear in the list.
        runBlocking { app.device.settings.setFollowedPilots(setOf(FollowedPilot("Bruno Brito", 12, setOf("B1")), FollowedPilot(keys = setOf("7723301")))) }
        mostrar()
        toque(pt("selecao.seguir_todos"))
        espera { app.guardadas().followMode == FollowMode.ALL }
        // Both rows have a remove button of the same text, so the button is picked by its parent
        // row, labelled "#number name".
        compose.onNode(hasText(pt("admin.remover")) and hasParent(hasText("#12 Bruno Brito"))).performScrollTo().performClick()
        espera { app.guardadas().followedPilots.size == 1 }
        // A pilot without a name goes by its transponder.
        compose.onNode(hasText(pt("admin.remover")) and hasParent(hasText("7723301"))).performScrollTo().performClick()
        espera { app.guardadas().followedPilots.isEmpty() }
    }

    @Test
    fun thePitBoardModeAndTheRivalAreSet() {
        mostrar()
        toque(pt("pitboard.modo_lista_grelha"))
        espera { app.guardadas().pitBoardMode == PitBoardMode.LIST }
        compose.onNodeWithText(pt("equipa.transponder_rival_8847291")).performScrollTo().performTextInput("8847291")
        toque(pt("comum.guardar"))
        espera { app.guardadas().rivalTransponder == "8847291" }
        // Replacing the value with a single space and saving stores null, so a blank transponder
        // clears the rival.
        compose.onNodeWithText("8847291").performTextReplacement(" ")
        toque(pt("comum.guardar"))
        espera { app.guardadas().rivalTransponder == null }
    }

    @Test
    fun aFavouritePilotIsAddedAndRemoved() {
        app.device.signIn("vera@example.com")
        mostrar()
        toque(pt("definicoes.adicionar_piloto_favorito"))
        compose.onNodeWithText(pt("equipa.campo_nome_piloto")).performTextInput("Ana Silva")
        compose.onNodeWithText(pt("definicoes.transponder_opcional")).performTextInput("4711")
        compose.onNodeWithText(pt("definicoes.clube_pais_opcional")).performTextInput("RC Lisboa")
        compose.onNodeWithText(pt("comum.adicionar")).performClick()
        espera { backend.user("vera@example.com")!!.favoritePilots.size == 1 }
        compose.waitForIdle()
        // A favourite's row reads "name (transponder · club)" from the three fields filled in
        // above.
        compose.onNode(hasText(pt("admin.remover")) and hasParent(hasText("Ana Silva (4711 · RC Lisboa)"))).performScrollTo().performClick()
        // Removal must land in both the view model's list and the backend account.
        espera { app.vm.favoritePilots.value.isEmpty() && backend.user("vera@example.com")!!.favoritePilots.isEmpty() }
        compose.onNodeWithText(pt("definicoes.nenhum_piloto_favorito_guardado_podes")).assertExists()
    }

    @Test
    fun theVoiceTestSpeaksAndTheAudioOutputIsRefreshed() {
        val audio = app.device.context.getSystemService(AudioManager::class.java)!!
        // Volume starts above zero, so the zero-volume hint should stay hidden at first.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0)
        app.ligarVoz()
        mostrar()
        compose.onNodeWithText(pt("definicoes.voz_pronta")).assertExists()
        toque(pt("definicoes.testar_voz"))
        // The test phrase is spoken once, in Portuguese.
        assertEquals(listOf(pt("definicoes.frase_teste_voz")), app.tts.spokenTextList)
        compose.onNodeWithText(pt("definicoes.volume_a_zero")).assertDoesNotExist()
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        // The hint appears only after the compose clock moves on 1.6 s, which the screen needs
        // before it re-reads the stream volume.
        compose.mainClock.advanceTimeBy(1_600)
        compose.onNodeWithText(pt("definicoes.volume_a_zero")).assertExists()
    }

    @Test
    fun theAccountIsSyncedRefreshedGivenItsGooglePhotoAndLoggedOut() {
        app.device.signIn("ines@example.com")
        // Giving the user a photo makes the option to restore the Google photo meaningful;
        // choosing it sets the URL back to null.
        backend.user("ines@example.com")!!.avatarUrl = "https://img.example/ines.png"
        mostrar()
        compose.onNodeWithText(Textos.get(AppLanguage.PT, "definicoes.sessao_activa_email", "ines@example.com")).assertExists()
        toque(pt("definicoes.sincronizar"))
        espera { app.vm.syncState.value == pt("definicoes.sincronizado_com_sucesso") }
        toque(pt("definicoes.actualizar"))
        espera { app.vm.account.value.entitlements != null }
        // The backend account has 4 of 4 credits left.
        compose.onNodeWithText(Textos.get(AppLanguage.PT, "definicoes.creditos_restantes", 4, 4)).assertExists()
        toque(pt("definicoes.toca_para_alterar_foto"))
        compose.onNodeWithText(pt("definicoes.repor_foto_original_google")).performClick()
        espera { backend.user("ines@example.com")!!.avatarUrl == null }
        toque(pt("definicoes.sair"))
        espera { app.vm.session.value == null }
        // Once signed out, the screen shows the Google sign-in button, which only asks the host to
        // log in.
        toque(pt("definicoes.entrar_com_google"))
        assertEquals(1, entrarPedido)
    }

    @Test
    fun theVoiceBarShowsTheLastHeat() {
        // A stored last heat with no live telemetry makes the voice bar show that heat's name, its
        // 30 and its 2.
        runBlocking { app.device.settings.setUltimaManga("Final A", 30, 2) }
        mostrar()
        espera { app.vm.barraDaVoz.value.origem == OrigemDaMedicao.ULTIMA_MANGA }
        compose.onNodeWithText(Textos.get(AppLanguage.PT, "definicoes.barra_voz_ultima_manga", "Final A", 30)).assertExists()
        compose.onNodeWithText(Textos.get(AppLanguage.PT, "definicoes.barra_voz_por_dizer", 2)).assertExists()
    }

    @Test
    fun theDemoRaceButtonAsksTheHost() {
        mostrar()
        toque(Textos.get(AppLanguage.PT, "intercom.iniciar_corrida_simulada_demo"))
        assertEquals(1, demoPedida)
    }
}
