/*
 * Mutable pair of a text cursor and an integer index, both public.
 */
package unnamed;

public final class NodeRef {
    public TextCursor node;
    public int index;
}
