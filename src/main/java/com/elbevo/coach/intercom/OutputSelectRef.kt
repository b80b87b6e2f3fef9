/*
 * Wraps the view model as a function object that forwards each string to selectOutput.
 */
package com.elbevo.coach.intercom

internal class OutputSelectRef(private val viewModel: IntercomViewModel) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        viewModel.selectOutput(p1)
    }
}
