/*
 * Four connection states; declaration order fixes each constant's ordinal.
 */
package cl.mivavel.app.channel;

public enum ConnectionState {
    CONNECTED,
    IDLE,
    RUNNING,
    STOPPED,
}
