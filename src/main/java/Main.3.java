import java.util.Timer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Main extends MIDlet implements Runnable {

    /**
     * These constants are both threadPool slots and the task runTask runs for that slot.
     */
    private static final int THREAD_IN_QUIT = 0;
    private static final int THREAD_LOADING = 1;
    private static final int THREAD_READY = 2;
    private static final int THREAD_MAIN_LOOP = 3;
    private static final int THREADS = 4;

    public static int maxWaitMillis = 60;
    public static GameCanvas canvas;
    public static Main instance;
    public static final Object keyLock = new Object();
    public static int screenHeight;
    public static int frameCount;
    private static int[] scratchInts = new int[72];
    public static final int[] charWidths = new int[91];
    public static final byte[] animationData;
    public static int cursor;
    private static boolean suspended;
    private static long lastUpdateTime;
    private static boolean ready;
    private static boolean stopped;
    private static long startTime;
    private static long endTime;
    private static int[][] content;
    private static int[] tileCounts;
    private Timer splashTimer;
    private FrameTask frameTask;
    private static final Sprite[] sprites;
    private static short[] lineWidths;
    private static char lineAlign;
    public static int selectionScreen8;
    public static int selectionScreen32;
    public static int selectionScreen31;
    private static Thread[] threadPool;
    public static int menuIndex;
    private static boolean initialized;
    private static int[] loadMask;
    private static final Controller controller;
    private static int[] cellStartX;
    private static int[] eventIds;
    private static boolean needShow;
    private static boolean modeParts;
    private static boolean pickClaimed;
    private static byte[][] byteBlocks;
    private static byte[][] extraBlocks;
    private static boolean[] pairActive;
    public static boolean selectionMade;
    public static int bannerY;
    public static int[] cellTimes;
    public static int[] lastShotTime;
    public static int[] activeFlags;
    public static int[] currentValues;
    public static int[] stepPerClose;
    public static boolean dialogOpen;
    public static int highestLevel;
    public static boolean hasPrevPick;
    public static int currentStar;
    public static boolean exitRequested;
    public static boolean resumePending;
    private static String cachedStageText;
    private static int byteCount;
    public static boolean needsSave;

    public static final void loadRecords(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            if (store == null) {
                instance.initSaveData(name);
                return;
            }
            if (store.getNumRecords() == 0) {
                instance.initSaveData(name);
                return;
            }
            // Record 1 is the one saveRecords adds on the first save. A missing store makes
            // openRecordStore throw, and the catch then resets the save data, as it does for any
            // read or unpack failure.
            store.getRecord(1, animationData, 0);
            instance.unpackSaveData(name, animationData, 0);
            store.closeRecordStore();
        } catch (Exception e) {
            instance.initSaveData(name);
        }
    }

    public static final void saveGameData() {
        saveRecords("hismgamedata");
    }

    public static final void saveRecords(String name) {
        try {
            // The save is packed into the shared animationData buffer, the same one loadRecords
            // reads into. Failures are swallowed, so a failed save leaves the previous record as
            // it was.
            int length = instance.packSaveData(name, animationData, 0);
            RecordStore store = RecordStore.openRecordStore(name, true);
            // The first save adds the record, which gets id 1 in a new store; later saves
            // overwrite it in place.
            if (store.getNumRecords() == 0) {
                store.addRecord(animationData, 0, length);
            } else {
                store.setRecord(1, animationData, 0, length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final int tileAt(int layer, int row, int col) {

        // Rows from 52 on in layer 0 read as -1, and rows past 32 in layer 1 read as 2, without
        // touching the table. Other cells are row-major: with 3 columns, row 2 col 1 is cells[7].
        return layer == 0 && row >= 52 ? -1
                : layer == 1 && row > 32 ? 2
                        : content[layer][tileCounts[layer] * row + col];
    }

    public static final int tileCount(int layer) {
        // This is the row count of the table, and it relies on every table holding whole rows,
        // which loadDatabase always produces.
        return content[layer].length / tileCounts[layer];
    }

    // Layout of "/db": table count at byte 3; per table the column count, the byte size of
    // each column, a 16-bit row count and the big-endian cells (first byte signed).
    public static final void loadDatabase() 
    {
        loadResource("/db");
        byte[] data = animationData;
        int pos = 4;
        int tableCount = data[3];
        content = new int[tableCount][];
        tileCounts = new int[tableCount];
        for (int layer = 0; layer < tableCount; layer++) {
            int columns = data[pos++];
            byte[] rowlengths = new byte[columns];
            for (int c = 0; c < columns; c++) {
                rowlengths[c] = data[pos++];
            }
            // The row count is unsigned, so a table holds up to 65535 rows.
            int rows = (data[pos++] & 0xff) << 8 | data[pos++] & 0xff;
            int cells[] = new int[rows * columns];
            int off = 0;
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < columns; col++) {
                    int ncell = 0;
                    for (int i = 0; i < rowlengths[col]; i++) {
                        // Only the first byte of a cell keeps its sign; later bytes are masked to
                        // 0..255. In a two-byte column, bytes 0xFF 0x10 give -240 and bytes 0x01
                        // 0x10 give 272.
                        int next = data[pos++];
                        if (i > 0) {
                            next &= 0xff;
                        }
                        ncell = ncell << 8 | next;
                    }
                    cells[off++] = ncell;
                }
            }
            content[layer] = cells;
            tileCounts[layer] = columns;
        }
    }

    public static final Image loadImage(String s) {
        Image image = null;
        try {
            image = Image.createImage(s);
        }
        catch (Exception e) {
        }
        return image;
    }

    public static final Image imageFromBytes(byte[] data, int length) {
        Image image = Image.createImage(data, 0, length);
        
        return image;
    }

    public static final void drawImageRegion(Graphics g, Image image, int x, int y, int anchor, int flags) {
        g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), flags, x, y, anchor);
    }

    public static final void drawTiledFrame(Graphics g, int x, int y, int tileWidth, int tileHeight, Image image, int pt, int flags) {
        // max keeps at least one tile per row when the image is narrower than a tile, so the
        // divisor below is never zero. With a 64 px wide image and 16 px tiles, frame 5 comes from
        // (16, tileHeight).
        int tilesPerRow = max(tileWidth, image.getWidth()) / tileWidth;
        int sx = (pt % tilesPerRow) * tileWidth;
        int sy = (pt / tilesPerRow) * tileHeight;
        // Anchor 20 is TOP | LEFT.
        g.drawRegion(image, sx, sy, tileWidth, tileHeight, flags, x, y, 20);
    }

    public final void runLoop()
    {
        // The loop runs only while this thread still owns slot THREAD_MAIN_LOOP. Clearing or
        // reassigning that slot ends it after the current frame.
        while (!isNotCurrentThread(THREAD_MAIN_LOOP)) {
            long start = System.currentTimeMillis();
            tick();
            long end = System.currentTimeMillis();
            int timer = (int)(end - start);
            canvas.refresh();
            // Frames are paced to maxWaitMillis, with a sleep of at least 10 ms. A 25 ms tick
            // sleeps 35 ms, and a 70 ms tick still sleeps 10 ms.
            timer = max(10, maxWaitMillis - timer);
            if (timer <= 0) {
                Thread.yield();
                continue;
            }
            try {
                Thread.sleep(timer); // sleep away rest of wait
            } catch (Exception exception) {
            }
        }
    }

    public final void createTimer()
    {
        splashTimer = new Timer();
    }
	
    public final void startFrameTask()
    {
        frameTask = new FrameTask();
        // createTimer must run first. The task first runs after maxWaitMillis and then every
        // maxWaitMillis.
        splashTimer.schedule(frameTask, (long) maxWaitMillis, (long) maxWaitMillis);
    }
    public final void stopFrameTask()
    {
        if(frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }
    public final void cancelFrameTask()
    {
        if (frameTask != null) {
            frameTask.cancel();
            frameTask = null;
        }
    }

    public final void paintFrame(Graphics g, int width, int height) 
    {
        // The clip is reset to the whole area first, so clipping set by earlier drawing does not
        // limit this frame.
        setClipRect(g, 0, 0, width, height);
        paintScreen(g);
        hasPendingAction();
    }

    public final boolean handleKeyCode(int keyCode) {

        // If -6 cannot take slot 0 it falls back to slot 5, and -7 falls back from slot 1 to slot
        // 3. All three codes report the key as handled whether or not a slot was taken; any other
        // code returns false.
        if (keyCode == -6) {
            if(trySelectSlot(0)) {
                return true;
            }
            trySelectSlot(5);
        }
        else if (keyCode == -7) {
            if(trySelectSlot(1)) {
                return true;
            }
            trySelectSlot(3);
        }
        else if (keyCode == -8) {
            trySelectSlot(3);
        }
        else {
            return false;
        }
        return true;
    }

    public static final void setClipRect(Graphics g, int x, int y, int width, int height) 
    {
        g.setClip(x, y, width, height);
    }

    public static final void clipRect(Graphics g, int x, int y, int width, int height) 
    {
        g.clipRect(x, y, width, height);
    }

    public static final void drawLineRect(Graphics g, int x1, int y1, int x2, int y2) 
    {
        g.drawLine(x1, y1, x2, y2);
    }

    public static final void fillRectangle(Graphics g, int x, int y, int width, int height) 
    {
        g.fillRect(x, y, width, height);
    }
    
    public static final int blendColor(int c1, int c2, int factor)
    {
        // Red and blue are blended in one int because the 8-bit gap between them holds each
        // product. factor runs from 0 (c1) to 256 (c2). Blending 0x000000 toward 0x0000FF with
        // factor 128 gives 0x00007F. Alpha is dropped.
        int rb = (c1 & 0xff00ff) + (factor * ((c2 & 0xff00ff) - (c1 & 0xff00ff)) >> 8);
        int g = (c1 & 0xff00) + (factor * ((c2 & 0xff00) - (c1 & 0xff00)) >> 8);
        return rb & 0xff00ff | g & 0xff00;
    }
    public static final int scaleColor(int c, int factor)// c: 0x00RRGGBB, each channel scaled by factor / 256
    {
        // Red and blue are scaled in one multiply, and a factor up to 256 keeps each product
        // inside its own channel. 0x808080 with factor 128 gives 0x404040; factor 256 returns c
        // unchanged without alpha.
        int rb = (c & 0xff00ff) * factor;
        int g = (c & 0xff00) * factor;
        return (rb & 0xff00ff00 | g & 0xff0000) >>> 8;
    }
    public static final Sprite readSpriteSlot()
    {
        // The layer 0 cell in column 2 of the current state packs a marker in bits 0-7 (1 means a
        // sprite), the sprite slot in bits 8-15 and a text id in bits 16-23. States 52 and up read
        // -1, so they have no sprite.
        int tileField = tileAt(0, getState(), 2);
        if ((tileField & 0xff) != 1) {
            return null;
        }
        Sprite sprite = sprites[tileField >> 8 & 0xff];
        return sprite;
    }

    public static final Sprite readSpriteWithText() {
        Sprite sprite = readSpriteSlot();
        int textId = tileAt(0, getState(), 2) >> 16 & 0xff;
        // The current state must have a sprite, because readSpriteSlot returns null otherwise.
        // Text id 0 takes the screen's own text, and id n takes string 55 + n.
        sprite.setText(textId == 0 ? instance.screenText() : getString(55 + textId));
        return sprite;
    }

    public static final void registerSprite(Sprite sprite, int slot, long style, int kind, int option, int margin) {
        sprite.setup(style, kind, option, margin);
        sprites[slot] = sprite;
    }

    // Text markup: '|' starts a new paragraph, {h} a heading line, {t} a tab stop,
    // {r} right-aligns the rest of the line, {l} {c} {i} set the paragraph alignment.
    public static final void drawWrappedText(Graphics g, int x, int y, int width, int height, String s,
            int headFont, int bodyFont, int anchor) {
        int totalHeight = layoutLines(width, height, s, headFont, bodyFont);
        int start = 0;
        int font = -1;
        // At most 20 lines are laid out, and a width of -1 marks the end.
        for (int line = 0; line < 20; line++) {
            short length = lineWidths[line];
            if (length < 0) {
                return;
            }
            font = fontForLine(font, s, start, headFont, bodyFont);
            int step = lineHeight(font);
            if (line == 0) {
                if ((anchor & 2) != 0) {
                    // Anchor bit 2 is VCENTER and bit 0x20 is BOTTOM. For centering, with height
                    // 100, total 60 and step 20, y moves down by 50 - 30 + 10 = 30.
                    y = y + height / 2 - totalHeight / 2 + step / 2;
                } else if ((anchor & 0x20) != 0) {
                    y = height - totalHeight + step;
                }
            }
            drawTextLine(g, font, s, start, length, -1, x, y, anchor, false, width);
            y += step;
            start += length;
        }
    }

    // Returns how many characters from start fit on one line of maxWidth.
    public static final int lineBreak(int font, int maxWidth, String s, int start) {
        int length = s.length();
        // Empty text, or a start at or past the end, gives 0.
        if (length >= 1 && start < length) {
            int breakAt = -1;
            boolean forced = false;
            int pos = start;
            int spacing = 0;
            updateAlign(s, start - 2);
            // Lines of an {i} paragraph start one tenth of the screen width in, which matches the
            // indent drawTextLine adds.
            int lineWidth = 'i' == lineAlign ? ScreenSize.width / 10 : 0;
            while (!forced && lineWidth < maxWidth && pos < length) {
                lineWidth += spacing;
                char ch = s.charAt(pos);
                spacing = charSpacing(font, ch);
                if (ch == '{') {
                    pos++;
                    for (; ch != '}' && pos < length; pos++) {
                        if ((ch = s.charAt(pos)) == 't') {
                            // {t} moves to the next multiple of a tenth of the screen width: on a
                            // 240 px screen, a width of 30 becomes 48. Other tag characters add no
                            // width.
                            int tab = ScreenSize.width / 10;
                            lineWidth = (lineWidth / tab + 1) * tab;
                        }
                    }
                    if (pos < length) {
                        int widthSoFar = lineWidth + spacing;
                        ch = s.charAt(pos);
                        spacing = charSpacing(font, ch);
                        lineWidth = widthSoFar + charWidth(font, ch);
                    }
                } else {
                    lineWidth += charWidth(font, ch);
                }
                if (ch != ' ' && ch != '\t') {
                    // A hyphen that still fits becomes a break point, and the line breaks just
                    // after it.
                    if (ch == '-' && lineWidth < maxWidth) {
                        breakAt = pos;
                        pos++;
                        continue;
                    }
                    // The '|' ends the line and is counted in it, so the next line begins the new
                    // paragraph.
                    if (ch == '|') {
                        forced = true;
                        pos++;
                        continue;
                    }
                    // A character that would overflow is not counted, so the loop stops in front
                    // of it.
                    if (0 < lineWidth && lineWidth < maxWidth) {
                        pos++;
                    }
                    continue;
                }
                // A blank is a break point unless it separates digits or precedes ':', '?' or '!'
                if (pos < length - 1) {
                    char next = s.charAt(pos + 1);
                    if (next >= '0' && next <= '9') {
                        char prev;
                        if (pos > 0 && ((prev = s.charAt(pos - 1)) < '0' || prev > '9')) {
                            breakAt = pos;
                        }
                    } else if (next != ':' && next != '?' && next != '!') {
                        breakAt = pos;
                    }
                } else {
                    breakAt = pos;
                }
                pos++;
            }
            if (!forced && pos < length) {
                char ch;
                // When the overflow lands on a blank, the blanks are swallowed into this line so
                // the next line starts on a word.
                if ((ch = s.charAt(pos)) == ' ' || ch == '\t') {
                    for (; (ch == ' ' || ch == '\t') && pos < length; ch = s.charAt(pos), pos++) {}
                    return pos - start;
                }
                // Otherwise the line backs up to just after the last break point. With no break
                // point the word is split at the overflow, and if even the first character is too
                // wide this returns 0.
                if (breakAt > -1) {
                    pos = breakAt + 1;
                }
            }
            return pos - start;
        }
        return 0;
    }

    public static final void drawTextLines(Graphics g, int x, int y, String s, int start, short[] lengths,
            int overrideLength, int firstLine, int lineCount, int headFont, int bodyFont, int anchor) {
        int pos = start;
        int font = -1;
        for (int line = 0; line < lineCount; line++) {
            short length = lengths[firstLine + line];
            // The alignment comes from tags up to the end of this line.
            updateAlign(s, pos + length - 2);
            font = fontForLine(font, s, pos, headFont, bodyFont);
            drawTextLine(g, font, s, pos, length, overrideLength, x, y, anchor, false,
                    viewportWidth(currentViewport()));
            y = y + lineHeight(font);
            pos += length;
            // Drawing stops before a line whose glyphs would reach screenHeight.
            if (y + FontData.glyphHeight(font) >= screenHeight) {
                return;
            }
        }
    }

    // Picks the heading font for lines of a paragraph that starts with {h}, else the body font.
    public static final int fontForLine(int font, String s, int start, int headFont, int bodyFont) {
        // A negative font means there is no previous line, so this scans back to the paragraph
        // start to see whether it opened with {h}.
        if (font < 0) {
            if (s.length() - start > 2) {
                char next = s.charAt(start + 1);
                char afterNext = s.charAt(start + 2);
                for (int pos = start; pos >= 0; pos--) {
                    char ch;
                    if ((ch = s.charAt(pos)) == '{' && next == 'h' && afterNext == '}') {
                        return headFont;
                    }
                    if (ch == '|') {
                        return bodyFont;
                    }
                    afterNext = next;
                    next = ch;
                }
            }
            return bodyFont;
        }
        // Inside a paragraph the previous line's font carries on. A new font is chosen only at
        // index 0 or right after '|'.
        if (start > 0 && s.charAt(start - 1) != '|') {
            return font;
        }
        if (s.length() - start > 2 && s.charAt(start) == '{' && s.charAt(start + 1) == 'h' && s.charAt(start + 2) == '}') {
            return headFont;
        }
        return bodyFont;
    }

    public static final int findTag(String s, char tag, int from, int to) {
        // 123 is '{'. A tag counts only if all three of its characters lie before to.
        for (int index = s.indexOf(123, from); index >= from && index < to - 2; index = s.indexOf(123, index + 3)) {
            if (s.charAt(index + 1) == tag && s.charAt(index + 2) == '}') {
                return index;
            }
        }
        return -1;
    }

    // Fills lineWidths with the character count of each line and returns the total height.
    public static final int layoutLines(int width, int height, String s, int headFont, int bodyFont) {
        int total = 0;
        int pos = 0;
        int line = 0;
        int font = -1;
        // Layout also stops once the height is used up, so the last line may extend past height. A
        // line that breaks to 0 characters does not advance pos, but the 20-line cap still ends
        // the loop.
        while (line < 20 && pos < s.length() && total < height) {
            font = fontForLine(font, s, pos, headFont, bodyFont);
            int step = lineHeight(font);
            lineWidths[line] = (short) lineBreak(font, width, s, pos);
            total += step;
            pos += lineWidths[line];
            line++;
        }
        for (; line < 20; line++) {
            lineWidths[line] = -1;
        }
        return total;
    }

    private static final void drawTextLine(Graphics g, int font, String s, int start, int length, int overrideLength,
            int x, int y, int anchor, boolean nested, int width) {
        int fullLength = length;
        // overrideLength draws only a prefix of the line, while centering still measures the full
        // line so the visible part does not shift as it grows.
        if (overrideLength >= 0) {
            length = overrideLength;
        }
        char ch;
        // Trailing blanks and the '|' paragraph mark are not drawn.
        for (; length > 0 && ((ch = s.charAt(start + length - 1)) == ' ' || ch == '\t' || ch == '|'); length--) {}
        int end = start + length;
        int tag = findTag(s, 'r', start, end);
        if (tag >= start) {
            end = tag + 3;
        }
        // A paragraph alignment tag overrides the caller's horizontal anchor: {c} forces HCENTER,
        // {l} and {i} force LEFT, and {i} also indents.
        if (lineAlign != '\0') {
            if (lineAlign == 'c') {
                anchor = (anchor | 1) & ~0xc;
            } else {
                anchor = (anchor | 4) & ~9;
                if (lineAlign == 'i') {
                    x += ScreenSize.width / 10;
                }
            }
        }
        if ((anchor & 1) != 0) {
            if (overrideLength < 0) {
                x += width / 2;
            } else {
                x = (width - textWidth(font, s, start, fullLength)) / 2 + 2;
                anchor &= ~1;
            }
        } else if ((anchor & 8) != 0) {
            x += width;
        }
        int pos = start;
        // 123 and 125 are '{' and '}'. Text inside braces is not drawn, and a tag ending in t
        // moves x to the next tab stop.
        for (int open = s.indexOf(123, pos); open >= 0 && open < end; open = s.indexOf(123, pos)) {
            x += drawTextRun(font, g, s, pos, open - pos, x, y, anchor);
            if ((pos = s.indexOf(125, pos)) < 0 || pos >= end) {
                pos = end;
                break;
            }
            if (s.charAt(pos - 1) == 't') {
                int tab = ScreenSize.width / 10;
                x = (x / tab + 1) * tab;
            }
            pos++;
        }
        drawTextRun(font, g, s, pos, end - pos, x, y, anchor);
        // Text after {r} is drawn right-aligned
        if (end < start + length) {
            // The part after {r} is drawn with RIGHT | TOP (24) from x 0, which the right-anchor
            // branch moves to the right edge at width. Its own search for {r} starts past the tag,
            // so the recursion ends.
            drawTextLine(g, font, s, end, length + start - end, overrideLength, 0, y, 24, nested, width);
        }
    }

    // Sets lineAlign from the last {l}, {c} or {i} tag in the paragraph before index from.
    private static final void updateAlign(String s, int from) {
        // Scanning stops at '|', so a tag from an earlier paragraph never applies.
        for (int pos = from; pos >= 0; pos--) {
            char ch;
            if ((ch = s.charAt(pos)) == '|') {
                lineAlign = '\0';
                return;
            }
            char tag;
            if (ch == '}' && pos > 1 && s.charAt(pos - 2) == '{'
                    && ((tag = s.charAt(pos - 1)) == 'l' || tag == 'c' || tag == 'i')) {
                lineAlign = tag;
                return;
            }
        }
        lineAlign = '\0';
    }

    public final Sprite createSprite() {
        return newSprite();
    }

    public final Sprite newSprite() {
        Sprite sprite = new Sprite(0);
        sprite.visible = true;
        return sprite;
    }

    public final void initSprites() {
        registerSprite(instance.createSprite(), 0, Settings.defaultStyle, 6, 0, 10);
        registerSprite(instance.createSprite(), 1, Settings.defaultStyle, 6, 0, 10);
        registerSprite(instance.createSprite(), 2, Settings.defaultStyle, 0, 1, 10);
        registerSprite(instance.createSprite(), 3, Settings.defaultStyle, 6, 0, 10);
        registerSprite(instance.createSprite(), 4, Settings.defaultStyle, 6, 0, 10);
    }

    public final String screenText() {
        switch (getState()) {
            case 10:
                return screenText10();
            case 15:
                return screenText15();
            case 17:
                return screenText17();
            case 19:
                return screenText19();
            case 34:
                return screenText34();
            case 37:
                return screenText37();
            case 41:
                return screenText41();
            case 42:
                return "";
            case 45:
                return screenText45();
            case 46:
                return "";
            default:
                return null;
        }
    }

    public static final int getSelection() {
        switch (getState()) {
            case 8:
                return selectionScreen8;
            case 31:
                return selectionScreen31;
            case 32:
                return selectionScreen32;
            default:
                return defaultSelection();
        }
    }

    public static final void setSelection(int selection) {
        int previous = getSelection();
        switch (getState()) {
            case 8:
                selectionScreen8 = selection;
                break;
            case 31:
                selectionScreen31 = selection;
                break;
            case 32:
                selectionScreen32 = selection;
                break;
            default:
                setDefaultSelection(selection);
                break;
        }
        // onSelectionChanged runs only when the value actually changes; setting the same selection
        // again does nothing more.
        if (selection != previous) {
            onSelectionChanged();
        }
    }

    public static final int getItemCount() {
        switch (getState()) {
            case 8:
                return instance.itemCountScreen8();
            case 31:
                return instance.itemCountScreen31();
            case 32:
                return instance.itemCountScreen32();
            default:
                return defaultItemCount();
        }
    }

    public static final int getItemValue(int index) {
        return instance.itemValueAt(index);
    }

    public static final String getItemText(int index) {
        switch (getState()) {
            case 8:
                return instance.itemTextScreen8(index);
            case 31:
                return instance.itemTextScreen31(index);
            case 32:
                return instance.itemTextScreen32(index);
            default:
                return defaultItemText(index);
        }
    }

    public final void runTask(int key) {
        switch (key) {
        case THREAD_IN_QUIT:
            break;
        case THREAD_LOADING:
            startLoading();
            break;
        case THREAD_READY:
            break;
        case THREAD_MAIN_LOOP:
            runLoop();
            break;
        }
    }

    public final void run()
    {
        // Find index of this thread
        int index;
        // A thread whose slot was already reassigned finds no index and exits without running a
        // task.
        synchronized (threadPool) {
            index = findThreadIndex();
            if (index == -1) {
                return;
            }
        }
        // Run thread task
        try {
            runTask(index);
        } catch (Exception exception) {
        }
        // Release the slot unless another thread has taken it
        synchronized (threadPool) {
            if (!isNotCurrentThread(index)) {
                clearThread(index);
            }
        }
    }

    public final static boolean isNotCurrentThread(int i) {
        synchronized (threadPool) {
            return threadPool[i] != Thread.currentThread();
        }
    }

    public static final void clearThread(int i) {
        synchronized (threadPool) {
            threadPool[i] = null;
        }
    }

    public static final void startThread(int i) {
        startThreadWithPriority(i, 1);
    }

    public static final void startThreadWithPriority(int i, int priority) {
        Thread newThread = new Thread(instance);
        // Priority 1 is Thread.MIN_PRIORITY.
        newThread.setPriority(priority);
        // The slot is filled before start(), so the new thread can find its own index in run.
        synchronized (threadPool) {
            threadPool[i] = newThread;
        }
        newThread.start();
    }

    private static final int findThreadIndex()
    {
        Thread currentThread = Thread.currentThread();
        for (int i = 0; i < THREADS; i++) {
            if (threadPool[i] == currentThread) {
                return i;
            }
        }
        return -1;
    }


    public final void destroyApp(boolean unconditional)
    {
        onFocusChanged(unconditional);
    }
    
    public final void startApp() {
        initGame();
    }
    public final void resetDatabase() {
        drawSplashFrame();
    }
}
