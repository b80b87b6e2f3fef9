/*
 * Holds the admin screen state and derives the filtered user and team lists from it each time they
 * are read. Both lists split their search query into normalized tokens and keep an entry only when
 * its joined, normalized text contains every token. Users must also pass the selected UserFilter
 * before any text is checked.
 */
package com.elbevo.coach.admin

data class AdminUiState(
    val isLoading: Boolean = false,
    val dashboard: AdminDashboardData = AdminDashboardData(),
    val userSearchQuery: String = "",
    val userFilter: UserFilter = UserFilter.ALL,
    val teamSearchQuery: String = "",
    val selectedTab: Int = 0,
    val errorMessage: String? = null,
    val feedbackMessage: String? = null,
    val suggestions: List<SuggestionItem> = emptyList(),
    val validUntil: String = "",
    val validityMessage: String = ""
) {
    // Users matching the selected filter whose searchable text contains every query token
    val filteredUsers: List<UserActivitySummary>
        get() {
            val tokens = userSearchQuery.toTokens()
            return dashboard.users.filter { user ->
                val matchesFilter = when (userFilter) {
                    UserFilter.ALL      -> true
                    // SUBSCRIBED leaves out admins even when they are subscribed. FREE needs both
                    // no subscription and plan "free", so an unsubscribed user on another plan
                    // matches neither filter.
                    UserFilter.SUBSCRIBED -> user.isSubscribed && user.plan != "admin"
                    UserFilter.FREE     -> !user.isSubscribed && user.plan == "free"
                    UserFilter.ADMINS   -> user.plan == "admin"
                    UserFilter.BANNED   -> user.isBanned
                }
                if (!matchesFilter) return@filter false
                if (tokens.isEmpty()) return@filter true
                val haystack = listOf(
                    user.name, user.email, user.plan,
                    user.teamsJoined.joinToString(" ")
                ).joinToString(" ").normalizeTokens()
                // This is a substring match, not a whole-word match: "ann" matches "joanna".
                // Accents are stripped on both sides, so "jose" finds "José".
                tokens.all { haystack.contains(it) }
            }
        }

    // Teams whose searchable text, including member details, contains every query token
    val filteredTeams: List<TeamSessionSummary>
        get() {
            val tokens = teamSearchQuery.toTokens()
            return dashboard.teams.filter { team ->
                if (tokens.isEmpty()) return@filter true
                val membersText = team.membersList.joinToString(" ") { "${it.displayName} ${it.email} ${it.role}" }
                val haystack = listOf(
                    team.teamName, team.pilotName, team.eventName, team.status,
                    team.members.joinToString(" "), membersText
                ).joinToString(" ").normalizeTokens()
                tokens.all { haystack.contains(it) }
            }
        }
}
