/*
 * Exercises RaceSessionViewModel against a BackendStandIn started for each test instance; each
 * TeamDevice signs an account in and builds its repository, team config and view model over that
 * backend. Every step issues a view model call, then blocks in until for the state that shows the
 * backend replied, so the steps run in order. ownerWithTeam gives most tests an owner with team
 * access and one draft session. A second TeamDevice on the same email acts as another launch or
 * device, reading what the first saved.
 */
package com.elbevo.coach.session

import com.elbevo.coach.auth.offMain
import com.elbevo.coach.intercom.CoachRelay
import com.elbevo.coach.qr.InviteCodeHelper
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.backend.BackendStandIn

@RunWith(RobolectricTestRunner::class)
class RaceSessionViewModelTest {
    private val backend = BackendStandIn().start()

    @After
    fun tearDown() = backend.stop()

    /**
     * Access is granted before the draft is created; the first listed session is returned once the
     * list is not empty, and with one draft it is the only one.
     */
    private fun ownerWithTeam(email: String = "ana@example.com"): Pair<TeamDevice, RaceSession> {
        val owner = TeamDevice(backend, email).apply { grantTeamAccess() }
        owner.viewModel.createDraft("4720", "Drako Racing", "Hugo Martin", "7723301")
        val team = owner.viewModel.until { it.sessions.isNotEmpty() }.sessions.first()
        return owner to team
    }

    @Test
    fun aDraftTeamIsListedUpdatedStartedEndedAndDeleted() {
        val (owner, team) = ownerWithTeam()
        val vm = owner.viewModel
        // A new team starts as "draft", with the fields createDraft was given: event, class, pilot
        // and transponder.
        assertEquals(listOf("4720", "Drako Racing", "Hugo Martin", "7723301", "draft"),
            listOf(team.eventId, team.className, team.pilotName, team.transponder, team.status))
        vm.changeSessionPilot(team.id, "Chloé Bernard", "7723302")
        // Each change is awaited before the next, so the event change cannot race the pilot change
        // on the backend.
        vm.until { it.selected?.pilotName == "Chloé Bernard" }
        vm.changeSessionEvent(team.id, "4711")
        vm.until { it.selected?.eventId == "4711" }

        // Another start of the app lists the team from the backend, with its changes.
        val again = TeamDevice(backend, "ana@example.com").viewModel.until { it.sessions.isNotEmpty() && it.unlimited }
        // Event ids followed by transponders: "4711" and "7723302" show that both edits reached
        // the backend.
        assertEquals(listOf("4711", "7723302"), again.sessions.map { it.eventId } + again.sessions.map { it.transponder })
        // Both flags come from the admin plan that grantTeamAccess set.
        assertTrue(again.unlimited && again.hasTeamAccess)

        vm.start(team.id)
        // start is awaited through isActive, and the status of the active session is then expected
        // to be "live".
        assertEquals("live", vm.until { it.selected?.isActive == true }.selected?.status)
        vm.end(team.id)
        vm.until { it.selected?.status == "ended" }
        vm.delete(team.id)
        // Deleting the only session empties the list and sets the sessao_eliminada message.
        assertEquals(owner.textos("equipa.sessao_eliminada"), vm.until { it.sessions.isEmpty() }.message)
    }

    @Test
    fun withoutTeamAccessNothingIsPaidAndStartingNeedsTheSubscription() {
        val pilot = TeamDevice(backend, "rui@example.com")
        val vm = pilot.viewModel
        // Waits for the pass status to load, since hasTeamAccess reads false both before and after
        // it arrives.
        val state = vm.until { it.passStatus != null }
        assertFalse(state.hasTeamAccess)
        assertTrue(state.passStatus!!.prices.isNotEmpty())
        var url: String? = null
        // checkoutPass takes a callback for the checkout URL; here the state turns passPaymentsOff
        // and the callback is expected never to run, so url stays null.
        vm.checkoutPass(state.passStatus!!.prices.first().kind) { url = it }
        vm.until { it.passPaymentsOff }
        assertNull(url)

        // Without access a draft can still be created; only start is refused.
        vm.createDraft("4720", "Rui Team", "Rui", null)
        val team = vm.until { it.sessions.isNotEmpty() }.sessions.first()
        vm.start(team.id)
        // The refusal arrives as a message, and the session is expected to stay in "draft".
        assertEquals(pilot.textos("equipa.subscricao_necessaria_dias_conta_piloto"), vm.until { it.message != null && !it.loading }.message)
        assertEquals("draft", vm.state.value.selected?.status)
    }

