/*
 * Draws the game's heads-up panels, a five-cell star bar, modal dialogs, a staged result screen
 * and small counter badges, all from static state shared across calls. layoutDialog computes the
 * star bar and the top panel (icon, money bar, icon, points bar) in two passes, and drawDialog,
 * drawStars and the counter setters then use those positions and the mappers it creates. Each show
 * method calls releaseSprites, fills the title, rows or wrapped text, and calls prepareDialog to
 * size the box; drawDialogContent then draws it using the same spacing, while updateProgress
 * refreshes its timer. loadSizes must run before any dialog is shown, because it allocates the row
 * arrays. The horizontal and full nine-slice routines at the end draw every bar, frame and badge.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Панели интерфейса, экран результата, диалоги и отрисовка nine-slice.
 */
public final class GameOverlay
{

    private static Sprite selectionMarker;
    private static Sprite idleMarker;
    /**
     * Size of one cell, taken in layoutDialog from the same icon sprite that the top panel uses;
     * the star bar, the markers and the top panel icons all step or centre by these values.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static Sprite headerBackground;
    private static Sprite headerIcon;
    private static Sprite headerDecor;
    private static Sprite subtitleBackground;
    private static Sprite subtitleIcon;
    private static Sprite okButtonSprite;
    private static Sprite cancelButtonSprite;
    private static Sprite footerBackground;
    private static Sprite footerIcon;
    /**
     * Width of each of the two horizontal bars in the top panel. layoutDialog sets it so that both
     * bars, the two icons and the margins together fill the screen width.
     */
    private static int gapWidth;
    private static int panelTop;
    private static int panelLeft;
    private static int headerCenterX;
    private static int headerCenterY;
    private static int leftSlotX;
    private static int leftSlotY;
    private static int rightSlotX;
    private static int rightCenterX;
    private static int rightCenterY;
    private static int footerX;
    private static int footerY;
    /**
     * Points gained since the current level's base and the span of that level; drawDialog uses
     * them as the numerator and denominator of the footer bar's fill.
     */
    private static int levelProgress;
    private static int levelProgressMax;
    /**
     * visible gates drawDialog. ready, layoutDone and layoutDoneSecond track the two layout passes
     * and are cleared together by resetReady.
     */
    private static boolean visible;
    private static boolean ready;
    private static boolean layoutDone;
    private static boolean layoutDoneSecond;
    private static Sprite star1;
    private static Sprite star2;
    private static Sprite star3;
    private static Sprite star4;
    private static Sprite starEmpty;
    private static Sprite ratingBar;
    /**
     * barX and barY are the top-left of the first star cell; starSpacing is both the gap between
     * cells and the margin before the first one; ratingX and ratingY place the rating sprite above
     * the fifth cell.
     */
    private static int barX;
    private static int barY;
    private static int starSpacing;
    private static int ratingX;
    private static int ratingY;
    private static boolean starsShown;
    private static boolean progressShown;
    /**
     * Each second layout pass creates these three mappers again, so values shown earlier are lost
     * until refreshHud or showMoney, showPoints and showLevel run once more.
     */
    private static CoordinateMapper levelCounter;
    private static CoordinateMapper pointsCounter;
    private static CoordinateMapper moneyCounter;
    /**
     * updateCount counts loading calls to computeSize and sizeSum holds the stage total stored by
     * refreshSize; the getters expose both so callers can track loading progress.
     */
    private static int updateCount;
    private static int sizeSum;
    /**
     * Result screen items, loaded one per computeSize call; a null field means that stage has not
     * run yet.
     */
    private static Sprite titleLabel;
    private static Sprite messageLabel;
    private static Sprite scoreLabel;
    private static int contentHeight;
    private static int currentScore;
    private static String captionText;
    private static FrameRect titleFrameInfo;
    private static boolean contentReady;
    private static TextRenderer textFont;
    private static int maxIconWidth;
    private static int maxIconHeight;
    private static int rowHeight;
    private static TextRenderer smallFont;
    /**
     * Set by the show methods: 1 timed choice, 2 countdown, 3 message, 4 text, 5 progress, 6
     * labelled, 7 option, 8 default. prepareDialog, updateProgress and drawDialogContent branch on
     * it.
     */
    private static int dialogType;
    /**
     * dialogWidth is always dialogMaxWidth(); dialogHeight is summed by prepareDialog and has to
     * agree with how far drawDialogContent advances, or content spills out of the frame.
     */
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean showScoreBar;
    private static boolean showButtons;
    /**
     * Bar sprites loaded by loadSizes. progressValue over progressMax is the fill fraction, and
     * progressSeconds is the whole seconds remaining that is printed on the bar.
     */
    private static Sprite progressBg;
    private static Sprite progressFill;
    private static int progressValue;
    private static int progressMax;
    private static int progressSeconds;
    private static int buttonCount;
    private static String dialogTitle;
    /**
     * Row arrays of length 6, allocated by loadSizes and indexed by row. For text dialogs
     * buttonLabels holds the wrapped lines instead, and loops stop at its first null entry.
     */
    private static Sprite[] slotBadges;
    private static Sprite[] slotIcons;
    private static String[] buttonLabels;
    private static String[] buttonHints;
    private static CoordinateMapper[] slotWidgets;
    /**
     * Optional badge and number drawn under the text of dialog types 5 to 8.
     */
    private static Sprite dialogBadge;
    private static CoordinateMapper dialogWidget;
    private static boolean widgetPlaced;
    /**
     * gameState is polled by updateProgress. timeUp is a one-shot flag raised when the remaining
     * seconds reach zero or by requestRefresh, and consumeRefresh clears it.
     */
    private static Event gameState;
    private static boolean timeUp;
    /**
     * handleKey sets these flags to true; nothing in this class sets them back to false.
     */
    public static boolean exitRequested = false;
    public static boolean confirmRequested = false;
    public static boolean menuRequested = false;

    private static String leftLabel;
    private static String rightLabel;
    private static Sprite buttonFrame;
    /**
     * Starts true and is cleared by initLabels once labelButtonWidth and labelButtonHeight hold
     * measured values.
     */
    private static boolean needsLayout = true;
    private static int labelButtonWidth;
    private static int labelButtonHeight;
    private static Sprite wideButtonFrame;
    private static String centerLabel;
    private static int centerLabelWidth;
    /**
     * slotsVisibleLeft shows the badge pair (leftBadge and rightBadge sprites) and
     * slotsVisibleRight shows the counter-label pair (leftCounter and rightCounter sprites); each
     * pair has its own value and max.
     */
    private static boolean slotsVisibleLeft;
    private static boolean slotsVisibleRight;
    private static boolean counterVisible;
    private static boolean counterAnimating;
    private static boolean counterFlag;
    private static int leftCounterX;
    private static int leftCounterY;
    private static int rightCounterX;
    private static int rightCounterY;
    private static int iconHeight;
    private static int leftBadgeX;
    private static int leftBadgeY;
    private static int rightBadgeX;
    private static int rightBadgeY;
    private static int leftValue;
    private static int leftMax;
    private static int rightValue;
    private static int rightMax;
    /**
     * Flash timers loaded with flashFrames by the increment and decrement methods and counted down
     * by tickFlashTimers; while one is positive, drawCounters shows its element even when the
     * value rule would hide it.
     */
    private static int leftAnimTimer;
    private static int rightAnimTimer;
    private static int leftFlashTimer;
    private static int rightFlashTimer;
    private static int flashFrames;
    private static Sprite leftCounterSprite;
    private static Sprite rightCounterSprite;
    private static Sprite leftBadgeSprite;
    private static Sprite rightBadgeSprite;
    private static Sprite leftCounterLabel;
    private static Sprite rightCounterLabel;
    private static Sprite leftBadgeIcon;
    private static Sprite rightBadgeIcon;
    /**
     * Parallel arrays indexed by slot, each sized 10 by initSliceArrays, filled by storeSliceData
     * and read back by drawSlicedSprite.
     */
    private static int[] frameIndexes;
    private static short[] sliceCollisionX;
    private static short[] sliceCollisionY;
    private static short[] sliceCollisionW;
    private static short[] sliceCollisionH;
    private static short[] sliceFrameX;
    private static short[] sliceFrameY;
    private static short[] sliceFrameW;
    private static short[] sliceFrameH;
    private static short[] sliceLeftInset;
    private static short[] sliceRightInset;
    private static short[] sliceTopInset;
    private static short[] sliceBottomInset;
    private static short[] sliceLeftPad;
    private static short[] sliceRightPad;
    private static short[] sliceTopPad;
    private static short[] sliceBottomPad;

    public static int minDimension()
    {
        return Math.min(Screen.getWidth(), Screen.getHeight());
    }

    /**
     * Nine tenths of the screen width less 4, so a 240-pixel screen gives 216 - 4 = 212. Text is
     * wrapped to this less 12, the same 6-pixel inset on each side that the timer bar uses.
     */
    private static int dialogMaxWidth()
    {
        int maxWidth = Screen.getWidth() * 9 / 10;
        maxWidth -= 4;
        return maxWidth;
    }

    public static int getCellHeight()
    {
        return cellHeight;
    }

    public static int getPanelTop()
    {
        return panelTop;
    }

    public static int getRightSlotX()
    {
        return rightSlotX;
    }

    public static int getFooterX()
    {
        return footerX;
    }

    public static int getGapWidth()
    {
        return gapWidth;
    }

    /**
     * Forwards the value to the timer sprite only while the camera is over the map, which is the
     * only case in which drawDialog draws that sprite.
     */
    public static void setTimerValue(int value)
    {
        if (CameraScroller.isOverMap())
        {
            cancelButtonSprite.update(value);
        }
    }

    /**
     * Over the map the right icon switches to animation 1 and the timer sprite restarts; otherwise
     * the icon goes back to animation 0 and the timer is left as it is.
     */
    public static void resetTimer()
    {
        if (CameraScroller.isOverMap())
        {
            subtitleIcon.setAnimation(1);
            cancelButtonSprite.play(0, -1, false);
        }
        else
        {
            subtitleIcon.setAnimation(0);
        }
    }

    /**
     * Needs both layout passes: cellWidth and cellHeight come from the first pass and every other
     * position from the second. Each bar is drawn before the icon at its left end, because layout
     * starts each bar at that icon's centre, so the icon drawn afterwards covers the bar's left
     * end.
     */
    public static void drawDialog(Canvas canvas)
    {
        if (visible)
        {
            Graphics graphics = canvas.getGraphics();
            drawNineSlice(subtitleBackground, leftSlotX, leftSlotY, gapWidth);
            // The money and points mappers received positions through setOffset in layoutDialog
            // and are computed here with -1, -1; the level mapper has no offset and is positioned
            // explicitly below.
            moneyCounter.compute(-1, -1);
            int headerX = panelLeft + cellWidth / 2;
            int headerY = panelTop + cellHeight / 2;
            headerBackground.draw(graphics, headerX, headerY);
            headerIcon.draw(graphics, headerCenterX, headerCenterY);
            drawNineSlice(footerBackground, footerX, footerY, gapWidth);
            // Fill is clipped to gapWidth * levelProgress / levelProgressMax: a 91-pixel bar at 50
            // of 200 shows 22 pixels.
            drawScaledNineSlice(footerIcon, footerX, footerY, gapWidth, levelProgress, levelProgressMax);
            pointsCounter.compute(-1, -1);
            int rightX = rightSlotX + cellWidth / 2;
            int rightY = panelTop + cellHeight / 2;
            subtitleIcon.draw(graphics, rightX, rightY);
            // The timer sprite and the ok sprite share the right icon's centre, and only one of
            // them is drawn per frame.
            if (CameraScroller.isOverMap())
            {
                cancelButtonSprite.draw(graphics, rightCenterX, rightCenterY);
            }
            else
            {
                okButtonSprite.draw(graphics, rightCenterX, rightCenterY);
            }
            // Subtracting half the mapper's width centres the level number horizontally on the
            // right icon.
            levelCounter.compute(rightCenterX - levelCounter.width / 2, rightCenterY);
        }
    }

