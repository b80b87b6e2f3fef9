/*
 * Stand-in support, not the app: starts the stand-ins for the three outside timing sites
 * (ElbeVo, Everlaps, LiveRC) on 127.0.0.1 and points the app's OutsideHosts at them, for the
 * README start command and the tests that need them.
 */
package stubs.timing

import stubs.elbevo.ElbeVoServer
import stubs.everlaps.EverlapsServer
import stubs.liverc.LiveRcServer

class TimingSites : AutoCloseable {
    val elbeVo = ElbeVoServer().start()
    val everlaps = EverlapsServer().start()
    val liveRc = LiveRcServer().start()

    init {
        elbeVo.pointApp()
        everlaps.pointApp()
        liveRc.pointApp()
    }

    override fun close() {
        elbeVo.stop()
        everlaps.stop()
        liveRc.stop()
    }
}
