/*
 * Runs a four-column unit picker: the units read from UnitRegistry at indices 0 to 36 are split
 * into columns of 17, 10, 7 and 3 entries, and slotIndices remembers one slot per column.
 * initialize counts the loading steps with a dry run. Each later advanceLoading call then does one
 * piece of layout, text or sprite loading until the final step sets ready. handleKey moves the
 * column or the slot and calls refreshSelection, which picks the Event, checks its required level
 * and pushes the slot to a GameOverlay counter. updateAnimation advances sprites and softkeys,
 * paint draws only once ready is true, and activate releases the loaded data so the next run of
 * advanceLoading calls rebuilds it while the selection is kept.
 */
import javax.microedition.lcdui.Graphics;

public final class InputController {

    /**
     * Horizontal centre of the panel, set on every advanceLoading call that gets past the layout
     * step; paint draws the column header there.
     */
    private static int centerX;
    /**
     * Top of the panel; the header is drawn 3 pixels below it.
     */
    private static int labelY;
    /**
     * Top-left of the column icon strip: a vertical stack at the left in the wide layout, and a
     * row under the panel in the narrow one.
     */
    private static int originX;
    private static int originY;
    /**
     * Size of one column cell, taken from the icon sprite of the current layout; drawDirectionIcon
     * centres the cursors inside it.
     */
    private static int cellWidth;
    private static int cellHeight;
    /**
     * Vertical spacing between stacked cells in the wide layout; the narrow row has no gaps.
     */
    private static int cellGap;
    /**
     * Extra left inset of the narrow row, also added by getCursorX.
     */
    private static int cellIndent;
    /**
     * Rectangle of the detail panel, set in the layout step; most other positions in paint derive
     * from it.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Centre point of the body area below the title line; the frame, unit sprite, empty panel and
     * texts are all placed around it.
     */
    private static int centerColumnX;
    private static int centerRowY;
    /**
     * maxSpriteWidth is the widest unit sprite plus 6, and a zero value makes the scan step run
     * again; maxSpriteHeight ends up as the height of availableFrame. Both are passed to the
     * overlay counter.
     */
    private static int maxSpriteWidth;
    private static int maxSpriteHeight;
    /**
     * Vertical centre for the unit sprite: centerRowY plus half the top border height of sprite
     * 327727.
     */
    private static int spriteY;
    /**
     * Height of sprite 327699, subtracted from the frame bottom when the marker line is placed.
     */
    private static int bottomMargin;
    /**
     * One remembered slot per column, indexed by selectedColumn; allocated once by initialize and
     * kept across activate and resetSelection.
     */
    private static int[] slotIndices;
    /**
     * Current column, 0 to 3; every assignment either sets 0 or 2 or wraps the value back into
     * that range.
     */
    private static int selectedColumn;
    /**
     * Row count of the current column (17, 10, 7 or 3), kept in step with selectedColumn by
     * refreshSelection and used as the upper bound for slot steps.
     */
    private static int rowCount;
    /**
     * True when the selected unit's required level is at most the current level; it decides which
     * half of paint runs and whether softkey 20 is offered.
     */
    private static boolean selectedAvailable;
    /**
     * Set by handleKey while a dialog is shown; the next updateAnimation consumes it.
     */
    private static boolean exitRequested;
    /**
     * Column titles, loaded one per advanceLoading call from strings 213 to 216.
     */
    private static String firstHeader;
    private static String secondHeader;
    private static String thirdHeader;
    private static String fourthHeader;
    /**
     * Per-column unit names, sized 17, 10, 7 and 3 and indexed by slot.
     */
    private static String[] firstNames;
    private static String[] secondNames;
    private static String[] thirdNames;
    private static String[] fourthNames;
    /**
     * Detail texts; entries stay null for units whose required level was above the level read at
     * load time.
     */
    private static String[] firstDetails;
    private static String[] secondDetails;
    private static String[] thirdDetails;
    private static String[] fourthDetails;
    /**
     * Hint texts, filled the other way round from the details: only for units still above the
     * level.
     */
    private static String[] firstHints;
    private static String[] secondHints;
    private static String[] thirdHints;
    private static String[] fourthHints;
    /**
     * Per-unit mappers built from the unit cost, null where the unit was locked at load time.
     */
    private static CoordinateMapper[] firstIcons;
    private static CoordinateMapper[] secondIcons;
    private static CoordinateMapper[] thirdIcons;
    private static CoordinateMapper[] fourthIcons;
    /**
     * Nine-slice frames for the panel body, one for unlocked and one for locked units.
     */
    private static Sprite availableFrame;
    private static Sprite unavailableFrame;
    /**
     * bodyWidth is the panel width less 24; textOffset is the width of box 3 of availableFrame and
     * serves as the text inset inside the body.
     */
    private static int bodyWidth;
    private static int textOffset;
    /**
     * Unit sprites per column, copied from Constants.unitSpriteIds at the same offsets
     * computeItemIndex uses.
     */
    private static Sprite[] firstSprites;
    private static Sprite[] secondSprites;
    private static Sprite[] thirdSprites;
    private static Sprite[] fourthSprites;
    private static Sprite markerSprite;
    private static Sprite emptyPanel;
    private static Sprite statusBadge;
    /**
     * Cursor sprites that drawDirectionIcon draws on columns 0 to 3 in this order: up, right,
     * down, left.
     */
    private static Sprite upCursor;
    private static Sprite rightCursor;
    private static Sprite downCursor;
    private static Sprite leftCursor;
    /**
     * Cell backgrounds for unselected and selected columns; their sizes also drive getCursorX,
     * getCursorY and the wide-layout offset in paint.
     */
    private static Sprite normalIcon;
    private static Sprite highlightIcon;
    private static Sprite costIcon;
    /**
     * Digit strip whose frames 0 to 9 and 13 draw the count and limit; numberOffset is the width
     * reserved for that block.
     */
    private static Sprite numberBar;
    private static int numberOffset;
    /**
     * Unit for the current column and slot, set by refreshSelection.
     */
    private static Event selectedItem;
    /**
     * ready gates paint and is set by the last loading step; loadedSteps counts non-dry
     * advanceLoading calls and totalSteps holds the expected count from initialize.
     */
    private static boolean ready;
    private static int loadedSteps;
    private static int totalSteps;
    /**
     * Loading-step flags; each is set by its own step and cleared by activate, so advanceLoading
     * skips steps that are already finished.
     */
    private static boolean layoutDone;
    private static boolean overlayDrawn;
    private static boolean nameTextsLoaded;
    private static boolean detailTextsLoaded;
    private static boolean iconsLoaded;
    private static boolean hintTextsLoaded;
    private static boolean initialized;
    /**
     * Set whenever the selection changes; updateAnimation rebuilds the softkeys once and clears
     * it.
     */
    private static boolean needsRedraw;

