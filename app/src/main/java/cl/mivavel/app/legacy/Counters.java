package cl.mivavel.app.legacy;

/**
 * Plain mutable holder for the up, idle, running and queued counts of a server, with no
 * validation or synchronization.
 */
public final class Counters {
  private int upCount;
  private int idleCount;
  private int runCount;
  private int queueCount;

  public final int getUpCount() {
    return this.upCount;
  }

  public final void setUpCount(int upCount) {
    this.upCount = upCount;
  }

  public final int getIdleCount() {
    return this.idleCount;
  }

  public final void setIdleCount(int idleCount) {
    this.idleCount = idleCount;
  }

  public final int getRunCount() {
    return this.runCount;
  }

  public final void setRunCount(int runCount) {
    this.runCount = runCount;
  }

  public final int getQueueCount() {
    return this.queueCount;
  }

  public final void setQueueCount(int queueCount) {
    this.queueCount = queueCount;
  }
}
