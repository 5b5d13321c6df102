/*
 * Shows help text read from .txt files in the configured help directory. With no topic, it scans
 * the directory for *.txt files and prints their base names packed into lines. With a topic, it
 * prints the lowercased file of that name. Either path builds the whole text in a buffer and
 * prints it with one call, and any failure is rethrown as a ScriptException that names the
 * operation.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.util.CodecUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * This class lists the available help topics or shows the help file of a
 * single topic.
 * 
 */
final class HelpCommand extends Command {
    HelpCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser script) throws Exception {
        String topic;
        script.nextToken();
        switch (script.getTokenType()) {
        case ScriptParser.TOKEN_IDENTIFIER:
        case ScriptParser.TOKEN_STRING:
            // The topic is uppercased here and lowercased again for the file name, so "HELP
            // Define" and "HELP define" both read define.txt.
            topic = script.getUpperText();
            script.nextToken();
            break;
        case ScriptParser.TOKEN_END:
            topic = null;
            break;
        default:
            throw new ScriptException(script.describeExpected("a topic name"));
        }
        if (script.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(script.describeExpected("the end of line"));
        }
        if (topic == null) {
            try {
                Path helpPath = getSettings().getHelpDirectory().toPath();
                StringBuilder buffer = new StringBuilder(512);
                buffer.append("Help is available for the following topics:\n");
                StringBuilder line = new StringBuilder(100);
                try (DirectoryStream<Path> stream = 
                        Files.newDirectoryStream(helpPath, "*.txt")) {
                    for (Path path : stream) {
                        File file = path.getFileName().toFile();
                        String helpTopic = file.getName();
                        // Strips the four characters of the ".txt" suffix that the glob
                        // guarantees; for example, define.txt becomes "define".
                        helpTopic = helpTopic.substring(0, helpTopic.length() - 4);
                        // Each name is padded to 11 columns plus a space, so an entry takes at
                        // least 12 characters. Five short names make 60 characters, so a line is
                        // flushed after the sixth one, at 72.
                        line.append("%-11s".formatted(helpTopic)).append(' ');
                        if (line.length() >= 70) {
                            // trim() drops the trailing padding and separator space before the
                            // newline.
                            buffer.append(line.toString().trim()).append('\n');
                            line.setLength(0);
                        }

                    }
                }
                // Flushes the last partial line; an empty directory leaves only the heading line.
                if (line.length() > 0) {
                    buffer.append(line.toString().trim()).append('\n');
                }
                script.print(buffer.toString());
            }
            catch (Exception x) {
                // Errors here, such as a missing help directory reported by newDirectoryStream,
                // are rethrown with the original exception kept as the cause.
                throw new ScriptException("Cannot obtain available help", x);
            }
        }
        else {
            try {
                String fileName = topic.toLowerCase() + ".txt";
                File file = new File(getSettings().getHelpDirectory(), fileName);
                // The file is checked before it is opened to give a specific message, but this
                // ScriptException is itself caught and wrapped by the catch below.
                if (!file.isFile()) {
                    throw new ScriptException("Help file does not exist: " + file);
                }
                StringBuilder buffer = new StringBuilder(512);
                try (InputStream inStream = new FileInputStream(file);
                     Reader inReader = new InputStreamReader(inStream, CodecUtils.UTF8_CHARSET);
                     BufferedReader reader = new BufferedReader(inReader)) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Lines are rejoined with the platform line separator, so the printed line
                        // endings may differ from those in the file.
                        buffer.append(line).append(System.lineSeparator());
                    }
                }
                //
                // Send a single instruction to write the buffer.
                //
                if (buffer.length() > 0) {
                    // An empty help file prints nothing at all.
                    script.print(buffer.toString());
                }
            }
            catch (Exception x) {
                throw new ScriptException("Cannot display help of " + topic, x);
            }
        }
    }

}
