/*
 * Runs a numbered, step-by-step guided sequence as a state machine kept in the static byte state,
 * and shows each step with dialogs, map markers and a pointer sprite. Input callbacks such as
 * onKey, handleKey, onMenuCommand, placeMarker, placeNext and onHit move the sequence forward,
 * most of them through changeState, which sets up the dialog, camera, input flags and marker layer
 * for the new step and records previousState. The per-frame update turns buffered keys into a
 * pending transition, applies that transition on a later frame and leaves the timed pause (state
 * 1); draw renders the pause text or the pointer. initialize and setupBoard fill tiles, game and
 * mapLayer, which update, draw and the move helpers dereference. State 30 means finished, -1 means
 * a menu, help or settings screen has taken over, and saveState and restoreState persist the step
 * and both sets of slot flags.
 */
import javax.microedition.lcdui.Graphics;

public final class DeviceFeatures {

    /**
     * Sum of update deltas while in the pause state 1. Every caller that enters state 1 zeroes it
     * first, so each pause starts its count from zero.
     */
    private static int tickCounter;
    /**
     * Kind-0 event found by setupBoard on the first exit cell, or taken from onHit. The pause's
     * exit to step 18 selects it, and leaving the pause from steps 22 to 25 attaches component 139
     * to it.
     */
    private static Event player;
    /**
     * Event created by setupBoard. The move helpers set its position without a null check, so
     * setupBoard must run before any step that repositions it (4, 7, 11, 14, 16, 19, 25, 27).
     */
    private static Event mapLayer;

    /**
     * -1 while a menu, help or settings screen is open, 1 during the timed pause, 30 once
     * finished, and 0 after reset.
     */
    public static byte state;
    /**
     * Written only when changeState moves to a different step. The pause reads it to choose the
     * next step, and saveState writes it in place of 1 or -1.
     */
    private static byte previousState;

    /**
     * Ids are also passed to ResourceHandles.release on reaching state 30.
     */
    private static final int[] tileIds = {
        327778, 262181, 327740, 327712, 327821, 327759
    };
    /**
     * Parallel to tileIds: entry i is the sprite loaded from tileIds[i], and tileWidths and
     * tileHeights hold its size.
     */
    private static Sprite[] tiles;
    private static int[] tileWidths;
    private static int[] tileHeights;

    /**
     * Text 211, drawn centered on screen during the pause.
     */
    private static String message;
    /**
     * Set by initialize and cleared by reset. It supplies event 37 and the item list that
     * setupBoard searches.
     */
    private static ActionEvent game;
    /**
     * Event 37 from game, stored when the pending transition leaves step 2. getHint returns it.
     */
    private static Event hint;
    /**
     * Code of the last kind-3 key from onKey, and -1 once update has consumed it. reset and the
     * default value leave it at 0, so the first update afterwards goes through the consume branch
     * and sets it to -1 without arming a transition.
     */
    private static int pendingKeyCode;
    /**
     * Set by onKey only while a dialog is shown. update clears it after it has armed a transition.
     */
    private static boolean cancelPressed;
    private static boolean menuOpen;
    private static boolean helpOpen;
    private static boolean settingsOpen;
    /**
     * Armed on the frame that consumes a key, and acted on and cleared by the next update that
     * finds no key buffered.
     */
    private static boolean transitionPending;
    public static int defaultDelay;
    /**
     * Equals the number of indices loadText accepts, 0 to 19.
     */
    public static final int resourceCount = 20;

    /**
     * Eight cells, columns 43 to 46 on rows 28 and 29, stored relative to MapOrigin and paired by
     * index with startRows. For example, index 5 is column 44 on row 29. Step 4 marks them as one
     * area, and moveToStart anchors on index 0.
     */
    private static final int[] startCols = {
        43 - MapOrigin.col, 44 - MapOrigin.col, 45 - MapOrigin.col, 46 - MapOrigin.col, 43 - MapOrigin.col, 44 - MapOrigin.col, 45 - MapOrigin.col, 46 - MapOrigin.col
    };
    private static final int[] startRows = {
        28 - MapOrigin.row, 28 - MapOrigin.row, 28 - MapOrigin.row, 28 - MapOrigin.row, 29 - MapOrigin.row, 29 - MapOrigin.row, 29 - MapOrigin.row, 29 - MapOrigin.row
    };

    /**
     * The first start cell, exported through getHomeCol and getHomeRow.
     */
    private static final int homeCol = 43 - MapOrigin.col;
    private static final int homeRow = 28 - MapOrigin.row;

    /**
     * Two exit cells, (48,32) and (48,33), made relative to MapOrigin. Step 5 marks them, and
     * placeMarker fills them in step 7. Index 0 is also where moveToExit anchors and where
     * setupBoard looks for the player.
     */
    private static final int[] exitCols = {
        48 - MapOrigin.col, 48 - MapOrigin.col
    };
    private static final int[] exitRows = {
        32 - MapOrigin.row, 33 - MapOrigin.row
    };

