/*
 * Draws the settings as one scrolling column of titled sections under a top bar with a back
 * button. Stored settings come in as parameters and every change goes out through a callback, so a
 * control shows its new state only after the caller passes new values back. The only state kept
 * here is local form state, such as text fields and dialog flags, held with remember. Choices
 * backed by an enum loop over that enum's entries, and the private key functions at the end map
 * theme and follow modes to text keys for t.
 */
package com.elbevo.coach.presentation.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elbevo.coach.auth.Session
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.FavoritePilotEntity
import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.engine.FollowMode
import com.elbevo.coach.engine.SaidaDeAudio
import com.elbevo.coach.engine.TtsState
import com.elbevo.coach.i18n.t
import com.elbevo.coach.presentation.pitboard.PitBoardMode
import com.elbevo.coach.presentation.theme.ThemeMode
import com.elbevo.coach.presentation.theme.pitwallBlack
import com.elbevo.coach.presentation.theme.pitwallDivider
import com.elbevo.coach.presentation.theme.pitwallGray
import com.elbevo.coach.presentation.theme.pitwallWhite
import com.elbevo.coach.presentation.theme.racingAmber
import com.elbevo.coach.presentation.theme.racingGreen
import com.elbevo.coach.presentation.theme.racingRed

/**
 * O ecrã das definições: aparência, voz e idioma, linhas da voz, barra da voz, passagens,
 * pit board, rival, pilotos favoritos, sincronização, conta e a corrida simulada.
 *
 * Não guarda estado de definições: mostra o que o anfitrião lhe passa (lido do
 * [SettingsViewModel]) e devolve cada escolha pelo callback respectivo.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
@Suppress("LongParameterList")
fun SettingsScreen(
    settings: AppSettings,
    session: Session?,
    account: AccountUiState,
    favoritePilots: List<FavoritePilotEntity>,
    syncState: String?,
    ttsState: TtsState,
    saidaDeAudio: SaidaDeAudio,
    barraDaVoz: BarraDaVoz,
    demoActive: Boolean,
    onBack: () -> Unit,
    onThemeMode: (ThemeMode) -> Unit,
    onLanguage: (AppLanguage) -> Unit,
    onTtsEnabled: (Boolean) -> Unit,
    onTtsRate: (Float) -> Unit,
    onVoiceLine: (LinhaDaVoz, Boolean) -> Unit,
    onFollowMode: (FollowMode) -> Unit,
    onPitBoardMode: (PitBoardMode) -> Unit,
    onRival: (String?) -> Unit,
    onAddPilot: (String, String, String) -> Unit,
    onRemoveFavoritePilot: (String) -> Unit,
    onRemoveFollowedPilot: (FollowedPilot) -> Unit,
    onTestVoice: () -> Unit,
    onRefreshSaidaDeAudio: () -> Unit,
    onSync: () -> Unit,
    onRefreshAccount: () -> Unit,
    onUpdateAvatar: (String?) -> Unit,
    onLogout: () -> Unit,
    onLogin: () -> Unit,
    onDemoRace: () -> Unit,
) {
    // The scaffold's inner padding is applied before verticalScroll, so the scrolling area starts
    // below the top bar. The 12/8 dp padding after it sits inside the scrolled content and scrolls
    // with it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(t("definicoes.titulo"), fontWeight = FontWeight.Bold, fontSize = 16.sp) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // The description goes through t, so screen readers announce the back
                        // action in the chosen language.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = t("comum.voltar"))
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            SectionTitle(t("definicoes.seccao_tema"))
            // One radio row per theme entry; the row whose mode equals settings.themeMode is the
            // only one marked.
            ThemeMode.entries.forEach { mode ->
                OptionRow(t(chaveDoTema(mode)), settings.themeMode == mode) { onThemeMode(mode) }
            }

            SectionTitle(t("definicoes.seccao_voz_idioma"))
            Text(t("definicoes.idioma_language"), color = pitwallGray, fontSize = 12.sp)
            // Languages use their own label instead of a t key, so their names do not change with
            // the selected language.
            AppLanguage.entries.forEach { lang ->
                OptionRow(lang.label, settings.language == lang) { onLanguage(lang) }
            }
            SettingsDivider()
            // A saída de áudio é relida de 1,5 em 1,5 s enquanto o ecrã está aberto.
            LaunchedEffect(Unit) { refreshSaidaDeAudio(onRefreshSaidaDeAudio) }
            // The same refresh callback also goes into this section, besides the repeating effect
            // above.
            SettingsSectionContent(settings, onTtsEnabled, onTtsRate, ttsState, onRefreshSaidaDeAudio, saidaDeAudio, onTestVoice)

            SectionTitle(t("equipa.o_que_diz_de_mim"))
            // Each switch reads its state from ligada over the current settings, so after a tap it
            // flips only once the caller passes settings with the new value.
            LinhaDaVoz.entries.forEach { linha ->
                ToggleRow(t(linha.chave), linha.ligada(settings), { onVoiceLine(linha, it) }, t(linha.descricao))
            }
            SettingsDivider()
            BarraDaVozRow(barraDaVoz)

            SectionTitle(t("pitboard.voz_pilotos_seguir"))
            FollowMode.entries.forEach { modo ->
                OptionRow(t(chaveDoModo(modo)), settings.followMode == modo) { onFollowMode(modo) }
            }
            // Each followed pilot gets a removable row, and removal passes the whole FollowedPilot
            // rather than a key.
            settings.followedPilots.forEach { pilot ->
                // A pilot without a name goes by its keys (its transponder).
                val nome = pilot.name.ifBlank { pilot.keys.joinToString(" · ") }
                // A positive car number is put in front, e.g. car 12 shows "#12 " followed by the
                // name. A number of zero or below shows the name alone.
                ItemRow(if (pilot.carNumber > 0) "#${pilot.carNumber} $nome" else nome) {
                    onRemoveFollowedPilot(pilot)
                }
            }

            SectionTitle(t("definicoes.pit_board"))
            // Unlike themes and follow modes, PitBoardMode carries its own text key in chave.
            PitBoardMode.entries.forEach { mode ->
                OptionRow(t(mode.chave), settings.pitBoardMode == mode) { onPitBoardMode(mode) }
            }
            Text(t("definicoes.compacto_posicao_ultima_volta_medio"), color = pitwallGray, fontSize = 11.sp)

            SectionTitle(t("equipa.marcar_rival_espec_fico_transponder"))
            RivalRow(settings.rivalTransponder, onRival)

            SectionTitle(t("pitboard.favoritos_em_pista"))
            FavoritePilotsSection(favoritePilots, onAddPilot, onRemoveFavoritePilot)
            OutlinedButton(onClick = onSync, modifier = Modifier.fillMaxWidth()) { Text(t("definicoes.sincronizar")) }
            // A null sync state hides the line, and any non-null message is shown in green
            // whatever it reports.
            syncState?.let { Text(it, color = racingGreen, fontSize = 12.sp) }

            SectionTitle(t("definicoes.seccao_conta"))
            // Shows either a login prompt or the signed-in controls, depending on whether session
            // is null.
            AccountSection(session, account, onRefreshAccount, onUpdateAvatar, onLogout, onLogin)

            SectionTitle(t("intercom.teste_corrida_voz"))
            // demoActive reaches only the button's content; a tap always calls onDemoRace.
            Button(onClick = onDemoRace, modifier = Modifier.fillMaxWidth()) { DemoButtonLabel(demoActive) }
        }
    }
}

/** Um interruptor com o seu nome (e, se houver, o que faz por baixo). */
@Composable
internal fun ToggleRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, descricao: String? = null) {
    // A linha inteira é o interruptor.
    Row(
        modifier = Modifier.fillMaxWidth().toggleable(checked, role = Role.Switch, onValueChange = onCheckedChange)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight gives the text column all the width the switch does not take, so long
        // descriptions wrap instead of pushing the switch off the row.
        Column(Modifier.weight(1f)) {
            Text(label, color = pitwallWhite, fontSize = 14.sp)
            descricao?.let { Text(it, color = pitwallGray, fontSize = 11.sp) }
        }
        // With onCheckedChange null, the Switch takes no input of its own. The row's toggleable
        // handles taps and the switch role, so the whole row is one target and a tap on the switch
        // is not handled twice.
        Switch(
            checked = checked,
            onCheckedChange = null,
            colors = SwitchDefaults.colors(checkedTrackColor = racingGreen, checkedThumbColor = pitwallBlack),
        )
    }
}

