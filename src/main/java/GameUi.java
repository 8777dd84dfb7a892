/*
 * Builds and paints a mobile game's user interface from static state: the in-game HUD (two counter
 * columns plus a five-cell bottom strip), a loading screen filled in one resource per call, a
 * family of modal dialogs sharing one row layout, a menu panel, arrow widgets beside counters, and
 * stretchable nine-slice image drawing. Every field is static, so each layout step must run before
 * its paint method: initLayout before paintGame and paintSlider, loadDialogSizes before any show
 * dialog method, loadMenuPanel before paintMenu, setupSlots or setupCounters before paintSlots.
 * The show methods fill shared per-row arrays and then call layoutDialog, whose size and row flags
 * paintDialog reads. Every panel except the loading screen draws its boxes through
 * drawHorizontalSlices or drawCachedSlices, which clip each slice with ProjectorFactory save, clip
 * and restore calls.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Only static members; the shown code creates no instance, and all state is shared process-wide.
 */
public final class GameUi {
  private static Image cursorSprite;
  private static Image dotSprite;
  /**
   * Width of one cell, taken from the bottom-strip icon in initLayout; the bottom strip and both
   * HUD columns use it to find cell centres.
   */
  private static int cellWidth;
  private static int cellHeight;
  private static Image iconSprite;
  private static Image labelSprite;
  private static Image iconFrameSprite;
  private static Image titleSprite;
  private static Image valueSprite;
  private static Image arrowSprite;
  private static Image arrowDimSprite;
  private static Image optionSprite;
  private static Image optionFrameSprite;
  /**
   * Holds the column gap computed in initLayout stage two; paintGame passes it as the strip width
   * of both HUD text bars.
   */
  private static int gridLeft;
  private static int gridTop;
  private static int leftColumnX;
  private static int leftCenterX;
  private static int leftCenterY;
  private static int leftTextX;
  private static int leftTextY;
  private static int rightColumnX;
  private static int rightCenterX;
  private static int rightCenterY;
  private static int rightTextX;
  private static int rightTextY;
  /**
   * Progress within its range (value minus min) set by setSliderRange; paintGame passes it as the
   * fill value to drawPartialSlices.
   */
  private static int scrollOffsetX;
  /**
   * Size of the progress range (max minus min), used as the divisor of the right bar fill; it must
   * not be zero when paintGame runs.
   */
  private static int scrollOffsetY;
  /**
   * Gates paintGame; only setHighlightOn writes it, and only turns it on in timed mode.
   */
  private static boolean layoutReady;
  /**
   * Set by the third stage of initLayout and returned by isLayoutComplete; the three flags below
   * mark the earlier stages, and resetMenuFlags clears all four.
   */
  private static boolean menuReady;
  private static boolean dialogLayoutReady;
  private static boolean optionsLayoutReady;
  private static boolean itemsLayoutReady;
  private static Image bannerLeftSprite;
  private static Image bannerSprite2;
  private static Image bannerSprite3;
  private static Image bannerSprite4;
  private static Image bannerSprite5;
  private static Image sliderBarSprite;
  private static int sliderX;
  private static int sliderY;
  private static int sliderGap;
  private static int sliderHandleX;
  private static int sliderHandleY;
  /**
   * Chooses between paintBanner, which draws only when set, and the extra fifth-cell drawing in
   * paintSlider, which happens only when clear.
   */
  private static boolean horizontalMode;
  private static boolean highlightActive;
  private static ProjectionHelper valueBar;
  private static ProjectionHelper titleBar;
  private static ProjectionHelper listBar;
  /**
   * Counts load-mode calls of loadLoadingStep; releaseLoadingResources puts it back to zero.
   */
  private static int pollCount;
  /**
   * Result of pollBootState, which runs loadLoadingStep in counting mode and so stores the number
   * of loading steps.
   */
  private static int bootState;
  private static Image loadingBar;
  private static Image loadingLabel;
  private static Image loadingDigits;
  private static Image loadingSpinner;
  /**
   * Total height of the loading screen's bar, label, text and digits, worked out in the final
   * loading step so paintLoadingScreen can centre the block vertically.
   */
  private static int textBlockHeight;
  /**
   * Score snapshot drawn as digit frames on the loading screen.
   */
  private static int loadingCount;
  private static int maxIconWidth;
  private static Font defaultFont;
  private static String loadingText;
  private static FrameRect loadingFrame;
  /**
   * Set once the final loading step has run; paintLoadingScreen draws nothing before that.
   */
  private static boolean loadingReady;
  private static Font dialogFont;
  private static int maxIconHeight;
  private static int rowHeight;
  /**
   * Dialog kind chosen by the show methods (1 to 8); layoutDialog and paintDialog branch on it to
   * decide which rows exist.
   */
  private static int dialogType;
  private static int dialogWidth;
  private static int dialogHeight;
  private static boolean hasPrefixRow;
  private static boolean hasTimerRow;
  private static boolean hasOptionsRow;
  /**
   * Start and end of the dialog timer; the displayed seconds are (timerEnd - timerStart) / 1000
   * and the timer bar fills by timerStart / timerEnd.
   */
  private static int timerStart;
  private static int timerEnd;
  private static int timerSeconds;
  /**
   * Number of icon rows; text-based dialogs set it to zero and show wrapped lines instead.
   */
  private static int itemCount;
  private static String dialogTitle;
  private static Image timerSprite;
  private static Image timerBarSprite;
  private static Image dialogBackground;
  private static Image dialogHeaderSprite;
  private static Image prefixIcon;
  /**
   * Per-row slots, six entries each, allocated by loadDialogSizes and filled by setDialogItem;
   * index is the row number.
   */
  private static Image[] itemIconSprites;
  private static Image[] itemFrameSprites;
  private static String[] itemTexts;
  private static String[] itemLabels;
  private static ProjectionHelper[] itemWidgets;
  private static Image actionSprite;
  private static ProjectionHelper actionWidget;
  private static boolean actionEnabled;
  private static GameObject activeMenu;
  /**
   * Raised when the remaining seconds reach zero; consumeTimerExpired reports it once and clears
   * it.
   */
  private static boolean timerExpired;
  /**
   * Public key flags raised by handleKeyEvent; this class never clears them, so callers must reset
   * them after reading.
   */
  public static boolean actionKeyPressed = false;
  public static boolean backKeyPressed = false;
  public static boolean menuKeyPressed = false;
  private static String headerText;
  private static String footerText;
  private static String[] menuEntries;
  private static Image menuFrame;
  /**
   * Stays true until loadMenuPanel has measured the panel.
   */
  private static boolean menuLoading = true;
  private static int menuWidth;
  private static int menuHeight;
  private static Image toolbarSprite;
  private static String titleText;
  private static int titleWidth;
  /**
   * Left group switch: enables the down and up arrows placed by setupSlots and the leftCount
   * changes.
   */
  private static boolean leftSlotActive;
  /**
   * Right group switch: enables the counter arrows placed by setupCounters and the rightCount
   * changes.
   */
  private static boolean rightSlotActive;
  /**
   * When clear, paintSlots moves the right group's down arrow 3 px lower and its up arrow 3 px
   * higher.
   */
  private static boolean slotTiltFlag;
  private static boolean slotsPresent;
  private static boolean slotsDirty;
  private static int rightRowX;
  private static int rightRowY;
  private static int rightRowEndX;
  private static int rightRowEndY;
  private static int slotHeight;
  private static int leftSlotX;
  private static int leftSlotY;
  private static int rightSlotX;
  private static int rightSlotY;
  private static int leftCount;
  private static int leftMax;
  private static int rightCount;
  private static int rightMax;
  /**
   * Four press timers in milliseconds-like units matching the delta given to tickSlotAnims; while
   * one is positive its arrow shows frame 1 and stays visible even at a count limit.
   */
  private static int leftAnim;
  private static int rightAnim;
  private static int leftFlashTimer;
  private static int rightFlashTimer;
  /**
   * Duration of frame 1 of the slot arrow animation, used as the length of every press timer.
   */
  private static int animFrameDelay;
  private static Image rightDownSprite;
  private static Image rightUpSprite;
  private static Image leftDownSprite;
  private static Image leftUpSprite;
  private static Image rightCounterSprite;
  private static Image leftCounterSprite;
  private static Image leftArrowSprite;
  private static Image rightArrowSprite;
  /**
   * Single store of nine-slice measurements written by cacheSlices with store set and read by
   * drawCachedSlices with useStore set; the dialog background uses it.
   */
  private static int sliceLeft;
  private static int sliceTop;
  private static int sliceCenterWidth;
  private static int sliceCenterHeight;
  private static int srcX;
  private static int srcY;
  private static int srcWidth;
  private static int srcHeight;
  private static int sliceLeftWidth;
  private static int sliceRightWidth;
  private static int sliceTopHeight;
  private static int sliceBottomHeight;
  private static int contentX;
  private static int contentWidth;
  private static int contentY;
  private static int contentHeight;
  /**
   * Slot table for the cached layouts; cacheSlices treats an entry of zero as a free slot.
   */
  private static int[] slotOccupancy;
  /**
   * Parallel arrays of ten slots each, from allocateSliceArrays; values are narrowed to short, so
   * measurements outside the short range wrap.
   */
  private static short[] sliceLeftCache;
  private static short[] sliceTopCache;
  private static short[] sliceCenterWidthCache;
  private static short[] sliceCenterHeightCache;
  private static short[] srcXCache;
  private static short[] srcYCache;
  private static short[] srcWidthCache;
  private static short[] srcHeightCache;
  private static short[] sliceLeftWidthCache;
  private static short[] sliceRightWidthCache;
  private static short[] sliceTopHeightCache;
  private static short[] sliceBottomHeightCache;
  private static short[] contentXCache;
  private static short[] contentWidthCache;
  private static short[] contentYCache;
  private static short[] contentHeightCache;

  public static int getMinScreenDimension() {
    return Math.min(DeviceInfo.getScreenWidth(), DeviceInfo.getScreenHeight());
  }

  public static int getCellHeight() {
    return cellHeight;
  }

  public static int getGridTop() {
    return gridTop;
  }

  public static int getRightColumnX() {
    return rightColumnX;
  }

  public static int getRightTextX() {
    return rightTextX;
  }

  public static int getGridLeft() {
    return gridLeft;
  }

  /**
   * Advances the dim arrow only while the cursor is enabled, the same condition under which
   * paintGame draws that arrow.
   */
  public static void updateHighlight(int delta) {
    if (CursorController.isEnabled()) {
      arrowDimSprite.update(delta);
    }
  }

  /**
   * Shows frame 1 of the value icon and restarts the dim arrow animation when the cursor is
   * enabled, frame 0 otherwise.
   */
  public static void resetHighlight() {
    if (CursorController.isEnabled()) {
      valueSprite.setFrame(1);
      arrowDimSprite.setAnimation(0, -1, false);
    } else
      valueSprite.setFrame(0);
  }

