package com.elbevo.coach.navigation

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tab requests from screens that sit below the app's tab bar: HistoryScreen's "open coach" asks
 * for tab 1. The host that draws the tabs collects [tab].
 */
object TabBus {
    private val _tab = MutableStateFlow(0)
    val tab: StateFlow<Int> = _tab.asStateFlow()

    fun setTab(index: Int) {
        _tab.value = index
    }
}
