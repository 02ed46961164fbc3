/*
 * Text input widget that edits its text in a modal confirm box on a background thread. bindModel
 * reads line count, size limit, input type and border settings; applySize creates the box once and
 * sizes the content for textLines rows; drawLines renders the text, masked when password is set.
 * invokeAction starts a thread whose run blocks in finishEditing. On confirm, run copies the box
 * text back through setText and calls the bound script's OnInputConfirm, otherwise its
 * OnInputCancel. The running flag, cleared at the end of run and in clearFocus, decides whether a
 * new thread may start.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class EditText extends TextView implements Runnable {
    /**
     * Number of rows the content is sized for when the height is -2; see applySize.
     */
    private int textLines;
    private String title = "";
    /**
     * Created by the first applySize; finishEditing and run need it to exist.
     */
    private ConfirmTextBox textBox;
    private boolean password;
    /**
     * Maximum text size handed to the box when it is created.
     */
    private int maxEms;
    private int textType;
    private boolean running;
    /**
     * Script table and runner that receive OnInputConfirm and OnInputCancel; when null, an edit
     * only updates the text.
     */
    public ScriptBinding binding;

    public EditText(StyleRegistry registry, AttributeSet attributes) {
        this(registry, "EditText", attributes);
    }

    private EditText(StyleRegistry registry, String tagName, AttributeSet attributes) {
        super(registry, tagName, attributes);
    }

    protected final void bindModel(AttributeSet attributes) {
        super.bindModel(attributes);
        // Defaults when attributes omit them: one line, size 32767, input type 0 and a border of
        // 1.
        this.textLines = attributes.getInt("textLines", 1);
        this.maxEms = attributes.getInt("maxEms", 32767);
        this.textType = attributes.getInputType("textType", 0);
        this.setBorderColor(attributes.getInt("colorBorder", 0));
        this.setFocusedBorderColor(attributes.getInt("colorFocusedBorder", 16711680));
        this.setBorder(attributes.getPadding("border", 1));
    }

    public final void paint(Graphics g) {
        // Width -1 is taken from the parent's valid width. A positive width is used as given.
        if (this.model.width == -1) {
            this.setWidth(this.layout != null ? this.layout.getValidWidth() : this.width);
        } else if (this.model.width > 0) {
            this.setWidth(this.model.width);
        }

        super.paint(g);
    }

    protected final void drawLines(Graphics g) {
        // A password shows only the first line, one '*' per character, so "abc" draws as "***".
        if (this.password) {
            if (this.lines.length > 0) {
                StringBuffer masked = new StringBuffer();

                for(int i = 0; i < this.lines[0].length(); ++i) {
                    masked.append('*');
                }

                // Outlined text uses one color pair when focused and another otherwise; plain text
                // uses the graphics context's current color.
                if (!this.outlined) {
                    g.drawString(masked.toString(), 3, 3, 0);
                } else if (this.focused) {
                    UiUtil.drawOutlinedText(g, 3, 3, masked.toString(), 13784600, 16777215);
                } else {
                    UiUtil.drawOutlinedText(g, 3, 3, masked.toString(), 1471191, 16777215);
                }
            }
        } else if (this.lines.length > 0) {
            int y = 3;
            // Only whole rows that fit are drawn: content height 50 with a 16-pixel font gives 3
            // rows, capped at the number of lines.
            int visibleLines = Math.min(this.contentHeight / this.font.getHeight(), this.lines.length);

            for(int i = 0; i < visibleLines; ++i) {
                if (!this.outlined) {
                    g.drawString(this.lines[i], 3, y, 0);
                } else if (this.focused) {
                    UiUtil.drawOutlinedText(g, 3, y, this.lines[i], 13784600, 16777215);
                } else {
                    UiUtil.drawOutlinedText(g, 3, y, this.lines[i], 1471191, 16777215);
                }

                // Rows start at y 3 and step down by the font height plus vgap.
                y += this.font.getHeight() + this.vgap;
            }
        }

    }

    protected final void applySize(int widthHint, int heightHint) {
        super.applySize(widthHint, heightHint);
        // The box takes its title, size and type only here, so a setTitle call after the first
        // layout does not reach it.
        if (this.textBox == null) {
            this.textBox = new ConfirmTextBox(this.title, "", this.maxEms, this.textType);
        }

        // Only height -2 sizes the content to textLines rows, e.g. a 16-pixel font and 3 lines
        // give 48.
        if (this.model.height != -1 && this.model.height == -2) {
            this.setContentHeight(this.font.getHeight() * this.textLines);
        }

    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final void setPassword(boolean password) {
        this.password = password;
    }

    /**
     * Blocks the calling thread until the box closes; run calls it on its own thread.
     */
    public final void finishEditing() {
        this.textBox.showAndWait();
    }

    public final boolean invokeAction() {
        if (super.invokeAction()) {
            return true;
        } else {
            // No new thread is started while an edit is still open. The flag is set before the
            // thread starts, so a second action before the box shows starts none either.
            if (!this.running) {
                this.running = true;
                (new Thread(this)).start();
            }

            return true;
        }
    }

    /**
     * Clearing running on focus loss lets the next action start a new edit thread.
     */
    public final void clearFocus() {
        super.clearFocus();
        this.running = false;
    }

    public final void setText(String value) {
        super.setText(value);
        // Before the box exists, only the view text changes and the box is later created empty.
        if (this.textBox != null) {
            this.textBox.setString(value);
        }

    }

    public final void run() {
        try {
            this.finishEditing();
            Closure handler;
            // The confirmed text is copied into the view before the handler runs, so the handler
            // already sees the updated view.
            if (this.textBox.isConfirmed()) {
                String input = this.textBox.getString();
                this.setText(input);
                if (this.binding != null) {
                    ScriptBinding current = this.binding;
                    // Handlers receive the table as first argument, plus the entered text on
                    // confirm.
                    if ((handler = (Closure) current.table.get("OnInputConfirm")) != null) {
                        Object[] args = new Object[]{current.table, input};
                        current.runner.invoke(handler, args);
                    }
                }
            } else if (this.binding != null) {
                ScriptBinding current = this.binding;
                if ((handler = (Closure) current.table.get("OnInputCancel")) != null) {
                    Object[] args = new Object[]{current.table};
                    current.runner.invoke(handler, args);
                }
            }
        } catch (Exception e) {
        } finally {
            // Any failure, including a handler value that is not a Closure, is swallowed, and
            // running is cleared regardless so another edit can start.
            this.running = false;
        }

    }
}
