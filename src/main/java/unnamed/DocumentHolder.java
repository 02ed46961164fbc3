/*
 * Holds one final reference to a root widget, fixed at construction.
 */
package unnamed;

public final class DocumentHolder {
    public final BaseWidget document;

    public DocumentHolder(BaseWidget doc) {
        this.document = doc;
    }

}
