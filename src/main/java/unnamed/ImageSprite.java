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
        // Drawing is offset by the sprite's width and height; the matching negative translate
        // below restores the caller's origin.
        g.translate(getWidth(), getHeight());
        g.drawImage(image, (int) x, (int) y, 0);
        // Every paint moves both x and y by speed, so motion is diagonal and tied to the paint
        // rate.
        x += speed;
        y += speed;

        g.translate(-getWidth(), -getHeight());

    }

    public final void update(CallArgs cArgs) {
        image = ScriptValues.toImage(NativeBinder.getScriptArg(cArgs, 0));
        x = NativeBinder.getInt(cArgs, 1);
        y = NativeBinder.getInt(cArgs, 2);
        // 第4、5个参数读取后不使用.
        NativeBinder.getInt(cArgs, 3);
        NativeBinder.getInt(cArgs, 4);
        // Speed is read as an int here, so only the constructor can set a fractional speed.
        speed = NativeBinder.getInt(cArgs, 5);
    }

    public final void handle(CallArgs cArgs, int op) {

    }

    public final void remove(CallArgs cArgs) {

    }

    private Image image;

    private double x;
    private double y;
    private double speed;
}
