/*
 * Builds and paints menu and overlay widgets from image resources obtained through
 * ResourceHandles, and keeps all of its state in static fields shared by every caller.
 * Construction happens in stages. buildMenus creates the bottom button bar, the HUD row and the
 * pause layout, one stage per call. loadPageAssets fills the loading screen one asset per call.
 * The stat, dialog and info-menu builders first measure a layout and then fill a Panel sized to
 * that measurement. Setters such as layoutSliders, setCounterValue and updateTimer write values
 * into widgets that must already exist, so callers depend on that build order. Painting goes
 * through drawNineSlice and drawSlicedImage, which tile the middle of a sliced image between fixed
 * edges under nested Clip regions.
 */
import javax.microedition.lcdui.Graphics;

public final class MenuBuilder {
    /**
     * Assigned the HUD container by the second stage of buildMenus. getMainMenu returns null until
     * that stage has run, and setMainMenuVisible dereferences it without a check.
     */
    private static Widget mainMenu;
    /**
     * Assigned the pause container by the third stage of buildMenus.
     */
    private static Widget pauseMenu;
    /**
     * Set to true only at the end of the third buildMenus stage, so it reports that all three
     * stages have completed. resetFlags clears it.
     */
    private static boolean ready;
    /**
     * Each of the three flags guards one buildMenus stage. A call without rebuild runs only the
     * first stage whose flag is still false and then returns.
     */
    private static boolean menusBuilt;
    private static boolean hudBuilt;
    private static boolean dialogsBuilt;
    /**
     * The five-button bottom bar container built by the first stage. setCurrentMenuVisible toggles
     * its visible field.
     */
    private static Widget currentMenu;
    private static Sprite titleLabel;
    private static Icon optionOneLabel;
    private static Icon optionTwoLabel;
    private static Icon optionThreeLabel;
    private static Sprite backLabel;
    /**
     * Acquired in the first build stage. setVisible and updateSelection call into it, and
     * paintMenuBar draws it at (menuBarX, menuBarY), which is computed above the fifth button.
     */
    private static Image menuBar;
    /**
     * Top edge of the bottom button row: the screen height from Screen.d_2() minus the button
     * height.
     */
    private static int footerY;
    private static int menuBarX;
    private static int menuBarY;
    private static boolean visible;
    private static Sprite counterLabel;
    private static Slider volumeSlider;
    private static Cursor counterCursor;
    private static Cursor sliderCursorA;
    private static Cursor iconCursor;
    private static Cursor sliderCursorB;
    private static Slider slider2;
    private static Sprite counterFrame;
    private static Sprite counterText;
    private static Cursor counterIcon;
    private static Cursor sliderIcon;
    /**
     * Incremented by every loading call of loadPageAssets and reset to 0 by clearAssets. pageCount
     * holds the step total from a counting call.
     */
    private static int pageIndex;
    private static int pageCount;
    private static Image titleIcon;
    private static Image loadingImage;
    private static Image digitSprite;
    private static int loadingHeight;
    private static int loadedValue;
    private static String loadingText;
    private static ImageSlice titleFrame;
    private static boolean loaded;
    /**
     * Replaced by each buildFooter call. setSoftKeyHint therefore updates only the cursor of the
     * footer built most recently.
     */
    private static Cursor frameCursor;
    /**
     * 0 selects dialogA in getActiveDialog. Any other value selects dialogB.
     */
    private static int dialogMode;
    private static Panel dialogA;
    private static Panel dialogB;
    /**
     * Created lazily by sharedSoftKey() and then reused by every footer cursor and the notice
     * layout.
     */
    private static Indicator sharedSoftKey;
    /**
     * The largest values over the twelve images measured by initLayoutMetrics. paintMenu uses
     * maxIconWidth to give every row's label the same start column.
     */
    private static int maxIconWidth;
    private static int maxIconHeight;
    /**
     * Starts true. The first of the four stat-menu builders to run clears it and calls
     * initLayoutMetrics, so that method runs only once from them; initArrays calls it
     * unconditionally.
     */
    private static boolean layoutPending = true;
    /**
     * Row pitch for stat rows and info-menu rows. lineOffset is half of it and marks the vertical
     * center of a row.
     */
    private static int lineHeight;
    private static int lineOffset;
    /**
     * Lazily created Indicator shared by every counter cursor in addStatRow and every counter
     * layout in addItem.
     */
    private static Indicator arrowIcon;
    /**
     * These fields are written by computeMenuHeight and read by paintMenu, so a setup call must
     * precede painting.
     */
    private static int menuKind;
    private static int menuWidth;
    private static int menuHeight;
    private static boolean hasIcon;
    private static boolean hasHeaderIcon;
    private static boolean hasOptions;
    private static Image panelBg;
    private static Image headerBg;
    private static Image hintBg;
    private static Image hintCursorSprite;
    /**
     * Number of icon/label/value rows in the info menu: 0 for the notice menu, and 2 to 5 from
     * setupMenuFor depending on the object type.
     */
    private static int itemCount;
    private static String headerText;
    private static Image iconSprite;
    /**
     * Six-slot per-row arrays created by initArrays. addItem fills one index, paintMenu reads them
     * row by row, and clearItems empties them.
     */
    private static Image[] itemIcons;
    private static Image[] valueIcons;
    private static String[] itemLabels;
    private static String[] itemValues;
    private static TextLayout[] itemLayouts;
    private static Image footerIcon;
    private static TextLayout footerLayout;
    /**
     * Written by setTimeAmount. The unit is 0 when the value counts days, 1 for hours and 2 for
     * minutes. timeAmount2 and timeAmountUnit2 follow the same rule for the second timed row.
     */
    private static int timeAmount;
    private static int timeAmountUnit;
    private static int timeAmount2;
    private static int timeAmountUnit2;
    /**
     * When set, row 0 (showTimeA) or row 1 (showTimeB) of the info menu shows a time value instead
     * of the row's layout or text.
     */
    private static boolean showTimeA;
    private static boolean showTimeB;
    private static boolean singleLine;
    /**
     * Set to true by handleEvent. No code in this class resets these flags.
     */
    public static boolean exitRequested = false;
    public static boolean pauseRequested = false;
    public static boolean restartRequested = false;
    private static String titleKey;
    private static String subtitleKey;
    private static Image titleSprite;
    /**
     * Starts true and is cleared by resetPlayerState. isRestartEnabled returns it.
     */
    private static boolean titleDirty = true;
    private static int titleWidth;
    private static int titleHeight;
    private static Image cachedTitle;
    private static String hintText;
    private static int hintWidth;
    /**
     * leftOn enables the arrow pair (leftArrowX/Y with leftBadge) and rightOn enables the track
     * pair (leftEdgeX/trackY with knobs). Both are tested by drawSliders, tickCursors and
     * getTouchedSlider.
     */
    private static boolean leftOn;
    private static boolean rightOn;
    private static boolean trackOn;
    private static boolean stepOn;
    private static boolean valueOn;
    private static int leftEdgeX;
    private static int trackY;
    private static int rightEdgeX;
    private static int trackY2;
    private static int arrowHeight;
    private static int leftArrowX;
    private static int leftArrowY;
    private static int rightArrowX;
    private static int rightArrowY;
    /**
     * For each pair, the lower control shows while the count is above 0 and the upper one while
     * the count is below its limit.
     */
    private static int leftValue;
    private static int leftMax;
    private static int rightValue;
    private static int rightMax;
    /**
     * Countdown timers started at pulseStep by the increment and decrement methods and reduced by
     * tickCursors. leftPulse and rightPulse serve the track pair; leftPulseTimer and
     * rightPulseTimer serve the arrow pair.
     */
    private static int leftPulse;
    private static int rightPulse;
    private static int leftPulseTimer;
    private static int rightPulseTimer;
    private static int pulseStep;
    private static Image trackLeft;
    private static Image trackRight;
    private static Image arrowLeft;
    private static Image arrowRight;
    private static Image knobLeft;
    private static Image knobRight;
    private static Image leftBadge;
    private static Image rightBadge;
    /**
     * The default nine-slice set written by storeSliceData when asDefault is true. initArrays
     * fills it from panelBg, and drawSlicedImage reads it when useDefault is true.
     */
    private static int sliceAX, sliceAY, sliceAW, sliceAH;
    private static int frameX, frameY, frameW, frameH;
    private static int offLeft, offRight, offTop, offBottom;
    private static int padLeft, padRight, padTop, padBottom;
    /**
     * Occupancy flags for the slice slots: 1 means taken, 0 means free. allocateSliceArrays
     * creates ten slots.
     */
    private static int[] sliceUsed;
    /**
     * Parallel arrays indexed by slot number, holding the same sixteen metrics as the default set,
     * cast to short.
     */
    private static short[] sliceXs;
    private static short[] sliceYs;
    private static short[] sliceWs;
    private static short[] sliceHs;
    private static short[] frameXs;
    private static short[] frameYs;
    private static short[] frameWs;
    private static short[] frameHs;
    private static short[] offLefts;
    private static short[] offRights;
    private static short[] offTops;
    private static short[] offBottoms;
    private static short[] padLefts;
    private static short[] padRights;
    private static short[] padTops;
    private static short[] padBottoms;

    /**
     * Returns the smaller of Screen.a_4() and Screen.d_2().
     */
    public static int getMinScreenSize() {
        return Math.min(Screen.a_4(), Screen.d_2());
    }

    /**
     * Integer 90 percent of Screen.a_4(). For example, 240 gives 216. Every panel and info menu
     * uses this width.
     */
    private static int getMenuWidth() {
        return Screen.a_4() * 9 / 10;
    }

    public static Widget getMainMenu() {
        return mainMenu;
    }

    /**
     * The HUD becomes visible only when show is true and GameStateController.isInTransition()
     * holds. A show request outside a transition hides the HUD instead. Requires the second build
     * stage.
     */
    public static void setMainMenuVisible(boolean show) {
        if (show && GameStateController.isInTransition()) {
            mainMenu.visible = true;
            return;
        }
        mainMenu.visible = false;
    }

    public static Widget getCurrentMenu() {
        return currentMenu;
    }

    public static Widget getPauseMenu() {
        return pauseMenu;
    }

    public static boolean isMainMenuReady() {
        return ready;
    }

    /**
     * Clearing the flags makes the next three buildMenus calls rebuild one stage each. The
     * existing widgets stay in place until they are replaced.
     */
    public static void resetFlags() {
        ready = false;
        menusBuilt = false;
        hudBuilt = false;
        dialogsBuilt = false;
    }

    public static boolean isVisible() {
        return visible;
    }

    public static int getFooterY() {
        return footerY;
    }

    /**
     * When showing, menuBar.a(0, -1, false) is called before the flag is set, and only after the
     * first build stage has created menuBar.
     */
    public static void setVisible(boolean show) {
        if (show && menuBar != null) {
            menuBar.a(0, -1, false);
        }
        visible = show;
    }

    public static Sprite getTitleLabel() {
        return titleLabel;
    }

    public static Icon getOptionOneLabel() {
        return optionOneLabel;
    }

    public static Icon getOptionTwoLabel() {
        return optionTwoLabel;
    }

    public static Icon getOptionThreeLabel() {
        return optionThreeLabel;
    }

    public static Sprite getBackLabel() {
        return backLabel;
    }

    /**
     * Forwards the index to menuBar.b. This throws if the first build stage has not run.
     */
    public static void updateSelection(int index) {
        menuBar.b(index);
    }

    public static void paintMenuBar(Graphics graphics) {
        menuBar.a(graphics, menuBarX, menuBarY);
    }

    /**
     * Hiding the bar also clears the visible flag. Showing it calls Alerts.k() but leaves that
     * flag unchanged.
     */
    public static void setCurrentMenuVisible(boolean show) {
        currentMenu.visible = show;
        if (show) {
            Alerts.k();
        }
        if (!show) {
            visible = false;
        }
    }

