/*
 * Forwards each received intercom payload to the view model, passing the sender identity and its
 * JSON body.
 */
package com.elbevo.coach.session

import com.elbevo.coach.intercom.DadoRecebido
import kotlinx.coroutines.flow.FlowCollector

internal class IncomingDataCollector(
    private val viewModel: RaceSessionViewModel
) : FlowCollector<DadoRecebido> {
    override suspend fun emit(recebido: DadoRecebido) {
        viewModel.handleIncomingData(recebido.deIdentity, recebido.json)
    }
}