    /**
     * The toolbar turns on only when it is requested and DeviceFeatures.isDone() is true; a
     * request made before that leaves it hidden, and the caller must ask again.
     */
    public static void setToolbarVisible(boolean value)
    {
        if (value && DeviceFeatures.isDone())
        {
            visible = true;
            return;
        }
        visible = false;
    }

    public static boolean isReady()
    {
        return ready;
    }

    /**
     * After this, the next two non-forced layoutDialog calls redo both passes, and isReady stays
     * false until the second of them.
     */
    public static void resetReady()
    {
        ready = false;
        layoutDone = false;
        layoutDoneSecond = false;
    }

    public static boolean isStarsShown()
    {
        return starsShown;
    }

    public static boolean hasNotification()
    {
        return progressShown;
    }

    /**
     * The rating animation restarts only when it is being shown. The null check covers calls made
     * before the first layout pass has created ratingBar.
     */
    public static void setProgressShown(boolean shown)
    {
        if (shown && ratingBar != null)
        {
            ratingBar.play(0, -1, false);
        }
        progressShown = shown;
    }

    public static void setRating(int rating)
    {
        ratingBar.update(rating);
    }

    /**
     * With the star meter off, only the fifth cell gets its empty star and idle marker; the rating
     * sprite above that cell is drawn in both states.
     */
    public static void drawStars(Graphics graphics)
    {
        if (!starsShown)
        {
            int centerX = barX + cellWidth / 2;
            int centerY = barY + cellHeight / 2;
            // Four steps of cellWidth + starSpacing from the first centre: with cells 40 wide and
            // spacing 6, a first centre of 26 gives 26 + 184 = 210.
            int emptyX = centerX + (4 * cellWidth + 4 * starSpacing);
            starEmpty.draw(graphics, emptyX, centerY);
            idleMarker.draw(graphics, emptyX, centerY);
        }
        ratingBar.draw(graphics, ratingX, ratingY);
    }

    /**
     * Draws the four stars and the empty star in the five cells, each centre one cellWidth +
     * starSpacing to the right of the previous one.
     */
    public static void drawStarMeter(Canvas canvas)
    {
        if (starsShown)
        {
            Graphics graphics = canvas.getGraphics();
            int centerX = barX + cellWidth / 2;
            int centerY = barY + cellHeight / 2;
            star1.draw(graphics, centerX, centerY);
            int star2X = centerX + (cellWidth + starSpacing);
            star2.draw(graphics, star2X, centerY);
            int star3X = star2X + (cellWidth + starSpacing);
            star3.draw(graphics, star3X, centerY);
            int star4X = star3X + (cellWidth + starSpacing);
            star4.draw(graphics, star4X, centerY);
            int emptyX = star4X + (cellWidth + starSpacing);
            starEmpty.draw(graphics, emptyX, centerY);
        }
    }

    /**
     * The marker starts on the first cell's centre and moves one cell step per index, so index 2
     * with 40-pixel cells and spacing 6 lands 92 pixels to the right. The index is not
     * range-checked here.
     */
    public static void drawSelectionMarker(Canvas canvas, int index)
    {
        Graphics graphics = canvas.getGraphics();
        int markerX = barX + (cellWidth >> 1);
        int markerY = barY + (cellHeight >> 1);
        for (int i = 0; i < index; i++)
        {
            markerX += cellWidth + starSpacing;
        }
        selectionMarker.draw(graphics, markerX, markerY);
    }

    /**
     * Puts the idle marker on each of the five cells except the one whose index equals filled; a
     * filled value outside 0 to 4 leaves the marker on all five.
     */
    public static void drawEmptySlots(Canvas canvas, int filled)
    {
        Graphics graphics = canvas.getGraphics();
        int markerX = barX + (cellWidth >> 1);
        int markerY = barY + (cellHeight >> 1);
        for (int i = 0; i < 5; i++)
        {
            if (filled != i)
            {
                idleMarker.draw(graphics, markerX, markerY);
            }
            markerX += cellWidth + starSpacing;
        }
    }

    public static void setPanelVisible(boolean enabled)
    {
        starsShown = enabled;
    }

    /**
     * Two layout passes: the star bar, then the top panel. Each runs once until resetReady, unless
     * force is set. When force is false the method returns after the first pass that actually runs,
     * so a fresh state needs two calls to become ready.
     */
    public static void layoutDialog(boolean force)
    {
        if (!layoutDone || force)
        {
            int screenWidth = Screen.getWidth();
            int screenHeight = Screen.getHeight();
            // The size of this shared icon sprite defines one cell for the star bar and for the
            // top panel alike.
            int frameWidth = ResourceHandles.acquire(327681, true).getWidth();
            int frameHeight = ResourceHandles.acquire(327681, true).getHeight();
            int spacing;
            // Spreads the width left over by five cells into six equal gaps, before, between and
            // after them. A 240-pixel screen with 40-pixel cells gives (240 - 200) / 6 = 6, so the
            // cells start at 6, 52, 98, 144 and 190, and integer division leaves a 10-pixel right
            // gap.
            int barStartX = spacing = (screenWidth - frameWidth * 5) / 6;
            int barBaseY = screenHeight - frameHeight;
            ratingBar = ResourceHandles.acquire(327684, true);
            // The bar rests on the bottom of the screen, lifted by the screen's bottom margin.
            int barTop = barBaseY - Screen.getBottomMargin();
            cellWidth = frameWidth;
            cellHeight = frameHeight;
            barX = barStartX;
            barY = barTop;
            starSpacing = spacing;
            selectionMarker = ResourceHandles.acquire(327843, true);
            idleMarker = ResourceHandles.acquire(327761, true);
            star1 = ResourceHandles.acquire(327819, true);
            star2 = ResourceHandles.acquire(262187, true);
            star3 = ResourceHandles.acquire(327833, true);
            star4 = ResourceHandles.acquire(327682, true);
            starEmpty = ResourceHandles.acquire(327771, true);
            ratingBar.setAnimation(0);
            // barX + 4 * (cellWidth + starSpacing) is the fifth cell's left edge; adding half the
            // difference between the cell width and the rating sprite's width centres the sprite
            // on that cell.
            ratingX = barX + 4 * cellWidth + 4 * starSpacing + (cellWidth - ratingBar.getWidth() >> 1);
            FrameRect frame = ratingBar.getBox(0);
            // The rating sprite sits above the bar, raised by the height of its box 0.
            ratingY = barY - frame.height;
            layoutDone = true;
            if (!force)
            {
                return;
            }
        }
        if (!layoutDoneSecond || force)
        {
            boolean isWide = GameController.isWideScreen();
            int screenWidth = Screen.getWidth();
            int frameWidth = ResourceHandles.acquire(327681, true).getWidth();
            int frameHeight = ResourceHandles.acquire(327681, true).getHeight();
            int half;
            // half rounds down, so frameWidth - half is half the frame rounded up; for a 41-pixel
            // frame, half is 20, the right part is 21 and quarter is 5. quarter shifts each
            // counter right of its bar's centre.
            int quarter = (half = frameWidth / 2) / 4;
            int margin;
            if (isWide)
            {
                margin = 12;
            }
            else
            {
                margin = 6;
            }
            // The width left after three margins and two half-icons is shared by the two bars:
            // screen 240, frame 40 and margin 6 give (240 - 18 - 40) / 2 = 91.
            int gapW = (screenWidth - margin * 3 - 2 * (frameWidth - half)) / 2;
            int groupWidth = 0;
            // Adds both groups with one margin between them, that is 2 * (frameWidth - half) + 2 *
            // gapW + margin; with the numbers above, 20 + 91 + 6 + 20 + 91 = 228.
            for (int k = 0; k < 2; k++)
            {
                groupWidth = groupWidth + (frameWidth - half) + gapW;
                if (k < 1)
                {
                    groupWidth += margin;
                }
            }
            // Centres the group on screen, then moves it left by half the difference between the
            // sprite's width and the width of its frame 0.
            int leftEdge = (screenWidth - groupWidth) / 2 - (frameWidth - ResourceHandles.acquire(327681, true).getFrameWidth(0)) / 2;
            gapWidth = gapW;
            panelTop = 6;
            panelLeft = leftEdge;
            headerBackground = new Sprite();
            ResourceHandles.acquire(327681, true).copyTo(headerBackground);
            headerIcon = ResourceHandles.acquire(327831, true);
            headerDecor = ResourceHandles.acquire(327879, true);
            headerCenterX = panelLeft + frameWidth / 2;
            headerCenterY = panelTop + frameHeight / 2;
            // The money bar begins frameWidth - half to the right of the panel's left edge, which
            // is where the header icon's centre lies.
            int slotX = leftEdge + (frameWidth - half);
            subtitleBackground = new Sprite();
            ResourceHandles.acquire(327753, true).copyTo(subtitleBackground);
            leftSlotX = slotX;
            // Centres the bar vertically on the icon row, whose top is panelTop.
            leftSlotY = panelTop + (frameHeight - subtitleBackground.getHeight()) / 2;
            (moneyCounter = new CoordinateMapper()).setMode(2);
            moneyCounter.setParam(3);
            // The money number is placed at the bar's centre plus quarter to the right, and at the
            // bar's vertical middle.
            moneyCounter.setOffset(leftSlotX + gapW / 2 + quarter, leftSlotY + subtitleBackground.getHeight() / 2);
            int rightSlot;
            // The right group starts one bar width and one margin after the money bar.
            rightSlotX = rightSlot = slotX + (gapW + margin);
            subtitleIcon = new Sprite();
            ResourceHandles.acquire(327681, true).copyTo(subtitleIcon);
            okButtonSprite = ResourceHandles.acquire(327814, true);
            cancelButtonSprite = ResourceHandles.acquire(327881, true);
            rightCenterX = rightSlotX + frameWidth / 2;
            rightCenterY = panelTop + frameHeight / 2;
            (levelCounter = new CoordinateMapper()).setParam(6);
            // As on the left, the points bar begins at the right icon's centre.
            int footerLeft = rightSlot + (frameWidth - half);
            footerBackground = new Sprite();
            ResourceHandles.acquire(327811, true).copyTo(footerBackground);
            footerIcon = ResourceHandles.acquire(327719, true);
            footerX = footerLeft;
            footerY = panelTop + (frameHeight - footerBackground.getHeight()) / 2;
            (pointsCounter = new CoordinateMapper()).setOffset(footerX + gapW / 2 + quarter, footerY + footerBackground.getHeight() / 2);
            pointsCounter.setParam(3);
            // ready becomes true only at the end of the second pass, so isReady reports that both
            // passes have run.
            layoutDoneSecond = true;
            ready = true;
            if (!force)
            {
                return;
            }
        }
    }

