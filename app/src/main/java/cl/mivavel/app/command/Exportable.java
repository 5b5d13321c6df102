package cl.mivavel.app.command;

/**
 * An exportable MivaVel object has a method that dumps useful data for
 * re-compilation as a text snipet.
 * 
 */
public interface Exportable {
    /**
     * Returns a formatted text snippet with parameter values.
     * 
     * @return snippet text, usually a command
     */
    String forWrite();
}