    /**
     * placedCount counts accepted placements in step 7, and placedFlags marks which exit slot the
     * first placement used.
     */
    private static int placedCount;
    private static boolean[] placedFlags;

    /**
     * Two cells, (47,34) and (48,34), marked in step 12 and filled by placeNext in step 14.
     */
    private static final int[] nextCols = {
        47 - MapOrigin.col, 48 - MapOrigin.col
    };
    private static final int[] nextRows = {
        34 - MapOrigin.row, 34 - MapOrigin.row
    };

    /**
     * The same bookkeeping as placedCount and placedFlags, kept for the nextCols and nextRows
     * slots.
     */
    private static int connectedCount;
    private static boolean[] connectedFlags;

    /**
     * The single target cell (47,33), marked in step 21 and checked by onHit for kind-27 events.
     */
    private static final int[] bonusCols = {
        47 - MapOrigin.col
    };
    private static final int[] bonusRows = {
        33 - MapOrigin.row
    };

    static {
        transitionPending = false;
        defaultDelay = 20;
        placedCount = 0;
        // Both flag arrays are allocated only here. reset clears them in place, so their length
        // stays 2, and the slot loops rely on that.
        placedFlags = new boolean[] {
            false, false
        };
        connectedCount = 0;
        connectedFlags = new boolean[] {
            false, false
        };
    }

    public static void setPlayer(Event event) {
        player = event;
    }

    public static Sprite[] getTiles() {
        return tiles;
    }

    /**
     * Stores the game and loads one sprite per tileIds entry in the same order, recording each
     * size, then loads the pause text. draw uses tiles[3] and tiles[5], so tileIds needs at least
     * six entries.
     */
    public static void initialize(ActionEvent actionEvent) {
        game = actionEvent;
        tiles = new Sprite[tileIds.length];
        tileWidths = new int[tileIds.length];
        tileHeights = new int[tileIds.length];

        for (int i = 0; i < tiles.length; ++i) {
            tiles[i] = GameOverlay.loadSprite(tileIds[i]);
            tileWidths[i] = tiles[i].getWidth();
            tileHeights[i] = tiles[i].getHeight();
        }

        loadMessage();
    }

    public static boolean isMenuOpen() {
        return menuOpen;
    }

    public static boolean isHelpOpen() {
        return helpOpen;
    }

    public static boolean isSettingsOpen() {
        return settingsOpen;
    }

    /**
     * Sets state directly rather than through changeState, so no dialog or input setup runs and
     * previousState keeps the step before the one that opened the screen. update and draw do
     * nothing until a close method runs.
     */
    public static void openMenu() {
        menuOpen = true;
        state = -1;
    }

    public static void openHelp() {
        helpOpen = true;
        state = -1;
    }

    public static void openSettings() {
        settingsOpen = true;
        state = -1;
    }

    public static void closeMenu() {
        // Returns to step 10, help returns to 23 and settings to 20. Because the state left behind
        // is -1, changeState records -1 as previousState.
        changeState((byte) 10, true);
        menuOpen = false;
    }

    public static void closeHelp() {
        changeState((byte) 23, true);
        helpOpen = false;
    }

    public static void closeSettings() {
        changeState((byte) 20, true);
        settingsOpen = false;
    }

