/*
 * Holds every value the settings screen action needs and replays them as one call. As a function
 * of a Composer and an Int, it can be passed wherever such a function is expected, and each invoke
 * forwards the stored values and both call arguments to settingsScreenAction.
 */
package com.elbevo.coach.presentation.settings

import androidx.compose.runtime.Composer
import com.elbevo.coach.auth.PitwallUser
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.engine.SaidaDeAudio
import com.elbevo.coach.engine.TtsState

/**
 * All properties are val and never changed here, so repeated invokes differ only in p1 and p2.
 */
class SettingsScreenActionLambda(
    val settings: AppSettings,
    val items: List<String>,
    val text: String,
    val onAudioSelected: (String) -> Unit,
    val onVoiceSelected: (String) -> Unit,
    val onVolumeChanged: (Float) -> Unit,
    val onRateChanged: (Float) -> Unit,
    val ttsState: TtsState,
    val audio: SaidaDeAudio,
    val onRefreshAudio: () -> Unit,
    val onTestVoice: () -> Unit,
    val onDeleteVoice: (String) -> Unit,
    val voiceBar: BarraDaVoz,
    val isVoiceEnabled: Boolean,
    val onSaveFavorite: (String, Int) -> Unit,
    val onSelectFavorite: (String) -> Unit,
    val onRemoveFavorite: () -> Unit,
    val onAddPilot: (String, String, String) -> Unit,
    val onLogin: (String) -> Unit,
    val onLogout: (String) -> Unit,
    val isLoading: Boolean,
    val onOpenDialog: () -> Unit,
    val onClose: () -> Unit,
    val onConfirm: () -> Unit,
    val onAccountAction: (AccountDeleteResultMode) -> Unit,
    val user: PitwallUser?,
    val account: AccountUiState,
    val onRefreshAccount: () -> Unit,
    val onSync: () -> Unit,
    val onLink: () -> Unit,
    val onUnlink: () -> Unit,
    val onRetry: () -> Unit,
    val rowIndex: Int,
    val columnIndex: Int,
    val slotIndex: Int,
    val pilotIndex: Int,
    val clubIndex: Int,
    val modeIndex: Int
) : Function2<Composer, Int, Unit> {
    /**
     * p1 is the current Composer and p2 an Int passed through unchanged; both go last.
     */
    override fun invoke(p1: Composer, p2: Int) {
        // Argument order must match settingsScreenAction's parameters, since neighbours share
        // types, such as the Int indices or the () -> Unit callbacks, so a swap would still
        // compile.
        settingsScreenAction(settings, items, text, onAudioSelected, onVoiceSelected, onVolumeChanged, onRateChanged, ttsState, audio, onRefreshAudio, onTestVoice, onDeleteVoice, voiceBar, isVoiceEnabled, onSaveFavorite, onSelectFavorite, onRemoveFavorite, onAddPilot, onLogin, onLogout, isLoading, onOpenDialog, onClose, onConfirm, onAccountAction, user, account, onRefreshAccount, onSync, onLink, onUnlink, onRetry, rowIndex, columnIndex, slotIndex, pilotIndex, clubIndex, modeIndex, p1, p2)
    }
}
