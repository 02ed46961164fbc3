/*
 * Provides a focusable text input item that paints its text, either as asterisks or wrapped into
 * lines, and edits it in a modal text box on a separate thread. onEvent starts run() on a new
 * thread, which blocks in showAndWait. If the edit is confirmed, run stores the string through
 * setText and calls the listener model's "onTextChanged" closure with the model and the new text.
 * The running flag stops a second editing thread from being started while one is open. The text
 * box holds the real string, and lines holds only the wrapped copy used for painting.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextField extends Item implements Runnable {
  private ConfirmTextBox textBox;
  private String hint;
  /**
   * Lines are set only by setText, so until then paint draws just the background and border.
   */
  private String[] lines;
  public ActionBinding listener;
  private boolean masked;
  public boolean styled;
  private boolean running;
  private int innerWidth;
  private int innerHeight;

  public TextField(int width, int height)
  {
    // Defaults to a maximum of 256 characters and constraints 0.
    this(width, height, 256, 0);
  }

  public TextField(int width, int height, int maxSize, int constraints)
  {
    this.hint = "";
    this.innerWidth = width;
    this.innerHeight = height;
    this.masked = false;
    setFocusable(true);
    setType("textfield");
    // The outer size adds border, padding and margin on both sides, plus 6 extra pixels across and
    // 3 down. For example, innerWidth 100 with border 1, padding 0 and margin 0 gives 100 + 2 + 6
    // = 108.
    super.width = (this.innerWidth + (this.border << 1) + (this.padding << 1) + (this.margin << 1) + 6);
    super.height = (this.innerHeight + (this.border << 1) + (this.padding << 1) + (this.margin << 1) + 3);
    try
    {
      this.textBox = new ConfirmTextBox(this.hint, "", maxSize, constraints);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void setStyled(boolean styled) {
    this.styled = styled;
  }

  public final void setPassword(boolean passwordMode) {
    this.masked = passwordMode;
  }

  public final void paint(Graphics g) {
    int y = this.y;
    int x = this.x;

    if (this.focused == false) {
      if (this.visible) {
        g.setColor(this.backgroundColor);
        g.fillRect(x + this.border, y + this.border, this.innerWidth, this.innerHeight);
      }
    }

    if ((this.focused) && (this.focusable)) {
      g.setColor(this.focusedBackgroundColor);
      g.fillRect(x + this.border, y + this.border, this.innerWidth, this.innerHeight);
    }

    if (this.border > 0) {
      if (this.focused)
        g.setColor(this.focusedBorderColor);
      else {
        g.setColor(this.borderColor);
      }
      // Each pass draws one outline, moved in and grown by xoffset, so a border of 2 gives two
      // nested rectangles.
      for (int xoffset = 1; xoffset <= this.border; xoffset++) {
        g.drawRect(x + xoffset, y + xoffset, this.innerWidth + xoffset, 
          this.innerHeight + xoffset);
      }
    }

    g.setFont(this.font);
    if (this.focused)
      g.setColor(this.focusedForegroundColor);
    else {
      g.setColor(this.foregroundColor);
    }

    // Text starts one pixel below the top edge.
    y++;

    if (this.lines == null) {
      return;
    }

    if (this.masked) {
      if (this.lines.length > 0) {
        StringBuffer buf = new StringBuffer();
        // Only the first line's length counts in masked mode, with one asterisk for each of its
        // characters.
        int s = this.lines[0].length();
        for (int i = 0; i < s; i++) buf.append('*');

        if (!this.styled) {
          g.drawString(buf.toString(), x + this.border + 3, y + 
            this.border, 0);
        }
        else if (this.focused) {
          UiUtil.drawOutlinedText(g, x + this.border + 3, y + 
          this.border, buf.toString(), 13784600, 16777215);
        }
        else
        {
          UiUtil.drawOutlinedText(g, x + this.border + 3, y + 
          this.border, buf.toString(), 1471191, 16777215);
        }
      }
    }
    else if (this.lines.length > 0)
    {
      // Lines that do not fit are not drawn: innerHeight 40 with a font height of 12 gives 3
      // visible lines.
      int maxLines = this.innerHeight / this.font.getHeight();

      int len = Math.min(maxLines, this.lines.length);

      for (int i = 0; i < len; i++) {
        if (this.styled) {
          if (this.focused)
            UiUtil.drawOutlinedText(g, x + this.border + 3, y + 
              this.border, this.lines[i], 13784600, 16777215);
          else {
            UiUtil.drawOutlinedText(g, x + this.border + 3, y + 
              this.border, this.lines[i], 1471191, 16777215);
          }
        }
        else
        {
          g.drawString(this.lines[i], x + this.border + 3, y + 
            this.border, 0);
        }

        y += this.font.getHeight();
      }
    }
  }

  public final void onLostFocus()
  {
  }

  public final void relayout(int dw, int dh)
  {
    // Only the width changes here; dh is ignored.
    this.innerWidth += dw;
    super.width += dw;
  }

  public final boolean onEvent(Item item, int code) {
    // Code 1 on an active field opens the editor and clears active. Code 4 opens it after
    // deactivating. The running check keeps a second dialog from starting.
    if ((1 == code) && this.active) {
      if (this.active && !this.running) {
        this.running = true;
        Thread t = new Thread(this);
        t.start();
      }
      this.active = false;
    }
    else {
      if (0 == code) {
        setActive(true);
      } else if (4 == code) {
        setActive(false);
        if (!this.running) {
          this.running = true;
          Thread t = new Thread(this);
          t.start();
        }
      } else if (2 == code) {
        if (this.enabled)
          this.focused = true;
      }
      else if (3 == code) {
        this.focused = false;
        setActive(false);
      }
    }

    return true;
  }

  public final void setText(String text) {
    this.textBox.setString(text);
    Font f = this.font;
    // Text wider than innerWidth is split by StringUtils.wrapText into several lines; anything
    // narrower stays one line.
    if (f.stringWidth(text) > this.innerWidth) {
      Vector v = StringUtils.wrapText(StringUtils.LINE_SEPARATOR, text, this.font, this.innerWidth, this.border);

      int s = v.size();
      this.lines = new String[s];
      v.copyInto(this.lines);
      for (int i = 0; i > s; i++)
        f.stringWidth(this.lines[i]);
    }
    else
    {
      this.lines = new String[1];
      this.lines[0] = text;
      f.stringWidth(text);
    }
  }

  public final String getText()
  {
    return this.textBox.getString();
  }

  public final void run() {
    this.textBox.showAndWait();
    // A cancelled edit leaves the text and the listener untouched, but running is still cleared
    // below so the field can be edited again.
    if (this.textBox.isConfirmed()) {
      String v = this.textBox.getString();
      setText(v);
      if (this.listener != null) {
        ActionBinding b = this.listener;
        Closure handler;
        // The handler is looked up in the model on every confirmed edit, so nothing is called if
        // the model has no "onTextChanged" entry.
        if ((handler = (Closure) b.model.get("onTextChanged")) != null)
        {
          b.invoke(handler, new Object[] { b.model, v });
        }
      }
    }

    this.running = false;
  }
}