    /**
     * Returns -1 on every path. A frame either consumes a buffered key or advances sprites,
     * pending transitions and the pause, never both.
     */
    public static int update(int delta) {
        // A finished sequence or an open screen freezes everything, including the sprite
        // animation.
        if (isDone() || state == -1) {
            return -1;
        } else {
            if (pendingKeyCode == -1 && !cancelPressed) {
                for (int i = 0; i < tiles.length; ++i) {
                    tiles[i].update(delta);
                }

                // While in the retry states 16 and 17, a player event reaching state 4 or 1 selects
                // it in the Hud and jumps to step 18 without waiting for input. Not in 15: its
                // dialog would be skipped (a player that is ready already moves on after it).
                if (player != null && (state == 17 || state == 16) && (player.getState() == 4 || player.getState() == 1)) {
                    GameController.setSelectedItem(player);
                    changeState((byte) 18, true);
                }

                // Applies the transition armed on an earlier frame. States not listed here simply
                // drop the flag. Steps 15, 18 and 26 reposition mapLayer before moving on, while
                // 28 and 29 both finish at 30.
                if (transitionPending) {
                    switch (state) {
                        case 2 -> {
                            // Taken before changeState(3) so getHint already returns it when step
                            // 3 is set up.
                            hint = game.getEvent(37);
                            changeState((byte) 3, true);
                        }
                        case 3 -> changeState((byte) 4, true);
                        case 5 -> changeState((byte) 6, true);
                        case 8 -> changeState((byte) 9, true);
                        case 12 -> changeState((byte) 13, true);
                        case 15 -> {
                            moveToExit();
                            changeState((byte) 16, true);
                        }
                        case 18 -> {
                            moveToExit();
                            changeState((byte) 19, true);
                        }
                        case 21 -> changeState((byte) 22, true);
                        case 26 -> {
                            moveToExit();
                            changeState((byte) 27, true);
                        }
                        case 28 -> {
                            tickCounter = 0;
                            changeState((byte) 30, true);
                        }
                        case 29 -> changeState((byte) 30, true);
                    }

                    transitionPending = false;
                }

                // State 1 is a timed pause between steps, shown while Hud mode is 2. The callers
                // zero tickCounter before entering it, and the step advances once the accumulated
                // delta exceeds 1499. previousState tells which step led here. If it matches no
                // case, the pause returns to that state.
                if (state == 1 && GameController.getMode() == 2) {
                    tickCounter += delta;
                    if (tickCounter > 1499) {
                        // Replaces the highlight that step 4 set to -108.
                        MapMarkers.setHighlight(-1);

                        // For example, the second placement in step 7 enters state 1 with
                        // previousState 7. With deltas of 50, the thirtieth frame brings
                        // tickCounter to 1500, which passes 1499 and leads to step 8.
                        switch (previousState) {
                            case 4 -> changeState((byte) 5, true);
                            case 7 -> changeState((byte) 8, true);
                            case 9, 10, 11 -> changeState((byte) 12, true);
                            case 14 -> changeState((byte) 15, true);
                            case 16, 17 -> {
                                GameController.setSelectedItem(player);
                                changeState((byte) 18, true);
                            }
                            case 19, 20 -> changeState((byte) 21, true);
                            case 22, 23, 24, 25 -> {
                                // Step 26 starts with component 139 attached to the player and its
                                // repeat set to -1.
                                GameEntry entry = UnitRegistry.create(139);
                                player.addComponent(entry).setRepeat(-1);
                                changeState((byte) 26, true);
                            }
                            case 27 -> {
                                changeState((byte) 28, true);
                                MapMarkers.markCells(null, null);
                                MapMarkers.markTargets(null, null);
                            }
                            // When this runs, state is 1, which differs from previousState, so
                            // changeState records 1 as the new previousState.
                            default -> changeState(previousState, true);
                        }

                        // Called after every exit from the pause, whichever step follows.
                        GameFlow.advance();
                    }
                }

                return -1;
            } else {
                // Only key code 1 arms a transition. Any other buffered code is dropped.
                switch (pendingKeyCode) {
                    case 1 -> transitionPending = true;
                }

                // Key 53 pressed while a dialog was open also arms a transition, so the dialog is
                // dismissed on the next frame.
                if (cancelPressed) {
                    transitionPending = true;
                }
                pendingKeyCode = -1;
                cancelPressed = false;
                return -1;
            }
        }
    }

    public static void draw(Canvas canvas) {
        if (!isDone() && state != -1) {
            if (state == 1) {
                if (GameController.getMode() == 2) {
                    // The pause text is drawn only while Hud mode is 2, which is the same
                    // condition under which the pause counts time.
                    Graphics textGraphics = canvas.getGraphics();
                    Font font = DCmDollars.getDefaultFont();
                    int textX = Screen.getWidth() / 2;
                    // 17 equals Graphics.HCENTER | Graphics.TOP, so the top of the line sits half
                    // a font height above mid-screen. For example, a height of 320 and a font
                    // height of 16 give y 152.
                    int textY = Screen.getHeight() / 2 - font.getHeight() / 2;
                    font.drawString(textGraphics, message, textX, textY, 17);
                    return;
                }
            } else {
                Graphics graphics = canvas.getGraphics();
                if (!isDone()) {
                    boolean altLayout = GameController.isWideScreen();
                    int x = 0;
                    int y = Screen.getHeight();

                    Sprite sprite;
                    // Most listed steps draw tiles[3] in the bottom-left corner, 6 pixels in from
                    // the left edge plus half the sprite width, on the bottom margin line. Steps
                    // 10, 20 and 24 draw it even while a dialog is shown. Unlisted steps draw
                    // nothing.
                    switch (state) {
                        case 6:
                            if (!GameController.hasDialog()) {
                                tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            }
                            break;
                        case 9:
                            if (!GameController.hasDialog()) {
                                tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            }
                            break;
                        case 10:
                            tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            break;
                        case 13:
                            if (!GameController.hasDialog()) {
                                tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            }
                            break;
                        case 20:
                            tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            break;
                        case 22:
                            if (!GameController.hasDialog()) {
                                tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                            }
                            break;
                        case 23:
                            // Step 23 draws the pointer at the input cursor, and only once
                            // InputController reports ready.
                            if (InputController.isReady()) {
                                x = InputController.getCursorX();
                                y = InputController.getCursorY();
                                if (altLayout) {
                                    // Wide screens use tiles[5] placed directly at the cursor.
                                    sprite = tiles[5];
                                } else {
                                    sprite = tiles[3];
                                    // The narrow layout raises tiles[3] by 6 pixels. For example,
                                    // with a cell width of 24 it moves 12 pixels right of the
                                    // cursor.
                                    y -= 6;
                                    int cellWidth = InputController.getCellWidth();
                                    // center the pointer over the selected cell
                                    x += cellWidth / 2;
                                }

                                sprite.draw(graphics, x, y);
                            }
                            break;
                        case 24:
                            tiles[3].draw(graphics, 6 + tiles[3].getWidth() / 2, y - Screen.getBottomMargin());
                    }

                }
            }
        }
    }

