/*
 * Dumps the running configuration into a new, timestamped file beside the current configuration
 * file, written as lines using keywords that CommandProcessor registers (set, credential, setenv,
 * define, alter, start, delete). Sections come in a fixed order: header, non-default settings,
 * credentials, environment, servers, proxies, listeners, connectors and a closing banner. Managed
 * components are copied and sorted once with compareServices, then scanned three times, each pass
 * picking one type. writeServer, formatValue and banner produce the per-entry lines, the value
 * text and the 80-column section rulers.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.channel.Connector;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.config.Setting;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedState;
import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.legacy.Server;
import cl.mivavel.app.proxy.ProxyHandler;
import cl.mivavel.app.util.CodecUtils;
import java.io.File;
import java.io.PrintWriter;
import java.net.SocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

final class WriteCommand extends Command {

  /**
   * The pattern yields a dash, an eight-digit date, a dash and a six-digit time, all taken from
   * the local clock to the second; the formatter is static and shared by every WRITE.
   */
  private static final SimpleDateFormat dateFormat =
    new SimpleDateFormat("-yyyyMMdd-HHmmss");

  WriteCommand(CommandProcessor command) {
    super(command);
  }

  @Override
  final void execute(ScriptParser parser) throws Exception {

    // WRITE CONFIGURATION
    //
    parser.nextToken();

    // Only the upper-case text is compared, so CONFIGURATION is accepted in any letter case, and
    // no token-type check is made here.
    if (!"CONFIGURATION".equals(parser.getUpperText())) {
      throw new ScriptException(parser.describeExpected("CONFIGURATION"));
    }

    parser.nextToken();

    // -1 is the end of line
    if (parser.getTokenType() != ScriptParser.TOKEN_END) {
      throw new ScriptException(parser.describeExpected("the end of line"));
    }

    String stamp = dateFormat.format(new Date());

    File configFile = getSettings().getConfigFile();

    String fileName = configFile.getName();

    // The stamp goes before the last dot: app.conf becomes app<stamp>.conf, a.b.conf becomes
    // a.b<stamp>.conf, and a name with no dot simply gets the stamp appended.
    int ix = fileName.lastIndexOf('.');

    String newName = (ix < 0) ? fileName + stamp :
      fileName.substring(0, ix) + stamp + fileName.substring(ix);

    // A null parent, as for a bare file name, makes the new file resolve against the working
    // directory, as java.io.File does for a null parent.
    File newFile = new File(configFile.getParent(), newName);

    // PrintWriter creates or truncates newFile, so a second WRITE within the same second replaces
    // the earlier output; try-with-resources closes the writer before the final message.
    try (PrintWriter writer =
           new PrintWriter(newFile, "UTF-8")) {

      String version = SwitchRunner.readVersion();

      // Write the configuration banner.
      //
      writer.println(banner(null));
      writer.printf("# Configuration of Acme version %s%n", version);
      writer.printf("# File written on %s%n", new Date());
      writer.printf("#%n");
      writer.printf("# Copyright (c) ACME.EXAMPLE - All rights reserved.%n");
      writer.printf("#%n");

      writer.printf("# All  rights  to this file are owned by ACME.EXAMPLE and may only be used under%n");
      writer.printf("# the terms of its associated  license  document.  You  may  NOT  copy,  modify,%n");
      writer.printf("# sublicense,  or distribute part or all of this file, without the prior written%n");
      writer.printf("# permission of ACME.EXAMPLE. In any event, the above copyright notice and  this%n");
      writer.printf("# paragraph must always be included verbatim with this file.%n");
      writer.println(banner(null));

      writer.println();

      // Only settings not at their default are written; secret ones have their value wrapped in
      // double quotes, others go out bare, and %-19s pads the name to 19 columns.
      for (Setting setting : getSettings().getSettings()) {
        if (setting.isDefault()) {
          continue;
        }

        String value = String.valueOf(setting.getValue());

        if (setting.isSecret()) {
          writer.printf("set %-19s \"%s\"%n", setting.getName(), value);
        } else {
          writer.printf("set %-19s %s%n", setting.getName(), value);
        }
      }

      // Here first means the section banner has been written; it stays false until the first name
      // arrives, so an empty list writes neither a banner nor blank lines.
      boolean first = false;

      for (String name : getSettings().getCredentialNames()) {
        if (first == false) {
          first = true;

          writer.println();
          writer.println(banner("Credentials"));
          writer.println();
        }

        String value = getSettings().getCredential(name);

        writer.printf("credential %-12s \"%s\"%n", name, value);
      }

      // Reset so the Environment banner follows the same rule.
      first = false;

      for (String name : getSettings().getPropertyNames()) {
        if (first == false) {
          first = true;

          writer.println();
          writer.println(banner("Environment"));
          writer.println();
        }

        String value = getSettings().getProperty(name);

        writer.printf("setenv %-16s \"%s\"%n", name, value);
      }

      // Print all inactive servers first.
      //
      boolean printedBanner = false;

      // Each traceable server gets its own banner and internal servers are skipped entirely. The
      // Other Servers banner is printed once, at the first remaining server with no meta server; a
      // server that has a meta server and comes earlier falls under whatever banner preceded it.
      for (Server server : this.parser.getServer().getSortedServers()) {
        if (server.isTraceable()) { // it's a MetaServer
          writer.println();
          writer.println(banner("MetaServer " +server.getName()));
        } else if (server.isInternal()) {
          continue; // skip this internal server
        } else if (printedBanner == false) {
          if (server.getMetaServer() == null) {
            printedBanner = true;

            writer.println();
            writer.println(banner("Other Servers"));
          }
        }

        writer.println();

        String name = server.getName();

        if (server.isTraceable()) {
          writer.printf("define %s: METASERVER%n", name);
        } else {
          writer.printf("define %s: SERVER%n", name);
        }

        // A List value becomes one alter line per element; a null value writes nothing for that
        // parameter.
        for (Map.Entry<String, Object> pair : server.toMap().entrySet()) {
          String parameter = pair.getKey();
          Object object;

          if ((object = pair.getValue()) instanceof List) {
            for (Object option : (List<?>)object) {
              String value = formatValue(option);

              writer.printf(" alter %s, %s %s%n", name, parameter, value);
            }
          } else if (object != null) {
            String value = formatValue(object);

            writer.printf(" alter %s, %s %s%n", name, parameter, value);
          }
        }
      }

      // Complete  the list  of  active servers,  order  them with
      // listeners first and then by name, and then write them to the
      // configuration file.
      //
      List<ManagedComponent> entries =
        new ArrayList<>(this.parser.getServer().getManaged());

      // Sorting a copy leaves the collection from getManaged unchanged, and this one sorted list
      // serves all three passes below.
      Collections.sort(entries, WriteCommand::compareServices);

      printedBanner = false;

      for (ManagedComponent entry : entries) {
        if (entry instanceof ProxyHandler) {
          if (printedBanner == false) {
            printedBanner = true;

            writer.println();
            writer.println(banner("Proxies"));
          }

          writer.println();

          writeServer(writer, entry);

          // A start line follows every proxy, listener or connector that is not in STOPPED.
          if (entry.getState() != ManagedState.STOPPED) {
            writer.printf(" start %s%n", entry.getName());
          }
        }
      }

      printedBanner = false;

      // Write Listeners first, then Connectors.
      //
      StringBuilder unmanaged = new StringBuilder();

      for (ManagedComponent entry : entries) {
        if (entry instanceof Listener) {
          if (printedBanner == false) {
            printedBanner = true;

            writer.println();
            writer.println(banner("Listeners"));
          }

          // Hidden listeners are not written as definitions. A "delete name" line is collected for
          // each one and written after the section.
          if (entry.isHidden()) {
            unmanaged.
              append("delete ").
              append(entry.getName()).
              append(System.lineSeparator());
          } else {
            writer.println();

            writeServer(writer, entry);

            if (entry.getState() != ManagedState.STOPPED) {
              writer.printf(" start %s%n", entry.getName());
            }
          }
        }
      }

      // Delete lines for hidden listeners come after the whole Listeners section, separated by one
      // blank line.
      if (unmanaged.length() > 0) {
        writer.println();
        writer.write(unmanaged.toString());
      }

      // Cleared so the connector pass collects only its own delete lines.
      unmanaged.setLength(0);

      printedBanner = false;

      for (ManagedComponent entry : entries) {
        if (entry instanceof Connector) {
          if (printedBanner == false) {
            printedBanner = true;
            writer.println();
            writer.println(banner("Connectors"));
          }

          String name = entry.getName();

          if (entry.isHidden()) {
            unmanaged.
              append("delete ").
              append(name).
              append(System.lineSeparator());
          } else {
            writer.println();

            writeServer(writer, entry);

            if (entry.getState() != ManagedState.STOPPED) {
              writer.printf(" start %s%n", name);
            }
          }
        }
      }

      if (unmanaged.length() > 0) {
        writer.println();
        writer.write(unmanaged.toString());
      }

      writer.println();
      writer.println(banner("End of Configuration File"));
    }

    // Reported only after the writer has closed, so an exception while writing skips this message.
    parser.print("Generated file [%s]%n", newFile);
  }

  /**
   * Writes a define line only when getManagedName is non-null, and only just before the first map
   * entry, so an empty map writes nothing. Without a define line, the first alter starts the block
   * unindented with two spaces after alter, and later ones are indented by one space; with it,
   * every alter is indented. A null first entry still triggers the define line but adds no alter.
   */
  private static void writeServer(PrintWriter writer,
      ManagedComponent entry) {

    boolean first = true;

    String name = entry.getName();

    String managedName = entry.getManagedName();

    for (Map.Entry<String, Object> pair : entry.toMap().entrySet()) {
      if (first && managedName != null) {
        first = false;

        writer.printf("define %s: %s%n", name, managedName);
      }

      String parameter = pair.getKey();
      Object object;

      if ((object = pair.getValue()) instanceof List) {
        for (Object option : (List<?>)object) {
          if (first) {
            first = false;
            writer.printf("alter  %s, %s %s%n",
                        name, parameter, formatValue(option));
          } else {
            writer.printf(" alter %s, %s %s%n",
                        name, parameter, formatValue(option));
          }
        }
      } else if (object != null) {
        if (first) {
          first = false;
          writer.printf("alter  %s, %s %s%n",
                      name, parameter, formatValue(object));
        } else {
          writer.printf(" alter %s, %s %s%n",
                      name, parameter, formatValue(object));
        }
      }
    }
  }

  /**
   * The case null label catches null, which a pattern switch would otherwise reject with
   * NullPointerException, and turns it into an empty string. Strings, URIs and socket addresses
   * are quoted with CodecUtils.quote after conversion, an Exportable supplies its own forWrite
   * text, and anything else uses toString.
   */
  private static String formatValue(Object option) {
    String value;

    switch (option) {
      case String string -> {
        value = CodecUtils.quote(string);
      }
      case Exportable exportable -> {
        value = exportable.forWrite();
      }
      case URI uri -> {
        value = CodecUtils.quote(CodecUtils.uriToString(uri));
      }
      case SocketAddress socketaddress -> {
        value = CodecUtils.quote(CodecUtils.formatAddress(socketaddress));
      }
      case null, default -> {
        value = (option != null) ? option.toString() : "";
      }
    }

    return value;
  }

  /**
   * Pads to 80 characters: banner("Proxies") is "#-- Proxies " (12 characters) plus 68 dashes, and
   * null or empty text gives "#--" plus 77 dashes. Text of 75 or more characters gets no dashes,
   * and beyond 75 the line runs past 80.
   */
  private static String banner(String text) {
    StringBuilder buffer = new StringBuilder(100);

    buffer.append("#--");

    if (text != null && text.isEmpty() == false) {
      buffer.append(' ').append(text).append(' ');
    }

    while (buffer.length() < 80) {
      buffer.append('-');
    }

    return buffer.toString();
  }

  private static int compareServices(ManagedComponent entry1,
      ManagedComponent entry2) {

    // A Listener ranks 1 and everything else ranks 2, so a Listener always sorts first. Ties are
    // broken by getName.
    int value1 = (entry1 instanceof Listener) ? 1 : 2;
    int value2 = (entry2 instanceof Listener) ? 1 : 2;

    // Names are compared with String.compareTo, which is case-sensitive: Zeta sorts before alpha
    // because upper-case letters have lower code points.
    int retValue = Integer.compare(value1, value2);

    if (retValue == 0) {
      retValue = entry1.getName().compareTo(entry2.getName());
    }

    return retValue;
  }
}
