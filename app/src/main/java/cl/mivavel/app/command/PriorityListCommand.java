/*
 * Prints the queue of components waiting to start later, in its sorted order, one line per
 * component with its name and start order. An optional '*' may come before the end of line.
 */
package cl.mivavel.app.command;

import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.core.ManagedRef;

import java.util.Iterator;

final class PriorityListCommand extends Command {
    PriorityListCommand(CommandProcessor parser) {
        super(parser);
    }

    @Override
    final void execute(ScriptParser scanner) throws Exception {
        scanner.nextToken();

        if (scanner.getTokenType() == '*') {
            scanner.nextToken();
        }
        // -1 is the end of line token
        if (scanner.getTokenType() != ScriptParser.TOKEN_END) {
            throw new ScriptException(scanner.describeExpected("the end of line"));
        }
        final Iterator<?> iterator = parser.getServer().getConfig().getStartLaterQueue().getSortedEntries().iterator();
        while (iterator.hasNext()) {
            // Entries arrive through an unchecked iterator and are cast to ManagedRef to reach the
            // component.
            ManagedRef entry = (ManagedRef) iterator.next();
            ManagedComponent mc = entry.getManaged();
            // Padding with 16 dots and cutting at 18 characters aligns the column; names longer
            // than 18 characters are truncated.
            final String name = (mc.getName() + " ................");
            int priority = mc.getStartOrder();
            // Positive values get an explicit '+', zero gets a space, and negative values already
            // carry '-', so the digits line up: 3 prints +3, 0 prints " 0" and -2 prints -2.
            String sign = (priority > 0) ? "+" : ((priority < 0) ? "" : " ");
            scanner.print("%s %s%d%n", name.substring(0, 18), sign, priority);
        }
    }
}