  /**
   * Paints the two HUD columns: for each, the text bar, its number widget, the icon and its
   * overlay; the right column also draws a partial fill over its bar and an arrow with a number
   * under it. Needs initLayout stage two first, since every sprite and widget used here is created
   * there.
   */
  public static void paintGame(GameCanvas canvas) {
    if (layoutReady) {
      Graphics graphics = canvas.getGraphics();
      int headerX = leftTextX;
      int headerY = leftTextY;
      // The left bar background is gridLeft pixels wide from leftTextX; listBar was positioned
      // over its middle in initLayout.
      drawHorizontalSlices(titleSprite, headerX, headerY, gridLeft);
      // listBar and titleBar had positions set in initLayout and are painted with -1, -1 here,
      // while valueBar below gets explicit coordinates.
      listBar.paint(-1, -1);
      // Icons are centred in their cell: with cellWidth 40 and cellHeight 30 the centre lies 20 px
      // right of the column start and 15 px below gridTop.
      int iconX = leftColumnX + cellWidth / 2;
      int iconY = gridTop + cellHeight / 2;
      iconSprite.paint(graphics, iconX, iconY);
      int frameX = leftCenterX;
      int frameY = leftCenterY;
      labelSprite.paint(graphics, frameX, frameY);
      int rightX = rightTextX;
      int rightY = rightTextY;
      drawHorizontalSlices(optionSprite, rightX, rightY, gridLeft);
      // Fill width is gridLeft * scrollOffsetX / scrollOffsetY: with a 60 px bar, progress 3 of a
      // range 12 gives 15 px. A zero range makes this division throw ArithmeticException.
      drawPartialSlices(optionFrameSprite, rightX, rightY, gridLeft, scrollOffsetX,
          scrollOffsetY);
      titleBar.paint(-1, -1);
      int valueX = rightColumnX + cellWidth / 2;
      int valueY = gridTop + cellHeight / 2;
      valueSprite.paint(graphics, valueX, valueY);
      int rightCenterXLocal = rightCenterX;
      int rightCenterYLocal = rightCenterY;
      // Same cursor test as updateHighlight and resetHighlight, so the animated dim arrow is drawn
      // only when it is also being advanced.
      if (CursorController.isEnabled())
        arrowDimSprite.paint(graphics, rightCenterXLocal, rightCenterYLocal);
      else
        arrowSprite.paint(graphics, rightCenterXLocal, rightCenterYLocal);
      // valueBar is centred horizontally on the arrow by subtracting half its current width.
      valueBar.paint(rightCenterXLocal - valueBar.width / 2, rightCenterYLocal);
    }
  }

  /**
   * Turns HUD painting on only in timed mode; any other call turns it off.
   */
  public static void setHighlightOn(boolean on) {
    if (on && TurnState.isTimedMode())
      layoutReady = true;
    else
      layoutReady = false;
  }

  public static boolean isLayoutComplete() {
    return menuReady;
  }

  public static void resetMenuFlags() {
    menuReady = false;
    dialogLayoutReady = false;
    optionsLayoutReady = false;
    itemsLayoutReady = false;
  }

  public static boolean isHorizontal() {
    return horizontalMode;
  }

  public static boolean isHighlightActive() {
    return highlightActive;
  }

  /**
   * Restarts the handle animation when turning on; the null test covers calls made before
   * initLayout has loaded the sprite.
   */
  public static void setHighlightActive(boolean on) {
    if (on && sliderBarSprite != null)
      sliderBarSprite.setAnimation(0, -1, false);
    highlightActive = on;
  }

  /**
   * No null test, so initLayout must have run first.
   */
  public static void moveCursor(int delta) {
    sliderBarSprite.update(delta);
  }

  /**
   * Outside horizontal mode the last banner and a dot are drawn on the fifth cell; the handle is
   * drawn in both modes at the position computed by initLayout.
   */
  public static void paintSlider(Graphics graphics) {
    if (!horizontalMode) {
      int x1 = sliderX + cellWidth / 2;
      int y1 = sliderY + cellHeight / 2;
      // Fifth cell centre is four cell steps right of the first: with sliderX 10, cellWidth 40 and
      // gap 10, x1 is 30 and x2 is 30 + 200 = 230.
      int x2 = x1 + (4 * cellWidth + 4 * sliderGap);
      bannerSprite5.paint(graphics, x2, y1);
      dotSprite.paint(graphics, x2, y1);
    }
    sliderBarSprite.paint(graphics, sliderHandleX, sliderHandleY);
  }

  /**
   * In horizontal mode draws one banner on each of the five cells, stepping cellWidth + sliderGap
   * between centres.
   */
  public static void paintBanner(GameCanvas canvas) {
    if (horizontalMode) {
      Graphics graphics = canvas.getGraphics();
      int x1 = sliderX + cellWidth / 2;
      int y1 = sliderY + cellHeight / 2;
      bannerLeftSprite.paint(graphics, x1, y1);
      int x2 = x1 + (cellWidth + sliderGap);
      bannerSprite2.paint(graphics, x2, y1);
      int x3 = x2 + (cellWidth + sliderGap);
      bannerSprite3.paint(graphics, x3, y1);
      int x4 = x3 + (cellWidth + sliderGap);
      bannerSprite4.paint(graphics, x4, y1);
      int x5 = x4 + (cellWidth + sliderGap);
      bannerSprite5.paint(graphics, x5, y1);
    }
  }

  /**
   * Moves from the first cell centre by index cell steps; index 2 with cellWidth 40 and gap 10
   * lands 100 px right of the first centre. No bounds check is made.
   */
  public static void paintSliderAt(GameCanvas canvas, int index) {
    Graphics graphics = canvas.getGraphics();
    int x = sliderX + (cellWidth >> 1);
    int y = sliderY + (cellHeight >> 1);
    for (int i = 0; i < index; i++)
      x += cellWidth + sliderGap;
    cursorSprite.paint(graphics, x, y);
  }

  /**
   * Draws a dot on each of the five cells except the one at skip; a skip outside 0 to 4 draws all
   * five.
   */
  public static void paintSliderSkipping(GameCanvas canvas, int skip) {
    Graphics graphics = canvas.getGraphics();
    int x = sliderX + (cellWidth >> 1);
    int y = sliderY + (cellHeight >> 1);
    for (int i = 0; i < 5; i++) {
      if (skip != i)
        dotSprite.paint(graphics, x, y);
      x += cellWidth + sliderGap;
    }
  }

  public static void setHorizontal(boolean horizontal) {
    horizontalMode = horizontal;
  }

  /**
   * Runs in three stages, each guarded by its own flag. Without force each call finishes only the
   * first pending stage and returns, so three calls are needed before menuReady and
   * isLayoutComplete turn true; with force all three stages run in one call.
   */
  public static void initLayout(boolean force) {
    if (!dialogLayoutReady || force) {
      int screenW = DeviceInfo.getScreenWidth();
      int screenH = DeviceInfo.getScreenHeight();
      int iconW = ImageFactory.get(65601, true).getWidth();
      int iconH = ImageFactory.get(65601, true).getHeight();
      int gap;
      // Five cells with six equal gaps: screen 240 wide and icons 40 wide give gap (240 - 200) / 6
      // = 6, and the first cell starts at x = 6.
      int leftX = (gap = (screenW - iconW * 5) / 6);
      // The strip row sits one icon height above the screen bottom, then is raised further by the
      // device's bottom bar height.
      int topY = screenH - iconH;
      sliderBarSprite = ImageFactory.get(65604, true);
      int barY = topY - DeviceInfo.getBottomBarHeight();
      cellWidth = iconW;
      cellHeight = iconH;
      sliderX = leftX;
      sliderY = barY;
      sliderGap = gap;
      cursorSprite = ImageFactory.get(65783, true);
      dotSprite = ImageFactory.get(65690, true);
      bannerLeftSprite = ImageFactory.get(65756, true);
      bannerSprite2 = ImageFactory.get(65596, true);
      bannerSprite3 = ImageFactory.get(65771, true);
      bannerSprite4 = ImageFactory.get(65602, true);
      bannerSprite5 = ImageFactory.get(65701, true);
      sliderBarSprite.setFrame(0);
      // Handle is centred on the fifth cell: sliderX plus four steps plus half the difference
      // between cell and handle widths (the shift applies to that difference). A cell 40 wide and
      // a handle 20 wide add 10 px.
      sliderHandleX = sliderX + 4 * cellWidth + 4 * sliderGap
          + (cellWidth - sliderBarSprite.getWidth() >> 1);
      int rowY = sliderY;
      FrameRect rect = sliderBarSprite.getRect(0);
      // The handle sits directly above the strip row, raised by the height of its frame 0
      // rectangle.
      sliderHandleY = rowY - rect.height;
      dialogLayoutReady = true;
      if (!force)
        return;
    }
    if (!optionsLayoutReady || force) {
      // Stage two lays out the HUD columns; compact input uses a spacing of 4 px, otherwise 2 px.
      boolean compact = InputState.isCompact();
      int screenW = DeviceInfo.getScreenWidth();
      int iconW = ImageFactory.get(65601, true).getWidth();
      int iconH = ImageFactory.get(65601, true).getHeight();
      int half;
      // half is half the icon width and quarter a quarter of that: icon width 40 gives 20 and 5.
      int quarter = (half = iconW / 2) / 4;
      int totalW = screenW;
      int spacing;
      if (compact) spacing = 4; else spacing = 2;
      // Each column is the visible icon part (iconW - half) plus a bar gap wide; the gap takes
      // what is left of the screen after three spacings and two icon parts, halved. Screen 240,
      // spacing 2, icon 40: (240 - 6 - 40) / 2 = 97.
      int gap = (totalW - spacing * 3 - 2 * (iconW - half)) / 2;
      int blockW = 0;
      // The loop adds two columns and one spacing between them: 2 * (20 + 97) + 2 = 236 in the
      // example above.
      for (int i = 0; i < 2; i++) {
        blockW = blockW + (iconW - half) + gap;
        if (i < 1) blockW += spacing;
      }
      // Centres that block on the screen, then shifts it left by half the difference between the
      // icon's full width and its frame 0 width.
      int startX = (screenW - blockW) / 2
          - (iconW - ImageFactory.get(65601, true).getFrameWidth(0)) / 2;
      gridLeft = gap;
      gridTop = 3;
      leftColumnX = startX;
      iconSprite = new Image();
      // Filled through copyTo into a new Image instead of keeping the factory's returned object;
      // valueSprite below is built the same way and is the one resetHighlight changes frames on.
      ImageFactory.get(65601, true).copyTo(iconSprite);
      labelSprite = ImageFactory.get(65769, true);
      iconFrameSprite = ImageFactory.get(65821, true);
      leftCenterX = leftColumnX + iconW / 2;
      leftCenterY = gridTop + iconH / 2;
      // The left text bar begins where the icon's visible part ends, so the icon overlaps the
      // bar's left end.
      int leftTextXPos = startX + (iconW - half);
      titleSprite = new Image();
      ImageFactory.get(65681, true).copyTo(titleSprite);
      leftTextX = leftTextXPos;
      // Bar is centred vertically in the icon row.
      leftTextY = gridTop + (iconH - titleSprite.getHeight()) / 2;
      (listBar = new ProjectionHelper()).setMinDigits(2);
      // listBar shows at least two digits and is placed at the bar's vertical middle, gap/2 +
      // quarter pixels right of the bar start.
      listBar.setAnchor(3);
      listBar.setPosition(leftTextX + gap / 2 + quarter, leftTextY + titleSprite.getHeight() / 2);
      int rightStart;
      // The right column starts one bar width plus the spacing after the left bar begins.
      rightColumnX = rightStart = leftTextXPos + (gap + spacing);
      valueSprite = new Image();
      ImageFactory.get(65601, true).copyTo(valueSprite);
      arrowSprite = ImageFactory.get(65751, true);
      arrowDimSprite = ImageFactory.get(65823, true);
      // valueBar, created next with anchor 6, has no position set; paintGame gives it one centred
      // under the arrow.
      rightCenterX = rightColumnX + iconW / 2;
      rightCenterY = gridTop + iconH / 2;
      (valueBar = new ProjectionHelper()).setAnchor(6);
      int rightTextXPos = rightStart + (iconW - half);
      optionSprite = new Image();
      ImageFactory.get(65748, true).copyTo(optionSprite);
      optionFrameSprite = ImageFactory.get(65644, true);
      rightTextX = rightTextXPos;
      rightTextY = gridTop + (iconH - optionSprite.getHeight()) / 2;
      (titleBar = new ProjectionHelper()).setPosition(rightTextX + gap / 2 + quarter,
          rightTextY + optionSprite.getHeight() / 2);
      // titleBar uses the same placement rule over the right bar as listBar over the left one.
      titleBar.setAnchor(3);
      optionsLayoutReady = true;
      if (!force)
        return;
    }
    // Stage three only sets the completion flags.
    if (!itemsLayoutReady || force) {
      itemsLayoutReady = true;
      menuReady = true;
      if (!force)  return;
    }
  }