    /**
     * Only forwards to setProgressShown, so showing the overlay also restarts the rating
     * animation.
     */
    public static void setOverlayEnabled(boolean visible)
    {
        if (visible)
        {
            setProgressShown(true);
        }
        else
        {
            setProgressShown(false);
        }
    }

    /**
     * Fill is stored relative to the level base: value 150, base 100 and max 300 give 50 of 200, a
     * quarter of the footer bar.
     */
    public static void showPoints(int value, int base, int max)
    {
        pointsCounter.setValue(value);
        levelProgress = value - base;
        levelProgressMax = max - base;
    }

    public static void showLevel(int value)
    {
        levelCounter.setValue(value);
    }

    /**
     * Shows the total that Audio reports after adding the amount, not the amount passed in.
     */
    public static void addMoney(int value)
    {
        Audio.addMoney(value);
        showMoney(Audio.getCurrent());
    }

    /**
     * Sets the value on both the mapper and its source. It does nothing until layoutDialog has
     * created moneyCounter.
     */
    public static void showMoney(int value)
    {
        if (moneyCounter != null)
        {
            moneyCounter.source.setValue(value);
            moneyCounter.setValue(value);
        }
    }

    public static void loadShopStep()
    {
        InputController.advanceLoading(false);
    }

    public static void closeShop()
    {
        InputController.activate();
    }

    public static int getUpdateCount()
    {
        return updateCount;
    }

    public static int getSizeSum()
    {
        return sizeSum;
    }

    public static boolean isContentReady()
    {
        return contentReady;
    }

    /**
     * Runs computeSize in counting mode, which returns the number of loading stages, 5, and keeps
     * it as sizeSum.
     */
    public static void refreshSize()
    {
        sizeSum = computeSize(true);
    }

    /**
     * При counting = true возвращает число этапов загрузки,
     * иначе загружает по одному ресурсу за вызов.
     */
    public static int computeSize(boolean counting)
    {
        int count = 0;
        // Each loading call counts toward updateCount, even calls made after everything is loaded.
        if (!counting)
        {
            updateCount++;
        }
        // In counting mode every stage adds one and the last returns 5. In loading mode the first
        // stage whose item is still null loads it and returns 0, so four calls load the title,
        // digits, message and caption in that order and the fifth lays out the screen.
        if (counting)
        {
            count++;
        }
        else if (titleLabel == null)
        {
            titleFrameInfo = (titleLabel = ResourceHandles.acquire(327872, true)).getBox(0);
            return 0;
        }
        if (counting)
        {
            count++;
        }
        else if (scoreLabel == null)
        {
            scoreLabel = ResourceHandles.acquire(327739, true);
            return 0;
        }
        if (counting)
        {
            count++;
        }
        else if (messageLabel == null)
        {
            messageLabel = ResourceHandles.acquire(327835, true);
            return 0;
        }
        if (counting)
        {
            count++;
        }
        else if (captionText == null)
        {
            captionText = TextStore.getText(218);
            return 0;
        }
        if (counting)
        {
            count++;
            return count;
        }
        else
        {
            // Reached only when all four items exist, and every later loading call computes the
            // layout again and leaves contentReady true.
            currentScore = Audio.getLevel();
            Font font = null;
            if (DCmDollars.useLargeFont())
            {
                font = DCmDollars.getLargeFont();
            }
            else
            {
                font = DCmDollars.getDefaultFont();
            }
            // Narrow screens sum title + 12, message + 18, then font + 6 + score: a 40-pixel
            // title, 30-pixel message, 16-pixel font and 20-pixel score give 52 + 48 + 42 = 142.
            // Wide screens count half the title height and 6-pixel gaps.
            contentHeight = 0;
            if (!GameController.isWideScreen())
            {
                contentHeight += titleFrameInfo.height + 12;
            }
            else
            {
                contentHeight += titleFrameInfo.height / 2 + 6;
            }
            if (!GameController.isWideScreen())
            {
                contentHeight += messageLabel.getHeight() + 18;
            }
            else
            {
                contentHeight += messageLabel.getHeight() + 6;
            }
            contentHeight += font.getHeight() + 6 + scoreLabel.getHeight();
            contentReady = true;
        }
        return 0;
    }

    /**
     * Unloads the title, digit and message sprites. Clearing the fields makes computeSize load
     * everything again from its first step.
     */
    public static void reset()
    {
        // Releases the three sprite resources and clears every loaded field, so the next loading
        // calls start again at the title stage with updateCount from 0, and drawResultScreen draws
        // nothing until contentReady is set again.
        ResourceHandles.release(327872);
        ResourceHandles.release(327739);
        ResourceHandles.release(327835);
        captionText = null;
        titleLabel = null;
        titleFrameInfo = null;
        scoreLabel = null;
        messageLabel = null;
        updateCount = 0;
        currentScore = 0;
        contentReady = false;
        System.gc();
    }

    public static void setTitleFrame(int value)
    {
        if (titleLabel != null)
        {
            titleLabel.update(value);
        }
        messageLabel.update(value);
    }

    /**
     * Draws nothing until computeSize has finished; then it fills the screen and centres a block
     * of height contentHeight vertically.
     */
    public static void drawResultScreen(Graphics graphics)
    {
        if (!contentReady)
        {
            return;
        }
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        graphics.setColor(10667237);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Font font = null;
        if (DCmDollars.useLargeFont())
        {
            font = DCmDollars.getLargeFont();
        }
        else
        {
            font = DCmDollars.getDefaultFont();
        }
        int centerX = screenWidth >> 1;
        int top = (screenHeight - contentHeight) / 2;
        int nextY;
        if (!GameController.isWideScreen())
        {
            // On narrow screens the title is centred half its height below the block top, and the
            // next item starts at the title's bottom.
            int titleY = top + titleFrameInfo.height / 2;
            titleLabel.draw(graphics, centerX, titleY);
            nextY = titleY + titleFrameInfo.height / 2;
        }
        else
        {
            // On wide screens the title is drawn with canvas scale 512 and the scale is set back
            // to 1024 afterwards; positions advance by quarter heights, matching the halved title
            // height that computeSize counted.
            int titleY = top + titleFrameInfo.height / 4;
            Canvas canvas;
            (canvas = Screen.getCanvas()).setScale(512, 512);
            titleLabel.draw(graphics, centerX, titleY);
            canvas.setScale(1024, 1024);
            nextY = titleY + titleFrameInfo.height / 4;
        }
        if (!GameController.isWideScreen())
        {
            nextY += 12;
        }
        else
        {
            nextY += 6;
        }
        messageLabel.draw(graphics, centerX - (messageLabel.getWidth() >> 1), nextY);
        int buttonY;
        if (!GameController.isWideScreen())
        {
            // These gaps, 18 or 6 below the message, are the same ones computeSize added, so the
            // block stays centred.
            buttonY = nextY + (messageLabel.getHeight() + 18);
        }
        else
        {
            buttonY = nextY + (messageLabel.getHeight() + 6);
        }
        font.drawString(graphics, captionText, centerX, buttonY, 17);
        // The score row starts 6 pixels plus two thirds of a font height below the caption's top.
        int scoreY = buttonY + (6 + (font.getHeight() << 1) / 3);
        // A single-digit score, including 0, is a single frame of the digit sprite centred on the
        // screen.
        if (currentScore < 10)
        {
            scoreLabel.setAnimation(currentScore);
            scoreLabel.draw(graphics, centerX - (scoreLabel.getWidth() >> 1), scoreY);
            return;
        }
        // Sums the box 0 width of each digit's frame, taking digits from the lowest; for 205 it
        // measures frames 5, 0 and 2.
        int digitsWidth = 0;
        int digits;
        for (digitsWidth = 0, digits = currentScore; digits != 0; digits /= 10)
        {
            scoreLabel.setAnimation(digits % 10);
            digitsWidth += scoreLabel.getBox(0).width;
        }
        // цифры рисуются справа налево от правого края числа
        int digitX = centerX + (digitsWidth >> 1);
        int drawDigits;
        for (drawDigits = currentScore; drawDigits != 0; drawDigits /= 10)
        {
            scoreLabel.setAnimation(drawDigits % 10);
            // Steps left by each digit's own width before drawing it, so digits of different
            // widths sit side by side with no gaps.
            digitX -= scoreLabel.getBox(0).width;
            scoreLabel.drawAt(digitX, scoreY);
        }
    }

    /**
     * Created on first use and then shared by every dialog's number widget.
     */
    public static TextRenderer getTextFont()
    {
        if (textFont == null)
        {
            textFont = new TextRenderer(327856, true);
        }
        return textFont;
    }

    public static void requestRefresh()
    {
        timeUp = true;
    }

    /**
     * Test-and-clear, so each expiry or refresh request is reported to only one caller.
     */
    public static boolean consumeRefresh()
    {
        if (timeUp)
        {
            timeUp = false;
            return true;
        }
        return false;
    }

    public static Sprite getProgressBg()
    {
        return progressBg;
    }

    public static Sprite getProgressFill()
    {
        return progressFill;
    }

    public static int getProgressHeight()
    {
        return progressBg.getHeight();
    }

    public static Event getGameState()
    {
        return gameState;
    }

    public static void setGameState(Event state)
    {
        gameState = state;
    }