@Composable
internal fun SettingsDivider() {
    HorizontalDivider(color = pitwallDivider, modifier = Modifier.padding(vertical = 4.dp))
}

@Composable
private fun SectionTitle(text: String) {
    // Kotlin's uppercase() does not depend on the locale, so titles are upper-cased the same way
    // in every app language.
    Text(
        text.uppercase(),
        color = racingGreen,
        fontSize = 12.sp,
        fontWeight = FontWeight.Black,
        modifier = Modifier.padding(top = 20.dp, bottom = 6.dp),
    )
}

@Composable
private fun OptionRow(label: String, selected: Boolean, onClick: () -> Unit) {
    // The row and the radio button both call onClick, so a tap on either selects. Tapping the row
    // that is already selected still calls it again.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick, colors = RadioButtonDefaults.colors(selectedColor = racingGreen))
        Text(label, color = pitwallWhite, fontSize = 14.sp)
    }
}

/** Uma linha de lista com o botão de a tirar. */
@Composable
private fun ItemRow(text: String, onRemove: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.padding(start = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted text takes the spare width and keeps the remove button at the row's end.
        Text(text, color = pitwallWhite, fontSize = 13.sp, modifier = Modifier.weight(1f))
        TextButton(onClick = onRemove) { Text(t("admin.remover"), color = racingRed, fontSize = 12.sp) }
    }
}