  public static void setHighlight(boolean on) {
    if (on)
      setHighlightActive(true);
    else
      setHighlightActive(false);
  }

  /**
   * titleBar shows the raw value, while the fill stores progress within the range: value 7 with
   * min 2 and max 12 stores 5 of 10, a half-filled bar.
   */
  public static void setSliderRange(int value, int min, int max) {
    titleBar.setValue(value);
    scrollOffsetX = value - min;
    scrollOffsetY = max - min;
  }

  public static void setValueBarPos(int pos) {
    valueBar.setValue(pos);
  }

  /**
   * Stores the score, then shows the bonus, not the score, on the left number widget.
   */
  public static void setScoreAndRefresh(int score) {
    ScoreKeeper.setScore(score);
    setListBarPos(ScoreKeeper.getBonus());
  }

  /**
   * Updates both the widget's display and its own value; does nothing until initLayout stage two
   * has created listBar.
   */
  public static void setListBarPos(int pos) {
    if (listBar != null) {
      listBar.display.setValue(pos);
      listBar.setValue(pos);
    }
  }

  public static void disableHints() {
    HintController.setEnabled(false);
  }

  public static void resetHints() {
    HintController.reset();
  }

  public static int getPollCount() {
    return pollCount;
  }

  public static int getBootState() {
    return bootState;
  }

  public static boolean isLoadingReady() {
    return loadingReady;
  }

  /**
   * Counting mode loads nothing and returns the total step count.
   */
  public static void pollBootState() {
    bootState = loadLoadingStep(true);
  }

  // Loads one loading-screen resource per call; with check set it only counts the steps.
  public static int loadLoadingStep(boolean check) {
    // pollCount grows only in load mode, so it counts load attempts, not counting passes.
    int count = 0;
    if (!check) pollCount++;
    // In counting mode each resource step adds one and falls through. In load mode the first
    // missing resource is loaded and the method returns 0, so each call loads at most one item and
    // later calls skip what is already there.
    if (check) count++;
    else if (loadingSpinner == null) {
      (loadingSpinner = ImageFactory.get(65843, true)).setAnimation(0, -1, true);
      return 0;
    }
    if (check) count++;
    else if (loadingBar == null) {
      // loadingFrame is the bar's frame 0 rectangle; its height drives both the block height here
      // and the bar placement in paintLoadingScreen.
      loadingFrame = (loadingBar = ImageFactory.get(65814, true)).getRect(0);
      return 0;
    }
    if (check) count++;
    else if (loadingDigits == null) {
      loadingDigits = ImageFactory.get(65666, true);
      return 0;
    }
    if (check) count++;
    else if (loadingLabel == null) {
      loadingLabel = ImageFactory.get(65773, true);
      return 0;
    }
    if (check) count++;
    else if (loadingText == null) {
      loadingText = DeviceInfo.getString(219);
      return 0;
    }
    // Counting mode ends here: five resource steps plus this final step gives 6.
    if (check) return count + 1;
    // Once everything is loaded, this final step runs on every load-mode call, refreshing the
    // score snapshot and the block height each time.
    String.valueOf(loadingCount = ScoreKeeper.getScore());
    TextFont font;
    // Same font choice as paintLoadingScreen, so the measured height matches what is drawn.
    if (DCmDollars.useSmallFont())
      font = DCmDollars.getSmallFont();
    else
      font = DCmDollars.getFont();
    // Non-compact sum: frame height + 8, label + 12, font + 4, digits. Frame 40, label 20, font 16
    // and digits 12 give 48 + 32 + 32 = 112. Compact uses half the frame height + 4 and label + 4,
    // giving 24 + 24 + 32 = 80.
    textBlockHeight = 0;
    if (!InputState.isCompact()) {
      int current = textBlockHeight;
      FrameRect frame = loadingFrame;
      textBlockHeight = current + (frame.height + 8);
    } else {
      int current = textBlockHeight;
      FrameRect frame = loadingFrame;
      textBlockHeight = current + frame.height / 2 + 4;
    }
    if (!InputState.isCompact()) {
      textBlockHeight += loadingLabel.getHeight() + 12;
    } else
      textBlockHeight += loadingLabel.getHeight() + 4;
    textBlockHeight += font.getHeight() + 4 + loadingDigits.getHeight();
    loadingReady = true;
    return 0;
  }

  /**
   * Releases the four factory images, clears every loading field and resets the counters, so the
   * next loadLoadingStep calls start again from the spinner.
   */
  public static void releaseLoadingResources() {
    ImageFactory.release(65843);
    ImageFactory.release(65814);
    ImageFactory.release(65666);
    ImageFactory.release(65773);
    loadingText = null;
    loadingBar = null;
    loadingFrame = null;
    loadingDigits = null;
    loadingLabel = null;
    loadingSpinner = null;
    pollCount = 0;
    loadingCount = 0;
    loadingReady = false;
    System.gc();
  }

  /**
   * Each sprite is null-checked because this may run while only some steps have loaded.
   */
  public static void updateLoadingAnim(int delta) {
    if (loadingSpinner != null)
      loadingSpinner.update(delta);
    if (loadingBar != null)
      loadingBar.update(delta);
    if (loadingLabel != null)
      loadingLabel.update(delta);
  }

  /**
   * Draws a filled background, the spinner at screen centre, then the bar, label, text and score
   * digits as one block centred vertically using textBlockHeight.
   */
  public static void paintLoadingScreen(Graphics graphics) {
    if (!loadingReady)  return;
    int screenW = DeviceInfo.getScreenWidth();
    int screenH = DeviceInfo.getScreenHeight();
    graphics.setColor(10667237);
    graphics.fillRect(0, 0, screenW, screenH);
    // If painting the spinner throws, it is released, fetched again with its animation restarted
    // and painted once more; a second failure propagates to the caller.
    if (loadingSpinner != null)
      try {
        loadingSpinner.paint(graphics, screenW >> 1, screenH >> 1);
      } catch (Exception e) {
        if (loadingSpinner != null) {
          loadingSpinner.release();
          loadingSpinner = null;
          System.gc();
        }
        (loadingSpinner = ImageFactory.get(65843, true)).setAnimation(0, -1, true);
        loadingSpinner.paint(graphics, screenW >> 1, screenH >> 1);
      }
    TextFont font;
    if (DCmDollars.useSmallFont())
      font = DCmDollars.getSmallFont();
    else
      font = DCmDollars.getFont();
    int centerX = screenW >> 1;
    // Block top: screen height 320 and block height 112 put it at y = 104.
    int startY = (screenH - textBlockHeight) / 2;
    int y;
    // Non-compact draws the bar at full size centred half a frame below the block top and then
    // moves down a full frame height.
    if (!InputState.isCompact()) {
      int textY = startY + loadingFrame.height / 2;
      loadingBar.paint(graphics, centerX, textY);
      y = textY + loadingFrame.height / 2;
    } else {
      // Compact sets the canvas scale to 512, 512 for the bar and back to 1024, 1024 after, and
      // moves down half the frame height in quarter steps, matching the compact term in
      // loadLoadingStep.
      int textY = startY + loadingFrame.height / 4;
      GameCanvas canvas;
      (canvas = DeviceInfo.getCanvas()).setScale(512, 512);
      loadingBar.paint(graphics, centerX, textY);
      canvas.setScale(1024, 1024);
      y = textY + loadingFrame.height / 4;
    }
    if (!InputState.isCompact()) y += 8;
    else y += 4;
    // The label's left edge is placed half its width left of centre.
    loadingLabel.paint(graphics, centerX - (loadingLabel.getWidth() >> 1), y);
    int digitsY;
    if (!InputState.isCompact())
      digitsY = y + (loadingLabel.getHeight() + 12);
    else
      digitsY = y + (loadingLabel.getHeight() + 4);
    // The text sits labelHeight + 12 (compact: + 4) below the label top, the same spacing counted
    // in textBlockHeight.
    font.drawString(graphics, loadingText, centerX, digitsY, 17);
    // Digits start 4 px plus two thirds of a font height below the text: font height 18 gives 4 +
    // 12 = 16.
    int countY = digitsY + (4 + (font.getHeight() << 1) / 3);
    // A single-digit count is drawn as one frame, centred.
    if (loadingCount < 10) {
      loadingDigits.setFrame(loadingCount);
      loadingDigits.paint(graphics, centerX - (loadingDigits.getWidth() >> 1), countY);
      return;
    }
    // Larger counts are drawn digit by digit from the right: the first loop adds up each digit
    // frame's width, the second starts half that total right of centre and moves left per digit.
    // For 305 it draws 5, then 0, then 3, ending with 3 leftmost.
    int totalW = 0;
    int sumW = 0;
    int remaining = loadingCount;
    do {
      loadingDigits.setFrame(remaining % 10);
      sumW += loadingDigits.getRect(0).width;
    } while ((remaining /= 10) != 0);
    int drawX = centerX + (sumW >> 1);
    int digits = loadingCount;
    do {
      loadingDigits.setFrame(digits % 10);
      drawX -= loadingDigits.getRect(0).width;
      loadingDigits.paint(drawX, countY);
    } while ((digits /= 10) != 0);
  }

  /**
   * Created on first use and reused afterwards.
   */
  public static Font getDefaultFont() {
    if (defaultFont == null)
      defaultFont = new Font(65797, true);
    return defaultFont;
  }

  public static void markTimerExpired() {
    timerExpired = true;
  }

  /**
   * Reports an expiry once; a second call returns false until the timer expires again.
   */
  public static boolean consumeTimerExpired() {
    if (timerExpired) {
      timerExpired = false;
      return true;
    }
    return false;
  }

  public static Image getTimerSprite() {
    return timerSprite;
  }

  public static Image getTimerBarSprite() {
    return timerBarSprite;
  }

  /**
   * Needs loadDialogSizes to have loaded the timer sprite.
   */
  public static int getTimerHeight() {
    return timerSprite.getHeight();
  }

  public static GameObject getActiveMenu() {
    return activeMenu;
  }

  public static void setActiveMenu(GameObject menu) {
    activeMenu = menu;
  }

