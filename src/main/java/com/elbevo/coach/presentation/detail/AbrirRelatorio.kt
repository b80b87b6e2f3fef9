/*
 * Adapts a five-argument open callback into a function over one report entry, with the event id
 * fixed at construction.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.RunReportEntry

internal class AbrirRelatorio(private val onAbrir: (eventId: String, sectionId: String, reportKey: String, reportType: String, label: String) -> Unit, private val eventId: String) : Function1<RunReportEntry, Unit> {
	override fun invoke(manga: RunReportEntry) {
		// Entry fields go in the callback's order: section, key, type, label.
		onAbrir(eventId, manga.sectionId, manga.reportKey, manga.reportType, manga.label)
	}
}