    public static void onKey(int code, int kind, int key) {
        // Kind 3 buffers the code for update even when no dialog is open.
        if (kind == 3) {
            pendingKeyCode = code;
        }

        if (GameController.hasDialog()) {
            if (kind == 0 && key == 53) {
                cancelPressed = true;
            }

        }
    }

    public static byte getStep() {
        return state;
    }

    /**
     * Every transition first closes any dialog, detaches entry 141 from mapLayer, and re-enables
     * CameraScroller with dialog style 2. The cases below then disable controls or re-attach the hint as
     * each state needs.
     */
    public static void changeState(byte newState, boolean refresh) {
        GameController.closeDialog();
        if (mapLayer != null) {
            mapLayer.removeComponent(141);
        }

        CameraScroller.enabled = true;
        GameController.setDialogStyle(2);
        // Each dialog step shows the text pair n and n+1 (174/175 up to 192/193), disables camera
        // scrolling and sets the five input flags for that step. The follow-up steps keep the same
        // flags without a dialog.
        switch (newState) {
            case 1:
                GameController.requestRepaint();
                break;
            case 2:
                GameController.clearScoreChanged(false);
                GameController.showDialog(GameOverlay.getString(174), GameOverlay.getString(175), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 3:
                GameController.clearScoreChanged(false);
                GameController.showDialog(GameOverlay.getString(176), GameOverlay.getString(177), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 4:
                GameController.clearScoreChanged(false);
                MapMarkers.setHighlight(-108);
                showStartLayout();
                moveToStart();
                break;
            case 5:
                GameController.showDialog(GameOverlay.getString(178), GameOverlay.getString(179), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, true, false, false);
                MapMarkers.markCells(exitCols, exitRows);
                break;
            case 6:
                GameController.resetInputState(false, false, true, false, false);
                break;
            case 7:
                GameController.resetInputState(false, false, true, false, false);
                // Puts the hint on whichever exit slot is still unflagged, so re-entering step 7
                // after one placement points at the remaining cell.
                if (placedFlags[0]) {
                    moveToExitSlot(1);
                } else {
                    moveToExitSlot(0);
                }
                resetHint();
                break;
            case 8:
                GameController.showDialog(GameOverlay.getString(180), GameOverlay.getString(181), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(true, false, false, false, false);
                break;
            case 9:
                GameController.resetInputState(true, false, false, false, false);
                // Markers 9, 13, 22 and 27 restart MapMarkers.markerTimer at 0.
                MapMarkers.markerTimer = 0;
                break;
            case 10:
                CameraScroller.enabled = false;
                GameController.resetInputState(true, false, false, false, false);
                break;
            case 11:
                GameController.resetInputState(true, false, false, false, false);
                moveToExit();
                break;
            case 12:
                GameController.showDialog(GameOverlay.getString(182), GameOverlay.getString(183), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, true, false, false, false);
                MapMarkers.markCells(nextCols, nextRows);
                break;
            case 13:
                GameController.resetInputState(false, true, false, false, false);
                MapMarkers.markerTimer = 0;
                break;
            case 14:
                GameController.resetInputState(false, true, false, false, false);
                if (connectedFlags[0]) {
                    moveToNextSlot(1);
                } else {
                    moveToNextSlot(0);
                }
                resetHint();
                break;
            case 15:
                GameController.showDialog(GameOverlay.getString(184), GameOverlay.getString(185), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 16:
                moveToExit();
                break;
            case 17:
                CameraScroller.enabled = false;
                break;
            case 18:
                GameController.showDialog(GameOverlay.getString(186), GameOverlay.getString(187), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 19:
                moveToExit();
                break;
            case 20:
                CameraScroller.enabled = false;
                break;
            case 21:
                GameController.showDialog(GameOverlay.getString(188), GameOverlay.getString(189), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(true, false, false, false, false);
                MapMarkers.markTargets(bonusCols, bonusRows);
                break;
            case 22:
                GameController.resetInputState(true, false, false, false, false);
                MapMarkers.markerTimer = 0;
                break;
            case 23:
                CameraScroller.enabled = false;
                InputController.resetSelection();
                break;
            case 24:
                CameraScroller.enabled = false;
                GameController.resetInputState(true, false, false, false, false);
                break;
            case 25:
                GameController.resetInputState(true, false, false, false, false);
                moveToBonus();
                break;
            case 26:
                GameController.showDialog(GameOverlay.getString(190), GameOverlay.getString(191), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 27:
                moveToExit();
                MapMarkers.markerTimer = 0;
                break;
            case 28:
                GameController.showDialog(GameOverlay.getString(192), GameOverlay.getString(193), null, true, false);
                CameraScroller.enabled = false;
                GameController.resetInputState(false, false, false, false, false);
                break;
            case 29:
            case 30:
        }

        // Re-entering the current step, as resume and restoreState do, leaves previousState
        // unchanged. For example, changeState(5) while in 5 keeps the older value.
        if (state != newState) {
            previousState = state;
        }

        state = newState;
        // Reaching 30 unloads this sequence's sprites and releases its texts. From then on isDone
        // makes update and render return early, so tiles is not drawn again.
        if (newState == 30) {
            // finished: release the sprites and texts used here
            for (int i = 0; i < tileIds.length; ++i) {
                ResourceHandles.release(tileIds[i]);
            }

            // Teardown runs after state has become 30, so isDone is already true for anything
            // these calls trigger.
            DeviceFeatures.releaseTexts();
            GameOverlay.setToolbarVisible(true);
            GameController.resetInputState(true, true, true, true, true);
            // Also re-enables all five input flags and shows the toolbar again.
            GameInput.lastMode = -1;
        }

        // Steps 23 and 24 get neither a softkey update nor a repaint. Otherwise refresh chooses
        // updateSoftkeys over requestRepaint, and cancelDialog, resume and restoreState pass
        // false.
        if (state != 23 && state != 24) {
            if (refresh) {
                GameController.updateSoftkeys();
            } else {
                GameController.requestRepaint();
            }
        }
    }

    /**
     * Re-applies only the marker-layer placement of a step, without changing state or showing
     * dialogs. Unlike changeState, steps 7 and 14 always go to slot 0 here.
     */
    public static void onEnter(int enteredState) {
        switch (enteredState) {
            case 4 -> {
                showStartLayout();
                moveToStart();
            }
            case 7 -> moveToExitSlot(0);
            case 11 -> moveToExit();
            case 14 -> moveToNextSlot(0);
            case 19 -> moveToExit();
            case 25 -> moveToBonus();
        }

    }

    /**
     * Maps indices 0 to 19 to text ids: 0 gives 175 and 1 gives 193; 2 to 11 give 174, 176 and so
     * on up to 192; 12 to 19 give 177 up to 191. For example, index 4 gives 178. Any other index
     * does nothing, and the fetched text is not kept here.
     */
    public static void loadText(int index) {
        if (index == 0) {
            TextStore.getText(175);
        } else if (index == 1) {
            TextStore.getText(193);
        } else if (index == 2) {
            TextStore.getText(174);
        } else if (index == 3) {
            TextStore.getText(176);
        } else if (index == 4) {
            TextStore.getText(178);
        } else if (index == 5) {
            TextStore.getText(180);
        } else if (index == 6) {
            TextStore.getText(182);
        } else if (index == 7) {
            TextStore.getText(184);
        } else if (index == 8) {
            TextStore.getText(186);
        } else if (index == 9) {
            TextStore.getText(188);
        } else if (index == 10) {
            TextStore.getText(190);
        } else if (index == 11) {
            TextStore.getText(192);
        } else if (index == 12) {
            TextStore.getText(177);
        } else if (index == 13) {
            TextStore.getText(179);
        } else if (index == 14) {
            TextStore.getText(181);
        } else if (index == 15) {
            TextStore.getText(183);
        } else if (index == 16) {
            TextStore.getText(185);
        } else if (index == 17) {
            TextStore.getText(187);
        } else if (index == 18) {
            TextStore.getText(189);
        } else if (index == 19) {
            TextStore.getText(191);
        }

    }

    /**
     * Releases exactly the twenty text ids that loadText fetches. changeState calls it on reaching
     * state 30.
     */
    public static void releaseTexts() {
        TextStore.release(175, true);
        TextStore.release(193, true);

        TextStore.release(174, true);
        TextStore.release(176, true);

        TextStore.release(178, true);
        TextStore.release(180, true);
        TextStore.release(182, true);
        TextStore.release(184, true);
        TextStore.release(186, true);
        TextStore.release(188, true);
        TextStore.release(190, true);
        TextStore.release(192, true);
        TextStore.release(177, true);
        TextStore.release(179, true);
        TextStore.release(181, true);
        TextStore.release(183, true);
        TextStore.release(185, true);
        TextStore.release(187, true);
        TextStore.release(189, true);
        TextStore.release(191, true);

    }

    /**
     * Handles only the side steps. In 10 and 24, key 4 goes forward to 11 or 25 and key 3 goes
     * back to 9 or 22. In 11, 23 and 25, keys 2 or 3 return to an earlier step. Other keys and
     * states are ignored.
     */
    public static void handleKey(int key) {
        if (!isDone()) {
            switch (state) {
                case 2:
                    if (key == 23) {
                        return;
                    }
                    break;
                case 10:
                    if (key == 4) {
                        changeState((byte) 11, true);
                        return;
                    }
                    if (key == 3) {
                        changeState((byte) 9, true);
                        return;
                    }
                    break;
                case 11:
                    if (key == 2) {
                        changeState((byte) 8, true);
                        return;
                    }
                    break;
                case 23:
                    if (key == 3) {
                        changeState((byte) 22, true);
                        return;
                    }
                    break;
                case 24:
                    if (key == 4) {
                        changeState((byte) 25, true);
                        return;
                    }
                    if (key == 3) {
                        changeState((byte) 22, true);
                        return;
                    }
                    break;
                case 25:
                    if (key == 2) {
                        changeState((byte) 21, true);
                    }
                    break;
            }

        }
    }

    /**
     * The tutorial's steps on the keys of GameController.handleKeyCommand: 12 and 13 enter and
     * leave option one (6 and 7), 14 and 15 option two (13 and 14), and 10, the shop, arms the wait
     * for it in 9 and 11 (openMenu) and in 22 and 25 (openHelp). Does nothing once finished.
     */
    public static void onMenuCommand(int key) {
        if (isDone()) {
            return;
        }
        // && binds tighter than ||. For example, state 6 with key 12 moves to 7, and state 14 with
        // key 15 moves back to 13.
        if (state == 6 && key == 12 || state == 13 && key == 14) {
            changeState((byte) (state + 1), true);
        } else if (state == 7 && key == 13 || state == 14 && key == 15) {
            changeState((byte) (state - 1), true);
        } else if ((state == 9 || state == 11) && key == 10) {
            openMenu();
        } else if ((state == 22 || state == 25) && key == 10) {
            openHelp();
        }
    }

    public static Event getHint() {
        return hint;
    }

    public static int getHomeCol() {
        return homeCol;
    }

    public static int getHomeRow() {
        return homeRow;
    }

    /**
     * changeState detaches component 141 on every transition, so each step that wants it attaches
     * a freshly created one through this method.
     */
    private static void resetHint() {
        if (mapLayer != null) {
            mapLayer.addComponent(UnitRegistry.create(141));
        }

    }

    /**
     * Each cell spans 12 units. The layer goes two cells right of and one cell below the first
     * start cell. For example, start column 3 and row 2 give position (60, 36).
     */
    private static void moveToStart() {
        float x = startCols[0] + 2.0F;
        float y = startRows[0] + 1.0F;
        mapLayer.setPosition(x * 12.0F, y * 12.0F);
        resetHint();
    }

    /**
     * Anchors on the lower-right corner of the first exit cell. For example, cell (5,4) gives (72,
     * 60).
     */
    private static void moveToExit() {
        int col = exitCols[0];
        int row = exitRows[0] + 1;
        mapLayer.setPosition((col + 1) * 12, row * 12);
        resetHint();
    }

    /**
     * Adding 0.5 centers the layer in the bonus cell, so cell (4,5) gives (54, 66).
     */
    private static void moveToBonus() {
        float x = bonusCols[0] + 0.5F;
        float y = bonusRows[0] + 0.5F;
        mapLayer.setPosition(x * 12.0F, y * 12.0F);
        resetHint();
    }

    /**
     * Centers the layer in the chosen exit cell, col*12+6 and row*12+6. Unlike the other move
     * helpers, it does not attach the hint.
     */
    private static void moveToExitSlot(int slot) {
        int col = exitCols[slot];
        int row = exitRows[slot];
        mapLayer.setPosition(col * 12 + 6, row * 12 + 6);
    }

    private static void showStartLayout() {
        MapMarkers.markArea(startCols, startRows);
    }

    /**
     * Only acts in state 7 on an exit cell that is not yet flagged. The first placement (count 1)
     * flags that slot and moves the hint to the other one. The second placement (count 2) enters
     * the timed state 1 with a fresh timer.
     */
    public static void placeMarker(int col, int row) {
        if (state == 7) {
            int placedSlot = -1;

            for (int slot = 0; slot < 2; ++slot) {
                if (exitCols[slot] == col && exitRows[slot] == row) {
                    placedSlot = slot;
                    break;
                }
            }

            // A cell outside both slots, or one already flagged, is ignored and is not counted.
            if (placedSlot == -1 || placedFlags[placedSlot]) {
                return;
            }
            // Only the first placement sets its flag, so at most one placedFlags entry is true at
            // any time.
            ++placedCount;
            if (placedCount < 2) {
                placedFlags[placedSlot] = true;
                int freeSlot = -1;

                for (int slot = 0; slot < 2; ++slot) {
                    if (!placedFlags[slot]) {
                        freeSlot = slot;
                        break;
                    }
                }

                // With exactly one slot flagged, the loop always finds the other one, so freeSlot
                // is never -1 here.
                moveToExitSlot(freeSlot);
            } else {
                tickCounter = 0;
                changeState((byte) 1, true);
            }
        }
    }

    public static void cancelDialog() {
        if (!isDone()) {
            // Passes refresh false, so the step ends with a repaint rather than a softkey update.
            changeState((byte) 17, false);
        }
    }

    public static void onRetry() {
        if (!isDone()) {
            // Step 16 already moves the layer to the exit cell, which attaches the hint.
            changeState((byte) 16, true);
            resetHint();
        }
    }

    /**
     * startGame, onContinue and onClose all enter the pause from the current step. Which step
     * follows is decided when the pause ends, from previousState.
     */
    public static void startGame() {
        if (!isDone()) {
            tickCounter = 0;
            changeState((byte) 1, true);
        }
    }

    /**
     * Centers the layer in the chosen next cell, the same way moveToExitSlot does for exit cells.
     */
    private static void moveToNextSlot(int slot) {
        int col = nextCols[slot];
        int row = nextRows[slot];
        mapLayer.setPosition(col * 12 + 6, row * 12 + 6);
    }

    /**
     * Works like placeMarker, but for step 14 and the nextCols and nextRows slots. The second
     * accepted cell enters the pause.
     */
    public static void placeNext(int col, int row) {
        if (state == 14) {
            int connectedSlot = -1;

            for (int slot = 0; slot < 2; ++slot) {
                if (nextCols[slot] == col && nextRows[slot] == row) {
                    connectedSlot = slot;
                    break;
                }
            }

            if (connectedSlot == -1 || connectedFlags[connectedSlot]) {
                return;
            }
            ++connectedCount;
            if (connectedCount < 2) {
                connectedFlags[connectedSlot] = true;
                int freeSlot = -1;

                for (int slot = 0; slot < 2; ++slot) {
                    if (!connectedFlags[slot]) {
                        freeSlot = slot;
                        break;
                    }
                }

                moveToNextSlot(freeSlot);
            } else {
                tickCounter = 0;
                changeState((byte) 1, true);
            }
        }
    }

    /**
     * Kind 0 replaces the player and pauses. Kind 27 pauses only if it lands on the bonus cell and
     * otherwise sends the sequence back to step 22. Kind 37 pauses. Other kinds are ignored.
     */
    public static void onHit(Event event) {
        int type = event.getKind();
        if (!isDone()) {
            if (type == 0) {
                player = event;
                tickCounter = 0;
                changeState((byte) 1, true);
            } else if (type == 27) {
                int col = event.getCellX();
                int row = event.getCellY();
                boolean onBonus = false;
                int i = 0;

                for (int length = bonusCols.length; i < length; ++i) {
                    if (bonusCols[i] == col && bonusRows[i] == row) {
                        onBonus = true;
                        break;
                    }
                }

                if (onBonus) {
                    tickCounter = 0;
                    changeState((byte) 1, true);
                } else {
                    changeState((byte) 22, true);
                }
            } else if (type == 37) {
                tickCounter = 0;
                changeState((byte) 1, true);
            }

        }
    }

    public static void onContinue() {
        if (!isDone()) {
            tickCounter = 0;
            changeState((byte) 1, true);
        }
    }

    public static void onClose() {
        if (!isDone()) {
            tickCounter = 0;
            changeState((byte) 1, true);
        }
    }

    public static boolean resume(boolean checkOnly) {
        // With checkOnly set, reports whether the current step belongs to a group that can be
        // restarted: true for 2 to 28, false otherwise. Without it, restarts the group at its
        // first step with refresh false and always returns false. For example, state 24 restarts
        // at 21.
        switch (state) {
            case 2:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 2, false);
                return false;
            case 3:
            case 4:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 3, false);
                return false;
            case 5:
            case 6:
            case 7:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 5, false);
                return false;
            case 8:
            case 9:
            case 10:
            case 11:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 8, false);
                return false;
            case 12:
            case 13:
            case 14:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 12, false);
                return false;
            case 15:
            case 16:
            case 17:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 15, false);
                return false;
            case 18:
            case 19:
            case 20:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 18, false);
                return false;
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 21, false);
                return false;
            case 26:
            case 27:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 26, false);
                return false;
            case 28:
                if (checkOnly) {
                    return true;
                }

