/*
 * Builds panels and hands them to a WidgetManager: a scrollable text panel sized to its wrapped
 * message, or a two-image step animation for progress. Only one panel is tracked at a time, and
 * building a new one first removes the previous panel from the manager. The show methods attach
 * commands and a ResultCallback, add the panel to the manager, and return it so callers can keep
 * the dialog.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class DialogBuilder {
    private WidgetManager uiManager;

    /**
     * Step frames are loaded from resources once and then reused. A failed load leaves the field
     * null, so the load is tried again on the next call.
     */
    private Image stepImage;
    private Image stepOnImage;
    /**
     * Holds the one panel currently built. clearPanel and createStepPanel remove it from the
     * manager before it is replaced.
     */
    private AnimatedScreen panel;

    public DialogBuilder(WidgetManager uiManager) {
        this.uiManager = uiManager;
    }

    private AnimatedScreen createTextPanel(String text, int maxWidth, int style) {
        Font font = Fonts.smallFont;

        clearPanel();

        // The wrap width leaves room for the scrollbar plus one pixel.
        Vector lines = StringUtils.wrap(text, font, maxWidth - 1 - GameMidlet.settings.getInt("scrollbar:barsize"), 20);
        String[] lineArray = new String[lines.size()];
        lines.copyInto(lineArray);

        int panelWidth = 0;
        int panelHeight = 0;
        for (int i = 0; i < lineArray.length; i++) {
            panelWidth = Math.max(panelWidth, font.stringWidth(lineArray[i]));
            // Each line adds the font height plus 3 pixels of spacing.
            panelHeight += font.getHeight() + 3;
        }
        // Example: 3 lines, widest 100 px, font height 12. Width is 100 + 21, plus the scrollbar
        // size added below. Height is 3 × 15 + 20 = 65. Both are then clamped to the manager.
        panelWidth += 21;
        panelHeight += 20;

        if (uiManager != null && panelHeight > uiManager.height) {
            // A panel taller than the manager is cut to the manager height minus 4, and the
            // scrollbar covers the rest.
            panelHeight = uiManager.height - 4;
        }

        panelWidth += GameMidlet.settings.getInt("scrollbar:barsize");
        if (uiManager != null && panelWidth > uiManager.width) {
            panelWidth = uiManager.width;
        }

        panel = new AnimatedScreen(panelWidth, panelHeight, font, 0);
        LabelComponent label = new LabelComponent(panel.menu.itemList.getWidth());
        label.setText(text);
        label.setFont(panel.font);
        label.setSize(0, 0);
        label.setLocation(0, 0);
        label.setMargin(0);
        label.setVisible(false);
        label.locked = true;
        // The whole message goes into a single label in the panel's menu, and the menu's scrollbar
        // is turned on for it.
        panel.menu.addItem(label);
        panel.menu.scrollbarVisible = true;
        panel.menu.resetScroll();

        return panel;
    }

    private AnimatedScreen createStepPanel(int frameDelay) {
        // Removes the old panel from the manager but leaves the field set, because it is
        // overwritten below anyway.
        if (panel != null) uiManager.removeWidget(panel);
        try {
            if (stepImage == null) stepImage = Image.createImage("/res/ui/gameloading/step.png");
            if (stepOnImage == null) stepOnImage = Image.createImage("/res/ui/gameloading/step_on.png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        panel = new AnimatedScreen(new Image[]{stepImage, stepOnImage}, frameDelay);
        return panel;
    }

    public final void clearPanel() {
        if (panel != null) {
            uiManager.removeWidget(panel);
            panel = null;
        }
    }

    public final BaseWidget showMessage(String message, SoftKeyCommand cmd, ResultCallback callback) {
        BaseWidget dialog = createTextPanel(message, uiManager.width, 0);

        // The callback is attached only together with a command. With cmd null, the dialog gets
        // neither.
        if (cmd != null) {
            dialog.addCommand(cmd);
            dialog.setInputListener(callback);
        }
        uiManager.addWidget(dialog);
        return dialog;
    }

    public final BaseWidget showMessageWithButtons(String message, SoftKeyCommand[] cmds, ResultCallback callback) {
        BaseWidget dialog = createTextPanel(message, uiManager.width, 0);
        // cmds must be non-null. The callback is set even when the array is empty.
        for (int i = 0; i < cmds.length; ++i) {
            dialog.addCommand(cmds[i]);
        }
        dialog.setInputListener(callback);
        uiManager.addWidget(dialog);
        return dialog;
    }

    public final BaseWidget showProgress(int frameDelay, SoftKeyCommand cmd, ResultCallback callback) {
        BaseWidget dialog = createStepPanel(frameDelay);

        if (cmd != null) {
            dialog.addCommand(cmd);
            dialog.setInputListener(callback);
        }
        uiManager.addWidget(dialog);
        return dialog;
    }
}
