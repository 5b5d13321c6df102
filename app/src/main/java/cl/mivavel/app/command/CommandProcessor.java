/*
 * Maps upper-case command keywords to Command handlers and runs script input through them. load
 * feeds a UTF-8 file to the shared ScriptParser one line at a time. For each line, execute reads
 * the first token, looks up its handler and lets that handler consume the rest of the line. Each
 * handler receives this processor, so it can reach the SwitchRunner through getServer. A failing
 * line is logged and printed, and loading goes on with the next line.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.SwitchRunner;
import cl.mivavel.app.util.AppLogger;
import cl.mivavel.app.util.CodecUtils;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public final class CommandProcessor {
  private final Map<String, Command> commands;

  private final SwitchRunner server;

  public CommandProcessor(SwitchRunner server) {
    this.server = server;
    // Capacity 50 rounds up to a 64-slot table with a resize threshold of 48, so the 28 entries
    // below fit without rehashing.
    this.commands = new HashMap<>(50);

    this.commands.put("ALTER", new OptionCommand(this));
    this.commands.put("CREDENTIAL", new CredentialCommand(this));
    this.commands.put("DEBUG", new DebugCommand(this));
    this.commands.put("DEFINE", new DefineCommand(this));
    this.commands.put("DELETE", new DeleteCommand(this));
    this.commands.put("DETAIL", new ObjectCommand(this));
    this.commands.put("ENCODE", new PasswordCommand(this));
    this.commands.put("HELP", new HelpCommand(this));
    this.commands.put("INCLUDE", new IncludeCommand(this));
    this.commands.put("LICENSE", new LicenseCommand(this));
    this.commands.put("LOGLEVEL", new LogLevelCommand(this));
    this.commands.put("MAIL", new MailCommand(this));
    this.commands.put("REINIT", new ReinitCommand(this));
    this.commands.put("RUN", new PriorityCommand(this));
    this.commands.put("SERVICE", new ServiceCommand(this));
    this.commands.put("SET", new ParameterCommand(this));
    this.commands.put("SETENV", new EnvironmentCommand(this));
    this.commands.put("SHUTDOWN", new NowCommand(this));
    this.commands.put("START", new SuspendCommand(this));
    this.commands.put("STARTORDER", new PriorityListCommand(this));
    this.commands.put("STATS", new StatsCommand(this));
    this.commands.put("STATUS", new ShowCommand(this));
    this.commands.put("STOP", new StopCommand(this));
    this.commands.put("SVALUE", new ValueCommand(this));
    this.commands.put("TRACE", new TraceCommand(this));
    this.commands.put("UNLOAD", new UnloadCommand(this));
    this.commands.put("VERSION", new VersionCommand(this));
    this.commands.put("WRITE", new WriteCommand(this));
  }

  public final SwitchRunner getServer() {
    return server;
  }

  /**
   * Reads exactly one token to pick the command; the handler is left positioned after the keyword
   * and is responsible for the remaining tokens and for checking the end of line.
   */
  public final void execute(ScriptParser parser) throws Exception {
    parser.nextToken();

    switch (parser.getTokenType()) {
      case ScriptParser.TOKEN_IDENTIFIER -> {
        String command = parser.getUpperText();
        Command object;

        // Lookup is by exact key, so the keyword as getUpperText returns it must match one of the
        // upper-case keys registered above; otherwise a ScriptException ends this line.
        if ((object = this.commands.get(command)) == null) {
          throw new ScriptException("Unknown command: " + command);
        }

        object.execute(parser);
      }
      // A line that yields the end token first carries no command and is a no-op.
      case ScriptParser.TOKEN_END -> {
        // ignore empty lines
      }
      default -> {
        throw new ScriptException(parser.describeExpected("a valid command"));
      }
    }
  }

  public final void load(File file, ScriptParser parser) throws Exception {
    // pushFile runs before the stream opens, and the finally below pairs it with popFile even when
    // opening or reading fails.
    parser.pushFile(file);

    try (FileInputStream fis = new FileInputStream(file);
         InputStreamReader isr =
           new InputStreamReader(fis, CodecUtils.UTF8_CHARSET);
         BufferedReader reader = new BufferedReader(isr)) {

      AppLogger.info("Loading configuration file: %s", file);

      String line;
      int lineNumber = 0;

      // lineNumber counts from 1 and is used only to locate errors; each line replaces the parser
      // input, so a command cannot span lines.
      while ((line = reader.readLine()) != null) {
        ++lineNumber;

        parser.setInput(line);

        try {
          execute(parser);
        } catch (Throwable throwable) {
          String errorMsg = CodecUtils.describeThrowable(throwable);

          AppLogger.severe("File [%s] line %d: %s",
                           file, lineNumber, errorMsg);

          parser.print("File [%s] line %d: %s%n",
                       file, lineNumber, errorMsg);
        }
      }
    } finally {
      parser.popFile();
    }
  }
}
