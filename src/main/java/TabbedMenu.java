/*
 * Runs a four-tab item browser screen. loadStep builds the layout, strings and images one stage
 * per call, paint draws the active tab and its selected item, handleKey moves the selection, and
 * update advances animations and rebuilds the soft commands. All state is static and shared by
 * these methods. init must run before loadStep(false) because the last stage and the key handling
 * index selectedIndices, and update and paint rely on the images that loading creates. Items form
 * one flat list of 37 indices split 17, 10, 7 and 3 across the tabs, and each tab remembers its
 * own selected index. release frees the images and clears the stage guards so the next load starts
 * over, but the selection is kept.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every member is static, so the menu has one shared state for the whole program.
 */
public final class TabbedMenu {

    /**
     * Anchor of the tab title: the horizontal middle of the panel at its top edge. loadStep
     * recomputes it on every call after the layout stage.
     */
    private static int titleX;

    private static int titleY;

    /**
     * Top-left of the tab strip. In wide mode this is the top slot of a vertical column left of
     * the panel; in narrow mode it is a row under the panel.
     */
    private static int tabsX;

    private static int tabsY;

    /**
     * Size of one tab slot, taken from the cursor sprite for the current screen mode.
     */
    private static int cellWidth;

    private static int cellHeight;

    /**
     * Pixels between stacked slots in the wide column; the narrow row places slots edge to edge.
     */
    private static int cellGap;

    /**
     * Extra horizontal shift of the narrow tab row, used both by paint and by getTabsX so the two
     * agree.
     */
    private static int tabOffset;

    /**
     * Content panel rectangle; it is passed to drawFrame and every centre and width below is
     * derived from it.
     */
    private static int panelX;

    private static int panelY;

    private static int panelWidth;

    private static int panelHeight;

    /**
     * Centre of the content area. centerY is the middle of the panel part below one title-font
     * line, so the title is not counted.
     */
    private static int centerX;

    private static int centerY;

    /**
     * Widest item image plus 4 pixels. A value of zero marks the measuring stage as pending, which
     * release uses to make it run again.
     */
    private static int maxIconWidth;

    private static int maxIconHeight;

    /**
     * Vertical centre line for the item image, set during the measuring stage.
     */
    private static int labelBaseY;

    /**
     * Height of sprite 65621, kept as the bottom inset for the name bar, star icon and unlock
     * text.
     */
    private static int bottomMargin;
    /**
     * Current selected item index for each tab (array indexed by
     * selectedTab). Each value represents the index of the selected item
     * within that tab's item list.
     */
    private static int[] selectedIndices;

    /**
     * Active tab, 0 to 3. The tab-changing keys wrap it, and the last load stage wraps it too.
     */
    private static int selectedTab;

    /**
     * Number of items in the active tab. It bounds the item keys and the scroll range.
     */
    private static int itemCount;

    /**
     * Cached by updateSelection: true when the player's level reaches the selected item's required
     * level. paint and playFeedback branch on it.
     */
    private static boolean selectedUnlocked;

    /**
     * Set by handleKey while a message is shown and consumed by the next update.
     */
    private static boolean backRequested;

    /**
     * Tab titles, loaded one per stage. A null value both means "not loaded" and makes the stage
     * run again after release.
     */
    private static String tabTitle0;

    private static String tabTitle1;

    private static String tabTitle2;

    private static String tabTitle3;

    /**
     * Display names per tab. Entry i belongs to flat item index tabOffset+i, with offsets 0, 17,
     * 27 and 34.
     */
    private static String[] itemNames0;
    private static String[] itemNames1;
    private static String[] itemNames2;
    private static String[] itemNames3;

    /**
     * Bonus texts per tab. Only unlocked items get one; locked entries stay null and paint skips
     * them.
     */
    private static String[] itemHints0;
    private static String[] itemHints1;

    private static String[] itemHints2;

    private static String[] itemHints3;

    /**
     * Unlock requirement texts per tab, filled only for items that are still locked.
     */
    private static String[] itemPrices0;

    private static String[] itemPrices1;

    private static String[] itemPrices2;

    private static String[] itemPrices3;

    /**
     * Description helpers per tab, created only for unlocked items.
     */
    private static ProjectionHelper[] itemIcons0;

    private static ProjectionHelper[] itemIcons1;

    private static ProjectionHelper[] itemIcons2;

    private static ProjectionHelper[] itemIcons3;

    /**
     * Panel frame image and the id that prepareFrame returned for it; drawFrame takes both.
     */
    private static Image frameImage;

    private static int backgroundId;

    /**
     * Content banners, stretched to innerWidth. The available one is drawn for unlocked items and
     * the locked one otherwise.
     */
    private static Image availableBanner;

    private static Image lockedBanner;

    /**
     * Panel width minus 8. Banners and the name bar are stretched to this width, centred on
     * centerX.
     */
    private static int innerWidth;

    /**
     * Width of rect 3 of the available banner, used as the inset from the banner edges for the
     * hint text and the star bar.
     */
    private static int textOffset;

    /**
     * Item pictures per tab, filled from ItemSprites.ids at the same flat offsets as the item
     * data.
     */
    private static Image[] itemImages0;
    private static Image[] itemImages1;

    private static Image[] itemImages2;
    private static Image[] itemImages3;

    private static Image starIcon;

    private static Image lockIcon;

    private static Image nameBackground;

    private static Image priceIcon;

    private static Image tabIcon0;

    private static Image tabIcon1;

    private static Image tabIcon2;

    private static Image tabIcon3;

    private static Image tabIconSelected0;

    private static Image tabIconSelected1;

    private static Image tabIconSelected2;

    private static Image tabIconSelected3;

    /**
     * Tab cursor for unselected slots. It comes from the same sprite that defined cellWidth and
     * cellHeight.
     */
    private static Image cursorIdle;

    /**
     * Tab cursor for the selected slot.
     */
    private static Image cursorActive;

    private static Image bonusIcon;

    /**
     * Star bar whose frames are drawn as count, separator (frame 13) and maximum.
     */
    private static Image starBar;

    /**
     * Width reserved for the count display: two frame-0 widths plus the separator width.
     */
    private static int starsWidth;

    /**
     * Item at the current flat index, cached by updateSelection. It stays null until the first
     * updateSelection call.
     */
    private static GameObject selectedItem;

    /**
     * Set only by the last load stage and cleared by release. paint draws nothing until it is set.
     */
    private static boolean ready = false;

    /**
     * Number of real loadStep calls since the last release. Counting calls do not add to it.
     */
    private static int frameCount;

    /**
     * Stage count plus 5, set by init.
     */
    private static int timer;

    /**
     * Guards for the load stages that have no field to null-check. release clears all of them.
     */
    private static boolean layoutDone = false;

    private static boolean soundPlayed = false;

    private static boolean namesLoaded = false;

    private static boolean hintsBuilt = false;

    private static boolean iconsBuilt = false;

    private static boolean labelsBuilt = false;

    private static boolean selectionFixed = false;

    /**
     * When set, the next update rebuilds the soft commands through playFeedback.
     */
    private static boolean refreshPending;

    public static void resetTab() {
        // Returns to tab 0 but keeps each tab's remembered item, unlike resetSelection.
        selectedTab = 0;
    }

    public static int getCellWidth() {
        // Valid only after the layout stage of loadStep has run.
        return cellWidth;
    }

    public static GameObject getSelectedItem() {
        // Null until the first updateSelection call, which happens in the last load stage.
        return selectedItem;
    }

