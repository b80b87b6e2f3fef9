/*
 * Lifecycle states of the intercom link, including reconnecting after a drop.
 */
package com.elbevo.coach.intercom

enum class IntercomConnection { DISCONNECTED, CONNECTING, CONNECTED, RECONNECTING }