/** A barra da voz: quanto da manga a voz passou a falar, o que ficou por dizer e o atraso. */
@Composable
private fun BarraDaVozRow(barra: BarraDaVoz) {
    Column(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(t("definicoes.barra_voz_titulo"), color = pitwallWhite, fontSize = 14.sp)
        // A missing percentage shows as a dash in whichever message uses it.
        val pct = barra.pedidoPct ?: "—"
        when (barra.origem) {
            OrigemDaMedicao.AO_VIVO -> {
                Text(t("definicoes.barra_voz_ao_vivo", pct), color = racingGreen, fontSize = 12.sp)
                // The delay is formatted to one decimal in the device's default locale, so 2.34 s
                // becomes 2.3 or 2,3 depending on that locale.
                Text(t("definicoes.barra_voz_atraso", "%.1f".format(barra.atrasoSec)), color = pitwallGray, fontSize = 12.sp)
            }
            // This message gets the session name as well as the percentage.
            OrigemDaMedicao.ULTIMA_MANGA ->
                Text(t("definicoes.barra_voz_ultima_manga", barra.nomeDaManga, pct), color = pitwallGray, fontSize = 12.sp)
            OrigemDaMedicao.SEM_HISTORICO ->
                Text(t("definicoes.barra_voz_sem_historico"), color = pitwallGray, fontSize = 12.sp)
        }
        // The count of lines left unsaid is hidden when there is no history. Otherwise it is amber
        // when above zero and gray at zero, e.g. 3 is amber and 0 is gray.
        if (barra.origem != OrigemDaMedicao.SEM_HISTORICO) {
            Text(t("definicoes.barra_voz_por_dizer", barra.porDizer), color = if (barra.porDizer > 0) racingAmber else pitwallGray, fontSize = 12.sp)
        }
    }
}