    /**
     * Must run before releaseSprites or any show method, which index the arrays allocated at its
     * end. The icon column is as wide and as tall as the largest of thirteen sprites, which
     * include every icon setButton is given in this class.
     */
    public static void loadSizes()
    {
        maxIconWidth = ResourceHandles.acquire(327705, true).getWidth();
        maxIconHeight = ResourceHandles.acquire(327705, true).getHeight();
        int width1 = ResourceHandles.acquire(262179, true).getWidth();
        int height1 = ResourceHandles.acquire(262179, true).getHeight();
        if (width1 > maxIconWidth)
        {
            maxIconWidth = width1;
        }
        if (height1 > maxIconHeight)
        {
            maxIconHeight = height1;
        }
        int width2 = ResourceHandles.acquire(327763, true).getWidth();
        int height2 = ResourceHandles.acquire(327763, true).getHeight();
        if (width2 > maxIconWidth)
        {
            maxIconWidth = width2;
        }
        if (height2 > maxIconHeight)
        {
            maxIconHeight = height2;
        }
        int width3 = ResourceHandles.acquire(327694, true).getWidth();
        int height3 = ResourceHandles.acquire(327694, true).getHeight();
        if (width3 > maxIconWidth)
        {
            maxIconWidth = width3;
        }
        if (height3 > maxIconHeight)
        {
            maxIconHeight = height3;
        }
        int width4 = ResourceHandles.acquire(327853, true).getWidth();
        int height4 = ResourceHandles.acquire(327853, true).getHeight();
        if (width4 > maxIconWidth)
        {
            maxIconWidth = width4;
        }
        if (height4 > maxIconHeight)
        {
            maxIconHeight = height4;
        }
        int width5 = ResourceHandles.acquire(327742, true).getWidth();
        int height5 = ResourceHandles.acquire(327742, true).getHeight();
        if (width5 > maxIconWidth)
        {
            maxIconWidth = width5;
        }
        if (height5 > maxIconHeight)
        {
            maxIconHeight = height5;
        }
        int width6 = ResourceHandles.acquire(327829, true).getWidth();
        int height6 = ResourceHandles.acquire(327829, true).getHeight();
        if (width6 > maxIconWidth)
        {
            maxIconWidth = width6;
        }
        if (height6 > maxIconHeight)
        {
            maxIconHeight = height6;
        }
        int width7 = ResourceHandles.acquire(327815, true).getWidth();
        int height7 = ResourceHandles.acquire(327815, true).getHeight();
        if (width7 > maxIconWidth)
        {
            maxIconWidth = width7;
        }
        if (height7 > maxIconHeight)
        {
            maxIconHeight = height7;
        }
        int width8 = ResourceHandles.acquire(327749, true).getWidth();
        int height8 = ResourceHandles.acquire(327749, true).getHeight();
        if (width8 > maxIconWidth)
        {
            maxIconWidth = width8;
        }
        if (height8 > maxIconHeight)
        {
            maxIconHeight = height8;
        }
        int width9 = ResourceHandles.acquire(327864, true).getWidth();
        int height9 = ResourceHandles.acquire(327864, true).getHeight();
        if (width9 > maxIconWidth)
        {
            maxIconWidth = width9;
        }
        if (height9 > maxIconHeight)
        {
            maxIconHeight = height9;
        }
        int width10 = ResourceHandles.acquire(327700, true).getWidth();
        int height10 = ResourceHandles.acquire(327700, true).getHeight();
        if (width10 > maxIconWidth)
        {
            maxIconWidth = width10;
        }
        if (height10 > maxIconHeight)
        {
            maxIconHeight = height10;
        }
        int width11 = ResourceHandles.acquire(327877, true).getWidth();
        int height11 = ResourceHandles.acquire(327877, true).getHeight();
        if (width11 > maxIconWidth)
        {
            maxIconWidth = width11;
        }
        if (height11 > maxIconHeight)
        {
            maxIconHeight = height11;
        }
        int width12 = ResourceHandles.acquire(327773, true).getWidth();
        int height12 = ResourceHandles.acquire(327773, true).getHeight();
        if (width12 > maxIconWidth)
        {
            maxIconWidth = width12;
        }
        if (height12 > maxIconHeight)
        {
            maxIconHeight = height12;
        }
        // Row height is the height of the sprite used as row 0's badge in showMessage,
        // showTimedChoice and showCountdown, so a row's height does not depend on its icon.
        rowHeight = ResourceHandles.acquire(327731, true).getHeight();
        slotBadges = new Sprite[6];
        slotIcons = new Sprite[6];
        buttonLabels = new String[6];
        buttonHints = new String[6];
        slotWidgets = new CoordinateMapper[6];
        progressBg = ResourceHandles.acquire(327871, true);
        progressFill = ResourceHandles.acquire(327806, true);
    }

    /**
     * Every show method calls this first. It gives buttonLabels a fresh array, releases each row's
     * icon and badge and the dialog badge, and drops the widgets; buttonHints keeps its array and
     * only has its entries cleared.
     */
    public static void releaseSprites()
    {
        buttonLabels = null;
        buttonLabels = new String[6];
        for (int i = 0; i < 6; i++)
        {
            if (slotBadges[i] != null)
            {
                slotBadges[i].release();
                slotBadges[i] = null;
            }
            if (slotIcons[i] != null)
            {
                slotIcons[i].release();
                slotIcons[i] = null;
            }
            buttonLabels[i] = null;
            buttonHints[i] = null;
            slotWidgets[i] = null;
        }
        dialogWidget = null;
        if (dialogBadge != null)
        {
            dialogBadge.release();
            dialogBadge = null;
        }
    }

    /**
     * Adds up the dialog's height in the same order that drawDialogContent draws it: title, gap,
     * optional timer bar, text lines or rows, and 12 pixels at the bottom.
     */
    private static void prepareDialog(int type)
    {
        dialogType = type;
        dialogWidth = dialogMaxWidth();
        dialogHeight = 0;
        if (dialogTitle != null)
        {
            Font font = DCmDollars.getTitleFont();
            // The title takes a 6-pixel gap plus one title-font line.
            dialogHeight = (dialogHeight += 6) + font.getHeight();
        }
        dialogHeight += 6;
        // Types 1, 2 and 5 show the timer bar, but only when the tutorial is done.
        // updateProgress checks the same rule.
        if (DeviceFeatures.isDone() && (dialogType == 1 || dialogType == 2 || dialogType == 5))
        {
            // The timer bar adds its own height and a 6-pixel gap below it; updateProgress checks
            // the same types.
            showScoreBar = true;
            dialogHeight = (dialogHeight += progressBg.getHeight()) + 6;
        }
        else
        {
            showScoreBar = false;
        }
        // Types 4 to 8 show wrapped text, one default-font line per non-null entry, and, if a
        // widget is set, a 6-pixel gap plus the badge's height.
        if (dialogType == 4 || dialogType == 5 || dialogType == 6 || dialogType == 8 || dialogType == 7)
        {
            showButtons = true;
            widgetPlaced = true;
            for (int i = 0; i < buttonLabels.length && buttonLabels[i] != null; i++)
            {
                dialogHeight += DCmDollars.getDefaultFont().getHeight();
            }
            if (dialogWidget != null)
            {
                dialogHeight = (dialogHeight += 6) + dialogBadge.getHeight();
            }
        }
        else
        {
            showButtons = false;
        }
        // Only types 1 to 3 have buttonCount above zero. Here they get a fresh label array, which
        // setButton fills afterwards, so the show methods have to call setButton after this method
        // or the labels would be lost.
        if (buttonCount > 0)
        {
            buttonLabels = new String[6];
            dialogHeight += buttonCount * rowHeight;
        }
        // Example for a countdown with a 20-pixel title, a 16-pixel bar and 30-pixel rows: 26 + 6
        // + 22 + 60 + 12 = 126.
        dialogHeight += 12;
    }

    /**
     * Called per frame to move the timer bar on. It does nothing unless DeviceFeatures.isDone() is
     * true and a game state is set, and it handles only the three timer types.
     */
    public static void updateProgress()
    {
        if (DeviceFeatures.isDone())
        {
            Event state = gameState;
            if ((dialogType == 1 || dialogType == 2 || dialogType == 5) && state != null)
            {
                GameEntry entry = null;
                if (dialogType == 1)
                {
                    entry = state.getComponent(111);
                }
                else if (dialogType == 2)
                {
                    entry = state.getComponent(108);
                }
                if (entry != null || dialogType == 5)
                {
                    if (dialogType == 5)
                    {
                        // Type 5 measures the time elapsed since the state's start instead of
                        // reading a component.
                        progressValue = state.getTime() - state.getStartTime();
                    }
                    else
                    {
                        progressValue = entry.getValue();
                    }
                    int seconds;
                    // Whole seconds left, rounded down: max 30000 and value 12500 give 17. When
                    // nothing is left, it shows 0 and raises timeUp.
                    if ((seconds = (progressMax - progressValue) / 1000) <= 0)
                    {
                        seconds = 0;
                        timeUp = true;
                    }
                    progressSeconds = seconds;
                }
            }
            if (dialogType == 5 && state != null && !state.isDone())
            {
                // While the type 5 state is not done, the dialog's number follows the state's
                // count.
                dialogWidget.setValue(state.getCount());
            }
        }
    }

