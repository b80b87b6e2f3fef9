/*
 * Wraps a LiveKit AudioSwitchHandler set up for voice calls and publishes the available output
 * names and the current output as StateFlows. start registers the device-change listener before
 * starting the handler and switches the system to communication mode with the speakerphone on;
 * stop reverses this and clears the published state. On each device change the listener caches the
 * devices and then moves output to a Bluetooth or wired headset unless the user chose an output;
 * with no headset it moves output to the speakerphone rather than the earpiece.
 */
package com.elbevo.coach.intercom

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import com.twilio.audioswitch.AudioDevice
import dagger.hilt.android.qualifiers.ApplicationContext
import io.livekit.android.audio.AudioSwitchHandler
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Roteamento de saída do `AudioSwitch` para o intercom: dedupe da lista de nomes; seleciona o fone
 * Bluetooth/cabo quando disponível (se a saída atual não for já um fone); sem fone, usa viva-voz
 * como preferido para não cair no earpiece.
 */
@Singleton
class IntercomAudioRouter @Inject constructor(@ApplicationContext context: Context) {

    /**
     * Built in init, so its route and audio-focus settings are in place before start is called.
     */
    val handler: AudioSwitchHandler
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    private val _outputDevice = MutableStateFlow<String?>(null) // nome do device de saída atual
    val outputDevice: StateFlow<String?> = _outputDevice.asStateFlow()
    private val _outputDevices = MutableStateFlow<List<String>>(emptyList()) // nomes, dedupados
    val outputDevices: StateFlow<List<String>> = _outputDevices.asStateFlow()
    /**
     * Filled only by the listener, so before start or after stop selectOutput and setSpeakerphone
     * find no device to select.
     */
    private var lastDevices: List<AudioDevice> = emptyList()
    /**
     * Checked only in the listener's headset branch; with no headset the listener still moves
     * output to the speakerphone.
     */
    private var userSelectedOutput = false // saída escolhida pelo usuário; não forçar o fone

    init {
        handler = AudioSwitchHandler(context).apply {
            audioMode = AudioManager.MODE_IN_COMMUNICATION
            focusMode = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            manageAudioFocus = true
            audioAttributeUsageType = AudioAttributes.USAGE_VOICE_COMMUNICATION
            audioAttributeContentType = AudioAttributes.CONTENT_TYPE_SPEECH
            preferredDeviceList = DEFAULT_ROUTE
        }
    }

    fun start() {
        handler.registerAudioDeviceChangeListener(listener)
        handler.start()
        // Failures from the AudioManager are ignored so that start still completes.
        runCatching { audioManager.mode = AudioManager.MODE_IN_COMMUNICATION; audioManager.isSpeakerphoneOn = true }
    }

    fun stop() {
        handler.unregisterAudioDeviceChangeListener(listener)
        handler.stop()
        runCatching { audioManager.mode = AudioManager.MODE_NORMAL; audioManager.isSpeakerphoneOn = false }
        lastDevices = emptyList()
        _outputDevices.value = emptyList()
        _outputDevice.value = null
    }

    fun setSpeakerphone(enabled: Boolean) {
        // Disabling also clears the user flag, so the next device change may force a headset
        // again.
        handler.preferredDeviceList = if (enabled) SPEAKER_ONLY else DEFAULT_ROUTE
        userSelectedOutput = enabled
        if (enabled) {
            lastDevices.firstOrNull { it is AudioDevice.Speakerphone }?.let { handler.selectDevice(it) }
        } else {
            handler.selectDevice(null) // volta para a rota preferida
        }
    }

    fun selectOutput(name: String) {
        // Matches the cached devices by name, taking the first if names repeat; an unknown name
        // changes nothing, not even the user flag.
        val d = lastDevices.firstOrNull { it.name == name } ?: return
        userSelectedOutput = true
        handler.selectDevice(d)
    }

    private val listener: (List<AudioDevice>, AudioDevice?) -> Unit = fun(devices, selected) {
        lastDevices = devices
        // Two devices with the same name show up once here, while lastDevices keeps both.
        _outputDevices.value = devices.map { it.name }.distinct() // dedupe
        _outputDevice.value = selected?.name

        // BT/cabo disponível mas a saída não é o fone → força.
        if (devices.any { it is AudioDevice.BluetoothHeadset || it is AudioDevice.WiredHeadset }) {
            // Bluetooth wins over wired when both are connected.
            val headphone = devices.firstOrNull { it is AudioDevice.BluetoothHeadset }
                ?: devices.firstOrNull { it is AudioDevice.WiredHeadset }
            if (!userSelectedOutput && headphone != null && selected !is AudioDevice.BluetoothHeadset && selected !is AudioDevice.WiredHeadset) {
                handler.selectDevice(headphone)
            }
            // Returning here keeps the speakerphone fallback below from overriding a headset
            // route.
            return
        }
        // Sem fone: viva-voz como saída padrão.
        val speaker = devices.firstOrNull { it is AudioDevice.Speakerphone }
        if (speaker != null && selected !is AudioDevice.Speakerphone) {
            handler.selectDevice(speaker)
            runCatching { audioManager.isSpeakerphoneOn = true }
        }
    }

    companion object {
        /**
         * List order sets priority: Bluetooth, then wired, then speakerphone, then earpiece.
         */
        private val DEFAULT_ROUTE: List<Class<out AudioDevice>> =
            listOf(AudioDevice.BluetoothHeadset::class.java, AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java, AudioDevice.Earpiece::class.java)
        private val SPEAKER_ONLY = listOf(AudioDevice.Speakerphone::class.java)
    }
}
