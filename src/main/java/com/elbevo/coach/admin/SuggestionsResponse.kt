/*
 * Serializable holder for a list of SuggestionItem entries, empty when the field is absent.
 */
package com.elbevo.coach.admin

import kotlinx.serialization.Serializable

@Serializable
data class SuggestionsResponse(
    val suggestions: List<SuggestionItem> = emptyList(),
)
