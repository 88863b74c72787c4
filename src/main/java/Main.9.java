import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shared game state lives in static fields. Every selectRegion or setRegion call in these drawing
 * methods is matched by exactly one commitPaint, and nested pairs close inner-first. Keep the
 * counts equal when editing any of them.
 */
public class Main extends MIDlet implements Runnable {

    private static boolean paused;
    private static boolean isPaused;
    private static boolean started = false;
    private static boolean isLoading;
    private static boolean dirty;
    private static boolean isBusy = false;
    private static boolean dirtyFlagA;
    private static boolean isMuted;
    public static Main instance;
    public static Graphics screenGraphics;
    public static int screenWidth;
    public static int screenHeight;
    public static int frameCount;
    private static String[] stringTable;
    public static int[] loadStats;
    public static final byte[] animationData;
    public static int cursor;
    private static boolean alive;
    private static byte[][] extraData;
    private static Image[] images;
    private static long heldKeyBitsNeg;
    private static long pendingPressBits;
    public static int cursorX;
    public static int currentLevel;
    public static int keyState;
    public static int animTick;
    public static volatile int gameState;
    private static long[] bitmasks;
    private static Sprite activeMenu;
    private static boolean inSetState;
    private static boolean[] flags;
    private static boolean flagJ;
    public static int screenMode;
    public static int buttonFlags;
    public static boolean flagC9;
    public static byte[][] levelMaps;
    public static Stopwatch renderer;
    public static Stopwatch audio;
    public static int[] cellStartX;
    public static int[] barValues;
    public static int[] eventArgs;
    public static int frameStart;
    public static int offsetX;
    public static int focusIndex;
    public static char[] charBuffer;
    public static boolean isSoundEnabled;
    private static final String[] slotNames;
    private static Image cachedImage;
    private static int cachedHeaderIndex;
    private static int cachedSelection;
    private static int bufferSize;
    private static String cachedScoreText;
    private static int cachedLevel;
    private static int cachedStage;
    public static int barCount;
    public static int gridW;
    private static int tempH;
    public static int gridH;
    public static int touchY;
    private static boolean needsReload;
    public static int selectedItem;
    public static int dragX;
    public static int dragY;
    public static int dragStart;
    public static String[] dialogLines;
    public static int dragEnd;
    private static Image[] imagesC11;
    private static byte[] bytesC12;

    /**
     * Draws a run of characters. A run whose first character is 1 or 2 is drawn
     * with outfit 11, one frame per character; anything else is drawn as text.
     *
     * @return the width of the drawn run
     */
    public final int drawWrappedText(Graphics g, Object iFont, int iStart, int iLen, int vInt2, int vInt3, int iAnchor) {
        // An empty run draws nothing and has no width.
        if (iLen == 0) {
            return 0;
        }

        char uParam;
        boolean vVal = iFont instanceof String;
        // Only the first character decides the mode. vVal tells getChar whether iFont is a String
        // or some other character source.
        if ((uParam = getChar(iFont, iStart, vVal)) == 1 || uParam == 2) {
            int iHeight = measureChar(0) + 3;
            // The run ends at vInt2.
            int iX = vInt2 - ((5 * iLen) + iLen - 2);
            int iY = vInt3 + iHeight / 2;
            // Draw one glyph frame per character.
            for (int i = 0; i < iLen; ++i) {
                // The frame index is the character code minus one, so code 1 draws frame 0 and
                // code 2 draws frame 1.
                drawOutfit(g, 11, iX, iY, getChar(iFont, iStart + i, vVal) - 1);
                // Each glyph is 5 px wide with a 1 px gap after it.
                iX += 6;
            }
            // Return the width of the run.
            return (5 * iLen) + (1 * (iLen - 1));
        }

        return drawTextObject(0, g, iFont, iStart, iLen, vInt2, vInt3, iAnchor);
    }


