/*
 * Wraps the event screen's captured values in a function object, so it can be passed wherever a
 * (LazyListScope) -> Unit is expected. Invoking it with a scope forwards every captured value,
 * plus that scope, to construirSeparadores.
 */
package com.elbevo.coach.presentation.detail

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.graphics.Color
import com.elbevo.coach.data.remote.EventCard
import com.elbevo.coach.data.remote.EventMetadata
import com.elbevo.coach.data.remote.RaceClass

/** Fills the lazy list of the event tabs with the captured event data. */
class ConteudoDosSeparadores(
  private val info: EventMetadata?,
  private val lista: List<RaceClass>,
  private val evento: EventCard,
  private val nome: String,
  private val estado: Pair<String, Color>?,
  private val datas: String,
  private val local: String,
  private val organizador: String,
  private val classe: RaceClass?,
  private val callback: (RaceClass) -> Unit,
  private val context: Context,
) : (LazyListScope) -> Unit {
  /**
   * The argument order must match construirSeparadores's parameters; several are Strings, so
   * swapping two of them would still compile.
   */
  override fun invoke(scope: LazyListScope) {
    construirSeparadores(
      info,
      lista,
      evento,
      nome,
      estado,
      datas,
      local,
      organizador,
      classe,
      callback,
      context,
      scope,
    )
  }
}