  /**
   * Takes the largest width and height over thirteen icon images, so the text column in
   * paintDialog (maxIconWidth + 2 right of the icon) lines up on every row. Also allocates the
   * six-entry row arrays and loads the header, prefix and timer sprites, so it must run before any
   * show dialog method.
   */
  public static void loadDialogSizes() {
    maxIconWidth = ImageFactory.get(65627, true).getWidth();
    maxIconHeight = ImageFactory.get(65627, true).getHeight();
    int width1 = ImageFactory.get(65588, true).getWidth();
    int height1 = ImageFactory.get(65588, true).getHeight();
    if (width1 > maxIconWidth) maxIconWidth = width1;
    if (height1 > maxIconHeight) maxIconHeight = height1;
    int width2 = ImageFactory.get(65692, true).getWidth();
    int height2 = ImageFactory.get(65692, true).getHeight();
    if (width2 > maxIconWidth) maxIconWidth = width2;
    if (height2 > maxIconHeight) maxIconHeight = height2;
    int width3 = ImageFactory.get(65615, true).getWidth();
    int height3 = ImageFactory.get(65615, true).getHeight();
    if (width3 > maxIconWidth) maxIconWidth = width3;
    if (height3 > maxIconHeight) maxIconHeight = height3;
    int width4 = ImageFactory.get(65794, true).getWidth();
    int height4 = ImageFactory.get(65794, true).getHeight();
    if (width4 > maxIconWidth) maxIconWidth = width4;
    if (height4 > maxIconHeight) maxIconHeight = height4;
    int width5 = ImageFactory.get(65669, true).getWidth();
    int height5 = ImageFactory.get(65669, true).getHeight();
    if (width5 > maxIconWidth) maxIconWidth = width5;
    if (height5 > maxIconHeight) maxIconHeight = height5;
    int width6 = ImageFactory.get(65767, true).getWidth();
    int height6 = ImageFactory.get(65767, true).getHeight();
    if (width6 > maxIconWidth) maxIconWidth = width6;
    if (height6 > maxIconHeight) maxIconHeight = height6;
    int width7 = ImageFactory.get(65752, true).getWidth();
    int height7 = ImageFactory.get(65752, true).getHeight();
    if (width7 > maxIconWidth) maxIconWidth = width7;
    if (height7 > maxIconHeight) maxIconHeight = height7;
    int width8 = ImageFactory.get(65676, true).getWidth();
    int height8 = ImageFactory.get(65676, true).getHeight();
    if (width8 > maxIconWidth) maxIconWidth = width8;
    if (height8 > maxIconHeight) maxIconHeight = height8;
    int width9 = ImageFactory.get(65805, true).getWidth();
    int height9 = ImageFactory.get(65805, true).getHeight();
    if (width9 > maxIconWidth) maxIconWidth = width9;
    if (height9 > maxIconHeight) maxIconHeight = height9;
    int width10 = ImageFactory.get(65622, true).getWidth();
    int height10 = ImageFactory.get(65622, true).getHeight();
    if (width10 > maxIconWidth) maxIconWidth = width10;
    if (height10 > maxIconHeight) maxIconHeight = height10;
    int width11 = ImageFactory.get(65819, true).getWidth();
    int height11 = ImageFactory.get(65819, true).getHeight();
    if (width11 > maxIconWidth) maxIconWidth = width11;
    if (height11 > maxIconHeight) maxIconHeight = height11;
    int width12 = ImageFactory.get(65703, true).getWidth();
    int height12 = ImageFactory.get(65703, true).getHeight();
    if (width12 > maxIconWidth) maxIconWidth = width12;
    if (height12 > maxIconHeight) maxIconHeight = height12;
    // Every icon row is as tall as this image.
    rowHeight = ImageFactory.get(65657, true).getHeight();
    itemIconSprites = new Image[6];
    itemFrameSprites = new Image[6];
    itemTexts = new String[6];
    itemLabels = new String[6];
    itemWidgets = new ProjectionHelper[6];
    dialogHeaderSprite = ImageFactory.get(65712, true);
    prefixIcon = ImageFactory.get(65643, true);
    timerSprite = ImageFactory.get(65812, true);
    timerBarSprite = ImageFactory.get(65743, true);
    // store set writes the single nine-slice store, which paintDialog reads with useStore true;
    // the slot argument is ignored in that mode.
    cacheSlices(dialogBackground = ImageFactory.get(65704, true), true, false, 0);
  }

  /**
   * Releases each row's sprites and the action sprite and clears the row data; needs
   * loadDialogSizes first, since it indexes the six-entry arrays.
   */
  public static void releaseDialogResources() {
    itemTexts = null;
    itemTexts = new String[6];
    for (int i = 0; i < 6; i++) {
      if (itemIconSprites[i] != null) {
        itemIconSprites[i].release();
        itemIconSprites[i] = null;
      }
      if (itemFrameSprites[i] != null) {
        itemFrameSprites[i].release();
        itemFrameSprites[i] = null;
      }
      itemTexts[i] = null;
      itemLabels[i] = null;
      itemWidgets[i] = null;
    }
    actionWidget = null;
    if (actionSprite != null) {
      actionSprite.release();
      actionSprite = null;
    }
  }

  /**
   * Sets the dialog width to the full screen width and adds up the height row by row. Example,
   * type 2 in timed mode with a 16 px font and 20 px header: 20 + 4 = 24, a 14 px timer row + 4
   * gives 42, two 30 px rows give 102, and the final 8 gives 110.
   */
  private static void layoutDialog(int type) {
    dialogType = type;
    int screenW;
    dialogWidth = screenW = DeviceInfo.getScreenWidth();
    dialogHeight = 0;
    if (dialogTitle != null) {
      TextFont font = DCmDollars.getFont();
      Image headerImg = ImageFactory.get(65712, true);
      // Title row is as tall as the larger of the title font and the header sprite.
      if (font.getHeight() > headerImg.getHeight()) dialogHeight += font.getHeight();
      else dialogHeight += headerImg.getHeight();
      dialogHeight += 4;
    }
    else  dialogHeight += 4;
    // Only type 7 has the prefix row.
    if (dialogType == 7) {
      hasPrefixRow = true;
      dialogHeight += prefixIcon.getHeight();
    }
    else hasPrefixRow = false;
    // A timer row exists only in timed mode and only for types 1, 2 and 5.
    if (TurnState.isTimedMode()
        && (dialogType == 1 || dialogType == 2 || dialogType == 5)) {
      hasTimerRow = true;
      dialogHeight = (dialogHeight += timerSprite.getHeight()) + 4;
    }
    else hasTimerRow = false;
    // Types 4 to 8 show wrapped text lines; type 5 alone sets its action to side-by-side layout
    // with anchor 6.
    if (dialogType == 4 || dialogType == 5 || dialogType == 6
        || dialogType == 8 || dialogType == 7) {
      hasOptionsRow = true;
      actionEnabled = true;
      if (dialogType == 5) {
        actionEnabled = false;
        actionWidget.setAnchor(6);
      }
      // Counts wrapped lines up to the first null entry.
      for (int i = 0; i < itemTexts.length && itemTexts[i] != null; i++)
        dialogHeight += DCmDollars.getFont().getHeight();
      // The action row adds 4 px plus the action sprite height; type 4 clears the action first, so
      // it has no such row.
      if (actionWidget != null)
        dialogHeight = (dialogHeight += 4) + actionSprite.getHeight();
    }
    else hasOptionsRow = false;
    // Icon dialogs replace itemTexts with a fresh array here, dropping wrapped text left by an
    // earlier text dialog; that is why their show methods call setDialogItem only after this.
    if (itemCount > 0) {
      itemTexts = new String[6];
      dialogHeight += itemCount * rowHeight;
    }
    // Bottom padding.
    dialogHeight += 8;
  }

  /**
   * In timed mode, for types 1, 2 and 5 with an active menu, recomputes the remaining seconds from
   * a start time read from that object: attribute 111 for type 1, 108 for type 2, time minus time
   * offset for type 5. A missing attribute leaves the timer as it was. End 65000 and start 20500
   * give 44 s.
   */
  public static void updateTimer() {
    if (TurnState.isTimedMode()) {
      GameObject obj = activeMenu;
      if ((dialogType == 1 || dialogType == 2 || dialogType == 5)
          && obj != null) {
        Attribute attr = null;
        if (dialogType == 1)
          attr = obj.getAttribute(111);
        else if (dialogType == 2)
          attr = obj.getAttribute(108);
        if (attr != null || dialogType == 5) {
          if (dialogType == 5)
            timerStart = obj.getTime() - obj.getTimeOffset();
          else
            timerStart = attr.getValue();
          int start = timerStart;
          int seconds;
          if ((seconds = (timerEnd - start) / 1000) <= 0) {
            seconds = 0;
            timerExpired = true;
          }
          timerSeconds = seconds;
        }
      }
      // For an unpaused type 5 dialog the action widget also shows the object's current count.
      if (dialogType == 5 && obj != null && !obj.isPaused())
        actionWidget.setValue(obj.getCount());
    }
  }

