/*
 * Feeds the settings screen from its view model. Eight state flows are collected into Compose
 * state, and a new value in any of them recomposes this function and passes every current value
 * down again. Each view-model action is wrapped once in a callback object held by remember, keyed
 * on the view model. Recompositions therefore hand the screen the same objects, and a new view
 * model instance gets new wrappers. Back, login and demo race pass straight through from the
 * caller.
 */
package com.elbevo.coach.presentation.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.elbevo.coach.AudioOutputRefresher
import com.elbevo.coach.FavoritePilotAdder
import com.elbevo.coach.FollowModeSetter
import com.elbevo.coach.LanguageSetter
import com.elbevo.coach.LogoutRef
import com.elbevo.coach.PitBoardModeSetter
import com.elbevo.coach.RefreshAccountRef
import com.elbevo.coach.RemoveFavoritePilotRef
import com.elbevo.coach.RemoveFollowedPilotRef
import com.elbevo.coach.SetRivalRef
import com.elbevo.coach.SyncCloudRef
import com.elbevo.coach.ThemeModeSetter
import com.elbevo.coach.TtsEnabledSetter
import com.elbevo.coach.TtsRateSetter
import com.elbevo.coach.UpdateAvatarRef
import com.elbevo.coach.VoiceLineToggler
import com.elbevo.coach.VoiceTester

/**
 * Liga o [SettingsViewModel] ao [SettingsScreen]: o estado lido do view model e cada acção
 * pelo seu método. O que sai das definições (voltar, entrar, corrida simulada) fica com quem chama.
 */
@Composable
fun SettingsHost(
    viewModel: SettingsViewModel,
    demoActive: Boolean,
    onBack: () -> Unit,
    onLogin: () -> Unit,
    onDemoRace: () -> Unit,
) {
    // collectAsState with no initial value works on a StateFlow and starts from its current value,
    // so the first frame already shows the stored values rather than a placeholder.
    val settings by viewModel.settings.collectAsState()
    val session by viewModel.session.collectAsState()
    val account by viewModel.account.collectAsState()
    val favoritePilots by viewModel.favoritePilots.collectAsState()
    val syncState by viewModel.syncState.collectAsState()
    val ttsState by viewModel.ttsState.collectAsState()
    val saidaDeAudio by viewModel.saidaDeAudio.collectAsState()
    val barraDaVoz by viewModel.barraDaVoz.collectAsState()
    // The nine state values are passed by position and must follow the order of the screen's
    // parameters. The callbacks are passed by name, so their order does not matter.
    SettingsScreen(
        settings, session, account, favoritePilots, syncState, ttsState, saidaDeAudio, barraDaVoz, demoActive,
        onBack = onBack,
        onThemeMode = remember(viewModel) { ThemeModeSetter(viewModel) },
        onLanguage = remember(viewModel) { LanguageSetter(viewModel) },
        onTtsEnabled = remember(viewModel) { TtsEnabledSetter(viewModel) },
        onTtsRate = remember(viewModel) { TtsRateSetter(viewModel) },
        onVoiceLine = remember(viewModel) { VoiceLineToggler(viewModel) },
        onFollowMode = remember(viewModel) { FollowModeSetter(viewModel) },
        onPitBoardMode = remember(viewModel) { PitBoardModeSetter(viewModel) },
        onRival = remember(viewModel) { SetRivalRef(viewModel) },
        onAddPilot = remember(viewModel) { FavoritePilotAdder(viewModel) },
        onRemoveFavoritePilot = remember(viewModel) { RemoveFavoritePilotRef(viewModel) },
        onRemoveFollowedPilot = remember(viewModel) { RemoveFollowedPilotRef(viewModel) },
        onTestVoice = remember(viewModel) { VoiceTester(viewModel) },
        onRefreshSaidaDeAudio = remember(viewModel) { AudioOutputRefresher(viewModel) },
        onSync = remember(viewModel) { SyncCloudRef(viewModel) },
        onRefreshAccount = remember(viewModel) { RefreshAccountRef(viewModel) },
        onUpdateAvatar = remember(viewModel) { UpdateAvatarRef(viewModel) },
        onLogout = remember(viewModel) { LogoutRef(viewModel) },
        onLogin = onLogin,
        onDemoRace = onDemoRace,
    )
}
