/*
 * Lists the kinds of live alert, each carrying a string id that from() maps back to its constant;
 * DEFAULTS holds the eight declared first, so any alert added later starts off unless added there.
 */
package com.elbevo.coach.engine

/**
 * Tipos de alerta ao vivo.
 */
enum class LiveAlertType(val id: String) {
    /**
     * Ids must stay unique, since from() returns only the first match in declaration order.
     */
    LAP_TIME("lap_time"),
    GAP_AHEAD("gap_ahead"),
    GAP_BEHIND("gap_behind"),
    CLOSING_AHEAD("closing_ahead"),
    THREAT_BEHIND("threat_behind"),
    CATCH_ESTIMATE("catch_estimate"),
    POSITION_CHANGE("position_change"),
    BEST_LAP("best_lap"),

    PACE_DROP("pace_drop"),
    LEADER_GAP("leader_gap"),
    LAST_LAPS("last_laps"),
    RIVAL_BATTLE("rival_battle"),
    LAP_COMPARISON("lap_comparison"),
    FASTEST_OF_HEAT("fastest_of_heat"),
    PACK_POSITION("pack_position"),
    CONSISTENCY("consistency"),
    PIT_STOP("pit_stop"),
    LEADER_CHANGE("leader_change");

    companion object {
        /** Padrão: os 8 primeiros alertas. Os demais nascem desligados. */
        val DEFAULTS: Set<LiveAlertType> = setOf(
            LAP_TIME, GAP_AHEAD, GAP_BEHIND, CLOSING_AHEAD,
            THREAT_BEHIND, CATCH_ESTIMATE, POSITION_CHANGE, BEST_LAP,
        )

        /**
         * Scans entries linearly; an unknown id yields null instead of throwing.
         */
        fun from(id: String): LiveAlertType? = entries.firstOrNull { it.id == id }
    }
}
