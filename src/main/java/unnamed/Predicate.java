/*
 * Declares a yes-or-no test applied to a Point.
 */
package unnamed;

public interface Predicate {
    public boolean test(Point point);
}
