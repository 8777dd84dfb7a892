/*
 * Runs a four-tab piece browser. loadStep builds the layout, strings, sprites and per-piece text,
 * doing one small step per call until ready is set. paint then draws the tabs and a detail card
 * for the piece under the cursor, while handleKey and handlePointer move a per-tab cursor and open
 * or close a confirmation menu. All state is static and shared, so init must run before loading,
 * and loading must finish before update or paint read the sprites. release returns everything
 * loadStep built to its unloaded state. Tab t covers global piece indices starting at 0, 17, 27
 * and 34, holding 17, 10, 7 and 3 pieces.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Piece selection screen: four category tabs, a detail card for the
 * selected piece, and key and pointer handling.
 */
public final class CardSelectScreen {
    // ── Layout positions ─────────────────────────────────
    private static int labelX;          // center X for header text
    /**
     * labelY and labelX are recomputed on every loadStep call that gets past the layout step, with
     * labelX centred in the usable width. paint draws the active tab's heading 4 pixels below
     * labelY.
     */
    private static int labelY;          // Y for header text
    /**
     * Taken from the layout step's itemX. On wide screens the four tabs stack downward from here;
     * otherwise they sit side by side at columnX + t * cellWidth.
     */
    private static int columnX;         // left edge of slot column
    /**
     * On wide screens this is the top of the first stacked tab, and each further tab is cellHeight
     * + rowGap lower. On narrow screens it is the shared top of all four tabs, placed just below
     * the usable area.
     */
    private static int rowY;            // top Y of visible slot area
    /**
     * Width of the cursor bitmap the layout step picked for the screen shape. drawSlot centres
     * each slot sprite inside a cell of this size, and narrow-screen tabs are spaced by it.
     */
    private static int cellWidth;       // single slot cell width
    private static int cellHeight;      // single slot cell height
    /**
     * Fixed at 4 by the layout step and used only for wide stacking, so the four tabs span 4 *
     * cellHeight + 3 * rowGap.
     */
    private static int rowGap;          // vertical gap between wide column slots
    private static int leftX;           // panel inset left
    private static int topY;            // panel inset top
    /**
     * innerWidth and innerHeight bound the header frame that paint draws. They also derive
     * centerX, centerY, panelWidth and the label position.
     */
    private static int innerWidth;      // usable width
    private static int innerHeight;     // usable height
    private static int centerX;         // horizontal center
    /**
     * Middle of the usable height left below one title-font line. The detail card, the empty-state
     * sprite and the slider setup are all centred on it.
     */
    private static int centerY;         // vertical center
    /**
     * Found by scanning all 37 card sprites for the widest one and adding 8. It is read only by
     * the slider setup in the icon step.
     */
    private static int maxSpriteWidth;  // widest card sprite in set plus margin
    /**
     * The card scan tracks the tallest card, but the value is then overwritten with
     * panelSpriteOn's height. costLabelY and helpY are measured from it as the card height.
     */
    private static int maxSpriteHeight; // height of the detail panel
    /**
     * centerY plus half the Y of anchor 2 of bitmap 131173, the bitmap also loaded as
     * panelSpriteOn. paint centres the card sprite vertically on it, and narrow-screen sliders use
     * it too.
     */
    private static int spriteY;         // center Y for card sprite
    /**
     * Height of bitmap 131142, the same bitmap loaded as buyButtonSprite. paint uses it to lift
     * the button bar and to centre the buy and sell label text.
     */
    private static int footerGap;       // height of the button sprite
    /**
     * Top of the buy or sell button, computed once in the button step from centerY,
     * maxSpriteHeight and an anchor offset. It therefore depends on the sprite-size step having
     * run. Cost text for unaffordable pieces sits one body-font line above it.
     */
    private static int costLabelY;      // Y of the buy/sell button

    // ── Column selection state ──────────────────────────
    private static int[] cursorIndices; // selected index per column
    /**
     * cursorIndices keeps one item index per tab, so switching tabs returns to the last item seen
     * in that tab. release does not clear it; only resetCursors zeroes it. selectedColumn picks
     * the entry; the handlers wrap it through 0..3, and every tab switch in this class ignores
     * other values.
     */
    private static int selectedColumn;  // which column is active (0-3)
    /**
     * Set by refreshSelection from the tab size (17, 10, 7 or 3). The key handlers stop the item
     * index at columnCount - 1, and applyCursor passes that bound to MenuBuilder.
     */
    private static int columnCount;     // items in active column
    /**
     * Recomputed by refreshSelection as cost <= Rules.getLimit(). It picks the paint branch and
     * gates the buy and help hit tests. The bonus and badge arrays are filled with the same test
     * and the cost array with its opposite, so the array each branch reads has an entry at that
     * index.
     */
    private static boolean selectedAffordable; // cost <= limit

    // ── Confirmation dialog state ───────────────────────
    private static boolean confirming;  // confirmation dialog showing
    /**
     * confirming is set when the help area is tapped during a transition. confirmed is set by a
     * key in handleKey and consumed by the next update, which clears both flags and closes the
     * dialog.
     */
    private static boolean confirmed;   // dialog close requested
    /**
     * Set by handleKey while an alert is modal. update clears it and dismisses the alert on the
     * next tick, returning before any animation.
     */
    private static boolean backPending; // modal alert close pending

    // ── String labels ────────────────────────────────────
    private static String titleText;      // heading for column 0
    /**
     * The four tab headings are fetched one per loadStep call. A null heading also marks its step
     * as not yet run, because that null is the step's only guard.
     */
    private static String subtitleText;   // heading for column 1
    private static String hintText;       // heading for column 2
    private static String footerText;     // heading for column 3
    /**
     * The name, bonus, cost and badge arrays for tab t are all indexed by the item index within
     * the tab. That index is the global piece index minus 0, 17, 27 or 34.
     */
    private static String[] names1;        // column 0 piece names
    private static String[] names2;        // column 1 piece names
    private static String[] names3;        // column 2 piece names
    private static String[] names4;        // column 3 piece names
    /**
     * Bonus strings are set only for pieces whose cost is within the limit; the other entries stay
     * null and paint skips the text for them.
     */
    private static String[] prices1;       // column 0 bonus text
    private static String[] prices2;       // column 1 bonus text
    private static String[] prices3;       // column 2 bonus text
    private static String[] prices4;       // column 3 bonus text
    /**
     * Required-cost strings are set only for pieces whose cost exceeds the limit, the complement
     * of the bonus arrays.
     */
    private static String[] costs1;        // column 0 required-cost text
    private static String[] costs2;        // column 1 required-cost text
    private static String[] costs3;        // column 2 required-cost text
    private static String[] costs4;        // column 3 required-cost text
    /**
     * buyLabel and sellLabel load in the same step as the buy and sell button sprites. Each
     * label's body-font width plus 8 sets its button width in paint, getTitleX and the pointer hit
     * box.
     */
    private static String buyLabel;       // button text when affordable
    private static String sellLabel;      // button text when not affordable

    // ── Badge text (pre-laid-out for rendering) ─────────
    private static TextLayout[] badges1;     // column 0 item badges
    /**
     * buildBadges creates these only for affordable pieces. paint passes the selected badge a
     * centre point through measure.
     */
    private static TextLayout[] badges2;     // column 1 item badges
    private static TextLayout[] badges3;     // column 2 item badges
    private static TextLayout[] badges4;     // column 3 item badges

    // ── Cached media resources ──────────────────────────
    private static AnimatedImage headerSprite;  private static int headerFrame;
    private static AnimatedImage panelSpriteOn; // affordable detail card
    private static AnimatedImage panelSpriteOff;// unaffordable detail card
    /**
     * innerWidth minus 32. The detail card, button bar, help icon and rating row are all placed
     * relative to this width centred on centerX.
     */
    private static int panelWidth;      // inner panel width
    /**
     * X of panelSpriteOn's anchor 3, read when that sprite loads. It insets the bonus text from
     * the card's left edge and the rating row from its right edge.
     */
    private static int priceOffset;     // inset for price text
    /**
     * Filled from Constants.SPRITE_IDS with the same 0, 17, 27 and 34 offsets the piece registry
     * uses. Index i in tab t therefore shows the same piece as the name and bonus arrays.
     */
    private static AnimatedImage[] cardSprites1; // column 0 card images
    private static AnimatedImage[] cardSprites2; // column 1 card images
    private static AnimatedImage[] cardSprites3; // column 2 card images
    private static AnimatedImage[] cardSprites4; // column 3 card images
    private static AnimatedImage infoSprite;     // icon on the button bar
    private static AnimatedImage emptySprite;    // insufficient funds placeholder
    private static AnimatedImage buttonSprite;   // button bar background
    private static AnimatedImage priceSprite;    // price icon
    private static AnimatedImage buyButtonSprite;  // buy action button
    private static AnimatedImage sellButtonSprite; // sell action button
    /**
     * drawSlot picks one of these eight by tab number and selection state, and centres it in a
     * cellWidth by cellHeight cell.
     */
    private static AnimatedImage slot0Idle;     // column 0 slot sprites
    private static AnimatedImage slot1Idle;     // column 1
    private static AnimatedImage slot2Idle;     // column 2
    private static AnimatedImage slot3Idle;     // column 3
    private static AnimatedImage slot0Selected; // column 0 selected slots
    private static AnimatedImage slot1Selected; // column 1 selected
    private static AnimatedImage slot2Selected; // column 2 selected
    private static AnimatedImage slot3Selected; // column 3 selected
    /**
     * Loaded from the same bitmap id that set cellWidth and cellHeight. Its shape is the hit area
     * for tab taps, and its size drives getColumnX and getRowY.
     */
    private static AnimatedImage cursorSprite;  // normal cursor overlay
    /**
     * On wide screens its width minus cursorSprite's width shifts unselected cursors right, so
     * selected and unselected cursors end at the same right edge.
     */
    private static AnimatedImage cursorSpriteSelected; // selected cursor
    private static AnimatedImage closeIcon;     // icon before the star rating
    /**
     * paint draws frame 13 between the current-star and max-star frames. ratingWidth counts the
     * two outer frames at frame 0's width.
     */
    private static AnimatedImage starRating;    // star/rating indicator
    private static AnimatedImage helpIcon;      // help button icon on detail card

