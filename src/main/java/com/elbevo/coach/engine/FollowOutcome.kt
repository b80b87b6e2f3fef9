package com.elbevo.coach.engine

/**
 * O resultado de uma rodada de "seguir a sessão".
 */
data class FollowOutcome(
    val session: SessionLabel? = null,
    val laps: List<FollowLap> = emptyList(),
    val heatEndPhrase: String? = null,
    val summaries: List<String> = emptyList(),
) {
    /**
     * True only when all four fields keep their defaults; any non-null phrase, even blank, counts
     * as content.
     */
    val isEmpty: Boolean
        get() = session == null && laps.isEmpty() &&
            heatEndPhrase == null && summaries.isEmpty()
}
