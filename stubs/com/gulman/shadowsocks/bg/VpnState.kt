// Stand-in for the VPN engine's states: the engine drives a device (TUN) and is not rebuilt here.
package com.gulman.shadowsocks.bg

enum class VpnState(val canStop: Boolean) {
    Idle(false),
    Connecting(true),
    Connected(true),
    Stopping(false),
    Stopped(false)
}