@Composable
private fun RivalRow(rival: String?, onRival: (String?) -> Unit) {
    // Keyed on the stored rival, so when the caller passes a different rival the field resets to
    // it and unsaved typing is dropped. A null rival starts the field empty.
    val input = remember(rival) { mutableStateOf(rival.orEmpty()) }
    OutlinedTextField(
        value = input.value,
        onValueChange = { input.value = it },
        label = { Text(t("equipa.transponder_rival_8847291")) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Um campo em branco tira o rival.
        OutlinedButton(onClick = { onRival(input.value.trim().ifBlank { null }) }) { Text(t("comum.guardar")) }
        // Remove appears only when a rival is stored and sends null, the same as saving a blank
        // field. A non-blank value is trimmed before it is sent, so "  123 " goes out as "123".
        if (rival != null) OutlinedButton(onClick = { onRival(null) }) { Text(t("admin.remover")) }
    }
}

@Composable
private fun FavoritePilotsSection(
    favoritePilots: List<FavoritePilotEntity>,
    onAddPilot: (String, String, String) -> Unit,
    onRemoveFavoritePilot: (String) -> Unit,
) {
    // These states have no key and are not cleared on cancel. Text typed before dismissing the
    // dialog is still there when it reopens, as long as the section stays composed.
    val pilotNameInput = remember { mutableStateOf("") }
    val transponderInput = remember { mutableStateOf("") }
    val clubInput = remember { mutableStateOf("") }
    val showAddDialog = remember { mutableStateOf(false) }
    // An empty list shows a hint, and the add button below appears in both cases.
    if (favoritePilots.isEmpty()) {
        Text(t("definicoes.nenhum_piloto_favorito_guardado_podes"), color = pitwallGray, fontSize = 12.sp)
    }
    // Blank transponder and club values are dropped and the rest are joined with " · ". For
    // example, transponder 123 with no club shows "name (123)", and with both blank only the name
    // shows. Removal goes by the pilot's id.
    favoritePilots.forEach { pilot ->
        val detalhe = listOf(pilot.transponder, pilot.club).filter { it.isNotBlank() }.joinToString(" · ")
        ItemRow(if (detalhe.isBlank()) pilot.name else "${pilot.name} ($detalhe)") { onRemoveFavoritePilot(pilot.id) }
    }
    OutlinedButton(onClick = { showAddDialog.value = true }, modifier = Modifier.fillMaxWidth()) {
        Text(t("definicoes.adicionar_piloto_favorito"))
    }
    if (showAddDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddDialog.value = false },
            title = { Text(t("definicoes.adicionar_piloto_favorito")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(t("definicoes.guarda_por_nome_transponder_ambos"), fontSize = 12.sp)
                    // Each pair links a label key to its state, so one loop builds all three
                    // fields.
                    listOf(
                        "equipa.campo_nome_piloto" to pilotNameInput,
                        "definicoes.transponder_opcional" to transponderInput,
                        "definicoes.clube_pais_opcional" to clubInput,
                    ).forEach { (chave, campo) ->
                        OutlinedTextField(
                            value = campo.value,
                            onValueChange = { campo.value = it },
                            label = { Text(t(chave)) },
                            singleLine = true,
                        )
                    }
                }
            },
            confirmButton = favoritePilotsAddButton(
                onAddPilot, pilotNameInput, transponderInput, clubInput, showAddDialog,
            ) { Text(t("comum.adicionar")) },
            dismissButton = { TextButton(onClick = { showAddDialog.value = false }) { Text(t("comum.cancelar")) } },
        )
    }
}

