package com.elbevo.coach.engine

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.presentation.settings.LinhaDaVoz
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * O motor de voz da corrida: o TextToSpeech do Android com uma [FilaDeFala] à frente. O motor
 * diz uma frase de cada vez; quando ela acaba, sai da fila a seguinte que ainda valha. A
 * duração de cada frase é a de [duracaoFaladaSec] à velocidade actual.
 */
class RaceAudioEngine(private val context: Context) {

    private val _state = MutableStateFlow(TtsState.A_ARRANCAR)
    val state: StateFlow<TtsState> = _state.asStateFlow()

    private val _saida = MutableStateFlow(SaidaDeAudio())
    val saida: StateFlow<SaidaDeAudio> = _saida.asStateFlow()

    private val fila = FilaDeFala()
    private val trinco = Any()
    @Volatile private var ligado = true
    @Volatile private var rate = RATE_DA_MEDICAO
    @Volatile private var idioma = AppLanguage.PT
    @Volatile private var intercomAtivo = false
    private var pronto = false
    private var idiomaDoMotor: AppLanguage? = null
    /** Id do enunciado que o motor está a dizer, ou `null` em silêncio. */
    private var aFalar: String? = null
    private var enunciados = 0
    private var pedido = 0.0

    private val tts: TextToSpeech = TextToSpeech(context) { status -> aoArrancar(status) }

    private fun aoArrancar(status: Int) {
        if (status != TextToSpeech.SUCCESS) {
            _state.value = TtsState.SEM_MOTOR
            return
        }
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String?) = Unit
            override fun onDone(utteranceId: String?) = terminou(utteranceId)
            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String?) = terminou(utteranceId)
        })
        tts.setSpeechRate(rate)
        aplicarAudio()
        synchronized(trinco) {
            pronto = true
            aplicarIdioma(idioma)
        }
        falarProxima()
    }

    /** Põe a frase na fila; `null` fala no idioma escolhido em [setLanguage]. */
    fun speak(message: String, language: AppLanguage? = null) {
        if (!ligado || message.isBlank()) return
        val duracaoSec = duracaoFaladaSec(message, rate)
        synchronized(trinco) {
            pedido += duracaoSec
            fila.enfileirar(
                FraseEnfileirada(
                    texto = message,
                    idioma = language,
                    nascidaEmMs = SystemClock.elapsedRealtime(),
                    duracaoMs = (duracaoSec * 1000).toLong(),
                ),
            )
        }
        falarProxima()
    }

    /** Com [interromper], cala o que está a ser dito e esquece a fila antes de a dizer. */
    fun speak(mensagem: String, interromper: Boolean) {
        if (interromper) silenciar(cortarJaAFalar = true)
        speak(mensagem)
    }

    /** Frases por dizer, contando a que está a ser dita. */
    fun pendingCount(): Int = synchronized(trinco) { fila.tamanho + (if (aFalar != null) 1 else 0) }

    fun stop() = silenciar(cortarJaAFalar = true)

    fun esquecerOQueEstaEmFila() = silenciar(cortarJaAFalar = false)

    /** Esquece a fila; com [cortarJaAFalar] corta também a frase a meio. */
    fun silenciar(cortarJaAFalar: Boolean) {
        synchronized(trinco) {
            fila.limpar()
            if (!cortarJaAFalar) return
            aFalar = null
            tts.stop()
        }
    }

    fun setEnabled(enabled: Boolean) {
        ligado = enabled
        if (!enabled) stop()
    }

    fun setRate(rate: Float) {
        this.rate = rate
        tts.setSpeechRate(rate)
    }

    fun setLanguage(language: AppLanguage) {
        idioma = language
        synchronized(trinco) { if (pronto) aplicarIdioma(language) }
    }

    /** Com o intercom ligado, a voz sai pelo caminho das chamadas, junto com a da equipa. */
    fun setIntercomActive(active: Boolean) {
        intercomAtivo = active
        aplicarAudio()
    }

    /** Lê do AudioManager o dispositivo de saída externo e se o volume está a zero. */
    fun actualizarSaida() {
        val audio = context.getSystemService(AudioManager::class.java) ?: return
        val canal = if (intercomAtivo) AudioManager.STREAM_VOICE_CALL else AudioManager.STREAM_MUSIC
        val externo = audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS).firstOrNull { it.type in EXTERNOS }
        _saida.value = SaidaDeAudio(
            dispositivo = externo?.productName?.toString()?.takeIf { it.isNotBlank() },
            volumeZero = audio.getStreamVolume(canal) == 0,
        )
    }

    /** Segundos de fala pedidos desde que o motor nasceu. */
    fun pedidoSec(): Double = synchronized(trinco) { pedido }

    fun deitadasForaPorIdade(): Int = synchronized(trinco) { fila.deitadasForaPorIdade }

    /** Quanto espera uma frase que entre agora na fila. */
    fun atrasoDaFilaSec(): Double = synchronized(trinco) { fila.duracaoTotalMs() / 1000.0 }

    /**
     * A linha da voz da frase que está a ser dita. Nenhuma frase chega aqui com a sua linha (a
     * frase do coach junta várias linhas numa só), por isso não há linha a dar: desligar uma
     * linha esquece a fila mas não corta a frase a meio.
     */
    fun linhaAtiva(): LinhaDaVoz? = null

    private fun terminou(utteranceId: String?) {
        synchronized(trinco) { if (aFalar == utteranceId) aFalar = null }
        falarProxima()
    }

    private fun falarProxima() {
        while (true) {
            val id: String
            val frase: FraseEnfileirada
            synchronized(trinco) {
                if (!pronto || aFalar != null) return
                frase = fila.proximaQueAindaValha(SystemClock.elapsedRealtime()) ?: return
                id = "frase-${++enunciados}"
                aFalar = id
                aplicarIdioma(frase.idioma ?: idioma)
            }
            actualizarSaida()
            if (tts.speak(frase.texto, TextToSpeech.QUEUE_ADD, null, id) == TextToSpeech.SUCCESS) return
            // O motor recusou a frase: passa à seguinte.
            synchronized(trinco) { if (aFalar == id) aFalar = null }
        }
    }

    private fun aplicarIdioma(language: AppLanguage) {
        if (language == idiomaDoMotor) return
        idiomaDoMotor = language
        val r = tts.setLanguage(Locale.forLanguageTag(language.tag))
        _state.value = if (r == TextToSpeech.LANG_MISSING_DATA || r == TextToSpeech.LANG_NOT_SUPPORTED) {
            TtsState.SEM_IDIOMA
        } else {
            TtsState.PRONTO
        }
    }

    private fun aplicarAudio() {
        tts.setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(if (intercomAtivo) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build(),
        )
    }

    private companion object {
        val EXTERNOS = setOf(
            AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, AudioDeviceInfo.TYPE_BLUETOOTH_SCO,
            AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
            AudioDeviceInfo.TYPE_USB_HEADSET, AudioDeviceInfo.TYPE_BLE_HEADSET, AudioDeviceInfo.TYPE_BLE_SPEAKER,
        )
    }
}