    public static void drawDialogContent(Canvas canvas)
    {
        Graphics graphics = canvas.getGraphics();
        int screenWidth = Screen.getWidth();
        int screenHeight = Screen.getHeight();
        // The frame is centred on screen; top then moves down as each part is drawn, matching the
        // sums in prepareDialog.
        int left = (screenWidth - dialogWidth) / 2;
        int top = (screenHeight - dialogHeight) / 2;
        GameController.drawDialogFrame(graphics, left, top, dialogWidth, dialogHeight, dialogWidth, dialogHeight);
        if (dialogTitle != null)
        {
            Font font = DCmDollars.getTitleFont();
            int centerX = left + dialogWidth / 2;
            top += 6;
            font.drawString(canvas.getGraphics(), dialogTitle, centerX, top, 17);
            top += font.getHeight();
        }
        top += 6;
        if (showScoreBar)
        {
            int slotY = top;
            // The bar is inset 6 pixels on each side of the dialog, and the fill one more pixel on
            // each side, scaled by progressValue over progressMax.
            int barWidth = dialogWidth - 12;
            int slotX = (screenWidth - dialogWidth) / 2 + 6;
            drawNineSlice(progressBg, slotX, slotY, barWidth);
            drawScaledNineSlice(progressFill, slotX + 1, slotY, barWidth - 2, progressValue, progressMax);
            int textX = slotX + barWidth / 2;
            int textY = slotY + progressBg.getHeight() / 2;
            // The seconds remaining are printed at the bar's middle.
            TextRenderer.drawNumber(graphics, progressSeconds, -1, textX, textY, 17, DCmDollars.getDefaultFont());
            top = slotY + progressBg.getHeight();
            top += 6;
        }
        if (showButtons)
        {
            Font font = DCmDollars.getDefaultFont();
            int centerX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2;
            // One line per label, stopping at the first null entry, the same count prepareDialog
            // used.
            for (int i = 0; i < buttonLabels.length && buttonLabels[i] != null; i++)
            {
                font.drawString(graphics, buttonLabels[i], centerX, top, 17);
                top += font.getHeight();
            }
            if (dialogWidget != null)
            {
                // The badge's centre sits 6 pixels plus half its height below the last text line.
                int badgeY = top + (6 + dialogBadge.getHeight() / 2);
                // In the placed case the badge and the number share the dialog's centre; otherwise
                // they are laid out side by side, 6 pixels apart, as one block centred in the
                // dialog.
                if (widgetPlaced)
                {
                    dialogBadge.drawAt(centerX, badgeY);
                    dialogWidget.compute(centerX, badgeY);
                    return;
                }
                int badgeWidth = dialogBadge.getWidth();
                int totalWidth = badgeWidth + dialogWidget.width + 6;
                int blockLeft = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - totalWidth / 2;
                int badgeDrawX = blockLeft + dialogBadge.getWidth() / 2;
                dialogBadge.drawAt(badgeDrawX, badgeY);
                int widgetX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - totalWidth / 2 + dialogBadge.getWidth() + 6;
                dialogWidget.compute(widgetX, badgeY);
                return;
            }
        }
        else
        {
            Font font;
            // When the large font is taller than a row, rows start higher by the excess. The text
            // then keeps its full height from rowY and the badge moves down by half the excess, so
            // both share a centre: font 24 and row 20 raise the rows by 4 and lower the badge by
            // 2.
            if ((font = DCmDollars.getLargeFont()).getHeight() > rowHeight)
            {
                top -= font.getHeight() - rowHeight;
            }
            int rowY = top;
            for (int i = 0; i < buttonCount; i++)
            {
                int x = (screenWidth - dialogWidth) / 2;
                int inset;
                if (font.getHeight() > rowHeight)
                {
                    inset = (font.getHeight() - rowHeight) / 2;
                }
                else
                {
                    // When the font fits the row, inset is the spare height split equally, which
                    // centres the text in the row.
                    inset = (rowHeight - font.getHeight()) / 2;
                }
                x += 3;
                int iconY = rowY;
                if (font.getHeight() > rowHeight)
                {
                    iconY += inset;
                }
                if (slotBadges[i] != null)
                {
                    // Each row's badge spans the dialog width less 3 pixels on each side.
                    drawNineSlice(slotBadges[i], x, iconY, dialogWidth - 6);
                }
                int slotY = iconY;
                if (dialogType == 4)
                {
                    x = (screenWidth - dialogWidth) / 2 + dialogWidth / 2 - font.stringWidth(buttonLabels[i]) / 2 - 6 - maxIconWidth;
                }
                else
                {
                    // Icons sit 3 pixels inside the badge's left edge.
                    x += 3;
                }
                if (slotIcons[i] != null)
                {
                    // Centres the icon in the row using its own height.
                    slotIcons[i].drawAt(x, iconY + (rowHeight - slotIcons[i].getHeight()) / 2);
                }
                int labelX;
                if (dialogType == 4)
                {
                    labelX = (screenWidth - dialogWidth) / 2 + dialogWidth / 2;
                }
                else
                {
                    // Labels start after the widest icon found by loadSizes plus 6 pixels, so they
                    // line up in one column across rows.
                    labelX = x + (maxIconWidth + 6);
                }
                int labelY = rowY;
                int align;
                if (dialogType == 4)
                {
                    align = 17;
                }
                else
                {
                    align = 20;
                }
                if (font.getHeight() > rowHeight)
                {
                    font.drawString(graphics, buttonLabels[i], labelX, labelY, align);
                }
                else
                {
                    font.drawString(graphics, buttonLabels[i], labelX, labelY + inset, align);
                }
                // The right-hand column ends 6 pixels inside the dialog's right edge. A number
                // widget takes priority, and a hint text is drawn only if the row has no widget.
                int hintX = (screenWidth - dialogWidth) / 2 + dialogWidth - 6;
                int hintY = slotY;
                if (slotWidgets[i] != null)
                {
                    slotWidgets[i].compute(hintX, hintY + (rowHeight - slotWidgets[i].source.getHeight()) / 2);
                }
                else if (buttonHints[i] != null)
                {
                    font.drawString(graphics, buttonHints[i], hintX, hintY + (rowHeight - font.getHeight()) / 2, 24);
                }
                // Rows advance by exactly rowHeight, matching the buttonCount * rowHeight in
                // prepareDialog.
                rowY += rowHeight;
            }
        }
    }

    /**
     * Type 3: a title and one row with an icon, a badge and a number.
     */
    public static void showMessage(String title, int value)
    {
        releaseSprites();
        buttonCount = 1;
        dialogTitle = title;
        prepareDialog(3);
        setButton(0, TextStore.getText(276), null, value, 7, null, 327694, 327731);
    }

    public static void showTextDialog(String title, int value)
    {
        releaseSprites();
        buttonCount = 0;
        dialogTitle = title;
        // Type 4: the first %U in the text becomes the value, the text is wrapped to the dialog's
        // inner width, and there is no badge or number.
        String text = replaceUnitInt(TextStore.getText(275), value);
        buttonLabels = null;
        buttonLabels = Dialog.wrapText(text, DCmDollars.getDefaultFont(), dialogMaxWidth() - 12);
        dialogBadge = null;
        dialogWidget = null;
        prepareDialog(4);
    }

    /**
     * Type 1 with five rows and a timer bar. Row 3 shows value3 divided by 100, and row 4 shows a
     * text and icon from AudioManager instead of a number.
     */
    public static void showTimedChoice(String title, int progress, int max, int value0, int value1, int value2, int value3, int soundId)
    {
        releaseSprites();
        buttonCount = 5;
        dialogTitle = title;
        progressValue = progress;
        progressMax = max;
        int seconds;
        // Seconds are computed as in updateProgress, so the first frame already shows the right
        // count.
        if ((seconds = (max - progress) / 1000) <= 0)
        {
            seconds = 0;
            timeUp = true;
        }
        progressSeconds = seconds;
        prepareDialog(1);
        setButton(0, TextStore.getText(263), null, value0, 1, null, 327705, 327731);
        setButton(1, TextStore.getText(271), null, value1, 6, null, 262179, 327803);
        setButton(2, TextStore.getText(272), null, value2, 0, null, 327763, 327825);
        setButton(3, TextStore.getText(266), null, value3 / 100, 7, null, 327694, 327803);
        setButton(4, TextStore.getText(273), null, 0, -1, AudioManager.getLabel(soundId), AudioManager.getIconId(soundId), 327825);
    }

    /**
     * Type 2: the timer bar and two rows.
     */
    public static void showCountdown(String title, int progress, int max, int value0, int value1)
    {
        releaseSprites();
        buttonCount = 2;
        dialogTitle = title;
        progressValue = progress;
        progressMax = max;
        int seconds;
        if ((seconds = (max - progress) / 1000) <= 0)
        {
            seconds = 0;
            timeUp = true;
        }
        progressSeconds = seconds;
        prepareDialog(2);
        setButton(0, TextStore.getText(263), null, value0, 1, null, 327705, 327731);
        setButton(1, TextStore.getText(268), null, value1, 0, null, 327763, 327803);
    }

    /**
     * Type 5: the timer bar, wrapped text, and a badge with a number that updateProgress keeps in
     * step with the state's count.
     */
    public static void showProgressDialog(String title, int progress, int max, int value)
    {
        releaseSprites();
        buttonCount = 0;
        dialogTitle = title;
        progressValue = progress;
        progressMax = max;
        int seconds;
        if ((seconds = (max - progress) / 1000) <= 0)
        {
            seconds = 0;
            timeUp = true;
        }
        progressSeconds = seconds;
        buttonLabels = null;
        buttonLabels = Dialog.wrapText(TextStore.getText(198), DCmDollars.getDefaultFont(), dialogMaxWidth() - 12);
        dialogBadge = new Sprite();
        ResourceHandles.acquire(327831, true).copyTo(dialogBadge);
        (dialogWidget = new CoordinateMapper(value, 1)).setSource(getTextFont());
        dialogWidget.setParam(3);
        prepareDialog(5);
    }

    /**
     * Type 6: the caller's text, wrapped, with the badge and number below it and no timer bar.
     */
    public static void showLabeledDialog(String title, String text, int value)
    {
        releaseSprites();
        buttonCount = 0;
        dialogTitle = title;
        buttonLabels = null;
        buttonLabels = Dialog.wrapText(text, DCmDollars.getDefaultFont(), dialogMaxWidth() - 12);
        dialogBadge = new Sprite();
        ResourceHandles.acquire(327831, true).copyTo(dialogBadge);
        (dialogWidget = new CoordinateMapper(value, 1)).setSource(getTextFont());
        dialogWidget.setParam(3);
        prepareDialog(6);
    }

    /**
     * Type 8: fixed title and text with the badge and number.
     */
    public static void showDefaultDialog(int value)
    {
        releaseSprites();
        buttonCount = 0;
        dialogTitle = TextStore.getText(225);
        String text = TextStore.getText(226);
        buttonLabels = null;
        buttonLabels = Dialog.wrapText(text, DCmDollars.getDefaultFont(), dialogMaxWidth() - 12);
        dialogBadge = new Sprite();
        ResourceHandles.acquire(327831, true).copyTo(dialogBadge);
        (dialogWidget = new CoordinateMapper(value, 1)).setSource(getTextFont());
        dialogWidget.setParam(3);
        prepareDialog(8);
    }

    /**
     * Type 7: one of two texts chosen by enabled, with the badge and number.
     */
    public static void showOptionDialog(String title, int value, boolean enabled)
    {
        releaseSprites();
        buttonCount = 0;
        dialogTitle = title;
        String text;
        if (enabled)
        {
            text = TextStore.getText(197);
        }
        else
        {
            text = TextStore.getText(196);
        }
        buttonLabels = null;
        buttonLabels = Dialog.wrapText(text, DCmDollars.getDefaultFont(), dialogMaxWidth() - 12);
        dialogBadge = new Sprite();
        ResourceHandles.acquire(327831, true).copyTo(dialogBadge);
        (dialogWidget = new CoordinateMapper(value, 1)).setSource(getTextFont());
        dialogWidget.setParam(3);
        prepareDialog(7);
    }

    /**
     * Gives each row its own Sprite objects, filled through copyTo, and releaseSprites releases
     * them later. An id of -1 skips the icon or the badge.
     */
    private static void setButton(int index, String label, CoordinateMapper widget, int widgetValue, int widgetType, String hint, int iconId, int badgeId)
    {
        if (iconId != -1)
        {
            slotIcons[index] = new Sprite();
            ResourceHandles.acquire(iconId, true).copyTo(slotIcons[index]);
        }
        buttonLabels[index] = label;
        // Created once and shared by the number widgets of every row.
        if (smallFont == null)
        {
            smallFont = new TextRenderer(327751, true);
        }
        if (badgeId != -1)
        {
            slotBadges[index] = new Sprite();
            ResourceHandles.acquire(badgeId, true).copyTo(slotBadges[index]);
        }
        // A hint takes the right-hand column; if there is no hint and the widget type is -1, the
        // column stays empty.
        if (hint == null)
        {
            if (widgetType != -1)
            {
                slotWidgets[index] = new CoordinateMapper(widgetValue, widgetType);
                slotWidgets[index].setSource(smallFont);
                slotWidgets[index].setParam(24);
            }
        }
        else
        {
            buttonHints[index] = hint;
        }
    }

    /**
     * Runs one loading step per call. The action's value is applied only on the call in which
     * loading finishes, because later calls see isLoaded() true and skip everything.
     */
    public static void loadBuildStep(ActionEvent action)
    {
        if (!OptionsManager.isLoaded())
        {
            OptionsManager.load(false);
            if (OptionsManager.isLoaded())
            {
                OptionsManager.apply(action.getValue());
            }
        }
    }

    public static void closeBuild()
    {
        OptionsManager.clear();
    }

    /**
     * One loading step per call until AudioManager reports that it is loaded.
     */
    public static void loadStoreStep()
    {
        if (!AudioManager.isLoaded())
        {
            AudioManager.load(false);
        }
    }

    public static void closeStore()
    {
        AudioManager.clear();
    }

    public static void setStoreItem(Event event)
    {
        if (event != null)
        {
            AudioManager.add(event);
        }
    }