    @Test
    fun anInviteIsRedeemedFromItsLinkAndItsErrorsAreShown() {
        val (owner, team) = ownerWithTeam()
        owner.viewModel.createInvite(RaceSessionRole.COACH)
        val invite = owner.viewModel.until { it.invite != null }.invite!!
        // The invite URL is the pitwall invites scheme followed by the code.
        assertEquals("pitwall://invites/${invite.code}", invite.url)

        val coach = TeamDevice(backend, "bea@example.com")
        // The URL is padded with spaces, so extractCode must trim it and pull the code out of the
        // link.
        coach.viewModel.redeem(InviteCodeHelper.extractCode(" ${invite.url} ")!!)
        // The wait includes loaded members, so the selected session and role below belong to the
        // joined team.
        val joined = coach.viewModel.until { it.inviteAccepted && !it.loading && it.members.isNotEmpty() }
        assertEquals(team.id, joined.selected?.id)
        assertEquals(coach.textos("equipa.convite_aceite", "Drako Racing"), joined.inviteMessage)
        assertEquals(RaceSessionRole.COACH, joined.currentUserRole)

        val late = TeamDevice(backend, "caio@example.com").viewModel
        // The same code lowercased and split into dashed groups of four must be recognised as the
        // invite the coach already redeemed, which the test expects to give convite_esgotado.
        late.redeem(invite.code.lowercase().chunked(4).joinToString("-"))
        assertEquals(coach.textos("equipa.convite_esgotado"), late.until { it.inviteMessage != null && !it.loading }.message)
        late.redeem("ZZZZ9999")
        late.until { it.message == coach.textos("equipa.convite_nao_encontrado") }
        // validHours = 0 gives an invite that is already out of time when redeemed, expected as
        // convite_expirado.
        val expired = runBlocking { owner.repository.createInvite(team.id, RaceSessionRole.AUDIENCE, validHours = 0) }.getOrThrow()
        late.redeem(expired.code)
        late.until { it.message == coach.textos("equipa.convite_expirado") }
        // None of the failed redeems added a session to this account.
        assertTrue(late.state.value.sessions.isEmpty())
    }

    @Test
    fun membersAreAddedByEmailChangedAndRemovedUpToTheTeamLimit() {
        val (owner, _) = ownerWithTeam()
        val vm = owner.viewModel
        val mechanic = TeamDevice(backend, "duarte@example.com")
        // Signing eva in creates her account, which addMember needs before she can be added.
        TeamDevice(backend, "eva@example.com")
        // The address has padding and capitals; the assertion below expects it stored trimmed and
        // in lower case.
        vm.addMember(" Duarte@Example.com ", RaceSessionRole.MECHANIC, canEditConfig = true)
        // Two members because the owner counts as the first.
        val added = vm.until { it.members.size == 2 }.members.first { it.userId == mechanic.userId }
        assertEquals(listOf("duarte@example.com", RaceSessionRole.MECHANIC, true), listOf(added.email, added.role, added.canEditConfig))

        vm.updateMember(mechanic.userId, RaceSessionRole.SPOTTER, canEditConfig = false)
        vm.until { s -> s.members.any { it.userId == mechanic.userId && it.role == RaceSessionRole.SPOTTER && !it.canEditConfig } }
        vm.addMember("eva@example.com", RaceSessionRole.AUDIENCE, false)
        vm.until { it.members.size == 3 }
        vm.addMember("nobody@example.com", RaceSessionRole.COACH, false)
        // An address with no account is refused with this plain message, not a textos key.
        vm.until { it.message == "No account with that e-mail." }
        // filipe has an account, so the refusal that follows is the per-session people limit,
        // reached here at three members.
        TeamDevice(backend, "filipe@example.com")
        vm.addMember("filipe@example.com", RaceSessionRole.COACH, false)
        vm.until { it.message == owner.textos("equipa.limite_subscricao_pessoas_por_sessao") }

        // The list drops back to two members without the mechanic.
        vm.removeMember(mechanic.userId)
        vm.until { s -> s.members.size == 2 && s.members.none { it.userId == mechanic.userId } }
    }

