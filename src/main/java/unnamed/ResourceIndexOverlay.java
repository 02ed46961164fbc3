package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Start-up splash shown while the logo task logs in: the top bar and the logo, either the stored
 * logo sprite (whose action the login connection steps through StartupState) or the bundled logo
 * image.
 */
final class ResourceIndexOverlay extends Component {
    private final StartupState owner;
    private Image logoImage;
    private int logoX;
    private int logoY;

    ResourceIndexOverlay(StartupState owner) {
        this.owner = owner;
        owner.dialogs = new DialogBuilder(getLayers());
        try {
            RmsCache cache = RmsCache.getInstance();
            if (cache.exists("ksp/logo.png") && cache.exists("ksp/logo.sprite")
                    && !"0".equals(cache.getEntry("ksp/logo.png").value)) {
                SpriteX logo = new SpriteX(new ResourceLoader("logo"), "ksp/logo.sprite", "ksp/logo.png");
                logo.setPosition(getBoundsWidth() - logo.getMaxWidth() >> 1, getBoundsHeight() - logo.getMaxHeight() >> 1);
                StartupState.setCarousel(owner, logo);
            } else {
                logoImage = Image.createImage("/res/ui/gameloading/logo.png");
                logoX = getBoundsWidth() - logoImage.getWidth() >> 1;
                logoY = getBoundsHeight() - logoImage.getHeight() >> 1;
            }
        } catch (Exception e) {
            // without a logo the splash shows the bar only
        }
    }

    protected final void onPaint(Graphics g) {
        UiUtil.drawTopBar(g, getBoundsWidth(), getBoundsHeight());
        SpriteX logo = StartupState.getCarousel(owner);
        if (logo != null) {
            logo.paint(g);
            logo.update();
        } else if (logoImage != null) {
            g.drawImage(logoImage, logoX, logoY, 0);
        }
    }

    protected final void onInit() {
        StartupState.setCarousel(owner, null);
        logoImage = null;
    }

    final void hide() {
        GameMidlet.controller.popScreen(this);
    }

    final void refresh() {
        repaint();
    }
}