    /**
     * Computes the flat item index offset for the currently selected tab. Tab 0 has 17 items, tab 1 has 10 items, tab
     * 2 has 7 items, and tab 3 has 3 items.
     */
    public static int getSelectedIndexOffset() {
        int offset = 0;
        // The offsets are running sums of the tab sizes (17, 17+10, 17+10+7). Tab 0 matches no
        // case and keeps offset 0.
        switch (selectedTab) {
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
        // Example: tab 2 with local index 3 gives 27 + 3 = 30, the flat index passed to
        // AttributeFactory.getItem.
        return offset + selectedIndices[selectedTab];
    }

    /**
     * In wide mode this returns the right edge of the tab column. In narrow mode it returns the
     * left edge of slot 2, because paint places slot i at tabsX + tabOffset + i * cellWidth.
     * Example: tabsX 40, offset 1 and cursor width 40 give 121. Needs cursorIdle to be loaded.
     */
    public static int getTabsX() {
        boolean wide = InputState.isWideScreen();
        int iconW = cursorIdle.getWidth();
        if (wide) {
            return tabsX + iconW;
        }
        return tabsX + tabOffset + (iconW << 1);
    }

    /**
     * In wide mode this returns the middle of slot 2. Example: tabsY 50, height 30 and gap 2 give
     * 50 + 2 * 32 + 15 = 129. In narrow mode it returns the row's top edge.
     */
    public static int getTabsY() {
        boolean wide = InputState.isWideScreen();
        int iconH = cursorIdle.getHeight();
        if (wide) {
            return tabsY + 2 * (iconH + cellGap) + iconH / 2;
        }
        return tabsY;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    public static int getTimer() {
        return timer;
    }

    /**
     * Initialises the tabbed menu loading. The timer is set to the number of load stages
     * (returned by {@link #loadStep(boolean)}) plus 5.
     */
    public static void init() {
        // A counting call walks the stage blocks without side effects other than titleX and titleY
        // and returns 31, so timer becomes 36.
        timer = loadStep(true);
        timer = timer + 5;
        // The array is allocated only once, so each tab's remembered item survives repeated init
        // and release cycles.
        if (selectedIndices == null) {
            selectedIndices = new int[4];
        }
    }

    /**
     * Executes one stage of the menu initialisation. When called with
     * {@code countOnly=true}, the method returns the total number of load
     * stages without executing any of them. When called with {@code false},
     * it advances the loading and returns 0.
     * The stages are:
     * <ol>
     *   <li>Layout calculation (cell dimensions, panel rect, tab positions)</li>
     *   <li>Tab title strings</li>
     *   <li>Panel frame image</li>
     *   <li>Item-available banner</li>
     *   <li>Item-locked banner</li>
     *   <li>Item images for each tab</li>
     *   <li>Max icon dimensions</li>
     *   <li>Lock icon</li>
     *   <li>Item name background bar</li>
     *   <li>Price icon</li>
     *   <li>Star icon</li>
     *   <li>Tab icons</li>
     *   <li>Selected-tab icons</li>
     *   <li>Tab cursor (vertical or horizontal variant)</li>
     *   <li>Highlighted tab cursor</li>
     *   <li>Bonus icon and star bar</li>
     *   <li>Scroll arrow setup</li>
     *   <li>Item names</li>
     *   <li>Item bonus hints</li>
     *   <li>Item icon helpers</li>
     *   <li>Item lock labels</li>
     *   <li>Final selection configuration</li>
     * </ol>
     */
    public static int loadStep(boolean countOnly) {
        // Only real stage calls are counted. Each such call does at most one stage and returns 0,
        // apart from the measuring and arrow stages, which fall through.
        if (!countOnly)
            frameCount++;
        int count = 0;

        // Screen mode and size are read on every call, so a later stage can see a mode other than
        // the one the layout used.
        boolean wide = InputState.isWideScreen();
        int screenWidth = DeviceInfo.getScreenWidth();
        int screenHeight = DeviceInfo.getScreenHeight();

        // --- Stage 0: compute layout dimensions ---
        if (countOnly) {
            count++;
        } else if (!layoutDone){
            // The wide and narrow branches read different cursor sprites, the same ones stage 15
            // copies into cursorIdle, so the cursors and the cells match in size.
            int iconW;
            int iconH;
            if (wide) {
                iconW = GameUi.getSprite(65651).getWidth();
                iconH = GameUi.getSprite(65651).getHeight();
            } else {
                iconW = GameUi.getSprite(65822).getWidth();
                iconH = GameUi.getSprite(65822).getHeight();
            }

            cellWidth = iconW;
            cellHeight = iconH;
            cellGap = 2;

            int startX;
            int startY;
            if (wide) {
                // The wide panel starts right after one cell width, leaving room for the tab
                // column on its left.
                panelX = iconW;
                panelY = 1;
                // The right side leaves 4 + 2 pixels plus the height of sprite 65601.
                panelWidth = screenWidth - panelX - 4 - GameUi.getSprite(65601).getHeight() - 2;
                panelHeight = screenHeight - 1 - panelY;
                // The column's right edge is startX + cellWidth = panelX + 2, so the tabs overlap
                // the panel by 2 pixels.
                startX = panelX - cellWidth + 2;
                // This centres the four-slot column vertically. Example: panelY 1, panelHeight
                // 238, iconH 30, gap 2: the block is 126 pixels high, (238 - 1 - 126) / 2 = 55, so
                // startY is 56.
                startY = panelY + (panelHeight - panelY - ((iconH << 2) + 3 * cellGap)) / 2;
                int minY = 8 + GameUi.getSprite(65614).getHeight();
                // The column never starts above 8 pixels plus the height of sprite 65614, even
                // when the screen is too short to centre it.
                if (startY < minY) {
                    startY = minY;
                }
            } else {
                // Example narrow layout on a 240x320 screen with 40x30 cells and a 20-pixel sprite
                // 65601: panelY 24, width 232, height 320 - 24 - 30 - 6 = 260, startX 4 + (232 -
                // 160) / 2 = 40, startY 284, just under the panel.
                panelX = 4;
                panelY = GameUi.getSprite(65601).getHeight() + 4;
                panelWidth = screenWidth - 8;
                panelHeight = screenHeight - panelY - iconH - 4 - 2;
                startX = panelX + (panelWidth - (iconW << 2)) / 2;
                startY = panelY + panelHeight;
            }

            innerWidth = panelWidth - 8;
            centerX = panelX + panelWidth / 2;
            // The title-font height is skipped first, then the rest of the panel is split in half.
            centerY = panelY + DCmDollars.getTitleFont().getHeight() + (panelHeight - DCmDollars.getTitleFont().getHeight()) / 2;

            tabsX = startX;
            tabsY = startY;
            tabOffset = 1;

            bottomMargin = GameUi.getSprite(65621).getHeight();
            // Returning here makes the layout a call of its own. The next call finds layoutDone
            // set and moves on.
            layoutDone = true;
            return 0;
        }

        // This runs on every call past the layout, counting calls included, so on a counting call
        // before any layout it uses whatever panel values are already held.
        titleX = panelX + (panelWidth >> 1);
        titleY = panelY;

        // --- Stage 1: tab title strings ---
        if (countOnly) {
            count++;
        } else if (tabTitle0 == null) {
            tabTitle0 = GameUi.getString(214);
            return 0;
        }

        if (countOnly) {
            count++;
        } else if (tabTitle1 == null) {
            tabTitle1 = GameUi.getString(215);
            return 0;
        }

        if (countOnly) {
            count++;
        } else if (tabTitle2 == null) {
            tabTitle2 = GameUi.getString(216);
            return 0;
        }

        if (countOnly) {
            count++;
        } else if (tabTitle3 == null) {
            tabTitle3 = GameUi.getString(217);
            return 0;
        }

        // --- Stage 2: panel frame image ---
        if (countOnly) {
            count++;
        } else if (frameImage == null) {
            // A fresh Image is filled from sprite 65687. prepareFrame's result is kept for
            // drawFrame in paint.
            frameImage = new Image();
            GameUi.getSprite(65687).copyTo(frameImage);
            backgroundId = GameUi.prepareFrame(frameImage, false, false, 0);
            return 0;
        }

        // --- Stage 3: item-available banner ---
        if (countOnly) {
            count++;
        } else if (availableBanner == null) {
            availableBanner = new Image();
            GameUi.getSprite(65653).copyTo(availableBanner);
            // The width of rect 3 becomes the text inset used by the hint text and the star bar in
            // paint.
            FrameRect frame = availableBanner.getRect(3);
            textOffset = frame.width;
            return 0;
        }

        // --- Stage 4: item-locked banner ---
        if (countOnly) {
            count++;
        } else if (lockedBanner == null) {
            lockedBanner = new Image();
            GameUi.getSprite(65684).copyTo(lockedBanner);
            return 0;
        }

        // --- Stage 5: tab 0 item images (indices 0–16) ---
        if (countOnly) {
            count++;
        } else if (itemImages0 == null) {
            // Tab 0 uses ItemSprites.ids entries 0 to 16; the later tabs add offsets 17, 27 and 34
            // so the pictures line up with the flat item indices.
            itemImages0 = new Image[17];
            for (int idx = 0; idx < itemImages0.length; idx++) {
                itemImages0[idx] = new Image();
                GameUi.getSprite(ItemSprites.ids[idx]).copyTo(itemImages0[idx]);
            }
            return 0;
        }

        // --- Stage 6: tab 1 item images (indices 17–26) ---
        if (countOnly) {
            count++;
        } else if (itemImages1 == null) {
            itemImages1 = new Image[10];
            for (int idx = 0; idx < itemImages1.length; idx++) {
                itemImages1[idx] = new Image();
                GameUi.getSprite(ItemSprites.ids[idx + 17]).copyTo(itemImages1[idx]);
            }
            return 0;
        }

        if (countOnly) {
            count++;
        } else if (itemImages2 == null) {
            itemImages2 = new Image[7];
            for (int idx = 0; idx < itemImages2.length; idx++) {
                itemImages2[idx] = new Image();
                GameUi.getSprite(ItemSprites.ids[idx + 27]).copyTo(itemImages2[idx]);
            }
            return 0;
        }

        if (countOnly) {
            count++;
        } else if (itemImages3 == null) {
            itemImages3 = new Image[3];
            for (int idx = 0; idx < itemImages3.length; idx++) {
                itemImages3[idx] = new Image();
                GameUi.getSprite(ItemSprites.ids[idx + 34]).copyTo(itemImages3[idx]);
            }
            return 0;
        }


        // --- Stage 8: compute max icon dimensions ---
        if (countOnly) {
            count++;
        } else if (maxIconWidth == 0 || maxIconHeight == 0) {
            // This stage has no return, so the same call goes on to the lock icon stage. Every
            // item-image array must be loaded by now, which the earlier stages ensure.
            for (int idx = 0; idx < itemImages0.length; idx++) {
                if (itemImages0[idx].getWidth() > maxIconWidth) {
                    maxIconWidth = itemImages0[idx].getWidth();
                }
                if (itemImages0[idx].getHeight() > maxIconHeight) {
                    maxIconHeight = itemImages0[idx].getHeight();
                }
            }
            for (int idx = 0; idx < itemImages1.length; idx++) {
                if (itemImages1[idx].getWidth() > maxIconWidth) {
                    maxIconWidth = itemImages1[idx].getWidth();
                }
                if (itemImages1[idx].getHeight() > maxIconHeight) {
                    maxIconHeight = itemImages1[idx].getHeight();
                }
            }

            for (int idx = 0; idx < itemImages2.length; idx++) {
                if (itemImages2[idx].getWidth() > maxIconWidth) {
                    maxIconWidth = itemImages2[idx].getWidth();
                }
                if (itemImages2[idx].getHeight() > maxIconHeight) {
                    maxIconHeight = itemImages2[idx].getHeight();
                }
            }
            for (int idx = 0; idx < itemImages3.length; idx++) {
                if (itemImages3[idx].getWidth() > maxIconWidth) {
                    maxIconWidth = itemImages3[idx].getWidth();
                }
                if (itemImages3[idx].getHeight() > maxIconHeight) {
                    maxIconHeight = itemImages3[idx].getHeight();
                }
            }

            // The widest image gets 4 pixels of padding. The height found by the loops is then
            // replaced by the banner height.
            maxIconWidth += 4;
            maxIconHeight = availableBanner.getHeight();
            Image nameImage = GameUi.getSprite(65653);
            // Sprite 65653 is also the source of availableBanner, so the image centre line sits
            // half of rect 2's height below centerY.
            labelBaseY = centerY + nameImage.getRect(2).height / 2;
        }

        // --- Stage 9: lock icon ---
        if (countOnly) {
            count++;
        } else if (lockIcon == null) {
            lockIcon = new Image();
            GameUi.getSprite(65772).copyTo(lockIcon);
            return 0;
        }

        // --- Stage 10: item name background bar ---
        if (countOnly) {
            count++;
        } else if (nameBackground == null) {
            nameBackground = new Image();
            GameUi.getSprite(65779).copyTo(nameBackground);
            return 0;
        }
        // --- Stage 11: price icon ---
        if (countOnly) {
            count++;
        } else if (priceIcon == null) {
            priceIcon = new Image();
            GameUi.getSprite(65751).copyTo(priceIcon);
            return 0;
        }
        // --- Stage 12: star icon ---
        if (countOnly) {
            count++;
        } else if (starIcon == null) {
            starIcon = new Image();
            GameUi.getSprite(65769).copyTo(starIcon);
            return 0;
        }

        // --- Stage 13: tab icons ---
        if (countOnly) {
            count++;
        } else if (tabIcon0 == null) {
            tabIcon0 = new Image();
            GameUi.getSprite(65826).copyTo(tabIcon0);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIcon1 == null) {
            tabIcon1 = new Image();
            GameUi.getSprite(65825).copyTo(tabIcon1);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIcon2 == null) {
            tabIcon2 = new Image();
            GameUi.getSprite(65824).copyTo(tabIcon2);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIcon3 == null) {
            tabIcon3 = new Image();
            GameUi.getSprite(65827).copyTo(tabIcon3);
            return 0;
        }

        // --- Stage 14: selected-tab icons ---
        if (countOnly) {
            count++;
        } else if (tabIconSelected0 == null) {
            tabIconSelected0 = new Image();
            GameUi.getSprite(65830).copyTo(tabIconSelected0);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIconSelected1 == null) {
            tabIconSelected1 = new Image();
            GameUi.getSprite(65828).copyTo(tabIconSelected1);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIconSelected2 == null) {
            tabIconSelected2 = new Image();
            GameUi.getSprite(65829).copyTo(tabIconSelected2);
            return 0;
        }
        if (countOnly) {
            count++;
        } else if (tabIconSelected3 == null) {
            tabIconSelected3 = new Image();
            GameUi.getSprite(65831).copyTo(tabIconSelected3);
            return 0;
        }

        // --- Stage 15: tab cursor (orientation depends on screen mode) ---
        if (countOnly) {
            count++;
        } else if (cursorIdle == null) {
            cursorIdle = new Image();
            if (wide) {
                // This is the same sprite that set cellWidth and cellHeight, which is what
                // paintTabIcon's centring relies on.
                GameUi.getSprite(65651).copyTo(cursorIdle);
            } else {
                GameUi.getSprite(65822).copyTo(cursorIdle);
            }
            return 0;
        }

        // --- Stage 16: highlighted tab cursor ---
        if (countOnly) {
            count++;
        } else if (cursorActive == null) {
            cursorActive = new Image();
            if (wide) {
                GameUi.getSprite(65732).copyTo(cursorActive);
            } else {
                GameUi.getSprite(65820).copyTo(cursorActive);
            }
            return 0;
        }

        // --- Stages 17–18: bonus icon and star bar (counted as 2 stages) ---
        if (countOnly) {
            // Two counts, because a real call handles the bonus icon and the star bar in separate
            // calls.
            count++;
            count++;
        } else {
            if (bonusIcon == null) {
                bonusIcon = new Image();
                GameUi.getSprite(65660).copyTo(bonusIcon);
                return 0;
            }
            if (starBar == null) {
                starBar = new Image();
                GameUi.getSprite(65715).copyTo(starBar);
                // setAnimation is applied before the frame widths are read.
                starBar.setAnimation(0, 1, false);
                // Example: frame 0 is 6 wide and frame 13 is 4 wide, so starsWidth is 16. This
                // assumes each number frame is as wide as frame 0.
                starsWidth = 2 * starBar.getFrameWidth(0) + starBar.getFrameWidth(13);
                return 0;
            }
        }

        // --- Stage 19: one-time scroll arrow setup ---
        if (countOnly) {
            count++;
        } else if (!soundPlayed) {
            // Scroll arrows are set up only outside the tutorial, but the flag is set either way,
            // so during the tutorial this load has no arrow setup. With no return, the same call
            // continues into building the item names.
            if (TurnState.isComplete()) {
                if (wide) {
                    GameUi.setupWideArrows(centerX, centerY, maxIconWidth, 0, 0, true);
                } else {
                    GameUi.setupNarrowArrows(centerX, labelBaseY, maxIconWidth);
                }
            }
            soundPlayed = true;
        }

        // --- Stage 20: build item name arrays ---
        if (countOnly) {
            // Counting calls stop here. The sum is 1 layout + 4 titles + 3 frame and banners + 4
            // image arrays + 1 measure + 4 icons + 4 tab icons + 4 selected icons + 2 cursors + 2
            // bonus and star bar + 1 arrows + 1 names = 31.
            count++;
            return count;
        }
        if (!namesLoaded) {
            // Each array matches its tab size, and each loop adds the tab's flat offset before
            // asking AttributeFactory for the item.
            itemNames0 = new String[17];
            itemNames1 = new String[10];
            itemNames3 = new String[3];
            itemNames2 = new String[7];

            for (int idx = 0; idx < itemNames0.length; idx++) {
                GameObject item = AttributeFactory.getItem(idx);
                itemNames0[idx] = DeviceInfo.formatText(item.getNameId());
            }
            for (int idx = 0; idx < itemNames1.length; idx++) {
                GameObject item = AttributeFactory.getItem(idx + 17);
                itemNames1[idx] = DeviceInfo.formatText(item.getNameId());
            }
            for (int idx = 0; idx < itemNames3.length; idx++) {

                GameObject item = AttributeFactory.getItem(idx + 34);
                itemNames3[idx] = DeviceInfo.formatText(item.getNameId());
            }
            for (int idx = 0; idx < itemNames2.length; idx++) {
                GameObject item = AttributeFactory.getItem(idx + 27);
                itemNames2[idx] = DeviceInfo.formatText(item.getNameId());
            }

            namesLoaded = true;
            return 0;
        }

        // --- Stage 21: build item bonus hint arrays ---
        if (countOnly) {
            count++;
            return count;
        }
        if (!hintsBuilt) {
            itemHints0 = new String[17];
            itemHints1 = new String[10];
            itemHints3 = new String[3];

            itemHints2 = new String[7];

            GameObject item;
            for (int idx = 0; idx < itemHints0.length; idx++) {
                // Only items within the player's level get a hint. Example: bonus 3 gives "+3 "
                // followed by string 272.
                if ((item = AttributeFactory.getItem(idx)).getRequiredLevel() <= Player.getLevel()) {
                    itemHints0[idx] = "+" + item.getBonus() + " " + GameUi.getString(272);
                }
            }
            for (int idx = 0; idx < itemHints1.length; idx++) {
                if ((item = AttributeFactory.getItem(idx + 17)).getRequiredLevel() <= Player.getLevel()) {
                    itemHints1[idx] = "+" + item.getBonus() + " " + GameUi.getString(272);
                }
            }
            for (int idx = 0; idx < itemHints3.length; idx++) {
                if ((item = AttributeFactory.getItem(idx + 34)).getRequiredLevel() <= Player.getLevel()) {
                    itemHints3[idx] = "+" + item.getBonus() + " " + GameUi.getString(272);
                }
            }
            for (int idx = 0; idx < itemHints2.length; idx++) {
                if ((item = AttributeFactory.getItem(idx + 27)).getRequiredLevel() <= Player.getLevel()) {
                    itemHints2[idx] = "+" + item.getBonus() + " " + GameUi.getString(272);
                }
            }

            hintsBuilt = true;
            return 0;
        }

        // --- Stage 22: build item icon arrays ---
        if (countOnly) {
            count++;
            return count;
        }
        if (!iconsBuilt) {
            // Helpers are built against the player level at load time, so a level change shows
            // only after a release and reload.
            buildItemIcons();
            iconsBuilt = true;
            return 0;
        }

        // --- Stage 23: build lock label strings ---
        if (countOnly) {
            count++;
            return count;
        }
        if (!labelsBuilt) {
            buildItemLabels();
            labelsBuilt = true;
            return 0;
        }

        // --- Stage 24: apply final selection, wrap indices, enforce initial tab ---
        if (countOnly) {
            count++;
            return count;
        }
        if (!selectionFixed) {

            // Force the first tab during certain tutorial steps
            if (!TurnState.isComplete()) {
                switch (TurnState.getStep()) {
                    case 10:
                    case 23:
                        selectedTab = 0;
                        break;
                }
            }

            boolean moved = false;

            // Wrap the selected item index into the tab's item range (the counts of updateSelection)
            itemCount = new int[] {17, 10, 7, 3}[selectedTab];
            if (selectedIndices[selectedTab] < 0) {
                moved = true;
                selectedIndices[selectedTab] = itemCount - 1;
            } else if (selectedIndices[selectedTab] >= itemCount) {
                moved = true;
                selectedIndices[selectedTab] = 0;
            }

            // Wrap selected tab index
            if (selectedTab > 3) {
                selectedTab = 0;
            } else if (selectedTab < 0) {
                selectedTab = 3;
            }

            // updateSelection below sets the same count and refreshes the cursor again.
            if (moved) {
                refreshCursor();
            }

            // updateSelection caches the item and the unlocked flag that paint needs.
            // refreshPending makes the first update build the commands, and ready lets paint start
            // drawing.
            updateSelection();
            refreshPending = true;
            selectionFixed = true;
            ready = true;
            return 0;
        }

        // Once every stage is done, further calls only count frames.
        return 0;
    }

    /**
     * selectedIndices and selectedTab are left alone, so reopening the menu returns to the same
     * item. timer and backgroundId keep their values until init and the frame stage set them
     * again.
     */
    public static void release() {
        // Null out all String arrays
        itemNames0 = null;
        itemNames1 = null;
        itemNames2 = null;
        itemNames3 = null;

        itemHints0 = null;
        itemHints1 = null;
        itemHints2 = null;
        itemHints3 = null;

        itemIcons0 = null;
        itemIcons1 = null;
        itemIcons2 = null;
        itemIcons3 = null;

        itemPrices0 = null;
        itemPrices1 = null;
        itemPrices2 = null;
        itemPrices3 = null;

        tabTitle0 = null;
        tabTitle1 = null;
        tabTitle2 = null;
        tabTitle3 = null;

        // Release Image resources
        if (frameImage != null) {
            frameImage.release();
            frameImage = null;
        }

        if (availableBanner != null) {
            availableBanner.release();
            availableBanner = null;
        }

        if (lockedBanner != null) {
            lockedBanner.release();
            lockedBanner = null;
        }

        // Release item image arrays
        if (itemImages0 != null) {
            // Each element is checked on its own because the array exists as soon as it is
            // allocated.
            for (int idx = 0; idx < itemImages0.length; idx++) {
                if (itemImages0[idx] != null) {
                    itemImages0[idx].release();
                    itemImages0[idx] = null;
                }
            }
            itemImages0 = null;
        }

        if (itemImages1 != null) {
            for (int idx = 0; idx < itemImages1.length; idx++) {
                if (itemImages1[idx] != null) {
                    itemImages1[idx].release();
                    itemImages1[idx] = null;
                }
            }
            itemImages1 = null;
        }

        if (itemImages2 != null) {
            for (int idx = 0; idx < itemImages2.length; idx++) {
                if (itemImages2[idx] != null) {
                    itemImages2[idx].release();
                    itemImages2[idx] = null;
                }
            }
            itemImages2 = null;
        }

        if (itemImages3 != null) {
            for (int idx = 0; idx < itemImages3.length; idx++) {
                if (itemImages3[idx] != null) {
                    itemImages3[idx].release();
                    itemImages3[idx] = null;
                }
            }
            itemImages3 = null;
        }

        // Release icon/banner resources
        if (lockIcon != null) {
            lockIcon.release();
            lockIcon = null;
        }

        if (nameBackground != null) {
            nameBackground.release();
            nameBackground = null;
        }

        if (priceIcon != null) {
            priceIcon.release();
            priceIcon = null;
        }

        if (starIcon != null) {
            starIcon.release();
            starIcon = null;
        }

        if (tabIcon0 != null) {
            tabIcon0.release();
            tabIcon0 = null;
        }

        if (tabIcon1 != null) {
            tabIcon1.release();
            tabIcon1 = null;
        }

        if (tabIcon2 != null) {
            tabIcon2.release();
            tabIcon2 = null;
        }

        if (tabIcon3 != null) {
            tabIcon3.release();
            tabIcon3 = null;
        }

        if (tabIconSelected0 != null) {
            tabIconSelected0.release();
            tabIconSelected0 = null;
        }

        if (tabIconSelected1 != null) {
            tabIconSelected1.release();
            tabIconSelected1 = null;
        }

        if (tabIconSelected2 != null) {
            tabIconSelected2.release();
            tabIconSelected2 = null;
        }

        if (tabIconSelected3 != null) {
            tabIconSelected3.release();
            tabIconSelected3 = null;
        }

        if (cursorIdle != null) {
            cursorIdle.release();
            cursorIdle = null;
        }

        if (cursorActive != null) {
            cursorActive.release();
            cursorActive = null;
        }

        if (bonusIcon != null) {
            bonusIcon.release();
            bonusIcon = null;
        }

        if (starBar != null) {
            starBar.release();
            starBar = null;
        }

        // Reset all guard/state flags
        layoutDone = false;
        maxIconWidth = 0;
        soundPlayed = false;
        namesLoaded = false;
        hintsBuilt = false;
        iconsBuilt = false;
        labelsBuilt = false;
        selectionFixed = false;
        ready = false;
        frameCount = 0;

        // This asks the VM to collect the dropped images now instead of at some later point.
        System.gc();
    }

    // ------------------------------------------------------------------
    //  Selection reset
    // ------------------------------------------------------------------

    /**
     * Resets all tab selections and returns to tab 0.
     */
    public static void resetSelection() {
        // The null check allows this to run before init has allocated the array.
        if (selectedIndices != null) {
            for (int idx = 0; idx < selectedIndices.length; idx++) {
                selectedIndices[idx] = 0;
            }
        }
        selectedTab = 0;
    }

    public static void update(int delta) {
        // A back request takes up the whole update. refreshPending is set so the commands are
        // rebuilt when this screen is updated again.
        if (backRequested) {
            backRequested = false;
            refreshPending = true;
            InputState.goBack();
            return;
        }
        // Commands are rebuilt at most once per update, however many selection changes happened
        // since the last one.
        if (refreshPending) {
            playFeedback();
            refreshPending = false;
        }

        // Every image named here must be loaded, so update belongs after loading has finished.
        // frameImage, bonusIcon, starBar and nameBackground are not advanced here.
        availableBanner.update(delta);
        lockedBanner.update(delta);
        lockIcon.update(delta);
        starIcon.update(delta);
        priceIcon.update(delta);
        tabIcon0.update(delta);
        tabIcon1.update(delta);
        tabIcon3.update(delta);
        tabIconSelected0.update(delta);
        tabIconSelected1.update(delta);
        tabIconSelected3.update(delta);
        tabIcon2.update(delta);
        tabIconSelected2.update(delta);
        cursorIdle.update(delta);
        cursorActive.update(delta);
        GameUi.updateArrows(delta);
    }

    /**
     * Called whenever the selected tab or item index changes. Updates the item count for the new tab, refreshes the
     * scroll position, caches the selected GameObject, determines whether it is unlocked, and marks refreshPending.
     */
    private static void updateSelection() {
        // These counts match the array in the last load stage. A selectedTab outside 0 to 3 leaves
        // the old itemCount in place.
        switch (selectedTab) {
            case 0:
                itemCount = 17;
                break;
            case 1:
                itemCount = 10;
                break;
            case 2:
                itemCount = 7;
                break;
            case 3:
                itemCount = 3;
                break;
        }
        // The scroll range follows the new count before the item is looked up.
        refreshCursor();
        // The unlock rule, required level not above the player level, is the same one that filled
        // the hint, helper and label arrays, so paint finds a non-null entry on the side it draws.
        selectedUnlocked = (selectedItem = AttributeFactory.getItem(getSelectedIndexOffset())).getRequiredLevel() <= Player.getLevel();
        refreshPending = true;
    }

    /**
     * Updates the scroll position and range for the current screen mode, using the item-local selection index (not
     * the flat index).
     */
    private static void refreshCursor() {
        // The scroll position is the local index within the tab. Its maximum is the last index,
        // e.g. 2 on tab 3.
        if (InputState.isWideScreen()) {
            GameUi.setWideScrollPosition(selectedIndices[selectedTab]);
            GameUi.setWideScrollMax(itemCount - 1);
        } else {
            GameUi.setNarrowScrollPosition(selectedIndices[selectedTab]);
            GameUi.setNarrowScrollMax(itemCount - 1);
        }
    }

    /**
     * Rebuilds the commands offered for the current state: only command 1 while a message is shown, otherwise
     * command 20 for unlocked items (subject to the tutorial step) followed by command 5.
     */
    public static void playFeedback() {
        // The list is cleared first, so repeated calls do not stack duplicate commands.
        DeviceInfo.clearCommands();
        if (InputState.isMessageShown()) {
            DeviceInfo.addCommand(1, 0);
            return;
        }
        if (selectedUnlocked) {
            // During the tutorial only steps 10 and 24 offer command 20; at other steps an
            // unlocked item gets command 5 alone.
            if (!TurnState.isComplete()) {
                switch (TurnState.getStep()) {
                    case 10:
                    case 24:
                        DeviceInfo.addCommand(20, 0);
                        break;
                }
            } else {
                DeviceInfo.addCommand(20, 0);
            }
        }
        DeviceInfo.addCommand(5, 0);
    }

    /**
     * Creates a ProjectionHelper for the items of each tab. Tabs 0, 2 and 3 only get one for unlocked items; tab 1
     * gets one for every item.
     */
    private static void buildItemIcons() {
        // Every tab uses the same check: a helper is built from the item's description only when
        // the player's level reaches the item's required level.
        itemIcons0 = new ProjectionHelper[17];
        itemIcons1 = new ProjectionHelper[10];
        itemIcons3 = new ProjectionHelper[3];
        itemIcons2 = new ProjectionHelper[7];

        GameObject item;
        for (int idx = 0; idx < itemIcons0.length; idx++) {
            if ((item = AttributeFactory.getItem(idx)).getRequiredLevel() <= Player.getLevel()) {
                itemIcons0[idx] = new ProjectionHelper(item.getDescription(), 1);
                itemIcons0[idx].setExtra(20);
            }
        }
        // Every tab leaves locked entries null, which paint checks.
        for (int idx = 0; idx < itemIcons1.length; idx++) {
            if ((item = AttributeFactory.getItem(idx + 17)).getRequiredLevel() <= Player.getLevel()) {
                itemIcons1[idx] = new ProjectionHelper(item.getDescription(), 1);
                itemIcons1[idx].setExtra(20);
            }
        }

        for (int idx = 0; idx < itemIcons3.length; idx++) {
            if ((item = AttributeFactory.getItem(idx + 34)).getRequiredLevel() <= Player.getLevel()) {
                itemIcons3[idx] = new ProjectionHelper(item.getDescription(), 1);
                itemIcons3[idx].setExtra(20);
            }
        }
        for (int idx = 0; idx < itemIcons2.length; idx++) {
            if ((item = AttributeFactory.getItem(idx + 27)).getRequiredLevel() <= Player.getLevel()) {
                itemIcons2[idx] = new ProjectionHelper(item.getDescription(), 1);
                itemIcons2[idx].setExtra(20);
            }
        }
    }

    /**
     * Builds the unlock requirement strings for every item that is still locked. These strings are displayed below
     * the lock icon.
     */
    private static void buildItemLabels() {
        itemPrices0 = new String[17];
        itemPrices1 = new String[10];
        itemPrices3 = new String[3];
        itemPrices2 = new String[7];

        // Example: an item that needs level 5, seen by a level 3 player, gets string 261 formatted
        // with 5. Unlocked items keep null here.
        String costLabel = GameUi.getString(261);
        for (int idx = 0; idx < itemPrices0.length; idx++) {
            GameObject item;
            if ((item = AttributeFactory.getItem(idx)).getRequiredLevel() > Player.getLevel()) {
                itemPrices0[idx] = GameUi.formatString(costLabel, item.getRequiredLevel());
            }
        }
        for (int idx = 0; idx < itemPrices1.length; idx++) {
            GameObject item;
            if ((item = AttributeFactory.getItem(idx + 17)).getRequiredLevel() > Player.getLevel()) {
                itemPrices1[idx] = GameUi.formatString(costLabel, item.getRequiredLevel());
            }
        }
        GameObject item;
        for (int idx = 0; idx < itemPrices3.length; idx++) {
            if ((item = AttributeFactory.getItem(idx + 34)).getRequiredLevel() > Player.getLevel()) {
                itemPrices3[idx] = GameUi.formatString(costLabel, item.getRequiredLevel());
            }
        }
        for (int idx = 0; idx < itemPrices2.length; idx++) {
            if ((item = AttributeFactory.getItem(idx + 27)).getRequiredLevel() > Player.getLevel()) {
                itemPrices2[idx] = GameUi.formatString(costLabel, item.getRequiredLevel());
            }
        }
    }

    /**
     * Paints a tab icon centred in the given cell rectangle. The selected variant is drawn for the active tab.
     */
    private static void paintTabIcon(Graphics g, int cellX, int cellY, int tabIndex, boolean selected) {
        // Each icon is centred in its cell. Example: a 40-wide cell and a 28-wide icon give an x
        // offset of (40 - 28) / 2 = 6. An index outside 0 to 3 draws nothing.
        switch (tabIndex) {
            case 0:
                if (selected) {
                    int tabIconX0 = cellX + (cellWidth - tabIconSelected0.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIconSelected0.getHeight()) / 2;
                    tabIconSelected0.paint(g,  tabIconX0,  tabIconY0);

                } else {
                    int tabIconX0 = cellX + (cellWidth - tabIcon0.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIcon0.getHeight()) / 2;
                    tabIcon0.paint(g, tabIconX0, tabIconY0);
                }
                break;
            case 1:
                if (selected) {
                    int tabIconX0 = cellX + (cellWidth - tabIconSelected1.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIconSelected1.getHeight()) / 2;
                    tabIconSelected1.paint(g, tabIconX0, tabIconY0);
                } else {
                    int tabIconX0 = cellX + (cellWidth - tabIcon1.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIcon1.getHeight()) / 2;
                    tabIcon1.paint(g, tabIconX0, tabIconY0);
                }
                break;
            case 2:
                if (selected) {
                    int tabIconX0 = cellX + (cellWidth - tabIconSelected2.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIconSelected2.getHeight()) / 2;
                    tabIconSelected2.paint(g, tabIconX0, tabIconY0);
                } else {
                    int tabIconX0 = cellX + (cellWidth - tabIcon2.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIcon2.getHeight()) / 2;
                    tabIcon2.paint(g, tabIconX0, tabIconY0);
                }
                break;
            case 3:
                if (selected) {
                    int tabIconX0 = cellX + (cellWidth - tabIconSelected3.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIconSelected3.getHeight()) / 2;
                    tabIconSelected3.paint(g, tabIconX0, tabIconY0);
                } else {
                    int tabIconX0 = cellX + (cellWidth - tabIcon3.getWidth()) / 2;
                    int tabIconY0 = cellY + (cellHeight - tabIcon3.getHeight()) / 2;
                    tabIcon3.paint(g, tabIconX0, tabIconY0);
                }
                break;
        }
    }

    /**
     * Renders the complete tabbed menu:
     * <ol>
     *   <li>All four tab icons (selected variant if that tab is active).</li>
     *   <li>The panel frame.</li>
     *   <li>The item banner (unlocked or locked variant).</li>
     *   <li>The selected item's image.</li>
     *   <li>The tab title and the item name.</li>
     *   <li>If unlocked: bonus hint text, price icon, bonus icon, count display, and item helper.</li>
     *  <li>If locked: lock icon and unlock requirement string.</li>
     * </ol>
     */
    public static void paint(GameCanvas canvas) {
        // Until the last load stage has run, several arrays and images may still be null, so
        // nothing is drawn.
        if (!ready) {
            return;
        }
        Graphics g = canvas.getGraphics();
        boolean wide = InputState.isWideScreen();
        int tabIndex;
        if (wide) {
            // The idle cursor is moved right by the width difference, so both cursors share a
            // right edge. Example: active 44 and idle 40 give dx 4.
            int dx = cursorActive.getWidth() - cursorIdle.getWidth();
            for (tabIndex = 0; tabIndex < 4; tabIndex++) {
                // Slots step down by cellHeight + cellGap, the same spacing getTabsY assumes.
                int slotY = tabsY + tabIndex * (cellHeight + cellGap);
                boolean isSelected = false;
                if (selectedTab == tabIndex) {
                    isSelected = true;
                }

                if (isSelected) {
                    cursorActive.paint(g, tabsX, slotY);
                } else {
                    cursorIdle.paint(g, tabsX + dx, slotY);
                }
                paintTabIcon(g, tabsX, slotY, tabIndex, isSelected);
            }
        } else {
            for (tabIndex = 0; tabIndex < 4; tabIndex++) {
                // Slots sit side by side at cellWidth steps after the tabOffset shift.
                int slotX = tabsX + tabOffset + tabIndex * cellWidth;
                boolean isSelected = false;
                if (selectedTab == tabIndex) {
                    isSelected = true;
                }

                if (isSelected) {
                    cursorActive.paint(g, slotX, tabsY);
                } else {
                    cursorIdle.paint(g, slotX, tabsY);
                }
                paintTabIcon(g, slotX, tabsY, tabIndex, isSelected);
            }
        }
        // The frame is drawn after the tabs, so the panel covers the 2 pixels where the wide
        // column overlaps it.
        GameUi.drawFrame(canvas, frameImage, false, backgroundId, panelX, panelY, panelWidth, panelHeight);
        if (selectedUnlocked) {
            // The banner is centred on centerX and centerY and stretched to innerWidth.
            GameUi.drawStretched(availableBanner, centerX - innerWidth / 2, centerY - availableBanner.getHeight() / 2, innerWidth);
        } else {
            GameUi.drawStretched(lockedBanner, centerX - innerWidth / 2, centerY - lockedBanner.getHeight() / 2, innerWidth);
        }
        final int itemXLocal;
        final int itemYLocal;
        // Select image for the highlighted item
        int index = selectedIndices[selectedTab];
        Image itemImage = null;
        switch (selectedTab) {
            case 0: itemImage = itemImages0[index]; break;
            case 1: itemImage = itemImages1[index]; break;
            case 2: itemImage = itemImages2[index]; break;
            case 3: itemImage = itemImages3[index]; break;
        }
        // When the image has a rect 0, that rect's size is used for centring; otherwise the whole
        // image size is used.
        if (itemImage.getRect(0) != null) {
            FrameRect frame = itemImage.getRect(0);
            itemXLocal = centerX - frame.width / 2;
            itemYLocal = labelBaseY - itemImage.getRect(0).height / 2;
        } else {
            itemXLocal = centerX - itemImage.getWidth() / 2;
            itemYLocal = labelBaseY - itemImage.getHeight() / 2;
        }
        itemImage.paint(g, itemXLocal, itemYLocal);
        BitmapFont font = DCmDollars.getTitleFont();
        String label = null;

        switch (selectedTab) {
            case 0: label = tabTitle0; break;
            case 1: label = tabTitle1; break;
            case 2: label = tabTitle2; break;
            case 3: label = tabTitle3; break;
        }

        if (label != null) {
            // The title is drawn 2 pixels below the panel top. The anchor 17 equals
            // Graphics.HCENTER | TOP.
            font.drawString(g, label, titleX, titleY + 2, 17);
        }


        // Draw item name label (from the tab-specific names array)
        switch (selectedTab) {
            case 0: label = itemNames0[selectedIndices[selectedTab]]; break;
            case 1: label = itemNames1[selectedIndices[selectedTab]]; break;
            case 2: label = itemNames2[selectedIndices[selectedTab]]; break;
            case 3: label = itemNames3[selectedIndices[selectedTab]]; break;
        }
        int nameTextX;
        int nameTextY;
        BitmapFont subFont = DCmDollars.getSmallFont();
        FrameRect nameFrame = availableBanner.getRect(2);
        // Rect 2 of the banner gives the height of its name strip.
        int nameOffset = nameFrame.height;
        nameTextX = centerX;
        // The name's top is placed one small-font line above the bottom of that strip, so the text
        // rests on the strip's lower edge.
        nameTextY = centerY - availableBanner.getHeight() / 2 + nameOffset - subFont.getHeight();
        if (label != null) {
            subFont.drawString(g, label, nameTextX, nameTextY, 17);
        }
        // ---- Item-specific content (unlocked vs locked layout) ----
        if (selectedUnlocked) {
            // Item is unlocked: show bonus hint, bonus icon and count
            BitmapFont priceFont = DCmDollars.getSmallFont();
            switch (selectedTab) {
                case 0: label = itemHints0[selectedIndices[selectedTab]]; break;
                case 1: label = itemHints1[selectedIndices[selectedTab]]; break;
                case 2: label = itemHints2[selectedIndices[selectedTab]]; break;
                case 3: label = itemHints3[selectedIndices[selectedTab]]; break;
            }
            int priceX;
            if (label != null) {
                // With a hint, the icon's x is half the text width past the inset; without one, it
                // is half the icon width past it.
                priceX = centerX - innerWidth / 2 + textOffset + priceFont.stringWidth(label) / 2;
            } else {
                priceX = centerX - innerWidth / 2 + textOffset + priceIcon.getWidth() / 2;
            }
            // The hint row lies 4 pixels below the name strip, with its centre half a price-icon
            // height further down.
            final int priceY = centerY - availableBanner.getHeight() / 2 + nameOffset + 4 + priceIcon.getHeight() / 2;
            priceIcon.paint(g, priceX, priceY);

            // Hint label text
            int priceTextY = priceY - priceFont.getHeight() / 2;
            int textX = centerX - innerWidth / 2 + textOffset;
            if (label != null) {
                // Anchor 20 equals Graphics.LEFT | TOP, so the hint starts at the inset.
                priceFont.drawString(g, label, textX, priceTextY, 20);
            }

            // The bonus icon sits just left of the star bar, with 1 pixel between them, all inside
            // the right inset.
            int bonusX = centerX + innerWidth / 2 - textOffset - starsWidth - 1 - bonusIcon.getWidth();
            int bonusY = centerY - availableBanner.getHeight() / 2 + nameOffset + 4 + priceIcon.getHeight() / 2 - bonusIcon.getHeight() / 2;
            bonusIcon.paint(g, bonusX, bonusY);

            // Count, separator (frame 13) and maximum drawn from the star bar frames
            int starX = centerX + innerWidth / 2 - textOffset - starsWidth;
            // The bar is centred vertically on the same row as the price icon, using frame 0's
            // height.
            final int starY = centerY - availableBanner.getHeight() / 2 + nameOffset + 4 + priceIcon.getHeight() / 2 - starBar.getFrameHeight(0) / 2;
            // Frame indices double as numbers. Example: count 2 and maximum 5 draw frames 2, 13
            // and 5 left to right. Each step advances by the frame just drawn.
            starBar.setFrame(selectedItem.getCount());
            starBar.paint(g, starX, starY);
            starX += starBar.getFrameWidth(selectedItem.getCount());
            starBar.setFrame(13);
            starBar.paint(g, starX, starY);
            starX += starBar.getFrameWidth(13);
            starBar.setFrame(selectedItem.getMaxCount());
            starBar.paint(g, starX, starY);

            int barX = centerX - innerWidth / 2;
            // The name bar sits 12 pixels plus bottomMargin above the banner's bottom. Wide mode
            // moves it down 2 pixels.
            int barY = centerY + availableBanner.getHeight() / 2 - 12 - bottomMargin - nameBackground.getHeight();
            if (wide) {
                barY += 2;
            }
            GameUi.drawStretched(nameBackground, barX, barY, innerWidth);
            ProjectionHelper itemIcon = null;
            switch (selectedTab) {
                case 0: itemIcon = itemIcons0[selectedIndices[selectedTab]]; break;
                case 1: itemIcon = itemIcons1[selectedIndices[selectedTab]]; break;
                case 2: itemIcon = itemIcons2[selectedIndices[selectedTab]]; break;
                case 3: itemIcon = itemIcons3[selectedIndices[selectedTab]]; break;
            }
            // Centre: star icon width + helper width + 2px gap
            int totalWidth = 0;
            if (itemIcon != null) {
                final int starW = starIcon.getWidth();
                totalWidth = starW + itemIcon.baseValue + 2;
            }

            // Star icon: drawn on the left side of the centred pair
            final int iconX = centerX - totalWidth / 2 + starIcon.getWidth() / 2;
            int iconBaseY = centerY + availableBanner.getHeight() / 2 - 12 - bottomMargin;
            if (wide) {
                iconBaseY += 2;
            }
            int iconY = iconBaseY - nameBackground.getHeight() / 2;
            starIcon.paint(g, iconX, iconY);
            if (itemIcon != null) {
                // Item helper: drawn immediately to the right of the star
                int itemX = centerX - totalWidth / 2 + starIcon.getWidth() + 2;
                int itemBaseY = centerY + availableBanner.getHeight() / 2 - 12 - bottomMargin;
                if (wide) {
                    itemBaseY += 2;
                }
                int itemY = itemBaseY - nameBackground.getHeight() / 2;
                // The helper is centred vertically on the bar by half the height of its projector.
                itemIcon.paint(itemX, itemY - itemIcon.projector.getHeight() / 2);
            }
        } else {
            // Item is locked: show lock icon
            final int lockX;
            final int lockY;
            FrameRect lockFrame;
            // The lock is centred on the panel centre, using frame 0's size when it exists and the
            // image size otherwise.
            if ((lockFrame = lockIcon.getRect(0)) == null) {
                lockX = centerX - (lockIcon.getWidth() >> 1);
                lockY = centerY - (lockIcon.getHeight() >> 1);
            } else {
                lockX = centerX - (lockFrame.width >> 1);
                lockY = centerY - (lockFrame.height >> 1);
            }
            lockIcon.paint(g, lockX, lockY);
            switch (selectedTab) {
                case 0: label = itemPrices0[selectedIndices[selectedTab]]; break;
                case 1: label = itemPrices1[selectedIndices[selectedTab]]; break;
                case 2: label = itemPrices2[selectedIndices[selectedTab]]; break;
                case 3: label = itemPrices3[selectedIndices[selectedTab]]; break;
            }
            // Every locked item has a requirement string from buildItemLabels, so this draws
            // whenever the lock is shown.
            if (label != null) {
                // Draw the unlock requirement in the small font, centred below the lock icon
                final BitmapFont priceFont2 = DCmDollars.getSmallFont();
                int priceY = centerY + availableBanner.getHeight() / 2 - 12 - bottomMargin;
                if (wide) {
                    priceY += 2;
                }
                // The text is centred horizontally on centerX and vertically on the name-bar line.
                priceFont2.drawString(g, label, centerX, priceY - nameBackground.getHeight() / 2 - priceFont2.getHeight() / 2, 17);
            }
        }
        // Arrows are drawn last so they sit over the content.
        GameUi.paintArrows(canvas);
    }

    public static void handleKey(int kind, int phase, int keyCode) {
        int keyAction = 0;
        if (InputState.isMessageShown()) {
            // While a message is shown, only this event is handled: it sets backRequested, and the
            // next update acts on it. Selection changes happen only for phase 0.
            if (phase == 3 && kind == 1) {
                backRequested = true;
            }
            return;
        }
        if (phase == 0) {
            boolean wide = InputState.isWideScreen();
            // The codes 52, 54, 50 and 56 are the MIDP Canvas values KEY_NUM4, KEY_NUM6, KEY_NUM2
            // and KEY_NUM8. In wide mode left and right move the item and up and down change the
            // tab; narrow mode swaps the two.
            if (keyCode == 52) {
                // LEFT
                if (wide) {
                    // Moving between items is blocked until the tutorial is complete.
                    if (!TurnState.isComplete()) {
                        return;
                    }
                    // Item movement stops at the ends instead of wrapping. Only a real move
                    // triggers the sound hook and updateSelection.
                    if (selectedIndices[selectedTab] > 0) {
                        selectedIndices[selectedTab]--;
                        keyAction = 1;
                        GameUi.onLeftPressed();
                    }
                } else {
                    if (TurnState.isComplete()) {
                        // Tabs wrap around, so left from tab 0 goes to tab 3.
                        if (--selectedTab < 0) {
                            selectedTab = 3;
                        }
                    } else {
                        // In the tutorial, step 10 ignores the key, and steps 23 and 24 toggle
                        // between tab 2 and tab 0 while advancing or rewinding the step. Any other
                        // step leaves the tab unchanged but still refreshes the selection.
                        switch (TurnState.getStep()) {
                            case 10:
                                return;
                            case 23: {
                                selectedTab = 2;
                                TurnState.setStep((byte) 24, true);
                                break;
                            }
                            case 24: {
                                selectedTab = 0;
                                TurnState.setStep((byte) 23, true);
                                break;
                            }
                        }
                    }
                    keyAction = 1;
                    GameUi.onLeftPressed();
                }
            } else if (keyCode == 54) {
                // RIGHT
                if (wide) {
                    if (!TurnState.isComplete()) {
                        return;
                    }
                    // The upper bound is the active tab's itemCount, which updateSelection keeps
                    // current after every tab change.
                    if (selectedIndices[selectedTab] < itemCount - 1) {
                        selectedIndices[selectedTab]++;
                        keyAction = 1;
                        GameUi.onRightPressed();
                    }
                } else {
                    if (TurnState.isComplete()) {
                        if (++selectedTab > 3) {
                            selectedTab = 0;
                        }
                    } else {
                        switch (TurnState.getStep()) {
                            case 10:
                                return;
                            case 23: {
                                selectedTab = 2;
                                TurnState.setStep((byte) 24, true);
                                break;
                            }
                            case 24: {
                                selectedTab = 0;
                                TurnState.setStep((byte) 23, true);
                                break;
                            }
                        }
                    }
                    keyAction = 1;
                    GameUi.onRightPressed();
                }
            } else if (keyCode == 50) {
                // UP
                if (wide) {
                    if (TurnState.isComplete()) {
                        if (--selectedTab < 0) {
                            selectedTab = 3;
                        }
                    } else {
                        switch (TurnState.getStep()) {
                            case 10:
                                return;
                            case 23: {
                                selectedTab = 2;
                                TurnState.setStep((byte) 24, true);
                                break;
                            }
                            case 24: {
                                selectedTab = 0;
                                TurnState.setStep((byte) 23, true);
                                break;
                            }
                        }
                    }
                    keyAction = 1;
                    GameUi.onUpPressed();
                } else {
                    if (!TurnState.isComplete()) {
                        return;
                    }
                    if (selectedIndices[selectedTab] > 0) {
                        selectedIndices[selectedTab]--;
                        keyAction = 1;
                        GameUi.onUpPressed();
                    }
                }
            } else if (keyCode == 56) {
                // DOWN
                if (wide) {
                    if (TurnState.isComplete()) {
                        if (++selectedTab > 3) {
                            selectedTab = 0;
                        }
                    } else {
                        switch (TurnState.getStep()) {
                            case 10:
                                return;
                            case 23: {
                                selectedTab = 2;
                                TurnState.setStep((byte) 24, true);
                                break;
                            }
                            case 24: {
                                selectedTab = 0;
                                TurnState.setStep((byte) 23, true);
                                break;
                            }
                        }
                    }
                    keyAction = 1;
                    GameUi.onDownPressed();
                } else {
                    if (!TurnState.isComplete()) {
                        return;
                    }
                    if (selectedIndices[selectedTab] < itemCount - 1) {
                        selectedIndices[selectedTab]++;
                        keyAction = 1;
                        GameUi.onDownPressed();
                    }
                }
            }
        }
        // One updateSelection call covers any change, recaching the item and the unlocked flag and
        // queuing a command rebuild.
        if (keyAction != 0) {
            updateSelection();
        }
    }

}
