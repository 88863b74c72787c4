import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point that also holds the shared state: staged resource loading, outfit drawing,
 * text helpers, and key masks updated from the event thread under keyLock.
 */
public class Main extends MIDlet implements Runnable {
	private static boolean isPaused, isLoading, dirty, isBusy = false;
	private static boolean dirtyFlagA, isMuted, dirtyFlagC;
	
	public static int maxWaitMillis = 60;
	public static GameCanvas canvas;
	public static Main instance;
	public static final Object keyLock = new Object();
	public static Graphics screenGraphics;
	private static String[] textEntries;
	public static int[] loadStats;
	public static final byte[] animationData;
	public static DataInputStream imageStream;
	
	public static int visibilityMask, rangeStart, cursor;
	public static int loadIndex;
	private static boolean hasSound, isImageQueueIdle, loaderDone, alive;
	private static long lastTime;
	private static boolean isTimingStarted;
	private static byte[][] outfitData, imageHeaders, extraData;
	private static Image[] images;
	private static byte[] dataBlock;
	private static int idleTimer;
	private static boolean active2;
	private static int lapsed;
	private static boolean active;
	private static int numberBuffer;
	
	private static long keyPressedBits, keyReleasedBits;
	private static long heldKeyBits, heldKeyBitsNeg;
	private static long pendingPressBits, endTime;
	private static int lastKeyCode;
	private static int phaseC, phaseD;
	private static int lastFrameCounter;

	public static int[][] levelTable;
	public static int[] spriteIds;
	public static int currentLevel;
	public static int keyState;
	private static Image[] fontImages;
	public static int animTick;
	public static int screenId;
	public static int auxValue, auxValue2;
	public static int[] levelSizes;
	public static int lowerValue, upperValue;
	
	public static boolean isSoundEnabled;
	public static boolean optionEnabled;
	private static int auxIndex;
	public static int selectedItem, dragX;
	public static String[] dialogLines;
	public static int dragY, dragStart, dragEnd;
	private static int lastKeyPrev;
	
	private static boolean needsReload;
	
	/**
	 * Returns true only when called again with the same mask, start and position after every load
	 * stage has finished and at least 1000 ms have passed since timing began. A new mask, start or
	 * position restarts the image count and the load stages.
	 */
	private static final boolean refreshCache(int mask, int start, int position, boolean async, boolean gcOnIdle) {
		long currentTimeMillis = System.currentTimeMillis();

		if (!isTimingStarted) {
			lastTime = currentTimeMillis;
			int missing;
			alive = (missing = instance.countVisible(mask)) == 0;
			if (!alive) {
				loadStats[0] = missing;
				loadStats[1] = 0;
			}
			isTimingStarted = true;
		}
		// With unchanged parameters each call moves the loader on. When async is false, loadStep
		// runs exactly once, because it is tested before async.
		if (mask == visibilityMask && start == rangeStart && position == cursor) {
			if (hasSound && isImageQueueIdle && loaderDone && alive) {
				if (currentTimeMillis - lastTime < 1000L) {
					return false;
				}
				isTimingStarted = false;
				return true;
			}
			int maxWait = maxWaitMillis;
			while (loadStep() && async && System.currentTimeMillis() - currentTimeMillis < maxWait) {
			}
			return false;
		}
		visibilityMask = mask;
		rangeStart = start;
		cursor = position;
		if (alive) {
			loadStats[0] = 0;
			loadStats[1] = 0;
		}
		int pending;
		// Releases images no visible outfit uses and counts the ones still to load. The count
		// feeds loadStats[0], and readImage advances loadStats[1] per image.
		isImageQueueIdle = (pending = countLoadedImages()) == 0;
		int pad1 = 0;
		loaderDone = false;
		int pad2 = 0;
		loadStats[0] += pending + 5 + 111;
		if (gcOnIdle) {
			System.gc();
		}
		return false;
	}

