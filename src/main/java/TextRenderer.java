import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text drawing with fonts 0 to 7, text and font loading, and the language and demo state.
 */
public final class TextRenderer {
    /** Language codes from /lang; the first languageCount entries have a text file. */
    public static String[] languages;
    public static int languageCount;
    /** Chosen language index, -1 while none is chosen. */
    public static int languageIndex = -1;
    /** Language list images from /l; the last one is the soft key graphic. */
    public static Image[] languageImages;
    /** Demo message of the chosen language, null in the full version. */
    public static String demoMessage;
    /** Demo URL, null when there is none. */
    public static String demoUrl;
    /** Number of the fallback font file "/font" + fallbackFontNumber. */
    public static int fallbackFontNumber;

    /** Fonts by id. Every id uses the default font until a font file is read. */
    private static final Font[] fonts = new Font[8];
    private static final int[] colors = new int[8];

    static {
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = Font.getDefaultFont();
        }
    }

    public final void load() {
        // The loading cycle has read the /l pack (prepareData) just before; the list takes it.
        languageImages = Main.packImages;
        // Without /l the pack leaves nothing, and loadImageList still reads the length.
        if (languageImages == null) {
            languageImages = new Image[1];
        }
    }

    /**
     * A font file is a count n, then n entries of face, style and size, one byte each, and a
     * three-byte RGB colour, for ids 0 to n - 1. Ids from n on reuse the last entry.
     */
    public static final void readFont(DataInputStream in) throws IOException {
        int n = in.readUnsignedByte();
        for (int i = 0; i < fonts.length; i++) {
            if (i < n) {
                fonts[i] = Font.getFont(in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte());
                colors[i] = in.readUnsignedByte() << 16 | in.readUnsignedShort();
            } else if (i > 0) {
                fonts[i] = fonts[i - 1];
                colors[i] = colors[i - 1];
            }
        }
    }

    // Returns false when "/font_" + langCode is missing or cannot be read.
    public static final boolean tryLoadFont(String langCode) {
        InputStream in = TextRenderer.class.getResourceAsStream("/font_" + langCode);
        if (in == null) {
            return false;
        }
        try {
            readFont(new DataInputStream(in));
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    public static final void drawString(Graphics g, int font, String s, int x, int y, int anchor) {
        Font f = fonts[font];
        g.setFont(f);
        // lcdui refuses VCENTER for text, so the text is drawn from TOP half a line higher.
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
        }
        // Each font has its own colour, as a bitmap font would; the caller's colour is kept.
        int color = g.getColor();
        g.setColor(colors[font]);
        g.drawString(s, x, y, anchor);
        g.setColor(color);
    }

    public static final void drawChars(Graphics g, int font, char[] c, int off, int len, int x, int y, int anchor) {
        drawString(g, font, new String(c, off, len), x, y, anchor);
    }

    public static final int stringWidth(int font, String s) {
        return fonts[font].stringWidth(s);
    }

    public static final int charsWidth(int font, char[] c, int off, int len) {
        return fonts[font].charsWidth(c, off, len);
    }

    public static final int charWidth(int font, char ch) {
        return fonts[font].charWidth(ch);
    }

    // The line height of the font.
    public static final int getFontHeight(int font) {
        return fonts[font].getHeight();
    }

    // A 16-bit count, then that many UTF strings.
    public static final String[] readStrings(DataInputStream in) throws IOException {
        String[] list = new String[in.readUnsignedShort()];
        for (int i = 0; i < list.length; i++) {
            list[i] = in.readUTF();
        }
        return list;
    }

    public static final Image loadImage(String name) {
        return Main.loadImage(name);
    }

    /**
     * Reads one image as a 16-bit length and that many bytes of PNG into imgs[index]. A zero
     * length gives null. tags, n and b are not used.
     */
    public static final void readImage(DataInputStream in, Image[] imgs, byte[] tags, int index, int n, boolean b)
            throws IOException {
        byte[] data = new byte[in.readUnsignedShort()];
        in.readFully(data);
        imgs[index] = data.length == 0 ? null : Image.createImage(data, 0, data.length);
    }
}
