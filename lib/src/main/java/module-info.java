/**
 * The product's shared library: byte buffers, messages, codec and filter contracts, DTOs and
 * management interfaces.
 */
module cl.mivavel.lib
{
  requires transitive java.logging;
  requires static jakarta.xml.bind;
  requires static jakarta.servlet;
  requires transitive java.sql;
  requires transitive com.jcraft.jsch;

  exports cl.mivavel.lib.aio;
  exports cl.mivavel.lib.channel;
  exports cl.mivavel.lib.client;
  exports cl.mivavel.lib.dto;
  exports cl.mivavel.lib.jmx;
  exports cl.mivavel.lib.message;
  exports cl.mivavel.lib.server;
  exports cl.mivavel.lib.util;

  opens cl.mivavel.lib.dto;
}