    /**
     * Without rebuild, each call builds only the first stage not yet built, so three calls are
     * needed before ready is true. With rebuild, all three stages are recreated in one call and
     * the static widget fields are replaced.
     */
    public static void buildMenus(boolean rebuild) {
        if (!menusBuilt || rebuild) {
            int screenWidth = Screen.a_4();
            int screenHeight = Screen.d_2();
            int buttonWidth = ResourceHandles.acquire(131121, true).h();
            int buttonHeight = ResourceHandles.acquire(131121, true).i();
            // Five buttons share the width, with six equal gaps. For a screen of 240 and buttons
            // of 40, the gap is (240 - 200) / 6 = 6, giving x positions 6, 52, 98, 144 and 190.
            int gap = (screenWidth - buttonWidth * 5) / 6;
            int x = gap;
            int y = screenHeight - buttonHeight;
            menuBar = ResourceHandles.acquire(131124, true);
            footerY = y;
            Container bar = new Container();
            Sprite title = new Sprite(ResourceHandles.acquire(131273, true));
            Icon optionOne = new Icon(ResourceHandles.acquire(131116, true));
            Icon optionTwo = new Icon(ResourceHandles.acquire(131288, true));
            Icon optionThree = new Icon(ResourceHandles.acquire(131122, true));
            // Every one of the five bar buttons receives the same c(12, 12) call.
            title.c(12, 12);
            optionOne.c(12, 12);
            optionTwo.c(12, 12);
            optionThree.c(12, 12);
            Sprite back;
            (back = new Sprite(ResourceHandles.acquire(131220, true))).c(12, 12);
            title.a(x, y);
            x += buttonWidth + gap;
            optionOne.a(x, y);
            x += buttonWidth + gap;
            optionTwo.a(x, y);
            x += buttonWidth + gap;
            optionThree.a(x, y);
            x += buttonWidth + gap;
            back.a(x, y);
            back.a_5 = 18;
            menuBar.c(0);
            // Centers the menu bar image horizontally over the fifth button, which was placed last
            // at x, and places it above the row by menuBar.a(0).d.
            menuBarX = x + (buttonWidth - menuBar.h()) / 2;
            menuBarY = y - menuBar.a(0).d;
            title.a_5 = 10;
            optionOne.e = 12;
            optionOne.f = 13;
            optionTwo.e = 14;
            optionTwo.f = 15;
            optionThree.e = 16;
            optionThree.f = 17;
            titleLabel = title;
            optionOneLabel = optionOne;
            optionTwoLabel = optionTwo;
            optionThreeLabel = optionThree;
            bar.a(title);
            bar.a(optionOne);
            bar.a(optionTwo);
            bar.a(optionThree);
            backLabel = back;
            bar.a(back);
            currentMenu = bar;
            // Sets e_3 on at most one option label, chosen by Board2.c_2(): 3 marks option two, 4
            // marks option one, 5 marks option three, and any other value marks none.
            switch (Board2.c_2()) {
                case 3:
                    optionTwoLabel.e_3 = true;
                    break;
                case 4:
                    optionOneLabel.e_3 = true;
                    break;
                case 5:
                    optionThreeLabel.e_3 = true;
                    break;
                default:
                    break;
            }
            menusBuilt = true;
            // The early return is what limits a normal call to a single stage.
            if (!rebuild) {
                return;
            }
        }

        if (!hudBuilt || rebuild) {
            // In compact mode, Alerts.d_2() doubles the gap between elements from 8 to 16.
            boolean compact = Alerts.d_2();
            int screenWidth = Screen.a_4();
            int buttonWidth = ResourceHandles.acquire(131121, true).h();
            ResourceHandles.acquire(131121, true);
            int overlap = buttonWidth / 2;
            int cursorOffset = overlap / 4;
            int spacing = compact ? 16 : 8;
            // Two buttons each show only buttonWidth - overlap beside their slider, plus three
            // gaps. For a screen of 240, buttons of 40 (overlap 20) and spacing 8, this gives (240
            // - 24 - 40) / 2 = 88.
            int sliderWidth = (screenWidth - spacing * 3 - 2 * (buttonWidth - overlap)) / 2;
            int rowWidth = 0;
            // The loop sums to 2 * (buttonWidth - overlap) + 2 * sliderWidth + one spacing. With
            // the numbers above, that is 20 + 88 + 8 + 20 + 88 = 224.
            for (int column = 0; column < 2; column++) {
                rowWidth = rowWidth + (buttonWidth - overlap) + sliderWidth;
                if (column < 1) {
                    rowWidth += spacing;
                }
            }
            // Centers that row on screen, then shifts it left by half the difference between
            // buttonWidth and a_7(0) of the same resource.
            int x = (screenWidth - rowWidth) / 2 - (buttonWidth - ResourceHandles.acquire(131121, true).a_7(0)) / 2;
            Container hud;
            (hud = new Container()).a(0, 0);
            hud.b(screenWidth, Screen.d_2() / 2);
            (counterFrame = new Sprite(ResourceHandles.acquire(131121, true))).a(x, 0);
            counterFrame.a(ResourceHandles.acquire(131286, true));
            counterFrame.b(ResourceHandles.acquire(131337, true));
            // The text strip starts under the frame's right part, overlapping it by overlap
            // pixels.
            x += counterFrame.e() - overlap;
            (counterText = new Sprite()).a(new ImageWidget(ResourceHandles.acquire(131201, true)));
            counterText.a(sliderWidth);
            // Vertically centers the strip's inner widget on the frame's height.
            counterText.a(x, (((Widget) counterFrame).d - ((Widget) ((Widget) counterText).a).d) / 2);
            (counterIcon = new Cursor()).f(2);
            counterIcon.g(3);
            // The counter cursor sits at the strip's horizontal center, moved right by
            // cursorOffset (a quarter of overlap), and at the vertical center of the inner widget.
            counterIcon.a(counterText.b_5 + counterText.e() / 2 + cursorOffset,
                    counterText.c + ((Widget) ((Widget) counterText).a).d / 2);
            x += sliderWidth + spacing;
            (counterLabel = new Sprite(ResourceHandles.acquire(131121, true))).a(x, 0);
            // After the strip, the second button begins spacing pixels further right.
            counterLabel.a_5 = -110;
            counterLabel.a(ResourceHandles.acquire(131268, true));
            counterLabel.b(ResourceHandles.acquire(131339, true));
            counterLabel.e = true;
            (counterCursor = new Cursor()).g(3);
            counterCursor.a(counterLabel.b_5 + counterLabel.e() / 2, counterLabel.c + ((Widget) counterLabel).d / 2);
            x += counterLabel.e() - overlap;
            ImageWidget track = new ImageWidget(ResourceHandles.acquire(131265, true));
            (volumeSlider = new Slider(track, new ImageWidget(ResourceHandles.acquire(131165, true)))).a(sliderWidth);
            volumeSlider.b(((Widget) track).d);
            volumeSlider.a(x, (((Widget) counterLabel).d - ((Widget) ((Widget) volumeSlider).a).d) / 2);
            (sliderCursorA = new Cursor())
                    .a(volumeSlider.b_5 + volumeSlider.e() / 2 + cursorOffset, volumeSlider.c + ((Widget) volumeSlider).d / 2);
            sliderCursorA.g(3);
            // f is cleared on counterText and counterFrame only; the other HUD children keep their
            // default.
            counterText.f = false;
            counterFrame.f = false;
            // Children are added in this order; the strip goes in before the frame that overlaps
            // it.
            hud.a(counterText);
            hud.a(counterFrame);
            hud.a(counterIcon);
            hud.a(volumeSlider);
            hud.a(sliderCursorA);
            hud.a(counterLabel);
            hud.a(counterCursor);
            mainMenu = hud;
            hudBuilt = true;
            if (!rebuild) {
                return;
            }
        }

        if (!dialogsBuilt || rebuild) {
            boolean compact = Alerts.d_2();
            int screenWidth = Screen.a_4();
            int screenHeight = Screen.d_2();
            int buttonWidth = ResourceHandles.acquire(131121, true).h();
            int buttonHeight = ResourceHandles.acquire(131121, true).i();
            int overlap = buttonWidth / 2;
            // Three button rows with four equal gaps. For a height of 320 and buttons of 40,
            // rowGap is (320 - 120) / 4 = 50. Only the compact layout uses it.
            int rowGap = (screenHeight - buttonHeight * 3) / 4;
            int cursorOffset = overlap / 4;
            // 24 equals three gaps of 8, matching the fixed spacing used by the wide pause row
            // below.
            int sliderWidth = (screenWidth - 24 - 2 * (buttonWidth - overlap)) / 2;
            Container pause = new Container();
            if (compact) {
                // The compact panel holds two stacked buttons and is 1.5 button widths wide. It
                // sits 8 pixels from the right edge and is centered vertically.
                int panelHeight = (buttonHeight << 1) + rowGap;
                pause.a(screenWidth - 8 - buttonWidth * 3 / 2, (screenHeight - panelHeight) / 2);
                pause.b(buttonWidth + buttonWidth / 2, panelHeight);
            } else {
                pause.a(0, 0);
                pause.b(Screen.a_4(), Screen.d_2() / 2);
            }

            if (compact) {
                // Buttons stacked vertically at the right edge
                int x = buttonWidth / 2;
                Sprite firstButton;
                (firstButton = new Sprite(ResourceHandles.acquire(131121, true))).a(x, 0);
                firstButton.a(ResourceHandles.acquire(131286, true));
                Cursor firstCursor;
                (sliderIcon = firstCursor = new Cursor()).f(2);
                firstCursor.g(3);
                firstCursor.a(firstButton.b_5 + firstButton.e() / 2, firstButton.c + ((Widget) firstButton).d / 2);
                int y = ((Widget) firstButton).d + rowGap;
                Sprite secondButton;
                (secondButton = new Sprite(ResourceHandles.acquire(131121, true))).a(x, y);
                secondButton.a(ResourceHandles.acquire(131268, true));
                (iconCursor = new Cursor()).g(3);
                iconCursor.a(secondButton.b_5 + secondButton.e() / 2, secondButton.c + ((Widget) secondButton).d / 2);
                pause.a(firstButton);
                pause.a(firstCursor);
                pause.a(secondButton);
                pause.a(iconCursor);
            } else {
                // Same row-width sum as in the HUD stage, with the spacing fixed at 8.
                int rowWidth = 0;
                for (int column = 0; column < 2; column++) {
                    rowWidth = rowWidth + (buttonWidth - overlap) + sliderWidth;
                    if (column < 1) {
                        rowWidth += 8;
                    }
                }
                int x = (screenWidth - rowWidth) / 2 - (buttonWidth - ResourceHandles.acquire(131121, true).a_7(0)) / 2;
                Sprite firstButton;
                (firstButton = new Sprite(ResourceHandles.acquire(131121, true))).a(x, 0);
                firstButton.a(ResourceHandles.acquire(131286, true));
                x += firstButton.e() - overlap;
                Sprite firstText;
                (firstText = new Sprite()).a(new ImageWidget(ResourceHandles.acquire(131201, true)));
                firstText.a(sliderWidth);
                firstText.a(x, (((Widget) firstButton).d - ((Widget) ((Widget) firstText).a).d) / 2);
                (sliderIcon = new Cursor()).f(2);
                sliderIcon.g(3);
                sliderIcon.a(firstText.b_5 + firstText.e() / 2 + cursorOffset,
                        firstText.c + ((Widget) ((Widget) firstText).a).d / 2);
                x += sliderWidth + 8;
                Sprite secondButton;
                (secondButton = new Sprite(ResourceHandles.acquire(131121, true))).a(x, 0);
                secondButton.a(ResourceHandles.acquire(131268, true));
                (iconCursor = new Cursor()).g(3);
                iconCursor.a(secondButton.b_5 + secondButton.e() / 2, secondButton.c + ((Widget) secondButton).d / 2);
                x += secondButton.e() - overlap;
                ImageWidget track = new ImageWidget(ResourceHandles.acquire(131265, true));
                (slider2 = new Slider(track, new ImageWidget(ResourceHandles.acquire(131165, true)))).a(sliderWidth);
                slider2.b(((Widget) track).d);
                slider2.a(x, (((Widget) secondButton).d - ((Widget) ((Widget) slider2).a).d) / 2);
                (sliderCursorB = new Cursor())
                        .a(slider2.b_5 + slider2.e() / 2 + cursorOffset, slider2.c + ((Widget) slider2).d / 2);
                sliderCursorB.g(3);
                pause.a(firstText);
                pause.a(firstButton);
                pause.a(sliderIcon);
                pause.a(slider2);
                pause.a(sliderCursorB);
                pause.a(secondButton);
                pause.a(iconCursor);
            }
            // ready is set only here, after the last stage, so isMainMenuReady stays false until
            // the pause layout exists.
            pauseMenu = pause;
            dialogsBuilt = true;
            ready = true;
        }
    }

    /**
     * Equivalent to setVisible(show).
     */
    public static void toggleMenu(boolean show) {
        if (show) {
            setVisible(true);
            return;
        }
        setVisible(false);
    }

