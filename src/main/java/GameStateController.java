/*
 * Runs a scripted sequence of numbered steps kept in the static byte state, moving between them
 * through setState, which clears the current message, re-enables the camera and then applies that
 * step's entry actions: messages, highlight flags, board highlights and marker placement. Steps
 * advance from handleTick (queued key events and a timed interstitial at state 1), from key press
 * and release callbacks, from cell selections and from map sprite events. render draws one of six
 * animated images chosen by the current state, and saveState/loadState persist the state with two
 * pairs of filled-cell flags. initResources must run before handleTick or render, and createMap
 * before any step that moves the marker sprite.
 */
import javax.microedition.lcdui.Graphics;

public final class GameStateController {
    /**
     * Current step: -1 makes handleTick and render do nothing, 1 is the timed interstitial that
     * routes by previousState, and 30 ends the sequence, which makes isInTransition true.
     */
    public static byte state;
    /**
     * Changes only when setState moves to a different value, so re-entering the same step keeps
     * the step before it; state 1 reads this to choose where to go next.
     */
    private static byte previousState;
    private static MainCanvas gameCanvas;
    /**
     * Set from onKeyEvent on action 3 and consumed by handleTick, which resets it to -1; reset()
     * stores 0, which handleTick also treats as a pending key, so the first tick after reset only
     * clears it.
     */
    private static int pendingKey;
    /**
     * Queues a single advance of the current step; handleTick acts on it and clears it in one
     * pass.
     */
    private static boolean eventPending;
    public static int frameDelay;
    /**
     * Set together with state = -1 when key 10 is released in state 22 or 25, and cleared by
     * beginMenu.
     */
    private static boolean restartRequested;
    /**
     * Set together with state = -1 when key 10 is released in state 9 or 11, and cleared by
     * beginPlay.
     */
    private static boolean exitRequested;
    /**
     * Set when a message is open and key code 53 arrives with action 0; handleTick turns it into
     * eventPending.
     */
    private static boolean keyPending;
    /**
     * Raised by resetState and lowered by beginTitle; nothing else in this class reads it.
     */
    private static boolean stopped;
    /**
     * Milliseconds, or whatever unit delta uses, spent in state 1 during Alerts phase 2; every
     * caller that enters state 1 zeroes it first so the 1499 threshold starts fresh.
     */
    private static int elapsedTicks;
    /**
     * Images loaded from resourceIds in the same order, so layers[2], layers[3] and layers[5] in
     * render refer to the third, fourth and sixth id.
     */
    private static AnimatedImage[] layers;
    /**
     * Parallel to layers, caching each image's size at load time.
     */
    private static int[] layerWidths;
    private static int[] layerHeights;
    /**
     * Set by createMap, setPlayer or a kind-0 sprite event; handleTick reads its action and
     * attaches a status label to it, so it must be non-null before states 15 to 17 or 22 to 25 are
     * left through state 1.
     */
    private static MapObject player;
    /**
     * Map object 37, captured when an event advances state 2 to 3.
     */
    private static MapObject effectSprite;
    /**
     * Marker object spawned by createMap; the move and select helpers position it, and piece 141
     * is attached to it or detached from it.
     */
    private static MapObject mapSprite;
    /**
     * Text drawn centered on screen during state 1; filled by loadLabel.
     */
    private static String label;
    /**
     * Six bitmap ids loaded by initResources and released again when setState enters state 30.
     */
    private static final int[] resourceIds;
    /**
     * Eight tile columns forming a 4×2 block, paired index by index with yOffsets: columns 43 to
     * 46 on rows 28 and 29, shifted by Constants.mapOriginX; moveCursorC highlights the block and
     * moveCursorA uses its first tile.
     */
    private static final int[] xOffsets;
    private static final int[] yOffsets;
    /**
     * Equal to the first tile of the xOffsets/yOffsets block.
     */
    private static final int boardX;
    private static final int boardY;
    /**
     * Two target tiles at column 48 on rows 32 and 33, relative to mapOriginX; index 0 also
     * anchors moveCursorB and the player search in createMap.
     */
    private static final int[] cellXs;
    private static final int[] cellYs;
    /**
     * Counts onCellSelected calls in state 7; reaching 2 ends that step, and loadState rebuilds it
     * from cellFilled.
     */
    private static int placedA;
    /**
     * Which of the two cellXs/cellYs tiles have been filled; saved and restored by
     * saveState/loadState.
     */
    private static boolean[] cellFilled;
    /**
     * Second pair of targets, tiles (47,34) and (48,34) relative to mapOriginX, used in states 12
     * to 14.
     */
    private static final int[] altCellXs;
    private static final int[] altCellYs;
    /**
     * Counts onCellSelectedB calls in state 14, and loadState rebuilds it from altCellFilled.
     */
    private static int placedB;
    private static boolean[] altCellFilled;
    /**
     * Single hint tile (47,33) relative to mapOriginX; state 21 highlights it, and a kind-27
     * sprite ending on it passes the step.
     */
    private static final int[] hintXs;
    private static final int[] hintYs;

    static {
        GameStateController.eventPending = false;
        GameStateController.frameDelay = 20;
        resourceIds = new int[] { 131228, 131110, 131187, 131155, 131275, 131208 };
    }
    
    public static void setPlayer(final MapObject player) {
        GameStateController.player = player;
    }
    
    public static AnimatedImage[] getLayers() {
        return GameStateController.layers;
    }
    
    /**
     * The canvas stored here is what createMap and handleTick later use to reach the map. All
     * three arrays are sized from resourceIds, so adding an id adds an image and a size slot
     * without further changes.
     */
    public static void initResources(final MainCanvas canvas) {
        GameStateController.gameCanvas = canvas;
        final int[] array = GameStateController.resourceIds;
        GameStateController.layers = new AnimatedImage[array.length];
        GameStateController.layerWidths = new int[array.length];
        GameStateController.layerHeights = new int[array.length];
        for (int i = 0; i < GameStateController.layers.length; ++i) {
            GameStateController.layers[i] = MenuBuilder.getBitmap(array[i]);
            GameStateController.layerWidths[i] = GameStateController.layers[i].getWidth();
            GameStateController.layerHeights[i] = GameStateController.layers[i].getHeight();
        }
        loadLabel();
    }
    
