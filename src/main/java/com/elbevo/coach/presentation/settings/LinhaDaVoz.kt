package com.elbevo.coach.presentation.settings

import com.elbevo.coach.data.local.AppSettings
import com.elbevo.coach.data.local.SettingsRepository

/**
 * As linhas da voz do coach sobre o próprio carro: cada uma liga-se e desliga-se nas definições.
 * [chave] é o nome da linha nos textos e [descricao] o que ela diz. Uma linha [fixa] não muda.
 */
enum class LinhaDaVoz(val chave: String, val descricao: String, val fixa: Boolean = false) {
    TEMPO_DE_VOLTA("pitboard.alertas_tempo_volta", "pitboard.alertas_tempo_volta_desc"),
    CARRO_DA_FRENTE("pitboard.alertas_carro_frente", "pitboard.alertas_carro_frente_desc"),
    CARRO_DE_TRAS("pitboard.alertas_carro_tras", "pitboard.alertas_carro_tras_desc"),
    ULTRAPASSAGENS("pitboard.alertas_ultrapassagem", "pitboard.alertas_ultrapassagem_desc"),
    AMEACA("pitboard.alertas_ameaca", "pitboard.alertas_ameaca_desc"),
    GANHO("pitboard.alertas_ganho", "pitboard.alertas_ganho_desc"),
    RITMO_ESTAVEL("pitboard.alertas_ritmo_estavel", "pitboard.alertas_ritmo_estavel_desc"),
    MELHOR_VOLTA("pitboard.alertas_melhor_volta", "pitboard.alertas_melhor_volta_desc"),
    QUEBRA_DE_RITMO("pitboard.alertas_quebra_ritmo", "pitboard.alertas_quebra_ritmo_desc"),
    CONTAGEM("pitboard.alertas_contagem", "pitboard.alertas_contagem_desc"),
    ULTIMA_VOLTA("pitboard.alertas_ultima_volta", "pitboard.alertas_ultima_volta_desc");

    /** Se a linha está ligada nestas definições. */
    fun ligada(s: AppSettings): Boolean = when (this) {
        TEMPO_DE_VOLTA -> s.announceLapTime
        CARRO_DA_FRENTE -> s.announceFrontCar
        CARRO_DE_TRAS -> s.announceBackCar
        ULTRAPASSAGENS -> s.announceOvertakes
        AMEACA -> s.threatAlerts
        GANHO -> s.targetGainAlerts
        RITMO_ESTAVEL -> s.stablePaceAlerts
        MELHOR_VOLTA -> s.announceBestLap
        QUEBRA_DE_RITMO -> s.announcePaceDrop
        CONTAGEM -> s.announceRemainingTime
        ULTIMA_VOLTA -> s.announceLastLap
    }

    /** Grava a linha ligada ou desligada; nada se escreve se [settings] já a tem assim. */
    suspend fun aplicar(repo: SettingsRepository, on: Boolean, settings: AppSettings) {
        if (ligada(settings) == on) return
        when (this) {
            TEMPO_DE_VOLTA -> repo.setAnnounceLapTime(on)
            CARRO_DA_FRENTE -> repo.setAnnounceFrontCar(on)
            CARRO_DE_TRAS -> repo.setAnnounceBackCar(on)
            ULTRAPASSAGENS -> repo.setAnnounceOvertakes(on)
            AMEACA -> repo.setThreatAlerts(on)
            GANHO -> repo.setTargetGainAlerts(on)
            RITMO_ESTAVEL -> repo.setStablePaceAlerts(on)
            MELHOR_VOLTA -> repo.setAnnounceBestLap(on)
            QUEBRA_DE_RITMO -> repo.setAnnouncePaceDrop(on)
            CONTAGEM -> repo.setAnnounceRemainingTime(on)
            ULTIMA_VOLTA -> repo.setAnnounceLastLap(on)
        }
    }
}
