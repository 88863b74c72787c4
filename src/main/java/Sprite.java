import javax.microedition.lcdui.Graphics;

/**
 * A text box that scrolls by whole lines. The lines are laid out and drawn with Main's text
 * engine, so the markup is the same as in drawTextBox.
 */
public final class Sprite {
    /**
     * setText stores the line count here, then Main.updateShownLines turns it into the number of
     * lines shown so far, one more every 64 ms.
     */
    public static int shownLines;
    public boolean visible;
    private int width;
    private int height;
    private int bodyFont;
    private int headFont;
    // The most lines shown at once; the height may allow fewer.
    private int maxLines;
    private String text;
    // Characters per line and the number of lines.
    private short[] lengths;
    private int count;
    // The first line shown.
    private int top;

    // The argument is not used.
    public Sprite(int kind) {
    }

    // rect is the packed text area, the one paint is called in.
    public final void setup(long rect, int bodyFont, int headFont, int maxLines) {
        width = Main.unpackSecond(rect);
        height = Main.unpackLow(rect);
        this.bodyFont = bodyFont;
        this.headFont = headFont;
        this.maxLines = maxLines;
    }

    public final void setText(String s) {
        text = s;
        top = 0;
        count = 0;
        if (s != null) {
            // Every line holds at least one character, so the text length bounds the line count.
            lengths = new short[s.length()];
            int font = -1;
            for (int pos = 0; pos < s.length(); pos += lengths[count++]) {
                font = Main.fontForLine(font, s, pos, headFont, bodyFont);
                // A character wider than the box would never advance, so the layout ends there.
                if ((lengths[count] = (short) Main.lineBreak(font, width, s, pos)) == 0) {
                    break;
                }
            }
        }
        shownLines = count;
    }

    public final void paint(Graphics g) {
        // Only the lines revealed so far are drawn, counted from the start of the text.
        Main.drawTextLines(g, 0, 0, text, topLineStart(), lengths, -1, top, Math.min(page(), shownLines - top),
                headFont, bodyFont, Graphics.TOP | Graphics.HCENTER);
    }

    // More lines below the box.
    public final boolean canScrollDown() {
        return top + page() < count;
    }

    // Lines scrolled off above the box.
    public final boolean canScrollUp() {
        return top > 0;
    }

    // No soft key command.
    public final int getActionId() {
        return -128;
    }

    // Runs when the command of getActionId is chosen: shows the next page.
    public final void activate() {
        if (canScrollDown()) {
            top += page();
            Main.markDirty(false);
        }
    }

    public final void update() {
        if (Main.isKeyPressed(1) && canScrollUp()) {
            top--;
            Main.markDirty(false);
        } else if (Main.isKeyPressed(6) && canScrollDown()) {
            top++;
            Main.markDirty(false);
        }
    }

    public final void dispose() {
        text = null;
        lengths = null;
        count = 0;
        top = 0;
    }

    // The character index where the first shown line starts.
    private int topLineStart() {
        int pos = 0;
        for (int i = 0; i < top; i++) {
            pos += lengths[i];
        }
        return pos;
    }

    // How many lines from top fit, stopping where drawTextLines stops.
    private int page() {
        int n = 0;
        int y = 0;
        int font = -1;
        int pos = topLineStart();
        while (top + n < count && n < maxLines) {
            font = Main.fontForLine(font, text, pos, headFont, bodyFont);
            pos += lengths[top + n++];
            y += TextRenderer.getFontHeight(font);
            if (y + TextRenderer.getFontHeight(font) >= height) {
                break;
            }
        }
        return n;
    }
}
