package cl.mivavel.app.command;

import cl.mivavel.app.core.StartLaterQueue;

import java.io.File;

/**
 * Handles the INCLUDE command.
 * 
 */
final class IncludeCommand extends Command {

    IncludeCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        File current, include, parent = null;
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_STRING) {
            throw new ScriptException(script.describeExpected("a file name"));
        }
        String name = script.getText();
        script.nextToken();
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        //
        // Make the included file relative to the current file, not to the
        // current working directory.
        //
        if ((current = script.currentFile()) != null) {
            parent = current.getParentFile();
        }
        // With no current file, parent is null and the name is taken relative to the working
        // directory.
        include = name.startsWith("~/") || new File(name).isAbsolute()
                ? parser.getServer().getConfig().resolvePath(name) : new File(parent, name);
        // Checked here so an unreadable file fails before any queue is created.
        if (!include.canRead()) {
            throw new ScriptException("Cannot read configuration file: " + include);
        }
        //
        // Create a StartLaterQueue if there isn't one, to parse the included
        // file. Start all objects in the file and remove the queue, if
        // this file was the last to be parsed.
        //
        StartLaterQueue handler = null;
        // Only an INCLUDE run without a queue creates one. Nested includes, and scripts that
        // already have a queue, add to the existing queue, which its creator starts.
        if (script.getContext() == null) {
            handler = new StartLaterQueue(parser.getServer());
            script.setContext(handler);
        }
        parser.load(include, script);
        if (handler != null) {
            script.setContext(null);
            handler.startAll();
        }
    }
}
