/*
 * Checked exception for badly formatted input; the no-argument form uses a fixed message.
 */
package unnamed;

public final class FormatException extends Exception {

    public FormatException(String why){
        super(why);
    }
    
    public FormatException(){
        super("IllegalFormatException");
    }
}