  public static void paintDialog(GameCanvas canvas) {
    Graphics graphics = canvas.getGraphics();
    int screenW = DeviceInfo.getScreenWidth();
    int screenH = DeviceInfo.getScreenHeight();
    // The box is centred on the screen using the size layoutDialog computed.
    int x = (screenW - dialogWidth) / 2;
    int y = (screenH - dialogHeight) / 2;
    drawCachedSlices(canvas, dialogBackground, true, 0, x, y, dialogWidth,
        dialogHeight);
    if (dialogTitle != null) {
      TextFont font;
      // When the title font is taller than the header sprite, the sprite is centred on the taller
      // line (offset (font - sprite) / 2) and the text is drawn 3 px above the box top; otherwise
      // the text is centred inside the sprite. Font 20 and sprite 14 give a 3 px offset.
      if ((font = DCmDollars.getTitleFont()).getHeight() > dialogHeaderSprite.getHeight()) {
        int offY = (font.getHeight() - dialogHeaderSprite.getHeight()) / 2;
        drawHorizontalSlices(dialogHeaderSprite, x, y + offY, dialogWidth);
        int cx = x + dialogWidth / 2;
        font.drawString(canvas.getGraphics(), dialogTitle, cx, y - 3, 17);
        y += font.getHeight();
      } else {
        int offY = (dialogHeaderSprite.getHeight() - font.getHeight()) / 2;
        drawHorizontalSlices(dialogHeaderSprite, x, y, dialogWidth);
        int cx = x + dialogWidth / 2;
        font.drawString(canvas.getGraphics(), dialogTitle, cx, y + offY, 17);
        y += dialogHeaderSprite.getHeight();
      }
    }
    if (hasPrefixRow) {
      int px = (screenW - dialogWidth) / 2;
      // With no title the prefix row is pushed down 4 px.
      if (dialogTitle == null) y += 4;
      drawHorizontalSlices(prefixIcon, px, y, dialogWidth);
      y += prefixIcon.getHeight();
    }
    y += 4;
    if (hasTimerRow) {
      int rowY = y;
      int start = timerStart;
      int end = timerEnd;
      // The timer bar is inset 2 px on each side and its fill 1 px more; the fill covers (barW -
      // 2) * timerStart / timerEnd, so timerEnd must not be zero.
      int barW = dialogWidth - 4;
      int barX = (screenW - dialogWidth) / 2 + 2;
      drawHorizontalSlices(timerSprite, barX, y, barW);
      drawPartialSlices(timerBarSprite, barX + 1, y, barW - 2, start, end);
      int textX = barX + barW / 2;
      int textY = rowY + timerSprite.getHeight() / 2;
      // Remaining seconds are drawn centred on the bar.
      Font.drawNumber(graphics, timerSeconds, -1, textX, textY, 17,
          DCmDollars.getFont());
      y = rowY + timerSprite.getHeight();
      y += 4;
    }
    if (hasOptionsRow) {
      TextFont font = DCmDollars.getFont();
      int cx = (screenW - dialogWidth) / 2 + dialogWidth / 2;
      // Text lines are centred on the dialog, one font height apart, up to the first null line.
      for (int i = 0; i < itemTexts.length && itemTexts[i] != null; i++) {
        font.drawString(graphics, itemTexts[i], cx, y, 17);
        y += font.getHeight();
      }
      if (actionWidget != null) {
        int actionY = y + (4 + actionSprite.getHeight() / 2);
        // Enabled action: sprite and widget are both centred on the same point, and painting ends
        // here.
        if (actionEnabled) {
          actionSprite.paint(cx, actionY);
          actionWidget.paint(cx, actionY);
          return;
        }
        // Disabled action (type 5): sprite and widget sit side by side with 2 px between, the pair
        // centred. Sprite 20 and widget 30 wide give a 52 px block starting 26 px left of centre;
        // the sprite centre is 16 px left and the widget 4 px left of centre.
        int actionW = actionSprite.getWidth();
        ProjectionHelper widget = actionWidget;
        int blockW = actionW + widget.width + 2;
        int blockX = (screenW - dialogWidth) / 2 + dialogWidth / 2
            - blockW / 2;
        int spriteX = blockX + actionSprite.getWidth() / 2;
        actionSprite.paint(spriteX, actionY);
        int widgetX = (screenW - dialogWidth) / 2 + dialogWidth / 2
            - blockW / 2 + actionSprite.getWidth() + 2;
        actionWidget.paint(widgetX, actionY);
        return;
      }
    } else {
      // Icon rows use the small font; if it is taller than a row, drawing starts higher by the
      // difference so the text fits.
      TextFont font;
      if ((font = DCmDollars.getSmallFont()).getHeight() > rowHeight)
        y -= font.getHeight() - rowHeight;
      int rowStart = y;
      for (int i = 0; i < itemCount; i++) {
        int colX = (screenW - dialogWidth) / 2;
        int offX;
        if (font.getHeight() > rowHeight)
          offX = (font.getHeight() - rowHeight) / 2;
        else
          offX = (rowHeight - font.getHeight()) / 2;
        // offX is half the difference between font and row heights, used to centre whichever is
        // shorter.
        colX++;
        int rowTop = rowStart;
        if (font.getHeight() > rowHeight) rowTop += offX;
        // The row background strip comes from the frameId given to setDialogItem and spans the
        // dialog width less 2 px.
        if (itemIconSprites[i] != null)
          drawHorizontalSlices(itemIconSprites[i], colX, rowTop,
              dialogWidth - 2);
        int labelRowTop = rowTop;
        // For type 4 the icon sits just left of the centred text; otherwise it is one more pixel
        // right of the row start.
        if (dialogType == 4) {
          colX = (screenW - dialogWidth) / 2 + dialogWidth / 2
              - font.stringWidth(itemTexts[i]) / 2 - 2 - maxIconWidth;
        } else  colX++;
        if (itemFrameSprites[i] != null)
          itemFrameSprites[i].paint(colX,
              rowTop + (rowHeight - itemFrameSprites[i].getHeight()) / 2);
        int textX;
        // Text starts maxIconWidth + 2 past the icon's left edge, so rows with narrower icons
        // still align.
        if (dialogType == 4)
          textX = (screenW - dialogWidth) / 2 + dialogWidth / 2;
        else
          textX = colX + (maxIconWidth + 2);
        int textAnchorY = rowStart;
        int textAlign;
        if (dialogType == 4)
          textAlign = 17;
        else
          textAlign = 20;
        if (font.getHeight() > rowHeight)
          font.drawString(graphics, itemTexts[i], textX, textAnchorY, textAlign);
        else
          font.drawString(graphics, itemTexts[i], textX, textAnchorY + offX,
              textAlign);
        // Right column: a number widget or a text label right-aligned 2 px inside the dialog edge
        // and centred in the row.
        int widgetX = (screenW - dialogWidth) / 2 + dialogWidth - 2;
        int widgetY = labelRowTop;
        if (itemWidgets[i] != null) {
          ProjectionHelper w = itemWidgets[i];
          int h = rowHeight;
          ProjectionHelper w1 = itemWidgets[i];
          w.paint(widgetX, widgetY + (h - w1.display.getHeight()) / 2);
        }
        else if (itemLabels[i] != null)
          font.drawString(graphics, itemLabels[i], widgetX,
              widgetY + (rowHeight - font.getHeight()) / 2, 24);
        // Rows are stacked rowHeight apart regardless of font height.
        rowStart += rowHeight;
      }
    }
  }

  /**
   * One icon row (type 3): a fixed label with a number widget in mode 7 showing timeout.
   */
  public static void showConfirmDialog(String title, int timeout) {
    itemCount = 1;
    dialogTitle = title;
    layoutDialog(3);
    setDialogItem(0, TextStore.get(277), null, timeout, 7, null,
        65615, 65657);
  }

  /**
   * Puts timeout in place of the first %U in a stored text, wraps it to the screen width less 4 px
   * and clears the action, so type 4 shows only text lines.
   */
  public static void showWrappedDialog(String title, int timeout) {
    itemCount = 0;
    dialogTitle = title;
    String text = replaceTokenInt(TextStore.get(276), timeout);
    itemTexts = null;
    int screenW;
    itemTexts = TextWrapper.wrap(text, DCmDollars.getFont(),
        (screenW = DeviceInfo.getScreenWidth()) - 4);
    actionSprite = null;
    actionWidget = null;
    layoutDialog(4);
  }

  /**
   * Type 1 with five rows; the end and start values give the seconds shown, and a non-positive
   * difference marks the timer expired at once.
   */
  public static void showSettingsDialog(String title, int start, int end, int opt0, int opt1, int opt2, int opt3, int opt4) {
    itemCount = 5;
    dialogTitle = title;
    timerStart = start;
    timerEnd = end;
    int seconds;
    if ((seconds = (end - start) / 1000) <= 0) {
      seconds = 0;
      timerExpired = true;
    }
    timerSeconds = seconds;
    layoutDialog(1);
    setDialogItem(0, TextStore.get(264), null, opt0, 1, null, 65627,
        65657);
    setDialogItem(1, TextStore.get(272), null, opt1, 6, null, 65588,
        65740);
    setDialogItem(2, TextStore.get(273), null, opt2, 0, null, 65692,
        65762);
    // Row 3 shows opt3 / 100 in integer division: 250 shows 2.
    setDialogItem(3, TextStore.get(267), null, opt3 / 100, 7, null,
        65615, 65740);
    // Row 4 passes mode -1 and a name, so it shows a text label and an icon picked by opt4 instead
    // of a widget.
    setDialogItem(4, TextStore.get(274), null, 0, -1,
        MapSet.getName(opt4), MapSet.getIconId(opt4), 65762);
  }

  /**
   * Type 2 with two rows, same timer setup as showSettingsDialog.
   */
  public static void showTwoOptionDialog(String title, int start, int end, int opt0, int opt1) {
    itemCount = 2;
    dialogTitle = title;
    timerStart = start;
    timerEnd = end;
    int seconds;
    if ((seconds = (end - start) / 1000) <= 0) {
      seconds = 0;
      timerExpired = true;
    }
    timerSeconds = seconds;
    layoutDialog(2);
    setDialogItem(0, TextStore.get(264), null, opt0, 1, null, 65627,
        65657);
    setDialogItem(1, TextStore.get(269), null, opt1, 0, null, 65692,
        65740);
  }

  /**
   * Type 5: a fixed wrapped text, a timer, and an action sprite with a number widget in mode 1
   * that updateTimer keeps at the object's count.
   */
  public static void showTimerDialog(String title, int start, int end, int value) {
    itemCount = 0;
    dialogTitle = title;
    timerStart = start;
    timerEnd = end;
    int seconds;
    if ((seconds = (end - start) / 1000) <= 0) {
      seconds = 0;
      timerExpired = true;
    }
    timerSeconds = seconds;
    itemTexts = null;
    int screenW;
    itemTexts = TextWrapper.wrap(TextStore.get(199),
        DCmDollars.getFont(), (screenW = DeviceInfo.getScreenWidth()) - 4);
    actionSprite = new Image();
    ImageFactory.get(65769, true).copyTo(actionSprite);
    (actionWidget = new ProjectionHelper(value, 1)).setFont(getDefaultFont());
    actionWidget.setAnchor(3);
    // layoutDialog switches this action to side-by-side with anchor 6.
    layoutDialog(5);
  }

  /**
   * Type 6: caller-supplied text wrapped to screen width less 4 px, with a centred action and
   * number.
   */
  public static void showListDialog(String title, String text, int value) {
    itemCount = 0;
    dialogTitle = title;
    itemTexts = null;
    int screenW;
    itemTexts = TextWrapper.wrap(text, DCmDollars.getFont(),
        (screenW = DeviceInfo.getScreenWidth()) - 4);
    actionSprite = new Image();
    ImageFactory.get(65769, true).copyTo(actionSprite);
    (actionWidget = new ProjectionHelper(value, 1)).setFont(getDefaultFont());
    actionWidget.setAnchor(3);
    layoutDialog(6);
  }

  /**
   * Type 8: title and text come from the text store; otherwise built like showListDialog.
   */
  public static void showCountdownDialog(int value) {
    itemCount = 0;
    dialogTitle = TextStore.get(226);
    String text = TextStore.get(227);
    itemTexts = null;
    int screenW;
    itemTexts = TextWrapper.wrap(text, DCmDollars.getFont(),
        (screenW = DeviceInfo.getScreenWidth()) - 4);
    actionSprite = new Image();
    ImageFactory.get(65769, true).copyTo(actionSprite);
    (actionWidget = new ProjectionHelper(value, 1)).setFont(getDefaultFont());
    actionWidget.setAnchor(3);
    layoutDialog(8);
  }

  /**
   * Type 7 adds the prefix row; yes picks which stored text is wrapped.
   */
  public static void showChoiceDialog(String title, int value, boolean yes) {
    itemCount = 0;
    dialogTitle = title;
    String text;
    if (yes) {
      text = TextStore.get(198);
    } else {
      text = TextStore.get(197);
    }
    itemTexts = null;
    int screenW;
    itemTexts = TextWrapper.wrap(text, DCmDollars.getFont(),
        (screenW = DeviceInfo.getScreenWidth()) - 4);
    actionSprite = new Image();
    ImageFactory.get(65769, true).copyTo(actionSprite);
    (actionWidget = new ProjectionHelper(value, 1)).setFont(getDefaultFont());
    actionWidget.setAnchor(3);
    layoutDialog(7);
  }

  /**
   * iconId goes to itemFrameSprites, drawn at the row's left, and frameId to itemIconSprites,
   * stretched as the row background; -1 skips either. With no text and a mode other than -1 a
   * number widget is made; with text a label is stored; with neither the row has no right column.
   * Slots not written here keep what an earlier dialog left until releaseDialogResources clears
   * them.
   */
  private static void setDialogItem(int index, String label, ProjectionHelper widget, int value, int mode, String text, int iconId, int frameId) {
    if (iconId != -1) {
      itemFrameSprites[index] = new Image();
      ImageFactory.get(iconId, true).copyTo(itemFrameSprites[index]);
    }
    itemTexts[index] = label;
    if (dialogFont == null)
      dialogFont = new Font(65678, true);
    if (frameId != -1) {
      itemIconSprites[index] = new Image();
      ImageFactory.get(frameId, true).copyTo(itemIconSprites[index]);
    }
    if (text == null) {
      if (mode != -1) {
        itemWidgets[index] = new ProjectionHelper(value, mode);
        itemWidgets[index].setFont(dialogFont);
        itemWidgets[index].setAnchor(24);
        return;
      }
    }
    else  itemLabels[index] = text;
  }

