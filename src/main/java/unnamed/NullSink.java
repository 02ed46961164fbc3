/*
 * A Logger whose error method discards every message.
 */
package unnamed;

final class NullSink extends Logger {

    public final void error(String message) {
    }
}
