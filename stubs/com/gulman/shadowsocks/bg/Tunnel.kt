// Stand-in for the VPN engine's tunnel: no TUN device or proxy here. It opens a TCP connection to the
// server and says whether it could.
package com.gulman.shadowsocks.bg

import java.net.InetSocketAddress
import java.net.Socket

object Tunnel {
    /** The connected socket, or null when host:port can't be reached within five seconds. */
    fun open(host: String, port: Int): Socket? = try {
        Socket().apply { connect(InetSocketAddress(host, port), 5000) }
    } catch (e: Exception) {
        null
    }
}