    /**
     * Turns a key event into one of the three public request flags; each branch sets at most one
     * of them and returns.
     */
    public static void handleKey(int key, int phase, int code)
    {
        if (phase == 3)
        {
            // In phase 3 these eight key values request exit before any other check.
            if (key == 20 || key == 45 || key == 2 || key == 0 || key == 41 || key == 49 || key == 42 || key == 43)
            {
                exitRequested = true;
                return;
            }
            // The key 1 check skips confirm and menu handling only when the tutorial is
            // done.
            if (key != 1 || !DeviceFeatures.isDone())
            {
                // Keys 7 and 5 both request confirm.
                if (key == 7 || key == 5)
                {
                    confirmRequested = true;
                    return;
                }
                // Key 11 opens the menu only while Effects reports state 2.
                if (key == 11 && Effects.getState() == 2)
                {
                    menuRequested = true;
                    return;
                }
            }
        }
        else
        {
            int screen;
            // In other phases only phase 0 with code 53 counts, and only while the centre soft key
            // holds one of the same eight exit values.
            if (phase == 0 && code == 53 && ((screen = Screen.getCenterSoftKey()) == 20 || screen == 45 || screen == 2 || screen == 0 || screen == 41 || screen == 49 || screen == 42 || screen == 43))
            {
                exitRequested = true;
            }
        }
    }

    public static Sprite loadSprite(int id)
    {
        return ResourceHandles.acquire(id, true);
    }

    /**
     * Reloads texts, measures the label buttons again, and shows the money counter's current value
     * again.
     */
    public static void initAll()
    {
        TextRenderer.reload();
        initLabels();
        initCenterLabel();
        AchievementManager.reloadText();
        // moneyCounter must already exist, so layoutDialog has to have run before this.
        showMoney(moneyCounter.value);
    }

    public static String getString(int id)
    {
        return TextStore.getText(id);
    }

    public static boolean isNeedsLayout()
    {
        return needsLayout;
    }

    public static int getLabelButtonWidth()
    {
        return labelButtonWidth;
    }

    public static int getLabelButtonHeight()
    {
        return labelButtonHeight;
    }

    public static void initLabels()
    {
        buttonFrame = ResourceHandles.acquire(327741, true);
        leftLabel = TextStore.getText(222);
        rightLabel = TextStore.getText(224);
        Font font = DCmDollars.getTitleFont();
        int leftWidth = font.stringWidth(leftLabel);
        int rightWidth = DCmDollars.getLargeFont().stringWidth(rightLabel);
        if (leftWidth > rightWidth)
        {
            rightWidth = leftWidth;
        }
        // The button is as wide as the wider of the two labels plus the width of frame box 4
        // twice: labels of 60 and 70 with an 8-pixel box give 86.
        labelButtonWidth = rightWidth + 2 * buttonFrame.getBox(4).width;
        labelButtonHeight = buttonFrame.getHeight();
        needsLayout = false;
    }

    public static void drawLabelButton(Graphics graphics, int x, int y)
    {
        // The frame and both labels are shifted 7 pixels right of x.
        drawNineSlice(buttonFrame, x + 7, y, labelButtonWidth);
        FrameRect frame = buttonFrame.getBox(2);
        FrameRect frame1 = buttonFrame.getBox(3);
        Font font = DCmDollars.getTitleFont();
        int centerX = x + labelButtonWidth / 2;
        // Each label is centred across the button and centred vertically in the frame's box 2
        // (title) or box 3 (value).
        font.drawString(graphics, leftLabel, centerX + 7, y + frame.y + (frame.height >> 1) - (font.getHeight() >> 1), 17);
        Font font1;
        (font1 = DCmDollars.getLargeFont()).drawString(graphics, rightLabel, centerX + 7, y + frame1.y + (frame1.height >> 1) - (font1.getHeight() >> 1), 17);
    }

    /**
     * The frame sprite is loaded once; the label text and its width are refreshed on every call.
     */
    public static void initCenterLabel()
    {
        if (wideButtonFrame == null)
        {
            wideButtonFrame = ResourceHandles.acquire(327741, true);
        }
        centerLabel = TextStore.getText(223);
        centerLabelWidth = DCmDollars.getTitleFont().stringWidth(centerLabel);
    }

    public static void drawCenterLabel(Graphics graphics, int x, int y, TextRenderer renderer, int value)
    {
        // A measure-only pass through the renderer gives the number's width without drawing it.
        TextRenderer.setMeasureOnly(true);
        int textWidth = renderer.mapIndexed(value, 0, 0, 3);
        TextRenderer.setMeasureOnly(false);
        int contentWidth;
        if (centerLabelWidth > textWidth)
        {
            contentWidth = centerLabelWidth;
        }
        else
        {
            contentWidth = textWidth;
        }
        // The box is as wide as the wider of the label and the number plus one box 4 width, and it
        // is centred on x.
        int boxWidth = contentWidth + wideButtonFrame.getBox(4).width;
        drawNineSlice(wideButtonFrame, x - (boxWidth >> 1), y, boxWidth);
        FrameRect frame = wideButtonFrame.getBox(2);
        FrameRect frame1 = wideButtonFrame.getBox(3);
        Font font = null;
        (font = DCmDollars.getTitleFont()).drawString(graphics, centerLabel, x, y + frame.y + (frame.height >> 1) - (font.getHeight() >> 1), 17);
        // The number is drawn at x, at the vertical middle of the frame's box 3.
        renderer.drawAt(x, y + frame1.y + (frame1.height >> 1));
    }

    /**
     * Creates the four frame sprites only once, but every call puts them back on animation 0 and
     * clears all four flash timers.
     */
    private static void initCounters()
    {
        if (leftCounterSprite == null)
        {
            leftCounterSprite = new Sprite();
            ResourceHandles.acquire(327699, true).copyTo(leftCounterSprite);
        }
        if (rightCounterSprite == null)
        {
            rightCounterSprite = new Sprite();
            ResourceHandles.acquire(327699, true).copyTo(rightCounterSprite);
        }
        if (leftBadgeSprite == null)
        {
            leftBadgeSprite = new Sprite();
            ResourceHandles.acquire(327699, true).copyTo(leftBadgeSprite);
        }
        if (rightBadgeSprite == null)
        {
            rightBadgeSprite = new Sprite();
            ResourceHandles.acquire(327699, true).copyTo(rightBadgeSprite);
        }
        leftCounterSprite.play(0, 1, false);
        rightCounterSprite.play(0, 1, false);
        leftBadgeSprite.play(0, 1, false);
        rightBadgeSprite.play(0, 1, false);
        leftAnimTimer = 0;
        rightAnimTimer = 0;
        leftFlashTimer = 0;
        rightFlashTimer = 0;
        FrameRect frame;
        // Counter height is the height of box 0 if the sprite has one, otherwise the sprite's full
        // height.
        if ((frame = leftCounterSprite.getBox(0)) != null)
        {
            iconHeight = frame.height;
        }
        else
        {
            iconHeight = leftCounterSprite.getHeight();
        }
        // A flash lasts as long as animation 1 runs once, in the same units that tickFlashTimers
        // subtracts.
        flashFrames = leftCounterSprite.getAnimationData().getDuration(1);
    }

    /**
     * Shows the badge pair with the given value and max, placed either beside a centred block or
     * out in the screen's side margins.
     */
    public static void showLeftCounter(int centerX, int y, int width, int value, int max, boolean centered)
    {
        initCounters();
        slotsVisibleLeft = true;
        counterAnimating = false;
        leftValue = value;
        leftMax = max;
        if (leftBadgeIcon == null)
        {
            leftBadgeIcon = ResourceHandles.acquire(327750, true);
        }
        if (rightBadgeIcon == null)
        {
            rightBadgeIcon = ResourceHandles.acquire(327704, true);
        }
        if (centered)
        {
            // Each badge's centre is 10 pixels plus half its icon outside the block: centre 120,
            // width 100 and a 16-pixel icon give 120 - 50 - 10 - 8 = 52.
            leftBadgeX = centerX - width / 2 - 6 - 4 - leftBadgeIcon.getWidth() / 2;
            rightBadgeX = centerX + width / 2 + 6 + 4 + rightBadgeIcon.getWidth() / 2;
        }
        else
        {
            int screenWidth;
            int half;
            // Badges sit in the middle of each side margin: screen 240 and width 100 give margins
            // of 70 and centres at 35 and 205.
            leftBadgeX = (half = ((screenWidth = Screen.getWidth()) - width) / 2) / 2;
            rightBadgeX = screenWidth - half / 2;
        }
        leftBadgeY = y;
        rightBadgeY = y;
    }

    public static void showRightCounter(int centerX, int y, int width, int spare)
    {
        initCounters();
        slotsVisibleRight = true;
        counterVisible = true;
        counterFlag = false;
        // Both values start at 0, so neither counter label is drawn until a max or a value is set.
        rightValue = 0;
        rightMax = 0;
        if (leftCounterLabel == null)
        {
            leftCounterLabel = ResourceHandles.acquire(327688, true);
        }
        if (rightCounterLabel == null)
        {
            rightCounterLabel = ResourceHandles.acquire(327847, true);
        }
        leftCounterY = y;
        rightCounterY = y;
        // Labels are placed with the same 10-pixel clearance from the block as the centred badges.
        leftCounterX = centerX - width / 2 - 6 - 4 - leftCounterLabel.getWidth() / 2;
        rightCounterX = centerX + width / 2 + 6 + 4 + rightCounterLabel.getWidth() / 2;
    }

    public static void setLeftValue(int value)
    {
        leftValue = value;
    }

    public static void setLeftMax(int value)
    {
        leftMax = value;
    }

    public static void setRightValue(int value)
    {
        rightValue = value;
    }

    public static void setRightMax(int value)
    {
        rightMax = value;
    }

    public static void showLeftSlots()
    {
        slotsVisibleLeft = true;
    }

    public static void hideSlots()
    {
        slotsVisibleLeft = false;
        slotsVisibleRight = false;
        counterVisible = false;
    }

    /**
     * Decrementing the right value flashes the left counter sprite, whose timer keeps the left
     * label on screen after rightValue drops to 0.
     */
    public static void decrementRightCounter()
    {
        if (slotsVisibleRight)
        {
            rightValue--;
            leftCounterSprite.setAnimation(1);
            leftAnimTimer = flashFrames;
        }
    }

    /**
     * Incrementing flashes the right counter sprite, which keeps the right label visible while
     * rightValue reaches rightMax.
     */
    public static void incrementRightCounter()
    {
        if (slotsVisibleRight)
        {
            rightValue++;
            rightCounterSprite.setAnimation(1);
            rightAnimTimer = flashFrames;
        }
    }

    /**
     * Decrementing the left value flashes the left badge, keeping it visible for one flash after
     * leftValue reaches 0.
     */
    public static void decrementLeftCounter()
    {
        if (slotsVisibleLeft)
        {
            leftValue--;
            leftBadgeSprite.setAnimation(1);
            leftFlashTimer = flashFrames;
        }
    }

