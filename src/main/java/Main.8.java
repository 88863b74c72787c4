import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements Runnable
{
  private static boolean initialized;
  public static Main instance;
  public static Graphics screenGraphics;
  public static int screenWidth;
  public static int screenHeight;
  public static int frameCount;
  public static final byte[] textData;
  public static int tickCount;
  private static boolean suspended;
  private static boolean repaintPending;
  private static byte[][] resourceData;
  private static Image[] images;
  private static byte[] dataBlock;
  private static boolean dataLoaded;
  private static long pendingPressBits;
  private FrameTask frameTask;
  public static int cursorX;
  public static int keyState;
  public static int animTick;
  public static volatile int gameState;
  private static boolean exitRequested;
  private static Sprite activeMenu;
  private static boolean menuVisible;
  private static byte[][][] levelData;
  private static int loadStep;
  private static int loadTotal;
  public static int screenMode;
  public static int lastStage2;
  public static int[] cellTimes;
  public static int[] activeFlags;
  public static int[] laneStates;
  public static int[] barValues;
  public static int[] eventArgs;
  public static int[] eventIds;
  public static int[] itemLimits;
  public static int[] hitCounts;
  public static int[] laneTimes;
  public static int bonus;
  public static int barWidth;
  public static int barHeight;
  public static int maxHealth;
  public static int brightness;
  public static int health;
  public static String[] messages;
  public static int[] messageTimers;
  public static int bannerX;
  public static int bannerY;
  public static int bonusA;
  public static int resultScore;
  public static int multiplier;
  public static int ammoB;
  public static int focusIndex;
  public static int comboCount2;
  public static int cursor;
  public static int resetProgress;
  public static boolean selectionMade;
  public static int bonusCount;
  public static int endStage;
  public static int streak;
  public static int[] stageScores;
  public static char[] charBuffer;
  public static StringBuffer textBuffer;
  public static int phase;
  public static int startTime;
  public static int[] holdLane;
  public static boolean frameReady;
  public static int lastOffset;
  private static Image cachedImage;
  private static int cachedHeaderIndex;
  private static String cachedHeader;
  private static int cachedSelection;
  private static int cachedScore;
  private static String cachedScoreText;
  private static int cachedLevel;
  private static String cachedLevelText;
  private static int cachedStage;
  private static String cachedStageText;
  private static int cachedTicks;
  private static int byteCount;
  public static boolean stateChanged;

  public static final void drawPanelFrame(int centerX, int centerY)
  {
    Graphics g = screenGraphics;
    int panelX = centerX - Main.screenWidth * 71 / 256;
    int basePanelY = centerY - Main.screenHeight * 39 / 256;
    int panelWidth = Main.screenWidth * 143 / 256;
    int panelHeight = Main.screenHeight * 79 / 256;
    int borderSize = Main.screenWidth * 5 / 256;
    g.setColor(scaleColor(5461816, 128 + Main.brightness / 2));
    fillRectangle(g, panelX, basePanelY, panelWidth, panelHeight);
    g.setColor(scaleColor(5060352, 128 + Main.brightness / 2));
    fillRectangle(g, panelX, basePanelY, borderSize, panelHeight);
    fillRectangle(g, panelX + panelWidth - borderSize, basePanelY, borderSize, panelHeight);
    fillRectangle(g, panelX, basePanelY, panelWidth, borderSize);
    fillRectangle(g, panelX, basePanelY + panelHeight - borderSize, panelWidth, borderSize);
    drawSlotBars();
  }

  public static final void drawSlotBars()
  {
    Graphics g = screenGraphics;
    for (int i = 0; i < 4; i++)
    {
      // slots are laid out as a 2x2 grid
      int slotX = Main.screenWidth * 90 / 256 + i % 2 * Main.screenWidth * 76 / 256;
      int slotY = Main.screenHeight * 105 / 256 + i / 2 * Main.screenHeight * 26 / 256;
      if (Main.holdLane[i] != -1)
      {
        drawOutfit(g, 49, slotX, slotY, Main.holdLane[i]);
      }
      if (Main.cellTimes[i] > 500 && Main.activeFlags[i] != 0)
      {
        drawRing(g, slotX, slotY, 10, Main.screenWidth / 16, (1000 - Main.cellTimes[i]) / 2, 16777215);
      }
    }
  }

  public static final void drawStatusPanel()
  {
    drawPanelFrame(Main.screenWidth / 2 + Main.screenWidth * (Main.cursor - 256) / 256, Main.screenHeight * 116 / 256);
  }

  public static final void drawTitleBar()
  {
    int centerX = Main.screenWidth / 2;
    int centerY = Main.screenHeight * 3 / 4;
    drawShadow(centerX, centerY);
    drawFrame(screenGraphics, 41, centerX, centerY);
  }

  public static final void showMessage(String text)
  {
    drawTextAt(1, screenGraphics, text, Main.screenWidth / 2, Main.screenHeight * 84 / 256, 3);
  }

  public static final void drawMessageScreen()
  {
    drawTitleBar();

    drawUnits();

    if (currentTime() - Main.startTime < 2000)
    {
      if (Main.phase == 1)
      {
        showMessage(getText(96));
        return;
      }
      if (Main.phase == 3)
      {
        showMessage(getText(97));
      }
    }
  }

  public static final void clearScreen()
  {
    int zeroX = 0;
    int zeroY = 0;
    setClipBounds(0, 0, Layout.width - 0, Layout.height - 0 - 0);
  }

  public static final void drawFullLayout()
  {
    clearScreen();
    drawSkyBackground();
    drawMainView();
    drawOverlay();
    drawStars();
    endFrame();
  }

  public static final void drawLayoutNoIntro()
  {
    clearScreen();
    drawSkyBackground();
    drawMainView();
    drawStars();
    endFrame();
  }

  public static final void updateAnimation()
  {
    int now = currentTime();
    int sinX = scale(getSine(now - Main.bannerX), 180) * 256 / 180;
    int sinY = scale(getSine(now - Main.bannerY), 180) * 96 / 180 + 160;
    Main.brightness = Main.cursor * (64 + Main.maxHealth / 2 + Main.bonus * scale(Main.maxHealth, 64) / 256) * (256 + sinX - sinY) / 65536;
    int mode = clamp(0, Main.cursor - (sinY - sinX) + Main.bonus / 8);
    switch (Main.screenMode)
    {
    case 0:
      layoutBars(mode);
      return;
    case 1:
      layoutBarsB(mode);
      return;
    case 2:
      layoutBarsC(mode);
      return;
    case 3:
      layoutBarsD(mode);
      break;
    default:
      break;
    }
  }

  public static final void drawSkyBackground()
  {
    Graphics g = screenGraphics;
    updateAnimation();
    g.setColor(Main.barWidth);
    fillRectangle(g, 0, 0, Main.screenWidth, Main.screenHeight / 2);
    g.setColor(Main.barHeight);
    fillRectangle(g, 0, Main.screenHeight / 2, Main.screenWidth, Main.screenHeight / 2 + 1);
  }

  public static final void drawMainView()
  {
    switch (Main.screenMode)
    {
    case 0:
      drawBackdrop();
      return;
    case 1:
      drawHorizonBand();
      return;
    case 2:
      drawSea();
      return;
    case 3:
      drawStatusPanel();
      break;
    default:
      break;
    }
  }

  public static final void drawOverlay()
  {
    switch (Main.screenMode)
    {
    case 0:
      drawBoard();
      break;
    case 1:
      drawScene2();
      break;
    case 2:
      drawHud();
      break;
    case 3:
      drawMessageScreen();
      break;
    default:
      break;
    }
    drawMessages();
    if (Main.screenMode == 1)
    {
      drawStatus();
      drawTitle();
      drawGauge();
      return;
    }
    drawLabels();
    drawLivesPanel();
    drawBottomText();
    drawProgressBar();
  }

  public static final void drawStars()
  {
    if (Main.focusIndex >= Main.lastStage2 - 1 && Main.selectionMade)
    {
      Graphics g = screenGraphics;
      int elapsed = getFrameTime() - Main.resetProgress;
      for (int k = 0; k < 16; k++)
      {
        drawOutfit(g, 15, Main.screenWidth * (2 * k + 1) / 32, -4 + elapsed * (k * 613 % 256 + 32) / 8192 % (Main.screenHeight + 4),
            getSine(1 - (k * 571 + Main.animTick) % 4));
      }
    }
  }

  public static final void drawMessages()
  {
    for (int k = 0; k < 1; k++)
    {
      if (Main.messages[k] != null)
      {
        Main.lastOffset = Main.messageTimers[k];
        if (Main.screenMode == 1)
        {
          instance.drawWrappedText(screenGraphics, Main.messages[k], 0, Main.messages[k].length(), Main.screenWidth / 2, Layout.top - Main.messageTimers[k] * Main.screenHeight / 2048, 33);
        }
        else
        {
          instance.drawWrappedText(screenGraphics, Main.messages[k], 0, Main.messages[k].length(), Main.screenWidth / 2, Main.screenHeight * 80 / 256 - Main.messageTimers[k] * Main.screenHeight / 2048, 33);
        }
      }
    }
  }

  public static final void drawLabels()
  {
    Graphics g = screenGraphics;
    for (int k = 0; k < 1; k++)
    {
      if (Main.eventIds[k] != -1)
      {
        int x = Main.itemLimits[Main.eventIds[k]];
        int y = Main.hitCounts[Main.eventIds[k]] + (1 - 2 * (Main.eventIds[k] / 2)) * (computeOffset(Main.barValues[k] * 90 / 512, Main.screenHeight * 32 / 256) + Main.screenHeight / 16);
        drawTextAt(0, g, "" + Main.eventArgs[k], x, y, 3);
      }
    }
  }

  public static final void drawLivesPanel()
  {
    Graphics g = screenGraphics;
    if (Main.multiplier != 1)
    {
      int len = formatNumber(getText(85), false, Main.multiplier);
      drawTextObject(0, screenGraphics, Main.charBuffer, 32 - len, len, Main.screenWidth / 2, Main.screenHeight * 204 / 256, 3);
    }
    // blink all four markers briefly after a change
    int count = currentTime() - Main.ammoB < 500 ? Main.animTick / 2 % 2 * 4 : Main.comboCount2;
    for (int k = 0; k < 4; k++)
    {
      drawOutfit(g, 12, Main.screenWidth / 2 - 11 + 7 * k, Main.screenHeight * 222 / 256, k < count ? 0 : 1);
    }
  }

  public static final void drawBottomText()
  {
    int len = formatNumber(getText(84), true, Main.bonusA);
    drawTextObject(1, screenGraphics, Main.charBuffer, 32 - len, len, Main.screenWidth / 2, Main.screenHeight * 236 / 256, 3);
  }

  public static final void drawProgressBar()
  {
    int value = Main.health * 6553;
    drawOutfit(screenGraphics, 13, Main.screenWidth / 2, Main.screenHeight * 12 / 256, value);
  }

  public final void drawSlider(Graphics g, int x, int y, int width, int height, int value)
  {
    g.setColor(2894892);
    fillRectangle(g, x - width / 2, y + height / 2 - 1, width, 1);
    for (int k = 0; k < 5; k++)
    {
      g.setColor(computeColor(k * 17, 128, 192));
      fillRectangle(g, x - width / 2 + k * width / 5, y - height / 2 + 1, width / 5, height - 3);
    }
    int pos = x + (value - 32768) * width / 65536;
    g.setColor(7368816);
    fillRectangle(g, pos, y - height / 2, 1, height);
    g.setColor(16777215);
    fillRectangle(g, pos - 1, y - height / 2, 1, height);
  }

  public static final void drawTopEdge()
  {
    int width = Main.screenWidth / 2 * 2;
    Graphics g = screenGraphics;
    g.setColor(16772761);
    int step = 0;
    for (int x = width - 1; x >= 0; x -= 2)
    {
      g.drawLine(step, step, step + x, step);
      step++;
    }
    g.setColor(0);
    drawLineRect(g, 0, 1, width / 2 - 1, Main.screenHeight - 1);
    drawLineRect(g, width - 1, 1, width / 2, Main.screenHeight - 1);
  }

  public static final void drawBottomEdge()
  {
    int width = Main.screenWidth / 2 * 2;
    Graphics g = screenGraphics;
    g.setColor(16772761);
    int step = 0;
    for (int x = width - 1; x >= 0; x -= 2)
    {
      g.drawLine(step, Main.screenHeight - step - 2, step + x, Main.screenHeight - step - 2);
      step++;
    }
    g.setColor(0);
    drawLineRect(g, 0, Main.screenHeight - 1, width, Main.screenHeight - 1);
  }

  public static final int getFrameColor(boolean selected)
  {
    if (selected)
    {
      return tileAt(12, Main.screenMode, 5);
    }
    return 10882577;
  }

  public static final int getFrameAltColor(boolean selected)
  {
    if (selected)
    {
      return tileAt(12, Main.screenMode, 5);
    }
    return 12918306;
  }

  private static void drawBit(Graphics g, int imageId, int x, int y, int frame, int flags, int bit)
  {
    // a set bit selects the alternate frame set, four frames further on
    drawOutfit(g, imageId, x, y, frame + (flags >> bit % 32 & 1) * 4);
  }

  public static final int countCells(long v, int edgeImage, int cornerImage)
  {
    int width = (int) v & 0xffff;
    int height = (int) (v >> 16) & 0xffff;
    int edgeSize = getOutfitHeight(edgeImage);
    int cornerSize = getOutfitWidth(cornerImage);
    return ((height - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize + (width - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize) * 2 - 4;
  }

  private static final void drawFrameBorder(Graphics g)
  {
    g.setColor(268220961);
    g.drawRect(0, 0, Main.screenWidth - 1, Main.screenHeight - 1);
    g.setColor(16763749);
    for (int k = 1; k < 5; k++)
    {
      g.drawRect(k, k, Main.screenWidth - k * 2 - 1, Main.screenHeight - k * 2 - 1);
    }
  }

  public static final void drawRingBorder(int edgeImage, int cornerImage, int flags)
  {
    int edgeSize = getOutfitHeight(edgeImage);
    int cornerSize = getOutfitWidth(cornerImage);
    int cols = (Main.screenWidth - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize;
    int rows = (Main.screenHeight - cornerSize * 2 + edgeSize * 3 - 1) / edgeSize;
    int bit = 0;
    Graphics g = screenGraphics;
    // walk the border clockwise from the top-left corner
    drawBit(g, cornerImage, 0, 0, 0, flags, bit++);
    for (int k = 1; k < cols - 1; k++)
    {
      drawBit(g, edgeImage, (Main.screenWidth - cornerSize * 2 + edgeSize * 2) * k / cols + cornerSize - edgeSize, 0, 0, flags, bit++);
    }
    drawBit(g, cornerImage, Main.screenWidth - cornerSize, 0, 1, flags, bit++);
    for (int k = 1; k < rows - 1; k++)
    {
      int y2 = (Main.screenHeight - cornerSize * 2 + edgeSize * 2) * k / rows + cornerSize - edgeSize;
      drawBit(g, edgeImage, Main.screenWidth - edgeSize, y2, 2, flags, bit++);
    }
    drawBit(g, cornerImage, Main.screenWidth - cornerSize, Main.screenHeight - cornerSize, 3, flags, bit++);
    for (int k = cols - 2; k >= 1; k--)
    {
      drawBit(g, edgeImage, (Main.screenWidth - cornerSize * 2 + edgeSize * 2) * k / cols + cornerSize - edgeSize, Main.screenHeight - edgeSize, 3, flags, bit++);
    }
    drawBit(g, cornerImage, 0, Main.screenHeight - cornerSize, 2, flags, bit++);
    for (int k = rows - 2; k >= 1; k--)
    {
      drawBit(g, edgeImage, 0, (Main.screenHeight - cornerSize * 2 + edgeSize * 2) * k / rows + cornerSize - edgeSize, 1, flags, bit++);
    }
  }

  public final void drawCell(Graphics g, int x, int y, int w, int h, int level, boolean selected)
  {
    int col = selected ? 16777215 : 16772761;
    int ind = 0;
    int segmentWidth = w / 1;
    int x2 = x + ind * segmentWidth;
    for (int k = 1; k > 0; k--)
    {
      g.setColor(k <= level ? col : 0);
      fillRectangle(g, x2, y, segmentWidth - 1, h - 1);
      if (k <= level)
      {
        g.setColor(0);
        drawLineRect(g, x2, y + h - 1, x2 + segmentWidth - 2, y + h - 1);
      }
      x2 -= segmentWidth;
    }
  }

  public final void drawDisabledCell(Graphics g, int x, int y, int w, int h, int level)
  {
    drawCell(g, x, y, w, h, level, false);
  }

  public final void drawEnabledCell(Graphics g, int x, int y, int w, int h, int level)
  {
    drawCell(g, x, y, w, h, level, true);
  }

  public final void drawButton(Graphics g, int x, int y, int w, int h, int filled, boolean selected)
  {
    int col = selected ? 16777215 : 16772761;
    g.setColor(0);
    g.drawRect(x, y + 1, w - 1, h - 2);
    if (filled != 0)
    {
      fillRectangle(g, x + 2, y + 3, w - 4, h - 5);
    }
    g.setColor(col);
    g.drawRect(x, y, w - 1, h - 2);
    if (filled != 0)
    {
      fillRectangle(g, x + 2, y + 2, w - 4, h - 5);
    }
  }

  public final void drawIconLeft(Graphics g, int x, int y, int w, int h, int inc)
  {
    if (getOutfitImage(7, 0) != null)
    {
      g.setColor(computeColor(inc / 1024 * 12345 % 256, (255 - getSine(512 - inc % 1024) * 512 / 1024) * 192 / 256, 255));
      fillRectangle(g, x + 6, y + 9, 4, 5);
      fillRectangle(g, x + 13, y + 9, 6, 4);
      fillRectangle(g, x + 19, y + 9, 1, 1);
      drawOutfit(g, 7, x, y, 0);
    }
  }

  public final void drawIconRight(Graphics g, int x, int y, int w, int h, int inc)
  {
    if (getOutfitImage(7, 0) != null)
    {
      g.setColor(computeColor(inc / 1024 * 12345 % 256, (255 - getSine(512 - inc % 1024) * 512 / 1024) * 192 / 256, 255));
      fillRectangle(g, x + 2, y + 9, 1, 1);
      fillRectangle(g, x + 3, y + 9, 6, 4);
      fillRectangle(g, x + 12, y + 9, 4, 5);
      drawOutfit(g, 7, x, y, 1);
    }
  }

  public static final boolean isEnabled()
  {
    return true;
  }

  public static final void updateTimer2()
  {
    if (getState() != Main.cachedTicks)
    {
      Main.byteCount = Sprite.lastTime;
      Main.cachedTicks = getState();
    }
    else
    {
      Main.byteCount = clamp(Main.byteCount, Sprite.lastTime);
    }
    Sprite.lastTime = scale(Main.byteCount, getElapsedTime() / 64);
  }

  public static final void drawGameScreen(boolean selected)
  {
    Sprite sprite = readSpriteSlot();
    updateTimer2();
    Graphics g = screenGraphics;
    beginRegion(PanelLayout.marginRect);
    g.setColor(getFrameAltColor(selected));
    fillRectangle(g, 2, 1, Main.screenWidth - 4, Main.screenHeight - 3);
    drawFrameBorder(g);
    beginRegion(PanelLayout.scrollRect);
    sprite.paint(g);
    endFrame();
    beginRegion(PanelLayout.labelRect);
    if (sprite.hasTop())
    {
      drawTopEdge();
    }
    endFrame();
    beginRegion(PanelLayout.footerRect);
    if (sprite.hasBottom())
    {
      drawBottomEdge();
    }
    endFrame();
    endFrame();
  }

  public final int getMenuCount2()
  {
    return 5;
  }

  public final String getMenuLabel(int ind)
  {
    return getText(63 + ind);
  }

  public static final void appendScoreText(int level)
  {
    Main.textBuffer.append(getText(68 + level));
    if (level == 2)
    {
      appendField(Main.textBuffer, 4, "2");
      appendField(Main.textBuffer, 5, Integer.toString(5));
      appendField(Main.textBuffer, 6, "5");
      appendField(Main.textBuffer, 7, "8");
      appendField(Main.textBuffer, 9, "0");
      return;
    }
    appendField(Main.textBuffer, 4, Integer.toString(4));
    appendField(Main.textBuffer, 5, Integer.toString(5));
    appendField(Main.textBuffer, 6, Integer.toString(6));
    appendField(Main.textBuffer, 7, Integer.toString(7));
    appendField(Main.textBuffer, 9, Integer.toString(9));
  }

  public static final String getScoreText(int level)
  {
    Main.textBuffer.setLength(0);
    appendScoreText(level);
    return (Main.textBuffer.toString());
  }

  public static final String getHeaderText(int index)
  {
    if (index != Main.cachedHeaderIndex)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append("{h}");
      Main.textBuffer.append(getText(63 + index));
      Main.cachedHeader = Main.textBuffer.toString();
      Main.cachedHeaderIndex = index;
    }
    return (Main.cachedHeader);
  }

  public static final String getAppPropertyOr(String key, String fallback)
  {
    String value;
    value = ((MIDlet) instance).getAppProperty(key);
    if (value != null)
    {
      return (value);
    }
    return (fallback);
  }

  public final String getTitleText()
  {
    Main.textBuffer.setLength(0);
    if (TextRenderer.bufferB != null)
    {
      Main.textBuffer.append("Demo ");
    }
    Main.textBuffer.append(getText(57));
    appendField(Main.textBuffer, 0, getAppPropertyOr("MIDlet-Version", "1.0.3"));
    return (Main.textBuffer.toString());
  }

  public final String getFooterText()
  {
    if (Main.keyState != Main.cachedSelection || Main.stageScores[Main.keyState] != Main.cachedScore)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getText(61));
      int len = formatNumber(getText(84), true, Main.stageScores[Main.keyState]);
      appendField(Main.textBuffer, 0, new String(Main.charBuffer, 32 - len, len));
      int totalLen = formatNumber(getText(84), true, Main.stageScores[0] + Main.stageScores[1] + Main.stageScores[2] + Main.stageScores[3]);
      appendField(Main.textBuffer, 1, new String(Main.charBuffer, 32 - totalLen, totalLen));
      Main.cachedScoreText = Main.textBuffer.toString();
      Main.cachedSelection = Main.keyState;
      Main.cachedScore = Main.stageScores[Main.keyState];
    }
    return (Main.cachedScoreText);
  }

  public final String getLevelText()
  {
    return (getScoreText(Main.cursorX));
  }

  public final String getNextLevelText()
  {
    return (getScoreText(1 + Main.screenMode));
  }

  public final String getStatusText()
  {
    return (getStatsText());
  }

  public final String getNextStatusText()
  {
    Main.textBuffer.setLength(0);
    appendScoreText(1 + Main.screenMode);
    return (Main.textBuffer.toString());
  }

  public final String getStatsText()
  {
    Main.textBuffer.setLength(0);
    Main.textBuffer.append(getText(102 + Main.screenMode));
    appendField(Main.textBuffer, 0, Integer.toString(cellCount()));
    return (Main.textBuffer.toString());
  }

  public static final String getStageText()
  {
    if (Main.focusIndex != Main.cachedStage)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getText(11));
      appendField(Main.textBuffer, 0, Integer.toString(Main.focusIndex + 1));
      Main.cachedStageText = Main.textBuffer.toString();
      Main.cachedStage = Main.focusIndex;
    }
    return (Main.cachedStageText);
  }

  public static final String getLevelLabel()
  {
    if (Main.focusIndex != Main.cachedLevel)
    {
      Main.textBuffer.setLength(0);
      Main.textBuffer.append(getText(12));
      appendField(Main.textBuffer, 0, Integer.toString(Main.focusIndex + 1));
      Main.cachedLevelText = Main.textBuffer.toString();
      Main.cachedLevel = Main.focusIndex;
    }
    return (Main.cachedLevelText);
  }

  public final String getResultText()
  {
    Main.textBuffer.setLength(0);
    Main.textBuffer.append(getText(62));
    appendField(Main.textBuffer, 0, Integer.toString(Main.bonusCount * 100 / clamp(1, Main.endStage)));
    appendField(Main.textBuffer, 1, Integer.toString(Main.streak));
    int len = formatNumber(getText(84), true, Main.resultScore);
    appendField(Main.textBuffer, 2, new String(Main.charBuffer, 32 - len, len));
    int starCount = getStars();
    // five star slots: empty ones first, then the earned ones
    for (int k = 0; k < 5; k++)
    {
      Main.charBuffer[k] = k < 5 - starCount ? '\u0001' : '\u0002';
    }
    appendField(Main.textBuffer, 3, new String(Main.charBuffer, 0, 5));
    return (Main.textBuffer.toString());
  }

  public final char getChar(Object data, int i, boolean isString)
  {
    if (isString)
    {
      return ((String) data).charAt(i);
    }
    else
    {
      return ((char[]) data)[i];
    }
  }
}
