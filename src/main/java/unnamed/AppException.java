/*
 * A checked exception whose printStackTrace simply forwards to the superclass.
 */
package unnamed;

public final class AppException extends Exception {

    public final void printStackTrace() {
        super.printStackTrace();
    }
}