    /**
     * Incrementing flashes the right badge, keeping it visible for one flash after leftValue
     * reaches leftMax.
     */
    public static void incrementLeftCounter()
    {
        if (slotsVisibleLeft)
        {
            leftValue++;
            rightFlashTimer = flashFrames;
            rightBadgeSprite.setAnimation(1);
        }
    }

    public static void tickFlashTimers(int delta)
    {
        if (slotsVisibleLeft)
        {
            // When a timer runs out it is clamped to 0 and its sprite goes back to animation 0:
            // flashFrames 10 with delta 4 ends on the third call (6, 2, then -2). Timers of a
            // hidden pair do not advance.
            if (leftFlashTimer > 0 && (leftFlashTimer -= delta) <= 0)
            {
                leftFlashTimer = 0;
                leftBadgeSprite.play(0, 1, false);
            }
            if (rightFlashTimer > 0 && (rightFlashTimer -= delta) <= 0)
            {
                rightFlashTimer = 0;
                rightBadgeSprite.play(0, 1, false);
            }
        }
        if (slotsVisibleRight)
        {
            if (leftAnimTimer > 0 && (leftAnimTimer -= delta) <= 0)
            {
                leftAnimTimer = 0;
                leftCounterSprite.play(0, 1, false);
            }
            if (rightAnimTimer > 0 && (rightAnimTimer -= delta) <= 0)
            {
                rightAnimTimer = 0;
                rightCounterSprite.play(0, 1, false);
            }
        }
    }

    public static void drawCounters(Canvas canvas)
    {
        if (slotsVisibleLeft || slotsVisibleRight)
        {
            Graphics graphics = canvas.getGraphics();
            if (slotsVisibleLeft)
            {
                // The left badge shows while leftValue is above zero and the right badge while it
                // is below leftMax; a running flash keeps either on screen.
                if (leftValue > 0 || leftFlashTimer > 0)
                {
                    // The frame starts 4 pixels left of the icon and is 8 pixels wider than it,
                    // leaving 4 pixels on each side, and it is centred vertically on the icon row.
                    drawNineSlice(leftBadgeSprite, leftBadgeX - leftBadgeIcon.getWidth() / 2 - 4, leftBadgeY - iconHeight / 2, 8 + leftBadgeIcon.getWidth());
                    leftBadgeIcon.draw(graphics, leftBadgeX, leftBadgeY);
                }
                if (leftValue < leftMax || rightFlashTimer > 0)
                {
                    drawNineSlice(rightBadgeSprite, rightBadgeX - rightBadgeIcon.getWidth() / 2 - 4, rightBadgeY - iconHeight / 2, 8 + rightBadgeIcon.getWidth());
                    rightBadgeIcon.draw(graphics, rightBadgeX, rightBadgeY);
                }
            }
            if (slotsVisibleRight)
            {
                int counterTop;
                // Counter labels follow the same rule with rightValue and rightMax and the two
                // animation timers.
                if (rightValue > 0 || leftAnimTimer > 0)
                {
                    counterTop = leftCounterY - iconHeight / 2;
                    drawNineSlice(leftCounterSprite, leftCounterX - leftCounterLabel.getWidth() / 2 - 4, counterTop, 8 + leftCounterLabel.getWidth());
                    leftCounterLabel.draw(graphics, leftCounterX, leftCounterY);
                }
                if (rightValue < rightMax || rightAnimTimer > 0)
                {
                    counterTop = rightCounterY - iconHeight / 2;
                    drawNineSlice(rightCounterSprite, rightCounterX - rightCounterLabel.getWidth() / 2 - 4, counterTop, 8 + rightCounterLabel.getWidth());
                    rightCounterLabel.draw(graphics, rightCounterX, rightCounterY);
                }
            }
        }
    }

    /** Рисует полосу nine-slice, обрезанную по ширине в пропорции scaleNum / scaleDen. */
    public static void drawScaledNineSlice(Sprite sprite, int x, int y, int width, int scaleNum, int scaleDen)
    {
        Canvas canvas;
        // Saves the current clip so that it can be put back after the scaled clip has been
        // applied.
        int clipX = (canvas = Screen.getCanvas()).getClipX();
        int clipY = canvas.getClipY();
        int clipW = canvas.getClipWidth();
        int clipH = canvas.getClipHeight();
        GraphicsClip.reset(canvas);
        // The visible width is width * scaleNum / scaleDen in integer maths. For example, width
        // 100 with 30 of 120 shows 25 pixels. A scaleDen of 0 shows nothing.
        GraphicsClip.pushHorizontal(canvas, x, scaleDen == 0 ? 0 : width * scaleNum / scaleDen);
        drawNineSlice(sprite, x, y, width);
        // Restores the saved clip, so the shortened width does not affect later drawing.
        canvas.setClip(clipX, clipY, clipW, clipH);
    }

    /** Горизонтальная nine-slice полоса: левый край, повторяемая середина, правый край. */
    public static void drawNineSlice(Sprite sprite, int x, int y, int width)
    {
        Canvas canvas;
        boolean inside;
        GraphicsClip.reset(canvas = Screen.getCanvas());
        // The push returns whether the strip, as tall as the sprite, is worth drawing; it is
        // undone at once and the method returns on false.
        inside = GraphicsClip.push(canvas, x, y, width, sprite.getHeight());
        GraphicsClip.pop(canvas);
        if (!inside)
        {
            return;
        }
        // Both boxes are read from animation 0, and the sprite's own animation is restored before
        // anything is drawn.
        int savedAnimation = sprite.getCurrentAnimation();
        sprite.setAnimation(0);
        FrameRect frame = sprite.getBox(0);
        FrameRect frame1 = sprite.getBox(1);
        sprite.setAnimation(savedAnimation);
        int innerX = 0;
        int innerY = 0;
        int innerW = 0;
        int leftPad = 0;
        int rightPad = 0;
        // Without box 1 the whole sprite is the inner frame and there is no padding outside it.
        if (frame1 == null)
        {
            innerX = -sprite.getPivotX();
            innerY = -sprite.getPivotY();
            innerW = sprite.getWidth();
            leftPad = 0;
            rightPad = 0;
        }
        else
        {
            innerX = frame1.x;
            innerY = frame1.y;
            innerW = frame1.width;
            // leftPad and rightPad are the parts of the sprite outside box 1 on each side; the
            // caps are drawn with these so that content beyond the inner frame stays visible.
            leftPad = sprite.getPivotX() + innerX;
            rightPad = sprite.getWidth() - leftPad - innerW;
        }
        int sliceX;
        int sliceW;
        if (frame != null)
        {
            sliceX = frame.x;
            sliceW = frame.width;
        }
        else
        {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            // Without box 0 the middle third of the inner width is repeated, and the remainder
            // goes to that third: 30 gives a 10-pixel slice, 31 gives 11.
            int third = innerW / 3;
            sliceX = innerX + third - sprite.getPivotX();
            sliceW = third + innerW % 3;
        }
        // The left and right caps are the widths of the inner frame that lie outside the repeated
        // slice.
        int leftEdge = sliceX - innerX;
        int rightEdge = innerX + innerW - (sliceX + sliceW);
        int middle;
        // If the caps alone are wider than asked, the strip grows to their total and moves left by
        // half the shortfall so it stays centred: caps of 10 and 10 at width 14 give middle -6,
        // width 20 and x moved 3 left.
        if ((middle = width - leftEdge - rightEdge) < 0)
        {
            width -= middle;
            x += middle / 2;
            middle = 0;
        }
        int tiles = 1;
        int tileW = middle;
        // The middle is covered by copies of the slice, rounded up: 50 pixels with a 16-pixel
        // slice need 4 copies.
        if (middle > sliceW)
        {
            tileW = sliceW;
            tiles = middle / sliceW + (middle % sliceW > 0 ? 1 : 0);
        }
        int tileX = x + leftEdge;
        for (int t = 0; t < tiles; t++, tileX += tileW)
        {
            // On the last tile an extra clip keeps it inside the middle so it cannot draw over the
            // right cap; the pop after the loop removes it, and because there is always at least
            // one tile, exactly one such clip is pushed.
            if (t == tiles - 1)
            {
                GraphicsClip.pushHorizontal(canvas, x + leftEdge, middle);
            }
            GraphicsClip.pushHorizontal(canvas, tileX, tileW);
            // Drawing at tileX - sliceX puts the slice's left edge on tileX, and y - innerY puts
            // the inner frame's top on y.
            sprite.drawAt(tileX - sliceX, y - innerY);
            GraphicsClip.pop(canvas);
        }
        GraphicsClip.pop(canvas);
        // The left cap is clipped to its width plus leftPad and drawn with the inner frame's left
        // edge at x.
        if (GraphicsClip.pushHorizontal(canvas, x - leftPad, leftEdge + leftPad))
        {
            sprite.drawAt(x - innerX, y - innerY);
        }
        GraphicsClip.pop(canvas);
        if (GraphicsClip.pushHorizontal(canvas, x + width - rightEdge, rightEdge + rightPad))
        {
            // The position simplifies to x + width - innerX - innerW, which lines the inner
            // frame's right edge up with the strip's right end.
            sprite.drawAt(x - innerX - innerW + rightEdge + width - rightEdge, y - innerY);
        }
        GraphicsClip.pop(canvas);
    }

    public static int getSliceCount()
    {
        return frameIndexes.length;
    }

    public static void initSliceArrays()
    {
        // Ten slots of each kind; storeSliceData writes at most one slot per call.
        frameIndexes = new int[10];
        sliceCollisionX = new short[10];
        sliceCollisionY = new short[10];
        sliceCollisionW = new short[10];
        sliceCollisionH = new short[10];
        sliceFrameX = new short[10];
        sliceFrameY = new short[10];
        sliceFrameW = new short[10];
        sliceFrameH = new short[10];
        sliceLeftInset = new short[10];
        sliceRightInset = new short[10];
        sliceTopInset = new short[10];
        sliceBottomInset = new short[10];
        sliceLeftPad = new short[10];
        sliceRightPad = new short[10];
        sliceTopPad = new short[10];
        sliceBottomPad = new short[10];
    }