    public static boolean isExitRequested() {
        return GameStateController.exitRequested;
    }
    
    public static boolean isRestartRequested() {
        return GameStateController.restartRequested;
    }
    
    public static boolean isStopped() {
        return GameStateController.stopped;
    }
    
    /**
     * Setting state to -1 makes handleTick and render idle until a begin method calls setState
     * again.
     */
    public static void resetState() {
        GameStateController.stopped = true;
        GameStateController.state = -1;
    }
    
    /**
     * setState runs the full entry logic for state 10 first, and only then is the exit flag
     * lowered.
     */
    public static void beginPlay() {
        setState((byte)10, true);
        GameStateController.exitRequested = false;
    }
    
    public static void beginMenu() {
        setState((byte)23, true);
        GameStateController.restartRequested = false;
    }
    
    public static void beginTitle() {
        setState((byte)20, true);
        GameStateController.stopped = false;
    }
    
    /**
     * Order matters: an idle or finished state returns at once, a queued key is converted into
     * eventPending and the tick ends, otherwise images animate, the player check may force state
     * 18, a queued event advances the step, and state 1 runs its timer. The return value is -1 on
     * every path.
     */
    public static int handleTick(final int delta) {
        if (isInTransition() || GameStateController.state == -1) {
            return -1;
        }
        // Only pendingKey 1 or keyPending produce an event, and any other pending key value is
        // simply dropped. Returning here means images do not animate and the event is handled on
        // the next tick, not this one.
        if (GameStateController.pendingKey != -1 || GameStateController.keyPending) {
            switch (GameStateController.pendingKey) {
                case 1: {
                    GameStateController.eventPending = true;
                    break;
                }
            }
            if (GameStateController.keyPending) {
                GameStateController.eventPending = true;
            }
            GameStateController.pendingKey = -1;
            GameStateController.keyPending = false;
            return -1;
        }
        // Skipped on ticks that consumed a key, so those ticks do not advance the animations.
        for (int i = 0; i < GameStateController.layers.length; ++i) {
            GameStateController.layers[i].update(delta);
        }
        // In states 15 to 17, a player action of 4 or 1 moves the camera to the player and jumps
        // straight to state 18; once there the condition is false, so this fires once.
        if (GameStateController.player != null && (GameStateController.state == 17 || GameStateController.state == 16 || GameStateController.state == 15) && (GameStateController.player.getAction() == 4 || GameStateController.player.getAction() == 1)) {
            Alerts.focusObject(GameStateController.player);
            setState((byte)18, true);
        }
        // Each listed state moves to its successor when the event is handled: 2→3, 3→4, 5→6, 8→9,
        // 12→13, 15→16, 18→19, 21→22, 26→27 and 28→30. For any other state the event does nothing,
        // because the flag is cleared below either way.
        if (GameStateController.eventPending) {
            switch (GameStateController.state) {
                case 2: {
                    // Object 37 is looked up before the switch to state 3, so getEffectSprite
                    // returns it from that step onward.
                    GameStateController.effectSprite = GameStateController.gameCanvas.getMap().getObject(37);
                    setState((byte)3, true);
                    break;
                }
                case 3: {
                    setState((byte)4, true);
                    break;
                }
                case 5: {
                    setState((byte)6, true);
                    break;
                }
                case 8: {
                    setState((byte)9, true);
                    break;
                }
                case 12: {
                    setState((byte)13, true);
                    break;
                }
                case 18: {
                    moveCursorB();
                    setState((byte)19, true);
                    break;
                }
                case 15: {
                    moveCursorB();
                    setState((byte)16, true);
                    break;
                }
                case 21: {
                    setState((byte)22, true);
                    break;
                }
                case 26: {
                    moveCursorB();
                    setState((byte)27, true);
                    break;
                }
                case 29: {
                    if (0 == ((Object[])null).length) {
                        setState((byte)30, true);
                        break;
                    }
                    setState((byte)29, true);
                    break;
                }
                case 28: {
                    // Going from 28 to 30 ends the sequence, and setState then releases the loaded
                    // images.
                    GameStateController.elapsedTicks = 0;
                    setState((byte)30, true);
                    break;
                }
            }
            GameStateController.eventPending = false;
        }
        // state 1 waits about 1.5 seconds before moving on to the step after the previous state
        if (GameStateController.state == 1 && Alerts.getPhase() == 2) {
            GameStateController.elapsedTicks += delta;
            if (GameStateController.elapsedTicks > 1499) {
                // The board cursor is cleared before routing, and only the step entered here can
                // set it again.
                Board2.setCursor(-1);
                // Routing after the interstitial: 9–11→12, 4→5, 16/17→18, 14→15, 27→28, 7→8,
                // 19/20→21 and 22–25→26. A previousState that is not listed leaves state at 1, and
                // because elapsedTicks is not zeroed here, this block runs again on each later
                // phase-2 tick.
                switch (GameStateController.previousState) {
                    case 9:
                    case 10:
                    case 11: {
                        setState((byte)12, true);
                        break;
                    }
                    case 4: {
                        setState((byte)5, true);
                        break;
                    }
                    case 16:
                    case 17: {
                        Alerts.focusObject(GameStateController.player);
                        setState((byte)18, true);
                        break;
                    }
                    case 14: {
                        setState((byte)15, true);
                        break;
                    }
                    case 27: {
                        setState((byte)28, true);
                        // Leaving step 27 clears both the cell highlights and the target
                        // highlights, since state 28 sets neither.
                        Board2.highlightCells(null, null);
                        Board2.highlightTargets(null, null);
                        break;
                    }
                    case 7: {
                        setState((byte)8, true);
                        break;
                    }
                    case 19:
                    case 20: {
                        setState((byte)21, true);
                        break;
                    }
                    case 22:
                    case 23:
                    case 24:
                    case 25: {
                        // The label from piece 139 gets lifetime -1 and stays on the player while
                        // state 26 begins; this dereferences player, so it must already be set.
                        final StatusLabel statusLabel = PieceRegistry.get(139);
                        GameStateController.player.attach(statusLabel).setLifetime(-1);
                        setState((byte)26, true);
                        break;
                    }
                }
                // Runs after every routing attempt once the wait has passed, including when no
                // case matched.
                Checkpoint.record();
            }
        }
        return -1;
    }
    
