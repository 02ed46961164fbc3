/*
 * Draws text wrapped to the view's width, one row per line, optionally outlined. bindModel reads
 * the font, text, colours and gaps from attributes. setText stores the text and requests layout.
 * applySize wraps the text into lines and sizes the view from them, and paintChildren then draws
 * those lines inside a saved clip.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A view that draws wrapped, optionally outlined text.
 */
public class TextView extends UiView {
    
    /**
     * maxLineWidth and totalHeight are filled by layoutLines and read by applySize when sizing to
     * content.
     */
    private int maxLineWidth;
    private int totalHeight;

    /**
     * Lines from the last layout; setText empties them until the next layout runs.
     */
    protected String[] lines = null;
    
    private int typeface;
    private int textStyle;
    private int textSize;
    protected boolean outlined;

    public TextView(StyleRegistry viewStyler, AttributeSet attr) {
        this(viewStyler, "TextView", attr);
    }

    /**
     * Constructs a text view with the given type name.
     */
    public TextView(StyleRegistry viewStyler, String tname, AttributeSet attr) {
        super(viewStyler, tname, attr);
    }

    protected void bindModel(AttributeSet attrs) {
        textStyle = attrs.getInt("textStyle", Font.STYLE_PLAIN);
        typeface = attrs.getInt("typeface", Font.FACE_SYSTEM);
        textSize = attrs.getInt("textSize", Font.SIZE_SMALL);
        String text = attrs.getString("text", "");
        Font newFont = Font.getFont(typeface, textStyle, textSize);
        super.setFont(newFont);
        setText(text);
        int textColor = attrs.getInt("textColor", 0);
        int focusedColor = attrs.getInt("colorFocusedForeground", 255);
        super.setForegroundColor(textColor);
        super.setFocusedForegroundColor(focusedColor);
        super.vgap = attrs.getInt("vgap", 0);
        super.hgap = attrs.getInt("hgap", 0);
        String unit;
        // When the attribute text ends in %, the number is taken as a percent of the font height:
        // 50 with a 16-pixel font gives 8.
        if (super.vgap != 0 && (unit = attrs.getString("vgap", "dip").toLowerCase()).endsWith("%")) {
            super.vgap = newFont.getHeight() * super.vgap / 100;
        }
        if (super.hgap != 0 && (unit = attrs.getString("hgap", "dip").toLowerCase()).endsWith("%")) {
            super.hgap = newFont.getHeight() * super.hgap / 100;
        }
    }
    
    protected final void paintChildren(Graphics canvas){
        if (text != null) {
        	// The clip is restored in finally, so a failure while drawing does not leave the
        	// canvas clipped.
        	Rect clip = UiUtil.saveClip(canvas, this);
        	try {
                drawLines(canvas);
        	} finally {
        		UiUtil.restoreClip(canvas, clip);
        	}
        }
    }

    protected void drawLines(Graphics canvas){
        if (lines == null) {
            return;
        }
        if (focused) {
            canvas.setColor(focusedForegroundColor);
        } else {
            canvas.setColor(foregroundColor);
        }
        canvas.setFont(font);
        int lineHeight = font.getHeight();
        int ypos = 0;
        for (int i = 0; i < lines.length; i++) {
            if (outlined) {
                if (focused) {
                    UiUtil.drawOutlinedText(canvas, 0, ypos, lines[i], 13784600, 16777215);
                } else {
                    UiUtil.drawOutlinedText(canvas, 0, ypos, lines[i], 1471191, 16777215);
                }
            } else {
                canvas.drawString(lines[i], 0, ypos, 0);
            }
            // Each row advances by the font height plus vgap, matching the height that layoutLines
            // sums.
            ypos += lineHeight + super.vgap;
        }
    }

    private void layoutLines(int availWidth) {
        
        // The totals start again from zero on every layout, so empty text measures 0 by 0.
        maxLineWidth = 0;
        totalHeight = 0;
        if ("".equals(text)) {
            lines = new String[0];
            return;
        }
        // The returned vector is copied into lines and then measured for width and height.
        Vector lineVector = StringUtils.wrap(text, font, availWidth, 0);
        lines = new String[lineVector.size()];
        lineVector.copyInto(lines);
        
        for (Enumeration e = lineVector.elements();  e.hasMoreElements(); ) {
            String line = (String) e.nextElement();
            maxLineWidth = Math.max(maxLineWidth, font.stringWidth(line));
            // Every line adds vgap, the last included, so three 16-pixel lines with vgap 2 total
            // 54.
            totalHeight += font.getHeight() + super.vgap;
        }
    }
    
    protected void applySize(int availWidth, int availHeight) {
        // Width -2 sizes to the content: lines wrap within the available width less the insets,
        // less 4 more when outlined.
        if (model.width == -2) {
            int insets = super.getHorizontalInsets() + (outlined ? 4 : 0);
            int maxWidth = availWidth;
            ChildContainer layout = getLayout();
            // a scroll parent with orientation 0 does not limit the line width
            if (layout instanceof ScrollView && ((ScrollView)(layout)).orientation == 0) {
                maxWidth = Integer.MAX_VALUE;
            }
            layoutLines(maxWidth - insets);
            super.setContentWidth(maxLineWidth);
        } else if (model.width == -1) {
            layoutLines(availWidth - super.getHorizontalInsets() - (outlined ? 4 : 0));
            super.setWidth(availWidth);
        } else {
            super.setWidth(model.width);
            // A fixed width wraps at the content width, but never below twice the font size: a
            // size of 8 keeps it at 16 or more.
            int wrapWidth = contentWidth - (outlined ? 4 : 0);
            if (wrapWidth < font.getSize() << 1) {
                wrapWidth = (font.getSize() << 1);
            }
            layoutLines(wrapWidth);
        }
        // Only height -2 uses totalHeight; -1 and fixed heights ignore the wrapped text.
        if (model.height == -2) {
            super.setContentHeight(totalHeight);
        } else if (model.height == -1) {
            super.setHeight(availHeight);
        } else {
            super.setHeight(model.height);
        }
        super.invalidate();
    }

    /**
     * No layout is requested here, so the 4-pixel outline allowance only counts from the next
     * layout.
     */
    public final void setOutlined(boolean outlined) {
        this.outlined = outlined;
    }

    public final boolean isOutlined() {
        return outlined;
    }

    public void setText(String text) {
        if (text == null) {
            text = "";
        }
        // Unchanged text returns early, so no layout is requested.
        if (text.equals(super.getText())) {
            return;
        }
        attributes.putString("text", text, false);
        super.setText(text);
        // Old lines are dropped so the previous text is not drawn before applySize wraps the new
        // text.
        lines = new String[0];
        super.requestLayout();
    }
}
