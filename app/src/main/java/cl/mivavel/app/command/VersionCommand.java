/*
 * Prints operating system, Java runtime, server and library version lines after checking that
 * VERSION has no arguments.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;

final class VersionCommand extends Command {

  VersionCommand(CommandProcessor command) {
    super(command);
  }

  @Override
  final void execute(ScriptParser parser) throws Exception {
    // VERSION
    //
    parser.nextToken();

    // -1 is the end of line
    if (parser.getTokenType() != ScriptParser.TOKEN_END) {
      throw new ScriptException(parser.describeExpected("the end of line"));
    }

    parser.print("%s%n", CodecUtils.getOsInfo());
    parser.print("%s%n", CodecUtils.getJavaInfo());
    parser.print("Acme Server %s%n", SwitchRunner.readVersion());

    Package pkg;

    String version;

    // The library version comes from the implementation version of the package holding Message,
    // which is null when no manifest supplies it; in that case the fixed string is printed
    // instead.
    if ((pkg = Message.class.getPackage()) != null &&
        (version = pkg.getImplementationVersion()) != null) {

      parser.print("Acme Library %s%n", version);
    } else {
      parser.print("Acme Library %s%n", "1.1.19601220.093000");
    }
  }
}
