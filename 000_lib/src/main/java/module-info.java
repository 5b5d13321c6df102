/**
 * The product's shared library: byte buffers, codecs, messages and the server side API.
 */
module cl.mivavel.lib
{
  requires transitive java.logging;

  exports cl.mivavel.lib.util;
}
