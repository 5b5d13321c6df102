/*
 * Extends ListenerChannel with the pieces shared by legacy server channels: a description and log
 * prefix decorated with the active server, a right-trim flag, and the STOP handling. Subclasses
 * supply the process id, active server, last activity, the initialize message and sendNext. The
 * shared lock guards state transitions, and stopIfNotRunning holds it while it checks the state
 * and sends the STOP.
 */
package cl.mivavel.app.legacy;

import cl.mivavel.app.channel.ConnectionState;
import cl.mivavel.app.channel.Listener;
import cl.mivavel.app.channel.ListenerChannel;
import cl.mivavel.app.codec2.MivaVelMessage;
import cl.mivavel.app.core.ManagedComponent;
import cl.mivavel.app.util.CodecUtils;
import cl.mivavel.lib.message.Message;

import java.net.URI;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.locks.ReentrantLock;

abstract class AbstractChannel extends ListenerChannel {
  /**
   * Guards connection-state changes made by this class and its subclasses; being reentrant, the
   * thread holding it can take it again in a nested call.
   */
  final ReentrantLock lock = new ReentrantLock();
  /**
   * Volatile so readers on other threads see the latest value without taking the lock.
   */
  private volatile boolean rightTrim;

  AbstractChannel(Listener<?> listener, String id, AsynchronousSocketChannel socketChannel, URI associated) throws Exception {
    super(listener, id, socketChannel, associated);
  }

  abstract int getProcessId();

  abstract Server getActiveServer();

  @Override
  public final String getDescription() {
    Server server = getActiveServer();
    String description = super.getDescription();

    if (server == null || description == null) {
      return description;
    }

    StringBuilder builder = new StringBuilder(description);

    int processId;
    if ((processId = getProcessId()) > 0) {
      builder.append(" PID:" + processId);
    }

    if (server.isDisabled()) {
      builder.append(" Disabled");
    }

    return builder.toString();
  }

  @Override
  public final String getLogPrefix() {
    String prefix = super.getLogPrefix();
    ManagedComponent component;

    if ((component = getActiveServer()) == null) {
      return prefix;
    }

    return prefix + ":" + component.getName();
  }

  final boolean isRightTrim() {
    return this.rightTrim;
  }

  void setRightTrim(boolean rightTrim) {
    this.rightTrim = rightTrim;
  }

  abstract long getLastActivity();

  @Override
  public final void sendNotice(String reason) {
    try {
      sendStop(reason);
    }

    catch (final Throwable t) {
      reason = CodecUtils.describeThrowable(t);
      logError("Error stopping channel: %s", reason);
    }
  }

  abstract void sendInitialize(String reason) throws Exception;

  final void sendStop(String reason) throws Exception {
    // Once the channel is STOPPED, nothing more is sent.
    if (getState() == ConnectionState.STOPPED) {
      return;
    }

    MivaVelMessage message = new MivaVelMessage(this);

    message.setType(Message.Type.Stop);
    message.setText(reason);

    this.sendMessage(message, true);
  }

  /**
   * Returns false and leaves the channel untouched only when it is RUNNING; every other path ends
   * STOPPED and returns true. From IDLE it marks STOPPED first and sends the STOP directly,
   * logging a send failure and falling through.
   */
  final boolean stopIfNotRunning(String reason) {
    ConnectionState state;

    this.lock.lock();

    try {
      if ((state = getState()) == ConnectionState.RUNNING) {
        return false;
      }

      if (state == ConnectionState.IDLE) {
        setState(ConnectionState.STOPPED);
        MivaVelMessage message = new MivaVelMessage(this);

        message.setType(Message.Type.Stop);
        message.setText(reason);

        try {
          sendMessage(message, true);
          return true;
        }

        catch (final Throwable t) {
          String error = CodecUtils.describeThrowable(t);
          logError("Error sending STOP message: %s", error);
        }
      }

      // Sent before the channel is marked STOPPED, since sendStop sends nothing once STOPPED.
      sendNotice(reason);
      setState(ConnectionState.STOPPED);
      return true;
    }

    finally {
      this.lock.unlock();
    }
  }

  abstract boolean sendNext() throws Exception;
}
