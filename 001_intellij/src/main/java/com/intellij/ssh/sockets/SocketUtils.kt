package com.intellij.ssh.sockets

import java.net.Inet6Address
import java.net.InetAddress

object SocketUtils {
  /**
   * An IPv4 address written in IPv6 form (`::a.b.c.d`) is reached through the IPv4 stack: returns
   * that IPv4 address, or null when [address] needs no change.
   */
  @JvmStatic
  fun getProperAddressIfNeeded(address: InetAddress): InetAddress? {
    if (address !is Inet6Address || !address.isIPv4CompatibleAddress) return null
    // The last 4 of the 16 bytes hold the IPv4 address; getByAddress turns them into an
    // Inet4Address.
    return InetAddress.getByAddress(address.address.copyOfRange(12, 16))
  }
}
