package com.elbevo.coach.intercom

/** O piloto na sala do intercom, de onde chegam os `feed_snapshot` e `pace_status`. */
object FeedPreviewController {
    /** Identidade com que o telemóvel do piloto entra na sala. */
    const val PILOT_IDENTITY = "pilot"
}