    public final int getOptionFlags(int i) {
        int iType;
        if ((iType = getItemIndex(i)) == 27) {
            // 268435456 is 0x10000000, which drawPauseIcon treats as a checkbox row. The bits from
            // getFlagBits are ORed below it, and bit 0 is read as the checkbox state.
            return 268435456 | getFlagBits();
        }
        return 0;
    }


    public final int getLayoutKind() {
        return 4;
    }


    public final String getLabel( int sType) {
        // sType 14 maps to string 87; for example, sType 16 gives string 89.
        return getString(87 + sType - 14);
    }


    public static final void drawList() {
        // Select the list area.
        selectRegion(PanelLayout.scrollRect);

        // Calculate visible item bounds.
        int iStart = getValueSlot(); // Cursor row.
        int iEnd = getValueSlotB(); // Total rows.
        // Scroll so that the cursor row is visible.
        if (iStart < tempH) {
            tempH = iStart;
        }
        if (iStart >= tempH + barCount) {
            tempH = iStart - barCount + 1;
        }
        // Don't scroll past the last row.
        if (tempH + barCount > iEnd) {
            tempH = clampIndex(0, iEnd - barCount);
        }

        // limit the number of visible items, if the bottom limit is near
        iEnd = wrapLinesCount(iEnd = wrapLinesCount(barCount, getValueSlotB()), ((getElapsedTime() / 64) - tempH));
        // Draw the visible rows.
        for (int i = 0; i < iEnd; i++) {
            // Each row i shows list item tempH + i.
            drawPauseIcon(tempH + i, i);
        }
        commitPaint();

        // Show the scroll marker for rows above.
        if (tempH > 0) {
            selectRegion(PanelLayout.footerRect);
            drawBottomEdge();
            commitPaint();
        }

        // Show the scroll marker for rows below.
        if (tempH < getValueSlotB() - barCount) {
            selectRegion(PanelLayout.labelRect);
            drawTopEdge();
            commitPaint();
        }
    }


    private static final void drawPauseIcon(int hitareaIndex, int vInt2) {
        Graphics g = screenGraphics;
        // Move the canvas to the row's position.
        setRegion(PanelLayout.iconRect, 0, vInt2 * getRowHeight(PanelLayout.iconRect) + gridW);

        // The cursor row uses font 1 and the highlighted outfit (3 instead of 2).
        boolean vCircInd = (hitareaIndex == getValueSlot());
        int iFont = vCircInd ? 1 : 0;
        // Grab the list item's display string.
        String strDisplay = getStoredString(hitareaIndex);
        // Center the string horizontally.
        int textWidth = measureText(iFont, strDisplay);
        int xTemp = (screenWidth / 2 - textWidth / 2);

        // Check which icon to draw.
        int iType;
        // The top four bits give the row type. 0x20000000 means text followed by an outfit frame
        // taken from the low 12 bits (0..4095). 0x10000000 means a checkbox whose state is bit 0.
        // Any other value is plain text.
        if (((iType = getStoredValue(hitareaIndex)) & (0xf << 28)) == 536870912) {
            int iColor = vCircInd ? 3 : 2;
            int iconX;

            // Draw the string, then the icon right after it.
            drawOutfit(g, iColor, (iconX = xTemp - (getOutfitWidth(iColor) / 2 + 2)) + 4 + drawText(iFont, strDisplay, iconX, screenHeight / 2, 6), (screenHeight - getOutfitHeight(iColor)) / 2, iType & 4095);
        } else {
            // Check whether it is a checkbox item.
            if ((iType & (0xf << 28)) == 268435456) {
                // Move the string horizontally.
                xTemp -= 3;

                // Draw the checkbox.
                instance.drawButton(g, xTemp, (screenHeight - 6) / 2 + 2, 6, 6, iType & 1, true);
                // Draw the string right of the checkbox.
                drawText(iFont, strDisplay, xTemp + 6 + 4, screenHeight / 2, 6);
            } else {
                // Draw the string.
                drawText(iFont, strDisplay, xTemp, screenHeight / 2, 6);
            }
        }

        commitPaint();
    }


    public static final void paintBackground() {
        clearScreen();
    }


