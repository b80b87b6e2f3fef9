package com.elbevo.coach.data.repository

/** Estado da ligação. */
enum class ConnectionState { CONNECTED, CONNECTING, DISCONNECTED }