@Composable
private fun AccountSection(
    session: Session?,
    account: AccountUiState,
    onRefreshAccount: () -> Unit,
    onUpdateAvatar: (String?) -> Unit,
    onLogout: () -> Unit,
    onLogin: () -> Unit,
) {
    // Without a session only the login prompt is drawn. The return comes before the remember calls
    // below, so the avatar dialog flag and the gallery launcher exist only while signed in.
    if (session == null) {
        Text(t("definicoes.conta_necessaria_para_sessoes_partilhada"), color = pitwallGray, fontSize = 12.sp)
        Button(
            onClick = onLogin,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = racingGreen, contentColor = pitwallBlack),
        ) { Text(t("definicoes.entrar_com_google"), fontWeight = FontWeight.Bold) }
        return
    }
    // The gallery result is ignored when no image comes back, e.g. when the picker is closed
    // without a choice.
    val showAvatarDialog = remember { mutableStateOf(false) }
    // A foto escolhida na galeria fica como endereço do avatar.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { onUpdateAvatar(it.toString()) }
    }
    Text(t("definicoes.sessao_activa_email", session.user.email), color = pitwallWhite, fontSize = 13.sp)
    // No entitlements means no credit line. An unlimited plan shows the plan text; otherwise the
    // remaining and included credits fill the template in that order.
    account.entitlements?.let { e ->
        val creditos = if (e.unlimited) {
            t("definicoes.creditos_plano_ilimitado")
        } else {
            t("definicoes.creditos_restantes", e.credits.remaining, e.credits.included)
        }
        Text(creditos, color = racingGreen, fontSize = 13.sp)
    }
    // A non-null account error shows in red above the buttons.
    account.error?.let { Text(it, color = racingRed, fontSize = 12.sp) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Refresh is disabled while the account is loading, so repeated taps cannot start a second
        // refresh from here.
        OutlinedButton(onClick = onRefreshAccount, enabled = !account.loading, content = accountUpdateLabel(account))
        OutlinedButton(onClick = { showAvatarDialog.value = true }) {
            Text(t("definicoes.toca_para_alterar_foto"), fontSize = 12.sp)
        }
    }
    // Sign-out calls onLogout directly, with no confirmation dialog.
    Button(
        onClick = onLogout,
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(containerColor = racingRed),
    ) { Text(t("definicoes.sair"), fontWeight = FontWeight.Bold) }
    if (showAvatarDialog.value) {
        AlertDialog(
            onDismissRequest = { showAvatarDialog.value = false },
            title = { Text(t("definicoes.foto_perfil")) },
            text = {
                Column {
                    Text(t("definicoes.escolhe_como_queres_definir_tua"), fontSize = 12.sp)
                    TextButton(onClick = { showAvatarDialog.value = false; galeria.launch("image/*") }) {
                        Text(t("definicoes.escolher_galeria"))
                    }
                    // Passing null asks for the avatar to be reset, which this option presents as
                    // the original photo.
                    TextButton(onClick = { showAvatarDialog.value = false; onUpdateAvatar(null) }) {
                        Text(t("definicoes.repor_foto_original_google"))
                    }
                }
            },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showAvatarDialog.value = false }) { Text(t("comum.cancelar")) } },
        )
    }
}

/**
 * The when has no else, so a new ThemeMode entry fails to compile until it gets a key here.
 */
private fun chaveDoTema(mode: ThemeMode): String = when (mode) {
    ThemeMode.DARK_RACING -> "definicoes.tema_verde_racing"
    ThemeMode.DARK_CYAN -> "definicoes.tema_ciano_neon"
    ThemeMode.DARK_AMBER -> "definicoes.tema_amarelo_solar"
    ThemeMode.DARK_ORANGE -> "definicoes.tema_laranja_circuito"
    ThemeMode.DARK_MAGENTA -> "definicoes.tema_magenta_laser"
    ThemeMode.DARK_PURPLE -> "definicoes.tema_purpura_pitlane"
    ThemeMode.HIGH_CONTRAST_LIGHT -> "definicoes.tema_solar_daylight"
    ThemeMode.SYSTEM -> "definicoes.tema_sistema"
}

/**
 * Exhaustive like chaveDoTema: each FollowMode entry needs a key here, and the result is passed to
 * t.
 */
private fun chaveDoModo(modo: FollowMode): String = when (modo) {
    FollowMode.OFF -> "aovivo.desligado"
    FollowMode.SELECTED -> "selecao.seguir_escolhidos"
    FollowMode.ALL -> "selecao.seguir_todos"
}