    /**
     * Slider positions are relative to min. For min 10, max 50 and value 30, the sliders get
     * position 20 of range 40, and the cursors get the raw 30. Requires the second build stage.
     */
    public static void layoutSliders(int value, int min, int max) {
        sliderCursorA.e(value);
        volumeSlider.f(value - min);
        volumeSlider.e(max - min);
        // The compact pause layout never creates slider2 or sliderCursorB, so they may be null
        // here.
        if (sliderCursorB != null) {
            sliderCursorB.e(value);
        }
        if (slider2 != null) {
            slider2.f(value - min);
            slider2.e(max - min);
        }
    }

    public static Sprite getCounterLabel() {
        return counterLabel;
    }

    /**
     * counterCursor comes from the HUD stage and must exist. iconCursor exists only once the pause
     * stage has run.
     */
    public static void setCounterValue(int value) {
        counterCursor.e(value);
        if (iconCursor != null) {
            iconCursor.e(value);
        }
    }

    /**
     * Passes the score to Rules, then refreshes the cursors with Rules.c().
     */
    public static void updateScore(int score) {
        Rules.a(score);
        updateTimer(Rules.c());
    }

    /**
     * Null-tolerant, so it can be called before the HUD or pause stage has built its cursor. Each
     * cursor gets a_2(value) on its a field, then e(value).
     */
    public static void updateTimer(int value) {
        if (counterIcon != null) {
            counterIcon.a.a_2(value);
            counterIcon.e(value);
        }

        if (sliderIcon != null) {
            if (sliderIcon != null) {
                sliderIcon.a.a_2(value);
                sliderIcon.e(value);
            }
        }
    }

    public static void layoutOptionOne() {
        if (optionOneLabel != null) {
            optionOneLabel.a();
        }
    }

    public static void layoutOptionTwo() {
        if (optionTwoLabel != null) {
            optionTwoLabel.a();
        }
    }

    public static void layoutOptionThree() {
        if (optionThreeLabel != null) {
            optionThreeLabel.a();
        }
    }

    /**
     * Both methods delegate to CardSelectScreen; no state in this class changes.
     */
    public static void hideHud() {
        CardSelectScreen.loadStep(false);
    }

    public static void showHud() {
        CardSelectScreen.release();
    }

    public static int getPageIndex() {
        return pageIndex;
    }

    public static int getPageCount() {
        return pageCount;
    }

    public static boolean isLoaded() {
        return loaded;
    }

    /**
     * A counting call returns 5: one step for each of the four assets plus the final measuring
     * step.
     */
    public static void loadAssets() {
        pageCount = loadPageAssets(true);
    }

    /**
     * Loads one pending asset per call; with countOnly set, returns the number of steps instead.
     */
    public static int loadPageAssets(boolean countOnly) {
        // A loading call increments pageIndex, acquires the first asset still null and returns 0.
        // Once all four exist, it measures loadingHeight and sets loaded, so five calls after
        // clearAssets complete the load.
        int steps = 0;
        if (!countOnly) {
            ++pageIndex;
        }
        if (countOnly) {
            ++steps;
        } else if (titleIcon == null) {
            // titleFrame is slice 0 of the title image. Its d field sizes the title in
            // loadingHeight and in paintLoading.
            titleFrame = (titleIcon = ResourceHandles.acquire(131330, true)).a(0);
            return 0;
        }
        if (countOnly) {
            ++steps;
        } else if (digitSprite == null) {
            digitSprite = ResourceHandles.acquire(131186, true);
            return 0;
        }
        if (countOnly) {
            ++steps;
        } else if (loadingImage == null) {
            loadingImage = ResourceHandles.acquire(131290, true);
            return 0;
        }
        if (countOnly) {
            ++steps;
        } else if (loadingText == null) {
            loadingText = Screen.b(219);
            return 0;
        }
        // In counting mode, every branch above added one step, so this returns 5.
        if (countOnly) {
            ++steps;
            return steps;
        }
        // Final step: everything needed by paintLoading is present, so the layout height can be
        // fixed.
        loadedValue = Rules.g();
        Font font;
        if (DCmDollars.a_3()) {
            font = DCmDollars.c_2();
        } else {
            font = DCmDollars.b_2();
        }

        loadingHeight = 0;
        // The title counts fully plus a gap of 16 in the normal layout, and at half size in
        // compact mode. The image below adds 24 or 8, so the two modes match the offsets
        // paintLoading adds.
        if (!Alerts.d_2()) {
            loadingHeight += titleFrame.d + 16;
        } else {
            loadingHeight += titleFrame.d / 2;
        }

        if (!Alerts.d_2()) {
            loadingHeight += loadingImage.i() + 24;
        } else {
            loadingHeight += loadingImage.i() + 8;
        }

        // Adds the font line, a gap of 8 and the digit height. paintLoading uses this total to
        // center the whole block vertically.
        loadingHeight += font.b() + 8 + digitSprite.i();
        loaded = true;
        return 0;
    }

    /**
     * Releases the handles acquired for the title icon and digit sprite, drops all loading fields
     * and resets pageIndex and loaded. The next loading call then starts again from the first
     * asset.
     */
    public static void clearAssets() {
        ResourceHandles.release(131330);
        ResourceHandles.release(131186);
        loadingText = null;
        titleIcon = null;
        titleFrame = null;
        digitSprite = null;
        loadingImage = null;
        pageIndex = 0;
        loadedValue = 0;
        loaded = false;
        System.gc();
    }

    /**
     * loadingImage is used without a null check, so this must run only after its loading step.
     * titleIcon is skipped when absent.
     */
    public static void setProgress(int value) {
        if (titleIcon != null) {
            titleIcon.b(value);
        }

        loadingImage.b(value);
    }

    /**
     * Draws nothing until loadPageAssets has set loaded. Otherwise it fills the screen and stacks
     * title, image, text and number centered on the middle column.
     */
    public static void paintLoading(Graphics graphics) {
        if (!loaded) {
            return;
        }
        int screenWidth = Screen.a_4();
        int screenHeight = Screen.d_2();
        graphics.setColor(10667237);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        Font font;
        if (DCmDollars.a_3()) {
            font = DCmDollars.c_2();
        } else {
            font = DCmDollars.b_2();
        }

        int centerX = screenWidth >> 1;
        // Top of a block of height loadingHeight, centered vertically. For a height of 320 and a
        // block of 200, y starts at 60.
        int y = (screenHeight - loadingHeight) / 2;
        // The title is drawn at its own vertical center: half its height is added before drawing
        // and half after. Compact mode uses quarters, matching the half height measured in
        // loadPageAssets.
        if (!Alerts.d_2()) {
            y += titleFrame.d / 2;
            titleIcon.a(graphics, centerX, y);
            y += titleFrame.d / 2;
        } else {
            y += titleFrame.d / 4;
            Canvas canvas;
            (canvas = Screen.a_18()).b(512, 512);
            titleIcon.a(graphics, centerX, y);
            canvas.b(1024, 1024);
            y += titleFrame.d / 4;
        }

        if (!Alerts.d_2()) {
            y += 16;
        } else {
            y += 8;
        }

        loadingImage.a(graphics, centerX - (loadingImage.h() >> 1), y);
        if (!Alerts.d_2()) {
            y += loadingImage.i() + 24;
        } else {
            y += loadingImage.i() + 8;
        }

        font.a(graphics, loadingText, centerX, y, 17);
        // After the text, y advances by 8 plus two-thirds of the font height. This differs from
        // the full font height counted in loadingHeight.
        y += 8 + (font.b() << 1) / 3;
        // Values below 10 draw as one centered digit frame, with no width measuring pass.
        if (loadedValue < 10) {
            digitSprite.c(loadedValue);
            digitSprite.a(graphics, centerX - (digitSprite.h() >> 1), y);
            return;
        }
        // First pass: sums the width of each decimal digit's frame, from the lowest digit upward,
        // to get the number's total width.
        int totalWidth = 0;
        int remaining = loadedValue;
        do {
            digitSprite.c(remaining % 10);
            totalWidth += digitSprite.a(0).c;
        } while ((remaining /= 10) != 0);

        // Digits are drawn right to left, starting from the right edge of the centered number
        int x = centerX + (totalWidth >> 1);
        // Second pass: places the digits leftward from the right edge. For 42 with 6-pixel digits,
        // the total is 12, x starts at centerX + 6, 2 is drawn at centerX and 4 at centerX - 6.
        remaining = loadedValue;
        do {
            digitSprite.c(remaining % 10);
            x -= digitSprite.a(0).c;
            digitSprite.a(x, y);
        } while ((remaining /= 10) != 0);
    }

    /**
     * The label is shifted left by half its width, so the container's origin is its horizontal
     * center.
     */
    public static Widget createHelpMenu() {
        Container container = new Container();
        Sprite label;
        (label = createSmallLabel()).a_5 = 4;
        label.a(-(label.e() / 2), 0);
        container.a(label);
        return container;
    }

    /**
     * Both labels are widened to the larger of the two widths. The right one then ends 2 pixels
     * left of the origin and the left one starts 2 pixels right of it, leaving a 4-pixel gap.
     */
    public static Widget createDetailMenu() {
        Container container = new Container();
        Sprite left = createSmallLabel();
        Sprite right = createFrame(131134, 131319);
        if (left.e() > right.e()) {
            right.a(left.e());
        } else {
            left.a(right.e());
        }

        left.a_5 = 4;
        right.a_5 = 5;
        right.a(-right.e() - 2, 0);
        left.a(2, 0);
        container.a(left);
        container.a(right);
        return container;
    }

    /**
     * Builds a panel of menu width whose entire content is the standard footer, starting at y = 8.
     */
    public static Panel buildFrame(int textId, int value) {
        int width = getMenuWidth();
        Panel panel;
        (panel = new Panel()).a(width);
        buildFooter(panel, textId, value, 8);
        return panel;
    }

    public static void setSoftKeyHint(int value) {
        frameCursor.e(value);
    }

    /**
     * Stacks, top to bottom from y: a wrapped centered text, a badge, a counter cursor over the
     * badge, then an OK/cancel button pair. The panel is resized to fit. Replaces the shared
     * frameCursor.
     */
    private static void buildFooter(Panel panel, int textId, int value, int y) {
        Badge badge;
        (badge = new Badge(ResourceHandles.acquire(131286, true))).d = false;
        String text = TextStore.getText(textId);
        TextWidget label = new TextWidget(text);
        Font font = DCmDollars.b_2();
        // Reassigns the font and calls a() only when the label does not already use it.
        if (label.a != font) {
            label.a = font;
            label.a();
        }
        (frameCursor = new Cursor(value, 1)).a(sharedSoftKey());
        // The text wraps to the panel width minus 16, leaving 8 on each side.
        label.b(panel.e() - 16, 50);
        int centerX = panel.e() >> 1;
        label.a(centerX - (label.e() >> 1), y);
        // The badge row starts 8 below the text. The cursor sits a quarter of the badge height
        // into that row.
        int rowY = y + (label.d + 8);
        badge.a(centerX, rowY);
        frameCursor.a(centerX, rowY + (((Widget) badge).d >> 2));
        int buttonY = rowY + (((Widget) badge).d + 8);
        Container buttons = panel;
        Sprite okButton = createHeaderLabel(TextStore.getText(10));
        Sprite cancelButton = createTextLabel(TextStore.getText(11), 131134);
        okButton.a(10, buttonY);
        // OK is placed 10 from the left edge and cancel ends 10 from the right edge, both on
        // buttonY.
        cancelButton.a(buttons.e() - cancelButton.e() - 10, buttonY);
        okButton.a_5 = 4;
        cancelButton.a_5 = 6;
        buttons.a(okButton);
        buttons.a(cancelButton);
        // Panel height ends 8 below the buttons. For buttonY 120 and button height 30, this gives
        // 158.
        panel.b(buttonY + ((Widget) okButton).d + 8);
        if (label.a_5 != 17) {
            label.a_5 = 17;
        }

        badge.a_5 = 17;
        frameCursor.g(17);
        panel.a(label);
        panel.a(badge);
        panel.a(frameCursor);
    }