    static {
        // All loading flags start false, so the first advanceLoading call runs the layout step.
        ready = false;
        layoutDone = false;
        overlayDrawn = false;
        nameTextsLoaded = false;
        detailTextsLoaded = false;
        iconsLoaded = false;
        hintTextsLoaded = false;
        initialized = false;
    }

    /**
     * Returns to column 0 without touching that column's stored slot. refreshSelection reads
     * slotIndices, so initialize must have run before this is called.
     */
    public static void resetSelection() {
        selectedColumn = 0;
        refreshSelection();
    }

    public static int getCellWidth() {
        return cellWidth;
    }

    public static Event getSelectedItem() {
        return selectedItem;
    }

    /**
     * Adds the column's start offset to its slot. The offsets 0, 17, 27 and 34 are the running
     * sums of the column sizes 17, 10 and 7, so column 2 slot 4 gives 27 + 4 = 31, and the last
     * unit, column 3 slot 2, gives 36.
     */
    public static int computeItemIndex() {
        int offset = 0;
        switch (selectedColumn) {
            case 1:
                offset = 17;
                break;
            case 2:
                offset = 27;
                break;
            case 3:
                offset = 34;
                break;
        }
        return offset + slotIndices[selectedColumn];
    }

    /**
     * Points at the cell of column 2. In the narrow row that cell starts at originX + cellIndent +
     * 2 cell widths, which is where paint draws it, because cellWidth and normalIcon come from the
     * same sprite. In the wide stack the result is the right edge of the cells.
     */
    public static int getCursorX() {
        boolean wide = GameController.isWideScreen();
        int iconWidth = normalIcon.getWidth();
        if (wide) {
            return originX + iconWidth;
        }
        return originX + cellIndent + (iconWidth << 1);
    }