    /**
     * Stores the slice geometry of animation 0 into parallel arrays at slot, which must be below
     * 10 (the size set by initSliceArrays). Values are narrowed to short, so they must fit in 16
     * bits. Returns slot unchanged. This leaves the sprite on animation 0.
     */
    public static int storeSliceData(Sprite sprite, boolean flagA, boolean flagB, int slot)
    {
        int innerX = 0;
        int innerY = 0;
        int innerW = 0;
        int innerH = 0;
        int leftPad = 0;
        int rightPad = 0;
        int topPad = 0;
        int bottomPad = 0;
        int sliceX = 0;
        int sliceY = 0;
        int sliceW = 0;
        int sliceH = 0;
        sprite.setAnimation(0);
        FrameRect frame = sprite.getBox(0);
        FrameRect frame1;
        // Without box 1 the whole sprite is the inner frame, and all four pads are 0.
        if ((frame1 = sprite.getBox(1)) == null)
        {
            innerX = -sprite.getPivotX();
            innerY = -sprite.getPivotY();
            innerW = sprite.getWidth();
            innerH = sprite.getHeight();
            leftPad = 0;
            rightPad = 0;
            topPad = 0;
            bottomPad = 0;
        }
        else
        {
            innerX = frame1.x;
            innerY = frame1.y;
            innerW = frame1.width;
            innerH = frame1.height;
            // Pads measure how far the sprite reaches beyond box 1 on each side.
            leftPad = sprite.getPivotX() + innerX;
            topPad = sprite.getPivotY() + innerY;
            rightPad = sprite.getWidth() - leftPad - innerW;
            bottomPad = sprite.getHeight() - topPad - innerH;
        }
        if (frame != null)
        {
            sliceX = frame.x;
            sliceY = frame.y;
            sliceW = frame.width;
            sliceH = frame.height;
        }
        else
        {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            // Without box 0 the middle third of each axis is repeated, with any remainder added to
            // it.
            int thirdW = innerW / 3;
            int thirdH = innerH / 3;
            sliceX = innerX + thirdW - sprite.getPivotX();
            sliceY = innerY + thirdH - sprite.getPivotY();
            sliceW = thirdW + innerW % 3;
            sliceH = thirdH + innerH % 3;
        }
        // Insets are the corner sizes: the parts of the inner frame left, right, above and below
        // the repeated slice.
        int leftInset = sliceX - innerX;
        int rightInset = innerX + innerW - (sliceX + sliceW);
        int topInset = sliceY - innerY;
        int bottomInset = innerY + innerH - (sliceY + sliceH);
        sliceCollisionX[slot] = (short) sliceX;
        sliceCollisionY[slot] = (short) sliceY;
        sliceCollisionW[slot] = (short) sliceW;
        sliceCollisionH[slot] = (short) sliceH;
        sliceFrameX[slot] = (short) innerX;
        sliceFrameY[slot] = (short) innerY;
        sliceFrameW[slot] = (short) innerW;
        sliceFrameH[slot] = (short) innerH;
        sliceLeftInset[slot] = (short) leftInset;
        sliceRightInset[slot] = (short) rightInset;
        sliceTopInset[slot] = (short) topInset;
        sliceBottomInset[slot] = (short) bottomInset;
        sliceLeftPad[slot] = (short) leftPad;
        sliceRightPad[slot] = (short) rightPad;
        sliceTopPad[slot] = (short) topPad;
        sliceBottomPad[slot] = (short) bottomPad;
        return slot;
    }

    /** Рисует прямоугольник nine-slice по данным, сохранённым storeSliceData в ячейке slot. */
    public static void drawSlicedSprite(Canvas canvas, Sprite sprite, boolean flag, int slot, int x, int y, int width, int height)
    {
        short collX = sliceCollisionX[slot];
        short collY = sliceCollisionY[slot];
        short collW = sliceCollisionW[slot];
        short collH = sliceCollisionH[slot];
        short frameX = sliceFrameX[slot];
        short frameY = sliceFrameY[slot];
        short frameW = sliceFrameW[slot];
        short frameH = sliceFrameH[slot];
        short leftIn = sliceLeftInset[slot];
        short rightIn = sliceRightInset[slot];
        short topIn = sliceTopInset[slot];
        short bottomIn = sliceBottomInset[slot];
        short leftPad = sliceLeftPad[slot];
        short rightPad = sliceRightPad[slot];
        short topPad = sliceTopPad[slot];
        short bottomPad = sliceBottomPad[slot];
        GraphicsClip.reset(canvas);
        boolean inside = GraphicsClip.push(canvas, x, y, width, height);
        GraphicsClip.pop(canvas);
        if (!inside)
        {
            return;
        }
        // The middle shrinks to zero when the corners fill the box, but unlike drawNineSlice the
        // box is not widened or moved.
        int midW = width - leftIn - rightIn;
        int midH = height - topIn - bottomIn;
        if (midW < 0)
        {
            midW = 0;
        }
        if (midH < 0)
        {
            midH = 0;
        }
        int tilesX = 1;
        int tilesY = 1;
        int tileW = midW;
        int tileH = midH;
        // Each axis is tiled like drawNineSlice, rounded up: a middle of 84 with a 20-pixel slice
        // needs 5 columns, the last clipped to 4 pixels.
        if (midW > collW)
        {
            tileW = collW;
            tilesX = midW / collW + (midW % collW > 0 ? 1 : 0);
        }
        if (midH > collH)
        {
            tileH = collH;
            tilesY = midH / collH + (midH % collH > 0 ? 1 : 0);
        }
        int rowY = y + topIn;
        for (int row = 0; row < tilesY; row++, rowY += tileH)
        {
            int colX = x + leftIn;
            for (int col = 0; col < tilesX; col++, colX += tileW)
            {
                // On the last column or row, extra clips hold the tile inside the middle area.
                // The last row's clip is popped after each tile, the last column's once after the
                // inner loop.
                if (col == tilesX - 1)
                {
                    GraphicsClip.pushHorizontal(canvas, x + leftIn, midW);
                }
                if (row == tilesY - 1)
                {
                    GraphicsClip.pushVertical(canvas, y + topIn, midH);
                }
                GraphicsClip.push(canvas, colX, rowY, tileW, tileH);
                // Drawing at colX - collX and rowY - collY puts the slice's top-left corner on the
                // tile.
                sprite.drawAt(colX - collX, rowY - collY);
                GraphicsClip.pop(canvas);
                if (row == tilesY - 1)
                {
                    GraphicsClip.pop(canvas);
                }
            }
            GraphicsClip.pop(canvas);
        }
        // Each corner is clipped to its inset plus the pad on its outer sides, then the sprite is
        // drawn so that the matching corner of its inner frame meets the corner of the box.
        if (GraphicsClip.push(canvas, x - leftPad, y - topPad, leftIn + leftPad, topIn + topPad))
        {
            sprite.drawAt(x - frameX, y - frameY);
        }
        GraphicsClip.pop(canvas);
        if (GraphicsClip.push(canvas, x + leftIn + midW, y - topPad, rightIn + rightPad, topIn + topPad))
        {
            sprite.drawAt(x - frameX - frameW + rightIn + leftIn + midW, y - frameY);
        }
        GraphicsClip.pop(canvas);
        if (GraphicsClip.push(canvas, x - leftPad, y + topIn + midH, leftIn + leftPad, bottomIn + bottomPad))
        {
            sprite.drawAt(x - frameX, y - frameY - frameH + bottomIn + topIn + midH);
        }
        GraphicsClip.pop(canvas);
        if (GraphicsClip.push(canvas, x + leftIn + midW, y + topIn + midH, rightIn + rightPad, bottomIn + bottomPad))
        {
            sprite.drawAt(x - frameX - frameW + rightIn + leftIn + midW, y - frameY - frameH + bottomIn + topIn + midH);
        }
        GraphicsClip.pop(canvas);
        // The top edge repeats the slice's columns across the middle width, clipped to the top
        // inset plus topPad; the clip pushed on the last column is popped once after the loop.
        int edgeX = x + leftIn;
        int edgeY = y - topPad;
        for (int edgeCol = 0; edgeCol < tilesX; edgeCol++, edgeX += tileW)
        {
            if (edgeCol == tilesX - 1)
            {
                GraphicsClip.pushHorizontal(canvas, x + leftIn, midW);
            }
            GraphicsClip.push(canvas, edgeX, edgeY, tileW, topIn + topPad);
            sprite.drawAt(edgeX - collX, y - frameY);
            GraphicsClip.pop(canvas);
        }
        GraphicsClip.pop(canvas);
        // The bottom edge uses the same columns, drawn so that the inner frame's bottom lands on
        // the box's bottom.
        int bottomX = x + leftIn;
        int bottomY = y + topIn + midH;
        for (int bottomCol = 0; bottomCol < tilesX; bottomCol++, bottomX += tileW)
        {
            if (bottomCol == tilesX - 1)
            {
                GraphicsClip.pushHorizontal(canvas, x + leftIn, midW);
            }
            GraphicsClip.push(canvas, bottomX, bottomY, tileW, bottomIn + bottomPad);
            sprite.drawAt(bottomX - collX, bottomY - frameY - frameH + bottomIn);
            GraphicsClip.pop(canvas);
        }
        GraphicsClip.pop(canvas);
        // The left edge repeats the slice's rows down the middle height, clipped to the left inset
        // plus leftPad; its last-row clip is popped after the loop.
        int leftX = x - leftPad;
        int leftY = y + topIn;
        for (int leftRow = 0; leftRow < tilesY; leftRow++, leftY += tileH)
        {
            if (leftRow == tilesY - 1)
            {
                GraphicsClip.pushVertical(canvas, y + topIn, midH);
            }
            GraphicsClip.push(canvas, leftX, leftY, leftIn + leftPad, tileH);
            sprite.drawAt(x - frameX, leftY - collY);
            GraphicsClip.pop(canvas);
        }
        GraphicsClip.pop(canvas);
        // The right edge uses the same rows with the inner frame's right edge on the box's right
        // edge.
        int rightX = x + leftIn + midW;
        int rightY = y + topIn;
        for (int rightRow = 0; rightRow < tilesY; rightRow++, rightY += tileH)
        {
            if (rightRow == tilesY - 1)
            {
                GraphicsClip.pushVertical(canvas, y + topIn, midH);
            }
            GraphicsClip.push(canvas, rightX, rightY, rightIn + rightPad, tileH);
            sprite.drawAt(rightX - frameX - frameW + rightIn, rightY - collY);
            GraphicsClip.pop(canvas);
        }
        GraphicsClip.pop(canvas);
    }

    public static String formatString(String text, String[] args)
    {
        return Screen.format(text, args);
    }

    public static String replaceUnit(String text, String unit)
    {
        int indexOf;
        // Replaces only the first %U; text without one comes back unchanged. For example, Wait %U
        // s with s becomes Wait s s.
        if ((indexOf = text.indexOf("%U")) >= 0)
        {
            text = text.substring(0, indexOf) + unit + text.substring(indexOf + "%U".length());
        }
        return text;
    }

    public static String replaceUnitInt(String text, int unit)
    {
        int indexOf;
        // Same as replaceUnit with the number turned into text: Wait %U s with 5 becomes Wait 5 s.
        if ((indexOf = text.indexOf("%U")) >= 0)
        {
            text = text.substring(0, indexOf) + unit + text.substring(indexOf + "%U".length());
        }
        return text;
    }

    /**
     * Forces a full layout first, because refreshHud uses the counter mappers that layoutDialog
     * creates.
     */
    public static void resetAll()
    {
        layoutDialog(true);
        hideSlots();
        initLabels();
        OptionsManager.reset();
        AudioManager.reset();
        InputController.activate();
        // Unloads the result screen, so computeSize has to load it again from the first stage.
        reset();
        refreshHud();
    }

    public static void refreshHud()
    {
        // Pushes level, money and points from Audio into the mappers that the forced layout has
        // just created.
        levelCounter.setValue(Audio.getLevel());
        showMoney(Audio.getCurrent());
        showPoints(Audio.getValue(), Audio.getMin(), Audio.getMax());
    }
}