    public static final void clearScreen() {
        fillScreen(10882577);
    }


    public static final void drawPanel(long region, int color) {
        Graphics g = screenGraphics;
        selectRegion(region);
        g.setColor(color);
        // The box leaves a 2 px margin on the left, right and bottom and 1 px at the top.
        fillBox(g, 2, 1, screenWidth - 4, screenHeight - 3);
        drawBorder(g);
        commitPaint();
    }


    public static final void resetHeader() {
        selectRegion(PanelLayout.headerRect);
        commitPaint();
    }


    public static final void drawSelectorHeader(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.headerRect);
        drawPanel(PanelLayout.headerBoxRect, getFrameColor(highlighted));
        selectRegion(PanelLayout.headerTextRect);
        // The arrows on both sides move with the animation tick.
        int arrowOffset = absolute(2 - animTick % 4);
        drawOutfit(g, 10, arrowOffset, screenHeight / 2, 0);
        // This mirrors the left arrow's offset from the right edge.
        drawOutfit(g, 10, screenWidth - 3 - arrowOffset, screenHeight / 2, 1);
        drawTextBox(g, 6, 0, screenWidth - 12, screenHeight, text, 1, 0, 3);
        commitPaint();
        // These two calls close headerTextRect and then headerRect.
        commitPaint();
    }


    public static final void drawHeader(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.headerRect);
        resetHeader();
        // With no text, the header shows animated outfits 8 and 9 at both corners instead of a
        // label.
        if (text == null) {
            int frame = getAnimFrame();
            drawOutfit(g, 8, 0, 0, frame);
            drawOutfit(g, 9, screenWidth - 22, 0, frame);
            // Image 6 is tiled only if it has been loaded.
            if (getImage(6, 0) != null) {
                drawTiled(g, 6, 0, 0, screenWidth, screenHeight, 0);
            }
        } else {
            g.setColor(5244681);
            // The dividers sit at 71/256 and 185/256 of the width; for example, a width of 240
            // puts them at x = 66 and x = 173.
            fillBox(g, screenWidth * 71 / 256, 0, 2, screenHeight);
            fillBox(g, screenWidth * 185 / 256, 0, 2, screenHeight);
            drawPanel(PanelLayout.headerBoxRect, getFrameColor(highlighted));
            selectRegion(PanelLayout.headerTextRect);
            drawTextBox(g, 0, 0, screenWidth, screenHeight, text, 1, 0, 17);
            commitPaint();
        }
        commitPaint();
    }


    public static final void drawBodyFrame(boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
    }


    public static final void drawBody(String text, boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
        selectRegion(PanelLayout.marginRect);
        if (text != null) {
            selectRegion(PanelLayout.scrollRect);
            drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 1, 0, 17);
            commitPaint();
        }
        commitPaint();
    }


    public static final void drawBodyWithTitle(String title, String text, boolean highlighted) {
        drawPanel(PanelLayout.marginRect, getFrameAltColor(highlighted));
        selectRegion(PanelLayout.marginRect);
        selectRegion(PanelLayout.titleRect);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, title, 1, 1, 3);
        commitPaint();
        selectRegion(PanelLayout.contentRect);
        drawTextBox(screenGraphics, 0, 0, screenWidth, screenHeight, text, 0, 6, 17);
        commitPaint();
        // The scroll markers move with the animation tick.
        int arrowOffset = absolute(2 - animTick % 4);
        setRegion(PanelLayout.labelRect, 0, -arrowOffset);
        drawTopEdge();
        commitPaint();
        setRegion(PanelLayout.footerRect, 0, arrowOffset);
        drawBottomEdge();
        commitPaint();
        commitPaint();
    }


    public static final void drawDefaultFooter() {
        drawFooterBackground(10882577);
    }


    public static final void drawFooterBackground(int color) {
        // -1 leaves the footer background untouched.
        if (color == -1) {
            return;
        }
        selectRegion(PanelLayout.footerBarRect);
        fillScreen(color);
        commitPaint();
    }


    public static final void drawDefaultSoftKeys() {
        drawSoftKeys(5574147);
    }


    public static final void drawSoftKeys(int color) {
        selectRegion(PanelLayout.footerBarRect);
        drawFooterBackground(color);
        selectRegion(PanelLayout.softKeyRect);
        String left = getLeftSoftKeyLabel();
        String right = getRightSoftKeyLabel();
        // Anchors 20 and 24 equal Graphics TOP|LEFT and TOP|RIGHT.
        drawAnchoredText(0, left, 20);
        drawAnchoredText(0, right, 24);
        commitPaint();
        commitPaint();
    }


    public static final void drawMessageBox(String text, boolean highlighted) {
        Graphics g = screenGraphics;
        selectRegion(PanelLayout.messageRect);
        g.setColor(getFrameAltColor(highlighted));
        fillBox(g, 2, 2, screenWidth - 4, screenHeight - 4);
        // This mask has every bit from gridH upward set. For gridH = 3 the low three bits are
        // clear.
        drawCorners(4, 5, -1 << gridH);
        selectRegion(PanelLayout.messageTextRect);
        drawAnchoredText(0, text, 3);
        commitPaint();
        commitPaint();
    }


    public static final void drawScoreTitle() {
        Graphics g = screenGraphics;
        // fillCharBuffer right-aligns its result so that it ends at index 32. The length it
        // returns must therefore be at most 32. focusIndex is shown 1-based.
        int length = fillCharBuffer(getString(86), false, focusIndex + 1);
        drawChars(1, g, charBuffer, 32 - length, length, screenWidth / 2, screenHeight * 30 / 256, 3);
    }


    public static final void drawModeTitle() {
        Graphics g = screenGraphics;
        int titleIndex = buttonFlags;
        if (flagC9) {
            // Mode 1 puts the title higher, at 25/256 of the height instead of 48/256. Nothing is
            // drawn unless flagC9 is set.
            if (screenMode == 1) {
                drawString(7, g, getString(92 + titleIndex), screenWidth / 2, screenHeight * 25 / 256, 3);
                return;
            }
            drawString(7, g, getString(92 + titleIndex), screenWidth / 2, screenHeight * 48 / 256, 3);
        }
    }


    public static final void drawTwoLines(String first, String second) {
        Graphics g = screenGraphics;
        drawString(7, g, first, screenWidth / 2, screenHeight * 32 / 256, 3);
        // The second line sits one font-7 line height below the first.
        drawString(7, g, second, screenWidth / 2, screenHeight * 32 / 256 + TextRenderer.getFontHeight(7), 3);
    }


    public static final void showTitle(String text) {
        // Redraw the header only when needed or when the selection changed.
        if (isEnabled() || touchY != getValueSlot()) {
            drawLayoutNoIntro(text);
            touchY = getValueSlot();
        }
        // The frame and the list are redrawn on every call, whether or not the header was.
        drawBodyFrame(false);
        drawList();
    }


    public static final void drawSelectorScreen(String text) {
        clearScreen();
        drawSelectorHeader(text, false);
        drawDefaultSoftKeys();
    }


    public static final void drawLayoutNoIntro(String text) {
        clearScreen();
        drawHeader(text, false);
        drawDefaultSoftKeys();
    }


    public static final void showInfoIfActive(String text) {
        if (isEnabled()) {
            drawLayoutNoIntro(text);
            drawBodyFrame(false);
        }
    }


    public static final void showListIfActive(String text) {
        if (isEnabled()) {
            drawSelectorScreen(text);
            drawBodyFrame(false);
        }
    }


    public static final void showQuestionIfActive(String text) {
        if (isEnabled()) {
            drawHighlightedHeader(text);
            drawBodyFrame(true);
        }
    }


    public static final void showInfoThenOff(String text) {
        if (isEnabled()) {
            drawLayoutNoIntro(text);
            drawContentFrame(false);
        }
    }


    public static final void showListThenOff(String text) {
        if (isEnabled()) {
            drawSelectorScreen(text);
            drawContentFrame(false);
        }
    }


    public static final void showQuestionThenOn(String text) {
        if (isEnabled()) {
            drawHighlightedHeader(text);
            drawContentFrame(true);
        }
    }


    public static final void showPair(String title, String text) {
        if (isEnabled()) {
            drawLayoutNoIntro(title);
        }
        drawBody(text, false);
    }


    public static final void showTriple(String header, String title, String text) {
        if (isEnabled()) {
            drawLayoutNoIntro(header);
        }
        drawBodyWithTitle(title, text, false);
    }


    public static final void showWithFlag(String title, String text) {
        if (isEnabled()) {
            drawHighlightedHeader(title);
        }
        drawBody(text, true);
    }


    public static final void clearBackground() {
        clearScreen();
    }


    public static final void showTextNoClear(String text) {
        if (isEnabled()) {
            clearScreen();
        }
        drawMessageBox(text, false);
    }


    public static final void showPanel(String text) {
        if (isEnabled()) {
            drawAltBackground();
        }
        drawMessageBox(text, true);
    }


    public static final void resetIfDirty() {
        if (needsRepaint()) {
            clearScreen();
        }
        drawDefaultFooter();
    }


    public static final void clearResets() {
        drawPlainBackground();
        drawSoftKeys(-1);
    }


    public static final void showFullPage() {
        clearResets();
        drawScoreTitle();
        drawModeTitle();
    }


    public static final void showSplit(String first, String second) {
        clearResets();
        drawTwoLines(first, second);
    }


    public static final void resetAll() {
        clearResets();
        drawModeTitle();
    }


    public static final void drawHighlightedHeader(String text) {
        drawAltBackground();
        drawSoftKeys(-1);
        drawHeader(text, true);
    }


    public static final void showHalf(String text) {
        drawHighlightedHeader(text);
        drawBodyFrame(true);
        drawList();
    }


    public final void onMenu1() {
        paintBackground();
    }


    public final void onMenu2() {
        showPair( null, getString(19));
    }


    public final void onMenu3() {
        showTextNoClear(getString(1));
    }


    public final void onMenu4() {
        showTitle(null);
    }


    public final void onMenu5() {
        showTitle(getString(3));
    }


    public final void onMenu6() {
        showTitle(getString(10));
    }


    public final void onMenu7() {
        showTitle(getString(6));
    }


    public final void onMenu8() {
        showPair(null, getString(14));
    }


    public final void onMenu9() {
        showTextNoClear(getString(2));
    }


    public final void onMenu10() {
        showListIfActive(getString(7));
    }


    public final void onMenu11() {
        showListThenOff(getString(7));
    }


    public final void onMenu12() {
        showInfoIfActive(getHeaderText(cursorX));
    }


    public final void onMenu13() {
        showInfoThenOff(getHeaderText(cursorX));
    }


    public final void onMenu14() {
        showQuestionIfActive(getHeaderText(1 + screenMode));
    }


    public final void onMenu15() {
        showQuestionThenOn(getHeaderText(1 + screenMode));
    }


    public final void onMenu16() {
        showQuestionIfActive(getLayoutLabel());
    }


    public final void onMenu17() {
        showQuestionThenOn(getLayoutLabel());
    }


    public final void onMenu18() {
        showListIfActive(getString(4));
    }


    public final void onMenu19() {
        showListThenOff(getString(4));
    }


    public final void onMenu20() {
        resetIfDirty();
    }


    public final void onMenu21() {
        showPair(getString(3), getString(16));
    }


    public final void onMenu22() {
        showTextNoClear(getString(2));
    }


    public final void onMenu23() {
        showTriple(getString(8), getString(73 + keyState), getFooterText());
    }


    public final void onMenu24() {
        showTextNoClear(getString(1));
    }


    public final void onMenu25() {
        showInfoThenOff(getHeaderText(1 + keyState));
    }


    public final void onMenu26() {
        showQuestionThenOn(getString(13));
    }


    public final void onMenu27() {
        showQuestionThenOn(getString(13));
    }


    public final void onMenu28() {
        clearResets();
    }


    public final void onMenu29() {
        clearResets();
    }


    public final void onMenu30() {
        showQuestionThenOn(getLayoutLabel());
    }


    public final void onMenu31() {
        showFullPage();
    }


    public final void onMenu32() {
        showQuestionThenOn(getLevelLabel());
    }


    public final void onMenu33() {
        showPanel(getString(2));
    }


    public final void onMenu34() {
        showTextNoClear(getString(1));
    }


    public final void onMenu35() {
        clearResets();
    }


    public final void onMenu36() {
        resetAll();
    }


    public final void onMenu37() {
        showHalf(getString(0));
    }


    public final void onMenu38() {
        showWithFlag(null, getString(21));
    }


    public final void onMenu39() {
        showSplit(getString(98), getString(99));
    }


    public final void onMenu40() {
        showSplit(getString(100), getString(101));
    }


    public final void onMenu41() {
        showSplit(getString(100), getString(101));
    }


    public final void onMenu42() {
        clearBackground();
    }


    public final void onMenu43() {
        showWithFlag(null, null);
    }


    public final void onMenu44() {
        showQuestionThenOn(getString(9));
    }


    public final void onMenu45() {
        showPanel(getString(2));
    }


    public final void onMenu46() {
        showTextNoClear(getString(1));
    }


    private static final void loadImageList() {
        // This runs only once, while fontImages is still null.
        if (TextRenderer.fontImages == null) {
            TextRenderer lc = new TextRenderer();
            lc.load();
            // -1 means no stored choice, so the first entry is selected.
            if (TextRenderer.imageHeaders != -1) {
                selectedItem = TextRenderer.imageHeaders;
                addSlot(4);
            } else {
                selectedItem = 0;
            }
            // The last image is the soft key graphic, so it is excluded from the count of
            // selectable entries.
            dragX = TextRenderer.fontImages.length - 1;
        }
    }


    private final void drawImageList() {
        clearScreen();
        drawPanel(PanelLayout.cursorRect, getFrameAltColor(false));
        // The last image is not part of the list.
        int iLoop = TextRenderer.fontImages.length - 1;
        // Every row is assumed to be as tall as the first image.
        int rowHeight = TextRenderer.fontImages[0].getHeight();
        // The first row starts half a row below arrowY.
        int iY = PanelLayout.arrowY + (rowHeight >> 1);
        // For example, a 100 px gap with 20 px rows gives 5 - 1 = 4 rows.
        int visibleRows = (PanelLayout.labelY - iY) / rowHeight - 1;
        int row;
        // Scroll only as far as needed to keep selectedItem within visibleRows of the top.
        if ((row = selectedItem - visibleRows) < 0) {
            row = 0;
        }

        // iOld holds the first drawn row, which the scroll marker tests use.
        for (int iOld = row; row < dragX; ++row) {
            screenGraphics.drawImage(TextRenderer.fontImages[row], Layout.width >> 1, iY, Graphics.TOP | Graphics.HCENTER);

            // Mark the selected item with a square on each side.
            if (row == selectedItem) {
                int iWidth = TextRenderer.fontImages[row].getWidth();
                screenGraphics.setColor(0xffdc);
                // The 5×5 squares sit 2 px outside the image on each side and are centred on the
                // row.
                screenGraphics.fillRect(((Layout.width - iWidth) >> 1) - 7, iY + (rowHeight >> 1) - 2, 5, 5);
                screenGraphics.fillRect(((Layout.width + iWidth) >> 1) + 2, iY + (rowHeight >> 1) - 2, 5, 5);
            }

            iY += rowHeight;

            // Show the scroll marker for items above.
            if (iOld > 0) {
                selectRegion(PanelLayout.arrowRect);
                drawBottomEdge();
                commitPaint();
            }
            // Show the scroll marker for items below.
            if (iOld < dragX - visibleRows - 1) {
                selectRegion(PanelLayout.labelRect);
                drawTopEdge();
                commitPaint();
            }

            // Stop when the next row would not fit.
            if (iY + rowHeight > PanelLayout.labelY) {
                break;
            }
        }

        // Draw the soft key bar.
        screenGraphics.setColor(5574147);
        screenGraphics.fillRect(0, Layout.height - PanelLayout.borderHeight, Layout.width, PanelLayout.borderHeight);

        // When needsReload is set, the last image replaces the two soft key labels.
        if (needsReload) {
            screenGraphics.drawImage(TextRenderer.fontImages[iLoop], PanelLayout.gripX, Layout.height - 2, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            TextRenderer.drawString(screenGraphics, 0, getString(26), PanelLayout.gripX, PanelLayout.gripY, Graphics.TOP | Graphics.LEFT);
            TextRenderer.drawString(screenGraphics, 0, getString(28), Layout.width - PanelLayout.gripX, PanelLayout.gripY, Graphics.TOP | Graphics.RIGHT);
        }
    }


    private final boolean loadText() {
        // With no language chosen (imageHeaders == -1), nothing is loaded unless keyPressedBits is
        // 1, which forces language index 0.
        if (TextRenderer.imageHeaders == -1 && TextRenderer.keyPressedBits != 1) {
            return false;
        }

        if (TextRenderer.keyPressedBits == 1) {
            TextRenderer.imageHeaders = 0;
        }
        // If the font for the chosen language does not load, the fallback is "/font" plus
        // heldKeyBits. A failure there is swallowed too, so the previous font stays in use.
        if (!TextRenderer.tryLoadFont(TextRenderer.animationData[TextRenderer.imageHeaders])) {
            try {
                // Fall back to the bundled font resource.
                TextRenderer.readFont(new DataInputStream(getClass().getResourceAsStream("/font" + TextRenderer.heldKeyBits)));
            } catch (Exception e) {
            }
        }

        // Reset the caches so that all strings are redrawn.
        cachedSelection = -1;
        cachedHeaderIndex = -1;
        cachedLevel = -1;
        cachedStage = -1;
        // If this resource is absent, the read below throws and the exception is swallowed, so
        // stringTable keeps its previous contents.
        DataInputStream dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/text__" + TextRenderer.animationData[TextRenderer.imageHeaders] + ".txt"));

        try {
            // Load the text strings.
            stringTable = TextRenderer.readStrings(dataIn);
            dataIn.close();
        } catch (Exception e) {
        }
        DataInputStream dataInLang = new DataInputStream(getClass().getResourceAsStream("/lang"));
        try {
            // Skip the language codes.
            TextRenderer.readStrings(dataInLang);

            String s2 = "demoMsg__" + TextRenderer.animationData[TextRenderer.imageHeaders].toLowerCase();
            String s = "demoURL__" + TextRenderer.animationData[TextRenderer.imageHeaders].toLowerCase();

            // Read to the end of the file, keeping the entry that follows the message key.
            TextRenderer.dataBlock = null;
            // This loop ends only when readUTF throws, normally at the end of the stream. If the
            // key appears more than once, the last match wins. If it never appears, dataBlock
            // stays null.
            while (true) {
                if (s2.equals(dataInLang.readUTF())) {
                    TextRenderer.dataBlock = dataInLang.readUTF();
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                dataInLang.close();
            } catch (Exception e) {
            }
        }

        // Bit 0x40 is always set. Bit 262144 (1 << 18) is added only when TextRenderer.strings is
        // non-null.
        bitmasks[58] = 0L | (TextRenderer.strings != null ? 262144L : 0L) | 0x40L;
        return true;
    }


    private static final void drawDialog() {
        if (isEnabled()) {
            drawLayoutNoIntro(null);
        }

        drawPanel(PanelLayout.marginRect, getFrameAltColor(false));
        selectRegion(PanelLayout.marginRect);

        if (dialogLines != null) {
            // Draw the visible lines.
            selectRegion(PanelLayout.scrollRect);
            int centerX = PanelLayout.scrollWidth >> 1;
            int lineY = 0;
            int iTextHeight = TextRenderer.getFontHeight(0);
            // Lines are drawn from dragStart until dragEnd, or until the next line would pass
            // scrollHeight.
            for (int line = dragStart; line < dragEnd; ++line) {
                TextRenderer.drawString(screenGraphics, 0, dialogLines[line], centerX, lineY, Graphics.TOP | Graphics.HCENTER);
                if ((lineY += iTextHeight) + iTextHeight >= PanelLayout.scrollHeight) {
                    break;
                }
            }
            commitPaint();
        }

        commitPaint();

        // Show the scroll markers if there is more text.
        if (dragStart > 0) {
            selectRegion(PanelLayout.footerRect);
            drawBottomEdge();
            commitPaint();
        }

        // dragY is the page size in lines, set by wrapText.
        if (dragStart < dragEnd - dragY) {
            selectRegion(PanelLayout.labelRect);
            drawTopEdge();
            commitPaint();
        }
    }


    /**
     * Splits the text into lines no wider than maxLength and resets the dialog scroll state.
     */
    public static final String[] wrapText(String strText, int maxLength, int iFont) {
        Vector vector;
        String[] strings;
        // Text that already fits is returned as a single line without any splitting.
        if (TextRenderer.getTextWidth(iFont, strText) > maxLength) {
            vector = new Vector();
            int i = 0;
            int iEnd = 1;
            int iStart = 1;
            // i marks the start of the current line, iEnd the next candidate break (a space or the
            // text end), and iStart the previous candidate.
            while (i < iEnd) {
                if (TextRenderer.getTextWidth(iFont, strText.substring(i, iEnd)) >= maxLength) {
                    // Back off one character at a time until the line is narrower than maxLength.
                    // This splits a word that is too wide to fit alone.
                    while (TextRenderer.getTextWidth(iFont, strText.substring(i, iStart)) >= maxLength) {
                        iStart--;
                    }
                    // For the last word (no space follows), look back for a space. If one lies
                    // more than one character past i, break just after it.
                    if (strText.indexOf(' ', iStart + 1) == -1) {
                        int i2 = iStart;
                        while (i2 > i) {
                            i2--;
                            if (strText.charAt(i2) == ' ') {
                                break;
                            }
                        }
                        if (i2 > i + 1) {
                            iStart = i2 + 1;
                        }
                        vector.addElement(strText.substring(i, iStart));
                        i = iStart;
                    } else {
                        vector.addElement(strText.substring(i, iStart));
                        // The space at the break point is skipped and never starts the next line.
                        i = iStart + 1;
                    }
                } else if (iEnd == strText.length()) {
                    vector.addElement(strText.substring(i, iEnd));
                    break;
                }
                iStart = iEnd;
                if ((iEnd = strText.indexOf(' ', iEnd + 1)) == -1) {
                    iEnd = strText.length();
                    iStart = iEnd;
                }
            }
            strings = new String[vector.size()];
            vector.copyInto(strings);
        } else {
            strings = new String[]{strText};
        }
        // Each call resets scrolling to the top of the new text.
        dragStart = 0;
        dragEnd = strings.length;
        // This is the number of lines per page: for example, a scrollHeight of 120 with a font
        // height of 11 gives 10.
        dragY = PanelLayout.scrollHeight / ((TextRenderer.getFontHeight(0) + 1));
        return strings;
    }

    private final void loadImagePack() {
        DataInputStream dataIn = null;
        try {
            dataIn = new DataInputStream(instance.getClass().getResourceAsStream("/l"));
            int i = 0;
            int iCount = 0;
            // The pack begins with a short entry count. Both arrays are sized from it, and any
            // entries not read before a failure stay null.
            iCount = dataIn.readShort();
            imagesC11 = new Image[iCount];
            bytesC12 = new byte[iCount];

            while (i < iCount) {
                TextRenderer.readImage(dataIn, imagesC11, bytesC12, i++, -1, false);
            }
        } catch (Exception e) {
        } finally {
            // The stream is closed whether or not the read succeeded.
            if (dataIn != null) {
                try {
                    dataIn.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
