/*
 * Tracks the selected component and a stack of screens, passing new sizes to each screen through
 * translate.
 */
package unnamed;

import java.util.Stack;

public final class SelectionHub {

    Stack screens;
    Component selected;

    public SelectionHub(){
        this.screens = new Stack();
    }

    /**
     * Returns false and changes nothing when c is already selected, compared by reference, so null
     * twice also returns false.
     */
    public final boolean setSelected(Component c){
        if(c == selected)
            return false;
        selected = c;
        return true;
    }

    public final void resizeAll(int width,int height){
        // copy first so screens may change the stack while being notified
        Component[] cs = new Component[this.screens.size()];
        this.screens.copyInto(cs);
        for(int i=0;i<cs.length;i++)
            cs[i].translate(width, height);
    }

}
