/*
 * Wraps setUrl on IntercomViewModel as a (String) -> Unit text-field callback.
 */
package com.elbevo.coach.intercom

class UrlSetter(
    private val viewModel: IntercomViewModel
) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.setUrl(url)
    }
}
