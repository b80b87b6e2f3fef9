/*
 * Tests RaceAudioEngine under Robolectric's TextToSpeech shadow. Phrases from the coach, follow
 * and alert engines are queued and spoken one after another as the main looper runs. Phrases
 * requested before the voice is ready wait in the queue or can be forgotten, and an interrupting
 * phrase skips the queue. Silencing stops speech, and disabling stops new phrases. Queue delay and
 * total requested speech are estimated with duracaoFaladaSec. A missing voice language and a zero
 * media volume are reported through state and saida.
 */
package com.elbevo.coach.engine

import android.content.Context
import android.media.AudioManager
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.test.core.app.ApplicationProvider
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.intercom.RaceAudioPhraseSpeaker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RaceAudioEngineTest {

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val audio = RaceAudioEngine(context)
    /**
     * Read after audio is built, so the shadow is the TextToSpeech the engine created; changing
     * the field order would capture a different instance.
     */
    private val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())

    /**
     * The voice counts as ready only once Portuguese is registered as available and init reports
     * success.
     */
    private fun arrancar() {
        ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag("pt-PT"))
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    /**
     * Running pending main-looper work lets each queued phrase be spoken after the previous one.
     */
    private fun acabarDeFalar() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The TextToSpeech shadow keeps static state, so it is reset between tests.
     */
    @After
    fun limpar() = ShadowTextToSpeech.reset()

    @Test
    fun serviceFeedsTheEnginesAndTheirPhrasesAreSpokenOneAfterAnother() {
        arrancar()
        audio.setRate(0.5f)
        val coach = RaceCoachEngine(targetTransponder = "T5") { RaceAudioPhraseSpeaker(audio).speak(it.audioPhrase, null) }
        val announcer = FollowAnnouncer(FollowConfig(mode = FollowMode.ALL))
        val alerts = LiveAlertsEngine(LiveAlertConfig(enabled = setOf(LiveAlertType.POSITION_CHANGE)))
        val foco = FocoDoPiloto(transponder = "B1")
        // In the first snapshot car 5 leads. In the second car 12 completes a lap and passes it,
        // which gives the coach, follower and alert phrases.
        listOf(
            snap(car(1, "T5", "Eu", 1, 43.8, 43.0, number = 5), car(2, "B1", "Bruno Brito", 1, 44.9, gapPrev = 2.0, number = 12)),
            snap(car(1, "B1", "Bruno Brito", 2, 44.1, number = 12), car(2, "T5", "Eu", 1, 43.8, 43.0, 0.3, number = 5)),
        ).forEach { s ->
            coach.onSnapshot(s)
            // The style is chosen from the queue delay at that moment, so a backed-up queue gives
            // shorter follow lines.
            val estilo = announcer.styleFor(audio.atrasoDaFilaSec())
            announcer.onSnapshot(s).laps.forEach { audio.speak(followPhrase(it, estilo, AppLanguage.PT)) }
            alerts.onSnapshot(s, foco).forEach { audio.speak(it) }
        }

        // Only the first phrase is spoken at once. The first snapshot gives the follower and
        // alerts only a baseline.
        assertEquals(listOf("quarenta e três e oito. Líder da corrida"), tts.spokenTextList)
        // Four pending are the phrase being spoken plus three waiting.
        assertEquals(4, audio.pendingCount())
        acabarDeFalar()
        // The follow line comes out in the short form, position, number and time, which is the
        // style the queue delay selected at rate 0.5.
        assertEquals(
            listOf(
                "quarenta e três e oito. Líder da corrida",
                "Perdeste uma posição, segundo",
                "Primeiro, doze, quarenta e quatro e um",
                "subiu a primeiro",
            ),
            tts.spokenTextList,
        )
        assertEquals(TtsState.PRONTO, audio.state.value)
        assertEquals(0, audio.pendingCount())
    }

    @Test
    fun queueWaitsForTheVoiceAndCanBeForgottenOrCutShort() {
        audio.setRate(2.36f)
        audio.speak("Manga terminada, ganhou Ana Alves")
        audio.speak("Bruno Brito a oito décimas atrás")
        assertEquals(TtsState.A_ARRANCAR, audio.state.value)
        // Before init the phrases wait, and the delay is the spoken length of their joined text at
        // rate 2.36.
        assertEquals(duracaoFaladaSec("Manga terminada, ganhou Ana AlvesBruno Brito a oito décimas atrás", 2.36f), audio.atrasoDaFilaSec(), 0.01)
        audio.esquecerOQueEstaEmFila()
        assertEquals(0, audio.pendingCount())

        arrancar()
        audio.speak("um")
        audio.speak("dois")
        audio.speak(mensagem = "Corrida iniciada", interromper = true)
        // "dois" is skipped: the interrupting phrase is spoken at once in its place.
        assertEquals(listOf("um", "Corrida iniciada"), tts.spokenTextList)
        audio.silenciar(cortarJaAFalar = true)
        assertTrue(tts.isStopped)
        assertEquals(0, audio.pendingCount())

        audio.setEnabled(false)
        audio.speak("três")
        acabarDeFalar()
        assertEquals(listOf("um", "Corrida iniciada"), tts.spokenTextList)
        // pedidoSec adds up every phrase requested while enabled, including forgotten and cut
        // ones, but not "três", which was asked for after disabling.
        assertEquals(duracaoFaladaSec("Manga terminada, ganhou Ana AlvesBruno Brito a oito décimas atrás", 2.36f) +
            duracaoFaladaSec("umdoisCorrida iniciada", 2.36f), audio.pedidoSec(), 0.01)
    }

    @Test
    fun missingLanguageAndSilentMediaVolumeAreReported() {
        arrancar()
        audio.setLanguage(AppLanguage.FR)
        // French was never registered as available, so switching to it reports the missing
        // language.
        assertEquals(TtsState.SEM_IDIOMA, audio.state.value)

        context.getSystemService(AudioManager::class.java)!!.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        audio.actualizarSaida()
        // With the music stream at zero, refreshing the output reports a zero volume and no
        // device.
        assertEquals(SaidaDeAudio(dispositivo = null, volumeZero = true), audio.saida.value)
    }
}
