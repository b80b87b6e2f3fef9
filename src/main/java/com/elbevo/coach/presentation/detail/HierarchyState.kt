/*
 * Tracks report phase loading with the same Idle, Loading, Success and Error shape used for group
 * arrangements.
 */
package com.elbevo.coach.presentation.detail

import com.elbevo.coach.data.remote.ReportPhase

sealed interface HierarchyState {
    data object Idle : HierarchyState
    data object Loading : HierarchyState
    data class Success(val phases: List<ReportPhase>) : HierarchyState
    data class Error(val message: String) : HierarchyState
}
