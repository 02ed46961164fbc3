/*
 * Lets the first caller of acquire through and makes later callers wait until release lowers the
 * count and wakes one of them.
 */
package unnamed;

/**
 * Synchronized counting threading semaphore.
 */
public final class Semaphore
{
  private int count = 0;

  public final synchronized void acquire() {
    if ( count++ > 0 ) {
      try { wait(); }
      catch ( InterruptedException e ) { e.printStackTrace(); }
    }
  }

  public final synchronized void release() {
    if ( (count > 0) && (count-- > 0) ) notify();
  }
}
