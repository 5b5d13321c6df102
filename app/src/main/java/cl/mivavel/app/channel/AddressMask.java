/*
 * Parses "address" or "address/prefixBits" into raw address bytes plus a prefix bit mask, and
 * tests other raw addresses against it. InetAddress.getByName resolves the address part, so a host
 * name is looked up too.
 */
package cl.mivavel.app.channel;

import java.net.InetAddress;

final class AddressMask {

  private final byte[] address;
  private final byte[] mask;
  private final String text;

  AddressMask(String s) throws Exception {
    if(s == null || s.isEmpty()) {
      throw new NullPointerException("hostBits is null or empty");
    }
    this.text = s;
    int i = s.indexOf('/');
    String addr;
    String bits;
    if(i < 0) {
      addr = s;
      bits = null;
    } else {
      addr = s.substring(0, i);
      bits = s.substring(i+1);
    }
    this.address = InetAddress.getByName(addr).getAddress();
    int my_length = this.address.length; // always 4 or 16
    int my_bits_size = my_length<<3; // 32 or 128
    // The prefix must be 1..32 for IPv4 or 1..128 for IPv6, so "/0" or "/33" on IPv4 throws.
    // Non-numeric text makes parseInt throw.
    int my_bits = bits == null ? my_bits_size : Integer.parseInt(bits);
    if(my_bits <= 0 || my_bits > my_bits_size) {
      throw new IllegalArgumentException("Invalid address mask: " + bits);
    }
    // A full-length prefix leaves mask null, and matches then compares every byte exactly.
    if(my_bits == my_bits_size) {
      this.mask = null;
      return;
    }
    byte[] array = new byte[my_length];
    // Sets the first my_bits bits, most significant first. For example, /20 on IPv4 gives FF FF F0
    // 00.
    for(i=0; i<my_bits; ++i) {
      array[(i>>>3)] |= 1 << (7 - (i & 0x07));
    }
    this.mask = array;
  }

  @Override
  public final String toString() {
    return this.text;
  }

  final boolean matches(byte[] otherBytes) {
    if(otherBytes == null) {
      throw new NullPointerException("otherBytes is null");
    }
    int length = otherBytes.length;
    if(length != this.address.length) return false;
    byte[] array;
    if((array = this.mask) == null) {
      for(int i=0; i<length; ++i) {
        if(this.address[i] != otherBytes[i]) {
          return false;
        }
      }
      return true;
    }
    for(int i=0; i<length; ++i) {
      byte mask = array[i];
      // y & mask == x & mask
      if((this.address[i] & mask) != (otherBytes[i] & mask)) {
        return false;
      }
    }
    return true;
  }
}
