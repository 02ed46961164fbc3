package unnamed;

import java.util.Stack;

public final class SelectionHub {

    Stack listeners;
    Component selected;

    public SelectionHub(){
        this.listeners = new Stack();
    }

    /**
     * Returns false and changes nothing when c is already selected, including null when nothing is
     * selected.
     */
    public final boolean setSelected(Component c){
        if(c == selected)
            return false;
        selected = c;
        return true;
    }

    public final void notifyAll(int dx,int dy){
        // copy first so listeners may change the stack while being notified
        Component[] cs = new Component[this.listeners.size()];
        this.listeners.copyInto(cs);
        for(int i=0;i<cs.length;i++)
            cs[i].translate(dx, dy);
    }

}
