package com.elbevo.coach.data.remote

import com.elbevo.coach.BuildConfig

/**
 * The one place that names the outside hosts the app talks to. Each defaults to the address the
 * code names; a run on this machine (the README start command, the tests) points them at the
 * stand-ins on 127.0.0.1, through the system property "pitwall.hosts.NAME" or by setting the field
 * before the clients are created. A %s in a value stands for the variable part of the host
 * (Everlaps' live version N, a LiveRC track's urlId).
 */
object OutsideHosts {
    /** The app's backend; the clients add "/api/v1". */
    var backend: String = setting("backend", BuildConfig.PITWALL_API_BASE)
    var elbevo: String = setting("elbevo", "https://www.elbevo.ch")
    var elbevoWebSocket: String = setting("elbevoWebSocket", "wss://www.elbevo.ch/websocket")
    var everlaps: String = setting("everlaps", "https://everlaps.com")
    /** %s is the live version N of live{N}.everlaps.com. */
    var everlapsLive: String = setting("everlapsLive", "https://live%s.everlaps.com")
    var everlapsLiveSocket: String = setting("everlapsLiveSocket", "wss://live%s.everlaps.com")
    var liveRcPortal: String = setting("liveRcPortal", "https://live.liverc.com")
    /** %s is the track's urlId. */
    var liveRcTrack: String = setting("liveRcTrack", "https://%s.liverc.com")
    var liveRcData: String = setting("liveRcData", "https://livedata.liveracemedia.com")
    var liveRcDataSocket: String = setting("liveRcDataSocket", "wss://livedata.liveracemedia.com")

    private fun setting(name: String, default: String): String =
        System.getProperty("pitwall.hosts.$name") ?: default
}