                changeState((byte) 28, false);
                return false;
            case 29:
            case 30:
            default:
                if (checkOnly) {
                    return false;
                }

                // States 29, 30, -1, 0, 1 and unknown values re-enter themselves. For -1 this runs
                // changeState(-1), which leaves the screen flags set.
                changeState(state, false);
                return false;
        }
    }

    public static void setupBoard() {
        int[][] cellIds = {
            {
                327812
            }
        };
        // Builds a kind-3 event from a one-cell id grid on layer -1. game must already be set by
        // initialize.
        mapLayer = game.getItems().createEvent((byte) 3, cellIds, game);
        mapLayer.setLayer(-1);
        mapLayer.setVisible(true);
        ItemList level = game.getItems();
        int count = level.count;

        // Takes the first kind-0 item standing on the first exit cell. If none is found, player
        // keeps its previous value.
        for (int i = 0; i < count; ++i) {
            Event event;
            if ((event = game.getItems().items[i]).getKind() == 0 && event.getCellX() == exitCols[0] && event.getCellY() == exitRows[0]) {
                player = event;
                return;
            }
        }

    }

    public static boolean isDone() {
        return state == 30;
    }

    private static void loadMessage() {
        message = GameOverlay.getString(211);
    }

    public static DataStream saveState(DataStream stream) {
        // The pause (1) and a wait for a screen (-1) cannot be restored, so the state that led
        // there is written in their place.
        stream.writeByte(state == 1 || state == -1 ? previousState : state);

        // Four booleans follow the state byte: the two exit flags, then the two next flags.
        // restoreState reads them back in this order.
        int i;
        for (i = 0; i < 2; ++i) {
            stream.writeBoolean(placedFlags[i]);
        }

        for (i = 0; i < 2; ++i) {
            stream.writeBoolean(connectedFlags[i]);
        }

        return stream;
    }

    public static DataStream restoreState(DataStream stream) {
        byte savedState = stream.readByte();
        // Rebuilds the counts from the flags. Since only the first placement in each pair is
        // flagged, a restored count is 0 or 1.
        placedCount = 0;
        connectedCount = 0;
        int i = 0;

        for (int slots = 2; i < slots; ++i) {
            placedFlags[i] = stream.readBoolean();
            if (placedFlags[i]) {
                ++placedCount;
            }
        }

        i = 0;

        for (int slots = 2; i < slots; ++i) {
            connectedFlags[i] = stream.readBoolean();
            if (connectedFlags[i]) {
                ++connectedCount;
            }
        }

        // Saved steps reopen at the start of their group, much like resume, but 3 and 4 reopen at
        // 2, and 28 goes straight to the finished state 30. Other values, including 0, 29 and 30,
        // are entered as saved.
        switch (savedState) {
            case 2:
                changeState((byte) 2, false);
                break;
            case 3:
                changeState((byte) 2, false);
                break;
            case 4:
                changeState((byte) 2, false);
                break;
            case 5:
                changeState((byte) 5, false);
                break;
            case 6:
                changeState((byte) 5, false);
                break;
            case 7:
                changeState((byte) 5, false);
                break;
            case 8:
                changeState((byte) 8, false);
                break;
            case 9:
                changeState((byte) 8, false);
                break;
            case 10:
                changeState((byte) 8, false);
                break;
            case 11:
                changeState((byte) 8, false);
                break;
            case 12:
                changeState((byte) 12, false);
                break;
            case 13:
                changeState((byte) 12, false);
                break;
            case 14:
                changeState((byte) 12, false);
                break;
            case 15:
                changeState((byte) 15, false);
                break;
            case 16:
                changeState((byte) 15, false);
                break;
            case 17:
                changeState((byte) 15, false);
                break;
            case 18:
                changeState((byte) 18, false);
                break;
            case 19:
                changeState((byte) 18, false);
                break;
            case 20:
                changeState((byte) 18, false);
                break;
            case 21:
                changeState((byte) 21, false);
                break;
            case 22:
                changeState((byte) 21, false);
                break;
            case 23:
            case 24:
                changeState((byte) 21, false);
                break;
            case 25:
                changeState((byte) 21, false);
                break;
            case 26:
                changeState((byte) 26, false);
                break;
            case 27:
                changeState((byte) 26, false);
                break;
            case 28:
                changeState((byte) 30, false);
                break;
            default:
                changeState(savedState, false);
        }

        return stream;
    }

    /**
     * Returns everything to its pre-initialize values. The flag arrays are cleared in place. game,
     * tiles and mapLayer become null, so initialize and setupBoard must run again before update,
     * draw or the move helpers are used.
     */
    public static void reset() {
        state = 0;
        game = null;
        pendingKeyCode = 0;
        cancelPressed = false;
        transitionPending = false;
        menuOpen = helpOpen = settingsOpen = false;
        previousState = 0;
        tickCounter = 0;
        hint = null;
        player = null;
        mapLayer = null;
        tiles = null;
        tileWidths = null;
        tileHeights = null;
        message = null;
        placedCount = 0;

        int i;
        for (i = 0; i < placedFlags.length; ++i) {
            placedFlags[i] = false;
        }

        connectedCount = 0;

        for (i = 0; i < connectedFlags.length; ++i) {
            connectedFlags[i] = false;
        }

    }

    /**
     * Fetches text 211 again into message, the same way initialize does.
     */
    public static void reloadMessage() {
        loadMessage();
    }
}
