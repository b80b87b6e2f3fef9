/*
 * Runs each admin job through AdminViewModel, AdminRepository and AppConfigRepository on a
 * signed-in Device against the BackendStandIn: KPIs, user search and filters, bans and deletion,
 * subscriptions and credits, teams and members, suggestions, app validity, and the refusal of a
 * non-admin. Accounts come into being by signing in on devices of their own. dashboard builds the
 * view model and waits for its first load to end. act then runs one call and waits for that call's
 * feedback or an error, so every check sees the reload that follows the action. Results are
 * checked both in the view model's state and in the backend's records.
 */
package com.elbevo.coach.admin

import com.elbevo.coach.auth.Device
import com.elbevo.coach.auth.waitFor
import com.elbevo.coach.data.local.AppLanguage
import com.elbevo.coach.data.repository.AppConfigRepository
import com.elbevo.coach.data.repository.SuggestionRepository
import com.elbevo.coach.i18n.Textos
import com.elbevo.coach.i18n.TextosDeFora
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

/** The dashboard's view model as the app builds it (injected constructors, backend from OutsideHosts) for [email]. */
fun adminViewModel(backend: BackendStandIn, email: String): AdminViewModel {
    // The client carries the session of the e-mail signed in here. Whether it may act as admin is
    // decided by the backend, as aNonAdminIsRefused shows for another e-mail.
    val device = Device(backend)
    device.signIn(email)
    return AdminViewModel(AdminRepository(device.client, device.json), AppConfigRepository(device.client, device.json), TextosDeFora(device.settings))
}

