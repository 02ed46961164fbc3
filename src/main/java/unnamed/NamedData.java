/*
 * Holds a name, a declared length and a byte array; only the two-argument constructor sets length,
 * and neither sets data.
 */
package unnamed;

public final class NamedData {

    String name;
    int length;
    byte[] data;

    public NamedData(String name,int length){
        this.name = name;
        this.length = length;
    }
    
    /**
     * Leaves length at 0 and data null.
     */
    public NamedData(String name){
        this.name = name;
    }
    
}
