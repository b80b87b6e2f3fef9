package com.elbevo.coach.data.remote.everlaps

/**
 * Each variant wraps one decoded message; only Status and Standings make EverlapsLiveState.apply
 * return a snapshot.
 */
sealed interface EverlapsMessage {
    /** HeatConfig — identidade da sessão + pilotos inscritos. */
    data class HeatConfig(val value: EverlapsHeatConfig) : EverlapsMessage

    /** Status — cronômetro/fase. */
    data class Status(val value: EverlapsHeatStatus) : EverlapsMessage

    /** Standings — uma atualização por piloto (estado parcial). */
    data class Standings(val value: List<EverlapsStanding>) : EverlapsMessage

    /** LapPassing — uid + tempo previsto da próxima volta. */
    data class LapPassing(val value: EverlapsLapPassing) : EverlapsMessage
}