  /**
   * Initialises the map controller with the context's map data only when this call's load
   * succeeded; a controller already loaded is left alone.
   */
  public static void applyConfig(GameContext context) {
    if (!MapController.isLoaded()) {
      MapController.load(false);
      if (MapController.isLoaded())
        MapController.init(context.getMapData());
    }
  }

  public static void resetOptions() {
    MapController.unload();
  }

  public static void ensureSettingsLoaded() {
    if (!MapSet.isLoaded())
      MapSet.load(false);
  }

  public static void clearSettingsMenu() {
    MapSet.unload();
  }

  public static void setOptionsMenu(GameObject menu) {
    if (menu != null)
      MapSet.setObject(menu);
  }

  /**
   * Event type 3 maps key codes to flags: any of the eight action codes raises actionKeyPressed, 7
   * or 5 raises backKeyPressed, and 11 raises menuKeyPressed only when GameMode.state is 2. Event
   * type 0 with extra 53 checks the device's last key code against the same action codes.
   */
  public static void handleKeyEvent(int keyCode, int eventType, int extra) {
    if (eventType == 3) {
      if (keyCode == 20
          || keyCode == 45
          || keyCode == 2
          || keyCode == 0
          || keyCode == 41
          || keyCode == 49
          || keyCode == 42
          || keyCode == 43)
        actionKeyPressed = true;
      else if (keyCode == 1 && TurnState.isTimedMode()) {
        // key 1 is ignored in timed mode
      }
      else if (keyCode == 7 || keyCode == 5)
        backKeyPressed = true;
      else if (keyCode == 11 && GameMode.state == 2)
        menuKeyPressed = true;
    } else if (eventType == 0 && extra == 53) {
      int code;
      if ((code = DeviceInfo.getLastKeyCode()) == 20 || code == 45 || code == 2
          || code == 0 || code == 41 || code == 49 || code == 42
          || code == 43)
        actionKeyPressed = true;
    }
  }

  public static Image loadSprite(int id) {
    return ImageFactory.get(id, true);
  }

  /**
   * Needs initLayout stage two, since it reapplies listBar's own value after the settings refresh.
   */
  public static void showMenuPanel() {
    Font.reset();
    loadMenuPanel();
    loadTitle();
    GameSettings.refresh();
    setListBarPos(listBar.value);
  }

  public static String getText(int id) {
    return TextStore.get(id);
  }

  public static boolean isMenuPending() {
    return menuLoading;
  }

  public static int getMenuWidth() {
    return menuWidth;
  }

  public static int getMenuHeight() {
    return menuHeight;
  }

  /**
   * Wraps the footer to the header's width plus two frame-4 widths plus 4 px, then sizes the panel
   * to the widest wrapped line plus two frame widths. Header 100 and frame 8 wrap to 120; a widest
   * line of 110 gives menuWidth 126.
   */
  public static void loadMenuPanel() {
    toolbarSprite = ImageFactory.get(65844, true);
    headerText = TextStore.get(223);
    footerText = TextStore.get(225);
    TextFont font = DCmDollars.getFont();
    int headerW = font.stringWidth(headerText);
    String footer = footerText;
    TextFont font2 = DCmDollars.getSmallFont();
    FrameRect frame = toolbarSprite.getRect(4);
    menuEntries = TextWrapper.wrap(footer, font2, headerW
        + 2 * frame.width + 4);
    int maxW = 0;
    for (int i = 0; i < menuEntries.length; i++) {
      int w;
      if ((w = DCmDollars.getSmallFont().stringWidth(menuEntries[i])) > maxW) maxW = w;
    }
    menuWidth = maxW + 2 * toolbarSprite.getRect(4).width;
    menuHeight = toolbarSprite.getHeight();
    menuLoading = false;
  }

  public static void paintMenu(Graphics graphics, int x, int y) {
    // The toolbar strip is drawn 10 px above y and 15 px wider than the measured panel.
    drawHorizontalSlices(toolbarSprite, x, y - 10, menuWidth + 15);
    FrameRect topRect = toolbarSprite.getRect(2);
    FrameRect bottomRect = toolbarSprite.getRect(3);
    TextFont font = DCmDollars.getFont();
    int centerX = x + menuWidth / 2;
    // Header is centred on the panel (plus 6 px) and vertically on frame rect 2, then raised 12
    // px.
    font.drawString(graphics, headerText, centerX + 6, y + topRect.y
        + (topRect.height >> 1) - (font.getHeight() >> 1) - 12, 17);
    TextFont font2 = DCmDollars.getSmallFont();
    // Entries start at frame rect 3's top less 1 px, drawn 12 px higher still.
    int entryY = y + bottomRect.y - 3 + 2;
    for (int i = 0; i < menuEntries.length; i++) {
      font2.drawString(graphics, menuEntries[i], centerX + 4,
          entryY - 12, 17);
      // Each next entry is the small-font height minus 8 px lower.
      entryY += font2.getHeight() - 3 + 1 - 6;
    }
  }

  /**
   * The frame image is fetched once; the title text and its width are refreshed on every call.
   */
  public static void loadTitle() {
    if (menuFrame == null)
      menuFrame = ImageFactory.get(65668, true);
    titleText = TextStore.get(224);
    titleWidth = DCmDollars.getFont().stringWidth(titleText);
  }

  /**
   * Needs loadTitle first for the frame, text and width.
   */
  public static void paintTitle(Graphics graphics, int x, int y, Font font, int value) {
    // Measure-only mode returns the value's drawn width without drawing it.
    Font.setMeasureOnly(true);
    int textW = font.drawValue(value, 0, 0, 3);
    Font.setMeasureOnly(false);
    int width;
    if (titleWidth > textW) width = titleWidth;
    else width = textW;
    // Box width is the wider of title and value plus frame rect 4's width, centred on x.
    int boxW = width + menuFrame.getRect(4).width;
    drawHorizontalSlices(menuFrame, x - (boxW >> 1), y, boxW);
    FrameRect topRect = menuFrame.getRect(2);
    FrameRect bottomRect = menuFrame.getRect(3);
    TextFont titleFont;
    (titleFont = DCmDollars.getFont()).drawString(graphics, titleText, x, y
        + topRect.y + (topRect.height >> 1) - (titleFont.getHeight() >> 1), 17);
    // The value is drawn at the middle of frame rect 3.
    font.paint(x, y + bottomRect.y + (bottomRect.height >> 1));
  }

  /**
   * Four separate Image objects are filled from the same factory image so each arrow's frame can
   * be set and reset on its own; the animations and all four press timers are reset on every call.
   */
  private static void initSlotSprites() {
    if (rightDownSprite == null) {
      rightDownSprite = new Image();
      ImageFactory.get(65621, true).copyTo(rightDownSprite);
    }
    if (rightUpSprite == null) {
      rightUpSprite = new Image();
      ImageFactory.get(65621, true).copyTo(rightUpSprite);
    }
    if (leftDownSprite == null) {
      leftDownSprite = new Image();
      ImageFactory.get(65621, true).copyTo(leftDownSprite);
    }
    if (leftUpSprite == null) {
      leftUpSprite = new Image();
      ImageFactory.get(65621, true).copyTo(leftUpSprite);
    }
    rightDownSprite.setAnimation(0, 1, false);
    rightUpSprite.setAnimation(0, 1, false);
    leftDownSprite.setAnimation(0, 1, false);
    leftUpSprite.setAnimation(0, 1, false);
    leftAnim = 0;
    rightAnim = 0;
    leftFlashTimer = 0;
    rightFlashTimer = 0;
    FrameRect rect;
    // Arrow strip height comes from frame 0's rectangle, or the image height when the image has
    // none.
    if ((rect = rightDownSprite.getRect(0)) != null)
      slotHeight = rect.height;
    else
      slotHeight = rightDownSprite.getHeight();
    // Press timers last as long as frame 1 of the animation.
    animFrameDelay = rightDownSprite.getAnimation().getFrameDuration(1);
  }

  /**
   * Sets up the left group; leftMax bounds the up arrow's visibility. The right group's flags are
   * left as they are.
   */
  public static void setupSlots(int centerX, int y, int width, int count, int max, boolean besideCenter) {
    initSlotSprites();
    leftSlotActive = true;
    slotsPresent = false;
    leftCount = count;
    leftMax = max;
    if (leftArrowSprite == null)
      leftArrowSprite = ImageFactory.get(65677, true);
    if (rightArrowSprite == null)
      rightArrowSprite = ImageFactory.get(65626, true);
    if (besideCenter) {
      // Beside a centred block: each arrow centre sits width/2 + 6 px plus half its own width from
      // centerX.
      leftSlotX = centerX - width / 2 - 2 - 4
          - leftArrowSprite.getWidth() / 2;
      rightSlotX = centerX + width / 2 + 2 + 4
          + rightArrowSprite.getWidth() / 2;
    } else {
      int screenW;
      int half;
      // Otherwise the arrows are centred in the side margins: screen 240 and width 160 give half
      // 40, so x = 20 and x = 220.
      leftSlotX = (half = ((screenW = DeviceInfo.getScreenWidth()) - width) / 2) / 2;
      rightSlotX = screenW - half / 2;
    }
    leftSlotY = y;
    rightSlotY = y;
  }

  /**
   * Same margin placement as setupSlots; counts and max start at 0, so neither right-group arrow
   * shows until they are set.
   */
  public static void setupCounters(int x, int y, int width) {
    initSlotSprites();
    rightSlotActive = true;
    slotTiltFlag = true;
    slotsDirty = false;
    rightCount = 0;
    rightMax = 0;
    if (rightCounterSprite == null)
      rightCounterSprite = ImageFactory.get(65609, true);
    if (leftCounterSprite == null)
      leftCounterSprite = ImageFactory.get(65787, true);
    rightRowY = y;
    rightRowEndY = y;
    int screenW;
    int half;
    rightRowX = (half = ((screenW = DeviceInfo.getScreenWidth()) - width) / 2) / 2;
    rightRowEndX = screenW - half / 2;
  }

  public static void setLeftCount(int count) {
    leftCount = count;
  }

  public static void setLeftMax(int max) {
    leftMax = max;
  }

  public static void setRightCount(int count) {
    rightCount = count;
  }

  public static void setRightMax(int max) {
    rightMax = max;
  }

  public static void enableSlots() {
    leftSlotActive = true;
  }

  public static void disableSlots() {
    leftSlotActive = false;
    rightSlotActive = false;
    slotTiltFlag = false;
  }

  /**
   * Each counter change only runs while its group is active, shows frame 1 on its arrow and starts
   * a press timer; here leftAnim runs, which tickSlotAnims pairs with rightDownSprite. Counts are
   * not bounded.
   */
  public static void decrementRightCounter() {
    if (rightSlotActive) {
      rightCount--;
      rightDownSprite.setFrame(1);
      leftAnim = animFrameDelay;
    }
  }

  /**
   * Press timer rightAnim, paired with rightUpSprite.
   */
  public static void incrementRightCounter() {
    if (rightSlotActive) {
      rightCount++;
      rightUpSprite.setFrame(1);
      rightAnim = animFrameDelay;
    }
  }

  /**
   * Press timer leftFlashTimer, paired with leftDownSprite.
   */
  public static void decrementLeftCounter() {
    if (leftSlotActive) {
      leftCount--;
      leftDownSprite.setFrame(1);
      leftFlashTimer = animFrameDelay;
    }
  }

