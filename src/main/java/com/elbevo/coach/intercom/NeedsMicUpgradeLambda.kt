/*
 * True only when connected, the role may publish audio, and persisted is false.
 */
package com.elbevo.coach.intercom

private class NeedsMicUpgradeLambda : suspend (IntercomState, Boolean) -> Boolean {
    override suspend fun invoke(state: IntercomState, persisted: Boolean): Boolean =
        state.connection == IntercomConnection.CONNECTED &&
            state.role.canPublishAudio &&
            !persisted
}