    /**
     * Wraps the text at the top, adds the picture only during a transition, and then appends the
     * standard footer.
     */
    public static Panel createTextDialog(String text, int pictureId, int pictureFrame, int value) {
        Panel panel;
        (panel = new Panel()).a(getMenuWidth());
        // The returned value is the y just under the text, and the next section starts 8 below it.
        int y = panel.a(text, false);
        y += 8;
        if (GameStateController.isInTransition()) {
            y += panel.a_3(y, pictureId, pictureFrame);
            y += 8;
        }

        buildFooter(panel, 199, value, y);
        return panel;
    }

    public static void setDialogMode(int mode) {
        dialogMode = mode;
    }

    public static Panel getActiveDialog() {
        return dialogMode == 0 ? dialogA : dialogB;
    }

    /**
     * Builds both dialogs with identical layouts that differ only in footer text. Because
     * buildFooter runs for dialogB last, frameCursor ends up as dialogB's cursor.
     */
    public static void initLabels() {
        (dialogA = new Panel()).a(getMenuWidth());
        int textHeight = dialogA.a("", false);
        ImageWidget background;
        (background = new ImageWidget(ResourceHandles.acquire(131164, true))).a(dialogA.e() - 2);
        background.a(1, textHeight);
        // The footer starts 40 below half of the panel's d at this point.
        buildFooter(dialogA, 197, 1, (((Widget) dialogA).d >> 1) + 40);
        dialogA.a((Widget) background);

        (dialogB = new Panel()).a(getMenuWidth());
        textHeight = dialogB.a("", false);
        (background = new ImageWidget(ResourceHandles.acquire(131164, true))).a(dialogB.e() - 2);
        background.a(1, textHeight);
        buildFooter(dialogB, 198, 1, (((Widget) dialogB).d >> 1) + 40);
        dialogB.a((Widget) background);
    }

    /**
     * Creates the indicator on the first call and returns the same instance afterwards.
     */
    public static Indicator sharedSoftKey() {
        if (sharedSoftKey == null) {
            sharedSoftKey = new Indicator(131313, true);
        }

        return sharedSoftKey;
    }

