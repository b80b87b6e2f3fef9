package com.elbevo.coach.admin

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

// Lambda class for items content in team sessions LazyColumn
internal class TeamSessionItemContent(
  private val items: kotlin.collections.List<*>,
  private val viewModel: AdminViewModel,
  private val showAddMemberDialogForSession: MutableState<com.elbevo.coach.admin.TeamSessionSummary?>,
  private val showEditTeamDialogForSession: MutableState<com.elbevo.coach.admin.TeamSessionSummary?>,
  private val showDeleteTeamDialogForSession: MutableState<com.elbevo.coach.admin.TeamSessionSummary?>,
): Function4<LazyItemScope, Int, Composer, Int, Unit> {
  /**
   * Renders one team card per index and remembers its five callbacks, so they keep their identity
   * across recompositions until the session or view model instance changes.
   */
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changedFlags: Int
  ) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changedFlags
    // Bits 0x6 cover scope and bits 0x30 cover index. When the caller left them unset, they are
    // filled by comparing with the last composition: 0x4 or 0x20 means changed, 0x2 or 0x10 means
    // same.
    if (changedFlags and 0x6 == 0) {
      dirty = changedFlags or if (composer.changed(scope)) 0x4 else 0x2
    }
    if (changedFlags and 0x30 == 0) {
      dirty = dirty or if (composer.changed(index)) 0x20 else 0x10
    }
    // Skips only when scope and index are both known unchanged and the low force bit is clear.
    // Otherwise the card is rebuilt.
    if (dirty and 0x93 == 0x92 && composer.skipping) {
      composer.skipToGroupEnd()
    } else {
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1,
            "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // The list is untyped, so an element that is not a TeamSessionSummary throws
      // ClassCastException here.
      val item = items[index] as TeamSessionSummary
      composer.startReplaceGroup(-272859942)
      // Each callback sits in its own group in a fixed order. rememberedValue reads slots by
      // position, so reordering or conditionally skipping a group would return another callback's
      // value.
      composer.startReplaceGroup(-1394272803)
      val addMemberChanged = composer.changedInstance(item)
      val addMemberSession =
          item
      val addMemberState =
          showAddMemberDialogForSession
      var addMemberRemembered = composer.rememberedValue()
      // Empty means first composition. A new item instance rebuilds the action so it never refers
      // to an earlier session.
      if (addMemberChanged || addMemberRemembered == Composer.Companion.Empty) {
        addMemberRemembered = AddMemberAction(
            session = addMemberSession,
            showAddMemberDialogForSession = addMemberState
        )
        composer.updateRememberedValue(addMemberRemembered)
      }
      val onAddMember = addMemberRemembered as () -> Unit
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1394269838)
      val editTeamChanged = composer.changedInstance(item)
      val editTeamSession =
          item
      val editTeamState =
          showEditTeamDialogForSession
      var editTeamRemembered = composer.rememberedValue()
      if (editTeamChanged || editTeamRemembered == Composer.Companion.Empty) {
        editTeamRemembered = EditTeamAction(
            session = editTeamSession,
            showEditTeamDialogForSession = editTeamState
        )
        composer.updateRememberedValue(editTeamRemembered)
      }
      val onEditTeam = editTeamRemembered as () -> Unit
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1394267057)
      val selectViewModelChanged = composer.changedInstance(viewModel)
      val selectViewModel =
          viewModel
      val selectSessionChanged = composer.changedInstance(item)
      val selectSession =
          item
      // Rebuilt when either the view model or the session instance has changed.
      val selectInvalid = selectViewModelChanged or selectSessionChanged
      var selectRemembered = composer.rememberedValue()
      if (selectInvalid || selectRemembered == Composer.Companion.Empty) {
        selectRemembered = SessionSelectAction(
            viewModel = selectViewModel,
            session = selectSession
        )
        composer.updateRememberedValue(selectRemembered)
      }
      // The cast requires SessionSelectAction to be a one-argument function, or it throws.
      val onSelect = selectRemembered as (Any?) -> Unit
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1394263433)
      val commitViewModelChanged = composer.changedInstance(viewModel)
      val commitViewModel =
          viewModel
      val commitSessionChanged = composer.changedInstance(item)
      val commitSession =
          item
      val commitInvalid = commitViewModelChanged or commitSessionChanged
      var commitRemembered = composer.rememberedValue()
      if (commitInvalid || commitRemembered == Composer.Companion.Empty) {
        commitRemembered = SessionCommitAction(
            viewModel = commitViewModel,
            session = commitSession
        )
        composer.updateRememberedValue(commitRemembered)
      }
      // The cast requires SessionCommitAction to be a two-argument function, or it throws.
      val onCommit = commitRemembered as (Any?, Any?) -> Unit
      composer.endReplaceGroup()
      composer.startReplaceGroup(-1394259596)
      val deleteTeamChanged = composer.changedInstance(item)
      val deleteTeamSession =
          item
      val deleteTeamState =
          showDeleteTeamDialogForSession
      var deleteTeamRemembered = composer.rememberedValue()
      if (deleteTeamChanged || deleteTeamRemembered == Composer.Companion.Empty) {
        deleteTeamRemembered = DeleteTeamAction(
            session = deleteTeamSession,
            showDeleteTeamDialogForSession = deleteTeamState
        )
        composer.updateRememberedValue(deleteTeamRemembered)
      }
      val onDeleteTeam = deleteTeamRemembered as () -> Unit
      composer.endReplaceGroup()
      // Passing 0 gives TeamCard no stability information, so it compares every argument itself.
      TeamCard(item, onAddMember, onEditTeam,
          onSelect, onCommit, onDeleteTeam, composer, 0)
      composer.endReplaceGroup()
      // Closes the trace section opened by traceEventStart above.
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    }
  }
}
