package com.elbevo.coach.data.remote

/** Event IDs carry their source: "ev-" = Everlaps, "lrc-" = LiveRC. Bare IDs are ElbeVo. */
object EventIds {
    private const val EVERLAPS_PREFIX = "ev-"
    private const val LIVERC_PREFIX = "lrc-"

    /**
     * An "ev-" ID with a non-numeric tail, or a bare "lrc-", matches neither source and falls to
     * ELBEVO.
     */
    fun sourceOf(id: String): EventSource = when {
        everlapsId(id) != null -> EventSource.EVERLAPS
        livercId(id) != null -> EventSource.LIVERC
        else -> EventSource.ELBEVO
    }

    fun everlaps(id: Int): String = EVERLAPS_PREFIX + id
    /**
     * "ev-42" gives 42; "ev-x" or a bare "42" gives null.
     */
    fun everlapsId(id: String): Int? = id.removePrefix(EVERLAPS_PREFIX).takeIf { id.startsWith(EVERLAPS_PREFIX) }?.toIntOrNull()

    fun liverc(accountId: String): String = LIVERC_PREFIX + accountId
    fun livercId(id: String): String? = id.removePrefix(LIVERC_PREFIX).takeIf { id.startsWith(LIVERC_PREFIX) && it.isNotBlank() }
}