    /**
     * Wide layout: centre of the third stacked cell, two cell heights and gaps below originY plus
     * half a cell; for iconHeight 40 and gap 3 that is originY + 86 + 20 = originY + 106. Narrow
     * layout: the top of the row.
     */
    public static int getCursorY() {
        boolean wide = GameController.isWideScreen();
        int iconHeight = normalIcon.getHeight();
        if (wide) {
            return originY + 2 * (iconHeight + cellGap) + (iconHeight / 2);
        }
        return originY;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getProgress() {
        return loadedSteps;
    }

    public static int getTotal() {
        return totalSteps;
    }

    /**
     * Must run before the non-dry advanceLoading calls, because the final step indexes
     * slotIndices. The dry run returns 25: one tick per resource step, two for the cost and number
     * sprites, one for the overlay and one final. The added 5 covers the name, detail, icon, hint
     * and selection steps that the dry run never reaches, for 30 in total.
     */
    public static void initialize() {
        totalSteps = advanceLoading(true);
        totalSteps += 5;
        // The array is allocated only once, so slot positions survive activate.
        if (slotIndices == null) {
            slotIndices = new int[4];
        }
    }

    // Performs one loading step per call; with dryRun set it only counts the steps.
    public static int advanceLoading(boolean dryRun) {
        // The counter rises on every non-dry call, including calls made after ready has been set.
        if (!dryRun) {
            loadedSteps++;
        }

        int ticks = 0;
        boolean wide = GameController.isWideScreen();
        int screenW = Screen.getWidth();
        int screenH = Screen.getHeight();

        // In a dry run each step only adds a tick and its guarded branch is skipped, so no field
        // other than centerX and labelY is written.
        if (dryRun) {
            ticks++;
        } else if (!layoutDone) {
            int iconW;
            int iconH;
            int estTotalHeight;
            int available;
            int startY;
            int minY;
            // Cell size comes from the icon sprite of the current layout, 327726 for wide and
            // 327880 for narrow, the same ids normalIcon is later copied from.
            if (wide) {
                iconW = GameOverlay.loadSprite(327726).getWidth();
                iconH = GameOverlay.loadSprite(327726).getHeight();
            } else {
                iconW = GameOverlay.loadSprite(327880).getWidth();
                iconH = GameOverlay.loadSprite(327880).getHeight();
            }

            cellWidth = iconW;
            cellHeight = iconH;
            cellGap = 3;

            int startX = 0;
            startY = 0;
            // Wide: the panel starts one cell width in, which leaves the left strip for the
            // stacked cells, and its width loses 18 pixels plus the height of sprite 327681. The
            // stack of 4 heights and 3 gaps is centred in the panel height and then kept below 12
            // plus the height of sprite 327693. For screenH 240 and iconH 40: panelHeight 236,
            // stack 169, startY = 2 + (234 - 169) / 2 = 34.
            if (wide) {
                panelX = iconW;
                panelY = 2;
                estTotalHeight = screenW - panelX - 12 - GameOverlay.loadSprite(327681).getHeight() - 6;
                panelWidth = estTotalHeight;
                panelHeight = screenH - 2 - panelY;
                // Because panelX equals cellWidth, this comes to 6 pixels.
                startX = panelX - cellWidth + 6;
                estTotalHeight = 4 * iconH + 3 * cellGap;
                available = panelHeight - panelY;
                startY = panelY + (available - estTotalHeight) / 2;
                minY = 12 + GameOverlay.loadSprite(327693).getHeight();
                if (startY < minY) {
                    startY = minY;
                }
            } else {
                panelX = 12;
                panelY = 0;
                panelWidth = screenW - 24;
                // The icon row sits above the soft-key bar, as the game menu's bar does.
                panelHeight = screenH - panelY - iconH - Screen.getBottomMargin();
                // Narrow: the four cells share the panel width and are centred in it; for screenW
                // 176 and iconW 30, panelWidth is 152, the row 120 and startX = 12 + 32 / 2 = 28.
                estTotalHeight = 4 * iconW;
                available = panelWidth - estTotalHeight;
                startX = panelX + available / 2;
                // The icon row sits directly under the panel.
                startY = panelY + panelHeight;
            }

            // Leaves 12 pixels on each side inside the panel.
            bodyWidth = panelWidth - 24;
            centerColumnX = panelX + panelWidth / 2;
            // Middle of the panel part below one title-font line: with panelY 0, title height 16
            // and panelHeight 200 it is 16 + 184 / 2 = 108.
            centerRowY = panelY + DCmDollars.getTitleFont().getHeight() + (panelHeight - DCmDollars.getTitleFont().getHeight()) / 2;
            originX = startX;
            originY = startY;
            cellIndent = 3;
            bottomMargin = GameOverlay.loadSprite(327699).getHeight();
            // Returning here makes layout a step of its own; every later step and paint depend on
            // the panel values it sets.
            layoutDone = true;
            return 0;
        }

        // These two are recomputed on every call that gets past layout, dry runs included.
        centerX = panelX + (panelWidth >> 1);
        labelY = panelY;

        if (dryRun) {
            ticks++;
        } else if (firstHeader == null) {
            // Each header step loads one string and returns, so the four headers take four
            // separate calls.
            firstHeader = GameOverlay.getString(213);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (secondHeader == null) {
            secondHeader = GameOverlay.getString(214);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (thirdHeader == null) {
            thirdHeader = GameOverlay.getString(215);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (fourthHeader == null) {
            fourthHeader = GameOverlay.getString(216);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (availableFrame == null) {
            availableFrame = new Sprite();
            GameOverlay.loadSprite(327727).copyTo(availableFrame);
            // The width of box 3 becomes the horizontal text inset used in paint.
            FrameRect border = availableFrame.getBox(3);
            textOffset = border.width;
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (unavailableFrame == null) {
            unavailableFrame = new Sprite();
            GameOverlay.loadSprite(327756).copyTo(unavailableFrame);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (firstSprites == null) {
            // The four arrays copy sprites from Constants.unitSpriteIds in blocks 0-16, 17-26,
            // 27-33 and 34-36, matching computeItemIndex, with each block loaded in its own call.
            firstSprites = new Sprite[17];
            for (int i = 0; i < firstSprites.length; i++) {
                firstSprites[i] = new Sprite();
                GameOverlay.loadSprite(Constants.unitSpriteIds[i]).copyTo(firstSprites[i]);
            }
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (secondSprites == null) {
            secondSprites = new Sprite[10];
            for (int i = 0; i < secondSprites.length; i++) {
                secondSprites[i] = new Sprite();
                GameOverlay.loadSprite(Constants.unitSpriteIds[i + 17]).copyTo(secondSprites[i]);
            }
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (thirdSprites == null) {
            thirdSprites = new Sprite[7];
            for (int i = 0; i < thirdSprites.length; i++) {
                thirdSprites[i] = new Sprite();
                GameOverlay.loadSprite(Constants.unitSpriteIds[i + 27]).copyTo(thirdSprites[i]);
            }
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (fourthSprites == null) {
            fourthSprites = new Sprite[3];
            for (int i = 0; i < fourthSprites.length; i++) {
                fourthSprites[i] = new Sprite();
                GameOverlay.loadSprite(Constants.unitSpriteIds[i + 34]).copyTo(fourthSprites[i]);
            }
            return 0;
        }

        // This step runs only while either size is zero. activate clears the width, so every
        // reload scans again and recomputes spriteY for the current layout. It reads
        // availableFrame and all four sprite arrays, so it must stay after their steps. It does
        // not return, so the empty panel loads in the same call.
        if (dryRun) {
            ticks++;
        } else if (maxSpriteWidth == 0 || maxSpriteHeight == 0) {
            for (int i = 0; i < firstSprites.length; i++) {
                int w = firstSprites[i].getWidth();
                if (w > maxSpriteWidth) {
                    maxSpriteWidth = w;
                }
                int h = firstSprites[i].getHeight();
                if (h > maxSpriteHeight) {
                    maxSpriteHeight = h;
                }
            }
            for (int i = 0; i < secondSprites.length; i++) {
                int w = secondSprites[i].getWidth();
                if (w > maxSpriteWidth) {
                    maxSpriteWidth = w;
                }
                int h = secondSprites[i].getHeight();
                if (h > maxSpriteHeight) {
                    maxSpriteHeight = h;
                }
            }
            for (int i = 0; i < thirdSprites.length; i++) {
                int w = thirdSprites[i].getWidth();
                if (w > maxSpriteWidth) {
                    maxSpriteWidth = w;
                }
                int h = thirdSprites[i].getHeight();
                if (h > maxSpriteHeight) {
                    maxSpriteHeight = h;
                }
            }
            for (int i = 0; i < fourthSprites.length; i++) {
                int w = fourthSprites[i].getWidth();
                if (w > maxSpriteWidth) {
                    maxSpriteWidth = w;
                }
                int h = fourthSprites[i].getHeight();
                if (h > maxSpriteHeight) {
                    maxSpriteHeight = h;
                }
            }
            // The width gets 6 pixels of margin; the height scanned above is replaced by the frame
            // height, which is what the narrow-layout counter receives.
            maxSpriteWidth += 6;
            maxSpriteHeight = availableFrame.getHeight();

            // Box 2 of this frame sprite is the height paint reads as topOffset; spriteY puts the
            // unit sprite's centre half that height below centerRowY.
            Sprite panelSprite = GameOverlay.loadSprite(327727);
            FrameRect slot = panelSprite.getBox(2);
            spriteY = centerRowY + (slot.height / 2);
        }

        if (dryRun) {
            ticks++;
        } else if (emptyPanel == null) {
            emptyPanel = new Sprite();
            GameOverlay.loadSprite(327834).copyTo(emptyPanel);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (statusBadge == null) {
            statusBadge = new Sprite();
            GameOverlay.loadSprite(327814).copyTo(statusBadge);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (markerSprite == null) {
            markerSprite = new Sprite();
            GameOverlay.loadSprite(327831).copyTo(markerSprite);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (upCursor == null) {
            upCursor = new Sprite();
            GameOverlay.loadSprite(327884).copyTo(upCursor);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (rightCursor == null) {
            rightCursor = new Sprite();
            GameOverlay.loadSprite(327883).copyTo(rightCursor);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (downCursor == null) {
            downCursor = new Sprite();
            GameOverlay.loadSprite(327882).copyTo(downCursor);
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (leftCursor == null) {
            leftCursor = new Sprite();
            GameOverlay.loadSprite(327885).copyTo(leftCursor);
            return 0;
        }

        // Uses the same sprite id the layout step measured, so its size matches cellWidth and
        // cellHeight.
        if (dryRun) {
            ticks++;
        } else if (normalIcon == null) {
            normalIcon = new Sprite();
            if (wide) {
                GameOverlay.loadSprite(327726).copyTo(normalIcon);
            } else {
                GameOverlay.loadSprite(327880).copyTo(normalIcon);
            }
            return 0;
        }

        if (dryRun) {
            ticks++;
        } else if (highlightIcon == null) {
            highlightIcon = new Sprite();
            if (wide) {
                GameOverlay.loadSprite(327795).copyTo(highlightIcon);
            } else {
                GameOverlay.loadSprite(327878).copyTo(highlightIcon);
            }
            return 0;
        }

        if (dryRun) {
            // Counted as two ticks because the two sprites below load in separate calls.
            ticks += 2;
        } else {
            if (costIcon == null) {
                costIcon = new Sprite();
                GameOverlay.loadSprite(327734).copyTo(costIcon);
                return 0;
            }
            if (numberBar == null) {
                numberBar = new Sprite();
                GameOverlay.loadSprite(327782).copyTo(numberBar);
                numberBar.play(0, 1, false);
                // play runs before the widths are read. numberOffset is two frame-0 widths plus
                // the frame-13 separator, e.g. 6 + 6 + 3 = 15 for digits 6 wide and a separator 3
                // wide.
                numberOffset = 2 * numberBar.getFrameWidth(0) + numberBar.getFrameWidth(13);
                return 0;
            }
        }

        if (dryRun) {
            ticks++;
        } else if (!overlayDrawn) {
            if (DeviceFeatures.isDone()) {
                // The wide layout uses the left counter and the narrow one the right, the same
                // split that pushSelection and the slot keys of handleKey use.
                if (wide) {
                    GameOverlay.showLeftCounter(centerColumnX, centerRowY, maxSpriteWidth, 0, 0, true);
                } else {
                    GameOverlay.showRightCounter(centerColumnX, spriteY, maxSpriteWidth, maxSpriteHeight);
                }
            }
            overlayDrawn = true;
        }

        // The dry run ends here; the five steps below are covered by the 5 that initialize adds.
        if (dryRun) {
            ticks++;
            return ticks;
        }

        // Names are built for every unit. The level is read once per load, so a level change
        // reaches the details, hints and icons only after activate and a reload.
        if (!nameTextsLoaded) {
            firstNames = new String[17];
            secondNames = new String[10];
            fourthNames = new String[3];
            thirdNames = new String[7];

            Event item;
            // Names come from UnitRegistry at the offsets of computeItemIndex, with 27 for column
            // 2 and 34 for column 3; the loops run in a different order, but each writes only its
            // own array.
            for (int i = 0; i < firstNames.length; i++) {
                item = UnitRegistry.getUnit(i);
                firstNames[i] = Screen.formatName(item.getName());
            }
            for (int i = 0; i < secondNames.length; i++) {
                item = UnitRegistry.getUnit(i + 17);
                secondNames[i] = Screen.formatName(item.getName());
            }
            for (int i = 0; i < fourthNames.length; i++) {
                item = UnitRegistry.getUnit(i + 34);
                fourthNames[i] = Screen.formatName(item.getName());
            }
            for (int i = 0; i < thirdNames.length; i++) {
                item = UnitRegistry.getUnit(i + 27);
                thirdNames[i] = Screen.formatName(item.getName());
            }

            nameTextsLoaded = true;
            return 0;
        }

        if (dryRun) {
            ticks++;
            return ticks;
        }

        if (!detailTextsLoaded) {
            firstDetails = new String[17];
            secondDetails = new String[10];
            fourthDetails = new String[3];
            thirdDetails = new String[7];

            String detailText;
            Event item;
            for (int i = 0; i < firstDetails.length; i++) {
                item = UnitRegistry.getUnit(i);
                // Only units at or below the current level get a detail text, such as "+5 "
                // followed by string 271 for a bonus of 5; the other entries stay null, and paint
                // then draws no detail text for them.
                if (item.getRequiredLevel() <= Audio.getLevel()) {
                    detailText = new StringBuffer("+").append(item.getBonus()).append(" ").append(GameOverlay.getString(271)).toString();
                    firstDetails[i] = detailText;
                }
            }
            for (int i = 0; i < secondDetails.length; i++) {
                item = UnitRegistry.getUnit(i + 17);
                if (item.getRequiredLevel() <= Audio.getLevel()) {
                    detailText = new StringBuffer("+").append(item.getBonus()).append(" ").append(GameOverlay.getString(271)).toString();
                    secondDetails[i] = detailText;
                }
            }
            for (int i = 0; i < fourthDetails.length; i++) {
                item = UnitRegistry.getUnit(i + 34);
                if (item.getRequiredLevel() <= Audio.getLevel()) {
                    detailText = new StringBuffer("+").append(item.getBonus()).append(" ").append(GameOverlay.getString(271)).toString();
                    fourthDetails[i] = detailText;
                }
            }
            for (int i = 0; i < thirdDetails.length; i++) {
                item = UnitRegistry.getUnit(i + 27);
                if (item.getRequiredLevel() <= Audio.getLevel()) {
                    detailText = new StringBuffer("+").append(item.getBonus()).append(" ").append(GameOverlay.getString(271)).toString();
                    thirdDetails[i] = detailText;
                }
            }

            detailTextsLoaded = true;
            return 0;
        }

        if (dryRun) {
            ticks++;
            return ticks;
        }

        if (!iconsLoaded) {
            // buildIcons and buildLabels each take a call of their own.
            buildIcons();
            iconsLoaded = true;
            return 0;
        }

        if (dryRun) {
            ticks++;
            return ticks;
        }

        if (!hintTextsLoaded) {
            buildLabels();
            hintTextsLoaded = true;
            return 0;
        }

        if (dryRun) {
            ticks++;
            return ticks;
        }

        if (!initialized) {
            // Before isDone(), states 10 and 23 always open on column 0.
            if (!DeviceFeatures.isDone()) {
                int state = DeviceFeatures.getStep();
                switch (state) {
                    case 10:
                    case 23:
                        selectedColumn = 0;
                        break;
                }
            }

            // The column is wrapped back into 0 to 3 before it indexes the row counts: 4 becomes 0
            // and -1 becomes 3.
            if (selectedColumn > 3) {
                selectedColumn = 0;
            } else if (selectedColumn < 0) {
                selectedColumn = 3;
            }

            // The slot is checked against the row count of its own column (the counts of
            // refreshSelection).
            rowCount = new int[] {17, 10, 7, 3}[selectedColumn];
            boolean changed = false;
            // An out-of-range slot wraps too: a negative slot goes to the last row and one past
            // the end goes to 0, so column 3 slot 5 becomes 0.
            if (slotIndices[selectedColumn] < 0) {
                slotIndices[selectedColumn] = rowCount - 1;
                changed = true;
            } else if (slotIndices[selectedColumn] >= rowCount) {
                slotIndices[selectedColumn] = 0;
                changed = true;
            }

            if (changed) {
                pushSelection();
            }

            // refreshSelection picks the unit and pushes the counter before ready lets paint run;
            // needsRedraw makes the next updateAnimation build the softkeys.
            refreshSelection();
            needsRedraw = true;
            initialized = true;
            ready = true;
        }
        return 0;
    }

    /**
     * This drops texts, icons and sprites and clears every loading flag, so the next
     * advanceLoading starts again from layout, and clears the scanned width so the sizes are scanned
     * again. slotIndices, selectedColumn and selectedItem are kept.
     */
    public static void activate() {
        firstHeader = null;
        secondHeader = null;
        thirdHeader = null;
        fourthHeader = null;
        firstNames = null;
        secondNames = null;
        thirdNames = null;
        fourthNames = null;
        firstDetails = null;
        secondDetails = null;
        thirdDetails = null;
        fourthDetails = null;
        firstIcons = null;
        secondIcons = null;
        thirdIcons = null;
        fourthIcons = null;
        firstHints = null;
        secondHints = null;
        thirdHints = null;
        fourthHints = null;

        // Each sprite is released before its reference is cleared; the null checks let activate
        // run before loading has finished, or twice in a row.
        if (availableFrame != null) {
            availableFrame.release();
            availableFrame = null;
        }
        if (unavailableFrame != null) {
            unavailableFrame.release();
            unavailableFrame = null;
        }
        if (firstSprites != null) {
            for (int i = 0; i < firstSprites.length; i++) {
                if (firstSprites[i] != null) {
                    firstSprites[i].release();
                    firstSprites[i] = null;
                }
            }
            firstSprites = null;
        }
        if (secondSprites != null) {
            for (int i = 0; i < secondSprites.length; i++) {
                if (secondSprites[i] != null) {
                    secondSprites[i].release();
                    secondSprites[i] = null;
                }
            }
            secondSprites = null;
        }
        if (thirdSprites != null) {
            for (int i = 0; i < thirdSprites.length; i++) {
                if (thirdSprites[i] != null) {
                    thirdSprites[i].release();
                    thirdSprites[i] = null;
                }
            }
            thirdSprites = null;
        }
        if (fourthSprites != null) {
            for (int i = 0; i < fourthSprites.length; i++) {
                if (fourthSprites[i] != null) {
                    fourthSprites[i].release();
                    fourthSprites[i] = null;
                }
            }
            fourthSprites = null;
        }
        if (emptyPanel != null) {
            emptyPanel.release();
            emptyPanel = null;
        }
        if (statusBadge != null) {
            statusBadge.release();
            statusBadge = null;
        }
        if (markerSprite != null) {
            markerSprite.release();
            markerSprite = null;
        }
        if (upCursor != null) {
            upCursor.release();
            upCursor = null;
        }
        if (rightCursor != null) {
            rightCursor.release();
            rightCursor = null;
        }
        if (downCursor != null) {
            downCursor.release();
            downCursor = null;
        }
        if (leftCursor != null) {
            leftCursor.release();
            leftCursor = null;
        }
        if (normalIcon != null) {
            normalIcon.release();
            normalIcon = null;
        }
        if (highlightIcon != null) {
            highlightIcon.release();
            highlightIcon = null;
        }
        if (costIcon != null) {
            costIcon.release();
            costIcon = null;
        }
        if (numberBar != null) {
            numberBar.release();
            numberBar = null;
        }
        maxSpriteWidth = 0;
        layoutDone = false;
        overlayDrawn = false;
        nameTextsLoaded = false;
        detailTextsLoaded = false;
        iconsLoaded = false;
        hintTextsLoaded = false;
        initialized = false;
        ready = false;
        // loadedSteps restarts at 0, while totalSteps keeps the value from initialize.
        loadedSteps = 0;
        System.gc();
    }

    /**
     * Zeroes every stored slot and the column but does not call refreshSelection, so selectedItem,
     * rowCount and the counter keep their old values until the next refresh. Before initialize the
     * array is null and only the column is reset.
     */
    public static void resetIndices() {
        if (slotIndices != null) {
            for (int i = 0; i < slotIndices.length; i++) {
                slotIndices[i] = 0;
            }
        }
        selectedColumn = 0;
    }

    /**
     * A pending exit request takes the whole tick: the notice is dismissed and sprite updates wait
     * for the next call. Otherwise softkeys are rebuilt once per change and the loaded sprites are
     * advanced by delta, so this must only run after loading, when those sprites exist; costIcon
     * and numberBar are not advanced here.
     */
    public static void updateAnimation(int delta) {
        if (exitRequested) {
            exitRequested = false;
            needsRedraw = true;
            GameController.dismissNotice();
            return;
        }

        if (needsRedraw) {
            updateSoftkeys();
            needsRedraw = false;
        }

        availableFrame.update(delta);
        unavailableFrame.update(delta);
        emptyPanel.update(delta);
        markerSprite.update(delta);
        statusBadge.update(delta);
        upCursor.update(delta);
        rightCursor.update(delta);
        leftCursor.update(delta);
        downCursor.update(delta);
        normalIcon.update(delta);
        highlightIcon.update(delta);
        GameOverlay.tickFlashTimers(delta);
    }

    /**
     * rowCount must follow the column before pushSelection sends rowCount - 1 as the counter
     * maximum; for column 2 that maximum is 6.
     */
    private static void refreshSelection() {
        switch (selectedColumn) {
            case 0: rowCount = 17; break;
            case 1: rowCount = 10; break;
            case 2: rowCount = 7; break;
            case 3: rowCount = 3; break;
        }

        pushSelection();
        selectedItem = UnitRegistry.getUnit(computeItemIndex());
        // Availability is judged against the level at the time of this call.
        selectedAvailable = selectedItem.getRequiredLevel() <= Audio.getLevel();
        needsRedraw = true;
    }

    /**
     * Pushes the current slot index and its maximum to the shared counter
     * used by the current screen layout.
     */
    private static void pushSelection() {
        if (GameController.isWideScreen()) {
            GameOverlay.setLeftValue(slotIndices[selectedColumn]);
            GameOverlay.setLeftMax(rowCount - 1);
        } else {
            GameOverlay.setRightValue(slotIndices[selectedColumn]);
            GameOverlay.setRightMax(rowCount - 1);
        }
    }

    public static void updateSoftkeys() {
        // Clears first, so each call rebuilds the whole set; with a dialog shown, only softkey 1
        // is set.
        Screen.clearSoftkeys();
        if (GameController.hasDialog()) {
            Screen.setSoftkey(1, 0);
            return;
        }
        // Command 20 is offered only for an unlocked unit, and before isDone() only in states 10
        // and 24. Command 5 is always added last.
        if (selectedAvailable) {
            if (DeviceFeatures.isDone()) {
                Screen.setSoftkey(20, 0);
            } else {
                int state = DeviceFeatures.getStep();
                switch (state) {
                    case 10:
                    case 24:
                        Screen.setSoftkey(20, 0);
                        break;
                }
            }
        }
        Screen.setSoftkey(5, 0);
    }

    /**
     * One mapper per unlocked unit, built from its cost with the fixed values 1 and 17; locked
     * units keep a null entry, which paint checks before calling compute.
     */
    private static void buildIcons() {
        firstIcons = new CoordinateMapper[17];
        secondIcons = new CoordinateMapper[10];
        fourthIcons = new CoordinateMapper[3];
        thirdIcons = new CoordinateMapper[7];

        int cost;
        Event item;
        for (int i = 0; i < firstIcons.length; i++) {
            item = UnitRegistry.getUnit(i);
            if (item.getRequiredLevel() <= Audio.getLevel()) {
                cost = item.getCost();
                firstIcons[i] = new CoordinateMapper(cost, 1);
                firstIcons[i].setParam(17);
            }
        }
        for (int i = 0; i < secondIcons.length; i++) {
            item = UnitRegistry.getUnit(i + 17);
            if (item.getRequiredLevel() <= Audio.getLevel()) {
                cost = item.getCost();
                secondIcons[i] = new CoordinateMapper(cost, 1);
                secondIcons[i].setParam(17);
            }
        }
        for (int i = 0; i < fourthIcons.length; i++) {
            item = UnitRegistry.getUnit(i + 34);
            if (item.getRequiredLevel() <= Audio.getLevel()) {
                cost = item.getCost();
                fourthIcons[i] = new CoordinateMapper(cost, 1);
                fourthIcons[i].setParam(17);
            }
        }
        for (int i = 0; i < thirdIcons.length; i++) {
            item = UnitRegistry.getUnit(i + 27);
            if (item.getRequiredLevel() <= Audio.getLevel()) {
                cost = item.getCost();
                thirdIcons[i] = new CoordinateMapper(cost, 1);
                thirdIcons[i].setParam(17);
            }
        }
    }

    /**
     * String 260 is filled in with the required level of each locked unit only, so while the level
     * stays the same across these loading steps, each unit has either a detail text or a hint.
     */
    private static void buildLabels() {
        firstHints = new String[17];
        secondHints = new String[10];
        fourthHints = new String[3];
        thirdHints = new String[7];
        String template = GameOverlay.getString(260);

        Event item;
        for (int i = 0; i < firstHints.length; i++) {
            item = UnitRegistry.getUnit(i);
            if (item.getRequiredLevel() > Audio.getLevel()) {
                firstHints[i] = GameOverlay.replaceUnitInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < secondHints.length; i++) {
            item = UnitRegistry.getUnit(i + 17);
            if (item.getRequiredLevel() > Audio.getLevel()) {
                secondHints[i] = GameOverlay.replaceUnitInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < fourthHints.length; i++) {
            item = UnitRegistry.getUnit(i + 34);
            if (item.getRequiredLevel() > Audio.getLevel()) {
                fourthHints[i] = GameOverlay.replaceUnitInt(template, item.getRequiredLevel());
            }
        }
        for (int i = 0; i < thirdHints.length; i++) {
            item = UnitRegistry.getUnit(i + 27);
            if (item.getRequiredLevel() > Audio.getLevel()) {
                thirdHints[i] = GameOverlay.replaceUnitInt(template, item.getRequiredLevel());
            }
        }
    }

    /**
     * Centres the cursor for the given direction inside a cell whose top-left is x, y; for a
     * 30-pixel cell and a 10-pixel cursor it is drawn 10 pixels in. paint passes the column index,
     * so column 0 gets upCursor and column 3 leftCursor; other values draw nothing.
     */
    private static void drawDirectionIcon(Graphics g, int x, int y, int direction) {
        switch (direction) {
            case 0:
                int ux = x + (cellWidth - upCursor.getWidth()) / 2;
                int uy = y + (cellHeight - upCursor.getHeight()) / 2;
                upCursor.draw(g, ux, uy);
                break;
            case 1:
                int rx = x + (cellWidth - rightCursor.getWidth()) / 2;
                int ry = y + (cellHeight - rightCursor.getHeight()) / 2;
                rightCursor.draw(g, rx, ry);
                break;
            case 2:
                int dx = x + (cellWidth - downCursor.getWidth()) / 2;
                int dy = y + (cellHeight - downCursor.getHeight()) / 2;
                downCursor.draw(g, dx, dy);
                break;
            case 3:
                int lx = x + (cellWidth - leftCursor.getWidth()) / 2;
                int ly = y + (cellHeight - leftCursor.getHeight()) / 2;
                leftCursor.draw(g, lx, ly);
                break;
        }
    }

    /**
     * Returns until the final loading step sets ready, because most sprites and texts below are
     * read without null checks.
     */
    public static void paint(Canvas canvas) {
        if (!ready) {
            return;
        }
        Graphics g = canvas.getGraphics();
        boolean wide = GameController.isWideScreen();
        int i;
        int y;
        int x;
        boolean selected;
        if (wide) {
            x = originX;
            // In the wide stack, y briefly holds the width difference between the highlight and
            // normal icons. Unselected cells are drawn that much to the right, so with widths 36
            // and 30 they start at originX + 6 and all right edges line up.
            y = highlightIcon.getWidth() - normalIcon.getWidth();
            for (i = 0; i < 4; i++) {
                int cellY = originY + i * (cellHeight + cellGap);
                selected = false;
                if (selectedColumn == i) {
                    selected = true;
                }
                if (selected) {
                    highlightIcon.draw(g, x, cellY);
                } else {
                    normalIcon.draw(g, x + y, cellY);
                }
                drawDirectionIcon(g, x, cellY, i);
            }
        } else {
            y = originY;
            for (i = 0; i < 4; i++) {
                // Narrow row: column i starts at originX + cellIndent + i cell widths, e.g. 31,
                // 61, 91 and 121 for originX 28, indent 3 and width 30.
                int cellX = originX + cellIndent + i * cellWidth;
                selected = false;
                if (selectedColumn == i) {
                    selected = true;
                }
                if (selected) {
                    highlightIcon.draw(g, cellX, y);
                } else {
                    normalIcon.draw(g, cellX, y);
                }
                drawDirectionIcon(g, cellX, y, i);
            }
        }

        // The dialog frame runs from 5 pixels left of the panel to 4 pixels past its right edge,
        // and sits 3 pixels in from the top and the bottom.
        GameController.drawDialogFrame(g, panelX + 3 - 8, panelY + 3, panelWidth - 6 + 15, panelHeight - 6, panelWidth - 6 + 15, panelHeight - 6);

        int frameX;
        // Both branches place the frame alike, 10 pixels wider than the body on each side and
        // centred vertically on centerRowY; only the sprite differs. For bodyWidth 128 the frame
        // starts 74 pixels left of centerColumnX and is 148 wide.
        if (selectedAvailable) {
            frameX = centerColumnX - bodyWidth / 2 - 10;
            GameOverlay.drawNineSlice(availableFrame, frameX, centerRowY - availableFrame.getHeight() / 2, bodyWidth + 20);
        } else {
            frameX = centerColumnX - bodyWidth / 2 - 10;
            GameOverlay.drawNineSlice(unavailableFrame, frameX, centerRowY - unavailableFrame.getHeight() / 2, bodyWidth + 20);
        }

        Sprite sprite = null;
        // Picks the unit sprite for the current slot from the array of the current column.
        int slot = slotIndices[selectedColumn];
        switch (selectedColumn) {
            case 0:
                sprite = firstSprites[slot];
                break;
            case 1:
                sprite = secondSprites[slot];
                break;
            case 2:
                sprite = thirdSprites[slot];
                break;
            case 3:
                sprite = fourthSprites[slot];
                break;
        }

        // Box 0, when the sprite has one, gives the size used for centring on centerColumnX and
        // spriteY; otherwise the full sprite size is used. From here on y holds horizontal and x
        // vertical positions.
        if (sprite.getBox(0) != null) {
            y = centerColumnX - sprite.getBox(0).width / 2;
            x = spriteY - sprite.getBox(0).height / 2;
        } else {
            y = centerColumnX - sprite.getWidth() / 2;
            x = spriteY - sprite.getHeight() / 2;
        }
        sprite.draw(g, y, x);

        Font titleFont = DCmDollars.getTitleFont();
        String label = null;
        switch (selectedColumn) {
            case 0:
                label = firstHeader;
                break;
            case 1:
                label = secondHeader;
                break;
            case 2:
                label = thirdHeader;
                break;
            case 3:
                label = fourthHeader;
                break;
        }
        // The column header is centred on centerX, 3 pixels below the panel top.
        if (label != null) {
            titleFont.drawString(g, label, centerX, labelY + 3, 17);
        }

        switch (selectedColumn) {
            case 0:
                label = firstNames[slotIndices[selectedColumn]];
                break;
            case 1:
                label = secondNames[slotIndices[selectedColumn]];
                break;
            case 2:
                label = thirdNames[slotIndices[selectedColumn]];
                break;
            case 3:
                label = fourthNames[slotIndices[selectedColumn]];
                break;
        }
        Font itemFont = DCmDollars.getTextFont();
        int topOffset = availableFrame.getBox(2).height;
        // nameY is the top of the name, which ends at the inner edge of the frame's top border.
        int nameY = centerRowY - availableFrame.getHeight() / 2 + topOffset - itemFont.getHeight();
        if (label != null) {
            itemFont.drawString(g, label, centerColumnX, nameY, 17);
        }

        if (selectedAvailable) {
            Font font = DCmDollars.getTextFont();
            switch (selectedColumn) {
                case 0:
                    label = firstDetails[slotIndices[selectedColumn]];
                    break;
                case 1:
                    label = secondDetails[slotIndices[selectedColumn]];
                    break;
                case 2:
                    label = thirdDetails[slotIndices[selectedColumn]];
                    break;
                case 3:
                    label = fourthDetails[slotIndices[selectedColumn]];
                    break;
            }

            // The badge sits at the midpoint of the detail text, or half a badge width in from the
            // text start when the unit has no detail text; vertically it is centred 6 pixels below
            // the frame's inner top edge.
            if (label != null) {
                y = centerColumnX - bodyWidth / 2 + textOffset + font.stringWidth(label) / 2;
            } else {
                y = centerColumnX - bodyWidth / 2 + textOffset + statusBadge.getWidth() / 2;
            }
            x = centerRowY - availableFrame.getHeight() / 2 + topOffset + 6 + statusBadge.getHeight() / 2;
            statusBadge.draw(g, y, x);

            // The detail text is left-aligned at the body's inner left edge plus textOffset and
            // centred on the badge's line.
            y = centerColumnX - bodyWidth / 2 + textOffset;
            x = x - font.getHeight() / 2;
            if (label != null) {
                font.drawString(g, label, y, x, 20);
            }

            // The cost icon ends 3 pixels left of the number block and is centred on the same
            // line.
            y = centerColumnX + bodyWidth / 2 - textOffset - numberOffset - 3 - costIcon.getWidth();
            x = centerRowY - availableFrame.getHeight() / 2 + topOffset + 6 + statusBadge.getHeight() / 2 - costIcon.getHeight() / 2;
            costIcon.draw(g, y, x);

            y = centerColumnX + bodyWidth / 2 - textOffset - numberOffset;
            x = centerRowY - availableFrame.getHeight() / 2 + topOffset + 6 + statusBadge.getHeight() / 2 - numberBar.getFrameHeight() / 2;
            // Count and limit are drawn digit by digit with separator frame 13 between them. The
            // block starts numberOffset in from the body's inner right edge.
            String counts = selectedItem.getCount() + ":" + selectedItem.getLimit();
            for (int d = 0; d < counts.length(); d++) {
                // Each character picks a digit frame by its distance from '0', or frame 13 for
                // ':'; a count of 3 with limit 5 draws frames 3, 13 and 5, each advancing by its
                // own frame width.
                int frame = counts.charAt(d) == ':' ? 13 : counts.charAt(d) - '0';
                numberBar.setAnimation(frame);
                numberBar.draw(g, y, x);
                y += numberBar.getFrameWidth(frame);
            }

            CoordinateMapper mapper = null;
            switch (selectedColumn) {
                case 0:
                    mapper = firstIcons[slotIndices[selectedColumn]];
                    break;
                case 1:
                    mapper = secondIcons[slotIndices[selectedColumn]];
                    break;
                case 2:
                    mapper = thirdIcons[slotIndices[selectedColumn]];
                    break;
                case 3:
                    mapper = fourthIcons[slotIndices[selectedColumn]];
                    break;
            }

            // The marker line lies 18 pixels plus bottomMargin above the frame's bottom edge, 3
            // pixels lower in the wide layout, and the marker is centred on it at centerColumnX.
            y = centerColumnX;
            x = centerRowY + availableFrame.getHeight() / 2 - 18 - bottomMargin;
            if (wide) {
                x += 3;
            }
            x -= markerSprite.getHeight() / 2;
            markerSprite.draw(g, y, x);

            // The mapper, present only for units unlocked at load time, gets the same point raised
            // by half the height of its source.
            if (mapper != null) {
                y = centerColumnX;
                x = centerRowY + availableFrame.getHeight() / 2 - 18 - bottomMargin;
                if (wide) {
                    x += 3;
                }
                x -= markerSprite.getHeight() / 2;
                mapper.compute(y, x - mapper.source.getHeight() / 2);
            }
        } else {
            // Locked unit: emptyPanel is centred on centerColumnX and centerRowY, using box 0 when
            // it exists, and the hint text goes on the marker line.
            FrameRect emptyBounds = emptyPanel.getBox(0);
            if (emptyBounds == null) {
                y = centerColumnX - (emptyPanel.getWidth() >> 1);
                x = centerRowY - (emptyPanel.getHeight() >> 1);
            } else {
                y = centerColumnX - (emptyBounds.width >> 1);
                x = centerRowY - (emptyBounds.height >> 1);
            }
            emptyPanel.draw(g, y, x);

            switch (selectedColumn) {
                case 0:
                    label = firstHints[slotIndices[selectedColumn]];
                    break;
                case 1:
                    label = secondHints[slotIndices[selectedColumn]];
                    break;
                case 2:
                    label = thirdHints[slotIndices[selectedColumn]];
                    break;
                case 3:
                    label = fourthHints[slotIndices[selectedColumn]];
                    break;
            }

            if (label != null) {
                itemFont = DCmDollars.getTextFont();
                y = centerColumnX;
                x = centerRowY + availableFrame.getHeight() / 2 - 18 - bottomMargin;
                if (wide) {
                    x += 3;
                }
                x -= markerSprite.getHeight() / 2;
                itemFont.drawString(g, label, y, x - itemFont.getHeight() / 2, 17);
            }
        }

        // Counters are drawn last, so they stay on top of the panel.
        GameOverlay.drawCounters(canvas);
    }

    /**
     * The same four keys swap roles with the layout. In the wide layout the columns are stacked,
     * so 52 and 54 step the slot and 50 and 56 change column. In the narrow layout the columns sit
     * in a row, so 52 and 54 change column and 50 and 56 step the slot. Slot steps stop at either
     * end, column steps wrap between 0 and 3, and slot steps work only once
     * DeviceFeatures.isDone() is true.
     */
    public static void handleKey(int type, int mode, int keyCode) {
        // changed records whether a refresh is due, and a slot key at either end leaves it 0, so
        // nothing is refreshed. Key handling is skipped while a dialog is shown; then only mode 3
        // with type 1 has an effect.
        int changed = 0;
        if (!GameController.hasDialog()) {
            if (mode == 0) {
                boolean wide = GameController.isWideScreen();

                if (keyCode == 52) {
                    if (wide) {
                        if (!DeviceFeatures.isDone()) {
                            return;
                        }
                        // Stepping stops at slot 0 rather than wrapping, and the left counter
                        // moves with the slot.
                        if (slotIndices[selectedColumn] > 0) {
                            changed = 1;
                            slotIndices[selectedColumn]--;
                            GameOverlay.decrementLeftCounter();
                        }
                    } else {
                        if (DeviceFeatures.isDone()) {
                            // Below column 0 the column wraps to 3.
                            selectedColumn--;
                            if (selectedColumn < 0) {
                                selectedColumn = 3;
                            }
                        } else {
                            // Before isDone(), a column key follows the state. State 10 swallows
                            // the key, and 23 and 24 jump between columns 2 and 0 and flip the
                            // state with them. Any other state leaves the column as it is but
                            // still moves the counter and refreshes.
                            int state = DeviceFeatures.getStep();
                            switch (state) {
                                case 10:
                                    return;
                                case 23:
                                    selectedColumn = 2;
                                    DeviceFeatures.changeState((byte) 24, true);
                                    break;
                                case 24:
                                    selectedColumn = 0;
                                    DeviceFeatures.changeState((byte) 23, true);
                                    break;
                            }
                        }
                        // A column key not swallowed by state 10 always refreshes, and
                        // refreshSelection then pushes the slot and row count of the new column.
                        changed = 1;
                        GameOverlay.decrementLeftCounter();
                    }
                } else if (keyCode == 54) {
                    if (wide) {
                        if (!DeviceFeatures.isDone()) {
                            return;
                        }
                        // rowCount bounds the slot, so in column 3 stepping stops at slot 2.
                        if (slotIndices[selectedColumn] < rowCount - 1) {
                            changed = 1;
                            slotIndices[selectedColumn]++;
                            GameOverlay.incrementLeftCounter();
                        }
                    } else {
                        if (DeviceFeatures.isDone()) {
                            selectedColumn++;
                            if (selectedColumn > 3) {
                                selectedColumn = 0;
                            }
                        } else {
                            int state = DeviceFeatures.getStep();
                            switch (state) {
                                case 10:
                                    return;
                                case 23:
                                    selectedColumn = 2;
                                    DeviceFeatures.changeState((byte) 24, true);
                                    break;
                                case 24:
                                    selectedColumn = 0;
                                    DeviceFeatures.changeState((byte) 23, true);
                                    break;
                            }
                        }
                        changed = 1;
                        GameOverlay.incrementLeftCounter();
                    }
                } else if (keyCode == 50) {
                    if (wide) {
                        if (DeviceFeatures.isDone()) {
                            selectedColumn--;
                            if (selectedColumn < 0) {
                                selectedColumn = 3;
                            }
                        } else {
                            int state = DeviceFeatures.getStep();
                            switch (state) {
                                case 10:
                                    return;
                                case 23:
                                    selectedColumn = 2;
                                    DeviceFeatures.changeState((byte) 24, true);
                                    break;
                                case 24:
                                    selectedColumn = 0;
                                    DeviceFeatures.changeState((byte) 23, true);
                                    break;
                            }
                        }
                        // In the wide stack the column keys move the right counter, the opposite
                        // of the narrow row.
                        changed = 1;
                        GameOverlay.decrementRightCounter();
                    } else {
                        if (!DeviceFeatures.isDone()) {
                            return;
                        }
                        if (slotIndices[selectedColumn] > 0) {
                            changed = 1;
                            slotIndices[selectedColumn]--;
                            GameOverlay.decrementRightCounter();
                        }
                    }
                } else if (keyCode == 56) {
                    if (wide) {
                        if (DeviceFeatures.isDone()) {
                            selectedColumn++;
                            if (selectedColumn > 3) {
                                selectedColumn = 0;
                            }
                        } else {
                            int state = DeviceFeatures.getStep();
                            switch (state) {
                                case 10:
                                    return;
                                case 23:
                                    selectedColumn = 2;
                                    DeviceFeatures.changeState((byte) 24, true);
                                    break;
                                case 24:
                                    selectedColumn = 0;
                                    DeviceFeatures.changeState((byte) 23, true);
                                    break;
                            }
                        }
                        changed = 1;
                        GameOverlay.incrementRightCounter();
                    } else {
                        if (!DeviceFeatures.isDone()) {
                            return;
                        }
                        if (slotIndices[selectedColumn] < rowCount - 1) {
                            changed = 1;
                            slotIndices[selectedColumn]++;
                            GameOverlay.incrementRightCounter();
                        }
                    }
                }
            }
        } else if (mode == 3 && type == 1) {
            // The exit is deferred: updateAnimation dismisses the notice on its next tick and
            // marks the softkeys for a rebuild.
            exitRequested = true;
            return;
        }

        if (changed != 0) {
            refreshSelection();
        }
    }
}
