/*
 * Identifies a followed pilot across live competitors and event participants by aliases, the
 * trimmed transponder and name with blanks dropped. Aliases are compared case-insensitively. merge
 * folds a matched competitor's new aliases and car number into a followed pilot, and reconcile
 * applies that across a followed set. toggle adds or removes a pilot by a shared alias, and
 * missingFrom lists the followed pilots that no competitor matches.
 */
package com.elbevo.coach.presentation.follow

import com.elbevo.coach.data.local.FollowedPilot
import com.elbevo.coach.data.remote.Participant
import com.elbevo.coach.domain.model.CompetitorTelemetry

/**
 * For example, transponder " 123 " with a blank name gives {"123"}.
 */
fun CompetitorTelemetry.followAliases(): Set<String> =
    setOfNotNull(transponder.trim().ifBlank { null }, pilotName.trim().ifBlank { null })

fun Participant.followAliases(): Set<String> =
    setOfNotNull(transponder.trim().ifBlank { null }, name.trim().ifBlank { null })

fun CompetitorTelemetry.asFollowedPilot(): FollowedPilot =
    FollowedPilot(pilotName.trim(), carNumber.coerceAtLeast(0), followAliases())

/**
 * A car number that does not parse becomes 0, e.g. "12A" → 0.
 */
fun Participant.asFollowedPilot(): FollowedPilot =
    FollowedPilot(name.trim(), carNumber.trim().toIntOrNull() ?: 0, followAliases())

fun FollowedPilot.matches(competitor: CompetitorTelemetry): Boolean =
    competitor.followAliases().any { alias -> keys.any { key -> key.equals(alias, ignoreCase = true) } }

fun FollowedPilot.matches(participant: Participant): Boolean =
    participant.followAliases().any { alias -> keys.any { key -> key.equals(alias, ignoreCase = true) } }

fun FollowedPilot.merge(competitor: CompetitorTelemetry): FollowedPilot {
    val keysToAdd = competitor.followAliases()
        .filter { alias -> keys.none { it.equals(alias, ignoreCase = true) } }
    // A car number of 0 or below counts as unknown and never replaces the stored one.
    val newCar = competitor.carNumber > 0 && competitor.carNumber != carNumber
    if (keysToAdd.isEmpty() && !newCar) return this
    // The name changes to the competitor's only when that name is a newly added alias.
    val counterpartName = competitor.pilotName.trim().takeIf { it.isNotBlank() && it in keysToAdd }
    return copy(
        name = counterpartName ?: name,
        carNumber = if (competitor.carNumber > 0) competitor.carNumber else carNumber,
        keys = keys + keysToAdd,
    )
}

/** Removes the first followed pilot sharing a key with [pilot]; otherwise adds [pilot]. */
fun Set<FollowedPilot>.toggle(pilot: FollowedPilot): Set<FollowedPilot> {
    val existing = firstOrNull { followed -> followed.keys.any { key -> pilot.keys.any { key.equals(it, ignoreCase = true) } } }
    return if (existing != null) minus(existing) else plus(pilot)
}

/**
 * Each pilot merges with its first matching competitor only, and pilots that end up equal collapse
 * into one element of the set.
 */
fun Set<FollowedPilot>.reconcile(competitors: List<CompetitorTelemetry>): Set<FollowedPilot> =
    map { pilot -> competitors.firstOrNull(pilot::matches)?.let(pilot::merge) ?: pilot }.toSet()

fun Set<FollowedPilot>.missingFrom(competitors: List<CompetitorTelemetry>): List<FollowedPilot> =
    filter { pilot -> competitors.none(pilot::matches) }
