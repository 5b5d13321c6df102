package cl.mivavel.app.legacy;

/**
 * Plain mutable holder for limit, retries, timeout and count, with no validation or
 * synchronization.
 */
public final class Counters {
  private int limit;
  private int retries;
  private int timeout;
  private int count;

  public final int getLimit() {
    return this.limit;
  }

  public final void setLimit(int limit) {
    this.limit = limit;
  }

  public final int getRetries() {
    return this.retries;
  }

  public final void setRetries(int retries) {
    this.retries = retries;
  }

  public final int getTimeout() {
    return this.timeout;
  }

  public final void setTimeout(int timeout) {
    this.timeout = timeout;
  }

  public final int getCount() {
    return this.count;
  }

  public final void setCount(int count) {
    this.count = count;
  }
}
