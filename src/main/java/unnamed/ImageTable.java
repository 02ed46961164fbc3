/*
 * Mirrors two script tables: one holding images and one holding points of the form {image number,
 * x, y}. paint draws each point's image at its position. update, handle and remove apply the same
 * change to the native Vector and to the script table. Script indices are 1-based and are
 * converted to 0-based positions here.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageTable extends RenderBase {

    @Override
    public final void paint(Graphics g) {

        g.translate(this.getTranslationX(), this.getTranslationY());


        // Points are drawn in list order, each using images[point[0]], so later points draw over
        // earlier ones.
        Enumeration features = points.elements();

        while(features.hasMoreElements()){
            int[] feature = (int[])features.nextElement();
            Image segment = (Image)images.elementAt(feature[0]);
            g.drawImage(segment, feature[1], feature[2], 0);
        }
        g.translate(-this.getTranslationX(), -this.getTranslationY());

    }

    @Override
    public final void update(CallFrame cArgs) {
        ScriptObject table = VmFunction.toScriptObject(cArgs, 0);
        int index = VmFunction.toInt(cArgs, 1);
        ScriptObject val = null;

        // Tables are matched by identity against the two given to the constructor. For any other
        // table val stays null, and null is written at index.
        if(imagesObject == table){
            val = VmFunction.toScriptObject(cArgs, 2);
            // Script index 1 replaces Vector element 0.
            images.setElementAt(TableConverter.toImage(val), index-1);
        }else if(pointsObject == table){
            val = VmFunction.toScriptObject(cArgs, 2);
            int[] point;
            // The existing int[] is changed in place, so paint sees the new values without the
            // Vector being modified.
            point = (int[]) points.elementAt(index-1);
            // The script's 1-based image number is stored 0-based; 1 refers to images element 0.
            point[0] = TableConverter.getIntAt(val, 1) - 1;
            point[1] = TableConverter.getIntAt(val, 2);
            point[2] = TableConverter.getIntAt(val , 3);
        }
        table.put(ScriptContext.fromLong(index), val);
    }

    @Override
    public final void handle(CallFrame cArgs, int op) {
        ScriptObject table = VmFunction.toScriptObject(cArgs, 0);
        ScriptObject val = null;

        switch (op) {
            case 2 : { // push
                val = null;
                if(imagesObject == table){
                    val = VmFunction.toScriptObject(cArgs, 1);
                    images.addElement(TableConverter.toImage(val));
                }else if(pointsObject == table){
                    val = VmFunction.toScriptObject(cArgs, 1);
                    int[] point = new int[3];
                    point[0] = TableConverter.getIntAt(val, 1) - 1;
                    point[1] = TableConverter.getIntAt(val, 2);
                    point[2] = TableConverter.getIntAt(val , 3);
                    points.addElement(point);
                }
                // After a push the key is the new size, so a table holding 3 entries receives the
                // new value at key 4.
                table.put(ScriptContext.fromLong(imagesObject == table ? images.size() : points.size()), val);

            } break;
            // Inserting shifts later elements up by one in the Vector. The script table is only
            // written at index itself.
            case 3 : { // insert
                int index = VmFunction.toInt(cArgs, 1);
                val = VmFunction.toScriptObject(cArgs, 2);
                if(imagesObject == table){
                    images.insertElementAt(TableConverter.toImage(val), index - 1);
                }else if(pointsObject == table){
                    int[] point = new int[3];
                    point[0] = TableConverter.getIntAt(val, 1) - 1;
                    point[1] = TableConverter.getIntAt(val, 2);
                    point[2] = TableConverter.getIntAt(val , 3);
                    points.insertElementAt(point, index - 1);
                }
                table.put(ScriptContext.fromLong(index), val);
            } break;
            default :  break;
        }
    }


    @Override
    public final void remove(CallFrame cArgs) {
        ScriptObject table = VmFunction.toScriptObject(cArgs, 0);
        // Converted to 0-based once here; both branches use the same position.
        int index = VmFunction.toInt(cArgs, 1) - 1;
        if(imagesObject == table){
            images.removeElementAt(index);
        }else if(pointsObject == table){
            points.removeElementAt(index);
        }
    }

    public ImageTable(ScriptObject imgs, ScriptObject pts){
        super();
        imagesObject = imgs;
        pointsObject = pts;

        // An image that converts to null is skipped, so the later images sit one position lower
        // than in the script table.
        int len = imgs.size();
		ScriptObject[] list = VmFunction.toScriptObjectArray(imgs);
        images = new Vector(list.length);
        Object img = null;
        for(int i = 0; i < len; i += 1){
            img = TableConverter.toImage(list[i]);
            if(img != null){
                images.addElement(img);
            }
        }

        list = VmFunction.toScriptObjectArray(pts);

        len = list.length;
        points = new Vector(list.length);
        int[] point = null;

        Double cIdx , pX, pY = null;
        for(int j = 0; j < len; j += 1){
            point = new int[3];
            // Each point's three entries must be Doubles for these casts to succeed; intValue
            // drops any fraction.
            cIdx = (Double) list[j].get(ScriptContext.fromLong(1L));
            pX = (Double) list[j].get(ScriptContext.fromLong(2L));   //pos(x,y)
            pY = (Double) list[j].get(ScriptContext.fromLong(3L));
            // Stored 0-based, as update and handle also do.
            point[0] = cIdx.intValue() - 1;
            point[1] = pX.intValue();
            point[2] = pY.intValue();
            points.addElement(point);
        }


    }

    private ScriptObject imagesObject;
    private ScriptObject pointsObject;
    private Vector images;
    private Vector points;
}