  /**
   * Press timer rightFlashTimer, paired with leftUpSprite.
   */
  public static void incrementLeftCounter() {
    if (leftSlotActive) {
      leftCount++;
      rightFlashTimer = animFrameDelay;
      leftUpSprite.setFrame(1);
    }
  }

  /**
   * Subtracts delta from each running timer; when one reaches zero or below it is set to 0 and its
   * arrow's animation restarts. A delay of 150 with delta 100 ends on the second tick (50, then
   * -50).
   */
  public static void tickSlotAnims(int delta) {
    if (leftSlotActive) {
      if (leftFlashTimer > 0 && (leftFlashTimer -= delta) <= 0) {
        leftFlashTimer = 0;
        leftDownSprite.setAnimation(0, 1, false);
      }
      if (rightFlashTimer > 0 && (rightFlashTimer -= delta) <= 0) {
        rightFlashTimer = 0;
        leftUpSprite.setAnimation(0, 1, false);
      }
    }
    if (rightSlotActive) {
      if (leftAnim > 0 && (leftAnim -= delta) <= 0) {
        leftAnim = 0;
        rightDownSprite.setAnimation(0, 1, false);
      }
      if (rightAnim > 0 && (rightAnim -= delta) <= 0) {
        rightAnim = 0;
        rightUpSprite.setAnimation(0, 1, false);
      }
    }
  }

  /**
   * Draws each arrow over a strip 8 px wider than the arrow, starting 4 px left of the arrow's
   * left edge.
   */
  public static void paintSlots(GameCanvas canvas) {
    if (leftSlotActive || rightSlotActive) {
      Graphics graphics = canvas.getGraphics();
      if (leftSlotActive) {
        // The down arrow shows while the count is above zero or its press timer runs, so a press
        // that reaches zero still shows its pressed frame.
        if (leftCount > 0 || leftFlashTimer > 0) {
          drawHorizontalSlices(leftDownSprite, leftSlotX
              - leftArrowSprite.getWidth() / 2 - 4, leftSlotY - slotHeight
              / 2, 8 + leftArrowSprite.getWidth());
          leftArrowSprite.paint(graphics, leftSlotX, leftSlotY);
        }
        // The up arrow shows while the count is below its max or its press timer runs.
        if (leftCount < leftMax || rightFlashTimer > 0) {
          drawHorizontalSlices(leftUpSprite, rightSlotX
              - rightArrowSprite.getWidth() / 2 - 4, rightSlotY
              - slotHeight / 2, 8 + rightArrowSprite.getWidth());
          rightArrowSprite.paint(graphics, rightSlotX, rightSlotY);
        }
      }
      if (rightSlotActive) {
        if (rightCount > 0 || leftAnim > 0) {
          int y1 = rightRowY - slotHeight / 2;
          // setupCounters sets the flag; disableSlots clears it, shifting the arrows apart by 3 px
          // each.
          if (!slotTiltFlag) y1 += 3;
          drawHorizontalSlices(rightDownSprite, rightRowX
              - rightCounterSprite.getWidth() / 2 - 4, y1,
              8 + rightCounterSprite.getWidth());
          int y2 = rightRowY;
          if (!slotTiltFlag) y2 += 3;
          rightCounterSprite.paint(graphics, rightRowX, y2);
        }
        if (rightCount < rightMax || rightAnim > 0) {
          int y1 = rightRowEndY - slotHeight / 2;
          if (!slotTiltFlag) y1 -= 3;
          drawHorizontalSlices(rightUpSprite, rightRowEndX
              - leftCounterSprite.getWidth() / 2 - 4, y1, 8
              + leftCounterSprite.getWidth());
          int y2 = rightRowEndY;
          if (!slotTiltFlag) y2 -= 3;
          leftCounterSprite.paint(graphics, rightRowEndX, y2);
        }
      }
    }
  }

  // Draws a horizontal slice strip clipped to the share value / max of its width.
  public static void drawPartialSlices(Image image, int x, int y, int width, int value, int max) {
    GameCanvas canvas;
    // The current clip is read first so it can be put back exactly after drawing.
    int oldClipX = (canvas = DeviceInfo.getCanvas()).getClipX();
    int oldClipY = canvas.getClipY();
    int oldClipW = canvas.getClipWidth();
    int oldClipH = canvas.getClipHeight();
    ProjectorFactory.save(canvas);
    // Visible width is width * value / max: a 100 px bar at 30 of 120 shows 25 px. max of zero
    // throws ArithmeticException.
    ProjectorFactory.clipX(canvas, x, width * value / max);
    drawHorizontalSlices(image, x, y, width);
    // Restores the saved clip directly with setClip.
    canvas.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
  }

  // Draws an image as a three-part strip whose middle slice is repeated to fill the width.
  public static void drawHorizontalSlices(Image image, int x, int y, int width) {
    GameCanvas canvas;
    ProjectorFactory.save(canvas = DeviceInfo.getCanvas());
    // Tests the whole strip against the clip and restores at once; an off-screen strip returns
    // before any drawing.
    boolean visible = ProjectorFactory.clip(canvas, x, y, width, image.getHeight());
    ProjectorFactory.restore(canvas);
    if (!visible)  return;
    // The slice rectangles are read from frame 0, then the caller's frame is put back.
    int origFrame = image.getFrame();
    image.setFrame(0);
    FrameRect rect0 = image.getRect(0);
    FrameRect rect1 = image.getRect(1);
    image.setFrame(origFrame);
    int ox = 0;
    int oy = 0;
    int ow = 0;
    int oh = 0;
    int ox2 = 0;
    int oy2 = 0;
    int rawX;
    int rawY;
    int rawW;
    int slotX;
    int bottomW;
    // rect1, when present, marks the part of the image to stretch; without it the whole image is
    // used and there are no outer margins.
    if (rect1 == null) {
      rawX = -image.getOffsetX();
      rawY = -image.getOffsetY();
      rawW = image.getWidth();
      slotX = 0;
      bottomW = 0;
    } else {
      rawX = rect1.x;
      rawY = rect1.y;
      rawW = rect1.width;
      slotX = image.getOffsetX() + rawX;
      bottomW = image.getWidth() - slotX - rawW;
    }
    int sliceX;
    int sliceW;
    if (rect0 != null) {
      sliceX = rect0.x;
      sliceW = rect0.width;
    }
    else {
      // Without rect0 the middle third is repeated, with the remainder added to it: width 31 gives
      // third 10 and a 11 px middle starting 10 px in.
      System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
      int third = rawW / 3;
      sliceX = rawX + third - image.getOffsetX();
      sliceW = third + rawW % 3;
    }
    // Widths of the fixed left and right caps: an image 30 wide with a 10 px middle at x 10 gives
    // caps of 10 and 10.
    int leftW = sliceX - rawX;
    int rightW = rawX + rawW - (sliceX + sliceW);
    int slide;
    // If the request is narrower than both caps, the strip is widened to exactly the caps and
    // shifted left by half the shortfall: width 14 with caps of 20 becomes 20 wide, 3 px further
    // left.
    if ((slide = width - leftW - rightW) < 0) {
      width -= slide;
      x += slide / 2;
      slide = 0;
    }
    // The middle is tiled: reps is slide divided by the slice width, rounded up. Slide 45 with a
    // 10 px slice gives 5 tiles.
    int reps = 1;
    int step = slide;
    if (slide > sliceW) {
      step = sliceW;
      reps = slide / sliceW + (slide % sliceW > 0 ? 1 : 0);
    }
    int drawX = x + leftW;
    int k = 0;
    while (k < reps) {
      // The last tile also gets a clip over the whole middle area, cutting the part that would run
      // into the right cap.
      if (k == reps - 1)
        ProjectorFactory.clipX(canvas, x + leftW, slide);
      ProjectorFactory.clipX(canvas, drawX, step);
      // The image is shifted so its middle slice lands on drawX.
      image.paint(drawX - sliceX, y - rawY);
      ProjectorFactory.restore(canvas);
      k++;
      drawX += step;
    }
    ProjectorFactory.restore(canvas);
    // The left cap's clip reaches slotX pixels left of x to include any image area outside rect1.
    if (ProjectorFactory.clipX(canvas, x - slotX, leftW + slotX))
      image.paint(x - rawX, y - rawY);
    ProjectorFactory.restore(canvas);
    // The right cap's clip covers rightW plus the outer margin; the image is placed so rect1's
    // right edge meets x + width.
    if (ProjectorFactory.clipX(canvas, x + width - rightW, rightW + bottomW))
      image.paint(x - rawX - rawW + rightW + width - rightW, y - rawY);
    ProjectorFactory.restore(canvas);
  }

  public static int getSliceCount() {
    return slotOccupancy.length;
  }

  /**
   * Ten slots; must run before cacheSlices without store or drawCachedSlices without useStore.
   */
  public static void allocateSliceArrays() {
    slotOccupancy = new int[10];
    sliceLeftCache = new short[10];
    sliceTopCache = new short[10];
    sliceCenterWidthCache = new short[10];
    sliceCenterHeightCache = new short[10];
    srcXCache = new short[10];
    srcYCache = new short[10];
    srcWidthCache = new short[10];
    srcHeightCache = new short[10];
    sliceLeftWidthCache = new short[10];
    sliceRightWidthCache = new short[10];
    sliceTopHeightCache = new short[10];
    sliceBottomHeightCache = new short[10];
    contentXCache = new short[10];
    contentWidthCache = new short[10];
    contentYCache = new short[10];
    contentHeightCache = new short[10];
  }

