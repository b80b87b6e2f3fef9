/*
 * STAND-IN for the LiveKit SDK's AudioSwitchHandler (see LiveKit.kt beside this file): lists the
 * phone's audio outputs from AudioManager, follows plugged and unplugged devices, routes to the
 * chosen device (or the first available of preferredDeviceList) and reports both to its listeners.
 */
package io.livekit.android.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import com.twilio.audioswitch.AudioDevice
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Reads the output devices from AudioManager on start and on each plug or unplug. It keeps a
 * device passed to selectDevice while that device is still present; otherwise it takes the first
 * type in preferredDeviceList that is present, and failing that any device. It then hands the list
 * and the choice to every listener. The only routing it applies is the speakerphone flag.
 */
class AudioSwitchHandler(context: Context) {
    var audioMode: Int = AudioManager.MODE_IN_COMMUNICATION
    var focusMode: Int = AudioManager.AUDIOFOCUS_GAIN
    var manageAudioFocus: Boolean = true
    var audioAttributeUsageType: Int = AudioAttributes.USAGE_VOICE_COMMUNICATION
    var audioAttributeContentType: Int = AudioAttributes.CONTENT_TYPE_SPEECH
    var preferredDeviceList: List<Class<out AudioDevice>> = listOf(
        AudioDevice.BluetoothHeadset::class.java, AudioDevice.WiredHeadset::class.java,
        AudioDevice.Earpiece::class.java, AudioDevice.Speakerphone::class.java,
    )

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val listeners = CopyOnWriteArrayList<(List<AudioDevice>, AudioDevice?) -> Unit>()
    @Volatile private var chosen: AudioDevice? = null
    @Volatile private var started = false
    private var focusRequest: AudioFocusRequest? = null
    private val deviceCallback = object : AudioDeviceCallback() {
        override fun onAudioDevicesAdded(added: Array<out AudioDeviceInfo>) = update()
        override fun onAudioDevicesRemoved(removed: Array<out AudioDeviceInfo>) = update()
    }

    fun registerAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners += listener
    }

    fun unregisterAudioDeviceChangeListener(listener: (List<AudioDevice>, AudioDevice?) -> Unit) {
        listeners -= listener
    }

    fun start() {
        if (started) return
        started = true
        audioManager.mode = audioMode
        if (manageAudioFocus) {
            val attributes = AudioAttributes.Builder().setUsage(audioAttributeUsageType).setContentType(audioAttributeContentType).build()
            focusRequest = AudioFocusRequest.Builder(focusMode).setAudioAttributes(attributes).build().also(audioManager::requestAudioFocus)
        }
        audioManager.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))
        update()
    }

    fun stop() {
        if (!started) return
        started = false
        audioManager.unregisterAudioDeviceCallback(deviceCallback)
        focusRequest?.let(audioManager::abandonAudioFocusRequest)
        focusRequest = null
        chosen = null
    }

    /** Routes to [device]; null goes back to the preferred route. */
    fun selectDevice(device: AudioDevice?) {
        chosen = device
        if (started) update()
    }

    private fun update() {
        if (!started) return
        val devices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { info ->
            when (info.type) {
                AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> AudioDevice.Earpiece()
                AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> AudioDevice.Speakerphone()
                AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES, AudioDeviceInfo.TYPE_USB_HEADSET -> AudioDevice.WiredHeadset()
                AudioDeviceInfo.TYPE_BLUETOOTH_SCO, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP ->
                    AudioDevice.BluetoothHeadset(info.productName?.toString()?.takeIf { it.isNotBlank() } ?: "Bluetooth")
                else -> null
            }
        }.distinct()
        val selected = chosen?.takeIf { it in devices }
            ?: preferredDeviceList.firstNotNullOfOrNull { type -> devices.firstOrNull { type.isInstance(it) } }
            ?: devices.firstOrNull()
        audioManager.isSpeakerphoneOn = selected is AudioDevice.Speakerphone
        listeners.forEach { it(devices, selected) }
    }
}
