import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable {

    private static boolean started = false;
    private static boolean dirty;
    private static boolean isBusy = false;
    private static boolean dirtyFlagA;
    private static boolean isMuted;
    private static boolean dirtyFlagC;
    public static Graphics screenGraphics;
    public static int screenWidth, screenHeight;
    public static int frameCount;
    public static final byte[] animationData;
    public static int cursor;
    private static boolean hasSound;
    private static boolean gameOver;
    public static int cursorX;
    public static int currentLevel;
    public static int animTick;
    private static int lastMenuId;
    private static int partCount;
    private static int animIndex;
    private static int pendingAnim;
    private static int stepIndex;
    private static int currentFrame;
    private static int elapsed;
    private static int pageIndex;
    private static int baseSpeed;
    public static int difficulty;
    public static Stopwatch audio;
    public static int[] lastShotTime;
    public static int[] cellTimes;
    public static int[] activeFlags;
    public static int[] cellStartX;
    public static int[] itemLimits;
    public static int[] hitCounts;
    public static int[] getMenuCount;
    public static int[] fadeOut;
    public static int[] addScore;
    public static int tempo;
    public static int bonus;
    public static int barWidth;
    public static int barHeight;
    public static int brightness;
    public static int health;
    public static int bonusA;
    public static int multiplier;
    public static int ammoB;
    public static boolean isAnimating;
    public static boolean actionPending;
    public static int focusIndex;
    public static int comboCount2;
    public static int comboLimit;
    public static int clearCount;
    public static int bestClear;
    public static int bonusCount;
    public static int endStage;
    public static char[] charBuffer;
    public static int pressedLane;
    private static final int[][] hitRanges;
    public static int[] cooldowns;
    public static int phase;
    public static int nextLane;
    public static int menuState;
    public static int lastOffset;
    private static final String[] slotNames;
    private static final int[] slotColors;
    private static int hoverSlot;
    private static int bandOffset;
    private static Image bulletImage;
    private static Image cachedImage;
    private static int cachedHeaderIndex;
    private static int cachedSelection;
    private static int bufferSize;
    private static int cachedLevel;
    private static int cachedStage;
    private static int cachedTicks;
    private static int byteCount;
    private static int tempH;
    public static int dragX;

    public final void stepGame() {
        audio.start();
    }

    public final void renderFrame() {
        audio.pause();
    }

    public final void resetTurn() {
        this.finishScene();
        audio.reset();
        this.menuState = 2;
    }

    public final void advanceTurn() {
        // resetTurn sets menuState to 2, but it is overwritten with 0 below. Only its finishScene
        // and audio reset take effect here.
        if (this.menuState >= 3) {
            this.resetTurn();
        }

        this.clearCount += this.bonusCount;
        this.bestClear += this.endStage;
        this.focusIndex += 1;
        this.menuState = 0;
    }

    public final boolean isIdle() {
        return !isAnimating && !actionPending;
    }

    public static final void drawShadow(int x, int y) {
        Graphics g = screenGraphics;
        g.setColor(scaleColor(barHeight, 192));
        // The ellipse spans 90/256 of the width and 20/256 of the height; on 240 by 320 the radii
        // are 42 and 12.
        int radiusX = screenWidth * 45 / 256;
        int radiusY = screenHeight * 10 / 256;
        g.fillArc(x - radiusX, y - radiusY, radiusX * 2, radiusY * 2, 0, 360);
    }

    public static final int pickBackdropColor(int y) {
        if (y < screenWidth / 2 - 21) {
            return barWidth;
        } else {
            return y > screenWidth / 2 + 21 ? barHeight : blendColor(barWidth, barHeight, (y - screenWidth / 2 + 21) * 256 / 42);
        }
    }

    public static final void drawMarker(Graphics graphics, int x, int y, int color, int glow, boolean selected) {
        int frame = 0;
        if (!selected) {
            graphics.setColor(color);
            graphics.fillArc(x - (Layout.laneHeight >> 1), y - (Layout.laneHeight >> 1), Layout.laneHeight - 1, Layout.laneHeight - 1, 0, 360);
            drawOutfit(graphics, 31, x, y, frame);
        } else {
            graphics.setColor(color);
            graphics.fillArc(x - (Layout.selectedDiameter >> 1), y - (Layout.selectedDiameter >> 1), Layout.selectedDiameter - 1, Layout.selectedDiameter - 1, 0, 360);
            drawOutfit(graphics, 32, x, y, frame);
        }
    }

    public static final void drawRing(Graphics graphics, int x, int y, int count, int radius, int progress, int color) {
        graphics.setColor(color);
        // count must be above zero or this divides by zero; 5 particles are spaced 72 degrees
        // apart and 20 particles 18 degrees.
        int step = 360 / count;

        for (int n = 0; n < count; ++n) {
            int angle = n * step;
            int size;
            // pseudo-random particle size and distance, seeded by position
            if ((size = ((n + x) * 1439 % 256 + 256) * (384 - progress) / 65536) != 0) {
                // Distance grows with progress. For non-negative n + y it ranges from 64/256 to
                // 319/256 of progress * radius / 256, so particles sit at varied distances.
                int distance = progress * radius * ((n + y) * 2379 % 256 + 64) / 65536;
                fillRectangle(graphics, x + circleX(angle, distance), y + circleY(angle, distance), size, size);
            }
        }

    }

    public final int drawWrappedText(Graphics graphics, Object text, int start, int count, int centerX, int y, int anchor) {
        // Font 3 is used only for the exact text of entry 77; all other text uses font 2.
        int font = text.equals(getText(77)) ? 3 : 2;
        int width;
        // Each gap between characters adds lastOffset * 10 / 256 pixels, so with lastOffset 256
        // and 5 characters the text is 40 pixels wider. The returned width includes this spacing.
        int totalWidth = (width = measureTextObject(font, text, start, count)) + (this.lastOffset * (count - 1) * 10) / 256;
        int drawX = centerX - totalWidth / 2;

        for (int index = start; index < start + count; ++index) {
            // The angle is symmetric around the middle character: for 5 characters it is -32, -16,
            // 0, 16, 32. This bends the line into a curve whose depth grows with lastOffset + 64.
            width = drawTextObject(font, graphics, text, index, 1, drawX + (this.lastOffset * (index - start) * 10) / 256, y - (this.lastOffset + 64) * circleX((index * 2 - start * 2 - count + 1) * 8, 16) / 256, 36);
            drawX += width;
        }

        return totalWidth;
    }

    public static final void drawAlert(Graphics graphics, int slot, int x, int y) {
        int now;
        if ((now = currentTime()) - cellStartX[slot] < 500) {
            drawOutfit(graphics, 14, x, y, 0);
        }
    }

    public static final void drawSlot(int slot, boolean selected) {
        int x = itemLimits[slot];
        int y = hitCounts[slot];
        int time = cellTimes[slot];
        int flag = activeFlags[slot];
        int tileColor = tileAt(8, flag, 1);
        Graphics g = screenGraphics;

        // past 500 the white outline blends into the slot's tile color
        int outline = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        int centerX;
        if (selected) {
            g.setColor(outline);
            fillRectangle(g, x - 5, y - 8, 10, 16);
            drawOutfit(g, 22, x, y, 0);
        } else {
            drawOutfit(g, 21, x, y, 0);
        }

        int grow;
        int strength;
        if (time > 500 && flag != 0) {
            // grow runs from 6 at time 500 to 256 at time 1000. strength is then 256 at 500, 244
            // at 600 and 0 at 1000, so drawRing starts with zero-size particles and ends with 1–2
            // pixel ones at the center.
            grow = 256 - (1000 - time) / 2;
            strength = 256 - grow * grow / 256;
            drawRing(g, x, y, 5, 48 * screenWidth / 256, strength, 16777215);
        }

        drawAlert(g, slot, x, y);

        if (time > 500 && flag == 0) {
            // the sprite moves toward the screen center while dropping
            centerX = screenWidth / 2;
            int centerY = screenHeight / 2;
            // Scale factor (1400 - time) / 400 is 2 at time 600 and 1 at time 1000, where the
            // sprite is back on the slot. The parabolic drop term is 160000 * screenHeight /
            // 1048576, about 0.15 of the height, at 600 and zero at 1000.
            x = centerX + (x - screenWidth / 2) * (1400 - time) / 400;
            y = centerY + (y - screenHeight / 2) * (1400 - time) / 400 + (1000 - time) * (1000 - time) * screenHeight / 1048576;
            drawSprite(g, 23, x, y);
        }

    }

    public static final void drawSlots() {
        for (int slot = 0; slot < 4; ++slot) {
            drawSlot(slot, pressedLane == slot);
        }

    }

    public static final void drawPanels() {
        int middle = screenHeight / 2;
        Graphics g = screenGraphics;
        g.setColor(0);

        int height;
        // Heights are in 256ths of screen height scaled by comboLimit / 256. With comboLimit 256
        // the base band is 20/256 of the height, and each panel stands on top of it.
        int baseHeight = height = screenHeight * 20 * comboLimit / 65536;
        int baseTop = middle - height;
        fillRectangle(g, screenWidth * 23 / 256, baseTop, screenWidth * 201 / 256, baseHeight);
        height = screenHeight * 29 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 32 / 256, baseTop - height, screenWidth * 17 / 256, height);
        height = screenHeight * 20 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 57 / 256, baseTop - height, screenWidth * 17 / 256, height);
        height = screenHeight * 15 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 79 / 256, baseTop - height, screenWidth * 18 / 256, height);
        height = screenHeight * 29 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 96 / 256, baseTop - height, screenWidth * 35 / 256, height);
        height = screenHeight * 17 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 146 / 256, baseTop - height, screenWidth * 18 / 256, height);
        height = screenHeight * 29 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 164 / 256, baseTop - height, screenWidth * 35 / 256, height);
        height = screenHeight * 19 * comboLimit / 65536;
        fillRectangle(g, screenWidth * 205 / 256, baseTop - height, screenWidth * 17 / 256, height);
    }

    public static final void drawHub() {
        int x = screenWidth / 2;
        int y = screenHeight * 3 / 4;
        drawShadow(x, y);
        drawFrame(screenGraphics, 16, x, y);
    }

    public static final void drawBackdrop() {
        Graphics g = screenGraphics;
        g.setColor(0);
        fillRectangle(g, 0, screenHeight / 2, screenWidth, 2);
        drawPanels();
    }

    public static final void drawLinks(boolean secondPass) {
        Graphics g = screenGraphics;

        for (int index = 0; index < 8; ++index) {
            int offset;
            if ((offset = addScore[index]) < 0) {
                offset = wave(0, offset + Layout.travelTime * Layout.travelScale / 256);
            }

            // The first pass draws items with offset <= 0 before the hub and slots, and the second
            // pass those with offset > 0 on top. Each item is drawn in exactly one pass.
            if (getMenuCount[index] != -1 && offset > 0 != secondPass) {
                int slot = getMenuCount[index];
                // An offset of 2048 gives a 63-pixel shift.
                int spread = 63 * offset / 2048;
                // even slots shift right, odd ones left; slots 0 and 1 shift down, 2 and 3 up
                drawSprite(g, 23, itemLimits[slot] + spread * (1 - 2 * (slot % 2)), hitCounts[slot] + spread * (1 - 2 * (slot / 2)));
            }
        }

    }

    public static final void drawBoard() {
        // The order sets depth: back links, then the hub, the slots and the front links.
        drawLinks(false);
        drawHub();
        drawSlots();
        drawLinks(true);
    }

    public static final void drawPlayers() {
        int now = currentTime();

        for (int slot = 0; slot < 4; ++slot) {
            // A shot within the last 150 draws the marker at its larger selected diameter.
            drawPlayer(slot, now - lastShotTime[slot] < 150);
        }

    }

    public static final void drawPlayer(int slot, boolean recent) {
        int x = Layout.laneX;
        int y = Layout.laneTop + slot * Layout.laneHeight;
        int time = cellTimes[slot];
        int flag = activeFlags[slot];
        int tileColor = tileAt(8, flag, 1);
        Graphics g = screenGraphics;

        int color = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        if (slot == hoverSlot) {
            // the hovered slot is drawn solid green with its name above the lanes
            g.setColor(65280);
            g.fillArc(x - (Layout.laneHeight >> 1), y - (Layout.laneHeight >> 1), Layout.laneHeight - 1, Layout.laneHeight - 1, 0, 360);
            drawOutfit(g, 31, x, y, 0);

            if (focusIndex < 2) {
                TextRenderer.drawText(g, 0, new StringBuffer().append(getText(107)).append(slotNames[hoverSlot]).toString(), Layout.width >> 1, Layout.laneTop - 5, 33);
            }
        } else {
            drawMarker(g, x, y, color, bonus, recent);
        }

        drawAlert(g, slot, x, y);
    }

    public static final void drawHorizon() {
        // The +1 keeps the band at least one pixel thick even when comboLimit is 0.
        int thickness = screenHeight * 9 * comboLimit / 65536 + 1;
        int rise = screenHeight * 18 * comboLimit / 65536;
        int base = screenHeight * 27 * comboLimit / 65536 + screenHeight / 2 - Layout.horizonOffset;
        Graphics g = screenGraphics;
        g.setColor(scaleColor(6819385, brightness));
        fillRectangle(g, screenWidth * 13 / 256, base - rise, screenWidth * 230 / 256, thickness);
        g.setColor(scaleColor(8261957, brightness));
        fillRectangle(g, 0, base - thickness, screenWidth, thickness);
    }

    public static final void drawHorizonBand() {
        drawHorizon();
    }

    public static final void drawTarget() {
        int x = screenWidth / 2;
        int y = Layout.targetY;
        drawShadow(x, y);
        drawFrame(screenGraphics, 24, x, y);
    }

    public static final void drawTrack(boolean secondPass) {
        Graphics g = screenGraphics;
        g.setColor(9443894);

        int index;
        // Five lines mark the edges of the four lanes, each half a lane above a lane center.
        for (index = 0; index < 5; ++index) {
            g.fillRect(0, Layout.laneTop + index * Layout.laneHeight - (Layout.laneHeight >> 1), Layout.width, 2);
        }

        g.setColor(16777215);
        // The white frame is sandwiched between two black frames one pixel outside and inside it.
        g.drawRoundRect(Layout.frameX, Layout.frameY, Layout.frameWidth, Layout.frameHeight, Layout.frameArc, Layout.frameArc);
        g.setColor(0);
        g.drawRoundRect(Layout.frameX - 1, Layout.frameY - 1, Layout.frameWidth + 2, Layout.frameHeight + 2, Layout.frameArc, Layout.frameArc);
        g.drawRoundRect(Layout.frameX + 1, Layout.frameY + 1, Layout.frameWidth - 2, Layout.frameHeight - 2, Layout.frameArc, Layout.frameArc);
        int nearest = Integer.MAX_VALUE;
        // Reset on every call, so the hover only lasts while an item is in range during this draw.
        hoverSlot = -1;

        for (index = 0; index < 8; ++index) {
            int x = addScore[index];
            // The false pass draws only items with x >= 0 and the true pass only those with x < 0.
            if (getMenuCount[index] == -1 || x >= 0 == secondPass) {
                continue;
            }

            int y = Layout.laneTop + getMenuCount[index] * Layout.laneHeight;
            // About 14/256 of the screen width; a 240-pixel-wide screen gives 13.
            int radius = 3597 * screenWidth / 65536;
            g.setColor(slotColors[getMenuCount[index]]);
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            // Anchor 3 is HCENTER | VCENTER, centering the image on the item.
            screenGraphics.drawImage(cachedImage, x, y, 3);
            // Distance is not made absolute, so items already past laneX count as nearer than ones
            // still approaching.
            int distance = x - Layout.laneX;
            // the closest item within the difficulty's range becomes the hovered slot
            if (nearest > distance && distance <= hitRanges[difficulty][2]) {
                nearest = distance;
                hoverSlot = getMenuCount[index];
            }
            drawImageFrame(bulletImage, x - 2, y - bandOffset, 4, 1, getMenuCount[index], 0);
        }

    }

    public static final void drawImageFrame(Image image, int x, int y, int columns, int rows, int column, int row) {
        int frameWidth = image.getWidth() / columns;
        int frameHeight = image.getHeight() / rows;
        // Anchor 20 is TOP | LEFT, so x, y is the frame's top-left corner. Frame size uses integer
        // division, so any leftover image pixels are never shown.
        screenGraphics.drawRegion(image, column * frameWidth, row * frameHeight, frameWidth, frameHeight, 0, x, y, 20);
    }

    public static final void drawStatus() {
        Graphics g = screenGraphics;

        int length;
        if (multiplier != 1) {
            length = formatNumber(getText(85), false, multiplier);
            // formatNumber's returned length is used to draw the last length characters of the
            // 32-character buffer.
            drawTextObject(0, screenGraphics, charBuffer, 32 - length, length, Layout.statusX, 0, 17);
        }

        // the four boxes blink for 500 after ammoB
        int filled;
        if (currentTime() - ammoB < 500) {
            // animTick / 2 % 2 * 4 alternates between 0 and 4 every two ticks, so all four boxes
            // blink together rather than showing the count.
            filled = animTick / 2 % 2 * 4;
        } else {
            filled = comboCount2;
        }

        for (int box = 0; box < 4; ++box) {
            drawOutfit(g, 12, Layout.statusX - 11 + 7 * box, Layout.ammoY, box < filled ? 0 : 1);
        }

    }

    public static final void drawTitle() {
        int length = formatNumber(getText(84), true, bonusA);
        drawTextObject(1, screenGraphics, charBuffer, 32 - length, length, Layout.scoreX, Layout.scoreY, 3);
    }

    public static final void drawGauge() {
        // A health of 10 gives 65530, just under 65536.
        int value = health * 6553;
        drawOutfit(screenGraphics, 13, screenWidth / 2, screenHeight * 12 / 256, value);
    }

    public static final void drawScene2() {
        drawTrack(false);
        drawTarget();
        drawPlayers();
    }

    public static final void drawCrew(int slot, boolean active) {
        int x = itemLimits[slot];
        int y = hitCounts[slot];
        int time = cellTimes[slot];
        int flag = activeFlags[slot];
        int tileColor = tileAt(8, flag, 1);
        Graphics g = screenGraphics;

        int radius;
        int ringRadius;
        if (active) {
            // With bonus 0 this is 14/256 of the width; each bonus point adds 13/65536 of the
            // width.
            radius = (3584 + bonus * 13) * screenWidth / 65536;
            g.setColor(blendColor(pickBackdropColor(y), 16777215, bonus / 2));
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            drawOutfit(g, 40, x, y, 0);
        } else {
            radius = (2816 + bonus * 10) * screenWidth / 65536;
            g.setColor(blendColor(pickBackdropColor(y), 16777215, bonus / 2));
            g.fillArc(x - radius, y - radius, 2 * radius, 2 * radius, 0, 360);
            drawOutfit(g, 39, x, y, 0);
        }

        int centerX;
        int centerY;
        if (time > 500 && flag != 0) {
            g.setColor(blendColor(pickBackdropColor(y), tileColor, (time - 500) / 2));

            // radius is reused here as the ring counter; the fill radius above is no longer
            // needed.
            for (radius = 0; radius < 3; ++radius) {
                // Rings spread by (1000 - time) * 3 per ring index. At time 500 the third ring is
                // 3072 + 4500 units, about 29/256 of the width.
                ringRadius = (3072 + (1000 - time) * (radius + 1) * 3) * screenWidth / 65536;
                g.drawArc(x - ringRadius, y - ringRadius, 2 * ringRadius, 2 * ringRadius, 0, 360);
            }

            // the sprite moves toward the screen center while dropping
            centerX = screenWidth / 2;
            centerY = screenHeight / 2;
            x = centerX + (x - screenWidth / 2) * (1400 - time) / 400;
            y = centerY + (y - screenHeight / 2) * (1400 - time) / 400 + (1000 - time) * (1000 - time) * screenHeight / 1048576;
            drawOutfit(g, 40, x, y, 0);
        }

        drawAlert(g, slot, x, y);
    }

    public static final void drawCrews() {
        for (int slot = 0; slot < 4; ++slot) {
            drawCrew(slot, cooldowns[slot] >= 0);
        }

    }

    public static final void drawWaves() {
        int baseY = screenHeight * 136 / 256;
        int stepHeight = screenHeight * 12 / 256;
        int inset = screenWidth * 15 / 256;
        Graphics g = screenGraphics;
        g.setColor(scaleColor(6633254, brightness));
        // Each higher step is stepHeight * comboLimit / 256 further up and 2 * inset narrower,
        // stacking four tiers into a stepped shape.
        fillRectangle(g, screenWidth * 19 / 256 + inset * 3, baseY - stepHeight * comboLimit * 4 / 256, screenWidth * 218 / 256 - inset * 6, stepHeight * comboLimit / 256 + 1);
        g.setColor(scaleColor(7420968, brightness));
        fillRectangle(g, screenWidth * 19 / 256 + inset * 2, baseY - stepHeight * comboLimit * 3 / 256, screenWidth * 218 / 256 - inset * 4, stepHeight * comboLimit / 256 + 1);
        g.setColor(scaleColor(7880490, brightness));
        fillRectangle(g, screenWidth * 19 / 256 + inset, baseY - stepHeight * comboLimit * 2 / 256, screenWidth * 218 / 256 - inset * 2, stepHeight * comboLimit / 256 + 1);
        g.setColor(scaleColor(8733739, brightness));
        fillRectangle(g, screenWidth * 19 / 256, baseY - stepHeight * comboLimit / 256, screenWidth * 218 / 256, stepHeight * comboLimit / 256 + 1);
        g.setColor(scaleColor(6961447, brightness));
        fillRectangle(g, screenWidth * 19 / 256, baseY, screenWidth * 218 / 256, 2);
    }

    public static final void drawCursor(int x, int y) {
        Graphics g = screenGraphics;
        // brightness * 3 / 4 + 64 maps 0..256 onto 64..256, so the cursor never goes fully dark.
        g.setColor(scaleColor(11957877, brightness * 3 / 4 + 64));
        g.drawRect(x - screenWidth * 30 / 256, y + screenHeight * 30 / 256, screenWidth * 58 / 256, screenHeight * 34 / 256);
        g.drawRect(x - screenWidth * 30 / 256 + 1, y + screenHeight * 30 / 256 + 1, screenWidth * 58 / 256 - 2, screenHeight * 34 / 256 - 2);
        g.drawRect(x - screenWidth * 12 / 256, y + screenHeight * 43 / 256, screenWidth * 24 / 256, screenHeight * 12 / 256);
        fillRectangle(g, x - screenWidth * 3 / 256, y, screenWidth * 7 / 256, screenHeight * 31 / 256);
        g.setColor(scaleColor(9259615, brightness * 3 / 4 + 64));
        fillRectangle(g, x - screenWidth * 9 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256, screenWidth * 18 / 256, 1);
        g.setColor(scaleColor(14983841, brightness * 3 / 4 + 64));
        fillRectangle(g, x - screenWidth * 9 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 1, screenWidth * 18 / 256, 1);
        fillRectangle(g, x - screenWidth * 7 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 2, screenWidth * 14 / 256, 1);
        fillRectangle(g, x - screenWidth * 5 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + 3, screenWidth * 10 / 256, screenHeight * 5 / 256);
        fillRectangle(g, x - screenWidth * 4 / 256 + 1, y + screenHeight * 43 / 256 + screenHeight * 12 / 256 + screenHeight * 5 / 256 + 3, screenWidth * 8 / 256, screenHeight * 3 / 256);
    }

    public static final void drawSea() {
        Graphics g = screenGraphics;
        g.setColor(scaleColor(8595723, brightness));
        fillRectangle(g, 0, screenHeight / 2 - 1, screenWidth, 1);
        g.setColor(scaleColor(9515293, brightness));
        fillRectangle(g, 0, screenHeight / 2 - 2, screenWidth, 1);
        // With comboLimit 256 the cursor sits at y 0; with 512 it sits a quarter of the screen
        // height down.
        drawCursor(screenWidth / 2, (comboLimit - 256) * screenHeight / 1024);
        drawWaves();
    }

    public static final void drawAim() {
        int x = screenWidth / 2;
        int y = screenHeight * 11 / 16;
        drawShadow(x, y);
        drawFrame(screenGraphics, 33, x, y);
    }

    public static final void drawHud() {
        drawAim();
        drawCrews();
    }

    public static final void drawUnit(int slot, boolean highlighted) {
        int x = itemLimits[slot];
        int y = hitCounts[slot];
        int time = cellTimes[slot];
        int flag = activeFlags[slot];
        int tileColor = tileAt(8, flag, 1);
        boolean filled = false;
        // With tempo 200 a unit turns filled once time passes 900; a larger tempo fills it
        // earlier.
        if (highlighted || time > 1000 - tempo / 2) {
            filled = true;
        }

        Graphics g = screenGraphics;

        int color = time > 500 ? blendColor(16777215, tileColor, (time - 500) / 2) : 16777215;

        int now;
        // hidden for the first 500 after the slot's start time
        if ((now = currentTime()) - cellStartX[slot] >= 500) {
            if (filled) {
                g.setColor(color);
                // backing rectangle sized to each slot's sprite
                switch (slot) {
                    case 0:
                        fillRectangle(g, x - 5, y - 2, 11, 9);
                        break;
                    case 1:
                        fillRectangle(g, x - 5, y - 6, 11, 12);
                        break;
                    case 2:
                        fillRectangle(g, x - 5, y - 3, 10, 12);
                        break;
                    case 3:
                        fillRectangle(g, x - 6, y - 4, 12, 10);
                        break;
                }

                drawOutfit(g, 48, x, y, slot);
            } else {
                drawOutfit(g, 47, x, y, slot);
            }
        }

        if (time > 500 && flag != 0) {
            int grow = 256 - (1000 - time) / 2;
            int strength = 256 - grow * grow / 256;
            drawRing(g, x, y, 20, 48 * screenWidth / 256, strength, 16777215);
        }

        drawAlert(g, slot, x, y);

    }

    public static final void drawUnits() {
        for (int slot = 0; slot < 4; ++slot) {
            drawUnit(slot, phase == 2 && nextLane == slot);
        }

    }

}
