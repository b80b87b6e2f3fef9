package com.elbevo.coach.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.SetSerializer
import kotlinx.serialization.json.Json

/**
 * DataStore-backed persistence for user preferences.
 */
internal val Context.settingsStore: DataStore<Preferences> by preferencesDataStore(name = "pitwall_settings")

/**
 * ignoreUnknownKeys lets stored entries with extra fields still decode; encodeDefaults writes
 * default-valued fields too, so the stored JSON is complete.
 */
private val followedPilotsJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
private val followedPilotsSerializer: KSerializer<Set<FollowedPilot>> = SetSerializer(FollowedPilot.serializer())

/** JSON-encode a set of followed pilots for storage. */
internal fun encodeFollowedPilots(pilots: Set<FollowedPilot>): String =
    followedPilotsJson.encodeToString(followedPilotsSerializer, pilots)

/** Decode a stored followed-pilots string back into a set; blank or unreadable input yields an empty set. */
internal fun decodeFollowedPilots(raw: String?): Set<FollowedPilot> {
    if (raw.isNullOrBlank()) return emptySet()
    // Any decode failure yields an empty set rather than throwing, so corrupt stored data silently
    // drops all followed pilots.
    return runCatching { followedPilotsJson.decodeFromString(followedPilotsSerializer, raw) }
        .getOrDefault(emptySet())
}