    /**
     * Nothing is drawn while idle (-1) or finished (30). State 1 draws only the label and returns,
     * and other states draw at most one image chosen by the switch below.
     */
    public static void render(final DrawSurface surface) {
        if (isInTransition() || GameStateController.state == -1) {
            return;
        }
        if (GameStateController.state == 1) {
            if (Alerts.getPhase() == 2) {
                final Graphics graphics = surface.getGraphics();
                final BitmapFont font = DCmDollars.getFont();
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so x is the text's center and y
                // its top. Example: a 240×320 screen with a 14-pixel line gives x = 120 and y =
                // 160 − 7 = 153, which centers the line vertically.
                final int x = ScreenMetrics.getWidth() / 2;
                final int y = ScreenMetrics.getHeight() / 2 - font.getLineHeight() / 2;
                font.drawString(graphics, GameStateController.label, x, y, 17);
            }
            return;
        }
        final Graphics graphics = surface.getGraphics();
        if (isInTransition()) {
            return;
        }
        // In state 23 this picks which image marks the selected cell and whether its position is
        // adjusted.
        final boolean animate = Alerts.isAnimating();
        final int screenHeight = ScreenMetrics.getHeight();
        switch (GameStateController.state) {
            // States 24 and 10 draw the third image at the card screen's title x and cost-label y.
            case 24: {
                final int titleX = CardSelectScreen.getTitleX();
                final int costLabelY = CardSelectScreen.getCostLabelY();
                GameStateController.layers[2].draw(graphics, titleX, costLabelY);
                break;
            }
            // States 6, 9, 13 and 22 place the fourth image half of image 131121's width to the
            // right of a menu label's left edge, and that image's height above the bottom.
            // Example: width 40, label left 100 and a 320-pixel screen with height 30 give (120,
            // 290).
            case 6: {
                final int width = ResourceHandles.acquire(131121, true).getWidth();
                GameStateController.layers[3].draw(graphics, width / 2 + MenuBuilder.getOptionOneLabel().left, screenHeight - ResourceHandles.acquire(131121, true).getHeight());
                break;
            }
            case 9: {
                final int width = ResourceHandles.acquire(131121, true).getWidth();
                GameStateController.layers[3].draw(graphics, width / 2 + MenuBuilder.getTitleLabel().left, screenHeight - ResourceHandles.acquire(131121, true).getHeight());
                break;
            }
            case 10: {
                final int titleX = CardSelectScreen.getTitleX();
                final int costLabelY = CardSelectScreen.getCostLabelY();
                GameStateController.layers[2].draw(graphics, titleX, costLabelY);
                break;
            }
            // A counter y of 0 skips drawing in state 20.
            case 20: {
                final int counterX = Counter.getX();
                final int counterY = Counter.getY();
                if (counterY != 0) {
                    GameStateController.layers[2].draw(graphics, counterX, counterY);
                    break;
                }
                break;
            }
            case 13: {
                final int width = ResourceHandles.acquire(131121, true).getWidth();
                GameStateController.layers[3].draw(graphics, width / 2 + MenuBuilder.getOptionTwoLabel().left, screenHeight - ResourceHandles.acquire(131121, true).getHeight());
                break;
            }
            case 23: {
                // Nothing is drawn until the card screen reports it is ready.
                if (!CardSelectScreen.isReady()) {
                    break;
                }
                int column = CardSelectScreen.getColumnX();
                int row = CardSelectScreen.getRowY();
                AnimatedImage marker;
                if (animate) {
                    marker = GameStateController.layers[5];
                }
                else {
                    // The static marker is raised 8 pixels and shifted right by half its width
                    // plus half the gap between its width and the cell width. Both branches
                    // compute the absolute difference. Example: marker 20 and cell 30 give
                    // centering 5 and a shift of 15; marker 40 and cell 30 give centering 5 and a
                    // shift of 25.
                    marker = GameStateController.layers[3];
                    row -= 8;
                    final int cellWidth = CardSelectScreen.getCellWidth();
                    int centering;
                    if (marker.getWidth() > cellWidth) {
                        centering = (marker.getWidth() - cellWidth) / 2;
                    }
                    else {
                        centering = (cellWidth - marker.getWidth()) / 2;
                    }
                    column += marker.getWidth() / 2 + centering;
                }
                marker.draw(graphics, column, row);
                break;
            }
            case 22: {
                final int width = ResourceHandles.acquire(131121, true).getWidth();
                GameStateController.layers[3].draw(graphics, width / 2 + MenuBuilder.getTitleLabel().left, screenHeight - ResourceHandles.acquire(131121, true).getHeight());
                break;
            }
        }
    }
    
    /**
     * While the interstitial runs, every event is flagged consumed; in other states the event is
     * left as it is.
     */
    public static void applyInput(final GameEvent gameEvent) {
        if (isInTransition()) {
            return;
        }
        if (GameStateController.state == 1) {
            gameEvent.consumed = true;
        }
    }
    
    /**
     * Two independent paths: action 3 stores the key for handleTick to read, and action 0 with key
     * code 53 queues an advance, but only while a message is open.
     */
    public static void onKeyEvent(final int pendingKey, final int action, final int keyCode) {
        if (action == 3) {
            GameStateController.pendingKey = pendingKey;
        }
        if (Alerts.isMessageOpen() && action == 0 && keyCode == 53) {
            GameStateController.keyPending = true;
        }
    }
    
