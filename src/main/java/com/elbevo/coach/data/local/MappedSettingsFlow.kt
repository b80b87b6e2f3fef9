/*
 * Adapts the DataStore Preferences flow into an AppSettings flow by routing upstream emissions
 * through a SettingsCollector.
 */
package com.elbevo.coach.data.local

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Flow de AppSettings derivado dos Preferences do DataStore. */
class MappedSettingsFlow(
    private val upstream: Flow<Preferences>,
    private val repository: SettingsRepository
) : Flow<AppSettings> {
    override suspend fun collect(collector: FlowCollector<AppSettings>) {
        // Each collect starts a fresh upstream collection.
        upstream.collect(SettingsCollector(collector, repository))
    }
}
