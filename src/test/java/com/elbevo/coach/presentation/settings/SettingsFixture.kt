package com.elbevo.coach.presentation.settings

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.elbevo.coach.account.AccountRepository
import com.elbevo.coach.auth.Device
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.repository.AppConfigRepository
import com.elbevo.coach.data.repository.LiveTelemetryRepository
import com.elbevo.coach.engine.RaceAudioEngine
import com.elbevo.coach.i18n.LocalLingua
import com.elbevo.coach.i18n.TextosDeFora
import com.elbevo.coach.presentation.theme.PitwallTheme
import com.elbevo.coach.session.ConfiguracaoDaEquipa
import com.elbevo.coach.session.RaceSessionRepository
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.backend.BackendStandIn

/** The settings of one device against the backend stand-in, joined as the app joins them. */
class Definicoes(backend: BackendStandIn) {
    val device = Device(backend)
    val audio = RaceAudioEngine(device.context)
    /**
     * Must follow the audio engine on the line above: the shadow picks the most recent
     * TextToSpeech instance, which is the one RaceAudioEngine just created.
     */
    val tts: ShadowTextToSpeech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
    val telemetria = LiveTelemetryRepository()
    val textos = TextosDeFora(device.settings)
    /**
     * Built on first access, so anything a test does before touching vm is already in place when
     * the view model starts loading.
     */
    val vm by lazy {
        SettingsViewModel(
            device.settings, device.auth, AccountRepository(device.client, device.json, backend.url),
            device.favorites, AppConfigRepository(device.client, device.json, backend.url, Dispatchers.IO), audio,
            ConfiguracaoDaEquipa(device.settings, telemetria, RaceSessionRepository(device.client, device.json, backend.url, Dispatchers.IO), device.auth, device.json), telemetria, textos,
        )
    }

    /** The phone's TTS engine starts, with every language the app offers. */
    fun ligarVoz() {
        // Each language tag is registered as available before init, so a later switch to any app
        // language finds its locale.
        AppLanguage.entries.forEach { ShadowTextToSpeech.addLanguageAvailability(Locale.forLanguageTag(it.tag)) }
        // The shadow never reports init on its own, so success is fired by hand; until then the
        // engine is not ready to speak.
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
    }

    fun guardadas(): AppSettings = runBlocking { device.settings.currentSettings() }
}

/** The app's root around the settings: the theme and the language chosen in them. */
@Composable
fun NaRaiz(vm: SettingsViewModel, content: @Composable () -> Unit) {
    // Collecting the view model's settings recomposes theme and language as soon as a change is
    // saved.
    val settings by vm.settings.collectAsState()
    PitwallTheme(settings.themeMode) {
        CompositionLocalProvider(LocalLingua provides settings.language, content = content)
    }
}