  // Measures the nine-slice layout of an image, either into the single store or into a cache slot.
  public static int cacheSlices(Image image, boolean store, boolean useSlot, int slot) {
    // Leaves the image on frame 0 afterwards, unlike drawHorizontalSlices, which restores the
    // frame.
    image.setFrame(0);
    FrameRect rect0 = image.getRect(0);
    FrameRect rect1;
    int rawX;
    int rawY;
    int rawW;
    int rawH;
    int contentXv;
    int contentYv;
    int contentWv;
    int contentHv;
    // With rect1 the content values are the image's margins outside it: left, top, right and
    // bottom. Without it the margins are 0.
    if ((rect1 = image.getRect(1)) == null) {
      rawX = -image.getOffsetX();
      rawY = -image.getOffsetY();
      rawW = image.getWidth();
      rawH = image.getHeight();
      contentXv = 0;
      contentYv = 0;
      contentWv = 0;
      contentHv = 0;
    } else {
      rawX = rect1.x;
      rawY = rect1.y;
      rawW = rect1.width;
      rawH = rect1.height;
      contentXv = image.getOffsetX() + rawX;
      contentYv = image.getOffsetY() + rawY;
      contentWv = image.getWidth() - contentXv - rawW;
      contentHv = image.getHeight() - contentYv - rawH;
    }
    int sliceX;
    int sliceY;
    int sliceW;
    int sliceH;
    if (rect0 != null) {
      sliceX = rect0.x;
      sliceY = rect0.y;
      sliceW = rect0.width;
      sliceH = rect0.height;
    }
    else {
      // Without rect0 the middle third of each axis is used, remainders added to the middle.
      System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
      int thirdW = rawW / 3;
      int thirdH = rawH / 3;
      sliceX = rawX + thirdW - image.getOffsetX();
      sliceY = rawY + thirdH - image.getOffsetY();
      sliceW = thirdW + rawW % 3;
      sliceH = thirdH + rawH % 3;
    }
    // Cap sizes on all four sides, measured the same way as in drawHorizontalSlices.
    int leftW = sliceX - rawX;
    int rightW = rawX + rawW - (sliceX + sliceW);
    int topH = sliceY - rawY;
    int bottomH = rawY + rawH - (sliceY + sliceH);
    // store set writes the single store and returns 0; useSlot and slot are ignored.
    if (store) {
      sliceLeft = sliceX;
      sliceTop = sliceY;
      sliceCenterWidth = sliceW;
      sliceCenterHeight = sliceH;
      srcX = rawX;
      srcY = rawY;
      srcWidth = rawW;
      srcHeight = rawH;
      sliceLeftWidth = leftW;
      sliceRightWidth = rightW;
      sliceTopHeight = topH;
      sliceBottomHeight = bottomH;
      contentX = contentXv;
      contentWidth = contentWv;
      contentY = contentYv;
      contentHeight = contentHv;
      return 0;
    }
    // Without useSlot the first zero entry is used, or slot 0 if none is zero. With useSlot the
    // given slot is used as is and must be within 0 to 9.
    int slotIndex = 0;
    if (!useSlot) {
      for (int i = 0; i < slotOccupancy.length; i++) {
        if (slotOccupancy[i] == 0) {
          slotIndex = i;
          break;
        }
        if (i == slotOccupancy.length - 1) slotIndex = 0;
      }
    }
    else
      slotIndex = slot;
    sliceLeftCache[slotIndex] = (short) sliceX;
    sliceTopCache[slotIndex] = (short) sliceY;
    sliceCenterWidthCache[slotIndex] = (short) sliceW;
    sliceCenterHeightCache[slotIndex] = (short) sliceH;
    srcXCache[slotIndex] = (short) rawX;
    srcYCache[slotIndex] = (short) rawY;
    srcWidthCache[slotIndex] = (short) rawW;
    srcHeightCache[slotIndex] = (short) rawH;
    sliceLeftWidthCache[slotIndex] = (short) leftW;
    sliceRightWidthCache[slotIndex] = (short) rightW;
    sliceTopHeightCache[slotIndex] = (short) topH;
    sliceBottomHeightCache[slotIndex] = (short) bottomH;
    contentXCache[slotIndex] = (short) contentXv;
    contentWidthCache[slotIndex] = (short) contentWv;
    contentYCache[slotIndex] = (short) contentYv;
    contentHeightCache[slotIndex] = (short) contentHv;
    // The slot is returned so the caller can pass it to drawCachedSlices.
    return slotIndex;
  }

  // Draws a nine-slice box from a measured layout, tiling the middle and edge slices.
  public static void drawCachedSlices(GameCanvas canvas, Image image, boolean useStore, int slot, int x, int y, int width, int height) {
    int sliceLeftV, sliceTopV, sliceCWv, sliceCHv;
    int srcXv, srcYv, srcWv, srcHv;
    int leftWv, rightWv, topHv, bottomHv;
    int contentXv, contentWv, contentYv, contentHv;
    // useStore picks the single store; otherwise slot indexes the cache arrays.
    if (useStore) {
      sliceLeftV = sliceLeft;
      sliceTopV = sliceTop;
      sliceCWv = sliceCenterWidth;
      sliceCHv = sliceCenterHeight;
      srcXv = srcX;
      srcYv = srcY;
      srcWv = srcWidth;
      srcHv = srcHeight;
      leftWv = sliceLeftWidth;
      rightWv = sliceRightWidth;
      topHv = sliceTopHeight;
      bottomHv = sliceBottomHeight;
      contentXv = contentX;
      contentWv = contentWidth;
      contentYv = contentY;
      contentHv = contentHeight;
    }
    else {
      sliceLeftV = sliceLeftCache[slot];
      sliceTopV = sliceTopCache[slot];
      sliceCWv = sliceCenterWidthCache[slot];
      sliceCHv = sliceCenterHeightCache[slot];
      srcXv = srcXCache[slot];
      srcYv = srcYCache[slot];
      srcWv = srcWidthCache[slot];
      srcHv = srcHeightCache[slot];
      leftWv = sliceLeftWidthCache[slot];
      rightWv = sliceRightWidthCache[slot];
      topHv = sliceTopHeightCache[slot];
      bottomHv = sliceBottomHeightCache[slot];
      contentXv = contentXCache[slot];
      contentWv = contentWidthCache[slot];
      contentYv = contentYCache[slot];
      contentHv = contentHeightCache[slot];
    }
    ProjectorFactory.save(canvas);
    // An off-screen box returns before any drawing.
    boolean visible = ProjectorFactory.clip(canvas, x, y, width, height);
    ProjectorFactory.restore(canvas);
    if (!visible)  return;
    // Middle sizes below zero become zero, so a box smaller than its caps is drawn at cap size.
    int midW = width - leftWv - rightWv;
    int midH = height - topHv - bottomHv;
    if (midW < 0)  midW = 0;
    if (midH < 0)  midH = 0;
    int repX = 1, repY = 1;
    int stepW = midW, stepH = midH;
    // Tile counts round up: a 95 px middle with a 20 px slice gives 5 columns, the last one
    // clipped to 15 px.
    if (midW > sliceCWv) {
      stepW = sliceCWv;
      repX = midW / sliceCWv + (midW % sliceCWv > 0 ? 1 : 0);
    }
    if (midH > sliceCHv) {
      stepH = sliceCHv;
      repY = midH / sliceCHv + (midH % sliceCHv > 0 ? 1 : 0);
    }
    int drawY0 = y + topHv;
    int row = 0;
    int cy = drawY0;
    // Middle grid first; tiles in the last column and row get an extra clip over the whole middle
    // so overhang is cut.
    while (row < repY) {
      int cx = x + leftWv;
      int col = 0;
      while (col < repX) {
        if (col == repX - 1)
          ProjectorFactory.clipX(canvas, x + leftWv, midW);
        if (row == repY - 1)
          ProjectorFactory.clipY(canvas, y + topHv, midH);
        ProjectorFactory.clip(canvas, cx, cy, stepW, stepH);
        image.paint(cx - sliceLeftV, cy - sliceTopV);
        ProjectorFactory.restore(canvas);
        if (row == repY - 1)
          ProjectorFactory.restore(canvas);
        col++;
        cx += stepW;
      }
      ProjectorFactory.restore(canvas);
      row++;
      cy += stepH;
    }
    // Four corners, each clipped to its cap plus the outer margin, with the image placed so the
    // matching corner of its stretch rectangle meets the box corner.
    if (ProjectorFactory.clip(canvas, x - contentXv, y - contentYv, leftWv + contentXv, topHv + contentYv))
      image.paint(x - srcXv, y - srcYv);
    ProjectorFactory.restore(canvas);
    if (ProjectorFactory.clip(canvas, x + leftWv + midW, y - contentYv, rightWv + contentWv, topHv + contentYv))
      image.paint(x - srcXv - srcWv + rightWv + leftWv + midW, y - srcYv);
    ProjectorFactory.restore(canvas);
    if (ProjectorFactory.clip(canvas, x - contentXv, y + topHv + midH, leftWv + contentXv, bottomHv + contentHv))
      image.paint(x - srcXv, y - srcYv - srcHv + bottomHv + topHv + midH);
    ProjectorFactory.restore(canvas);
    if (ProjectorFactory.clip(canvas, x + leftWv + midW, y + topHv + midH, rightWv + contentWv, bottomHv + contentHv))
      image.paint(x - srcXv - srcWv + rightWv + leftWv + midW, y - srcYv - srcHv + bottomHv + topHv + midH);
    ProjectorFactory.restore(canvas);
    // Top edge tiles repeat the middle slice horizontally, using the image's top rows.
    int topX = x + leftWv, topY = y - contentYv;
    int topIdx = 0;
    while (topIdx < repX) {
      if (topIdx == repX - 1)
        ProjectorFactory.clipX(canvas, x + leftWv, midW);
      ProjectorFactory.clip(canvas, topX, topY, stepW, contentYv + topHv);
      image.paint(topX - sliceLeftV, y - srcYv);
      ProjectorFactory.restore(canvas);
      topIdx++;
      topX += stepW;
    }
    ProjectorFactory.restore(canvas);
    // Bottom edge tiles are placed so the image's bottom cap lands at the bottom of the middle
    // area.
    int botX = x + leftWv, botY = y + topHv + midH;
    int botIdx = 0;
    while (botIdx < repX) {
      if (botIdx == repX - 1)
        ProjectorFactory.clipX(canvas, x + leftWv, midW);
      ProjectorFactory.clip(canvas, botX, botY, stepW, bottomHv + contentHv);
      image.paint(botX - sliceLeftV, botY - srcYv - srcHv + bottomHv);
      ProjectorFactory.restore(canvas);
      botIdx++;
      botX += stepW;
    }
    ProjectorFactory.restore(canvas);
    // Left and right edge tiles repeat the middle slice vertically, using the image's side
    // columns.
    int leftX = x - contentXv, leftY = y + topHv;
    int leftIdx = 0;
    while (leftIdx < repY) {
      if (leftIdx == repY - 1)
        ProjectorFactory.clipY(canvas, y + topHv, midH);
      ProjectorFactory.clip(canvas, leftX, leftY, leftWv + contentXv, stepH);
      image.paint(x - srcXv, leftY - sliceTopV);
      ProjectorFactory.restore(canvas);
      leftIdx++;
      leftY += stepH;
    }
    ProjectorFactory.restore(canvas);
    int rightX = x + leftWv + midW, rightY = y + topHv;
    int rightIdx = 0;
    while (rightIdx < repY) {
      if (rightIdx == repY - 1)
        ProjectorFactory.clipY(canvas, y + topHv, midH);
      ProjectorFactory.clip(canvas, rightX, rightY, rightWv + contentWv, stepH);
      image.paint(rightX - srcXv - srcWv + rightWv, rightY - sliceTopV);
      ProjectorFactory.restore(canvas);
      rightIdx++;
      rightY += stepH;
    }
    ProjectorFactory.restore(canvas);
  }

  public static String formatStrings(String text, String[] values) {
    return DeviceInfo.format(text, values);
  }

  public static String replaceToken(String text, String value) {
    int index;
    // Replaces only the first %U; text without one is returned unchanged. "Wait %U s" with "5"
    // gives "Wait 5 s".
    if ((index = text.indexOf("%U")) >= 0)
      text = new StringBuffer().append(text.substring(0, index)).append(
          value).append(text.substring(index + "%U".length()))
          .toString();
    return text;
  }

  public static String replaceTokenInt(String text, int value) {
    int index;
    // Same as replaceToken, with the number appended in decimal.
    if ((index = text.indexOf("%U")) >= 0)
      text = new StringBuffer().append(text.substring(0, index)).append(
          value).append(text.substring(index + "%U".length()))
          .toString();
    return text;
  }

  public static void resetAll() {
    // Forced layout runs all three stages and recreates the number widgets, which syncScore at the
    // end writes into.
    initLayout(true);
    disableSlots();
    loadMenuPanel();
    MapController.reset();
    MapSet.reset();
    HintController.reset();
    releaseLoadingResources();
    syncScore();
  }

  /**
   * Pushes score, bonus and progress into the HUD; needs initLayout stage two, and progress max
   * must differ from min before paintGame draws the fill.
   */
  public static void syncScore() {
    int score = ScoreKeeper.getScore();
    valueBar.setValue(score);
    setListBarPos(ScoreKeeper.getBonus());
    setSliderRange(ScoreKeeper.getProgress(), ScoreKeeper.getProgressMin(),
        ScoreKeeper.getProgressMax());
  }
}