    // ── Layout cache ────────────────────────────────────
    private static int ratingWidth;     // width of star rating row
    /**
     * helpX and helpY put the help icon 4 pixels in from the card's top-right corner. The pointer
     * handler tests a box 6 pixels larger on every side.
     */
    private static int helpX;           // X position of help icon
    private static int helpY;           // Y position of help icon

    // ── Selected piece ───────────────────────────────────
    private static MapObject selectedItem;

    // ── Tracking state ───────────────────────────────────
    private static boolean ready = false;
    /**
     * Incremented at the start of every loading call (countOnly false), even on calls that only
     * skip finished steps. release resets it to 0.
     */
    private static int frameCount;      // load steps run so far
    /**
     * init stores the counted step total plus 5. The count is 33, so delay is 38.
     */
    private static int delay;           // total load steps plus margin
    /**
     * Completion flags for the load steps that have no resource field to null-check. release
     * clears them all so the next load starts over from the layout step.
     */
    private static boolean layoutDone = false;
    private static boolean iconsDrawn = false;
    private static boolean namesLoaded = false;
    private static boolean pricesLoaded = false;
    private static boolean slotsBuilt = false;
    private static boolean labelsBuilt = false;
    private static boolean inputReady = false;
    /**
     * Set by selection and dialog changes. The next update calls updateHelp once and clears it.
     */
    private static boolean dirty; // screen mode needs refresh

    /**
     * Reset the selected column to 0.
     */
    public static void resetSelection() {
        // Only the tab changes. The per-tab item indices, columnCount, selectedItem and
        // selectedAffordable keep their values until refreshSelection runs.
        selectedColumn = 0;
    }

    public static int getCellWidth() {
        return cellWidth;
    }

    public static MapObject getSelectedItem() {
        return selectedItem;
    }

    /** Global piece index of the selected item. */
    public static int getCursorOffset() {
        // Adds the active tab's start index to the item index within it. Tab sizes 17, 10, 7 and 3
        // give starts 0, 17, 27 and 34. For example, tab 2 item 3 gives 27 + 3 = 30, the index
        // refreshSelection passes to PieceRegistry.getPiece.
        int offset = 0;
        switch (selectedColumn) {
            case 1: offset = 17; break;
            case 2: offset = 27; break;
            case 3: offset = 34; break;
            default: break;
        }
        return offset + cursorIndices[selectedColumn];
    }

    public static int getColumnX() {
        // Returns a point one cursor width right of columnX on wide screens and two widths right
        // otherwise. With a 20-pixel cursor that is columnX + 20 or columnX + 40. cursorSprite
        // must already be loaded.
        boolean wide = Alerts.isWide();
        int cursorWidth = cursorSprite.getWidth();
        if (wide) {
            return columnX + cursorWidth;
        }
        return columnX + (cursorWidth << 1);
    }

    public static int getRowY() {
        // On wide screens returns the vertical middle of the third stacked tab. With a 30-pixel
        // cursor and rowGap 4 that is rowY + 2 * 34 + 15 = rowY + 83. On narrow screens it returns
        // the shared tab row top.
        boolean wide = Alerts.isWide();
        int cursorHeight = cursorSprite.getHeight();
        if (wide) {
            return rowY + (cursorHeight + rowGap) * 2
                    + (cursorHeight / 2);
        }
        return rowY;
    }

    public static int getTitleX() {
        // Left edge of the buy button as paint draws it: the body-font width of buyLabel plus 8,
        // centred on centerX. buyLabel must therefore already be loaded.
        int titleWidth = DCmDollars.getBodyFont()
                .stringWidth(buyLabel) + 8;
        return centerX - titleWidth / 2;
    }

    public static int getCostLabelY() {
        return costLabelY;
    }

    public static boolean isReady() {
        return ready;
    }

    public static int getFrameCount() {
        return frameCount;
    }

    /** Number of load steps plus a margin. */
    public static int getDelay() {
        return delay;
    }

    // ── Lifecycle ────────────────────────────────────────

    /**
     * Count the load steps and allocate the cursor state.
     */
    public static void init() {
        // Running loadStep in counting mode walks the step list without loading anything and
        // returns 33, so delay becomes 38. The array is created only once and outlives release,
        // which keeps each tab's item index across reloads.
        delay = loadStep(true) + 5;
        if (cursorIndices == null) {
            cursorIndices = new int[4];
        }
    }

    // ── Loading ──────────────────────────────────────────

