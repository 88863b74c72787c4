/**
 * Screen layout regions, recomputed from the current screen size.
 *
 * Each region is stored as x, y, width and height. Some regions are also
 * packed into a long as x << 48 | y << 32 | width << 16 | height.
 */
public final class PanelLayout {
    /** The whole screen area. */
    public static int frameX, frameY, frameWidth, frameHeight;

    /** Header strip at the top of the frame. */
    public static int headerX, headerY, headerWidth, headerHeight;
    /**
     * Packed copy of the header fields, built in init; on the 240 x 320 screen used in the
     * examples below it is 240 << 16 | 54 = 15728694, since x and y are zero.
     */
    public static long headerRect;

    /** Horizontal bar placed part way down the frame. */
    public static int bannerX, bannerY, bannerWidth, bannerHeight;
    /**
     * bannerRect and bannerInnerRect pack the banner and its inset text area.
     */
    public static long bannerRect;
    public static int bannerInnerX, bannerInnerY, bannerInnerWidth, bannerInnerHeight;
    public static long bannerInnerRect;

    /** Body below the header. */
    public static int bodyX, bodyY, bodyWidth, bodyHeight;
    public static long bodyRect;

    /**
     * The panel and its marker are kept only as separate ints; only the title and subtitle also
     * get packed forms.
     */
    public static int panelX, panelY, panelWidth, panelHeight;
    public static int markerX, markerY, markerWidth, markerHeight;
    public static int titleX, titleY, titleWidth, titleHeight;
    public static long titleRect;
    public static int subtitleX, subtitleY, subtitleWidth, subtitleHeight;
    public static long subtitleRect;

    /** Content inset inside the body. */
    public static int contentX, contentY, contentWidth, contentHeight;
    public static long contentRect;
    public static int contentHeaderX, contentHeaderY, contentHeaderWidth, contentHeaderHeight;
    public static long contentHeaderRect;

    /**
     * The split is the strip between header and footer, used only to place the two notches.
     */
    public static int splitX, splitY, splitWidth, splitHeight;
    public static int topNotchX, topNotchY, topNotchWidth, topNotchHeight;
    public static long topNotchRect;
    public static int bottomNotchX, bottomNotchY, bottomNotchWidth, bottomNotchHeight;
    public static long bottomNotchRect;

    /** Footer strip at the bottom of the frame. */
    public static int footerX, footerY, footerWidth, footerHeight;
    public static long footerRect;
    public static int footerInnerX, footerInnerY, footerInnerWidth, footerInnerHeight;
    public static long footerInnerRect;
    public static int hintX, hintY, hintWidth, hintHeight;

    /** Tab bar at the top of the frame. */
    public static int tabBarX, tabBarY, tabBarWidth, tabBarHeight;
    public static long tabBarRect;
    public static int tabX, tabY, tabWidth, tabHeight;
    public static long tabRect;

    /**
     * Page regions are kept only as separate ints, with no packed form.
     */
    public static int pageX, pageY, pageWidth, pageHeight;
    public static int upperRuleX, upperRuleY, upperRuleWidth, upperRuleHeight;
    public static int middleRuleX, middleRuleY, middleRuleWidth, middleRuleHeight;
    public static int lowerRuleX, lowerRuleY, lowerRuleWidth, lowerRuleHeight;
    public static int listX, listY, listWidth, listHeight;
    public static int captionX, captionY, captionWidth, captionHeight;
    public static int itemsX, itemsY, itemsWidth, itemsHeight;
    public static int iconX, iconY, iconWidth, iconHeight;
    public static int labelX, labelY, labelWidth, labelHeight;
    public static int buttonX, buttonY, buttonWidth, buttonHeight;
    public static int badgeX, badgeY, badgeWidth, badgeHeight;

    public static int overlayX, overlayY, overlayWidth, overlayHeight;
    public static long overlayRect;
    public static int indicatorX, indicatorY, indicatorWidth, indicatorHeight;
    public static long indicatorRect;

    public static int sheetX, sheetY, sheetWidth, sheetHeight;
    public static int sheetInnerX, sheetInnerY, sheetInnerWidth, sheetInnerHeight;

    /** The names Main reads, each equal to one of the regions above (set at the end of init). */
    public static long marginRect, scrollRect, listRowRect, lowerArrowRect, panelArea;
    /**
     * These copies are zero until init first runs and keep their values until it runs again.
     */
    public static int scrollWidth, scrollHeight, textWidth;
    public static long headerBoxRect, headerTextRect;
    public static long footerBarRect, softKeyRect;
    public static int footerBarHeight, softKeyX, softKeyY;
    public static long messageRect, messageTextRect;
    public static long languageListRect, arrowRect;
    public static int arrowY;

