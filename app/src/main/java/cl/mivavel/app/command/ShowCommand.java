/*
 * Handles the console SHOW command by reading one target and printing managed channel sets, server
 * processes, multicast routes or proxy handlers to the script output. execute dispatches on the
 * first token, and parseTarget reads the optional second token for SERVER, MCAST and PROXY. The
 * print helpers format one fixed-width line per item. Every path ends by requiring the end of
 * line, so a trailing token raises a ScriptException after any output has already been printed.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.channel.Channel;
import cl.mivavel.app.channel.ChannelSet;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.legacy.Counters;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.proxy.ProxyHandler;
import java.util.ArrayList;
import java.util.Collections;

final class ShowCommand extends Command {

  ShowCommand(CommandProcessor parser) {
    super(parser);
  }

  @Override
  final void execute(ScriptParser tokens) throws Exception {
    // The first argument decides the form; an empty argument list (TOKEN_END) lists every visible
    // channel set in summary form.
    tokens.nextToken();
    switch (tokens.getTokenType()) {
      case ScriptParser.TOKEN_IDENTIFIER:
        // The uppercased identifier is either one of the three keywords or, by default, the name
        // of a managed object.
        String name = tokens.getUpperText();
        switch (name) {
          case "SERVER":
            String serverName = parseTarget(tokens, "SERVER");
            // No target, "*" and "+" all mean every server; here "*" adds no detail, and each line
            // is printed with all=true so servers under a meta server are indented.
            if (serverName == null || "*".equals(serverName) || "+".equals(serverName)) {
              for (Server server : parser.getServer().getSortedServers()) {
                // Hidden servers are skipped in the list and reported as undefined when named, so
                // they never reach the output.
                if (server.isHidden()) continue;
                printServer(tokens, server, true);
              }
            } else {
              Server server = parser.getServer().findServer(serverName);
              if (server == null || server.isHidden()) {
                tokens.print("Server %s is not defined%n", serverName);
              } else {
                printServer(tokens, server, false);
              }
            }
            break;
          case "MCAST":
            String arg = parseTarget(tokens, "MCAST");
            // arg may be null, "*", "+" or an uppercased name; its meaning is left to dumpRoutes.
            parser.getServer().dumpRoutes(tokens,arg);
            break;
          case "PROXY":
            String proxyName = parseTarget(tokens, "PROXY");
            if (proxyName == null || "*".equals(proxyName) || "+".equals(proxyName)) {
              // Proxies are picked by type alone; no isHidden check is made for them, unlike
              // servers and objects.
              for (ManagedComponent component : parser.getServer().getManaged()) {
                if (component instanceof ProxyHandler) {
                  printProxy(tokens, (ProxyHandler) component);
                }
              }
            } else {
              ManagedComponent component = parser.getServer().findManaged(proxyName);
              // instanceof is false for null, so an unknown name and a component that is not a
              // proxy both get the "not defined" message.
              if (component instanceof ProxyHandler) {
                printProxy(tokens, (ProxyHandler) component);
              } else {
                tokens.print("Proxy is not defined: %s%n", proxyName);
              }
            }
            break;
          default:
            // Any other identifier is taken as an object name, e.g. SHOW FOO looks up the managed
            // component FOO.
            showObject(tokens, name);
            break;
        }
        break;
      case ScriptParser.TOKEN_END:
        showObject(tokens, null);
        break;
      case '*':
        showObject(tokens, "*");
        break;
      case '+':
        showObject(tokens, "+");
        break;
      default:
        throw new ScriptException(tokens.describeExpected("an identifier, MCAST, PROXY, SERVER, '*' or '+'"));
    }
    // Each branch above leaves its last argument as the current token, so the next one must be the
    // end of line.
    tokens.nextToken();
    if (tokens.getTokenType() != ScriptParser.TOKEN_END) {
      throw new ScriptException(tokens.describeExpected("the end of line"));
    }
  }

  /**
   * Returns the uppercased identifier, "*" or "+", or null when the line ends after the keyword;
   * name is used only in the error text.
   */
  private static String parseTarget(ScriptParser tokens, String name) {
    tokens.nextToken();
    switch (tokens.getTokenType()) {
      case ScriptParser.TOKEN_IDENTIFIER:
        return tokens.getUpperText();
      case '*':
        return "*";
      case '+':
        return "+";
      case ScriptParser.TOKEN_END:
        break;
      default:
        throw new ScriptException(tokens.describeExpected("an identifier, " + name + ", '*' or '+'"));
    }
    return null;
  }

  /**
   * With no name, "*" or "+", every visible ChannelSet is printed, and only "*" sets all so that
   * each one lists its channels. Null and "+" give one summary line per set with a channel count.
   * A named object is always printed in full, and a visible named component that is not a
   * ChannelSet prints nothing.
   */
  private void showObject(ScriptParser tokens, String name) throws Exception {
    boolean all = "*".equals(name);
    if (name == null || all || "+".equals(name)) {
      for (ManagedComponent object : parser.getServer().getManaged()) {
        if (object.isHidden() || !(object instanceof ChannelSet)) continue;
        printObject(tokens, (ChannelSet) object, all);
      }
    } else {
      ManagedComponent object = parser.getServer().findManaged(name);
      if (object == null || object.isHidden()) {
        tokens.print("Object is not defined: %s%n", name);
      } else if (object instanceof ChannelSet) {
        printObject(tokens, (ChannelSet) object, true);
      }
    }
  }

  private static void printObject(ScriptParser tokens, ChannelSet<?> object, boolean all) throws Exception {
    if (all) {
      tokens.print("%-16s %-16s %-16s %s%n", object.getName(), object.getComponentType(), object.getState(), object.getDescription());
      // Sorting happens on a new list, so the ChannelSet's own collection keeps its order.
      ArrayList<Channel> list = new ArrayList<>(object.getChannels());
      Collections.sort(list, ShowCommand::compareChannels);
      for (Channel channel : list) {
        tokens.print("  %-16s %-16s %-16s %s%n", channel.getId(), channel.getDisplayName(), channel.getState(), channel.getDescription());
      }
    } else {
      tokens.print("%-16s %-16s %-16s %s (channels:%d)%n", object.getName(), object.getComponentType(), object.getState(), object.getDescription(), object.getChannels().size());
    }
  }

  /**
   * Orders channels by ascending type code; Collections.sort is stable, so channels with equal
   * codes keep the order getChannels gave.
   */
  private static int compareChannels (Channel c1, Channel c2) {
    return Integer.compare(c1.getTypeCode(),c2.getTypeCode());
  }

  private static void printServer(ScriptParser tokens, Server server, boolean all) throws Exception {
    String name = server.getName();
    // Indented names still go through the padding below, so a name shorter than 18 characters gets
    // a space and dots up to 18 characters and a longer one is cut to 18. For example, "DB"
    // becomes DB, a space and 15 dots.
    if (all && server.getMetaServer() != null) name = ("  ") + name;
    // pad with dots to a fixed column width
    name = (name + " ................").substring(0, 18);
    Counters counters = server.getStats();
    tokens.print("%s Up:%2d Idle:%2d Run:%2d Min:%2d Max:%2d Queue:%2d%s%n"
            , name
            , counters.getUpCount()
            , counters.getIdleCount()
            , counters.getRunCount()
            , server.getMinCopies()
            , server.getMaxCopies()
            , counters.getQueueCount()
            , serverStatus(server));
  }

  /**
   * Returns at most one suffix, checked in the order traceable, internal, disabled, so a server
   * that is both internal and disabled shows only " Internal". The leading space separates it from
   * the Queue count.
   */
  private static String serverStatus(Server server) {
    if (server.isTraceable()) {
      return(" MetaServer");
    }
    if (server.isInternal()) {
      return(" Internal");
    }
    if (server.isDisabled()) {
      return(" Disabled");
    }
    return("");
  }

  /**
   * Uses the same column layout as a channel-set summary line, with no channel details.
   */
  private static void printProxy(ScriptParser tokens, ProxyHandler data) throws Exception {
    tokens.print("%-16s %-16s %-16s %s%n", data.getName(), data.getComponentType(), data.getState(), data.getDescription());
  }
}