	/**
	 * Runs one stage per call, in a fixed order: images, ImageLoader, prepareData/flushBuffers,
	 * then advanceLoad. It returns false only when all are done, so later stages can rely on the
	 * earlier ones.
	 */
	private static boolean loadStep() {
		if (!isImageQueueIdle) {
			isImageQueueIdle = loadImages();
			return true;
		}
		if (!loaderDone) {
			ImageLoader loader;
			(loader = new ImageLoader()).load();
			loaderDone = true;
			return true;
		}
		if (!hasSound) {
			instance.prepareData();
			// A failed flush sets needsReload. Screen 52 then blocks its back key and goes to
			// effect 28 on confirm instead of 2.
			if (!instance.flushBuffers()) {
				needsReload = true;
				reloadScreen();
			}
			hasSound = true;
			return true;
		}
		if (!alive) {
			alive = instance.advanceLoad();
			return true;
		}
		return false;
	}

	public static final void drawSprite(Graphics graphics, int index, int x, int y) {
		drawOutfit(graphics, index, x, y, 0);
	}

	public static final void drawOutfit(Graphics graphics, int index, int x, int y, int anchor) {
		drawFrame(graphics, index, outfitData[index], x, y, anchor);
	}

	/**
	 * The flags byte is a Graphics anchor. RIGHT (8) or HCENTER (1) moves x to the right edge or
	 * middle of the w-wide box, and BOTTOM (32) or VCENTER (2) does the same for y within h.
	 */
	public static final void drawOutfitAnchored(Graphics graphics, int index, int x, int y, int w, int h, int anchor) {
		byte flags;
		if (((flags = outfitData[index][2]) & 8) > 0) {
			x += w;
		}
		else if ((flags & 1) > 0) {
			x += w >> 1;
		}
		if ((flags & 32) > 0) {
			y += h;
		}
		else if ((flags & 2) > 0) {
			y += h >> 1;
		}
		drawFrame(graphics, index, outfitData[index], x, y, anchor);
	}

	public static final boolean hasOutfit(int index) {
		return (outfitData[index]) != null;
	}

	public static final int getOutfitWidth(int index) {
		return outfitData[index][6] & 255;
	}

	public static final int getOutfitHeight(int index) {
		return outfitData[index][7] & 255;
	}

	public static final Image getOutfitImage(int index, int frame) {
		return images[getFrameImageIndex(index, frame)];
	}

	/**
	 * Record layout per outfit: 9 header bytes, a frame count n at byte 9, 4n frame bytes from
	 * byte 10, a big-endian image count, then 2-byte image indices. For n=2 and 3 images the
	 * length is 10+8+2+6 = 26. Any read error ends loading silently, keeping what was read so far.
	 */
	public static final void loadOutfits() {
		try {
			DataInputStream stream;
			(stream = new DataInputStream(instance.getClass().getResourceAsStream("/outfits"))).skipBytes(3);
			idleTimer = stream.readUnsignedShort();
			imageHeaders = new byte[idleTimer][];
			dataBlock = new byte[idleTimer];
			images = new Image[idleTimer];
			for (int i = 0; i < idleTimer; i++) {
				int pad = 0;
				byte[] header = new byte[6];
				readFully(stream, header, 2, 3);
				imageHeaders[i] = header;
			}
			int readUnsignedShort = stream.readUnsignedShort();
			for (int i = 0; i < readUnsignedShort; i++) {
				byte[] head= new byte[9];
				readFully(stream, head, 0, 9);
				byte readByte = stream.readByte();
				byte[] frames= new byte[readByte * 4];
				readFully(stream, frames, 0, readByte * 4);
				int readUnsignedShort1 = stream.readUnsignedShort();
				byte[] offsets= new byte[readUnsignedShort1 * 2];
				readFully(stream, offsets, 0, readUnsignedShort1 * 2);
				byte[] record = new byte[10 + readByte * 4 + 2 + readUnsignedShort1 * 2];
				outfitData[i] = record;
				System.arraycopy(head, 0, record, 0, 9);
				record[9] = readByte;
				System.arraycopy(frames, 0, record, 10, readByte * 4);
				record[10 + readByte * 4] = (byte) (readUnsignedShort1 >> 8);
				record[10 + readByte * 4 + 1] = (byte) readUnsignedShort1;
				System.arraycopy(offsets, 0, record, 10 + readByte * 4 + 2, readUnsignedShort1 * 2);
				int frameCount = getFrameCount(i);
				for (int frame = 0; frame < frameCount; frame++) {
					int imageIndex = getFrameImageIndex(i, frame);
					// Image headers take bytes 0, 1 and 5 from the owning outfit. Bytes 2 to 4
					// come from the stream, and bytes 3 and 4 form the image code.
					imageHeaders[imageIndex][0] = head[0];
					imageHeaders[imageIndex][1] = head[1];
					imageHeaders[imageIndex][5] = head[8];
				}
			}
			extraData = new byte[readUnsignedShort = stream.readUnsignedShort()][];
			for (int i = 0; i < readUnsignedShort; i++) {
				int size;
				byte[] block = new byte[size = stream.readUnsignedShort() * 3];
				readFully(stream, block, 0, size);
				extraData[i] = block;
			}
			stream.close();
			return;
		}
		catch (Exception ex) {
			return;
		}
	}

