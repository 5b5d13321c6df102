package cl.mivavel.app.command;

import cl.mivavel.app.config.Config;
import cl.mivavel.app.legacy.Server;

/**
 * Base class of all command handlers that use a reference to the parser.
 * 
 */
abstract class Command {
    /**
     * Shared processor giving access to the running server and its configuration.
     */
    final CommandProcessor parser;
    
    /**
     * Creates a new generic command.
     * 
     * @param parser the script parser used to obtain objects and settings
     */
    Command(CommandProcessor parser) {
        // Failing here catches a missing processor when the handler is built, not at the first
        // command.
        if (parser == null) {
            throw new NullPointerException("parser is null");
        }
        this.parser = parser;
    }
    
    /**
     * Executes the command, reading its arguments from the source script.
     * 
     * @param script source script or request
     * @throws Exception thrown when a command cannot continue processing the
     *     source script
     */
    abstract void execute(ScriptParser script) throws Exception;

    /**
     * Returns the MivaVel configuration used by this handler.
     * 
     * @return a Config object
     */
    final Config getSettings() {
        return parser.getServer().getConfig();
    }
    
    /**
     * Converts an input string to the corresponding MIME type.
     * 
     * @param name a string read from a script or administrative request
     * @return the present MIME type, text/plain by default
     */
    static String toMimeType(String name) {
        // Matching ignores case, and null or unknown names fall back to text/plain; e.g. json
        // gives application/json.
        name = (name != null) ? name.toUpperCase() : "";
        return switch (name) {
            case "CSV"      -> "text/csv";
            case "JSON"     -> "application/json";
            case "XML"      -> "application/xml";
            case "FILE"     -> "file/csv";
            case "OBJECT"   -> "switch/object";
            default         -> "text/plain";
        };
    }
    
    /**
     * Extracts a server and its metaserver, checking if it is traceable.
     * 
     * @param name name of a defined server
     * @return the server itself if it is traceable, or its metaserver
     *     otherwise
     * @throws ScriptException thrown when the server is not defined or not
     *     executing, or there is no usable metaserver
     */
    final Server getServer(String name) {
        Server server = parser.getServer().findServer(name);
        if (server == null || server.isHidden()) {
            throw new ScriptException("Server is not defined: " + name);
        }
        if (!server.hasChannels()) {
            throw new ScriptException("Server is not executing: " + name);
        }
        // A traceable server is used as is. Otherwise its metaserver is looked up by name, one
        // level only, with no channel or traceability check of its own.
        if (server.isTraceable()) {
            return server;
        }
        String metaName = server.getMetaServer();
        if (metaName == null) {
            throw new ScriptException("Server has no MetaServer: " + name);
        }
        Server metaserver = parser.getServer().findServer(metaName);
        if (metaserver == null || metaserver.isHidden()) {
            throw new ScriptException("MetaServer is not defined: " + metaName);
        }
        return metaserver;
    }
}
