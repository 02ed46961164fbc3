/*
 * Draws a bar of soft keys whose height comes from a background tile, with a pop-up command list
 * above it when a menu is open and a subtitle or clock in the middle. Images and button sizes are
 * fixed once in the static initializer. onResize then builds the background buffer and the
 * subtitle area from those sizes, and the constructor calls it before any paint. paint picks a
 * layout from owner.getMode(): mode 0 opens the left list, mode 1 opens the right list, and any
 * other value shows the two soft keys, pressed or not. Once an owner is set, each path ends by
 * showing the first pending subtitle line or, when there is none, an HH:MM:SS clock cut from an
 * 11-column glyph strip.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends SoftCmd {
    /**
     * Strip of 11 equal-width glyph columns: columns 0 to 9 are indexed directly by a digit value,
     * and column 10 goes between the hour, minute and second pairs.
     */
    private static Image clockDigits;
    /**
     * Margins in pixels. innerMargin pads an icon inside its slot, outerMargin pads the slot
     * inside a button, and edgeMargin keeps the buttons and the subtitle strip off the bar's ends.
     */
    private static int innerMargin = 2;
    private static int outerMargin = 2;
    private static int edgeMargin = 2;
    /**
     * Derived in the static block from the menu icon's size, so every soft-key button has one size
     * whichever icon it shows.
     */
    private static int buttonWidth;
    private static int buttonHeight;
    private static int iconSlotWidth;
    private static int iconSlotHeight;
    private static Image menuIcon;
    private static Image backIcon;
    private static Image exitIcon;
    private static Image okIcon;
    private static Image cancelIcon;
    private static Image backgroundFill;
    /**
     * Height of the background tile. It becomes both the bar height passed to the superclass and
     * reservedHeight.
     */
    public static int barHeight;
    private static int frameCounter = 0;
    /**
     * Maps a command's label to an icon drawn in place of the label. Labels not found here are
     * drawn as the label itself.
     */
    private static final Hashtable iconByLabel = new Hashtable<>();
    /**
     * Background of the whole bar. onResize rebuilds it, and each paint draws it first so the
     * previous frame is covered.
     */
    private Image backBuffer;
    private AdvertiseWidget subtitleArea;
    /**
     * Eight glyph indexes for HH:MM:SS. The array is reused on every paint, so the clock allocates
     * no array per frame.
     */
    private int[] clockDigitIndexes = new int[8];

    static {
        // Every image is loaded before the size lines below read menuIcon and backgroundFill.
        clockDigits = UiUtil.loadImage("/res/ui/platform/tm.png");
        backgroundFill = UiUtil.loadImage("/res/ui/platform/fillbg.png");
        backIcon = UiUtil.loadImage("/res/ui/platform/fanhui.png");
        menuIcon = UiUtil.loadImage("/res/ui/platform/caidan.png");
        exitIcon = UiUtil.loadImage("/res/ui/platform/tuichu.png");
        cancelIcon = UiUtil.loadImage("/res/ui/platform/quxiao.png");
        okIcon = UiUtil.loadImage("/res/ui/platform/queding.png");
        iconByLabel.put("\u83dc\u5355", menuIcon);
        iconByLabel.put("\u8fd4\u56de", backIcon);
        iconByLabel.put("\u9000\u51fa", exitIcon);
        iconByLabel.put("\u53d6\u6d88", cancelIcon);
        iconByLabel.put("\u786e\u5b9a", okIcon);
        // This runs during class initialization, so the controller is set up before the
        // constructor asks it for the screen width.
        GameMidlet.controller.init();
        // Example: a 24×24 menu icon with both margins at 2 gives a 28×28 icon slot and a 32×32
        // button.
        iconSlotWidth = menuIcon.getWidth() + (innerMargin << 1);
        iconSlotHeight = menuIcon.getHeight() + (innerMargin << 1);
        buttonWidth = iconSlotWidth + (outerMargin << 1);
        buttonHeight = iconSlotHeight + (outerMargin << 1);
        barHeight = backgroundFill.getHeight();
    }

    public MenuScreen() {
        // The bar spans the full screen width and is as tall as the background tile.
        super(GameMidlet.controller.getScreenWidth(), MenuScreen.barHeight);
        font = Fonts.smallFont;
        reservedHeight = MenuScreen.barHeight;
        int menuWidth = getMeasuredWidth();
        getMeasuredHeight();
        // onResize builds backBuffer and subtitleArea. paint draws backBuffer without a null
        // check, so this call has to stay in the constructor.
        onResize(menuWidth);
        new CacheFileHandler();
    }

    protected final void onResize(int menuWidth) {
        // Only the width follows the argument; the height stays reservedHeight.
        setSize(menuWidth, reservedHeight);
        if (backgroundFill != null) {
            backBuffer = Image.createImage(getMeasuredWidth(), reservedHeight);
            // One extra tile covers the remainder. A 240-pixel bar with a 50-pixel tile gives 240
            // / 50 + 1 = 5 tiles, or 250 pixels, so no gap is left at the right end.
            int repeats = getMeasuredWidth() / backgroundFill.getWidth() + 1;
            UiUtil.tileImage(backBuffer.getGraphics(), backgroundFill, 0, 0, 1, repeats);
        } else {
            // Without a fill tile, a gradient image of the same size is generated.
            backBuffer = UiUtil.createGradientImage(getMeasuredWidth(), reservedHeight, 5, 30, 5, 30, 5, 30, 255, false);
        }
        // The subtitle strip sits between the two buttons. For a 240-pixel bar with 32-pixel
        // buttons and edgeMargin 2, it starts 36 pixels in and is 240 - 64 - 8 = 168 wide. Each
        // resize replaces the area object with a new one.
        subtitleArea = new AdvertiseWidget(x + (edgeMargin << 1) + buttonWidth, y, width - (buttonWidth << 1) - (edgeMargin << 2), reservedHeight);
    }

    // Draws the bar and the open menu or soft keys, then the subtitle or, when none is left, the clock.
    public final void paint(Graphics graphics) {
        // Nothing is drawn until an owner is attached, because the mode, the selection and the
        // pressed state all come from it.
        if (owner == null) {
            return;
        }
        // The labels decide where drawing resumes. Mode 0 breaks out of content, mode 1 breaks out
        // of dual, and the soft-key case falls out of the try. Each of those three spots then
        // draws the subtitle or the clock, and the catch block does the same before rethrowing.
        content:
        {
            dual:
            {
                try {
                    graphics.drawImage(this.backBuffer, 0, 0, 0);
                    graphics.setFont(font);
                    switch (owner.getMode()) {
                        case 0:
                            // Measures the open list: item heights add up and the widest item sets
                            // the width. The selected image item is measured by its display image
                            // and the others by their normal image, so a larger selected image
                            // grows the box.
                            int totalHeight = 0;
                            int maxWidth = 0;
                            int selected = owner.getSelectedIndex();
                            for (int idx = super.leftItems.size() - 1; idx >= 0; idx--) {
                                SoftKeyCommand cmd;
                                if ((cmd = (SoftKeyCommand) super.leftItems.elementAt(idx)) instanceof ImageCommand) {
                                    if (idx == selected) {
                                        Image image = (Image) cmd.getDisplayLabel();
                                        totalHeight += image.getHeight();
                                        maxWidth = Math.max(maxWidth, image.getWidth());
                                    } else {
                                        Image image = (Image) cmd.getLabel();
                                        totalHeight += image.getHeight();
                                        maxWidth = Math.max(maxWidth, image.getWidth());
                                    }
                                } else {
                                    maxWidth = Math.max(maxWidth, cmd.labelWidth(font));
                                    totalHeight += cmd.labelHeight(font);
                                }
                            }
                            int listWidth = maxWidth;
                            // The clip reaches far above y 0 because the list is drawn at negative
                            // y, above the bar's own area.
                            graphics.setClip(0, -16384, getMeasuredWidth(), 32767);
                            // Placing the list at -totalHeight makes its bottom edge meet the top
                            // of the bar, with the list aligned to the left end.
                            drawItemList(graphics, super.leftItems, 0, -totalHeight, listWidth, totalHeight);
                            // With the left list open, the right key gets backIcon and the left
                            // key gets okIcon.
                            drawRightButton(graphics, backIcon, false);
                            drawLeftButton(graphics, okIcon, false);
                            break content;
                        case 1:
                            // Same measuring as mode 0, this time over rightItems.
                            totalHeight = 0;
                            maxWidth = 0;
                            selected = owner.getSelectedIndex();
                            for (int idx = super.rightItems.size() - 1; idx >= 0; idx--) {
                                SoftKeyCommand cmd;
                                if ((cmd = (SoftKeyCommand) super.rightItems.elementAt(idx)) instanceof ImageCommand) {
                                    if (idx == selected) {
                                        Image image = (Image) cmd.getDisplayLabel();
                                        totalHeight += image.getHeight();
                                        maxWidth = Math.max(maxWidth, image.getWidth());
                                    } else {
                                        Image image = (Image) cmd.getLabel();
                                        totalHeight += image.getHeight();
                                        maxWidth = Math.max(maxWidth, image.getWidth());
                                    }
                                } else {
                                    maxWidth = Math.max(maxWidth, cmd.labelWidth(font));
                                    totalHeight += cmd.labelHeight(font);
                                }
                            }
                            listWidth = maxWidth;
                            graphics.setClip(0, -16384, getMeasuredWidth(), 32767);
                            // The list is right-aligned: on a 240-pixel bar an 80-pixel list
                            // starts at x 160.
                            drawItemList(graphics, super.rightItems, getMeasuredWidth() - listWidth, -totalHeight, listWidth, totalHeight);
                            // The icons swap relative to mode 0, so okIcon sits on the side where
                            // the list opened.
                            drawLeftButton(graphics, backIcon, false);
                            drawRightButton(graphics, okIcon, false);
                            break dual;
                        default:
                            graphics.setColor(16777215);
                            // A pressed key goes through the highlight variant, which passes
                            // highlighted true down to the label drawing.
                            if (owner.isLeftPressed()) {
                                drawSoftKeyHighlight(graphics, 0);
                            } else {
                                drawSoftKey(graphics, 0);
                            }
                            if (owner.isRightPressed()) {
                                drawSoftKeyHighlight(graphics, 1);
                                break;
                            }
                            drawSoftKey(graphics, 1);
                            break;
                    }
                } catch (Throwable error) {
                    // If drawing throws, the subtitle or clock is still drawn, and then the same
                    // Throwable is rethrown. Shift binds looser than minus, so leftX is (bar width
                    // - 8 glyph widths) / 2. A 110-pixel strip has 10-pixel glyphs, eight of them
                    // make 80, and a 240-pixel bar gives leftX 80.
                    int leftX = this.getMeasuredWidth() - (clockDigits.getWidth() / 11 << 3) >> 1;
                    // topY centres the strip vertically in the same way.
                    int topY = this.getMeasuredHeight() - clockDigits.getHeight() >> 1;
                    if (this.subtitleArea != null) {
                        AdvertiseWidget area = subtitleArea;
                        boolean handled;
                        if (area.item != null) {
                            // The clip is narrowed to the subtitle strip so a long line can't draw
                            // over the buttons.
                            graphics.setClip(area.x, area.y, area.width, area.height);
                            Subtitle subtitle = area.item;
                            int areaX = area.x;
                            int areaY = area.y;
                            graphics.setFont(Fonts.smallFont);
                            graphics.setColor(subtitle.color);
                            // Only the first remaining line is shown; later lines wait their turn.
                            String text = (String) subtitle.lines.firstElement();
                            graphics.drawString(text, areaX, areaY, 0);
                            // An elapsed value of 0 marks a line that hasn't been timed yet, so
                            // the first frame only records the start time.
                            if (subtitle.elapsed == 0L) {
                                subtitle.elapsed = System.currentTimeMillis();
                            } else {
                                long currentTime = System.currentTimeMillis();
                                long elapsedTime = currentTime - subtitle.elapsed;
                                // A line shown longer than lineDuration is dropped, and the timer
                                // restarts for the next line. With lineDuration 3000, the next
                                // line appears at the first paint more than 3 seconds after the
                                // start.
                                if (elapsedTime > subtitle.lineDuration) {
                                    subtitle.lines.removeElementAt(0);
                                    subtitle.elapsed = System.currentTimeMillis();
                                }
                            }
                            // An emptied subtitle is detached from the area, and handled stays
                            // false so the clock appears in this same frame.
                            if (!subtitle.lines.isEmpty()) {
                                handled = true;
                            } else {
                                area.item = null;
                                handled = false;
                            }
                        } else {
                            handled = false;
                        }

                        if (handled) {
                            // While a subtitle line is still showing, the clock is skipped and the
                            // Throwable goes straight back to the caller.
                            throw error;
                        }
                    }

                    Calendar cal;
                    (cal = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(System.currentTimeMillis()));
                    int hour = cal.get(Calendar.HOUR_OF_DAY);
                    int minute = cal.get(Calendar.MINUTE);
                    int second = cal.get(Calendar.SECOND);
                    // Each two-digit value is split into tens and units glyph indexes. Hour 14
                    // gives units 14 % 10 = 4 and tens (14 - 4) / 10 = 1. Values below 10 get a
                    // leading 0 glyph.
                    if (hour < 10) {
                        clockDigitIndexes[0] = 0;
                        clockDigitIndexes[1] = hour;
                    } else {
                        clockDigitIndexes[1] = hour % 10;
                        clockDigitIndexes[0] = (hour - clockDigitIndexes[1]) / 10;
                    }

                    // Column 10 of the strip goes between hours and minutes, and again between
                    // minutes and seconds.
                    clockDigitIndexes[2] = 10;
                    if (minute < 10) {
                        clockDigitIndexes[3] = 0;
                        clockDigitIndexes[4] = minute;
                    } else {
                        clockDigitIndexes[4] = minute % 10;
                        clockDigitIndexes[3] = (minute - clockDigitIndexes[4]) / 10;
                    }

                    clockDigitIndexes[5] = 10;
                    if (second < 10) {
                        clockDigitIndexes[6] = 0;
                        clockDigitIndexes[7] = second;
                    } else {
                        clockDigitIndexes[7] = second % 10;
                        clockDigitIndexes[6] = (second - clockDigitIndexes[7]) / 10;
                    }

                    // Each glyph is one eleventh of the strip's width, so the image must hold
                    // exactly 11 equal columns.
                    int digitWidth = clockDigits.getWidth() / 11;
                    int digitHeight = clockDigits.getHeight();
                    for (int idx = 0; idx < clockDigitIndexes.length; idx++) {
                        // Each glyph is cut at column index × digitWidth and placed one glyph
                        // width to the right of the one before.
                        graphics.drawRegion(clockDigits, clockDigitIndexes[idx] * digitWidth, 0, digitWidth, digitHeight, 0, leftX + idx * digitWidth, topY, Graphics.TOP | Graphics.LEFT);
                    }

                    throw error;
                }

                // This point is reached after the soft-key case. The subtitle-or-clock drawing
                // matches the catch block but ends in a normal return.
                int leftX = this.getMeasuredWidth() - (clockDigits.getWidth() / 11 << 3) >> 1;
                int topY = this.getMeasuredHeight() - clockDigits.getHeight() >> 1;
                if (this.subtitleArea != null) {
                    AdvertiseWidget area = subtitleArea;
                    boolean handled;
                    if (area.item != null) {
                        // This clip stays in force for the rest of the frame when a subtitle line
                        // is drawn.
                        graphics.setClip(area.x, area.y, area.width, area.height);
                        Subtitle subtitle = area.item;
                        int areaX = area.x;
                        int areaY = area.y;
                        graphics.setFont(Fonts.smallFont);
                        graphics.setColor(subtitle.color);
                        String text = (String) subtitle.lines.firstElement();
                        graphics.drawString(text, areaX, areaY, 0);
                        // The first paint of a line only stamps its start time; later paints
                        // compare against that stamp.
                        if (subtitle.elapsed == 0L) {
                            subtitle.elapsed = System.currentTimeMillis();
                        } else {
                            long currentTime = System.currentTimeMillis();
                            long elapsedTime = currentTime - subtitle.elapsed;
                            if (elapsedTime > subtitle.lineDuration) {
                                subtitle.lines.removeElementAt(0);
                                subtitle.elapsed = System.currentTimeMillis();
                            }
                        }

                        // Once the last line is removed, the area's item is cleared, so later
                        // frames skip straight to the clock.
                        if (!subtitle.lines.isEmpty()) {
                            handled = true;
                        } else {
                            area.item = null;
                            handled = false;
                        }
                    } else {
                        handled = false;
                    }

                    // A subtitle line was drawn, so the clock stays hidden this frame.
                    if (handled) {
                        return;
                    }
                }

                Calendar cal;
                (cal = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(System.currentTimeMillis()));
                int hour = cal.get(Calendar.HOUR_OF_DAY);
                int minute = cal.get(Calendar.MINUTE);
                int second = cal.get(Calendar.SECOND);
                // Worked example: 09:05:30 becomes the glyph indexes 0 9 10 0 5 10 3 0.
                if (hour < 10) {
                    clockDigitIndexes[0] = 0;
                    clockDigitIndexes[1] = hour;
                } else {
                    clockDigitIndexes[1] = hour % 10;
                    clockDigitIndexes[0] = (hour - clockDigitIndexes[1]) / 10;
                }

                clockDigitIndexes[2] = 10;
                if (minute < 10) {
                    clockDigitIndexes[3] = 0;
                    clockDigitIndexes[4] = minute;
                } else {
                    clockDigitIndexes[4] = minute % 10;
                    clockDigitIndexes[3] = (minute - clockDigitIndexes[4]) / 10;
                }

                clockDigitIndexes[5] = 10;
                if (second < 10) {
                    clockDigitIndexes[6] = 0;
                    clockDigitIndexes[7] = second;
                } else {
                    clockDigitIndexes[7] = second % 10;
                    clockDigitIndexes[6] = (second - clockDigitIndexes[7]) / 10;
                }

                // All eight glyphs share the strip's height, so the clock row is exactly that
                // tall.
                int digitWidth = clockDigits.getWidth() / 11;
                int digitHeight = clockDigits.getHeight();
                for (int idx = 0; idx < clockDigitIndexes.length; idx++) {
                    graphics.drawRegion(clockDigits, clockDigitIndexes[idx] * digitWidth, 0, digitWidth, digitHeight, 0, leftX + idx * digitWidth, topY, Graphics.TOP | Graphics.LEFT);
                }

                return;
            }

            // This point is reached when mode 1 breaks out of dual, after the right list and both
            // buttons are drawn.
            int leftX = this.getMeasuredWidth() - (clockDigits.getWidth() / 11 << 3) >> 1;
            int topY = this.getMeasuredHeight() - clockDigits.getHeight() >> 1;
            if (this.subtitleArea != null) {
                AdvertiseWidget area = subtitleArea;
                boolean handled;
                if (area.item != null) {
                    // Drawing the subtitle narrows the wide clip the list set up to the subtitle
                    // strip.
                    graphics.setClip(area.x, area.y, area.width, area.height);
                    Subtitle subtitle = area.item;
                    int areaX = area.x;
                    int areaY = area.y;
                    graphics.setFont(Fonts.smallFont);
                    graphics.setColor(subtitle.color);
                    String text = (String) subtitle.lines.firstElement();
                    graphics.drawString(text, areaX, areaY, 0);
                    if (subtitle.elapsed == 0L) {
                        subtitle.elapsed = System.currentTimeMillis();
                    } else {
                        long currentTime = System.currentTimeMillis();
                        long elapsedTime = currentTime - subtitle.elapsed;
                        // The comparison is strictly greater, so a line stays for at least
                        // lineDuration milliseconds plus the time until the next paint.
                        if (elapsedTime > subtitle.lineDuration) {
                            subtitle.lines.removeElementAt(0);
                            subtitle.elapsed = System.currentTimeMillis();
                        }
                    }

                    // An empty list detaches the subtitle here and lets the clock draw below.
                    if (!subtitle.lines.isEmpty()) {
                        handled = true;
                    } else {
                        area.item = null;
                        handled = false;
                    }
                } else {
                    handled = false;
                }

                if (handled) {
                    return;
                }
            }

            Calendar cal;
            (cal = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(System.currentTimeMillis()));
            int hour = cal.get(Calendar.HOUR_OF_DAY);
            int minute = cal.get(Calendar.MINUTE);
            int second = cal.get(Calendar.SECOND);
            if (hour < 10) {
                clockDigitIndexes[0] = 0;
                clockDigitIndexes[1] = hour;
            } else {
                clockDigitIndexes[1] = hour % 10;
                clockDigitIndexes[0] = (hour - clockDigitIndexes[1]) / 10;
            }

            clockDigitIndexes[2] = 10;
            if (minute < 10) {
                clockDigitIndexes[3] = 0;
                clockDigitIndexes[4] = minute;
            } else {
                clockDigitIndexes[4] = minute % 10;
                clockDigitIndexes[3] = (minute - clockDigitIndexes[4]) / 10;
            }

            clockDigitIndexes[5] = 10;
            if (second < 10) {
                clockDigitIndexes[6] = 0;
                clockDigitIndexes[7] = second;
            } else {
                clockDigitIndexes[7] = second % 10;
                clockDigitIndexes[6] = (second - clockDigitIndexes[7]) / 10;
            }

            // Glyph width and height are read from the strip on each paint rather than cached.
            int digitWidth = clockDigits.getWidth() / 11;
            int digitHeight = clockDigits.getHeight();
            for (int idx = 0; idx < clockDigitIndexes.length; idx++) {
                graphics.drawRegion(clockDigits, clockDigitIndexes[idx] * digitWidth, 0, digitWidth, digitHeight, 0, leftX + idx * digitWidth, topY, Graphics.TOP | Graphics.LEFT);
            }

            return;
        }

        // This point is reached when mode 0 breaks out of content, after the left list and both
        // buttons are drawn.
        int leftX = this.getMeasuredWidth() - (clockDigits.getWidth() / 11 << 3) >> 1;
        int topY = this.getMeasuredHeight() - clockDigits.getHeight() >> 1;
        if (this.subtitleArea != null) {
            AdvertiseWidget area = subtitleArea;
            boolean handled;
            if (area.item != null) {
                // The subtitle strip is clipped again because the list drawing left a clip that
                // reaches far above the bar.
                graphics.setClip(area.x, area.y, area.width, area.height);
                Subtitle subtitle = area.item;
                int areaX = area.x;
                int areaY = area.y;
                graphics.setFont(Fonts.smallFont);
                graphics.setColor(subtitle.color);
                String text = (String) subtitle.lines.firstElement();
                graphics.drawString(text, areaX, areaY, 0);
                if (subtitle.elapsed == 0L) {
                    subtitle.elapsed = System.currentTimeMillis();
                } else {
                    long currentTime = System.currentTimeMillis();
                    long elapsedTime = currentTime - subtitle.elapsed;
                    if (elapsedTime > subtitle.lineDuration) {
                        // Removing the first line moves the next one into view on the following
                        // paint.
                        subtitle.lines.removeElementAt(0);
                        subtitle.elapsed = System.currentTimeMillis();
                    }
                }

                if (!subtitle.lines.isEmpty()) {
                    handled = true;
                } else {
                    area.item = null;
                    handled = false;
                }
            } else {
                handled = false;
            }

            // A line is still on screen, so the clock is not drawn over it.
            if (handled) {
                return;
            }
        }

        Calendar cal;
        (cal = Calendar.getInstance(TimeZone.getDefault())).setTime(new Date(System.currentTimeMillis()));
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        if (hour < 10) {
            clockDigitIndexes[0] = 0;
            clockDigitIndexes[1] = hour;
        } else {
            clockDigitIndexes[1] = hour % 10;
            clockDigitIndexes[0] = (hour - clockDigitIndexes[1]) / 10;
        }

        clockDigitIndexes[2] = 10;
        if (minute < 10) {
            clockDigitIndexes[3] = 0;
            clockDigitIndexes[4] = minute;
        } else {
            clockDigitIndexes[4] = minute % 10;
            clockDigitIndexes[3] = (minute - clockDigitIndexes[4]) / 10;
        }

        clockDigitIndexes[5] = 10;
        if (second < 10) {
            clockDigitIndexes[6] = 0;
            clockDigitIndexes[7] = second;
        } else {
            clockDigitIndexes[7] = second % 10;
            clockDigitIndexes[6] = (second - clockDigitIndexes[7]) / 10;
        }

        int digitWidth = clockDigits.getWidth() / 11;
        int digitHeight = clockDigits.getHeight();
        // The clock draws without its own clip, inside whatever clip the code above left in force.
        for (int idx = 0; idx < clockDigitIndexes.length; idx++) {
            graphics.drawRegion(clockDigits, clockDigitIndexes[idx] * digitWidth, 0, digitWidth, digitHeight, 0, leftX + idx * digitWidth, topY, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the outline, then fills the same rectangle. MIDP drawRect covers one pixel more in
     * each direction than fillRect, so the outline's right and bottom edges stay visible.
     */
    private void drawItemList(Graphics graphics, Vector vector, int x, int y, int boxWidth, int boxHeight) {
        int itemHeight = graphics.getFont().getHeight();
        graphics.setColor(5921113);
        graphics.drawRect(x, y, boxWidth, boxHeight);
        graphics.setColor(3092271);
        graphics.fillRect(x, y, boxWidth, boxHeight);
        // Rows are placed by index: image rows at index × that image's height, text rows at index
        // × font height. Rows therefore stack evenly only when items share one height.
        int selected = owner.getSelectedIndex();

        for (int idx = 0; idx < vector.size(); idx++) {
            SoftKeyCommand cmd;
            if ((cmd = (SoftKeyCommand) vector.elementAt(idx)) instanceof ImageCommand) {
                ImageCommand animated = (ImageCommand) cmd;
                if (idx == selected) {
                    Image image = (Image) cmd.getDisplayLabel();
                    graphics.drawImage(image, x, y + image.getHeight() * idx, 0);
                    // The selected image item gets the controller time as its timestamp, and every
                    // other image item in this list gets -1.
                    animated.setTimestamp(GameMidlet.controller.getTime());
                } else {
                    Image image = (Image) cmd.getLabel();
                    graphics.drawImage(image, x, y + image.getHeight() * idx, 0);
                    animated.setTimestamp(-1L);
                }
            } else {
                if (idx == selected) {
                    // Selected text uses a different colour from the rest, so a text-only list
                    // still shows the selection.
                    graphics.setColor(16755742);
                } else {
                    graphics.setColor(16777215);
                }

                graphics.drawString((String) cmd.getLabel(), x, y + itemHeight * idx, 0);
            }
        }

    }

    private void drawLeftButton(Graphics graphics, Image image, boolean highlighted) {
        // The hit area is at least buttonHeight tall and grows to the image height when the image
        // is taller.
        int rowHeight = buttonHeight > image.getHeight() ? buttonHeight : image.getHeight();
        // Vertical centring is (reservedHeight - buttonHeight) >> 1, so a 40-pixel bar with
        // 32-pixel buttons gives y 4.
        setLeftButton(edgeMargin, reservedHeight - buttonHeight >> 1, buttonWidth, rowHeight);
        Position bounds = getLeftButton();
        int drawX = bounds.x + outerMargin + innerMargin;
        int boundsY = bounds.y;
        // Both margins are added so the image sits inside the padding that buttonWidth reserves. A
        // button at x 2 draws its icon at x 6.
        graphics.drawImage(image, drawX, boundsY - this.y + outerMargin + innerMargin, 0);
    }

    private void drawRightButton(Graphics graphics, Image image, boolean highlighted) {
        // The right button's x is 240 - 2 - 2 - 32 = 204 for a 240-pixel bar and 32-pixel buttons.
        // Unlike the left button, its hit height is always buttonHeight.
        setRightButton(getMeasuredWidth() - edgeMargin - outerMargin - buttonWidth, reservedHeight - buttonHeight >> 1, buttonWidth, buttonHeight);
        Position hitArea = getRightButton();
        int drawX = hitArea.x + outerMargin + innerMargin;
        int boundsY = hitArea.y;
        graphics.drawImage(image, drawX, boundsY - this.y + outerMargin + innerMargin, 0);
    }

    /**
     * Slot 0 reads leftItems and slot 1 reads rightItems. More than one command shows the menu icon,
     * exactly one is drawn directly, and an empty or null list draws nothing.
     */
    private void drawSoftKey(Graphics graphics, int slot) {
        if (slot == 0) {
            if (super.leftItems != null) {
                if (super.leftItems.size() > 1) {
                    drawButton(graphics, menuIcon, 0, false);
                } else if (super.leftItems.size() == 1) {
                    drawEntry(graphics, (SoftKeyCommand) super.leftItems.firstElement(), 0);
                }
            }
        } else if (super.rightItems != null) {
            if (super.rightItems.size() > 1) {
                drawButton(graphics, menuIcon, 1, false);
            } else if (super.rightItems.size() == 1) {
                drawEntry(graphics, (SoftKeyCommand) super.rightItems.firstElement(), 1);
            }
        }
    }

    /**
     * Makes the same choices as drawSoftKey but with highlighted true, so a single image command
     * shows its display image.
     */
    private void drawSoftKeyHighlight(Graphics graphics, int slot) {
        if (slot == 0) {
            if (super.leftItems != null) {
                if (super.leftItems.size() > 1) {
                    drawButton(graphics, menuIcon, 0, true);
                } else if (super.leftItems.size() == 1) {
                    drawEntryWithFlag(graphics, (SoftKeyCommand) super.leftItems.firstElement(), 0, true);
                }
            }
        } else if (super.rightItems != null) {
            if (super.rightItems.size() > 1) {
                drawButton(graphics, menuIcon, 1, true);
            } else if (super.rightItems.size() == 1) {
                drawEntryWithFlag(graphics, (SoftKeyCommand) super.rightItems.firstElement(), 1, true);
            }
        }
    }

    /**
     * Labels found in iconByLabel draw as a button icon; any other label goes to drawEntryWithFlag
     * without highlight.
     */
    private void drawEntry(Graphics graphics, SoftKeyCommand cmd, int slot) {
        Image image;
        if ((image = (Image) iconByLabel.get(cmd.getLabel())) != null) {
            drawButton(graphics, image, slot, false);
        } else {
            drawEntryWithFlag(graphics, cmd, slot, false);
        }

    }

    private void drawEntryWithFlag(Graphics graphics, SoftKeyCommand cmd, int slot, boolean highlighted) {
        Image image;
        if ((image = (Image) iconByLabel.get(cmd.getLabel())) != null) {
            drawButton(graphics, image, slot, highlighted);
        } else {
            // Font and clip are reset to the whole bar before the label is placed.
            graphics.setFont(font);
            graphics.setClip(0, 0, width, height);
            if (slot == 0) {
                if (cmd instanceof ImageCommand) {
                    int width = ((Image) cmd.getLabel()).getWidth();
                    int height = ((Image) cmd.getLabel()).getHeight();
                    // Left labels are centred within the button starting at edgeMargin and never
                    // start left of edgeMargin. A 50-pixel label in a 32-pixel button gives 2 +
                    // (-18 >> 1) = -7, which is clamped to 2.
                    int x = edgeMargin + (buttonWidth - width >> 1);
                    // Image labels are centred vertically on barHeight, while text labels below
                    // are centred on buttonHeight.
                    int y = edgeMargin + (barHeight - height >> 1);
                    int drawX = x < edgeMargin ? edgeMargin : x;
                    if (!highlighted) {
                        graphics.drawImage((Image) cmd.getLabel(), drawX, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage((Image) cmd.getDisplayLabel(), drawX, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    int stringWidth = font.stringWidth((String) cmd.getLabel());
                    int height = font.getHeight();
                    int x = edgeMargin + (buttonWidth - stringWidth >> 1);
                    int y = edgeMargin + (buttonHeight - height >> 1);
                    int drawX = x < edgeMargin ? edgeMargin : x;
                    graphics.setColor(16777215);
                    graphics.drawString((String) cmd.getLabel(), drawX, y, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                this.getMeasuredWidth();

                int width;
                int height;
                if (cmd instanceof ImageCommand) {
                    width = ((Image) cmd.getLabel()).getWidth();
                    height = ((Image) cmd.getLabel()).getHeight();
                } else {
                    width = font.stringWidth((String) cmd.getLabel());
                    height = font.getHeight();
                }

                // Right labels are right-aligned instead of centred. A 30-pixel label on a
                // 240-pixel bar starts at 240 - 2 - 2 - 2 - 30 = 204.
                int x = this.getMeasuredWidth() - edgeMargin - outerMargin - innerMargin - width;
                int y = edgeMargin + (buttonHeight - height >> 1);
                if (cmd instanceof ImageCommand) {
                    // Only image commands change when highlighted; text is drawn the same either
                    // way.
                    if (highlighted) {
                        graphics.drawImage((Image) cmd.getDisplayLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawImage((Image) cmd.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                    }
                } else {
                    graphics.setColor(16777215);
                    graphics.drawString((String) cmd.getLabel(), x, y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }

    }

    /**
     * Font and clip are reset to the bar's full size so a clip set by earlier drawing doesn't cut
     * the button. Slot 0 then goes to the left button and any other slot to the right.
     */
    private void drawButton(Graphics graphics, Image image, int slot, boolean highlighted) {
        graphics.setFont(font);
        graphics.setClip(0, 0, width, height);
        if (slot == 0) {
            drawLeftButton(graphics, image, highlighted);
        } else {
            drawRightButton(graphics, image, highlighted);
        }

    }

    /**
     * Returns the area made by the latest onResize; a later resize replaces it with a new object.
     */
    public final AdvertiseWidget getSubtitleArea() {
        return this.subtitleArea;
    }
}
