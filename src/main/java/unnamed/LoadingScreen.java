/*
 * Shows a loading screen whose look depends on a numeric state: 10001 draws a logo and a progress
 * bar, 10002 drops the loading images and paints black, and 10004 shows a scrollable message with
 * a back command. setState loads and lays out the loading resources when entering 10001. setData
 * feeds progress or releases images according to the current state, and onPaint draws what the
 * state calls for. In 10004, choosing back calls initOnce, and test scrolls the message using the
 * text height recorded by the last paint.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen extends Component implements ResultCallback, Predicate {

    static {
        Logger.getLogger("GameViewer");
    }

    private DialogBuilder renderer;
    private ViewNode owner;
    private ResourceLoader resources;
    private Image logoImage;
    private Image progressFrame;
    private Image progressFill;
    private Image progressBg;
    private SpriteX logoSprite;
    /**
     * Holds 10001, 10002 or 10004. It starts at 0, so the constructor's setState(10001) always
     * runs its setup.
     */
    private int state;
    private int logoX;
    private int logoY;
    private int barX;
    private int barY;
    /**
     * A percentage from 0 to 100, clamped by setData.
     */
    private int progress = 0;
    private String message;
    private Font font;
    private SoftKeyCommand backButton;
    /**
     * Height of the wrapped message as last painted; it bounds how far test lets the message
     * scroll down.
     */
    private int contentHeight;
    /**
     * Number of pixels the message is moved up; never below 0.
     */
    private int scrollOffset;
    private int highlightColor;
    private int backgroundColor;

    public LoadingScreen(ViewNode owner, ResourceLoader resources) {
        this.font = Fonts.largeFont;
        // Default text for state 10004 until setMessage replaces it, drawn in highlightColor (red)
        // on backgroundColor (white).
        this.message = "程序错误，请与客服联系!";
        this.highlightColor = 0xFF0000;
        this.backgroundColor = 0xFFFFFF;

        this.renderer = new DialogBuilder(getLayers());
        this.owner = owner;
        this.resources = resources;
        setState(10001);
    }

    public final DialogBuilder getRenderer() {
        return this.renderer;
    }

    /**
     * Releases the renderer and images before collecting garbage; in state 10004 the owner is
     * finished.
     */
    protected final void onInit() {
        GameMidlet.controller.popScreen(this);
        if(this.renderer != null) {
            this.renderer.clearPanel();
            this.renderer = null;
        }

        this.progressFrame = null;
        this.progressFill = null;
        this.progressBg = null;
        this.backButton = null;
        this.font = null;
        this.message = null;

        // Garbage collection is requested only after the references above are cleared.
        System.gc();

        if((state == 10004) && (owner != null)) {
            // owner is cleared before finish, so a reentrant call does not finish it twice.
            ViewNode node = owner;
            owner = null;
            node.finish();
        }

        // The owner reference is dropped in every state, not only in 10004.
        owner = null;
    }

    public final void setState(int newState) {
        // Repeating the current state does nothing, so resources load once per entry into 10001.
        if(state != newState) {
            state = newState;
            switch(state) {
                case 10001:
                    try {
                        progressFrame = UiUtil.loadImage("/res/ui/gameloading/progressFrame.png");
                        progressFill = UiUtil.loadImage("/res/ui/gameloading/progressFill.png");
                        progressBg = UiUtil.loadImage("/res/ui/gameloading/progressBg.png");

                        // use the downloaded logo sprite when both of its files are present
                        boolean useDefaultLogo = true;
                        // The downloaded logo is used only when both cache files exist and the
                        // image entry's value is not "0".
                        if(RmsCache.getInstance().exists("ksp/logo.png")
                                && RmsCache.getInstance().exists("ksp/logo.sprite")
                                && !"0".equals(RmsCache.getInstance().getEntry("ksp/logo.png").value)) {
                            useDefaultLogo = false;
                        }

                        if(!useDefaultLogo) {
                            logoSprite = new SpriteX(resources, "ksp/logo.sprite", "ksp/logo.png");
                            // The shift binds after the subtraction, so this centres the logo; for
                            // example, a 240 px screen and a 100 px logo give x = 70.
                            logoX = getBoundsWidth() - logoSprite.getMaxWidth() >> 1;
                            logoY = 0;
                            logoSprite.setPosition(logoX, logoY);
                            // The bar sits below the logo at three quarters of the leftover
                            // height; for example, height 320, logo 80 and frame 20 give 80 + 220
                            // * 6 / 8 = 245.
                            barY = logoSprite.getMaxHeight() + (getBoundsHeight() - logoSprite.getMaxHeight() - progressFrame.getHeight()) * 6 / 8;
                        } else {
                            logoImage = Image.createImage("/res/ui/gameloading/logo.png");
                            logoX = getBoundsWidth() - logoImage.getWidth() >> 1;
                            logoY = getBoundsHeight() / 6;
                            // With the built-in logo a sixth of the way down, the bar is centred
                            // in the space below it; for example, height 320, logo 60 and frame 20
                            // give 53 + 60 + (187 >> 1) = 206.
                            barY = logoY + logoImage.getHeight() + (getBoundsHeight() - logoY - logoImage.getHeight() - progressFrame.getHeight() >> 1);
                        }

                        barX = getBoundsWidth() - progressFrame.getWidth() >> 1;
                    } catch(Exception e) {
                        // a missing loading resource leaves the screen without it
                    }
                    break;
                case 10004:
                    setChangeListener(this);
                    break;
                default:
                    break;
            }

            // The whole screen is repainted after any state change.
            super.invalidate(0, 0, bounds.width, bounds.height);
        }
    }

    public final void setData(Object data) {
        switch(state) {
            case 10001:
                // In state 10001 the data must be an Integer; values are clamped, so 130 becomes
                // 100 and -5 becomes 0.
                progress = Math.min(100, Math.max(0, ((Integer) data).intValue()));
                break;
            case 10002:
                // In state 10002 the loading images are dropped; other states ignore the data.
                logoSprite = null;
                logoImage = null;
                progressFrame = null;
                progressFill = null;
                progressBg = null;
                break;
        }
    }

    protected final void onPaint(Graphics g) {
        switch(state) {
            case 10001:
                UiUtil.drawTopBar(g, getBoundsWidth(), getBoundsHeight());

                if(logoImage != null) {
                    g.drawImage(logoImage, logoX, logoY, 0);
                } else if(logoSprite != null) {
                    logoSprite.paint(g);
                    // The sprite advances one step per paint, so its animation runs at the repaint
                    // rate.
                    logoSprite.update();
                }

                // The caller's clip is saved here and restored after the bar, since each stage of
                // the bar narrows it.
                int cx = g.getClipX();
                int cy = g.getClipY();
                int cw = g.getClipWidth();
                int ch = g.getClipHeight();

                g.setClip(barX, barY, progressFrame.getWidth(), progressFrame.getHeight());

                int progressBgWidth = progressBg.getWidth();
                // Whole background tiles fill the frame inside a 4 px border; for example, a 200
                // px frame and 10 px tiles give 19 tiles.
                int bgCount = (progressFrame.getWidth() - 8) / progressBgWidth;
                int bgY = barY + ((progressFrame.getHeight() - progressBg.getHeight()) / 2);

                for (int i = 0; i < bgCount; i++) {
                    g.drawImage(progressBg, barX + 4 + (i * progressBgWidth), bgY, 0);
                }

                // The filled width is the progress share of the frame, clipped to the inner area;
                // for example, 50 % of 200 px is 100 px, and 16 px fill tiles need 7 draws, the
                // last one cut by the clip.
                int progressWidth = (progress * progressFrame.getWidth()) / 100;
                g.setClip(barX + 4, barY + 4, progressWidth - 8, progressFrame.getHeight() - 8);

                int progressFillWidth = progressFill.getWidth();
                int drawCount = progressWidth / progressFillWidth + (progressWidth % progressFillWidth == 0 ? 0 : 1);

                for (int i = 0; i < drawCount; i++) {
                    g.drawImage(progressFill, barX + 4 + (i * progressFillWidth), barY + 4, 0);
                }

                g.setClip(barX, barY, progressFrame.getWidth(), progressFrame.getHeight());
                // The frame is drawn last so it covers the ends of the background and fill.
                g.drawImage(progressFrame, barX, barY, 0);

                g.setClip(cx, cy, cw, ch);
                break;
            case 10002:
                if(backButton != null) {
                    // The back command added in state 10004 is removed once, then dropped.
                    removeCommand(backButton);
                    backButton = null;
                }

                if(getLayers().painted) {
                    // -16777216 is opaque black; the fill happens only when the layer stack
                    // reports painted.
                    g.setColor(-16777216);
                    g.fillRect(0, 0, bounds.width, bounds.height);
                }
                break;
            case 10004:
                // The back command and input listener are set up once, on the first paint in this
                // state.
                if(backButton == null) {
                    backButton = new SoftKeyCommand("返回", (byte) 1);
                    addCommand(backButton);
                    setInputListener(this);
                }

                g.setColor(backgroundColor);
                g.fillRect(0, 0, bounds.width, bounds.height);

                // The translation scrolls the text up by scrollOffset and is undone straight
                // after, so later painting is not shifted.
                g.translate(0, -scrollOffset);
                // The text is inset 4 px on each side, and its drawn height is kept for scrolling.
                contentHeight = UiUtil.drawWrappedText(g, message, 4, 0, 0, highlightColor, font, bounds.width - 8);
                g.translate(0, scrollOffset);
                break;
        }
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void onResult(MenuItemHolder item) {
        if(item.item == backButton) {
            initOnce();
        }
    }

    public final boolean test(Point event) {
        // Only presses scroll, one font line at a time, and every event is reported as handled.
        if(event.isPressed()) {
            switch(event.gameAction) {
                case Canvas.UP:
                    if(scrollOffset > 0) {
                        scrollOffset = Math.max(0, scrollOffset - font.getHeight());
                    }
                    break;
                case Canvas.DOWN:
                    // Down scrolls only while the text is taller than the screen and its bottom is
                    // not yet shown. For example, 400 px of text on a 320 px screen allows offsets
                    // up to 80, and the last step may pass that by less than a line.
                    if((contentHeight > getBoundsHeight()) && (scrollOffset < contentHeight - getBoundsHeight())) {
                        scrollOffset += font.getHeight();
                    }
                    break;
            }
        }

        return true;
    }
}
