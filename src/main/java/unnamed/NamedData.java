package unnamed;

public final class NamedData {

    String name;
    int index;
    byte[] data;

    public NamedData(String name,int index){
        this.name = name;
        this.index = index;
    }
    
    /**
     * Leaves index at 0 and data null.
     */
    public NamedData(String name){
        this.name = name;
    }
    
}