    /**
     * Compute all regions from the current screen size.
     */
    public static final void init() {
        // Every region derives from these two values, read once per call, so init must run again
        // after the screen size changes. Examples assume a 240 x 320 screen.
        int screenWidth = Layout.width;
        int screenHeight = Layout.height;

        /* Frame: full screen */
        frameX = 0;
        // Math.max(0, ...) here and below clamps each derived width or height at zero, so a screen
        // smaller than the insets yields empty regions instead of negative sizes.
        frameWidth = Math.max(0, screenWidth - 0 - 0);
        frameY = 0;
        frameHeight = Math.max(0, screenHeight - 0 - 0);

        /* Header */
        headerX = frameX + 0;
        headerWidth = Math.max(0, frameWidth - 0 - 0);
        headerY = frameY + 0;
        headerHeight = 54;
        headerRect = (long) headerX << 48 | (long) headerY << 32 | headerWidth << 16 | headerHeight;

        /* Banner: vertical position scaled by 52/102 of the free height */
        bannerX = frameX + 6;
        bannerWidth = Math.max(0, frameWidth - 6 - 6);
        // Multiplying before dividing keeps precision and puts the banner slightly below the
        // middle of the height left after its 26 px: (320 - 26) * 52 / 102 = 15288 / 102 = 149.
        bannerY = frameY + (frameHeight - 26) * 52 / 102;
        bannerHeight = 26;
        bannerRect = (long) bannerX << 48 | (long) bannerY << 32 | bannerWidth << 16 | bannerHeight;
        bannerInnerX = bannerX + 10;
        // Inset 10 on the left, 9 on the right and 5 top and bottom: banner 6, 149, 228, 26 gives
        // inner 16, 154, 209, 16.
        bannerInnerWidth = Math.max(0, bannerWidth - 10 - 9);
        bannerInnerY = bannerY + 5;
        bannerInnerHeight = Math.max(0, bannerHeight - 5 - 5);
        bannerInnerRect = (long) bannerInnerX << 48 | (long) bannerInnerY << 32 | bannerInnerWidth << 16 | bannerInnerHeight;

        /* Body */
        bodyX = frameX + 1;
        bodyWidth = Math.max(0, frameWidth - 2);
        // The body starts right under the 54 px header and stops 11 px above the frame bottom, one
        // pixel above the 10 px footer: 1, 54, 238, 255.
        bodyY = frameY + 54;
        bodyHeight = Math.max(0, frameHeight - 54 - 11);
        bodyRect = (long) bodyX << 48 | (long) bodyY << 32 | bodyWidth << 16 | bodyHeight;

        /* Panel with marker, title and subtitle */
        panelX = frameX + 1;
        panelWidth = Math.max(0, frameWidth - 2);
        // The panel starts at 35, the tab bar's height, so it begins just under the tab bar;
        // height 320 - 45 = 275.
        panelY = frameY + 35;
        panelHeight = Math.max(0, frameHeight - 45);
        // The marker's left edge, not its center, sits at the panel midpoint: 1 + 238 / 2 = 120.
        markerX = panelX + panelWidth / 2;
        markerWidth = 5;
        markerY = panelY + 5;
        markerHeight = 3;
        titleX = panelX + 5;
        titleWidth = Math.max(0, panelWidth - 10);
        // Both title and subtitle are inset 5 px on each side, with the subtitle placed above the
        // title: title 6, 80, 228, 40 and subtitle 6, 59, 228, 25.
        titleY = panelY + 45;
        titleHeight = 40;
        titleRect = (long) titleX << 48 | (long) titleY << 32 | titleWidth << 16 | titleHeight;
        subtitleX = panelX + 5;
        subtitleWidth = Math.max(0, panelWidth - 10);
        subtitleY = panelY + 24;
        subtitleHeight = 25;
        subtitleRect = (long) subtitleX << 48 | (long) subtitleY << 32 | subtitleWidth << 16 | subtitleHeight;

        /* Content inside the body */
        contentX = bodyX + 6;
        // Content insets the body by 6 on each side, 5 at the top and 10 at the bottom: 7, 59,
        // 226, 240.
        contentWidth = Math.max(0, bodyWidth - 12);
        contentY = bodyY + 5;
        contentHeight = Math.max(0, bodyHeight - 15);
        contentRect = (long) contentX << 48 | (long) contentY << 32 | contentWidth << 16 | contentHeight;
        contentHeaderX = contentX + 0;
        contentHeaderWidth = Math.max(0, contentWidth - 0 - 0);
        contentHeaderY = contentY + 0;
        // A 13 px row across the top of the content, sharing its x, y and width.
        contentHeaderHeight = 13;
        contentHeaderRect = (long) contentHeaderX << 48 | (long) contentHeaderY << 32 | contentHeaderWidth << 16 | contentHeaderHeight;

        /* Notches: horizontal position scaled by 62/123 of the free width */
        splitX = frameX + 0;
        splitWidth = Math.max(0, frameWidth - 0 - 0);
        // The split runs from under the header to the footer top: y 54, height 320 - 64 = 256,
        // ending at 310.
        splitY = frameY + 54;
        splitHeight = Math.max(0, frameHeight - 54 - 10);
        // Nearly centers the 5 px notch on the width left after it: (240 - 5) * 62 / 123 = 14570 /
        // 123 = 118, so it spans 118 to 123; the bottom notch repeats the formula so both line up.
        topNotchX = splitX + (splitWidth - 5) * 62 / 123;
        topNotchWidth = 5;
        topNotchY = splitY + 6;
        topNotchHeight = 3;
        topNotchRect = (long) topNotchX << 48 | (long) topNotchY << 32 | topNotchWidth << 16 | topNotchHeight;
        bottomNotchX = splitX + (splitWidth - 5) * 62 / 123;
        bottomNotchWidth = 5;
        // The bottom notch ends 7 px above the split bottom: 54 + 256 - 7 - 3 = 300.
        bottomNotchY = splitY + splitHeight - 7 - 3;
        bottomNotchHeight = 3;
        bottomNotchRect = (long) bottomNotchX << 48 | (long) bottomNotchY << 32 | bottomNotchWidth << 16 | bottomNotchHeight;

        /* Footer */
        footerX = frameX + 0;
        footerWidth = Math.max(0, frameWidth - 0 - 0);
        // The footer takes the last 10 px of the frame: y 310.
        footerY = frameY + frameHeight - 0 - 10;
        footerHeight = 10;
        footerRect = (long) footerX << 48 | (long) footerY << 32 | footerWidth << 16 | footerHeight;
        footerInnerX = footerX + 6;
        footerInnerWidth = Math.max(0, footerWidth - 6 - 6);
        // The inner footer reaches 2 px above the footer top while keeping its bottom edge: 6,
        // 308, 228, 12.
        footerInnerY = footerY - 2;
        footerInnerHeight = Math.max(0, footerHeight + 2);
        footerInnerRect = (long) footerInnerX << 48 | (long) footerInnerY << 32 | footerInnerWidth << 16 | footerInnerHeight;
        hintX = footerInnerX + 0;
        // The hint leaves 58 px free at the right end of the inner footer: width 228 - 58 = 170,
        // with the same y and height.
        hintWidth = Math.max(0, footerInnerWidth - 0 - 58);
        hintY = footerInnerY + 0;
        hintHeight = Math.max(0, footerInnerHeight - 0 - 0);

        /* Tab bar */
        tabBarX = frameX + 1;
        tabBarWidth = Math.max(0, frameWidth - 2);
        tabBarY = frameY;
        tabBarHeight = 35;
        tabBarRect = (long) tabBarX << 48 | (long) tabBarY << 32 | tabBarWidth << 16 | tabBarHeight;
        tabX = tabBarX + 6;
        tabWidth = Math.max(0, tabBarWidth - 12);
        // The tab sits 4 px below the bar top with height 35 - 12 = 23, leaving 8 px beneath it; x
        // 7, width 226.
        tabY = tabBarY + 4;
        tabHeight = Math.max(0, tabBarHeight - 6 - 6);
        tabRect = (long) tabX << 48 | (long) tabY << 32 | tabWidth << 16 | tabHeight;

        /* Page and its children */
        pageX = frameX + 0;
        pageWidth = Math.max(0, frameWidth - 0 - 0);
        pageY = frameY + 2;
        // The page starts at y 2 and its bottom, 2 + 308 = 310, meets the footer top.
        pageHeight = Math.max(0, frameHeight - 7 - 5);
        upperRuleX = pageX + 17;
        upperRuleWidth = Math.max(0, pageWidth - 17 - 14);
        // The upper rule is fixed 72 px below the page top, while the middle and lower rules are
        // measured from the page bottom so they follow the screen height: 74, 275 and 306.
        upperRuleY = pageY + 72;
        upperRuleHeight = 4;
        middleRuleX = pageX + 17;
        middleRuleWidth = Math.max(0, pageWidth - 17 - 14);
        middleRuleY = pageY + pageHeight - 35;
        middleRuleHeight = 6;
        lowerRuleX = pageX + 17;
        lowerRuleWidth = Math.max(0, pageWidth - 17 - 14);
        lowerRuleY = pageY + pageHeight - 4;
        lowerRuleHeight = 4;
        listX = pageX + 18;
        listWidth = Math.max(0, pageWidth - 30);
        // The list starts one pixel past the 4 px upper rule and fills down to the lower rule's
        // top: y 79, height 306 - 79 = 227, clamped to zero if the rules cross on a short screen.
        listY = upperRuleY + 5;
        listHeight = Math.max(0, lowerRuleY - listY);
        // The caption borrows the lower rule's x and the upper rule's width, which agree because
        // all three rules use the same 17 and 14 insets; starting 27 px above the upper rule and
        // 30 px tall, it overlaps that rule by 3 px: y 47.
        captionX = lowerRuleX;
        captionWidth = upperRuleWidth;
        captionY = upperRuleY - 27;
        captionHeight = 30;
        itemsX = pageX + 19;
        itemsWidth = Math.max(0, pageWidth - 19 - 14);
        itemsY = pageY + 12;
        itemsHeight = Math.max(0, pageHeight - 12 - 29);
        // The icon shares the rules' left edge, 17, and starts one pixel below the page top.
        iconX = lowerRuleX;
        iconWidth = 45;
        iconY = pageY + 1;
        iconHeight = 50;
        labelX = pageX + 13;
        labelWidth = Math.max(0, pageWidth - 13 - 10);
        labelY = pageY;
        labelHeight = 11;
        buttonX = pageX + 17;
        buttonWidth = Math.max(0, pageWidth - 29);
        // The button's bottom, 271 + 40 = 311, lies one pixel past the page bottom.
        buttonY = pageY + pageHeight - 39;
        buttonHeight = 40;
        badgeX = pageX + 19;
        badgeWidth = 9;
        // The badge starts one pixel above the page top, at y 1.
        badgeY = pageY - 1;
        badgeHeight = 22;

        /* Overlay above the footer hint area */
        overlayX = frameX + 1;
        overlayWidth = Math.max(0, frameWidth - 2);
        // overlayY is absolute rather than frame-relative, and the height subtracts hintHeight, so
        // the hint must already be computed: 320 - 12 - 4 = 304.
        overlayY = 2;
        overlayHeight = Math.max(0, screenHeight - hintHeight - 4);
        overlayRect = (long) overlayX << 48 | (long) overlayY << 32 | overlayWidth << 16 | overlayHeight;

        /* Indicator centered horizontally on the screen */
        indicatorX = (Layout.width >> 1) - 4;
        // The 4 subtracted from half the screen width is half of this width, which centers the
        // indicator: 120 - 4 = 116.
        indicatorWidth = 8;
        // The indicator sits 15 px below the overlay top: y 17.
        indicatorY = overlayY + 15;
        indicatorHeight = 5;
        indicatorRect = (long) indicatorX << 48 | (long) indicatorY << 32 | indicatorWidth << 16 | indicatorHeight;

        /* Sheet */
        sheetX = frameX + 1;
        sheetWidth = Math.max(0, frameWidth - 2);
        // The sheet bottom, 44 + 320 - 55 = 309, matches the body bottom; the inner area insets 4
        // on each side, 5 on top and 10 below.
        sheetY = frameY + 44;
        sheetHeight = Math.max(0, frameHeight - 55);
        sheetInnerX = sheetX + 4;
        sheetInnerWidth = Math.max(0, sheetWidth - 8);
        sheetInnerY = sheetY + 5;
        sheetInnerHeight = Math.max(0, sheetHeight - 15);

        /* Names Main reads */
        headerBoxRect = tabBarRect;
        // Several names share a source: marginRect and panelArea both hold the body, scrollWidth
        // and textWidth both hold the content width, listRowRect is the 13 px content header row
        // and lowerArrowRect the bottom notch.
        headerTextRect = tabRect;
        marginRect = bodyRect;
        panelArea = bodyRect;
        scrollRect = contentRect;
        scrollWidth = contentWidth;
        scrollHeight = contentHeight;
        textWidth = contentWidth;
        listRowRect = contentHeaderRect;
        lowerArrowRect = bottomNotchRect;
        footerBarRect = footerRect;
        softKeyRect = footerInnerRect;
        footerBarHeight = footerHeight;
        softKeyX = footerInnerX;
        softKeyY = footerInnerY;
        messageRect = bannerRect;
        messageTextRect = bannerInnerRect;
        languageListRect = overlayRect;
        arrowRect = indicatorRect;
        arrowY = indicatorY;
        // Main reads these four names with another meaning. They are reassigned last, after
        // everything above has copied the old values, and nothing else here reads them.
        // footerRect: the top notch (rows hidden above). labelY: bottom limit of the language rows.
        // titleRect: the title above the text, contentRect: the text under it.
        footerRect = topNotchRect;
        // On the example screen labelY becomes 300, while labelX, labelWidth and labelHeight still
        // describe the page label.
        labelY = bottomNotchY;
        // contentRect must take titleRect before the next line replaces titleRect with the
        // subtitle; swapped, both would hold the subtitle.
        contentRect = titleRect;
        titleRect = subtitleRect;
    }
}
