/*
 * Bundles one race header, its competitors' telemetry and two display flags into a snapshot.
 */
package com.elbevo.coach.domain.model

data class RaceSnapshot(
  val header: RaceHeader,
  val competitors: List<CompetitorTelemetry>,
  val showTopN: Boolean,
  val showPit: Boolean
)