    @Test
    fun linksBetweenTwoTeamsAreRequestedAcceptedDeclinedAndDisconnected() {
        val (owner, first) = ownerWithTeam()
        val vm = owner.viewModel
        vm.createDraft("4711", "Second", "Marco Rossi", null)
        // The new draft becomes the selected session, which tells it apart from first.
        val second = vm.until { it.sessions.size == 2 && it.selected?.id != first.id }.selected!!

        // The link goes from the selected session, so first is selected before asking for second.
        vm.select(first.id)
        vm.requestSessionLink(second.id)
        val link = vm.until { it.links.isNotEmpty() }.links.single()
        assertEquals(listOf(first.id, second.id, "pending"), listOf(link.fromSessionId, link.toSessionId, link.status))
        // The pending link is also listed with second selected, and it is accepted from there.
        vm.select(second.id)
        vm.acceptSessionLink(vm.until { it.links.isNotEmpty() }.links.single().id)
        vm.until { it.links.singleOrNull()?.status == "accepted" }
        // Disconnect empties the list and sets a message; the pair is then requested again to test
        // a decline.
        vm.disconnectSessionLink(link.id)
        vm.until { it.links.isEmpty() && it.message != null }

        vm.select(first.id)
        vm.requestSessionLink(second.id)
        vm.until { it.links.isNotEmpty() }
        vm.select(second.id)
        vm.declineSessionLink(vm.until { it.links.isNotEmpty() }.links.single().id)
        vm.until { it.links.singleOrNull()?.status == "declined" }
    }

    @Test
    fun theTeamConfigIsSavedByVersionAndAStaleWriteIsTurnedBack() {
        val (owner, _) = ownerWithTeam()
        val vm = owner.viewModel
        // The first edit of a new team, whose config was never loaded, is taken.
        vm.updateTeamAlertConfig(vm.state.value.teamAlertConfig.copy(announceLapTime = false, threatGapSec = 0.4))
        // The first save is awaited as version 2, with the editor name returned as "ana".
        val saved = vm.until { it.configVersion == 2 }
        assertEquals(owner.textos("equipa.alertas_sincronizados_com_toda_equipa"), saved.message)
        assertEquals("ana", saved.teamAlertConfig.lastUpdatedByName)

        // A second device still on version 2 is refused, its edit is undone and version 3 reloaded.
        val other = TeamDevice(backend, "ana@example.com").viewModel
        // A second view model on the same account waits until it has loaded version 2 before it
        // writes.
        other.until { it.selected != null && it.configVersion == 2 }
        // The owner's repository writes at version 2 directly, moving the backend to 3 while other
        // still holds 2.
        runBlocking { owner.repository.putConfig(saved.selected!!.id, 2, owner.device.json.encodeToJsonElement(saved.teamAlertConfig)) }.getOrThrow()
        other.updateTeamAlertConfig(other.state.value.teamAlertConfig.copy(announceOvertakes = false))
        // other's write at version 2 is refused; the wait needs both the message and version 3
        // reloaded.
        val refused = other.until { it.message == owner.textos("equipa.configuracao_foi_alterada_noutro_disposi") && it.configVersion == 3 }
        // announceOvertakes is back to true because the refused edit was undone, and
        // announceLapTime stays false as the owner saved it.
        assertTrue(refused.teamAlertConfig.announceOvertakes)
        assertFalse(refused.teamAlertConfig.announceLapTime)
    }

    @Test
    fun membersApplyTheConfigOnlyWhenTheOwnerSentIt() {
        val (owner, team) = ownerWithTeam()
        owner.viewModel.createInvite(RaceSessionRole.MECHANIC)
        val code = owner.viewModel.until { it.invite != null }.invite!!.code
        val member = TeamDevice(backend, "gil@example.com")
        member.viewModel.redeem(code)
        member.viewModel.until { it.inviteAccepted && !it.loading }
        // The member's active team session is set to this team before a config message for it
        // arrives.
        offMain { member.device.settings.setActiveTeamSessionId(team.id) }

        val payload = owner.device.json.encodeToJsonElement(TeamAlertConfig(announceBackCar = false, threatGapSec = 0.5, lastUpdatedByName = "Ana"))
        // The payload goes through CoachRelay's build and parse as a relayed message would, ending
        // as a JSON object.
        val message = CoachRelay.parsePayload(CoachRelay.teamConfigJson(payload, equipaId = team.id))!!.jsonObject
        // Sent from the member's own id the message is refused as NAO_E_O_DONO, and recebida stays
        // null.
        assertEquals(ConfiguracaoDaEquipa.Decisao.NAO_E_O_DONO, offMain { member.configuracao.aoReceber(member.userId, message) })
        assertNull(member.configuracao.recebida.value)
        // Sent from the owner's id it is APLICADA and reaches the member's device settings.
        assertEquals(ConfiguracaoDaEquipa.Decisao.APLICADA, offMain { member.configuracao.aoReceber(owner.userId, message) })
        val settings = offMain { member.device.settings.currentSettings() }
        assertFalse(settings.announceBackCar)
        // coisasParaAnunciar reflects the applied config: back car off and threat gap 0.5.
        val announced = offMain { member.configuracao.coisasParaAnunciar().first() }!!
        assertEquals(listOf(false, 0.5), listOf(announced.carroDaRetaguarda, announced.limiteAmeacaSegundos))
    }
}