/** Each admin job through the app's AdminViewModel and AdminRepository against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AdminViewModelTest {
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    /** Signs [email] in on a device of its own and returns its id on the backend. */
    private fun account(email: String): String = Device(backend).signIn(email).user.id

    private fun text(chave: String, vararg args: Any) = Textos.get(AppLanguage.PT, chave, *args)

    /** The dashboard after its first load. */
    private fun dashboard(email: String = "admin@example.com"): AdminViewModel {
        val viewModel = adminViewModel(backend, email)
        // The wait also ends on an error, because a refused load leaves the user list empty. After
        // a successful load the list is never empty, since it holds the signed-in account.
        waitFor("the first load") { viewModel.state.value.let { !it.isLoading && (it.dashboard.users.isNotEmpty() || it.errorMessage != null) } }
        return viewModel
    }

    /** Runs one action and waits until its feedback stands and the reload after it has come back. */
    private fun AdminViewModel.act(feedback: String, action: AdminViewModel.() -> Unit): AdminUiState {
        action()
        // Waiting for this action's own feedback text keeps the earlier action's state from ending
        // the wait. An error also ends it, so the assertNull reports a refusal instead of a
        // timeout.
        waitFor(feedback) { state.value.let { !it.isLoading && (it.feedbackMessage == feedback || it.errorMessage != null) } }
        assertNull(state.value.errorMessage)
        return state.value
    }

    /**
     * single throws if the e-mail is missing from the dashboard or listed twice.
     */
    private fun AdminUiState.user(email: String) = dashboard.users.single { it.email == email }

    @Test
    fun kpisAndUsersWithSearchAndFilter() {
        account("admin@example.com")
        account("ana.pilot@example.com")
        account("bruno@example.com")
        val viewModel = dashboard()
        val kpis = viewModel.state.value.dashboard.kpis
        assertEquals(listOf(3, 1, 2, 0), listOf(kpis.totalUsers, kpis.adminUsers, kpis.freeUsers, kpis.activeSubscriptions))

        viewModel.setUserSearchQuery("  ÁNA  pilot")
        assertEquals(listOf("ana.pilot@example.com"), viewModel.state.value.filteredUsers.map { it.email })
        viewModel.setUserSearchQuery("")
        viewModel.setUserFilter(UserFilter.ADMINS)
        assertEquals(listOf("admin@example.com"), viewModel.state.value.filteredUsers.map { it.email })
        viewModel.setUserFilter(UserFilter.FREE)
        // FREE lists both accounts that are not admin, in the order they signed in.
        assertEquals(listOf("ana.pilot@example.com", "bruno@example.com"), viewModel.state.value.filteredUsers.map { it.email })
    }

    @Test
    fun banWithReasonUnbanAndDeleteAUser() {
        val ana = account("ana@example.com")
        val bruno = account("bruno@example.com")
        val viewModel = dashboard()

        // The ban must store both the flag and the reason, and the BANNED filter then lists only
        // Ana.
        var state = viewModel.act(text("admin.utilizador_banido_com_sucesso")) { banUser(ana, "spam") }
        assertEquals(true to "spam", state.user("ana@example.com").let { it.isBanned to it.banReason })
        viewModel.setUserFilter(UserFilter.BANNED)
        assertEquals(listOf(ana), viewModel.state.value.filteredUsers.map { it.userId })
        // A banned account is refused by the backend from then on.
        assertTrue(runCatching { account("ana@example.com") }.isFailure)

        state = viewModel.act(text("admin.utilizador_desbloqueado_com_sucesso")) { unbanUser(ana) }
        assertFalse(state.user("ana@example.com").isBanned)
        // Signed in outside runCatching, so a refusal after the unban fails the test.
        account("ana@example.com")

        // Deleting removes the backend record as well as the dashboard entry.
        state = viewModel.act(text("admin.conta_utilizador_apagada_com_sucesso")) { deleteUser(bruno) }
        assertNull(backend.user("bruno@example.com"))
        assertFalse(state.dashboard.users.any { it.userId == bruno })
    }

    @Test
    fun subscriptionForDaysAndCredits() {
        val ana = account("ana@example.com")
        val viewModel = dashboard()

        var state = viewModel.act(text("admin.subscricao_atribuida_por_dias", 10)) { grantSubscription(ana, 10) }
        val until = backend.user("ana@example.com")!!.subscribedUntil!!
        // Ten days is 240 hours. toHours truncates, and time passes between the grant and this
        // check, so 239 also counts: 239 h 59 min reads as 239.
        assertTrue(Duration.between(Instant.now(), until).toHours() in 239..240)
        assertTrue(state.user("ana@example.com").isSubscribed)
        assertEquals(1, state.dashboard.kpis.activeSubscriptions)
        viewModel.setUserFilter(UserFilter.SUBSCRIBED)
        assertEquals(listOf(ana), viewModel.state.value.filteredUsers.map { it.userId })

        // After the adjustment the included credits are 7, and so are the remaining ones, since
        // none were used.
        state = viewModel.act(text("admin.creditos_ajustados_para", 7)) { adjustCredits(ana, 7) }
        assertEquals(7, backend.user("ana@example.com")!!.includedCredits)
        assertEquals(7, state.user("ana@example.com").creditsRemaining)
    }

    @Test
    fun teamsAndTheirMembers() {
        val ana = account("ana@example.com")
        val bruno = account("bruno@example.com")
        val viewModel = dashboard()

        // The new team starts as a draft, with its owner Ana as its only member in the pilot role.
        var state = viewModel.act(text("admin.equipa_criada_com_sucesso_sistema")) {
            createTeam("Drako Racing", "Ana Silva", "501", ownerEmail = "ana@example.com")
        }
        var team = state.dashboard.teams.single()
        assertEquals(listOf("Drako Racing", "Ana Silva", "501", "draft"), listOf(team.teamName, team.pilotName, team.eventName, team.status))
        assertEquals(listOf(ana to "pilot"), team.membersList.map { it.userId to it.role })
        val id = team.sessionId

        state = viewModel.act(text("admin.dados_equipa_actualizados_com_sucesso")) { updateTeam(id, "Drako 2", "Ana S.", "502", "ended") }
        team = state.dashboard.teams.single()
        assertEquals(listOf("Drako 2", "Ana S.", "502", "ended"), listOf(team.teamName, team.pilotName, team.eventName, team.status))

        state = viewModel.act(text("admin.membro_adicionado_equipa")) { addMemberToTeam(id, "bruno@example.com", "coach") }
        assertEquals("coach", state.dashboard.teams.single().membersList.single { it.userId == bruno }.role)
        state = viewModel.act(text("admin.papel_membro_alterado_para", "spotter")) { changeMemberRole(id, bruno, "spotter") }
        assertEquals("spotter", state.dashboard.teams.single().membersList.single { it.userId == bruno }.role)
        // The team search matches a member's name and role, so the team stays listed while Bruno
        // is a spotter, and the same query finds nothing once he is removed.
        viewModel.setTeamSearchQuery("bruno spotter")
        assertEquals(1, viewModel.state.value.filteredTeams.size)
        state = viewModel.act(text("admin.membro_removido_equipa")) { removeMemberFromTeam(id, bruno) }
        assertTrue(viewModel.state.value.filteredTeams.isEmpty())
        assertEquals(listOf(ana), state.dashboard.teams.single().membersList.map { it.userId })

        // An unknown e-mail: the backend's message shows, loading stops, nothing changes.
        viewModel.addMemberToTeam(id, "nobody@example.com", "coach")
        waitFor("the refusal") { viewModel.state.value.errorMessage != null }
        assertEquals("No account with that e-mail.", viewModel.state.value.errorMessage)
        assertFalse(viewModel.state.value.isLoading)

        // Deleting the team must empty both the dashboard list and the backend's teams.
        state = viewModel.act(text("admin.equipa_removida_sistema")) { deleteTeam(id) }
        assertTrue(state.dashboard.teams.isEmpty() && backend.teams.isEmpty())
    }

    @Test
    fun suggestionsList() = runBlocking {
        val device = Device(backend)
        device.signIn("ana@example.com")
        // Ana sends the suggestion before the dashboard loads; the admin must see its text, its
        // context, the display name ana and her e-mail.
        SuggestionRepository(device.client, device.json).send("Say the gap behind", "pitboard")
        val viewModel = dashboard()
        waitFor("the suggestions") { viewModel.state.value.suggestions.isNotEmpty() }
        val suggestion = viewModel.state.value.suggestions.single()
        assertEquals(
            listOf("Say the gap behind", "pitboard", "ana", "ana@example.com"),
            listOf(suggestion.text, suggestion.context, suggestion.displayName, suggestion.email),
        )
    }

    @Test
    fun appValiditySetByTheAdminIsWhatEveryoneReads() = runBlocking {
        backend.appValidUntil = "2031-01-01"
        val viewModel = dashboard()
        waitFor("the validity") { viewModel.state.value.validUntil == "2031-01-01" }

        // The date typed as 5/3/2024 is stored as 2024-03-05, so the first number is taken as the
        // day and the second as the month.
        val state = viewModel.act(text("admin.validade_app_actualizada")) { setAppValidUntil("5/3/2024", "Pede a versão nova") }
        assertEquals("2024-03-05" to "Pede a versão nova", state.validUntil to state.validityMessage)
        // What the expiry wall of any other account reads.
        val other = Device(backend)
        other.signIn("ana@example.com")
        val read = AppConfigRepository(other.client, other.json).validity()
        assertEquals("Pede a versão nova", read.message)
        // Another account reads the same message, and any date after 2024-03-05, such as
        // 2025-01-01, counts as expired.
        assertTrue(read.isExpired("2025-01-01"))

        // A malformed date is refused before anything is sent.
        viewModel.setAppValidUntil("2024/3")
        waitFor("the refusal") { viewModel.state.value.errorMessage != null }
        assertEquals(text("admin.formato_data_invalido_use_aaaa"), viewModel.state.value.errorMessage)
        assertEquals("2024-03-05", backend.appValidUntil)

        // A blank date is accepted and clears the stored validity on the backend.
        viewModel.act(text("admin.validade_app_actualizada")) { setAppValidUntil(" ") }
        assertEquals("", backend.appValidUntil)
    }

    @Test
    fun aNonAdminIsRefused() {
        val ana = account("ana@example.com")
        // The first load ends with the backend's refusal, so the user list stays empty.
        val viewModel = dashboard("pilot@example.com")
        assertEquals("Only an admin may do this.", viewModel.state.value.errorMessage)
        assertTrue(viewModel.state.value.dashboard.users.isEmpty())

        // The ban is refused too, and the backend record of Ana stays unbanned.
        viewModel.banUser(ana, "no")
        waitFor("the refusal") { viewModel.state.value.let { !it.isLoading && it.errorMessage != null } }
        assertFalse(backend.user("ana@example.com")!!.banned)
    }
}
