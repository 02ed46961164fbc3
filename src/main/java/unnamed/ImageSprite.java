/*
 * A render element that draws one image and moves it diagonally by speed on every paint; update
 * reloads the image, position and speed from script arguments.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ImageSprite extends RenderBase {

    public ImageSprite(int x, int y, double speed) {
        super();
        this.x = x;
        this.y = y;
        this.speed = speed;
        super.visible = true;
        super.enabled = true;
    }

    public final void paint(final Graphics g) {
        // Drawing is offset by the sprite's translation; the matching negative translate
        // below restores the caller's origin.
        g.translate(getTranslationX(), getTranslationY());
        g.drawImage(image, (int) x, (int) y, 0);
        // Paint also advances the position. With speed 2 starting at (0,0), successive paints draw
        // at (0,0), then (2,2), then (4,4).
        x += speed;
        y += speed;

        g.translate(-getTranslationX(), -getTranslationY());

    }

    public final void update(CallFrame cArgs) {
        image = TableConverter.toImage(VmFunction.toScriptObject(cArgs, 0));
        x = VmFunction.toInt(cArgs, 1);
        y = VmFunction.toInt(cArgs, 2);
        // 第4、5个参数读取后不使用.
        VmFunction.toInt(cArgs, 3);
        VmFunction.toInt(cArgs, 4);
        // Speed is read as an int, so fractional script speeds are truncated even though the field
        // is a double.
        speed = VmFunction.toInt(cArgs, 5);
    }

    public final void handle(CallFrame cArgs, int op) {

    }

    public final void remove(CallFrame cArgs) {

    }

    private Image image;

    private double x;
    private double y;
    private double speed;
}
