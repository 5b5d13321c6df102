/*
 * Lifecycle states of a managed component, which begins STOPPED.
 */
package cl.mivavel.app.core;

public enum ManagedState {
  STOPPED,
  CONNECTING,
  LISTENING,
  IDLE;
}