    /**
     * Takes the largest width and height over twelve images, so every row's icon column can hold
     * any of them. It then sets the row pitch from one image's height.
     */
    private static void initLayoutMetrics() {
        maxIconWidth = ResourceHandles.acquire(131148, true).h();
        maxIconHeight = ResourceHandles.acquire(131148, true).i();
        int width = ResourceHandles.acquire(131108, true).h();
        int height = ResourceHandles.acquire(131108, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131212, true).h();
        height = ResourceHandles.acquire(131212, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131135, true).h();
        height = ResourceHandles.acquire(131135, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131310, true).h();
        height = ResourceHandles.acquire(131310, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131189, true).h();
        height = ResourceHandles.acquire(131189, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131284, true).h();
        height = ResourceHandles.acquire(131284, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131269, true).h();
        height = ResourceHandles.acquire(131269, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131196, true).h();
        height = ResourceHandles.acquire(131196, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131322, true).h();
        height = ResourceHandles.acquire(131322, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131143, true).h();
        height = ResourceHandles.acquire(131143, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131335, true).h();
        height = ResourceHandles.acquire(131335, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        width = ResourceHandles.acquire(131222, true).h();
        height = ResourceHandles.acquire(131222, true).i();
        if (width > maxIconWidth) {
            maxIconWidth = width;
        }

        if (height > maxIconHeight) {
            maxIconHeight = height;
        }

        // lineOffset is half of lineHeight. For example, 30 gives 15.
        lineOffset = (lineHeight = ResourceHandles.acquire(131178, true).i()) >> 1;
    }

    /**
     * Adds one icon/label/value row; with measureOnly set, only returns the row's bottom.
     */
    private static int addStatRow(Container panel, int top, int row, String label, int value, int valueType,
                                  String valueText, int iconId, int rowBgId, Font font, boolean measureOnly) {
        // Because width equals panel.e(), the x below works out to 18, so content spans from 18 to
        // width - 18.
        int width = panel.e();
        Image icon = ResourceHandles.acquire(iconId, true);
        int x = 18 + (panel.e() - width >> 1);
        // Row y is top + row * lineHeight, and the method returns that row's bottom. For top 100,
        // lineHeight 30 and row 4, y is 220 and the result is 250.
        int y = row * lineHeight + top;
        // In measuring mode nothing is added, which lets callers size the panel before filling it.
        if (!measureOnly) {
            if (arrowIcon == null) {
                arrowIcon = new Indicator(131198, true);
            }

            // A rowBgId of -1 means the row gets no background strip. Otherwise the strip spans
            // the panel width minus 4 on each side.
            if (rowBgId != -1) {
                Decor background;
                (background = new Decor(ResourceHandles.acquire(rowBgId, true))).a(4, y);
                background.a(panel.e() - 8);
                background.b(lineHeight);
                panel.a((Widget) background);
            }

            Badge badge;
            (badge = new Badge(icon)).a_5 = 17;
            // The icon is centered vertically on the row's middle line, y + lineOffset. The label
            // starts right after the icon.
            badge.a(x, y + lineOffset - (((Widget) badge).d >> 1));
            StringWidget text;
            (text = new StringWidget(label)).a(font);
            text.e(20);
            text.a(x + badge.e(), y + lineOffset - (font.b() >> 1));
            // Value precedence: a valueText is shown as a string; otherwise a counter is shown
            // when valueType is not -1; otherwise the row has no value.
            if (valueText == null) {
                if (valueType != -1) {
                    Cursor counter;
                    (counter = new Cursor(value, valueType)).a(arrowIcon);
                    counter.g(24);
                    // Both value kinds are placed at width - x, aligning them with the row's right
                    // margin.
                    counter.a(width - x, y + lineOffset - (arrowIcon.a_3() >> 1));
                    panel.a(counter);
                }
            } else {
                StringWidget valueWidget;
                (valueWidget = new StringWidget(valueText)).a(font);
                valueWidget.e(24);
                valueWidget.a(width - x, y + lineOffset - (font.b() >> 1));
                panel.a(valueWidget);
            }

            panel.a(badge);
            panel.a(text);
        }

        return y + lineHeight;
    }

    /**
     * Builds five stat rows in two passes. The first pass measures the title, picture and rows to
     * size the panel. The second redraws the title and adds the picture, the rows and a close
     * label at the measured positions.
     */
    public static Widget createStatsMenu(String title, int pictureId, int pictureFrame, int firstStat, int secondStat,
                                         int thirdStat, int fourthStat, int counterKey) {
        if (layoutPending) {
            layoutPending = false;
            initLayoutMetrics();
        }
        Panel panel = new Panel();
        Sprite closeLabel;
        (closeLabel = createHeaderLabel(TextStore.getText(280))).a(DCmDollars.b_2());
        // The close label's width is its inner widget's a_6 plus 20.
        closeLabel.a(closeLabel.a.a_6 + 20);
        closeLabel.a_5 = 25;
        // The title is laid out once with true to obtain its height, and again with false after
        // panel.b has sized the panel.
        int titleHeight = panel.a(title, true);
        int pictureTop = titleHeight + 16;
        // pictureHeight recovers the height returned by a_4, so the second pass can advance past
        // the picture by the same amount.
        int rowsTop = pictureTop + panel.a_4(pictureId, pictureFrame);
        int pictureHeight = rowsTop - titleHeight - 16;
        rowsTop += 8;
        // Measuring only row 4 yields the bottom of all five rows, since row y grows by lineHeight
        // per index.
        int height = addStatRow(panel, rowsTop, 4, TextStore.getText(274), 0, 0, Counter.a_5(counterKey),
                Counter.a_6(counterKey), 131279, DCmDollars.c_2(), true);
        height += 8;
        height += ((Widget) closeLabel).d;
        height += 8;
        panel.b(getMenuWidth(), height);
        panel.a(title, false);
        int y = titleHeight;
        y += 16;
        panel.a_3(y, pictureId, pictureFrame);
        y += pictureHeight + 8;
        addStatRow(panel, y, 0, TextStore.getText(264), firstStat, 1, null, 131148, 131178, DCmDollars.c_2(), false);
        addStatRow(panel, y, 1, TextStore.getText(272), secondStat, 6, null, 131108, 131257, DCmDollars.c_2(), false);
        addStatRow(panel, y, 2, TextStore.getText(273), thirdStat, 0, null, 131212, 131279, DCmDollars.c_2(), false);
        // fourthStat is divided by 100 before display, so 2550 shows as 25.
        addStatRow(panel, y, 3, TextStore.getText(267), fourthStat / 100, 7, null, 131135, 131257,
                DCmDollars.c_2(), false);
        int bottom = addStatRow(panel, y, 4, TextStore.getText(274), 0, 0, Counter.a_5(counterKey),
                Counter.a_6(counterKey), 131279, DCmDollars.c_2(), false);
        bottom += 8;
        // Centers the close label horizontally, 8 below the last row.
        closeLabel.a(panel.e() - closeLabel.e() >> 1, bottom);
        panel.a(closeLabel);
        return panel;
    }

    /**
     * Same two-pass scheme as createStatsMenu, with two rows and no close label. The measure uses
     * row 1, the last row.
     */
    public static Widget createPlayerMenu(String title, int pictureId, int pictureFrame, int firstStat,
                                          int secondStat) {
        if (layoutPending) {
            layoutPending = false;
            initLayoutMetrics();
        }
        Panel panel;
        int titleHeight = (panel = new Panel()).a(title, true);
        int pictureTop = titleHeight + 16;
        int rowsTop = pictureTop + panel.a_4(pictureId, pictureFrame);
        int pictureHeight = rowsTop - titleHeight - 16;
        rowsTop += 8;
        int height = addStatRow(panel, rowsTop, 1, TextStore.getText(269), secondStat, 0, null, 131212, 131257,
                DCmDollars.c_2(), true);
        height += 8;
        panel.b(getMenuWidth(), height);
        panel.a(title, false);
        int y = titleHeight;
        y += 16;
        panel.a_3(y, pictureId, pictureFrame);
        y += pictureHeight;
        y += 8;
        addStatRow(panel, y, 0, TextStore.getText(264), firstStat, 1, null, 131148, 131178, DCmDollars.c_2(), false);
        addStatRow(panel, y, 1, TextStore.getText(269), secondStat, 0, null, 131212, 131257, DCmDollars.c_2(), false);
        return panel;
    }

    /**
     * One-row variant. The row starts directly under the title, with no picture.
     */
    public static Widget createScoreMenu(String title, int score) {
        if (layoutPending) {
            layoutPending = false;
            initLayoutMetrics();
        }
        Panel panel;
        int top = (panel = new Panel()).a(title, true);
        int height = addStatRow(panel, top, 0, TextStore.getText(277), score, 7, null, 131135, 131178,
                DCmDollars.c_2(), true);
        height += 8;
        panel.b(getMenuWidth(), height);
        panel.a(title, false);
        addStatRow(panel, top, 0, TextStore.getText(277), score, 7, null, 131135, 131178, DCmDollars.c_2(), false);
        return panel;
    }

    /**
     * Substitutes the level into the first %U of the text. The row has no value (valueType -1) and
     * no background (rowBgId -1).
     */
    public static Widget createLevelMenu(String title, int level) {
        if (layoutPending) {
            layoutPending = false;
            initLayoutMetrics();
        }
        Panel panel = new Panel();
        String text = replaceUPlaceholderInt(TextStore.getText(276), level);
        int top = panel.a(title, true);
        int height = addStatRow(panel, top, 0, text, 0, -1, null, 131135, -1, DCmDollars.b_2(), true);
        height += 8;
        panel.b(getMenuWidth(), height);
        panel.a(title, false);
        addStatRow(panel, top, 0, text, 0, -1, null, 131135, -1, DCmDollars.b_2(), false);
        return panel;
    }

    public static Image getHintBg() {
        return hintBg;
    }

    public static Image getHintCursor() {
        return hintCursorSprite;
    }

    /**
     * hintBg is set by initArrays, which must run first.
     */
    public static int getFooterHeight() {
        return hintBg.i();
    }

    /**
     * Must run before setupMenuFor, setupNoticeMenu, computeMenuHeight or paintMenu, which use
     * these arrays and images. It also stores panelBg as the default slice set drawn by paintMenu.
     */
    public static void initArrays() {
        initLayoutMetrics();
        itemIcons = new Image[6];
        valueIcons = new Image[6];
        itemLabels = new String[6];
        itemValues = new String[6];
        itemLayouts = new TextLayout[6];
        headerBg = ResourceHandles.acquire(131230, true);
        iconSprite = ResourceHandles.acquire(131164, true);
        hintBg = ResourceHandles.acquire(131329, true);
        hintCursorSprite = ResourceHandles.acquire(131260, true);
        storeSliceData(panelBg = ResourceHandles.acquire(131223, true), true, false, 0);
    }

    /**
     * Calls a_8 on every held image before dropping it, and leaves all six slots of each array
     * empty.
     */
    public static void clearItems() {
        itemLabels = null;
        itemLabels = new String[6];

        for (int index = 0; index < 6; ++index) {
            if (itemIcons[index] != null) {
                itemIcons[index].a_8();
                itemIcons[index] = null;
            }

            if (valueIcons[index] != null) {
                valueIcons[index].a_8();
                valueIcons[index] = null;
            }

            itemLabels[index] = null;
            itemValues[index] = null;
            itemLayouts[index] = null;
        }

        footerLayout = null;
        if (footerIcon != null) {
            footerIcon.a_8();
            footerIcon = null;
        }
    }

    /**
     * Sums the info menu's height from the same sections that paintMenu draws, in the same order.
     * It also sets the hasIcon, hasHeaderIcon and hasOptions flags that paintMenu branches on.
     */
    private static void computeMenuHeight(int kind) {
        menuKind = kind;
        menuWidth = getMenuWidth();
        menuHeight = 0;
        if (headerText != null) {
            Font font = DCmDollars.b_2();
            Image header = ResourceHandles.acquire(131230, true);
            // The header row takes the taller of the font and the header image, plus 8. Without a
            // header, only the 8 is added.
            if (font.b() > header.i()) {
                menuHeight += font.b();
            } else {
                menuHeight += header.i();
            }
            menuHeight += 8;
        } else {
            menuHeight += 8;
        }

        if (menuKind == 7) {
            hasIcon = true;
            menuHeight += iconSprite.i();
        } else {
            hasIcon = false;
        }

        // The hint bar is reserved only for kinds 1, 2 and 5, and only during a transition.
        if (GameStateController.isInTransition() && (menuKind == 1 || menuKind == 2 || menuKind == 5)) {
            hasHeaderIcon = true;
            menuHeight += hintBg.i();
            menuHeight += 8;
        } else {
            hasHeaderIcon = false;
        }

        // Kinds 4 to 8 make a text-lines menu; any other kind (such as 9 from setupMenuFor) uses
        // icon/value rows.
        if (menuKind != 4 && menuKind != 5 && menuKind != 6 && menuKind != 8 && menuKind != 7) {
            hasOptions = false;
        } else {
            hasOptions = true;
            singleLine = true;

            // Counts labels up to the first null, one font line each. For example, three wrapped
            // lines of a 14-pixel font add 42.
            for (int index = 0; index < itemLabels.length && itemLabels[index] != null; ++index) {
                menuHeight += DCmDollars.b_2().b();
            }

            if (footerLayout != null) {
                menuHeight += 8;
                menuHeight += footerIcon.i();
            }
        }

        // Any stored labels are dropped here. Row menus must therefore fill their rows with
        // addItem after this call, as setupMenuFor does.
        if (itemCount > 0) {
            itemLabels = new String[6];
            menuHeight += itemCount * lineHeight;
        }

        // Final bottom padding of 16. For example, a header of 20 + 8, then 8 + 3 rows of 30 + 16,
        // totals 142.
        menuHeight += 16;
    }

    /**
     * Draws the menu centered on screen, using the size and flags from the last computeMenuHeight
     * call: the background, then the header, icon strip, hint bar, and either text lines or rows.
     */
    public static void paintMenu(Canvas canvas) {
        Graphics graphics = canvas.a_3();
        int screenWidth = Screen.a_4();
        int screenHeight = Screen.d_2();
        int panelX = (screenWidth - menuWidth) / 2;
        int y = (screenHeight - menuHeight) / 2;
        drawSlicedImage(canvas, panelBg, true, 0, panelX, y, menuWidth, menuHeight);
        if (headerText != null) {
            Font font;
            // Whichever of the font and the header image is taller sets the row. The other is
            // centered within it by half the difference.
            if ((font = DCmDollars.a_4()).b() > headerBg.i()) {
                int offset = (font.b() - headerBg.i()) / 2;
                drawNineSlice(headerBg, panelX, y + offset, menuWidth);
                font.a(canvas.a_3(), headerText, panelX + menuWidth / 2, y - 1, 17);
                y += font.b();
            } else {
                int offset = (headerBg.i() - font.b()) / 2;
                drawNineSlice(headerBg, panelX, y, menuWidth);
                font.a(canvas.a_3(), headerText, panelX + menuWidth / 2, y + offset, 17);
                y += headerBg.i();
            }
        }

        if (hasIcon) {
            int left = (screenWidth - menuWidth) / 2;
            if (headerText == null) {
                y += 8;
            }

            drawNineSlice(iconSprite, left, y, menuWidth);
            y += iconSprite.i();
        }

        y += 8;
        if (hasHeaderIcon) {
            int top = y;
            int barWidth = menuWidth - 16;
            int left = (screenWidth - menuWidth) / 2 + 8;
            drawNineSlice(hintBg, left, y, barWidth);
            // Fills the hint bar between 1-pixel insets. The last two arguments are value 0 and
            // max 0.
            drawTiledBox(hintCursorSprite, left + 1, y, barWidth - 2, 0, 0);
            Indicator.a(graphics, 0, -1, left + barWidth / 2, top + hintBg.i() / 2, 17, DCmDollars.b_2());
            y = top + hintBg.i();
            y += 8;
        }

        if (hasOptions) {
            Font font = DCmDollars.b_2();
            int centerX = (screenWidth - menuWidth) / 2 + menuWidth / 2;
            for (int index = 0; index < itemLabels.length && itemLabels[index] != null; index++) {
                font.a(graphics, itemLabels[index], centerX, y, 17);
                y += font.b();
            }

            if (footerLayout != null) {
                int iconY = y + (8 + footerIcon.i() / 2);
                // singleLine is set to true by computeMenuHeight whenever hasOptions is set, so
                // icon and layout are drawn centered on the same point.
                if (singleLine) {
                    footerIcon.a(centerX, iconY);
                    footerLayout.a(centerX, iconY);
                    return;
                }
                int rowWidth = footerIcon.h() + footerLayout.c + 8;
                int iconX = (screenWidth - menuWidth) / 2 + menuWidth / 2 - rowWidth / 2 + footerIcon.h() / 2;
                footerIcon.a(iconX, iconY);
                int layoutX = (screenWidth - menuWidth) / 2 + menuWidth / 2 - rowWidth / 2 + footerIcon.h() + 8;
                footerLayout.a(layoutX, iconY);
            }
        } else {
            Font font;
            // If the font is taller than a row, drawing starts higher by the difference, so the
            // text fits the rows.
            if ((font = DCmDollars.c_2()).b() > lineHeight) {
                y -= font.b() - lineHeight;
            }

            int rowY = y;
            for (int row = 0; row < itemCount; row++) {
                int itemX = (screenWidth - menuWidth) / 2;
                int textOffset;
                // textOffset is half the difference between font height and row height. It centers
                // the smaller of the two within the larger.
                if (font.b() > lineHeight) {
                    textOffset = (font.b() - lineHeight) / 2;
                } else {
                    textOffset = (lineHeight - font.b()) / 2;
                }

                itemX += 4;
                int iconY = rowY;
                if (font.b() > lineHeight) {
                    iconY += textOffset;
                }

                if (itemIcons[row] != null) {
                    // The row background strip spans the menu width minus 4 on each side.
                    drawNineSlice(itemIcons[row], itemX, iconY, menuWidth - 8);
                }

                int valueTop = iconY;
                // Kind 4 centers the label and puts the icon maxIconWidth plus 8 to the left of
                // it. Other kinds put the icon 8 from the left and start labels at a common column
                // after maxIconWidth.
                if (menuKind == 4) {
                    itemX = (screenWidth - menuWidth) / 2 + menuWidth / 2 - font.a(itemLabels[row]) / 2 - 8
                            - maxIconWidth;
                } else {
                    itemX += 4;
                }

                if (valueIcons[row] != null) {
                    valueIcons[row].a(itemX, iconY + (lineHeight - valueIcons[row].i()) / 2);
                }

                int textX;
                if (menuKind == 4) {
                    textX = (screenWidth - menuWidth) / 2 + menuWidth / 2;
                } else {
                    textX = itemX + (maxIconWidth + 8);
                }

                int textY = rowY;
                int anchor;
                if (menuKind == 4) {
                    anchor = 17;
                } else {
                    anchor = 20;
                }

                if (font.b() > lineHeight) {
                    font.a(graphics, itemLabels[row], textX, textY, anchor);
                } else {
                    font.a(graphics, itemLabels[row], textX, textY + textOffset, anchor);
                }

                // Values are placed at the panel's right edge minus 8.
                int valueX = (screenWidth - menuWidth) / 2 + menuWidth - 8;
                // The value column takes, in order: the time for row 0 or 1 when enabled, then the
                // row's layout, then its plain text.
                if (showTimeA && row == 0) {
                    Indicator.a(graphics, timeAmount, timeAmountUnit, valueX, valueTop + lineOffset, 24, font);
                } else if (showTimeB && row == 1) {
                    Indicator.a(graphics, timeAmount2, timeAmountUnit2, valueX, valueTop + lineOffset, 24, font);
                } else if (itemLayouts[row] != null) {
                    itemLayouts[row].a(valueX, valueTop + (lineHeight - itemLayouts[row].a.a_3()) / 2);
                } else if (itemValues[row] != null) {
                    font.a(graphics, itemValues[row], valueX, valueTop + (lineHeight - font.b()) / 2, 24);
                }

                rowY += lineHeight;
            }
        }
    }

    /**
     * Text-lines menu of kind 8: header, wrapped message lines, and a footer of badge image plus a
     * counter layout for value. No rows are used.
     */
    public static void setupNoticeMenu(int value) {
        itemCount = 0;
        headerText = TextStore.getText(226);
        String message = TextStore.getText(227);
        itemLabels = null;
        // Wraps to the menu width minus 16.
        itemLabels = TextWrapper.a(message, DCmDollars.b_2(), getMenuWidth() - 16);
        footerIcon = new Image();
        ResourceHandles.acquire(131286, true).a(footerIcon);
        (footerLayout = new TextLayout(value, 1)).a(sharedSoftKey());
        footerLayout.b(3);
        computeMenuHeight(8);
    }

    /**
     * Sets the header and row count from the object's type (1 gives 2 rows, 2 gives 5, 3 and 4
     * give 3), sizes the menu as kind 9, then fills the rows. Any other type leaves no rows.
     */
    public static void setupMenuFor(MapObject object) {
        headerText = TextStore.getText(object.z());
        itemCount = 0;
        showTimeA = false;
        showTimeB = false;
        switch (object.b_3()) {
            case 1:
                itemCount = 2;
                break;
            case 2:
                itemCount = 5;
                break;
            case 3:
                itemCount = 3;
                break;
            case 4:
                itemCount = 3;
                break;
            default:
                break;
        }
        // Must come before addItem, because computeMenuHeight resets itemLabels when itemCount is
        // positive.
        computeMenuHeight(9);
        switch (object.b_3()) {
            case 1: {
                showTimeA = true;
                setTimeAmount(object.j());
                addItem(0, TextStore.getText(282), null, 0, -1, null, 131240, 131205);
                // Three-part layout: g_2(), the Indicator.a constant, then f_2().
                int[] parts = {object.g_2(), Indicator.a, object.f_2()};
                addItem(1, TextStore.getText(265), new TextLayout(parts), 0, -1, null, 131181, 131257);
                return;
            }
            case 2: {
                showTimeA = true;
                setTimeAmount(object.j());
                showTimeB = true;
                // Same conversion as setTimeAmount, but into the second time fields used for row
                // 1.
                int totalMinutes = object.v() / 60000;
                int minutes = totalMinutes % 60;
                int totalHours = totalMinutes / 60;
                int hours = totalHours % 24;
                int days;
                if ((days = totalHours / 24) > 0) {
                    timeAmount2 = days;
                    timeAmountUnit2 = 0;
                } else if (hours > 0) {
                    timeAmount2 = hours;
                    timeAmountUnit2 = 1;
                } else {
                    timeAmount2 = minutes;
                    timeAmountUnit2 = 2;
                }

                addItem(0, TextStore.getText(282), null, 0, -1, null, 131240, 131205);
                addItem(1, TextStore.getText(279), null, 0, -1, null, 131240, 131205);
                addItem(2, TextStore.getText(264), null, object.u(), 1, null, 131148, 131178);
                addItem(3, TextStore.getText(270), null, object.e_3(), 0, null, 131303, 131279);
                int[] parts = {object.g_2(), Indicator.a, object.f_2()};
                addItem(4, TextStore.getText(265), new TextLayout(parts), 0, -1, null, 131181, 131257);
                return;
            }
            case 3: {
                // t() is divided by 100 and followed by the Indicator.b constant.
                int[] share = {object.t() / 100, Indicator.b};
                addItem(0, TextStore.getText(267), new TextLayout(share), 0, -1, null, 131135, 131257);
                addItem(1, TextStore.getText(270), null, object.e_3(), 0, null, 131303, 131279);
                int[] parts = {object.g_2(), Indicator.a, object.f_2()};
                addItem(2, TextStore.getText(265), new TextLayout(parts), 0, -1, null, 131181, 131257);
                return;
            }
            case 4: {
                showTimeA = true;
                setTimeAmount(object.j());
                addItem(0, TextStore.getText(282), null, 0, -1, null, 131240, 131205);
                int[] share = {object.t() / 100, Indicator.b};
                addItem(1, TextStore.getText(267), new TextLayout(share), 0, -1, null, 131135, 131257);
                int[] parts = {object.g_2(), Indicator.a, object.f_2()};
                addItem(2, TextStore.getText(265), new TextLayout(parts), 0, -1, null, 131181, 131279);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Stores one row. rowBgId goes to itemIcons as the strip drawn behind the row, and iconId goes
     * to valueIcons as the icon. Either is skipped when -1.
     */
    private static void addItem(int index, String label, TextLayout layout, int value, int valueType,
                                String valueText, int iconId, int rowBgId) {
        if (iconId != -1) {
            valueIcons[index] = new Image();
            ResourceHandles.acquire(iconId, true).a(valueIcons[index]);
        }

        itemLabels[index] = label;
        if (arrowIcon == null) {
            arrowIcon = new Indicator(131198, true);
        }

        if (rowBgId != -1) {
            itemIcons[index] = new Image();
            ResourceHandles.acquire(rowBgId, true).a(itemIcons[index]);
        }

        // A supplied layout wins and is used as is. Otherwise a counter layout is built only when
        // valueType is not -1.
        if (layout != null) {
            itemLayouts[index] = layout;
            itemLayouts[index].b(24);
            return;
        }
        if (valueType != -1) {
            itemLayouts[index] = new TextLayout(value, valueType);
            itemLayouts[index].a(arrowIcon);
            itemLayouts[index].b(24);
        }
    }

    /**
     * Picks the largest whole unit. 90,000,000 ms gives 1500 minutes, 25 hours and 1 day, so the
     * result is 1 with unit 0. 5,400,000 ms gives 90 minutes and 1 hour, so the result is 1 with
     * unit 1.
     */
    private static void setTimeAmount(int millis) {
        int totalMinutes = millis / 60000;
        int minutes = totalMinutes % 60;
        int totalHours = totalMinutes / 60;
        int hours = totalHours % 24;
        int days;
        if ((days = totalHours / 24) > 0) {
            timeAmount = days;
            timeAmountUnit = 0;
        } else if (hours > 0) {
            timeAmount = hours;
            timeAmountUnit = 1;
        } else {
            timeAmount = minutes;
            timeAmountUnit = 2;
        }
    }

    public static void applyPlayerState(PlayerState state) {
        // Acts only while Progress.a() is false. After Progress.a(false), if Progress.a() now
        // returns true, it passes state.a_6().
        if (!Progress.a()) {
            Progress.a(false);
            if (Progress.a()) {
                Progress.a(state.a_6());
            }
        }
    }

    public static void layoutOptionLoad() {
        Progress.b_2();
    }

    public static void ensureSettings() {
        if (!Counter.a()) {
            Counter.a(false);
        }
    }

    public static void resetSettings() {
        Counter.b_2();
    }

    public static void applySettings(MapObject object) {
        if (object != null) {
            Counter.a(object);
        }
    }

    private static Sprite createHeaderLabel(String text) {
        Sprite label;
        (label = createTextLabel(text, 131293)).a(DCmDollars.b_2());
        return label;
    }

    /**
     * For event type 3, the listed screens set exitRequested, screen 1 during a transition is
     * ignored, screens 7 and 5 set pauseRequested, and screen 11 sets restartRequested only when
     * Board2.a_10 is 2.
     */
    public static void handleEvent(int screenId, int eventType, int keyCode) {
        if (eventType == 3) {
            if (screenId == 20 || screenId == 45 || screenId == 2 || screenId == 0 || screenId == 41
                    || screenId == 49 || screenId == 42 || screenId == 43) {
                exitRequested = true;
                return;
            }
            if (screenId == 1 && GameStateController.isInTransition()) {
                return;
            }
            if (screenId == 7 || screenId == 5) {
                pauseRequested = true;
                return;
            }
            if (screenId == 11 && Board2.a_10 == 2) {
                restartRequested = true;
            }
        } else {
            // For other events, only type 0 with key code 53 acts. It tests the current screen
            // from Screen.f_2() rather than screenId.
            int currentScreen;
            if (eventType == 0 && keyCode == 53 && ((currentScreen = Screen.f_2()) == 20 || currentScreen == 45
                    || currentScreen == 2 || currentScreen == 0 || currentScreen == 41 || currentScreen == 49
                    || currentScreen == 42 || currentScreen == 43)) {
                exitRequested = true;
            }
        }
    }

    private static Sprite createSmallLabel() {
        return createFrame(131142, 131141);
    }

    /**
     * The bar is as wide as the icon plus 16.
     */
    private static Sprite createFrame(int frameId, int iconId) {
        Image icon = ResourceHandles.acquire(iconId, true);
        Bar bar;
        (bar = new Bar(ResourceHandles.acquire(frameId, true), icon)).a(icon.h() + 16);
        return bar;
    }

    /**
     * Sets the label's text on its inner widget and its width to 70.
     */
    private static Sprite createTextLabel(String text, int imageId) {
        Sprite label;
        (label = new Sprite()).a(new ImageWidget(ResourceHandles.acquire(imageId, true)));
        label.a.a(text);
        label.a(70);
        return label;
    }

    public static Image getBitmap(int id) {
        return ResourceHandles.acquire(id, true);
    }

    /**
     * Re-initializes the title, hint and both dialogs, then refreshes the timer cursors.
     * counterIcon must already exist from the HUD stage.
     */
    public static void resetAll() {
        Indicator.a();
        resetPlayerState();
        resetCursors();
        BadgeUnused.i();
        dialogA = null;
        initLabels();
        updateTimer(counterIcon.a_5);
    }

    public static String getString(int id) {
        return TextStore.getText(id);
    }

    public static boolean isRestartEnabled() {
        return titleDirty;
    }

    public static int getWidthValue() {
        return titleWidth;
    }

    public static int getHeightValue() {
        return titleHeight;
    }

    /**
     * Box width is the wider of the two texts plus twice slice 4's c of the title sprite. For
     * texts of 100 and 80 and c of 12, titleWidth is 124.
     */
    public static void resetPlayerState() {
        titleSprite = ResourceHandles.acquire(131188, true);
        titleKey = TextStore.getText(223);
        subtitleKey = TextStore.getText(225);
        Font titleFont = DCmDollars.a_4();
        int titleTextWidth = titleFont.a(titleKey);
        int width = DCmDollars.c_2().a(subtitleKey);
        if (titleTextWidth > width) {
            width = titleTextWidth;
        }

        titleWidth = width + 2 * titleSprite.a(4).c;
        titleHeight = titleSprite.i();
        titleDirty = false;
    }

    /**
     * The box is drawn 15 wider than titleWidth. Each text is centered at x + titleWidth / 2 and
     * vertically on slice 2 or slice 3.
     */
    public static void drawTitle(Graphics graphics, int x, int y) {
        drawNineSlice(titleSprite, x, y, titleWidth + 15);
        ImageSlice titleBox = titleSprite.a(2);
        ImageSlice subtitleBox = titleSprite.a(3);
        Font font = DCmDollars.a_4();
        int centerX = x + titleWidth / 2;
        font.a(graphics, titleKey, centerX, y + titleBox.b + (titleBox.d >> 1) - (font.b() >> 1), 17);
        Font subtitleFont;
        (subtitleFont = DCmDollars.c_2()).a(graphics, subtitleKey, centerX,
                y + subtitleBox.b + (subtitleBox.d >> 1) - (subtitleFont.b() >> 1), 17);
    }

    public static void resetCursors() {
        if (cachedTitle == null) {
            cachedTitle = ResourceHandles.acquire(131188, true);
        }

        hintText = TextStore.getText(224);
        hintWidth = DCmDollars.a_4().a(hintText);
    }

    /**
     * The box is centered on x and fits the wider of the hint text and the indicator's value. The
     * value width is measured between Indicator.a(true) and Indicator.a(false).
     */
    public static void drawHint(Graphics graphics, int x, int y, Indicator indicator, int value) {
        Indicator.a(true);
        int valueWidth = indicator.c(value, 0, 0, 3);
        Indicator.a(false);
        int width;
        if (hintWidth > valueWidth) {
            width = hintWidth;
        } else {
            width = valueWidth;
        }
        // Adds one copy of slice 4's c, whereas drawTitle adds two.
        int boxWidth = width + cachedTitle.a(4).c;
        drawNineSlice(cachedTitle, x - (boxWidth >> 1), y, boxWidth);
        ImageSlice textBox = cachedTitle.a(2);
        ImageSlice valueBox = cachedTitle.a(3);
        Font font;
        (font = DCmDollars.a_4()).a(graphics, hintText, x, y + textBox.b + (textBox.d >> 1) - (font.b() >> 1), 17);
        indicator.a(x, y + valueBox.b + (valueBox.d >> 1));
    }

    /**
     * Each of the four images is created once from the same resource and then reset by a(0, 1,
     * false). All pulse timers are zeroed on every call.
     */
    private static void initCursors() {
        if (trackLeft == null) {
            trackLeft = new Image();
            ResourceHandles.acquire(131142, true).a(trackLeft);
        }

        if (trackRight == null) {
            trackRight = new Image();
            ResourceHandles.acquire(131142, true).a(trackRight);
        }

        if (arrowLeft == null) {
            arrowLeft = new Image();
            ResourceHandles.acquire(131142, true).a(arrowLeft);
        }

        if (arrowRight == null) {
            arrowRight = new Image();
            ResourceHandles.acquire(131142, true).a(arrowRight);
        }

        trackLeft.a(0, 1, false);
        trackRight.a(0, 1, false);
        arrowLeft.a(0, 1, false);
        arrowRight.a(0, 1, false);
        leftPulse = 0;
        rightPulse = 0;
        leftPulseTimer = 0;
        rightPulseTimer = 0;
        ImageSlice box;
        // arrowHeight is slice 0's d when that slice exists, and otherwise falls back to the
        // image's i().
        if ((box = trackLeft.a(0)) != null) {
            arrowHeight = box.d;
        } else {
            arrowHeight = trackLeft.i();
        }

        pulseStep = trackLeft.a_3().b(1);
    }

    /**
     * Enables the arrow pair with the given count and limit. With nearCenter, the arrows sit 12
     * pixels plus half a badge beyond each side of a width centered on x. Otherwise each sits in
     * the middle of its side margin: for a screen of 240 and width 160, the margin is 40 and the
     * arrows go at 20 and 220.
     */
    public static void setupSliders(int x, int y, int width, int value, int max, boolean nearCenter) {
        initCursors();
        leftOn = true;
        stepOn = false;
        leftValue = value;
        leftMax = max;
        if (leftBadge == null) {
            leftBadge = ResourceHandles.acquire(131197, true);
        }

        if (rightBadge == null) {
            rightBadge = ResourceHandles.acquire(131147, true);
        }

        if (nearCenter) {
            leftArrowX = x - width / 2 - 8 - 4 - leftBadge.h() / 2;
            rightArrowX = x + width / 2 + 8 + 4 + rightBadge.h() / 2;
        } else {
            int screenWidth;
            int margin;
            leftArrowX = (margin = ((screenWidth = Screen.a_4()) - width) / 2) / 2;
            rightArrowX = screenWidth - margin / 2;
        }

        leftArrowY = y;
        rightArrowY = y;
    }

    /**
     * Enables the track pair at count 0 and limit 0, placing the knobs in the middle of the side
     * margins at row y. The caller sets the limit afterwards with setRightLimit.
     */
    public static void setupSliderTrack(int x, int y, int width) {
        initCursors();
        rightOn = true;
        trackOn = true;
        valueOn = false;
        rightValue = 0;
        rightMax = 0;
        if (knobLeft == null) {
            knobLeft = ResourceHandles.acquire(131129, true);
        }

        if (knobRight == null) {
            knobRight = ResourceHandles.acquire(131304, true);
        }

        trackY = y;
        trackY2 = y;
        int screenWidth;
        int margin;
        leftEdgeX = (margin = ((screenWidth = Screen.a_4()) - width) / 2) / 2;
        rightEdgeX = screenWidth - margin / 2;
    }

    public static void setLeftCount(int value) {
        leftValue = value;
    }

    public static void setLeftLimit(int value) {
        leftMax = value;
    }

    public static void setRightCount(int value) {
        rightValue = value;
    }

    public static void setRightLimit(int value) {
        rightMax = value;
    }

    public static void setLeftOn() {
        leftOn = true;
    }

    public static void hideSliders() {
        leftOn = false;
        rightOn = false;
        trackOn = false;
    }

    /**
     * Each step changes the count by one with no range check, switches the image with c(1) and
     * starts its pulse. drawSliders hides a control at its limit only after that pulse runs out.
     */
    public static void decrementRight() {
        if (rightOn) {
            --rightValue;
            trackLeft.c(1);
            leftPulse = pulseStep;
        }
    }

    public static void incrementRight() {
        if (rightOn) {
            ++rightValue;
            trackRight.c(1);
            rightPulse = pulseStep;
        }
    }

    public static void decrementLeft() {
        if (leftOn) {
            --leftValue;
            arrowLeft.c(1);
            leftPulseTimer = pulseStep;
        }
    }

    public static void incrementLeft() {
        if (leftOn) {
            ++leftValue;
            rightPulseTimer = pulseStep;
            arrowRight.c(1);
        }
    }

    /**
     * Counts timers down by elapsed and restores the image when a timer reaches 0. For a pulse of
     * 200 and ticks of 120, the timer drops to 80, then resets on the second tick.
     */
    public static void tickCursors(int elapsed) {
        if (leftOn) {
            if (leftPulseTimer > 0 && (leftPulseTimer -= elapsed) <= 0) {
                leftPulseTimer = 0;
                arrowLeft.a(0, 1, false);
            }

            if (rightPulseTimer > 0 && (rightPulseTimer -= elapsed) <= 0) {
                rightPulseTimer = 0;
                arrowRight.a(0, 1, false);
            }
        }

        if (rightOn) {
            if (leftPulse > 0 && (leftPulse -= elapsed) <= 0) {
                leftPulse = 0;
                trackLeft.a(0, 1, false);
            }

            if (rightPulse > 0 && (rightPulse -= elapsed) <= 0) {
                rightPulse = 0;
                trackRight.a(0, 1, false);
            }
        }
    }

    /**
     * A control is drawn while its count can still move that way, or while its pulse runs. For
     * example, after decrementLeft takes the count from 1 to 0, the left arrow stays visible until
     * its timer ends.
     */
    public static void drawSliders(Canvas canvas) {
        if (leftOn || rightOn) {
            Graphics graphics = canvas.a_3();
            if (leftOn) {
                if (leftValue > 0 || leftPulseTimer > 0) {
                    drawNineSlice(arrowLeft, leftArrowX - leftBadge.h() / 2 - 4,
                            leftArrowY - arrowHeight / 2, 8 + leftBadge.h());
                    leftBadge.a(graphics, leftArrowX, leftArrowY);
                }

                if (leftValue < leftMax || rightPulseTimer > 0) {
                    drawNineSlice(arrowRight, rightArrowX - rightBadge.h() / 2 - 4,
                            rightArrowY - arrowHeight / 2, 8 + rightBadge.h());
                    rightBadge.a(graphics, rightArrowX, rightArrowY);
                }
            }

            if (rightOn) {
                if (rightValue > 0 || leftPulse > 0) {
                    int top = trackY - arrowHeight / 2;
                    drawNineSlice(trackLeft, leftEdgeX - knobLeft.h() / 2 - 4, top, 8 + knobLeft.h());
                    knobLeft.a(graphics, leftEdgeX, trackY);
                }

                if (rightValue < rightMax || rightPulse > 0) {
                    int top = trackY2 - arrowHeight / 2;
                    drawNineSlice(trackRight, rightEdgeX - knobRight.h() / 2 - 4, top, 8 + knobRight.h());
                    knobRight.a(graphics, rightEdgeX, trackY2);
                }
            }
        }
    }

    /**
     * Draws the box clipped to the fraction value / max of its width.
     */
    public static void drawTiledBox(Image image, int x, int y, int width, int value, int max) {
        // Reads the current clip values and restores them after drawing. Clip.a narrows drawing to
        // width * value / max from x: width 100, value 30 and max 60 leave 50 pixels.
        Canvas canvas;
        int clipX = (canvas = Screen.a_18()).m();
        int clipY = canvas.n();
        int clipWidth = canvas.l();
        int clipHeight = canvas.k();
        Clip.a(canvas);
        Clip.a(canvas, x, width * value / max);
        drawNineSlice(image, x, y, width);
        canvas.b(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a horizontally stretched box: fixed left and right ends with the middle slice tiled.
     */
    public static void drawNineSlice(Image image, int x, int y, int width) {
        Canvas canvas;
        // Exits early when the box does not intersect the visible clip.
        Clip.a(canvas = Screen.a_18());
        boolean onScreen = Clip.a(canvas, x, y, width, image.i());
        Clip.b(canvas);
        if (!onScreen) {
            return;
        }
        // Slices are read from frame 0, and the previous frame is then restored so the caller's
        // animation state is unchanged.
        int frame = image.e();
        image.c(0);
        ImageSlice slice = image.a(0);
        ImageSlice bounds = image.a(1);
        image.c(frame);
        int boundsX;
        int boundsY;
        int boundsWidth;
        int leftMargin;
        int rightMargin;
        // Without a bounds slice, the whole image is the bounds and there are no margins beyond
        // it.
        if (bounds == null) {
            boundsX = -image.f();
            boundsY = -image.g();
            boundsWidth = image.h();
            leftMargin = 0;
            rightMargin = 0;
        } else {
            boundsX = bounds.a;
            boundsY = bounds.b;
            boundsWidth = bounds.c;
            leftMargin = image.f() + boundsX;
            rightMargin = image.h() - leftMargin - boundsWidth;
        }

        int sliceX;
        int sliceWidth;
        if (slice != null) {
            sliceX = slice.a;
            sliceWidth = slice.c;
        } else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            int third = boundsWidth / 3;
            sliceX = boundsX + third - image.f();
            sliceWidth = third + boundsWidth % 3;
        }

        int leftWidth = sliceX - boundsX;
        int rightWidth = boundsX + boundsWidth - (sliceX + sliceWidth);
        int middleWidth;
        // If the caps alone exceed the requested width, the box is widened to fit both caps and
        // shifted left by half the excess. For caps of 12 and width 20, the middle is -4, so the
        // width becomes 24 and x moves by -2.
        if ((middleWidth = width - leftWidth - rightWidth) < 0) {
            width -= middleWidth;
            x += middleWidth / 2;
            middleWidth = 0;
        }

        int tiles = 1;
        int tileWidth = middleWidth;
        // The middle is covered by ceiling(middleWidth / sliceWidth) tiles. For a middle of 25 and
        // a slice of 10, that is 3 tiles.
        if (middleWidth > sliceWidth) {
            tileWidth = sliceWidth;
            tiles = middleWidth / sliceWidth + (middleWidth % sliceWidth > 0 ? 1 : 0);
        }

        int tileX = x + leftWidth;
        for (int tile = 0; tile < tiles; tile++) {
            // The last tile also clips to the middle span, so the final partial tile does not
            // spill into the right cap.
            if (tile == tiles - 1) {
                Clip.a(canvas, x + leftWidth, middleWidth);
            }

            Clip.a(canvas, tileX, tileWidth);
            image.a(tileX - sliceX, y - boundsY);
            Clip.b(canvas);
            tileX += tileWidth;
        }

        Clip.b(canvas);
        // The caps are drawn by offsetting the whole image so that only its left or right part
        // falls inside each cap clip.
        if (Clip.a(canvas, x - leftMargin, leftWidth + leftMargin)) {
            image.a(x - boundsX, y - boundsY);
        }

        Clip.b(canvas);
        if (Clip.a(canvas, x + width - rightWidth, rightWidth + rightMargin)) {
            image.a(x - boundsX - boundsWidth + rightWidth + width - rightWidth, y - boundsY);
        }

        Clip.b(canvas);
    }

    public static int getSliceCount() {
        return sliceUsed.length;
    }

    /**
     * Creates ten empty slots. This must run before storeSliceData is called with asDefault false.
     */
    public static void allocateSliceArrays() {
        sliceUsed = new int[10];
        sliceXs = new short[10];
        sliceYs = new short[10];
        sliceWs = new short[10];
        sliceHs = new short[10];
        frameXs = new short[10];
        frameYs = new short[10];
        frameWs = new short[10];
        frameHs = new short[10];
        offLefts = new short[10];
        offRights = new short[10];
        offTops = new short[10];
        offBottoms = new short[10];
        padLefts = new short[10];
        padRights = new short[10];
        padTops = new short[10];
        padBottoms = new short[10];
    }

    /**
     * Measures the nine-slice layout of an image and stores it either as the default set or in a slot.
     */
    public static int storeSliceData(Image image, boolean asDefault, boolean useSlot, int slot) {
        // Leaves the image on frame 0, unlike drawNineSlice, which restores the frame.
        image.c(0);
        ImageSlice slice = image.a(0);
        ImageSlice bounds;
        int boundsX;
        int boundsY;
        int boundsWidth;
        int boundsHeight;
        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;
        if ((bounds = image.a(1)) == null) {
            boundsX = -image.f();
            boundsY = -image.g();
            boundsWidth = image.h();
            boundsHeight = image.i();
            leftMargin = 0;
            rightMargin = 0;
            topMargin = 0;
            bottomMargin = 0;
        } else {
            boundsX = bounds.a;
            boundsY = bounds.b;
            boundsWidth = bounds.c;
            boundsHeight = bounds.d;
            leftMargin = image.f() + boundsX;
            topMargin = image.g() + boundsY;
            rightMargin = image.h() - leftMargin - boundsWidth;
            bottomMargin = image.i() - topMargin - boundsHeight;
        }

        int sliceX;
        int sliceY;
        int sliceWidth;
        int sliceHeight;
        if (slice != null) {
            sliceX = slice.a;
            sliceY = slice.b;
            sliceWidth = slice.c;
            sliceHeight = slice.d;
        } else {
            System.err.println("[WARNING] NineSliceBox() No slicing collision box found in animation.");
            int thirdWidth = boundsWidth / 3;
            int thirdHeight = boundsHeight / 3;
            sliceX = boundsX + thirdWidth - image.f();
            sliceY = boundsY + thirdHeight - image.g();
            sliceWidth = thirdWidth + boundsWidth % 3;
            sliceHeight = thirdHeight + boundsHeight % 3;
        }

        // Insets are cap sizes measured from the bounds edges to the slice. For bounds x 0 and
        // width 30 with a slice at 10, width 10, the left and right insets are 10 each.
        int leftInset = sliceX - boundsX;
        int rightInset = boundsX + boundsWidth - (sliceX + sliceWidth);
        int topInset = sliceY - boundsY;
        int bottomInset = boundsY + boundsHeight - (sliceY + sliceHeight);
        // The default set keeps the values as int and always returns slot 0.
        if (asDefault) {
            sliceAX = sliceX;
            sliceAY = sliceY;
            sliceAW = sliceWidth;
            sliceAH = sliceHeight;
            frameX = boundsX;
            frameY = boundsY;
            frameW = boundsWidth;
            frameH = boundsHeight;
            offLeft = leftInset;
            offRight = rightInset;
            offTop = topInset;
            offBottom = bottomInset;
            padLeft = leftMargin;
            padRight = rightMargin;
            padTop = topMargin;
            padBottom = bottomMargin;
            return 0;
        }

        int index = 0;
        // Takes the first free slot. When all ten are taken, slot 0 is overwritten. A given slot
        // is used as is, with no range check.
        if (!useSlot) {
            for (int candidate = 0; candidate < sliceUsed.length; candidate++) {
                if (sliceUsed[candidate] == 0) {
                    index = candidate;
                    break;
                }
                if (candidate == sliceUsed.length - 1) {
                    index = 0;
                }
            }
        } else {
            index = slot;
        }
        sliceUsed[index] = 1;

        // Values are narrowed to short, so anything outside -32768 to 32767 wraps.
        sliceXs[index] = (short) sliceX;
        sliceYs[index] = (short) sliceY;
        sliceWs[index] = (short) sliceWidth;
        sliceHs[index] = (short) sliceHeight;
        frameXs[index] = (short) boundsX;
        frameYs[index] = (short) boundsY;
        frameWs[index] = (short) boundsWidth;
        frameHs[index] = (short) boundsHeight;
        offLefts[index] = (short) leftInset;
        offRights[index] = (short) rightInset;
        offTops[index] = (short) topInset;
        offBottoms[index] = (short) bottomInset;
        padLefts[index] = (short) leftMargin;
        padRights[index] = (short) rightMargin;
        padTops[index] = (short) topMargin;
        padBottoms[index] = (short) bottomMargin;
        return index;
    }

    /**
     * Draws a nine-slice box using the default slice data or the data stored in the given slot.
     */
    public static void drawSlicedImage(Canvas canvas, Image image, boolean useDefault, int slot, int x, int y,
                                       int width, int height) {
        int sliceX;
        int sliceY;
        int sliceWidth;
        int sliceHeight;
        int boundsX;
        int boundsY;
        int boundsWidth;
        int boundsHeight;
        int leftInset;
        int rightInset;
        int topInset;
        int bottomInset;
        int leftMargin;
        int rightMargin;
        int topMargin;
        int bottomMargin;
        if (useDefault) {
            sliceX = sliceAX;
            sliceY = sliceAY;
            sliceWidth = sliceAW;
            sliceHeight = sliceAH;
            boundsX = frameX;
            boundsY = frameY;
            boundsWidth = frameW;
            boundsHeight = frameH;
            leftInset = offLeft;
            rightInset = offRight;
            topInset = offTop;
            bottomInset = offBottom;
            leftMargin = padLeft;
            rightMargin = padRight;
            topMargin = padTop;
            bottomMargin = padBottom;
        } else {
            sliceX = sliceXs[slot];
            sliceY = sliceYs[slot];
            sliceWidth = sliceWs[slot];
            sliceHeight = sliceHs[slot];
            boundsX = frameXs[slot];
            boundsY = frameYs[slot];
            boundsWidth = frameWs[slot];
            boundsHeight = frameHs[slot];
            leftInset = offLefts[slot];
            rightInset = offRights[slot];
            topInset = offTops[slot];
            bottomInset = offBottoms[slot];
            leftMargin = padLefts[slot];
            rightMargin = padRights[slot];
            topMargin = padTops[slot];
            bottomMargin = padBottoms[slot];
        }

        Clip.a(canvas);
        boolean onScreen = Clip.a(canvas, x, y, width, height);
        Clip.b(canvas);
        if (!onScreen) {
            return;
        }
        // Unlike drawNineSlice, too small a size is not widened. The middle collapses to 0 and the
        // corners meet.
        int middleWidth = width - leftInset - rightInset;
        int middleHeight = height - topInset - bottomInset;
        if (middleWidth < 0) {
            middleWidth = 0;
        }

        if (middleHeight < 0) {
            middleHeight = 0;
        }

        // The grid uses ceiling divisions. A 45 by 25 middle with 10 by 10 slices takes 5 columns
        // and 3 rows, and the last column and row are clipped.
        int columns = 1;
        int rows = 1;
        int tileWidth = middleWidth;
        int tileHeight = middleHeight;
        if (middleWidth > sliceWidth) {
            tileWidth = sliceWidth;
            columns = middleWidth / sliceWidth + (middleWidth % sliceWidth > 0 ? 1 : 0);
        }

        if (middleHeight > sliceHeight) {
            tileHeight = sliceHeight;
            rows = middleHeight / sliceHeight + (middleHeight % sliceHeight > 0 ? 1 : 0);
        }

        // Center area
        int tileY = y + topInset;
        // Each tile offsets the image so its slice area lands on the tile. The last row and column
        // gain an extra clip to the middle span.
        for (int row = 0; row < rows; row++) {
            int tileX = x + leftInset;
            for (int column = 0; column < columns; column++) {
                if (column == columns - 1) {
                    Clip.a(canvas, x + leftInset, middleWidth);
                }

                if (row == rows - 1) {
                    Clip.b(canvas, y + topInset, middleHeight);
                }

                Clip.a(canvas, tileX, tileY, tileWidth, tileHeight);
                image.a(tileX - sliceX, tileY - sliceY);
                Clip.b(canvas);
                if (row == rows - 1) {
                    Clip.b(canvas);
                }
                tileX += tileWidth;
            }

            Clip.b(canvas);
            tileY += tileHeight;
        }

        // Corners
        if (Clip.a(canvas, x - leftMargin, y - topMargin, leftInset + leftMargin, topInset + topMargin)) {
            image.a(x - boundsX, y - boundsY);
        }

        Clip.b(canvas);
        if (Clip.a(canvas, x + leftInset + middleWidth, y - topMargin, rightInset + rightMargin,
                topInset + topMargin)) {
            image.a(x - boundsX - boundsWidth + rightInset + leftInset + middleWidth, y - boundsY);
        }

        Clip.b(canvas);
        if (Clip.a(canvas, x - leftMargin, y + topInset + middleHeight, leftInset + leftMargin,
                bottomInset + bottomMargin)) {
            image.a(x - boundsX, y - boundsY - boundsHeight + bottomInset + topInset + middleHeight);
        }

        Clip.b(canvas);
        if (Clip.a(canvas, x + leftInset + middleWidth, y + topInset + middleHeight, rightInset + rightMargin,
                bottomInset + bottomMargin)) {
            image.a(x - boundsX - boundsWidth + rightInset + leftInset + middleWidth,
                    y - boundsY - boundsHeight + bottomInset + topInset + middleHeight);
        }

        Clip.b(canvas);

        // Top edge
        int edgeX = x + leftInset;
        // Each edge repeats the slice span across the middle width, or height for the side edges,
        // with the same last-tile clip as the center.
        int edgeY = y - topMargin;
        for (int column = 0; column < columns; column++) {
            if (column == columns - 1) {
                Clip.a(canvas, x + leftInset, middleWidth);
            }

            Clip.a(canvas, edgeX, edgeY, tileWidth, topInset + topMargin);
            image.a(edgeX - sliceX, y - boundsY);
            Clip.b(canvas);
            edgeX += tileWidth;
        }

        Clip.b(canvas);

        // Bottom edge
        edgeX = x + leftInset;
        edgeY = y + topInset + middleHeight;
        for (int column = 0; column < columns; column++) {
            if (column == columns - 1) {
                Clip.a(canvas, x + leftInset, middleWidth);
            }

            Clip.a(canvas, edgeX, edgeY, tileWidth, bottomInset + bottomMargin);
            image.a(edgeX - sliceX, edgeY - boundsY - boundsHeight + bottomInset);
            Clip.b(canvas);
            edgeX += tileWidth;
        }

        Clip.b(canvas);

        // Left edge
        edgeX = x - leftMargin;
        edgeY = y + topInset;
        for (int row = 0; row < rows; row++) {
            if (row == rows - 1) {
                Clip.b(canvas, y + topInset, middleHeight);
            }

            Clip.a(canvas, edgeX, edgeY, leftInset + leftMargin, tileHeight);
            image.a(x - boundsX, edgeY - sliceY);
            Clip.b(canvas);
            edgeY += tileHeight;
        }

        Clip.b(canvas);

        // Right edge
        edgeX = x + leftInset + middleWidth;
        edgeY = y + topInset;
        for (int row = 0; row < rows; row++) {
            if (row == rows - 1) {
                Clip.b(canvas, y + topInset, middleHeight);
            }

            Clip.a(canvas, edgeX, edgeY, rightInset + rightMargin, tileHeight);
            image.a(edgeX - boundsX - boundsWidth + rightInset, edgeY - sliceY);
            Clip.b(canvas);
            edgeY += tileHeight;
        }

        Clip.b(canvas);
    }

    public static String formatStrings(String format, String[] values) {
        return Screen.a(format, values);
    }

    /**
     * Replaces only the first %U. For example, "%U of %U" with "3" gives "3 of %U". Text without
     * %U is returned unchanged.
     */
    public static String replaceUPlaceholder(String text, String value) {
        int index;
        if ((index = text.indexOf("%U")) >= 0) {
            text = (new StringBuffer()).append(text.substring(0, index)).append(value)
                    .append(text.substring(index + "%U".length()))
                    .toString();
        }

        return text;
    }

    public static String replaceUPlaceholderInt(String text, int value) {
        int index;
        if ((index = text.indexOf("%U")) >= 0) {
            text = (new StringBuffer()).append(text.substring(0, index))
                    .append(value).append(text.substring(index + "%U".length()))
                    .toString();
        }

        return text;
    }

    /**
     * Rebuilds every menu stage, then resets the sliders, title, progress, counters and loading
     * assets. resetForRestart runs last, so its values reach the new widgets.
     */
    public static void restoreSettings() {
        buildMenus(true);
        hideSliders();
        resetPlayerState();
        Progress.a_3();
        Counter.c();
        CardSelectScreen.release();
        clearAssets();
        resetForRestart();
    }

    /**
     * Writes the current Rules values into the counter, timer and slider widgets. The HUD stage
     * must have been built.
     */
    public static void resetForRestart() {
        setCounterValue(Rules.g());
        updateTimer(Rules.c());
        layoutSliders(Rules.d(), Rules.e(), Rules.f());
    }

    /**
     * The image's top-left corner is x - f() and y - g(). The bounds are half-open, so a point on
     * the right or bottom edge is outside.
     */
    public static boolean isInside(Image image, int x, int y, int pointX, int pointY) {
        int left = x - image.f();
        int top = y - image.g();
        return left <= pointX && pointX < left + image.h() && top <= pointY && pointY < top + image.i();
    }

    /**
     * Half-open test. For a box at 0,0 of size 10 by 10, the point (10, 5) is outside and (9, 5)
     * is inside.
     */
    public static boolean containsPoint(int x, int y, int width, int height, int pointX, int pointY) {
        return x <= pointX && pointX < x + width && y <= pointY && pointY < y + height;
    }

    /**
     * Returns which slider arrow was touched: 1 or 2 for the arrow pair, 3 or 4 for the track pair, 0 for none.
     */
    public static int getTouchedSlider(int pointX, int pointY) {
        // Hit boxes extend 10 pixels beyond each drawn control. The same visibility conditions as
        // drawSliders apply, so a hidden control cannot be touched. The arrow pair is checked
        // before the track pair.
        if (leftOn || rightOn) {
            Screen.a_4();
            Screen.d_2();
            if (leftOn) {
                if ((leftValue > 0 || leftPulseTimer > 0) && containsPoint(leftArrowX - leftBadge.h() / 2 - 4 - 10,
                        leftArrowY - arrowLeft.i() / 2 - 10, 8 + leftBadge.h() + 20,
                        arrowLeft.i() + 20, pointX, pointY)) {
                    return 2;
                }

                if ((leftValue < leftMax || rightPulseTimer > 0) && containsPoint(rightArrowX - rightBadge.h() / 2 - 4 - 10,
                        rightArrowY - arrowRight.i() / 2 - 10, 8 + rightBadge.h() + 20,
                        arrowRight.i() + 20, pointX, pointY)) {
                    return 1;
                }
            }

            if (rightOn) {
                if ((rightValue > 0 || leftPulse > 0) && containsPoint(leftEdgeX - knobLeft.h() / 2 - 4 - 10,
                        trackY - trackLeft.i() / 2 - 10, 8 + knobLeft.h() + 20, trackLeft.i() + 20, pointX, pointY)) {
                    return 3;
                }

                if ((rightValue < rightMax || rightPulse > 0) && containsPoint(rightEdgeX - knobRight.h() / 2 - 4 - 10,
                        trackY2 - trackRight.i() / 2 - 10, 8 + knobRight.h() + 20,
                        trackRight.i() + 20, pointX, pointY)) {
                    return 4;
                }
            }
        }
        return 0;
    }
}