    /**
     * Load resources incrementally (measure or load one step).
     * When countOnly=true, returns the total step count.
     * When countOnly=false, loads one step and returns 0.
     */
    public static int loadStep(boolean countOnly) {
        // Each loading call does at most one step's worth of work. It skips every step whose
        // result already exists and returns 0 right after the first step it performs, so repeated
        // calls resume in order. The sprite-size, buy-button and slider steps do not return, so
        // they run together with the step that follows in the same call.
        if (!countOnly) {
            frameCount++;
        }

        int steps = 0;
        boolean wide = Alerts.isWide();
        int screenWidth = ScreenManager.getWidth();
        int screenHeight = ScreenManager.getHeight();

        // Layout positions
        if (countOnly) {
            // In counting mode every guard is replaced by steps++. The total therefore reflects
            // the step list, not what is already loaded.
            steps++;
        } else if (!layoutDone) {
            // Cell size comes from the wide or narrow cursor bitmap. Narrow example: a 240 by 320
            // screen, a 40 by 30 cell and a 20-pixel-high bitmap 131121 give topY 28, innerWidth
            // 208, innerHeight 254, and tabs starting at x 40, y 282, just below the usable area.
            int itemWidth = 0;
            int itemHeight = 0;
            if (wide) {
                itemWidth = MenuBuilder.getBitmap(131172).getWidth();
                itemHeight = MenuBuilder.getBitmap(131172).getHeight();
            } else {
                itemWidth = MenuBuilder.getBitmap(131338).getWidth();
                itemHeight = MenuBuilder.getBitmap(131338).getHeight();
            }

            cellWidth = itemWidth;
            cellHeight = itemHeight;
            rowGap = 4;
            int itemX = 0;
            int itemY = 0;
            if (wide) {
                leftX = itemWidth;
                topY = 2;
                innerWidth = screenWidth - leftX - 16
                        - MenuBuilder.getBitmap(131121).getHeight() - 8;
                innerHeight = screenHeight - 2 - topY;
                // Wide example: a 320 by 240 screen, a 40 by 30 cell, and bitmaps 131121 and
                // 131134 both 20 high. This gives leftX 40, innerWidth 236, innerHeight 236 and
                // itemX 8. itemY is 2 + (236 - 2 - 132) / 2 = 53, above the minimum of 36.
                itemX = leftX - cellWidth + 8;
                itemY = topY + (innerHeight - topY
                        - ((itemHeight << 2) + 3 * rowGap)) / 2;
                int minY = 16 + MenuBuilder.getBitmap(131134).getHeight();
                // The clamp keeps the stacked tabs from starting higher than 16 pixels plus the
                // height of bitmap 131134.
                if (itemY < minY) {
                    itemY = minY;
                }
            } else {
                leftX = 16;
                topY = MenuBuilder.getBitmap(131121).getHeight() + 8;
                innerWidth = screenWidth - 32;
                innerHeight = screenHeight - topY
                        - itemHeight - 8;
                // Centres four cells across innerWidth. If the cells are wider than that, the
                // halved difference becomes a negative offset and the tabs start left of leftX.
                itemX = leftX + (innerWidth
                        - (itemWidth << 2)) / 2;
                itemY = topY + innerHeight;
            }

            panelWidth = innerWidth - 32;
            centerX = leftX + innerWidth / 2;
            // With topY 28, a 16-pixel title font and innerHeight 254, centerY = 28 + 16 + (254 -
            // 16) / 2 = 163.
            centerY = topY + DCmDollars.getTitleFont().getHeight()
                    + (innerHeight
                    - DCmDollars.getTitleFont().getHeight()) / 2;
            columnX = itemX;
            rowY = itemY;
            footerGap = MenuBuilder.getBitmap(131142).getHeight();
            layoutDone = true;
            return 0;
        }
        // Runs on every loading call after layout and in counting mode, using whatever leftX,
        // innerWidth and topY hold at that moment.
        labelX = leftX + (innerWidth >> 1);
        labelY = topY;

        // Header texts
        if (countOnly) {
            steps++;
        } else if (titleText == null) {
            titleText = MenuBuilder.getString(214);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (subtitleText == null) {
            subtitleText = MenuBuilder.getString(215);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (hintText == null) {
            hintText = MenuBuilder.getString(216);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (footerText == null) {
            footerText = MenuBuilder.getString(217);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (headerSprite == null) {
            headerSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131207).loadInto(headerSprite);
            // The frame value is stored for paint, which needs it to draw the sliced header over
            // the usable rectangle.
            headerFrame = MenuBuilder.storeSliceData(headerSprite, false, false, 0);
            return 0;
        }

        if (countOnly) {
            steps++;
        } else if (panelSpriteOn == null) {
            panelSpriteOn = new AnimatedImage();
            MenuBuilder.getBitmap(131173).loadInto(panelSpriteOn);
            // Anchor 3 is read only here. Its X becomes priceOffset, used for both the left and
            // right card insets.
            Anchor anchor = panelSpriteOn.getAnchor(3);
            priceOffset = anchor.anchorX;
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (panelSpriteOff == null) {
            panelSpriteOff = new AnimatedImage();
            MenuBuilder.getBitmap(131204).loadInto(panelSpriteOff);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (cardSprites1 == null) {
            // Each card array loads all of its sprites in one call, so 17 + 10 + 7 + 3 = 37
            // sprites load over four calls.
            cardSprites1 = new AnimatedImage[17];
            for (int idx = 0; idx < cardSprites1.length; idx++) {
                cardSprites1[idx] = new AnimatedImage();
                MenuBuilder.getBitmap(Constants.SPRITE_IDS[idx]).loadInto(cardSprites1[idx]);
            }
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (cardSprites2 == null) {
            cardSprites2 = new AnimatedImage[10];
            for (int idx = 0; idx < cardSprites2.length; idx++) {
                cardSprites2[idx] = new AnimatedImage();
                MenuBuilder.getBitmap(Constants.SPRITE_IDS[idx + 17]).loadInto(cardSprites2[idx]);
            }
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (cardSprites3 == null) {
            cardSprites3 = new AnimatedImage[7];
            for (int idx = 0; idx < cardSprites3.length; idx++) {
                cardSprites3[idx] = new AnimatedImage();
                MenuBuilder.getBitmap(Constants.SPRITE_IDS[idx + 27]).loadInto(cardSprites3[idx]);
            }
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (cardSprites4 == null) {
            cardSprites4 = new AnimatedImage[3];
            for (int idx = 0; idx < cardSprites4.length; idx++) {
                cardSprites4[idx] = new AnimatedImage();
                MenuBuilder.getBitmap(Constants.SPRITE_IDS[idx + 34]).loadInto(cardSprites4[idx]);
            }
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (maxSpriteWidth == 0 || maxSpriteHeight == 0) {
            for (int idx = 0; idx < cardSprites1.length; idx++) {
                if (cardSprites1[idx].getWidth() > maxSpriteWidth) {
                    maxSpriteWidth = cardSprites1[idx].getWidth();
                }
                if (cardSprites1[idx].getHeight() > maxSpriteHeight) {
                    maxSpriteHeight = cardSprites1[idx].getHeight();
                }
            }
            for (int idx = 0; idx < cardSprites2.length; idx++) {
                if (cardSprites2[idx].getWidth() > maxSpriteWidth) {
                    maxSpriteWidth = cardSprites2[idx].getWidth();
                }
                if (cardSprites2[idx].getHeight() > maxSpriteHeight) {
                    maxSpriteHeight = cardSprites2[idx].getHeight();
                }
            }
            for (int idx = 0; idx < cardSprites3.length; idx++) {
                if (cardSprites3[idx].getWidth() > maxSpriteWidth) {
                    maxSpriteWidth = cardSprites3[idx].getWidth();
                }
                if (cardSprites3[idx].getHeight() > maxSpriteHeight) {
                    maxSpriteHeight = cardSprites3[idx].getHeight();
                }
            }
            for (int idx = 0; idx < cardSprites4.length; idx++) {
                if (cardSprites4[idx].getWidth() > maxSpriteWidth) {
                    maxSpriteWidth = cardSprites4[idx].getWidth();
                }
                if (cardSprites4[idx].getHeight() > maxSpriteHeight) {
                    maxSpriteHeight = cardSprites4[idx].getHeight();
                }
            }
            maxSpriteWidth += 8;
            maxSpriteHeight = panelSpriteOn.getHeight();
            AnimatedImage resImg = MenuBuilder.getBitmap(131173);
            // Half of anchor 2's Y is added to centerY, so the card sprite sits lower than the
            // card centre by that amount.
            spriteY = centerY
                    + resImg.getAnchor(2).anchorY / 2;
        }
        if (countOnly) {
            steps++;
        } else if (emptySprite == null) {
            emptySprite = new AnimatedImage();
            MenuBuilder.getBitmap(131289).loadInto(emptySprite);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (buttonSprite == null) {
            buttonSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131296).loadInto(buttonSprite);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (priceSprite == null) {
            priceSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131268).loadInto(priceSprite);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (infoSprite == null) {
            infoSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131286).loadInto(infoSprite);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (buyButtonSprite == null) {
            // Loads both labels and both button sprites together. costLabelY = centerY -
            // maxSpriteHeight / 2 + anchor offset of bitmap 131211 - button height, which puts the
            // button's bottom edge at that offset below the card's top. With no return here, the
            // first slot sprite also loads in this call.
            buyLabel = MenuBuilder.getString(271);
            sellLabel = MenuBuilder.getString(259);
            buyButtonSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131142).loadInto(buyButtonSprite);
            sellButtonSprite = new AnimatedImage();
            MenuBuilder.getBitmap(131134).loadInto(sellButtonSprite);
            costLabelY = centerY - maxSpriteHeight / 2
                    + MenuBuilder.getBitmap(131211).getAnchor(2).offsetY
                    - buyButtonSprite.getHeight();
        }
        if (countOnly) {
            // The eight slot sprites load one per call. Their bitmap ids are not in tab order, so
            // each line pairs a tab with its own id.
            steps++;
        } else if (slot0Idle == null) {
            slot0Idle = new AnimatedImage();
            MenuBuilder.getBitmap(131342).loadInto(slot0Idle);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot1Idle == null) {
            slot1Idle = new AnimatedImage();
            MenuBuilder.getBitmap(131341).loadInto(slot1Idle);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot2Idle == null) {
            slot2Idle = new AnimatedImage();
            MenuBuilder.getBitmap(131340).loadInto(slot2Idle);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot3Idle == null) {
            slot3Idle = new AnimatedImage();
            MenuBuilder.getBitmap(131343).loadInto(slot3Idle);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot0Selected == null) {
            slot0Selected = new AnimatedImage();
            MenuBuilder.getBitmap(131346).loadInto(slot0Selected);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot1Selected == null) {
            slot1Selected = new AnimatedImage();
            MenuBuilder.getBitmap(131344).loadInto(slot1Selected);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot2Selected == null) {
            slot2Selected = new AnimatedImage();
            MenuBuilder.getBitmap(131345).loadInto(slot2Selected);
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (slot3Selected == null) {
            slot3Selected = new AnimatedImage();
            MenuBuilder.getBitmap(131347).loadInto(slot3Selected);
            return 0;
        }
        if (countOnly) {
            // Loads the same bitmap id the layout step measured for cellWidth and cellHeight. This
            // keeps tab hit tests the same size as the drawn cells.
            steps++;
        } else if (cursorSprite == null) {
            cursorSprite = new AnimatedImage();
            if (wide) {
                MenuBuilder.getBitmap(131172).loadInto(cursorSprite);
            } else {
                MenuBuilder.getBitmap(131338).loadInto(cursorSprite);
            }
            return 0;
        }
        if (countOnly) {
            steps++;
        } else if (cursorSpriteSelected == null) {
            cursorSpriteSelected = new AnimatedImage();
            if (wide) {
                MenuBuilder.getBitmap(131249).loadInto(cursorSpriteSelected);
            } else {
                MenuBuilder.getBitmap(131336).loadInto(cursorSpriteSelected);
            }
            return 0;
        }
        if (countOnly) {
            // Counted as three steps; the three icons below load one per call, in the order close,
            // help, rating.
            steps += 3;
        } else {
            // Icons on the detail card
            if (closeIcon == null) {
                closeIcon = new AnimatedImage();
                MenuBuilder.getBitmap(131181).loadInto(closeIcon);
                return 0;
            }
            if (helpIcon == null) {
                helpIcon = new AnimatedImage();
                MenuBuilder.getBitmap(131177).loadInto(helpIcon);
                // Card right edge minus 4 minus the icon width. With centerX 120, panelWidth 176
                // and a 16-pixel icon, helpX = 120 + 88 - 4 - 16 = 188. helpY is 4 below the card
                // top, taken from maxSpriteHeight.
                helpX = centerX + panelWidth / 2 - 4
                        - helpIcon.getWidth();
                helpY = centerY - maxSpriteHeight / 2 + 4;
                return 0;
            }
            if (starRating == null) {
                starRating = new AnimatedImage();
                MenuBuilder.getBitmap(131233).loadInto(starRating);
                starRating.setFrame(0, 1, false);
                // Width of the rating row as paint draws it: two frames at frame 0's width plus
                // the separator frame 13. paint uses it to right-align the row.
                ratingWidth = 2 * starRating.getFrameWidth(0)
                        + starRating.getFrameWidth(13);
                return 0;
            }
        }

        if (countOnly) {
            steps++;
        } else if (!iconsDrawn) {
            // Sliders are set up only during a transition, around the card centre on wide screens
            // and along spriteY otherwise. The flag is set either way, so this runs once per load.
            if (GameStateController.isInTransition()) {
                if (wide) {
                    MenuBuilder.setupSliders(centerX,
                            centerY, maxSpriteWidth,
                            0, 0, true);
                } else {
                    MenuBuilder.setupSliderTrack(centerX,
                            spriteY, maxSpriteWidth);
                }
            }
            iconsDrawn = true;
        }

        // Name arrays
        if (countOnly) {
            // Counting ends here. The name, bonus, badge, label and input steps below are outside
            // the 33 counted steps, but each still takes one loading call.
            steps++;
            return steps;
        }
        // All 37 display names load in one call through ScreenManager.translate, using the same
        // tab offsets as getCursorOffset.
        if (!namesLoaded) {
            names1 = new String[17];
            names2 = new String[10];
            names4 = new String[3];
            names3 = new String[7];
            MapObject piece = null;
            for (int idx = 0; idx < names1.length; idx++) {
                piece = PieceRegistry.getPiece(idx);
                names1[idx] = ScreenManager.translate(piece.getDisplayName());
            }
            for (int idx = 0; idx < names2.length; idx++) {
                piece = PieceRegistry.getPiece(idx + 17);
                names2[idx] = ScreenManager.translate(piece.getDisplayName());
            }
            for (int idx = 0; idx < names4.length; idx++) {
                piece = PieceRegistry.getPiece(idx + 34);
                names4[idx] = ScreenManager.translate(piece.getDisplayName());
            }
            for (int idx = 0; idx < names3.length; idx++) {
                piece = PieceRegistry.getPiece(idx + 27);
                names3[idx] = ScreenManager.translate(piece.getDisplayName());
            }
            namesLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }

        // Price arrays
        if (!pricesLoaded) {
            // Each affordable piece gets "+", its bonus, a space and string 272; for a bonus of 5
            // the text starts "+5 ". Unaffordable entries stay null, and their cost text comes
            // from buildLabels instead.
            prices1 = new String[17];
            prices2 = new String[10];
            prices4 = new String[3];
            prices3 = new String[7];
            MapObject priceItem = null;
            for (int idx = 0; idx < prices1.length; idx++) {
                priceItem = PieceRegistry.getPiece(idx);
                if (priceItem.getCost() <= Rules.getLimit()) {
                    prices1[idx] = "+" + priceItem.getBonus()
                            + " " + MenuBuilder.getString(272);
                }
            }
            for (int idx = 0; idx < prices2.length; idx++) {
                priceItem = PieceRegistry.getPiece(idx + 17);
                if (priceItem.getCost() <= Rules.getLimit()) {
                    prices2[idx] = "+" + priceItem.getBonus()
                            + " " + MenuBuilder.getString(272);
                }
            }
            for (int idx = 0; idx < prices4.length; idx++) {
                priceItem = PieceRegistry.getPiece(idx + 34);
                if (priceItem.getCost() <= Rules.getLimit()) {
                    prices4[idx] = "+" + priceItem.getBonus()
                            + " " + MenuBuilder.getString(272);
                }
            }
            for (int idx = 0; idx < prices3.length; idx++) {
                priceItem = PieceRegistry.getPiece(idx + 27);
                if (priceItem.getCost() <= Rules.getLimit()) {
                    prices3[idx] = "+" + priceItem.getBonus()
                            + " " + MenuBuilder.getString(272);
                }
            }
            pricesLoaded = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }

        // Slot badges
        if (!slotsBuilt) {
            // Badges and cost labels are built in helper methods, each in its own loading call,
            // with its own flag marking completion.
            buildBadges();
            slotsBuilt = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }

        // Cost labels
        if (!labelsBuilt) {
            buildLabels();
            labelsBuilt = true;
            return 0;
        }
        if (countOnly) {
            steps++;
            return steps;
        }

        // Input state setup
        if (!inputReady) {
            // Outside transitions, states 10 and 23 start on the first column
            if (!GameStateController.isInTransition()) {
                switch (GameStateController.getState()) {
                    case 10:
                    case 23:
                        selectedColumn = 0;
                        break;
                    default:
                        break;
                }
            }
            boolean wrapped = false;
            // wrap selection
            if (cursorIndices[selectedColumn] < 0) {
                wrapped = true;
                cursorIndices[selectedColumn] = columnCount - 1;
            } else if (cursorIndices[selectedColumn] >= columnCount) {
                wrapped = true;
                cursorIndices[selectedColumn] = 0;
            }
            // Wraps selectedColumn into 0..3 before refreshSelection switches on it.
            if (selectedColumn > 3) {
                selectedColumn = 0;
            } else if (selectedColumn < 0) {
                selectedColumn = 3;
            }
            if (wrapped) {
                applyCursor();
            }
            // refreshSelection sets columnCount, pushes the cursor limits, and picks selectedItem
            // and its affordability. Once it has run, ready lets paint draw.
            refreshSelection();
            dirty = true;
            inputReady = true;
            ready = true;
            return 0;
        }
        return 0;
    }

    // ── Cleanup ──────────────────────────────────────────

    public static void release() {
        // Drops every string and string array so the null guards in loadStep fetch them again.
        // cursorIndices, selectedColumn, delay, the sprite-size fields and the dialog flags keep
        // their values.
        titleText = null;
        subtitleText = null;
        hintText = null;
        footerText = null;
        names1 = null;
        names2 = null;
        names3 = null;
        names4 = null;
        prices1 = null;
        prices2 = null;
        prices3 = null;
        prices4 = null;
        badges1 = null;
        badges2 = null;
        badges3 = null;
        badges4 = null;
        costs1 = null;
        costs2 = null;
        costs3 = null;
        costs4 = null;
        buyLabel = null;
        sellLabel = null;

        // Each sprite is disposed and then nulled so loadStep's null guards recreate it. The null
        // checks let release run after a partial load.
        if (headerSprite != null) {
            headerSprite.dispose();
            headerSprite = null;
        }
        if (panelSpriteOn != null) {
            panelSpriteOn.dispose();
            panelSpriteOn = null;
        }
        if (panelSpriteOff != null) {
            panelSpriteOff.dispose();
            panelSpriteOff = null;
        }
        if (cardSprites1 != null) {
            for (int idx = 0; idx < cardSprites1.length; idx++) {
                if (cardSprites1[idx] != null) {
                    cardSprites1[idx].dispose();
                    cardSprites1[idx] = null;
                }
            }
            cardSprites1 = null;
        }
        if (cardSprites2 != null) {
            for (int idx = 0; idx < cardSprites2.length; idx++) {
                if (cardSprites2[idx] != null) {
                    cardSprites2[idx].dispose();
                    cardSprites2[idx] = null;
                }
            }
            cardSprites2 = null;
        }
        if (cardSprites3 != null) {
            for (int idx = 0; idx < cardSprites3.length; idx++) {
                if (cardSprites3[idx] != null) {
                    cardSprites3[idx].dispose();
                    cardSprites3[idx] = null;
                }
            }
            cardSprites3 = null;
        }
        if (cardSprites4 != null) {
            for (int idx = 0; idx < cardSprites4.length; idx++) {
                if (cardSprites4[idx] != null) {
                    cardSprites4[idx].dispose();
                    cardSprites4[idx] = null;
                }
            }
            cardSprites4 = null;
        }
        if (emptySprite != null) {
            emptySprite.dispose();
            emptySprite = null;
        }
        if (buttonSprite != null) {
            buttonSprite.dispose();
            buttonSprite = null;
        }
        if (priceSprite != null) {
            priceSprite.dispose();
            priceSprite = null;
        }
        if (infoSprite != null) {
            infoSprite.dispose();
            infoSprite = null;
        }
        if (buyButtonSprite != null) {
            buyButtonSprite.dispose();
            buyButtonSprite = null;
        }
        if (sellButtonSprite != null) {
            sellButtonSprite.dispose();
            sellButtonSprite = null;
        }
        if (slot0Idle != null) {
            slot0Idle.dispose();
            slot0Idle = null;
        }
        if (slot1Idle != null) {
            slot1Idle.dispose();
            slot1Idle = null;
        }
        if (slot2Idle != null) {
            slot2Idle.dispose();
            slot2Idle = null;
        }
        if (slot3Idle != null) {
            slot3Idle.dispose();
            slot3Idle = null;
        }
        if (slot0Selected != null) {
            slot0Selected.dispose();
            slot0Selected = null;
        }
        if (slot1Selected != null) {
            slot1Selected.dispose();
            slot1Selected = null;
        }
        if (slot2Selected != null) {
            slot2Selected.dispose();
            slot2Selected = null;
        }
        if (slot3Selected != null) {
            slot3Selected.dispose();
            slot3Selected = null;
        }
        if (cursorSprite != null) {
            cursorSprite.dispose();
            cursorSprite = null;
        }
        if (cursorSpriteSelected != null) {
            cursorSpriteSelected.dispose();
            cursorSpriteSelected = null;
        }
        if (closeIcon != null) {
            closeIcon.dispose();
            closeIcon = null;
        }
        if (helpIcon != null) {
            helpIcon.dispose();
            helpIcon = null;
        }
        if (starRating != null) {
            starRating.dispose();
            starRating = null;
        }
        // With the flags cleared and frameCount back at 0, the next loading pass starts again from
        // the layout step. paint returns early until the input step sets ready again.
        layoutDone = false;
        iconsDrawn = false;
        namesLoaded = false;
        pricesLoaded = false;
        slotsBuilt = false;
        labelsBuilt = false;
        inputReady = false;
        ready = false;
        frameCount = 0;

        // Asks the VM to reclaim the released images; the VM may or may not act on the request.
        System.gc();
    }

    // ── Cursor state ─────────────────────────────────────

    public static void resetCursors() {
        // Zeroes the remembered item in every tab and returns to tab 0. Before init has created
        // the array only selectedColumn changes.
        if (cursorIndices != null) {
            for (int idx = 0; idx < cursorIndices.length; idx++) {
                cursorIndices[idx] = 0;
            }
        }
        selectedColumn = 0;
    }

    // ── Animation ────────────────────────────────────────

    /** Advance selection animation each tick. */
    public static void update(int ticks) {
        // A pending alert close or dialog close is handled on its own tick and returns before any
        // animation. The close therefore happens from update rather than inside the key handler.
        if (backPending) {
            backPending = false;
            dirty = true;
            Alerts.dismissAlert();
            return;
        }
        if (confirmed) {
            confirmed = false;
            confirming = false;
            dirty = true;
            MenuBuilder.closeDialog();
            return;
        }
        // Refreshes the screen mode at most once per tick, however many selection changes set
        // dirty since the last tick.
        if (dirty) {
            updateHelp();
            dirty = false;
        }
        // These sprites are used without null checks, so update must not run before loading
        // completes. Only the card panels, empty-state, info, price, slot and cursor sprites are
        // advanced; the card images, header, button sprites and rating icons are not advanced
        // here.
        panelSpriteOn.update(ticks);
        panelSpriteOff.update(ticks);
        emptySprite.update(ticks);
        infoSprite.update(ticks);
        priceSprite.update(ticks);
        slot0Idle.update(ticks);
        slot1Idle.update(ticks);
        slot3Idle.update(ticks);
        slot0Selected.update(ticks);
        slot1Selected.update(ticks);
        slot3Selected.update(ticks);
        slot2Idle.update(ticks);
        slot2Selected.update(ticks);
        cursorSprite.update(ticks);
        cursorSpriteSelected.update(ticks);
        MenuBuilder.tickCursors(ticks);
    }

    // ── Selection ────────────────────────────────────────

    private static void refreshSelection() {
        // The tab sizes here must match the array lengths in loadStep, buildBadges and buildLabels
        // and the offsets in getCursorOffset. Otherwise the lookups in paint would index past an
        // array.
        switch (selectedColumn) {
            case 0:
                columnCount = 17;
                break;
            case 1:
                columnCount = 10;
                break;
            case 2:
                columnCount = 7;
                break;
            case 3:
                columnCount = 3;
                break;
            default:
                break;
        }
        // applyCursor runs after columnCount is set, so MenuBuilder receives the new tab's bound.
        // selectedItem and selectedAffordable then come from the piece at the global index.
        applyCursor();
        int index = getCursorOffset();
        selectedItem = PieceRegistry.getPiece(index);
        selectedAffordable = selectedItem.getCost() <= Rules.getLimit();
        dirty = true;
    }

    private static void applyCursor() {
        // Passes the current item index and the last valid index (columnCount - 1) to MenuBuilder.
        // Wide screens use the limit setters and narrow screens the count setters.
        if (Alerts.isWide()) {
            MenuBuilder.setLeftLimit(
                    cursorIndices[selectedColumn]);
            MenuBuilder.setRightLimit(columnCount - 1);
            return;
        }
        MenuBuilder.setLeftCount(
                cursorIndices[selectedColumn]);
        MenuBuilder.setRightCount(columnCount - 1);
    }

    // ── Screen mode ──────────────────────────────────────

    /** Refresh the screen mode for the current dialog state. */
    public static void updateHelp() {
        // The screen is cleared first in every case. Mode 1 is used while an alert is modal or the
        // confirmation menu is open, and mode 5 otherwise.
        ScreenManager.clear();

        if (Alerts.isModal()) {
            ScreenManager.setMode(1, 0);
            return;
        }
        if (confirming) {
            ScreenManager.setMode(1, 0);
            return;
        }
        ScreenManager.setMode(5, 0);
    }

    // ── Helpers ──────────────────────────────────────────

    /** Build text layouts for each item in every column. */
    private static void buildBadges() {
        // Uses the same cost test as the bonus text, so badges follow the affordable pieces. Each
        // badge is laid out with TextLayout style 1 and spacing 17 from the piece's label.
        badges1 = new TextLayout[17];
        badges2 = new TextLayout[10];
        badges4 = new TextLayout[3];
        badges3 = new TextLayout[7];
        MapObject piece = null;
        for (int idx = 0; idx < badges1.length; idx++) {
            piece = PieceRegistry.getPiece(idx);
            if (piece.getCost() <= Rules.getLimit()) {
                badges1[idx] = new TextLayout(piece.getLabel(), 1);
                badges1[idx].setSpacing(17);
            }
        }
        for (int idx = 0; idx < badges2.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 17);
            if (piece.getCost() <= Rules.getLimit()) {
                badges2[idx] = new TextLayout(piece.getLabel(), 1);
                badges2[idx].setSpacing(17);
            }
        }
        for (int idx = 0; idx < badges4.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 34);
            if (piece.getCost() <= Rules.getLimit()) {
                badges4[idx] = new TextLayout(piece.getLabel(), 1);
                badges4[idx].setSpacing(17);
            }
        }
        for (int idx = 0; idx < badges3.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 27);
            if (piece.getCost() <= Rules.getLimit()) {
                badges3[idx] = new TextLayout(piece.getLabel(), 1);
                badges3[idx].setSpacing(17);
            }
        }
    }

    /** Build required-cost labels for items above the limit. */
    private static void buildLabels() {
        costs1 = new String[17];
        costs2 = new String[10];
        costs4 = new String[3];
        costs3 = new String[7];
        MapObject piece = null;
        // The format string is fetched once and filled with each piece's cost through
        // replaceUPlaceholderInt. Only pieces over the limit get a label, the complement of the
        // bonus and badge arrays.
        String costFormat = MenuBuilder.getString(261);
        for (int idx = 0; idx < costs1.length; idx++) {
            piece = PieceRegistry.getPiece(idx);
            if (piece.getCost() > Rules.getLimit()) {
                costs1[idx] = MenuBuilder.replaceUPlaceholderInt(
                        costFormat, piece.getCost());
            }
        }
        for (int idx = 0; idx < costs2.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 17);
            if (piece.getCost() > Rules.getLimit()) {
                costs2[idx] = MenuBuilder.replaceUPlaceholderInt(
                        costFormat, piece.getCost());
            }
        }
        for (int idx = 0; idx < costs4.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 34);
            if (piece.getCost() > Rules.getLimit()) {
                costs4[idx] = MenuBuilder.replaceUPlaceholderInt(
                        costFormat, piece.getCost());
            }
        }
        for (int idx = 0; idx < costs3.length; idx++) {
            piece = PieceRegistry.getPiece(idx + 27);
            if (piece.getCost() > Rules.getLimit()) {
                costs3[idx] = MenuBuilder.replaceUPlaceholderInt(
                        costFormat, piece.getCost());
            }
        }
    }

    /** Draw a single slot with either idle or selected sprite. */
    private static void drawSlot(Graphics graphics,
            int x, int y, int type, boolean selected) {
        // (x, y) is the cell's top-left corner. Centring subtracts the sprite size from the cell
        // size and halves it, so a 32-pixel sprite in a 40-pixel cell is drawn 4 pixels in. Types
        // outside 0..3 draw nothing.
        int slotX;
        int slotY;
        switch (type) {
            case 0:
                if (selected) {
                    slotX = x + (cellWidth - slot0Selected.getWidth()) / 2;
                    slotY = y + (cellHeight - slot0Selected.getHeight()) / 2;
                    slot0Selected.draw(graphics, slotX, slotY);
                } else {
                    slotX = x + (cellWidth - slot0Idle.getWidth()) / 2;
                    slotY = y + (cellHeight - slot0Idle.getHeight()) / 2;
                    slot0Idle.draw(graphics, slotX, slotY);
                }
                break;
            case 1:
                if (selected) {
                    slotX = x + (cellWidth - slot1Selected.getWidth()) / 2;
                    slotY = y + (cellHeight - slot1Selected.getHeight()) / 2;
                    slot1Selected.draw(graphics, slotX, slotY);
                } else {
                    slotX = x + (cellWidth - slot1Idle.getWidth()) / 2;
                    slotY = y + (cellHeight - slot1Idle.getHeight()) / 2;
                    slot1Idle.draw(graphics, slotX, slotY);
                }
                break;
            case 2:
                if (selected) {
                    slotX = x + (cellWidth - slot2Selected.getWidth()) / 2;
                    slotY = y + (cellHeight - slot2Selected.getHeight()) / 2;
                    slot2Selected.draw(graphics, slotX, slotY);
                } else {
                    slotX = x + (cellWidth - slot2Idle.getWidth()) / 2;
                    slotY = y + (cellHeight - slot2Idle.getHeight()) / 2;
                    slot2Idle.draw(graphics, slotX, slotY);
                }
                break;
            case 3:
                if (selected) {
                    slotX = x + (cellWidth - slot3Selected.getWidth()) / 2;
                    slotY = y + (cellHeight - slot3Selected.getHeight()) / 2;
                    slot3Selected.draw(graphics, slotX, slotY);
                } else {
                    slotX = x + (cellWidth - slot3Idle.getWidth()) / 2;
                    slotY = y + (cellHeight - slot3Idle.getHeight()) / 2;
                    slot3Idle.draw(graphics, slotX, slotY);
                }
                break;
            default:
                break;
        }
    }

    // ── Drawing ──────────────────────────────────────────

    /** Render the buy screen with column slots and detail card. */
    public static void paint(RenderTarget canvas) {
        // Nothing is drawn until the input step sets ready, since the sprite, card and text
        // lookups below expect every load step to have run.
        if (!ready) {
            return;
        }
        Graphics g = canvas.getGraphics();
        boolean wide = Alerts.isWide();
        // Tabs stacked vertically on wide screens, side by side otherwise
        if (wide) {
            // spacingX is the selected width minus the normal width. With widths 48 and 40,
            // unselected cursors start 8 pixels right, so both kinds end at the same right edge.
            // Tabs are cellHeight + rowGap apart vertically.
            int spacingX = cursorSpriteSelected.getWidth() - cursorSprite.getWidth();
            for (int index = 0; index < 4; index++) {
                int y = rowY + index * (cellHeight + rowGap);
                boolean selected = false;
                if (selectedColumn == index) {
                    selected = true;
                }
                if (selected) {
                    cursorSpriteSelected.draw(g, columnX, y);
                } else {
                    cursorSprite.draw(g, columnX + spacingX, y);
                }
                drawSlot(g, columnX, y, index, selected);
            }
        } else {
            for (int index = 0; index < 4; index++) {
                // Narrow tabs sit side by side, cellWidth apart, on the shared rowY.
                int x = columnX + index * cellWidth;
                boolean selected = false;
                if (selectedColumn == index) {
                    selected = true;
                }
                if (selected) {
                    cursorSpriteSelected.draw(g, x, rowY);
                } else {
                    cursorSprite.draw(g, x, rowY);
                }
                drawSlot(g, x, rowY, index, selected);
            }
        }
        // The header frame is drawn after the tabs, over the usable rectangle, using the slice
        // value stored at load.
        MenuBuilder.drawSlicedImage(canvas, headerSprite,
                false, headerFrame, leftX, topY, innerWidth, innerHeight);

        // The card is panelWidth wide and centred on (centerX, centerY); affordability decides
        // which card sprite is used.
        if (selectedAffordable) {
            MenuBuilder.drawNineSlice(panelSpriteOn,
                    centerX - panelWidth / 2,
                    centerY - panelSpriteOn.getHeight() / 2,
                    panelWidth);
        } else {
            MenuBuilder.drawNineSlice(panelSpriteOff,
                    centerX - panelWidth / 2,
                    centerY - panelSpriteOff.getHeight() / 2,
                    panelWidth);
        }
        // The active tab's item index picks from that tab's card array. The card is centred on
        // (centerX, spriteY), using anchor 0's coordinates as its size when that anchor exists and
        // the bitmap size otherwise.
        int index = cursorIndices[selectedColumn];
        AnimatedImage bitmap = null;
        switch (selectedColumn) {
            case 0:
                bitmap = cardSprites1[index];
                break;
            case 1:
                bitmap = cardSprites2[index];
                break;
            case 2:
                bitmap = cardSprites3[index];
                break;
            case 3:
                bitmap = cardSprites4[index];
                break;
            default:
                break;
        }
        int drawX;
        int drawY;
        if (bitmap.getAnchor(0) != null) {
            drawX = centerX
                    - bitmap.getAnchor(0).anchorX / 2;
            drawY = spriteY
                    - bitmap.getAnchor(0).anchorY / 2;
        } else {
            drawX = centerX - bitmap.getWidth() / 2;
            drawY = spriteY - bitmap.getHeight() / 2;
        }
        bitmap.draw(g, drawX, drawY);
        BitmapFont font = DCmDollars.getTitleFont();
        String text = null;
        switch (selectedColumn) {
            case 0:
                text = titleText;
                break;
            case 1:
                text = subtitleText;
                break;
            case 2:
                text = hintText;
                break;
            case 3:
                text = footerText;
                break;
            default:
                break;
        }
        // The active tab's heading is drawn at labelX, 4 pixels under labelY.
        if (text != null) {
            font.drawString(g, text, labelX, labelY + 4, 17);
        }
        switch (selectedColumn) {
            case 0:
                text = names1[cursorIndices[selectedColumn]];
                break;
            case 1:
                text = names2[cursorIndices[selectedColumn]];
                break;
            case 2:
                text = names3[cursorIndices[selectedColumn]];
                break;
            case 3:
                text = names4[cursorIndices[selectedColumn]];
                break;
            default:
                break;
        }
        BitmapFont labelFont = DCmDollars.getLabelFont();
        Anchor anchor = panelSpriteOn.getAnchor(2);
        int anchorY = anchor.anchorY;
        // The piece name sits one label-font line above the Y of panelSpriteOn's anchor 2,
        // measured from the card's top edge.
        int labelYPos = centerY
                - panelSpriteOn.getHeight() / 2 + anchorY - labelFont.getHeight();
        if (text != null) {
            labelFont.drawString(g, text, centerX, labelYPos, 17);
        }
        // The affordable branch draws the bonus text, rating, button bar, info icon, badge and buy
        // button. The other branch draws the empty-state sprite, sell button and cost text.
        if (selectedAffordable) {
            BitmapFont bodyFont = DCmDollars.getBodyFont();
            switch (selectedColumn) {
                case 0:
                    text = prices1[cursorIndices[selectedColumn]];
                    break;
                case 1:
                    text = prices2[cursorIndices[selectedColumn]];
                    break;
                case 2:
                    text = prices3[cursorIndices[selectedColumn]];
                    break;
                case 3:
                    text = prices4[cursorIndices[selectedColumn]];
                    break;
                default:
                    break;
            }
            // The help icon is drawn only during a transition, the same condition under which
            // tapping it opens the confirmation menu.
            if (GameStateController.isInTransition()) {
                helpIcon.draw(g, helpX, helpY);
            }
            // The price icon's x is half the bonus text width past the text's left edge, or half
            // the icon width past it when there is no text. priceY lies 8 pixels plus half the
            // icon height below anchor 2.
            int textX;
            if (text != null) {
                textX = centerX
                        - panelWidth / 2 + priceOffset
                        + bodyFont.stringWidth(text) / 2;
            } else {
                textX = centerX
                        - panelWidth / 2 + priceOffset + priceSprite.getWidth() / 2;
            }
            int priceY = centerY
                    - panelSpriteOn.getHeight() / 2 + anchorY + 8 + priceSprite.getHeight() / 2;
            priceSprite.draw(g, textX, priceY);
            // The bonus text is vertically centred on priceY and starts at the card's left edge
            // plus priceOffset.
            int costY = priceY
                    - bodyFont.getHeight() / 2;
            int costX = centerX
                    - panelWidth / 2 + priceOffset;
            if (text != null) {
                bodyFont.drawString(g, text, costX, costY, 20);
            }
            // The rating row is right-aligned priceOffset in from the card's right edge, and the
            // close icon sits 4 pixels left of it, both centred on priceY. For example, centerX
            // 120, panelWidth 176, priceOffset 10, ratingWidth 30 and a 12-pixel icon give 120 +
            // 88 - 10 - 30 - 4 - 12 = 152.
            int closeX = centerX
                    + panelWidth / 2
                    - priceOffset
                    - ratingWidth - 4 - closeIcon.getWidth();
            int closeY = centerY
                    - panelSpriteOn.getHeight() / 2
                    + anchorY + 8 + priceSprite.getHeight() / 2
                    - closeIcon.getHeight() / 2;
            closeIcon.draw(g, closeX, closeY);
            int starX = centerX
                    + panelWidth / 2
                    - priceOffset - ratingWidth;
            int starY = centerY
                    - panelSpriteOn.getHeight() / 2
                    + anchorY + 8 + priceSprite.getHeight() / 2
                    - starRating.getFrameHeight(0) / 2;
            // Draws the getStars() frame, then frame 13, then the getMaxStars() frame, advancing x
            // by the width of each frame just drawn.
            starRating.selectFrame(selectedItem.getStars());
            starRating.draw(g, starX, starY);
            starX += starRating.getFrameWidth(selectedItem.getStars());
            starRating.selectFrame(13);
            starRating.draw(g, starX, starY);
            starX += starRating.getFrameWidth(13);
            starRating.selectFrame(selectedItem.getMaxStars());
            starRating.draw(g, starX, starY);
            // The bar's bottom edge is 24 + footerGap above the card's bottom, moved 4 pixels
            // lower on wide screens.
            int buttonX = centerX - panelWidth / 2;
            int buttonY = centerY
                    + panelSpriteOn.getHeight() / 2 - 24 - footerGap - buttonSprite.getHeight();
            if (wide) {
                buttonY += 4;
            }
            MenuBuilder.drawNineSlice(buttonSprite, buttonX,
                    buttonY, panelWidth);
            TextLayout badge = null;
            switch (selectedColumn) {
                case 0:
                    badge = badges1[cursorIndices[selectedColumn]];
                    break;
                case 1:
                    badge = badges2[cursorIndices[selectedColumn]];
                    break;
                case 2:
                    badge = badges3[cursorIndices[selectedColumn]];
                    break;
                case 3:
                    badge = badges4[cursorIndices[selectedColumn]];
                    break;
                default:
                    break;
            }
            // The info icon and badge use the same base as the button bar and are centred half a
            // bar height above it, on centerX.
            int helpY2 = centerY
                    + panelSpriteOn.getHeight() / 2 - 24 - footerGap;
            if (wide) {
                helpY2 += 4;
            }
            int iconY = helpY2 - buttonSprite.getHeight() / 2;
            infoSprite.draw(g, centerX, iconY);
            if (badge != null) {
                int badgeBaseY = centerY
                        + panelSpriteOn.getHeight() / 2 - 24 - footerGap;
                if (wide) {
                    badgeBaseY += 4;
                }
                int badgeY = badgeBaseY
                        - buttonSprite.getHeight() / 2;
                // The badge receives centerX and a Y lifted by half its renderer's height, so it
                // is centred on badgeY.
                badge.measure(centerX,
                        badgeY - badge.renderer.getHeight() / 2);
            }
            BitmapFont buyFont = DCmDollars.getBodyFont();
            // Uses the same width formula as getTitleX and the pointer hit box. The label is
            // centred footerGap / 2 below the button top, footerGap being this button sprite's
            // height.
            int buyWidth = buyFont.stringWidth(buyLabel) + 8;
            int buyX = centerX - buyWidth / 2;
            MenuBuilder.drawNineSlice(buyButtonSprite,
                    buyX, costLabelY, buyWidth);
            int buyTextY = costLabelY
                    + footerGap / 2 - buyFont.getHeight() / 2;
            buyFont.drawString(g, buyLabel, centerX, buyTextY, 17);
        } else {
            Anchor emptyAnchor;
            int emptyX;
            int emptyY;
            // Centred on the card centre, using anchor 0 as the size when present. For the
            // non-negative sizes here, >> 1 halves like / 2.
            if ((emptyAnchor = emptySprite.getAnchor(0)) == null) {
                emptyX = centerX - (emptySprite.getWidth() >> 1);
                emptyY = centerY - (emptySprite.getHeight() >> 1);
            } else {
                emptyX = centerX - (emptyAnchor.anchorX >> 1);
                emptyY = centerY - (emptyAnchor.anchorY >> 1);
            }
            emptySprite.draw(g, emptyX, emptyY);
            BitmapFont sellFont = DCmDollars.getBodyFont();
            int sellWidth = sellFont.stringWidth(sellLabel) + 8;
            int sellX = centerX - sellWidth / 2;
            MenuBuilder.drawNineSlice(sellButtonSprite,
                    sellX, costLabelY, sellWidth);
            int sellY = costLabelY
                    + footerGap / 2 - sellFont.getHeight() / 2;
            sellFont.drawString(g, sellLabel, centerX, sellY, 17);
            // The required-cost text for the selected piece is drawn one body-font line above the
            // sell button, and skipped when the entry is null.
            switch (selectedColumn) {
                case 0:
                    text = costs1[cursorIndices[selectedColumn]];
                    break;
                case 1:
                    text = costs2[cursorIndices[selectedColumn]];
                    break;
                case 2:
                    text = costs3[cursorIndices[selectedColumn]];
                    break;
                case 3:
                    text = costs4[cursorIndices[selectedColumn]];
                    break;
                default:
                    break;
            }
            if (text != null) {
                BitmapFont textFont = DCmDollars.getBodyFont();
                textFont.drawString(g, text, centerX,
                        costLabelY - textFont.getHeight(), 17);
            }
        }
        // The menu layer is always painted; the sliders are painted only while the confirmation
        // menu is open.
        MenuBuilder.paintMenu(canvas);
        if (confirming) {
            MenuBuilder.paintSliders(canvas);
        }
    }

    // ── Event handling ───────────────────────────────────

    /** Handle key input for confirmation or column navigation. */
    public static void handleKey(int key, int keyType, int keyCode) {
        // Input is routed by priority: a modal alert sees only the back key, and an open
        // confirmation sees only that key or keyCode 53. Only after both does keyType 0 navigate.
        // moved triggers a single refreshSelection at the end, and early returns skip it.
        boolean moved = false;

        if (Alerts.isModal()) {
            // The key only raises a flag; update performs the dismissal on the next tick.
            if (keyType == 3 && key == 1) {
                backPending = true;
            }
        } else if (confirming && !confirmed) {
            // confirmation active
            if (keyType == 3 && key == 1
                    || keyType == 0 && keyCode == 53) {
                confirmed = true;
            }
        } else if (keyType == 0) {
            // Normal item browsing with the 4, 6, 2 and 8 keys
            boolean wide = Alerts.isWide();
            // On wide screens 52 and 54 step through items in the active tab and 50 and 56 switch
            // tabs; narrow screens swap the two pairs. Item steps need a transition and stop at
            // the tab's ends, while tab steps wrap through 0..3.
            if (keyCode == 52) {
                if (wide) {
                    if (!GameStateController.isInTransition()) {
                        return;
                    }
                    // At item 0 nothing moves, MenuBuilder is not called and no refresh follows.
                    if (cursorIndices[selectedColumn] > 0) {
                        cursorIndices[selectedColumn]--;
                        MenuBuilder.decrementRight();
                        moved = true;
                    }
                } else {
                    if (GameStateController.isInTransition()) {
                        selectedColumn--;
                        if (selectedColumn < 0) {
                            selectedColumn = 3;
                        }
                    } else {
                        // Outside a transition, tabs do not step freely. State 10 ignores the key,
                        // and states 23 and 24 toggle between tab 0 (state 23) and tab 2 (state
                        // 24) whichever way is pressed. Other states leave the tab unchanged but
                        // still call MenuBuilder and refresh.
                        switch (GameStateController.getState()) {
                            case 10:
                                return;
                            case 23:
                                selectedColumn = 2;
                                GameStateController.setState(
                                        (byte)24, true);
                                break;
                            case 24:
                                selectedColumn = 0;
                                GameStateController.setState(
                                        (byte)23, true);
                                break;
                            default:
                                break;
                        }
                    }
                    MenuBuilder.decrementRight();
                    moved = true;
                }
            } else if (keyCode == 54) {
                if (wide) {
                    if (!GameStateController.isInTransition()) {
                        return;
                    }
                    // Stops at columnCount - 1, the last item of the active tab.
                    if (cursorIndices[selectedColumn]
                            < columnCount - 1) {
                        cursorIndices[selectedColumn]++;
                        MenuBuilder.incrementRight();
                        moved = true;
                    }
                } else {
                    if (GameStateController.isInTransition()) {
                        selectedColumn++;
                        if (selectedColumn > 3) {
                            selectedColumn = 0;
                        }
                    } else {
                        switch (GameStateController.getState()) {
                            case 10:
                                return;
                            case 23:
                                selectedColumn = 2;
                                GameStateController.setState(
                                        (byte)24, true);
                                break;
                            case 24:
                                selectedColumn = 0;
                                GameStateController.setState(
                                        (byte)23, true);
                                break;
                            default:
                                break;
                        }
                    }
                    MenuBuilder.incrementRight();
                    moved = true;
                }
            } else if (keyCode == 50) {
                if (wide) {
                    if (GameStateController.isInTransition()) {
                        selectedColumn--;
                        if (selectedColumn < 0) {
                            selectedColumn = 3;
                        }
                    } else {
                        // Same state rules as the narrow-screen tab keys: 10 ignores, and 23 and
                        // 24 toggle between tabs 2 and 0.
                        switch (GameStateController.getState()) {
                            case 10:
                                return;
                            case 23:
                                selectedColumn = 2;
                                GameStateController.setState(
                                        (byte)24, true);
                                break;
                            case 24:
                                selectedColumn = 0;
                                GameStateController.setState(
                                        (byte)23, true);
                                break;
                            default:
                                break;
                        }
                    }
                    MenuBuilder.decrementLeft();
                    moved = true;
                } else {
                    if (!GameStateController.isInTransition()) {
                        return;
                    }
                    // Narrow-screen item steps pair with decrementLeft and incrementLeft, where
                    // wide-screen item steps pair with the Right calls.
                    if (cursorIndices[selectedColumn] > 0) {
                        cursorIndices[selectedColumn]--;
                        MenuBuilder.decrementLeft();
                        moved = true;
                    }
                }
            } else if (keyCode == 56) {
                if (wide) {
                    if (GameStateController.isInTransition()) {
                        selectedColumn++;
                        if (selectedColumn > 3) {
                            selectedColumn = 0;
                        }
                    } else {
                        switch (GameStateController.getState()) {
                            case 10:
                                return;
                            case 23:
                                selectedColumn = 2;
                                GameStateController.setState(
                                        (byte)24, true);
                                break;
                            case 24:
                                selectedColumn = 0;
                                GameStateController.setState(
                                        (byte)23, true);
                                break;
                            default:
                                break;
                        }
                    }
                    MenuBuilder.incrementLeft();
                    moved = true;
                } else {
                    if (!GameStateController.isInTransition()) {
                        return;
                    }
                    if (cursorIndices[selectedColumn] < columnCount - 1) {
                        cursorIndices[selectedColumn]++;
                        MenuBuilder.incrementLeft();
                        moved = true;
                    }
                }
            }
        }
        if (moved) {
            refreshSelection();
        }
    }

    /** Handle pointer events for confirmation or column navigation. */
    public static void handlePointer(GameEvent event, Alerts alerts) {
        // confirmation modal active
        if (confirming && !confirmed) {
            // While the confirmation menu is open, pointer events are ignored, and an event
            // already consumed elsewhere is skipped below.
            return;
        }

        if (event.consumed) {
            return;
        }

        int x = event.getX();
        int y = event.getY();
        int type = event.getType();
        switch (type) {
            case 1000:
            case 1101:
            case 1302:
                // Only type 1000 checks sliders and tabs; types 1101 and 1302 go straight to the
                // button tests.
                if (type == 1000) {
                    int slider = MenuBuilder.getTouchedSlider(x, y);
                    // Slider 1 replays keyCode 54, slider 2 replays 52, slider 3 replays 50 and
                    // slider 4 replays 56 through handleKey. Taps therefore follow the same
                    // transition and state rules as keys.
                    if (slider != 0) {
                        if (slider == 1) {
                            handleKey(0, 0, 54);
                        } else if (slider == 2) {
                            handleKey(0, 0, 52);
                        } else if (slider == 3) {
                            handleKey(0, 0, 50);
                        } else if (slider == 4) {
                            handleKey(0, 0, 56);
                        }
                        event.consumed = true;
                        return;
                    }

                    // Column selection by tap
                    boolean wide = Alerts.isWide();
                    int column = -1;
                    int index;

                    // Uses cursorSprite's shape at each tab's drawn position, including the
                    // wide-screen shift for unselected cursors, and takes the first tab hit.
                    if (wide) {
                        int shiftWeight = cursorSpriteSelected.getWidth()
                                - cursorSprite.getWidth();
                        for (index = 0; index < 4; index++) {
                            int rowYPos = rowY + index * (cellHeight + rowGap);
                            if (MenuBuilder.hitTest(cursorSprite,
                                    columnX + shiftWeight, rowYPos, x, y)) {
                                column = index;
                                break;
                            }
                        }
                    } else {
                        for (index = 0; index < 4; index++) {
                            int colX = columnX + index * cellWidth;
                            if (MenuBuilder.hitTest(cursorSprite,
                                    colX, rowY, x, y)) {
                                column = index;
                                break;
                            }
                        }
                    }

                    if (column != -1) {
                        boolean changed = false;
                        // During a transition the tapped tab becomes active, and MenuBuilder gets
                        // a single increment or decrement by direction however many tabs are
                        // skipped. changed is set even for a tap on the active tab.
                        if (GameStateController.isInTransition()) {
                            if (selectedColumn < column) {
                                selectedColumn = column;
                                MenuBuilder.incrementRight();
                            } else if (selectedColumn > column) {
                                selectedColumn = column;
                                MenuBuilder.decrementRight();
                            }
                            changed = true;
                        } else {
                            // Outside a transition, only tab 2 in state 23 or tab 0 in state 24
                            // switches tabs and state. A tab tap in state 10 returns without
                            // consuming the event.
                            switch (GameStateController.getState()) {
                                case 10:
                                    return;
                                case 23:
                                    if (column == 2) {
                                        selectedColumn = 2;
                                        changed = true;
                                        GameStateController.setState(
                                                (byte)24, true);
                                    }
                                    break;
                                case 24:
                                    if (column == 0) {
                                        selectedColumn = 0;
                                        changed = true;
                                        GameStateController.setState(
                                                (byte)23, true);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (changed) {
                            refreshSelection();
                        }
                        event.consumed = true;
                        return;
                    }
                }

                // Button hit testing
                int hitCode = 0;

                // Buttons respond only for an affordable piece. The buy box is buyLabel's width
                // plus 8 wide and one button high, with its top 16 + footerGap above the card
                // bottom. The help box is the icon plus 6 pixels on each side and is not tested
                // while confirming.
                if (selectedAffordable) {
                    BitmapFont font = DCmDollars.getBodyFont();
                    int buyWidth = font.stringWidth(buyLabel) + 8;
                    int buyHeight = buyButtonSprite.getHeight();
                    if (MenuBuilder.containsPoint(
                            centerX - buyWidth / 2,
                            centerY + panelSpriteOn.getHeight() / 2 - 16
                            - footerGap,
                            buyWidth, buyHeight,
                            x, y)) {
                        hitCode = 2;
                    } else if (!confirming) {
                        int closeW = helpIcon.getWidth() + 12;
                        int closeH = helpIcon.getHeight() + 12;
                        if (MenuBuilder.containsPoint(
                                helpX - 6, helpY - 6, closeW, closeH,
                                x, y)) {
                            hitCode = 1;
                        }
                    }
                }

                // A type 1000 hit on help during a transition opens the confirmation menu for
                // selectedItem, while a type 1000 hit on buy does nothing more. For the other
                // types, a buy hit posts command (20, 3, 0) during a transition or in states 10
                // and 24. Every hit consumes the event.
                if (hitCode != 0) {
                    if (type == 1000 || hitCode != 2) {
                        if (type == 1000 && hitCode == 1
                                && GameStateController.isInTransition()) {
                            MenuBuilder.setupMenuFor(selectedItem);
                            confirming = true;
                            dirty = true;
                        }
                    } else if (GameStateController.isInTransition()) {
                        alerts.postCommand(20, 3, 0);
                    } else {
                        switch (GameStateController.getState()) {
                            case 10:
                            case 24:
                                alerts.postCommand(20, 3, 0);
                                break;
                            default:
                                break;
                        }
                    }
                    event.consumed = true;
                    return;
                }
                break;
            default:
                break;
        }
    }
}