    public static byte getState() {
        return GameStateController.state;
    }
    
    /**
     * Every call clears the current message, detaches piece 141 from the marker, turns the camera
     * on and sets Alerts mode 2 before the state-specific actions. The nested switches act as one
     * lookup on the new state; a state with no case gets only these common steps and the
     * bookkeeping after the switch.
     */
    public static void setState(final byte state, final boolean animated) {
        Alerts.clearMessage();
        // The marker does not exist before createMap, so the detach is skipped then. The helpers
        // that reposition the marker dereference it without this check.
        if (GameStateController.mapSprite != null) {
            GameStateController.mapSprite.detach(141);
        }
        CameraControl.enabled = true;
        Alerts.setMode(2);
        switch (state) {
            case 24: {
                CameraControl.enabled = false;
                Alerts.setHighlights(true, false, false, false, false);
                break;
            }
            default: {
                switch (state) {
                    case 21: {
                        // Each message-showing state pairs two consecutive string ids as its
                        // message texts; the pairs run from 175/176 for state 2 to 193/194 for
                        // state 28.
                        Alerts.showMessage(MenuBuilder.getString(189), MenuBuilder.getString(190), null, true, false);
                        CameraControl.enabled = false;
                        Alerts.setHighlights(true, false, false, false, false);
                        // State 21 points the board at the hint tile; state 27 is left through
                        // state 1, which clears these highlights again.
                        Board2.highlightTargets(GameStateController.hintXs, GameStateController.hintYs);
                        break;
                    }
                    case 22: {
                        Alerts.setHighlights(true, false, false, false, false);
                        Board2.animationTick = 0;
                        break;
                    }
                    case 23: {
                        CameraControl.enabled = false;
                        CardSelectScreen.resetSelection();
                        break;
                    }
                    default: {
                        switch (state) {
                            case 12: {
                                Alerts.showMessage(MenuBuilder.getString(183), MenuBuilder.getString(184), null, true, false);
                                CameraControl.enabled = false;
                                Alerts.setHighlights(false, true, false, false, false);
                                Board2.highlightCells(GameStateController.altCellXs, GameStateController.altCellYs);
                                break;
                            }
                            case 13: {
                                Alerts.setHighlights(false, true, false, false, false);
                                Board2.animationTick = 0;
                                break;
                            }
                            case 14: {
                                Alerts.setHighlights(false, true, false, false, false);
                                // Puts the marker on the first unfilled alternate cell. Because
                                // only index 0 is tested, index 1 is chosen whenever index 0 is
                                // filled.
                                if (GameStateController.altCellFilled[0]) {
                                    selectCellB(1);
                                }
                                else {
                                    selectCellB(0);
                                }
                                // Reattaches piece 141, which the detach at the top of this method
                                // removed.
                                refreshMapSprite();
                                break;
                            }
                            case 15: {
                                Alerts.showMessage(MenuBuilder.getString(185), MenuBuilder.getString(186), null, true, false);
                                CameraControl.enabled = false;
                                Alerts.setHighlights(false, false, false, false, false);
                                break;
                            }
                            case 16: {
                                moveCursorB();
                                break;
                            }
                            case 17: {
                                CameraControl.enabled = false;
                                break;
                            }
                            case 18: {
                                Alerts.showMessage(MenuBuilder.getString(187), MenuBuilder.getString(188), null, true, false);
                                CameraControl.enabled = false;
                                Alerts.setHighlights(false, false, false, false, false);
                                break;
                            }
                            case 19: {
                                moveCursorB();
                                break;
                            }
                            case 20: {
                                CameraControl.enabled = false;
                                break;
                            }
                            default: {
                                switch (state) {
                                    case 5: {
                                        Alerts.showMessage(MenuBuilder.getString(179), MenuBuilder.getString(180), null, true, false);
                                        CameraControl.enabled = false;
                                        Alerts.setHighlights(false, false, true, false, false);
                                        Board2.highlightCells(GameStateController.cellXs, GameStateController.cellYs);
                                        break;
                                    }
                                    case 6: {
                                        Alerts.setHighlights(false, false, true, false, false);
                                        break;
                                    }
                                    case 7: {
                                        Alerts.setHighlights(false, false, true, false, false);
                                        // Same choice as state 14, made over the first pair of
                                        // cells.
                                        if (GameStateController.cellFilled[0]) {
                                            selectCellA(1);
                                        }
                                        else {
                                            selectCellA(0);
                                        }
                                        refreshMapSprite();
                                        break;
                                    }
                                    default: {
                                        switch (state) {
                                            case 2: {
                                                Alerts.setSkipEnabled(false);
                                                Alerts.showMessage(MenuBuilder.getString(175), MenuBuilder.getString(176), null, true, false);
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(false, false, false, false, false);
                                                break;
                                            }
                                            case 3: {
                                                Alerts.setSkipEnabled(false);
                                                Alerts.showMessage(MenuBuilder.getString(177), MenuBuilder.getString(178), null, true, false);
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(false, false, false, false, false);
                                                break;
                                            }
                                            case 4: {
                                                Alerts.setSkipEnabled(false);
                                                // State 4 highlights the 4×2 block and then places
                                                // the marker at the block's first tile, in that
                                                // order.
                                                Board2.setCursor(-108);
                                                moveCursorC();
                                                moveCursorA();
                                                break;
                                            }
                                            case 8: {
                                                Alerts.showMessage(MenuBuilder.getString(181), MenuBuilder.getString(182), null, true, false);
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(true, false, false, false, false);
                                                break;
                                            }
                                            case 9: {
                                                Alerts.setHighlights(true, false, false, false, false);
                                                Board2.animationTick = 0;
                                                break;
                                            }
                                            case 10: {
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(true, false, false, false, false);
                                                break;
                                            }
                                            case 11: {
                                                Alerts.setHighlights(true, false, false, false, false);
                                                moveCursorB();
                                                break;
                                            }
                                            case 25: {
                                                Alerts.setHighlights(true, false, false, false, false);
                                                // Centers the marker on the hint tile.
                                                moveHint();
                                                break;
                                            }
                                            case 27: {
                                                moveCursorB();
                                                Board2.animationTick = 0;
                                                break;
                                            }
                                            case 26: {
                                                Alerts.showMessage(MenuBuilder.getString(191), MenuBuilder.getString(192), null, true, false);
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(false, false, false, false, false);
                                                break;
                                            }
                                            case 28: {
                                                Alerts.showMessage(MenuBuilder.getString(193), MenuBuilder.getString(194), null, true, false);
                                                CameraControl.enabled = false;
                                                Alerts.setHighlights(false, false, false, false, false);
                                                break;
                                            }
                                            case 1: {
                                                // State 1 refreshes here and again after the switch,
                                                // since it is neither 23 nor 24.
                                                Alerts.refresh();
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // previousState is kept when the same state is entered again. Example: 7→1 stores 7, and
        // state 1 then routes to 8; re-entering 6 from the key-34 release leaves the older value
        // in place.
        if (GameStateController.state != state) {
            GameStateController.previousState = GameStateController.state;
        }
        GameStateController.state = state;
        // state 30 ends the sequence and frees its resources
        if (state == 30) {
            for (int i = 0; i < GameStateController.resourceIds.length; ++i) {
                ResourceHandles.release(GameStateController.resourceIds[i]);
            }
            // Releases all twenty text ids used by the step messages, shows the main menu and
            // turns every highlight flag back on.
            preloadSounds();
            MenuBuilder.setMainMenuVisible(true);
            Alerts.setHighlights(true, true, true, true, true);
        }
        // States 23 and 24 skip both refresh calls, so the card screen keeps whatever Alerts
        // showed before.
        if (GameStateController.state != 23 && GameStateController.state != 24) {
            if (animated) {
                Alerts.refreshAnimated();
            }
            else {
                Alerts.refresh();
            }
        }
    }
    
    /**
     * Repeats the marker placement of a state's entry actions without changing state, re-running
     * setState, or reattaching piece 141 in states 7 and 14; those two always use cell index 0.
     */
    public static void onStateEnter(final int enteredState) {
        switch (enteredState) {
            case 4: {
                moveCursorC();
                moveCursorA();
                return;
            }
            case 7: {
                selectCellA(0);
                return;
            }
            case 11: {
                moveCursorB();
                return;
            }
            case 14: {
                selectCellB(0);
                return;
            }
            case 19: {
                moveCursorB();
                return;
            }
            case 25: {
                moveHint();
                break;
            }
        }
    }
    
    /**
     * Maps indexes 0 to 19 onto the twenty text ids 175–194, the same set preloadSounds releases.
     * Any other index does nothing, and the text fetched is not kept.
     */
    public static void playSoundEffect(final int index) {
        if (index == 0) {
            TextStore.getText(176);
        }
        else if (index == 1) {
            TextStore.getText(194);
        }
        else if (index == 2) {
            TextStore.getText(175);
        }
        else if (index == 3) {
            TextStore.getText(177);
        }
        else if (index == 4) {
            TextStore.getText(179);
        }
        else if (index == 5) {
            TextStore.getText(181);
        }
        else if (index == 6) {
            TextStore.getText(183);
        }
        else if (index == 7) {
            TextStore.getText(185);
        }
        else if (index == 8) {
            TextStore.getText(187);
        }
        else if (index == 9) {
            TextStore.getText(189);
        }
        else if (index == 10) {
            TextStore.getText(191);
        }
        else if (index == 11) {
            TextStore.getText(193);
        }
        else if (index == 12) {
            TextStore.getText(178);
        }
        else if (index == 13) {
            TextStore.getText(180);
        }
        else if (index == 14) {
            TextStore.getText(182);
        }
        else if (index == 15) {
            TextStore.getText(184);
        }
        else if (index == 16) {
            TextStore.getText(186);
        }
        else if (index == 17) {
            TextStore.getText(188);
        }
        else if (index == 18) {
            TextStore.getText(190);
        }
        else if (index == 19) {
            TextStore.getText(192);
        }
    }
    
    /**
     * Releases the twenty ids with flag true, in the same order as the playSoundEffect indexes;
     * state 30 is the only caller here.
     */
    public static void preloadSounds() {
        TextStore.release(176, true);
        TextStore.release(194, true);
        TextStore.release(175, true);
        TextStore.release(177, true);
        TextStore.release(179, true);
        TextStore.release(181, true);
        TextStore.release(183, true);
        TextStore.release(185, true);
        TextStore.release(187, true);
        TextStore.release(189, true);
        TextStore.release(191, true);
        TextStore.release(193, true);
        TextStore.release(178, true);
        TextStore.release(180, true);
        TextStore.release(182, true);
        TextStore.release(184, true);
        TextStore.release(186, true);
        TextStore.release(188, true);
        TextStore.release(190, true);
        TextStore.release(192, true);
    }
    
    /**
     * Key presses drive branching steps: in 23 key 3→22, in 25 key 2→21, in 24 key 4→25 or key
     * 3→22, in 10 key 4→11 or key 3→9, and in 11 key 2→8. Other states and keys are ignored.
     */
    public static void onKeyPress(final int key) {
        if (isInTransition()) {
            return;
        }
        switch (GameStateController.state) {
            case 23: {
                if (key == 3) {
                    setState((byte)22, true);
                    break;
                }
                break;
            }
            case 25: {
                if (key == 2) {
                    setState((byte)21, true);
                    break;
                }
                break;
            }
            case 2: {
                if (key == 23) {
                    return;
                }
                break;
            }
            case 24: {
                if (key == 4) {
                    setState((byte)25, true);
                    break;
                }
                if (key == 3) {
                    setState((byte)22, true);
                    break;
                }
                break;
            }
            case 10: {
                if (key == 4) {
                    setState((byte)11, true);
                    break;
                }
                if (key == 3) {
                    setState((byte)9, true);
                    break;
                }
                break;
            }
            case 11: {
                if (key == 2) {
                    setState((byte)8, true);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Releases drive the remaining steps. Key 10 in 22/25 or 9/11 writes state = -1 directly,
     * without setState, so no entry actions, refresh or previousState update happen, and the
     * caller learns the outcome from restartRequested or exitRequested.
     */
    public static void onKeyRelease(final int key) {
        if (isInTransition()) {
            return;
        }
        switch (GameStateController.state) {
            case 22:
            case 25: {
                if (key == 10) {
                    GameStateController.restartRequested = true;
                    GameStateController.state = -1;
                    break;
                }
                break;
            }
            case 6: {
                if (key == 34) {
                    // Key 34 in state 6 enables all five menu labels and the menu unlock flag,
                    // then re-enters state 6 so its highlights are applied again.
                    MenuBuilder.getTitleLabel().enabled = true;
                    MenuBuilder.getOptionOneLabel().enabled = true;
                    MenuBuilder.getOptionTwoLabel().enabled = true;
                    MenuBuilder.getOptionThreeLabel().enabled = true;
                    MenuBuilder.getBackLabel().enabled = true;
                    Alerts.menuUnlocked = true;
                    setState((byte)6, true);
                    break;
                }
                if (key == 12) {
                    setState((byte)7, true);
                    break;
                }
                break;
            }
            case 9:
            case 11: {
                if (key == 10) {
                    GameStateController.exitRequested = true;
                    GameStateController.state = -1;
                    break;
                }
                break;
            }
            case 7: {
                if (key == 13) {
                    setState((byte)6, true);
                    break;
                }
                break;
            }
            case 13: {
                if (key == 14) {
                    setState((byte)14, true);
                    break;
                }
                break;
            }
            case 14: {
                if (key == 15) {
                    setState((byte)13, true);
                    break;
                }
                break;
            }
        }
    }
    
    public static MapObject getEffectSprite() {
        return GameStateController.effectSprite;
    }
    
    public static int getBoardX() {
        return GameStateController.boardX;
    }
    
    public static int getBoardY() {
        return GameStateController.boardY;
    }
    
    /**
     * Piece 141 is removed by every setState, so each step that wants it visible must call this
     * after the state change.
     */
    private static void refreshMapSprite() {
        if (GameStateController.mapSprite != null) {
            GameStateController.mapSprite.attach(PieceRegistry.get(141));
        }
    }
    
    /**
     * Uses float tile-to-pixel math with 16-pixel tiles, offsetting two tiles right and one down.
     * Example: tile (3,28) gives (80.0, 464.0).
     */
    private static void moveCursorA() {
        final int tileX = GameStateController.xOffsets[0];
        final int tileY = GameStateController.yOffsets[0];
        GameStateController.mapSprite.setPosition((tileX + 2) * 16.0f, (tileY + 1) * 16.0f);
        refreshMapSprite();
    }
    
    /**
     * Binary + binds tighter than <<, so each coordinate is (tile + 1) × 16. Example: tile (8,32)
     * gives (144, 528). It always uses the first target cell, even in the alternate-cell steps.
     */
    private static void moveCursorB() {
        final int tileX = GameStateController.cellXs[0];
        final int tileY = GameStateController.cellYs[0];
        GameStateController.mapSprite.setPixelPosition(tileX + 1 << 4, tileY + 1 << 4);
        refreshMapSprite();
    }
    
    /**
     * Adding 0.5 before scaling lands on the tile center. Example: tile (7,33) gives (120.0,
     * 536.0).
     */
    private static void moveHint() {
        final int tileX = GameStateController.hintXs[0];
        final int tileY = GameStateController.hintYs[0];
        GameStateController.mapSprite.setPosition((tileX + 0.5f) * 16.0f, (tileY + 0.5f) * 16.0f);
        refreshMapSprite();
    }
    
    /**
     * Integer tile center: tile × 16 + 8, so tile (8,33) gives (136, 536). Unlike the move
     * helpers, it does not reattach piece 141.
     */
    private static void selectCellA(final int index) {
        final int tileX = GameStateController.cellXs[index];
        final int tileY = GameStateController.cellYs[index];
        GameStateController.mapSprite.setPixelPosition((tileX << 4) + 8, (tileY << 4) + 8);
    }
    
    private static void moveCursorC() {
        Board2.highlightArea(GameStateController.xOffsets, GameStateController.yOffsets);
    }
    
    /**
     * Only state 7 reacts, and placedA counts calls rather than distinct cells. Example: the first
     * call on cell 0 sets placedA to 1, marks cell 0 filled and moves the marker to cell 1; the
     * second call reaches 2, lays out option one and enters state 1, which then routes 7→8.
     */
    public static void onCellSelected(final int tileX, final int tileY) {
        if (GameStateController.state == 7) {
            if (++GameStateController.placedA >= 2) {
                MenuBuilder.layoutOptionOne();
                GameStateController.elapsedTicks = 0;
                setState((byte)1, true);
                return;
            }
            // Expects the tile to be one of the two cellXs/cellYs pairs, since the found index is
            // used directly.
            int selected = -1;
            for (int i = 0; i < 2; ++i) {
                if (GameStateController.cellXs[i] == tileX && GameStateController.cellYs[i] == tileY) {
                    selected = i;
                    break;
                }
            }
            GameStateController.cellFilled[selected] = true;
            int next = -1;
            for (int j = 0; j < 2; ++j) {
                if (!GameStateController.cellFilled[j]) {
                    next = j;
                    break;
                }
            }
            selectCellA(next);
        }
    }
    
    /**
     * Enters 17 without animation; setState turns the camera off there.
     */
    public static void pauseGame() {
        if (isInTransition()) {
            return;
        }
        setState((byte)17, false);
    }
    
    public static void resumeGame() {
        if (isInTransition()) {
            return;
        }
        // Entering 16 already moves the marker; the extra refresh attaches piece 141 once more.
        setState((byte)16, true);
        refreshMapSprite();
    }
    
    /**
     * Starts the interstitial from the current state, so the step after it is chosen by the state
     * that was active here.
     */
    public static void restartGame() {
        if (isInTransition()) {
            return;
        }
        GameStateController.elapsedTicks = 0;
        setState((byte)1, true);
    }
    
    private static void selectCellB(final int index) {
        final int tileX = GameStateController.altCellXs[index];
        final int tileY = GameStateController.altCellYs[index];
        GameStateController.mapSprite.setPixelPosition((tileX << 4) + 8, (tileY << 4) + 8);
    }
    
    /**
     * Mirrors onCellSelected for the alternate cells in state 14. The second call lays out option
     * two and enters state 1, which routes 14→15.
     */
    public static void onCellSelectedB(final int tileX, final int tileY) {
        if (GameStateController.state == 14) {
            if (++GameStateController.placedB >= 2) {
                MenuBuilder.layoutOptionTwo();
                GameStateController.elapsedTicks = 0;
                setState((byte)1, true);
                return;
            }
            int selected = -1;
            for (int i = 0; i < 2; ++i) {
                if (GameStateController.altCellXs[i] == tileX && GameStateController.altCellYs[i] == tileY) {
                    selected = i;
                    break;
                }
            }
            GameStateController.altCellFilled[selected] = true;
            int next = -1;
            for (int j = 0; j < 2; ++j) {
                if (!GameStateController.altCellFilled[j]) {
                    next = j;
                    break;
                }
            }
            selectCellB(next);
        }
    }
    
    /**
     * The kind is read before the finished-state check. Kind 0 adopts the sender as player, and
     * kind 37 simply passes the step. Any other kind besides 27 is ignored.
     */
    public static void onSpriteEvent(final MapObject player) {
        final int kind = player.getKind();
        if (isInTransition()) {
            return;
        }
        if (kind == 0) {
            GameStateController.player = player;
            GameStateController.elapsedTicks = 0;
            setState((byte)1, true);
        }
        else {
            // A kind-27 sprite ending on any hint tile passes the step through state 1; anywhere
            // else sends the sequence back to state 22.
            if (kind == 27) {
                final int tileX = player.getTileX();
                final int tileY = player.getTileY();
                final int length = GameStateController.hintXs.length;
                boolean onHint = false;
                for (int i = 0; i < length; ++i) {
                    if (GameStateController.hintXs[i] == tileX && GameStateController.hintYs[i] == tileY) {
                        onHint = true;
                        break;
                    }
                }
                if (onHint) {
                    GameStateController.elapsedTicks = 0;
                    setState((byte)1, true);
                }
                else {
                    setState((byte)22, true);
                }
                return;
            }
            if (kind == 37) {
                GameStateController.elapsedTicks = 0;
                setState((byte)1, true);
            }
        }
    }
    
    /**
     * quitToTitle and quitToMenu have the same effect: a fresh interstitial routed by the current
     * state.
     */
    public static void quitToTitle() {
        if (isInTransition()) {
            return;
        }
        GameStateController.elapsedTicks = 0;
        setState((byte)1, true);
    }
    
    public static void quitToMenu() {
        if (isInTransition()) {
            return;
        }
        GameStateController.elapsedTicks = 0;
        setState((byte)1, true);
    }
    
    /**
     * With checkOnly, reports whether the current state belongs to a group with a restart point.
     * Otherwise it re-enters that group's first state without animation and returns false. Groups:
     * {2}, {3,4}, {5–7}, {8–11}, {12–14}, {15–17}, {18–20}, {21–25}, {26,27} and {28}; any other
     * state is re-entered as it stands.
     */
    public static boolean handleBack(final boolean checkOnly) {
        switch (GameStateController.state) {
            case 28: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)28, false);
                return false;
            }
            case 26:
            case 27: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)26, false);
                return false;
            }
            case 21:
            case 22:
            case 23:
            case 24:
            case 25: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)21, false);
                return false;
            }
            case 18:
            case 19:
            case 20: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)18, false);
                return false;
            }
            case 15:
            case 16:
            case 17: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)15, false);
                return false;
            }
            case 12:
            case 13:
            case 14: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)12, false);
                return false;
            }
            case 8:
            case 9:
            case 10:
            case 11: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)8, false);
                return false;
            }
            case 5:
            case 6:
            case 7: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)5, false);
                return false;
            }
            case 3:
            case 4: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)3, false);
                return false;
            }
            case 2: {
                if (checkOnly) {
                    return true;
                }
                setState((byte)2, false);
                return false;
            }
            default: {
                if (checkOnly) {
                    return false;
                }
                setState(GameStateController.state, false);
                return false;
            }
        }
    }
    
    /**
     * Spawns the marker as a type-3 object with a single frame, placed behind others at depth -1.
     * It then adopts the first kind-0 object standing on the first target cell as player. If none
     * matches, player keeps its earlier value. Requires initResources to have stored the canvas.
     */
    public static void createMap() {
        final int[][] frames = { { 131266 } };
        GameStateController.mapSprite = GameStateController.gameCanvas.getMap().spawnObject((byte)3, frames, GameStateController.gameCanvas);
        GameStateController.mapSprite.setDepth(-1);
        GameStateController.mapSprite.setVisible(true);
        final MapLayer map = GameStateController.gameCanvas.getMap();
        // The count is read once, so objects added to the map during the loop are not visited.
        final int count = map.objectCount;
        for (int i = 0; i < count; ++i) {
            final MapObject mapObject = GameStateController.gameCanvas.getMap().objects[i];
            if (mapObject.getKind() == 0 && mapObject.getTileX() == GameStateController.cellXs[0] && mapObject.getTileY() == GameStateController.cellYs[0]) {
                GameStateController.player = mapObject;
                return;
            }
        }
    }
    
    /**
     * True only in state 30; most handlers return early then, so the ended sequence ignores input
     * and events.
     */
    public static boolean isInTransition() {
        return GameStateController.state == 30;
    }
    
    private static void loadLabel() {
        GameStateController.label = MenuBuilder.getString(212);
    }
    
    /**
     * The layout is one state byte, then cellFilled[0] and [1], then altCellFilled[0] and [1];
     * loadState reads in exactly this order. The stream is returned so calls can be chained.
     */
    public static SaveStream saveState(final SaveStream saveStream) {
        saveStream.writeByte(GameStateController.state);
        for (int i = 0; i < 2; ++i) {
            saveStream.writeBoolean(GameStateController.cellFilled[i]);
        }
        for (int j = 0; j < 2; ++j) {
            saveStream.writeBoolean(GameStateController.altCellFilled[j]);
        }
        return saveStream;
    }
    
    public static SaveStream loadState(final SaveStream saveStream) {
        final byte savedState = saveStream.readByte();
        // The counters are rebuilt from the flags so that the remaining selections still finish
        // the step. Example: flags true,false give placedA 1, and the next onCellSelected in state
        // 7 completes it.
        GameStateController.placedA = 0;
        GameStateController.placedB = 0;
        for (int i = 0; i < 2; ++i) {
            GameStateController.cellFilled[i] = saveStream.readBoolean();
            if (GameStateController.cellFilled[i]) {
                ++GameStateController.placedA;
            }
        }
        for (int j = 0; j < 2; ++j) {
            GameStateController.altCellFilled[j] = saveStream.readBoolean();
            if (GameStateController.altCellFilled[j]) {
                ++GameStateController.placedB;
            }
        }
        // a restored game resumes at the first state of the saved step
        switch (savedState) {
            case 6: {
                setState((byte)5, false);
                break;
            }
            case 5: {
                setState((byte)5, false);
                break;
            }
            case 4: {
                setState((byte)2, false);
                break;
            }
            case 3: {
                setState((byte)2, false);
                break;
            }
            case 2: {
                setState((byte)2, false);
                break;
            }
            case 11: {
                setState((byte)8, false);
                break;
            }
            case 10: {
                setState((byte)8, false);
                break;
            }
            case 9: {
                setState((byte)8, false);
                break;
            }
            case 8: {
                setState((byte)8, false);
                break;
            }
            case 7: {
                setState((byte)5, false);
                break;
            }
            case 14: {
                setState((byte)12, false);
                break;
            }
            case 13: {
                setState((byte)12, false);
                break;
            }
            case 12: {
                setState((byte)12, false);
                break;
            }
            case 17: {
                setState((byte)15, false);
                break;
            }
            case 16: {
                setState((byte)15, false);
                break;
            }
            case 15: {
                setState((byte)15, false);
                break;
            }
            case 20: {
                setState((byte)18, false);
                break;
            }
            case 19: {
                setState((byte)18, false);
                break;
            }
            case 18: {
                setState((byte)18, false);
                break;
            }
            case 24: {
                setState((byte)21, false);
                break;
            }
            case 23: {
                setState((byte)21, false);
                break;
            }
            case 22: {
                setState((byte)21, false);
                break;
            }
            case 21: {
                setState((byte)21, false);
                break;
            }
            case 25: {
                setState((byte)21, false);
                break;
            }
            case 27: {
                setState((byte)26, false);
                break;
            }
            case 26: {
                setState((byte)26, false);
                break;
            }
            case 28: {
                setState((byte)30, false);
                break;
            }
            default: {
                setState(savedState, false);
                break;
            }
        }
        return saveStream;
    }
    
    /**
     * Returns the fields to their starting values without releasing any images. state becomes 0,
     * not -1, so handleTick and render are not idle afterward, and restartRequested, exitRequested
     * and stopped are left as they are.
     */
    public static void reset() {
        GameStateController.state = 0;
        GameStateController.gameCanvas = null;
        GameStateController.pendingKey = 0;
        GameStateController.keyPending = false;
        GameStateController.eventPending = false;
        GameStateController.previousState = 0;
        GameStateController.elapsedTicks = 0;
        GameStateController.effectSprite = null;
        GameStateController.player = null;
        GameStateController.mapSprite = null;
        GameStateController.layers = null;
        GameStateController.layerWidths = null;
        GameStateController.layerHeights = null;
        GameStateController.label = null;
        GameStateController.placedA = 0;
        for (int i = 0; i < GameStateController.cellFilled.length; ++i) {
            GameStateController.cellFilled[i] = false;
        }
        GameStateController.placedB = 0;
        for (int i = 0; i < GameStateController.altCellFilled.length; ++i) {
            GameStateController.altCellFilled[i] = false;
        }
    }
    
    public static void reloadLabel() {
        loadLabel();
    }
    
    static {
        // Only the x coordinates depend on Constants.mapOriginX; the y coordinates are absolute
        // rows. This block runs after the one at the top of the class, so every coordinate is set
        // before any method can use it.
        xOffsets = new int[] { 43 - Constants.mapOriginX, 44 - Constants.mapOriginX, 45 - Constants.mapOriginX, 46 - Constants.mapOriginX, 43 - Constants.mapOriginX, 44 - Constants.mapOriginX, 45 - Constants.mapOriginX, 46 - Constants.mapOriginX };
        yOffsets = new int[] { 28, 28, 28, 28, 29, 29, 29, 29 };
        boardX = 43 - Constants.mapOriginX;
        boardY = 28;
        cellXs = new int[] { 48 - Constants.mapOriginX, 48 - Constants.mapOriginX };
        cellYs = new int[] { 32, 33 };
        GameStateController.placedA = 0;
        cellFilled = new boolean[] { false, false };
        altCellXs = new int[] { 47 - Constants.mapOriginX, 48 - Constants.mapOriginX };
        altCellYs = new int[] { 34, 34 };
        GameStateController.placedB = 0;
        altCellFilled = new boolean[] { false, false };
        hintXs = new int[] { 47 - Constants.mapOriginX };
        hintYs = new int[] { 33 };
    }
}
