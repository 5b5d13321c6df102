/*
 * Keeps a list of address masks parsed from a space-separated string and decides whether a
 * connected socket's peer is allowed. parse replaces the list, and isAllowed compares the peer's
 * raw address bytes with each mask in order. An empty list admits every connected peer.
 */
package cl.mivavel.app.channel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.ArrayList;
import java.util.List;

final class AddressList {

  private final List<AddressMask> masks = new ArrayList<>(10);

  final int size() {
    return this.masks.size();
  }

  @Override
  public final String toString() {
    int size = this.masks.size();
    if(size == 0) return "";
    StringBuilder sb = new StringBuilder(size*20);
    for(AddressMask mask: this.masks) {
      if(sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(mask.toString());
    }
    return sb.toString();
  }

  final void parse(String addresses) throws Exception {
    if(addresses == null) {
      throw new NullPointerException("addresses is null");
    }
    // The list is cleared first, so parse replaces the old list rather than adding to it; if an
    // entry fails to parse, the entries before it stay in the list.
    this.masks.clear();
    for(String s: addresses.split(" ")) {
      s = s.trim();
      if(s.length() > 0) {
        this.masks.add(new AddressMask(s));
      }
    }
  }

  final boolean isAllowed(AsynchronousSocketChannel asocket) throws IOException {
    if(asocket == null) {
      throw new NullPointerException("asocket is null");
    }
    SocketAddress remoteSa = asocket.getRemoteAddress();
    // An unconnected socket has no remote address and is denied, even when the list is empty.
    if(remoteSa == null) return false;
    if(this.masks.isEmpty()) return true;
    InetAddress otherAddress = ((InetSocketAddress)remoteSa).getAddress();
    if(otherAddress == null) {
      throw new NullPointerException("otherAddress is null");
    }
    if(this.masks.isEmpty()) return true; // always allow all
    // An IPv4 peer gives 4 bytes and an IPv6 peer 16, and a mask only matches its own length.
    byte[] otherBytes = otherAddress.getAddress();
    for(AddressMask am: this.masks) {
      if(am.matches(otherBytes)) {
        return true;
      }
    }
    return false;
  }
}