	/**
	 * Only outfits 0 to 49 are checked. A slot is marked when any visible outfit uses it, so a
	 * shared image is kept once.
	 */
	public static final int countLoadedImages() {
		int count = 0;
		for (int slot = 0; slot < idleTimer; slot++) {
			dataBlock[slot] = 0;
		}
		for (int index = 0; index < 50; index++) {
			if (isOutfitVisible(index)) {
				int frameCount = getFrameCount(index);
				for (int frame = 0; frame < frameCount; frame++) {
					int imageIndex = getFrameImageIndex(index, frame);
					dataBlock[imageIndex] = 1;
				}
			}
		}
		for (int slot = 0; slot < idleTimer; slot++) {
			if (dataBlock[slot] == 0) {
				images[slot] = null;
			}
			else if (images[slot] == null) {
				count++;
			}
		}
		// Restarts the image pass from slot 0 and marks the first group as not yet read, so it can
		// be skipped.
		loadIndex = 0;
		active2 = true;
		return count;
	}

	public static final boolean loadImages() {
		boolean done = false;
		while (loadIndex < idleTimer && !done) {
			done = loadNextImage();
		}
		if (loadIndex == idleTimer) {
			try {
				imageStream.close();
			}
			catch (Exception ex) {
			}
			imageStream = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Consecutive slots with the same code share one stored block: a 16-bit length followed by the
	 * bytes. When the code changes and nothing from the previous group was read (active2 still
	 * true), that group's length prefix and bytes are skipped.
	 */
	private static boolean loadNextImage() {
		boolean loaded = false;
		try {
			if (imageStream == null) {
				imageStream = new DataInputStream(instance.getClass().getResourceAsStream("/images"));
				imageStream.skipBytes(5);
			}
			int code = getImageCode(loadIndex);
			// Slot 0 never triggers a skip, since it starts the first group.
			if (loadIndex != 0 && code != getImageCode(loadIndex - 1)) {
				active = false;
				if (active2) {
					int skip = readImageSkip();
					imageStream.skipBytes(skip);
				}
				active2 = true;
			}
			// True when an earlier slot of the same group already decoded, so its bytes in
			// animationData are decoded again instead of read from the stream.
			boolean shared = isSharedImageLoaded(code, loadIndex);
			if (dataBlock[loadIndex] == 1 && images[loadIndex] == null) {
				active2 = false;
				images[loadIndex] = readImage(shared);
				loaded = true;
			}
		}
		catch (Exception ex) {
		}
		// Advances even after an exception, so one bad image cannot stall the loop.
		loadIndex++;
		return loaded;
	}

	private static boolean isOutfitVisible(int index) {
		return hasOutfit(index) && (((tileAt(6, index, 0) & visibilityMask) != 0) || (rangeStart <= index && index <= cursor));
	}
	
	private static boolean isSharedImageLoaded(int code, int index) {
		return active && index > 0 && code == getImageCode(index - 1) && (images[index - 1] != null || isSharedImageLoaded(code, index - 1));
	}

	private static int getImageCode(int index) {
		byte[] header;
		return ((header = imageHeaders[index])[3] & 255) << 8 | header[4] & 255;
	}

	private static int getFrameCount(int index) {
		byte[] record;
		int offset = 10 + ((record = outfitData[index])[9] & 255) * 4;
		return (record[offset] & 255) << 8 | record[offset + 1] & 255;
	}

	private static int getFrameImageIndex(int index, int frame) {
		byte[] record;
		int offset = 10 + ((record = outfitData[index])[9] & 255) * 4 + 2 + frame * 2;
		return (record[offset] & 255) << 8 | record[offset + 1] & 255;
	}

	private static int readImageSkip() throws Exception {
		return imageStream.readUnsignedShort();
	}

	private static Image readImage(boolean reuse) throws Exception {
		Object placeholder = null;
		Image image = readImageData(reuse);
		loadStats[1]++;
		return image;
	}

	private static final Image readImageData(boolean reuse) throws Exception {
		Object placeholder = null;
		int zero = 0;
		if (!reuse) {
			lapsed = imageStream.readUnsignedShort();
			// A zero length yields a null image and leaves active unchanged.
			if (lapsed == 0) {
				return null;
			}
			readFully(imageStream, animationData, 0, lapsed);
			active = true;
		}
		return imageFromBytes(animationData, lapsed);
	}

	/**
	 * The anchor argument doubles as an animation tick. Frame = anchor / perCycle % frameCount, so
	 * timing 0x83 gives perCycle 30, and with tick 95 and 2 frames it shows frame 3 % 2 = 1.
	 */
	private static final void drawFrame(Graphics graphics, int index, byte[] frame, int x, int y, int anchor) {
		int drawX = x + frame[4];
		int drawY = y + frame[5];
		int width = frame[6] & 255;
		int height = frame[7] & 255;
		byte flags = frame[2];
		int frameCount = frame[9] & 255;
		int layer;
		if ((layer = frame[8] & 255) > 0) {
			drawLayer(layer, graphics, drawX, drawY, width, height, anchor);
			return;
		}
		int perCycle;
		byte timing;
		// the high bit scales the frame duration by ten
		if (((timing = frame[3]) & 128) != 0) {
			perCycle = (timing & 127) * 10;
		}
		else {
			perCycle = timing & 127;
		}
		int imageIdx = anchor;
		byte rotate = 0;
		if (frameCount > 0) {
			int frameOffset = 10 + anchor / perCycle % frameCount * 4;
			rotate = frame[1 + frameOffset];
			drawX += frame[2 + frameOffset];
			drawY += frame[3 + frameOffset];
			imageIdx = frame[0 + frameOffset];
		}
		boolean tile = true;
		Image image = null;
		int pad1 = 0;
		int pad2 = 0;
		// Tiling is considered only for a single-image record whose image is smaller than the box
		// in some dimension. Records with more image indices always draw one image.
		if (frame.length > 10 + frameCount * 4 + 2 + 3) {
			tile = false;
		}
		else {
			int imageWidth = (image = getOutfitImage(index, 0)).getWidth();
			int imageHeight = image.getHeight();
			if (imageWidth <= width && imageHeight <= height) {
				tile = false;
			}
		}
		// drawTiledFrame gets a top-left corner, so the anchor offset is applied here by hand.
		if (tile) {
			if ((flags & 8) > 0) {
				drawX -= width;
			}
			else if ((flags & 1) > 0) {
				drawX -= width / 2;
			}
			if ((flags & 32) > 0) {
				drawY -= height;
			}
			else if ((flags & 2) > 0) {
				drawY -= height / 2;
			}
			drawTiledFrame(graphics, drawX, drawY, width, height, image, imageIdx, rotate);
			return;
		}
		Image frameImage = getOutfitImage(index, imageIdx);
		int rotationCode;
		// The low two bits pick a quarter turn in degrees, and bits 2 and 3 move up to 0x2000 and
		// 0x4000. For example, rotate 1 gives 90 and rotate 4 gives 8192. Zero means a plain
		// drawImage.
		if ((rotationCode = (rotate & 3) * 90 | (rotate & 12) << 11) == 0) {
			graphics.drawImage(frameImage, drawX, drawY, flags);
			return;
		}
		drawImageRegion(graphics, frameImage, drawX, drawY, flags, rotationCode);
	}
	
	private static final int drawText(int font, String text, int x, int y, int anchor) {
		TextRenderer.drawString(screenGraphics, font, text, x, y, anchor);
		return TextRenderer.stringWidth(font, text);
	}
	
	private static final int drawTextAt(int font, Graphics graphics, String text, int x, int y, int anchor) {
		TextRenderer.drawString(graphics, font, text, x, y, anchor);
		return TextRenderer.stringWidth(font, text);
	}
	
	private static final int drawTextObject(int font, Graphics graphics, Object o, int offset, int count, int x, int y, int anchor) {
		if (count <= 0) {
			return 0;
		}
		if (o instanceof String) {
			String s;
			// Text starting with \001 or \002 at offset is drawn by drawTextBlock instead of as
			// plain characters.
			if (((String) o).indexOf("\001", offset) == offset || ((String) o).indexOf("\002", offset) == offset) {
				return instance.drawTextBlock(graphics, o, offset, count, x, y, anchor);
			}
			TextRenderer.drawString(screenGraphics, font, s = ((String) o).substring(offset, offset + count), x, y, anchor);
			return TextRenderer.stringWidth(font, s);
		}
		TextRenderer.drawChars(screenGraphics, font, (char[]) o, offset, count, x, y, anchor);
		return TextRenderer.charsWidth(font, (char[]) o, offset, count);
	}
	
	private static final int getStubValue(int code) {
		return 0;
	}

	private static final int measureText(int font, String text) {
		return TextRenderer.stringWidth(font, text);
	}

	private static final int measureTextObject(int font, Object o, int offset, int count) {
		if (o instanceof String) {
			return TextRenderer.stringWidth(font, ((String) o).substring(offset, offset + count));
		}
		return TextRenderer.charsWidth(font, (char[]) o, offset, count);
	}

	public static final int measureChar(int code) {
		return TextRenderer.fontHeight(code);
	}

	private static final int stubCharWidth(int font, char ch) {
		return 0;
	}

	private static final int getCharWidthOf(int font, char ch) {
		return TextRenderer.charWidth(font, ch);
	}

	/**
	 * Checks UP, DOWN, LEFT, RIGHT in that order and returns a distinct bit for the first one
	 * pressed, or 0.
	 */
	public static final int getPressedSoftKey() {
		if (isKeyPressed(1)) {
			return 1;
		}
		if (isKeyPressed(6)) {
			return 4;
		}
		if (isKeyPressed(2)) {
			return 8;
		}
		if (isKeyPressed(5)) {
			return 2;
		}
		return 0;
	}

	/**
	 * Negative key codes live in their own mask indexed by -code.
	 */
	public static final boolean isKeyHeld(int code) {
		if (code >= 0) {
			if ((heldKeyBits & 1L << code) > 0) {
				return true;
			}
			return false;
		}
		if ((heldKeyBitsNeg & 1L << -code) > 0) {
			return true;
		}
		return false;
	}

	public static final boolean isKeyPressed(int code) {
		if ((keyPressedBits & 1L << code) > 0) {
			return true;
		}
		return false;
	}

	public static final void clearPressedKeys() {
		keyPressedBits = 0;
	}

	public static final void clearHeldKeys() {
		heldKeyBits = 0;
		heldKeyBitsNeg = 0;
	}

	public static final int getPressTime() {
		return phaseC;
	}

	public static final int getReleaseTime() {
		return phaseD;
	}

	public static final void resetKeyTimes() {
		phaseC = phaseD = 0;
	}

	public static final int getDirectionDelta(int dir, int wrap) {
		int frameTime = getFrameTime();
		int pressTime = getPressTime();
		int releaseTime = getReleaseTime();
		if (dir != pressTime || pressTime >= releaseTime && frameTime - pressTime >= wrap) {
			return pressTime;
		}
		return -pressTime;
	}

	/**
	 * Applies releases that came in the same tick as their press. This keeps a quick tap visible
	 * for at least one tick.
	 */
	public static final void clearKeyMasks() {
		keyPressedBits &= ~keyReleasedBits;
		keyReleasedBits = 0;
		heldKeyBits &= ~pendingPressBits;
		pendingPressBits = 0;
		heldKeyBitsNeg &= ~endTime;
		endTime = 0;
	}

	public static final void keyPressed(int key) {
		synchronized (keyLock) {
			// Outside screen 13, digit keys 2, 8 and 5 act as up, down and fire.
			if (screenId != 13) {
				switch (key) {
				case 50:
					key = -1;
					break;
				case 56:
					key = -2;
					break;
				case 53:
					key = -5;
					break;
				}
			}
			// Recorded even for key 0, so keyReleased can tell whether a tick has passed since
			// this press.
			lastFrameCounter = animTick;
			if (key == 0) {
				return;
			}
			lastKeyCode = key;
			phaseC = getFrameTime();
			if (key >= 0 && key <= 63) {
				heldKeyBits |= 1L << key;
				pendingPressBits &= ~(1L << key);
			}
			else if (key < 0 && key >= -63) {
				heldKeyBitsNeg |= 1L << -key;
				endTime &= ~(1L << -key);
			}
		}
	}

	private static final void handleKey(int key) {
		switch (screenId) {
		case 2:
			if (getCurrentValue() == 2 && (key == -6 || key == -5 || key == 53)) {
				reloadScreen();
				changeScreen(52, false);
				return;
			}
			break;
		case 31:
		case 32:
			if (TextRenderer.bufferB != null && (keyState == 1 || keyState == 2 || (screenId == 32 && lastKeyPrev != 0)) && (key == -6 || key == -5 || key == 53)) {
				dialogLines = writeInt(TextRenderer.bufferB, Layout.scrollWidth, 0);
				changeScreen(58, false);
				return;
			}
			break;
		case 51:
			if (key == -1 || key == 50) {
				--dragStart;
				if (dragStart < 0) {
					dragStart = 0;
				}
			}
			else if (key == -2 || key == 56) {
				++dragStart;
				// Clamps scrolling to the range 0 to dragEnd - dragY.
				if (dragStart > dragEnd - dragY) {
					dragStart = dragEnd - dragY;
				}
			}
			break;
		case 52:
			// Selection wraps at both ends of the dragX items. Screens 52 and 58 never reach the
			// generic handling below.
			if (key == -1 || key == 50) {
				--selectedItem;
				if (selectedItem < 0) {
					selectedItem = dragX - 1;
					return;
				}
			}
			else if (key == -2 || key == 56) {
				++selectedItem;
				if (selectedItem >= dragX) {
					selectedItem = 0;
					return;
				}
			}
			else if (key == -7 && !needsReload) {
				TextRenderer.imagesB = null;
				runEffect(2);
				return;
			}
			else if (key == -5 || key == -6 || key == 53) {
				TextRenderer.packB = selectedItem;
				instance.flushBuffers();
				TextRenderer.imagesB = null;
				if (needsReload) {
					needsReload = false;
					runEffect(28);
					return;
				}
				runEffect(2);
				return;
			}
			return;
		case 58:
			if (key == -7) {
				changeScreen(31, false);
				dialogLines = null;
				return;
			}
			if (key == -1 || key == 50) {
				--dragStart;
				if (dragStart < 0) {
					dragStart = 0;
					return;
				}
			}
			else if (key == -2 || key == 56) {
				++dragStart;
				if (dragStart > dragEnd - dragY) {
					dragStart = dragEnd - dragY;
				}
			}
			return;
		}
		// Screens 2, 31, 32 and 51 fall through to here when not handled above.
		if (instance.handleKeyCode(key)) {
			return;
		}
		int code;
		if ((code = getGameAction2(key)) != 0) {
			keyPressedBits |= 1L << code;
			keyReleasedBits &= ~(1L << code);
		}
		handleNumberKey(key);
		if (hasPendingAction()) {
			return;
		}
		if (updateSelection(key)) {
			return;
		}
		if (code != 0 && handleKey2(code)) {
			return;
		}
		performAction(34);
	}

	public static final void keyReleased(int key) {
		synchronized (keyLock) {
			if (screenId != 13) {
				switch (key) {
				case 50:
					key = -1;
					break;
				case 56:
					key = -2;
					break;
				case 53:
					key = -6;
					break;
				}
			}
			if (key == 0) {
				return;
			}
			phaseD = getFrameTime();
			// A release in the same tick as its press is deferred to clearKeyMasks rather than
			// clearing the bit now.
			if (animTick > lastFrameCounter) {
				if (key >= 0 && key <= 63) {
					heldKeyBits &= ~(1L << key);
				}
				else if (key < 0 && key >= -63) {
					heldKeyBitsNeg &= ~(1L << -key);
				}
			}
			else if (key >= 0 && key <= 63) {
				pendingPressBits |= 1L << key;
			}
			else if (key < 0 && key >= -63) {
				endTime |= 1L << -key;
			}
			int code;
			if ((code = getGameAction2(key)) != 0) {
				if (animTick > lastFrameCounter) {
					keyPressedBits &= ~(1L << code);
				}
				else {
					keyReleasedBits |= 1L << code;
				}
			}
		}
	}

	/**
	 * count-1 is the last valid index. With index 0, count 5 and delta -1 the result is 4 with
	 * wrap and 0 without. Pressed keys are cleared so one press moves once, and delta 0 changes
	 * nothing.
	 */
	public static final int wrapIndex(int index, int count, boolean wrap, int delta) {
		if (delta != 0) {
			index += delta;
			--count;
			if (index < 0) {
				index = wrap ? count : 0;
			}
			if (index > count) {
				index = wrap ? 0 : count;
			}
			clearPressedKeys();
		}
		return index;
	}

	public static final int moveIndex(int index, int count, boolean wrap) {
		return wrapIndex(index, count, wrap, directionOf(getPressedSoftKey()));
	}

	/**
	 * Key 0 and fire both map to 8, and soft keys -6 and -7 never become game actions. Digits 7,
	 * 9, 1 and 3 map to 9 through 12, and anything else goes to Canvas.getGameAction.
	 */
	public static final int getGameAction2(int j) {
		if (j == 0) {
			return 8;
		}
		if(j == -6 || j == -7) {
			return 0;
		}
		if(j == 55) {
			return 9;
		}
		if(j == 57) {
			return 10;
		}
		if(j == 49) {
			return 11;
		}
		if(j == 51) {
			return 12;
		}
		if(j == -5) {
			return 8;
		}
		if(j == -1) {
			return 1;
		}
		if(j == -2) {
			return 6;
		}
		if(j == -3) {
			return 2;
		}
		if(j == -4) {
			return 5;
		}
		return ((Canvas)canvas).getGameAction(j);
	}
	
	/**
	 * '*' starts a number and '#' delivers it, then sets the buffer to -1. Each digit is shifted
	 * in as a 4-bit nibble, so *12# delivers 0x12 = 18.
	 */
	private static final void handleNumberKey(int key) {
		if (key == 42) {
			numberBuffer = 0;
			return;
		}
		if (key == 35) {
			instance.onKey(numberBuffer);
			numberBuffer = -1;
			return;
		}
		if (key >= 48 && key <= 57) {
			numberBuffer <<= 4;
			numberBuffer |= key - 48;
		}
	}

	public static final void saveGameData() {
		loadRecord("hismgamedata");
	}
}
