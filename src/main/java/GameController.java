/*
 * Runs the game's load sequence, per-frame update, input handling and per-screen drawing, all
 * switched on an integer screen id. runLoadStep(true) numbers the loading steps and records stage
 * boundaries, so it must run (through initLoadProgress) before runLoadStep(false) is called once
 * per step to build the world. After that, updateGame is called with the elapsed time. A pending
 * nextScreen takes a whole call of its own; otherwise the call either advances logic or consumes
 * the input that handleInput latched into event and firePressed. Most state is static and shared
 * with the other modules: the current and next screen, a single dialog, and request flags that
 * other code sets and updateGame clears. render reads the same state to pick what to draw.
 */
import java.io.EOFException;

import javax.microedition.lcdui.Graphics;

public final class GameController
{
    /**
     * Last action code from an input of type 3. The value -1 means nothing is pending. updateGame
     * runs its timed logic only while this is -1 and no fire press is latched; otherwise it
     * consumes the event and resets it to -1.
     */
    private int   event = -1;
    /**
     * Latched by handleInput when an input of type 0 carries identifier 53. clearCancel,
     * resetInput, showDialog and most consuming branches of updateGame clear it.
     */
    private static boolean firePressed;
    /**
     * The one dialog on screen, drawn at dx, dy by render and fed keys by handleInput. closeDialog
     * disposes it before showDialog or showMainMenu install a new one.
     */
    private static Dialog        dialog;
    /**
     * Read by both showDialog, which picks the dialog type, and layoutDialog, which picks the
     * size. Callers must therefore set it before calling showDialog.
     */
    private static int           dialogStyle;
    /**
     * dx and dy are the dialog's top-left corner; layoutDialog and showMainMenu set them so the
     * dialog is centred on the screen.
     */
    private static int            dx;
    private static int            dy;
    /**
     * mx and my are set to 1 in the constructor; both layout routines subtract each one twice from
     * the dialog's width and height.
     */
    private static int         mx;
    private static int         my;
    /**
     * Set by handleInput in debug builds and applied on the next timed tick of updateGame, which
     * flips timeCheatOn and shows a message.
     */
    private static boolean    timeCheatToggleRequested;
    private static boolean        timeCheatOn;
    /**
     * Also set in debug builds by handleInput; the next timed tick adds 100 points and 5000 money,
     * then clears it.
     */
    private static boolean             moneyCheatRequested;
    private static boolean                cheatMsgVisible;
    /**
     * Milliseconds the cheat message has been visible; updateGame hides the message once this
     * reaches 2000.
     */
    private static int             cheatMsgTime;
    private static String  moneyCheatMsg;
    private static String   timeCheatOnMsg;
    private static String   timeCheatOffMsg;
    /**
     * Picks the text render shows: 0 for money, 1 for time cheat on, 2 for time cheat off.
     */
    private static int       cheatMsgType;
    /**
     * The constructor and resetAll set it to -1, and it stays so until updateGame applies the
     * first nextScreen.
     */
    private static int       currentScreen;
    private int screenTime;
    /**
     * Any value other than -1, including the static default 0, is applied at the start of the next
     * updateGame call. Applying it resets the value to -1.
     */
    private static int       nextScreen;
    /**
     * Holds short frame times until at least 16 ms have built up, so logic never runs on slices
     * shorter than that.
     */
    private int            accTime;
    /**
     * Wall-clock time of the previous timed tick. While it is 0 (before the first tick), the time
     * passed in by the caller is used as is.
     */
    private long                  lastTime;
    /**
     * Milliseconds since the last forced garbage collection; it is reset on every screen switch
     * and after each collection.
     */
    private int             gcTimer;
    /**
     * Item the store screen 28 works on. When loading screen 53 finishes, the item is passed to
     * the overlay and its listener is called, so it must be non-null by then.
     */
    private static Event selectedItem;
    private static boolean               reverseSelect;
    private static boolean                 refreshSoftkeys;
    /**
     * shopRequested, buildRequested, storeRequested and settingsRequested are raised by other
     * code. Only screen 2's tick consumes them, one per frame, in the order build, shop, store,
     * settings.
     */
    private static boolean             shopRequested;
    private static boolean                    buildRequested;
    private static boolean                storeRequested;
    private static boolean                 settingsRequested;
    /**
     * True while the notice dialog from showNotice is up. On screen 2 an event 1 or a fire press
     * closes it.
     */
    private static boolean                 noticeShown;
    /**
     * Created at load step worldStep and set to null by resetAll. Much of updateGame,
     * handleKeyCommand and render dereferences it without a check, so they rely on loading having
     * passed that step.
     */
    private static ActionEvent             world;
    private AudioPlayer               audioPlayer;
    private static boolean           wideScreen;
    private static int       loadStepCount;
    /**
     * Filled in only by the counting pass. The first three steps give a count of 3 and the level
     * stage adds 7, so this is 10.
     */
    private static int       worldStep;
    /**
     * Set in the counting pass to 13 plus ActionEvent.getLoadSteps(false). Steps after world
     * loading up to this number do no work.
     */
    private static int                      sortStep;
    /**
     * Stays 0 until the text stage finishes and then becomes sortStep + resourceCount + 6. Because
     * steps 0 to 2 return early, the value 0 never matches a setup stage.
     */
    private static int            setupStep;
    /**
     * Set when music starts, to the step number right after it; the call that reaches it finishes
     * loading.
     */
    private static int        finalStep;
    /**
     * Starts at -1 so the first performing call of runLoadStep runs step 0. resetAll puts it back
     * to -1.
     */
    private static int       loadStep;
    /**
     * Sub-counter for load steps 3 to 9. Parts 0, 1, 2 and 4 do work; parts 3, 5 and 6 only
     * advance the counter.
     */
    private static int     levelLoadPart;
    /**
     * Sub-counter for the sprite stage: part 0 loads nothing and parts 1 to 3 each load one
     * sprite.
     */
    private static int    spriteLoadPart;
    private static int            textLoadIndex;
    private static boolean       musicStarted;
    private static boolean                    gameStarted;
    private static boolean             restartPending;
    /**
     * Away-from-game time in ms taken from a save, or -1 when none. Screen 2 uses it once as a
     * frame's elapsed time and then sets it back to -1.
     */
    private int              offlineTime = -1;
    private Music      music;
    /**
     * Raised by invalidateGrid and at the end of loading; the next timed tick rebuilds tower
     * ownership around event 37 and then clears it.
     */
    private static boolean                gridDirty;
    private static boolean          hudHidden;
    private static boolean              scoreChanged;
    public static boolean ignoreNextFire;
    private static boolean             noticeRequested;
    /**
     * Index of the highlighted menu entry, kept between 0 and 4 by handleInput's wrap-around.
     */
    private static int                    menuSelection;
    private static boolean                    menuOpen;
    private static boolean                   firstRun;
    private static boolean                initialized;

    /**
     * scoreChanged starts true so the first reader of hasScoreChanged sees a change; loadStep
     * starts at -1 for the step numbering.
     */
    static
    {
        wideScreen = false;
        loadStep = -1;
        hudHidden = false;
        scoreChanged = true;
        firstRun = true;
    }

    public static void clearCancel()
    {
        firePressed = false;
    }

    public static boolean hasDialog()
    {
        return dialog != null;
    }

    public static void setDialogStyle(int style)
    {
        dialogStyle = style;
    }

    public static boolean isMessageToggle()
    {
        return timeCheatOn;
    }

    public static int getMode()
    {
        return currentScreen;
    }

    public static void showMainScreen()
    {
        currentScreen = 2;
    }

    public static int getNextScreen()
    {
        return nextScreen;
    }

    public static Event getSelectedItem()
    {
        return selectedItem;
    }

    public static void setSelectedItem(Event item)
    {
        selectedItem = item;
    }

    public static void setReverseSelect(boolean reverse)
    {
        reverseSelect = reverse;
    }

    public static void requestRepaint()
    {
        refreshSoftkeys = true;
    }

    public static void requestShop(boolean unused)
    {
        shopRequested = true;
    }

    public static void requestBuild(boolean unused)
    {
        buildRequested = true;
    }

    /**
     * When the tutorial is running and at step 19, settings are opened before the store request is
     * raised.
     */
    public static void requestStore()
    {
        if(!DeviceFeatures.isDone() && DeviceFeatures.getStep() == 19)
            DeviceFeatures.openSettings();
        storeRequested = true;
    }

    public static boolean isSettingsRequested()
    {
        return settingsRequested;
    }

    /**
     * Style 3 without an icon gives dialog type 3. The softkeys are replaced after showDialog,
     * which does not set them itself.
     */
    public static void showNotice(String message)
    {
        dialogStyle = 3;
        showDialog(null, message, null, false, false);
        noticeShown = true;
        Screen.clearSoftkeys();
        Screen.setSoftkey(1, 1);
    }

    private static void updateWideScreen()
    {
        // A display wider than it is tall counts as wide; layoutDialog uses this to give style-3
        // dialogs more height.
        wideScreen = Screen.getWidth() > Screen.getHeight();
    }

    public static boolean isWideScreen()
    {
        return wideScreen;
    }

    public static boolean isRestartPending()
    {
        return restartPending;
    }

    /**
     * Platform.init is called here and again at the world load step. The cheat messages and dialog
     * margins are fixed values set here.
     */
    public GameController(Music music)
    {
        this.music = music;
        Platform.init();
        currentScreen = -1;
        GraphicsClip.setDefaultRenderer(new TextRenderer(327782, true));
        audioPlayer = AudioPlayer.getInstance();
        mx = 1;
        my = 1;
        moneyCheatMsg = "Money cheat used";
        timeCheatOnMsg = "Time cheat activated";
        timeCheatOffMsg = "Time cheat deactivated";
        updateWideScreen();
    }

    /**
     * Runs the counting pass only once; resetAll does not clear loadStepCount, so later loads
     * reuse the first count.
     */
    public final void initLoadProgress()
    {
        if(loadStepCount == 0)
            loadStepCount = runLoadStep(true);
    }

    public static boolean isGameStarted()
    {
        return gameStarted;
    }

    /**
     * Returns the step count plus 5 until the game has started, and 0 after that; it reports a
     * total, not how many steps are done.
     */
    public static int getLoadProgress()
    {
        int i = 0;
        if(!gameStarted)
        {
            i += loadStepCount;
            i += 5;
        }
        return i;
    }

    /**
     * Refreshes the registry with true before reading its count, so the number reflects the
     * refresh.
     */
    public static int fetchRewardCount()
    {
        UnitRegistry.refresh(true);
        return UnitRegistry.getCount();
    }

    public final void showAlert()
    {
        // Opens the registry display only when it is not already showing, so repeated calls do not
        // stack it.
        if(!UnitRegistry.isShowing())
            UnitRegistry.show(this, true, false);
    }

    // With countOnly set, returns the number of load steps; otherwise performs the next step.
    public final int runLoadStep(boolean countOnly)
    {
        // In the counting pass total grows through every stage and is returned at the end. For a
        // performing pass it stays 0 and each branch returns 0.
        int total = 0;

        // Step numbers come from the call count. A stage that finishes in fewer or more calls than
        // it counted shifts the later stages that test numbers, which is why some stages test
        // their own loaded flags.
        if(!countOnly)
            loadStep++;
        int s = loadStep;

        // Each stage below has the same shape. In the counting pass it adds its step count;
        // otherwise it checks whether the current step belongs to it, does that step's work and
        // returns.
        if(countOnly)
            total++;
        else if(s == 0)
        {
            updateWideScreen();
            Audio.init();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == 1)
        {
            DataStream gameData;
            // A missing record skips reading; on an EOFException Audio.readData stops early and
            // the step still counts as done.
            if((gameData = Screen.openRecord("gamedata")) != null)
            {
                try
                {
                    if(false)
                        throw (EOFException)null;
                    Audio.readData(gameData);
                }
                catch(EOFException _ex)
                {
                }
            }
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == 2)
        {
            AchievementManager.initResources();
            return 0;
        }

        // Seven steps, numbered 3 to 9, build the level; worldStep is recorded right after them,
        // as 10.
        if(countOnly)
        {
            total += 7;
            worldStep = total;
        }
        else if(s >= 3 && s < 3 + 7)
        {
            switch(levelLoadPart)
            {
            case 0:
                Level.loadTerrain();
                break;

            case 1:
            {
                int w = Level.width;
                int h = Level.height;
                // The cell and tower grids are allocated only when null, so a repeated pass keeps
                // the existing arrays until resetAll clears them.
                if(Grid.cells == null)
                    Grid.cells = new Event[w][h];
                break;
            }

            case 2:
            {
                int mapW = Level.width;
                int mapH = Level.height;

                if(Grid.towers == null)
                    Grid.towers = new Tower[mapW][mapH];

                if(Grid.primarySprite == null)
                    Grid.primarySprite = ResourceHandles.acquire(327854, false);

                if(Grid.secondarySprite == null)
                    Grid.secondarySprite = ResourceHandles.acquire(327842, false);

                // All tiles of value 1 are placed before any tile of value 2, so the secondary
                // placements see every primary one.
                for(int y = 0; y < mapH; y++)
                {
                    for(int x = 0; x < mapW; x++)
                    {
                        if(Level.getTile(x, y) == 1)
                            Grid.placePrimary(x, y);
                    }
                }

                for(int y = 0; y < mapH; y++)
                {
                    for(int x = 0; x < mapW; x++)
                    {
                        if(Level.getTile(x, y) == 2)
                            Grid.placeSecondary(x, y);
                    }
                }

                break;
            }

            case 4:
                Level.loadObjects();
                break;
            }

            // Advanced even for parts with no work, so each of the seven steps moves to the next
            // part.
            levelLoadPart++;
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == worldStep)
        {
            // The world object exists from this step on; every later stage and updateGame use it.
            world = new ActionEvent(this);
            Platform.init();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == worldStep + 1)
        {
            Level.preparePaths();
            Level.prepareZones();
            return 0;
        }

        // World loading counts getLoadSteps(false) steps but runs two world load steps per call,
        // so it may finish before its counted numbers are used up.
        if(countOnly)
            total += ActionEvent.getLoadSteps(false);
        else if(!world.isLoaded())
        {
            for(int i = 0; i < 2; i++)
                world.loadStep(false, true);

            return 0;
        }

        // After the world reports loaded, the remaining step numbers below sortStep return here
        // without work, keeping the numbering in line with the count.
        if(!countOnly && s < sortStep)
            return 0;

        if(countOnly)
        {
            total++;
            sortStep = total;
        }
        else if(s == sortStep)
        {
            // Sort the items by their y position
            ItemList list = world.getItems();
            // Adjacent-swap sort on y. After a swap the index steps back two (clamped to -1) and
            // the loop's increment brings it to the previous pair, so a moved item keeps sinking
            // until it is in order. Example with y values 5, 3, 1: swap to 3, 5, 1; move on to 5,
            // 1, swap to 3, 1, 5; step back and swap to 1, 3, 5. Items with equal y keep their
            // relative order.
            for(int i = 0; i < list.count - 1; i++)
            {
                Event bld = list.items[i];
                Event bld2;
                if((bld2 = list.items[i + 1]).getY() < bld.getY())
                {
                    list.items[i] = bld2;
                    list.items[i + 1] = bld;
                    i -= 2;
                    if(i < -1)
                        i = -1;
                }
            }

            return 0;
        }

        // This stage answers to step numbers sortStep + 1 through sortStep + 4. Each call runs one
        // part and advances spriteLoadPart.
        if(countOnly)
            total += 3;
        else if(s >= sortStep + 1 && s <= sortStep + 1 + 3)
        {
            switch(spriteLoadPart)
            {
            case 1:
                GameOverlay.loadSprite(327751);
                break;

            case 2:
                GameOverlay.loadSprite(327782);
                break;

            case 3:
                GameOverlay.loadSprite(327856);
                break;
            }

            spriteLoadPart++;
            return 0;
        }

        // With resourceCount 3 this stage runs for 4 steps, loading text indexes 0 to 3.
        if(countOnly)
            total += DeviceFeatures.resourceCount + 1;
        else if(s > sortStep + 1 + 3 && s <= sortStep + 1 + 3 + DeviceFeatures.resourceCount + 1)
        {
            // textLoadIndex 0 loads a text entry and indexes 1 and up load tutorial resources
            // (see loadIndexText). When the last index is reached, setupStep is set to the step
            // right after this stage; until then setupStep stays 0 and the fixed setup stages
            // below cannot match.
            loadIndexText(textLoadIndex);
            if(++textLoadIndex == DeviceFeatures.resourceCount + 1)
                setupStep = (sortStep + 1 + 3 + DeviceFeatures.resourceCount + 1) + 1;
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep)
        {
            // The page is prepared before its layout is computed, in that order.
            Page page;
            (page = ResourceHandles.acquire(327812, false).getPage()).prepare();
            page.layout();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 1)
        {
            OptionsManager.init(world);
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 2)
        {
            InputController.initialize();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 3)
        {
            AudioManager.init();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 4)
        {
            GameOverlay.initSliceArrays();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 5)
        {
            Intro.init(world);
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 6)
        {
            // The tutorial board is set up before setupMenuState, which reads
            // DeviceFeatures.isDone to choose the toolbar.
            DeviceFeatures.initialize(world);
            DeviceFeatures.setupBoard();
            setupMenuState(false);
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 7)
        {
            GameOverlay.initLabels();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 8)
        {
            GameOverlay.loadSizes();
            return 0;
        }

        if(countOnly)
            total++;
        else if(s == setupStep + 9)
        {
            // The background is acquired with true, unlike the earlier acquisitions, before its
            // slice data is stored.
            Scene.background = ResourceHandles.acquire(327696, true);
            // The background's slice data goes into slot 8, two below the slot count.
            int slotW = GameOverlay.getSliceCount() - 2;
            Scene.slices = GameOverlay.storeSliceData(Scene.background, false, true, slotW);
            return 0;
        }

        // The next three stages ask their module whether it has finished loading instead of
        // matching a step number. They can take as many calls as they need, with counts of 8, 3
        // and 2 used only for progress.
        if(countOnly)
            total += 8;
        else if(!Effects.isLoaded())
        {
            Effects.loadStep(world);
            return 0;
        }

        if(countOnly)
            total += 3;
        else if(!OverlayPanel.isLoaded())
        {
            OverlayPanel.loadStep();
            return 0;
        }

        if(countOnly)
            total += 2;
        else if(!GameOverlay.isReady())
        {
            GameOverlay.layoutDialog(false);
            return 0;
        }

        // Music starting is the last flag-based stage. It fixes finalStep at the next call's
        // number, so the following call falls into the finishing code.
        if(countOnly)
            total += 2;
        else if(!musicStarted)
        {
            Music.start();
            finalStep = s + 1;
            musicStarted = true;
            return 0;
        }

        // This branch has no return, so after registering items the same call goes on to the
        // finishing code below.
        if(countOnly)
            total++;
        else if(s == finalStep)
        {
            OptionsManager.refresh();
            // Only active items of type 1 are registered with the grid; null slots in the item
            // array are skipped.
            Event installedBlds[] = world.getItems().items;
            if(installedBlds != null)
            {
                for(int i = 0; i < installedBlds.length; i++)
                {
                    if(installedBlds[i] != null && installedBlds[i].isActive() && installedBlds[i].getType() == 1)
                        Grid.registerEvent(installedBlds[i]);
                }
            }
        }

        // The counting pass ends here. The total is 44 + ActionEvent.getLoadSteps(false) +
        // resourceCount.
        if(countOnly)
        {
            total++;
            return total;
        }

        // The finishing code runs once, on the finalStep call, and ends by marking the game
        // started.
        TextRenderer.reload();
        // Frees every image slot whose reference count is zero or below and sets its count back to
        // 0, so unused images loaded during setup do not stay in memory.
        for(int i = 0; i < SlotTable.ids.length; i++)
        {
            if(SlotTable.images[i] == null)
            {
                continue;
            }
            for(int j = 0; j < SlotTable.images[i].length; j++)
            {
                if(SlotTable.refCounts[i][j] <= 0)
                {
                    if(SlotTable.images[i][j] != null)
                        SlotTable.images[i][j].release();
                    SlotTable.images[i][j] = null;
                    SlotTable.refCounts[i][j] = 0;
                }
            }
        }

        // The world takes the audio view before the camera is centred; the start cell is scaled by
        // 12, the same factor the item sizes use.
        world.setView(Audio.getView());
        OptionsManager.refresh();
        GameOverlay.initAll();
        GameOverlay.refreshHud();
        Audio.getView().centerOn(Audio.getStartX() * 12, Audio.getStartY() * 12);
        if(DeviceFeatures.getStep() > 4)
            scoreChanged = true;
        // While the tutorial runs, the first unlocked item of type 1 becomes the player target;
        // with none, the target is null.
        if(!DeviceFeatures.isDone())
        {
            ItemList bldItems = world.getItems();
            Event target = null;
            for(int i = 0; i < bldItems.count; i++)
            {
                if(bldItems.items[i].getType() != 1 || bldItems.items[i].isLocked())
                    continue;
                target = bldItems.items[i];
                break;
            }

            DeviceFeatures.setPlayer(target);
        }
        Level.start();
        world.start();
        Scene.world = world;
        if(Scene.clip == null)
            Scene.clip = GraphicsClip.create();

        CameraScroller.setMap(world.getMap());
        CameraScroller.reset();
        Screen.reset();
        // Loading hands over to the main game screen through the normal switch on the next
        // updateGame call.
        nextScreen = 2;

        // Once the tutorial is done, the reward overlay is shown only when an achievement reward
        // is unclaimed.
        if(DeviceFeatures.isDone())
            GameOverlay.setOverlayEnabled(AchievementManager.hasUnclaimedReward());

        // Marks the grid for a rebuild on the first tick and restarts the collection timer before
        // the game counts as started.
        gridDirty = true;
        gcTimer = 0;
        gameStarted = true;
        return 0;
    }

    public static void loadAllIndexTexts()
    {
        // Index 0 is always loaded; tutorial resources are added only while the tutorial is not
        // done, so the loop runs 1 + resourceCount times in that case and once otherwise.
        for(int i = 0; i < 1 + (DeviceFeatures.isDone() ? 0 : DeviceFeatures.resourceCount); i++)
            loadIndexText(i);

    }

    /**
     * Index 0 is a fixed text entry. Index n above 0 loads tutorial text n - 1, and only while the
     * tutorial is not done.
     */
    private static void loadIndexText(int index)
    {
        if(index == 0)
        {
            TextStore.getText(218);
            return;
        }
        if(!DeviceFeatures.isDone())
            DeviceFeatures.loadText(index - 1);
    }

    /**
     * Releases what loadIndexText loaded: the fixed entry, and the tutorial texts while the
     * tutorial is running.
     */
    public static void releaseIndexTexts()
    {
        TextStore.release(218, true);
        if(!DeviceFeatures.isDone())
            DeviceFeatures.releaseTexts();
    }

    public static void invalidateGrid()
    {
        gridDirty = true;
    }

    public static void setNextScreen(int screen)
    {
        nextScreen = screen;
    }

    /**
     * Writes in this order: audio data, then, if the world exists, the current time as high and
     * low ints, achievement state, tutorial state and world data. readSaveData must read in the
     * same order.
     */
    public final DataStream writeSaveData(DataStream buffer)
    {
        buffer = Audio.writeData(buffer);

        if(world != null)
        {
            // The item list takes the audio view before the world is written, and the world takes
            // it back after, so the view is the same on both sides of the save.
            world.getItems().setView(Audio.getView());
            long time;
            buffer.writeInt((int)((time = System.currentTimeMillis()) >> 32));
            buffer.writeInt((int)time);

            buffer = DeviceFeatures.saveState(AchievementManager.writeState(buffer));
            buffer = world.writeData(buffer);
            world.setView(Audio.getView());
        }
        return buffer;
    }

    /**
     * Reads in the order writeSaveData wrote. The saved time is turned into time away only when
     * the buffer is non-null; world data is read either way.
     */
    public final DataStream readSaveData(DataStream buffer)
    {
        buffer = Audio.readData(buffer);
        if(world != null)
        {
            world.getItems().setView(Audio.getView());
            if(buffer != null)
            {
                // Each half is masked to 32 bits before joining, so a low word read as -1 adds
                // 4294967295 instead of filling the high bits with ones.
                long time = (((long)buffer.readInt() & 0xffffffffL) << 32 | (long)buffer.readInt() & 0xffffffffL);
                time = System.currentTimeMillis() - time;
                // Time spent away from the game, capped at 14 days
                if(time < 0L)
                    offlineTime = 0;
                else
                if(time > 1209600000L)
                    offlineTime = 1209600000;
                else
                    offlineTime = (int)time;

                buffer = DeviceFeatures.restoreState(AchievementManager.readState(buffer));
            }
            buffer = world.readData(buffer);
            world.setView(Audio.getView());
        }
        return buffer;
    }

    /**
     * Every key goes to the tutorial first. The -110 case returns before Effects.setState; every
     * other key ends by setting the effects state to the key, after any changes below.
     */
    public final void handleKeyCommand(int key)
    {
        DeviceFeatures.onMenuCommand(key);
        switch(key)
        {
        // Centers the view on the first item of type 5; with no such item in the list the view
        // stays. Example: an item at 40, 60 sized 2 by 3 tiles is centered on 40 + 12, 60 + 18.
        case -110:
            ItemList bldItems = world.getItems();
            Event guard = null;
            int i = 0;
            while(guard == null && i < bldItems.count)
            {
                Event item;
                if((item = bldItems.items[i]).getType() == 5)
                    guard = item;
                i++;
            }

            if(guard != null)
                Audio.getView().centerOn(guard.getX() + (guard.getWidth() * 12) / 2, guard.getY() + (guard.getHeight() * 12) / 2);
            return;

        // Sums item values, unlocks achievements, and then sends the game to screen 26.
        case 18:
            finishLevel();
            break;

        // Goes to the shop loading screen 51. The key becomes 0, so the effects state is set to 0
        // rather than 10.
        case 10:
            nextScreen = 51;
            key = 0;
            break;

        case 8:
            nextScreen = 16;
            break;

        case 13:
        case 15:
        case 17:
            nextScreen = 2;
            break;

        // These keys change no screen here; they only reach Effects.setState below.
        case -103:
        case -112:
        case 12:
        case 14:
        case 16:
        case 19:
            break;

        // Re-enables the camera and shows the HUD again. With the tutorial done and a reward
        // unclaimed, the reward overlay is turned off.
        case 35:
            CameraScroller.enabled = true;
            hudHidden = false;
            if(DeviceFeatures.isDone() && !hudHidden && AchievementManager.hasUnclaimedReward())
                GameOverlay.setOverlayEnabled(false);
            break;

        // Stops the camera, marks the HUD hidden and shows the panel.
        case 34:
            CameraScroller.enabled = false;
            hudHidden = true;
            GameOverlay.setPanelVisible(true);
            break;

        // Any other key returns to the main game screen.
        default:
            nextScreen = 2;
            break;
        }
        Effects.setState(key);
    }

    /**
     * Values of items of types 1, 2 and 4 count only when they have no parent (parent id -1); type
     * 3 always counts. Example: a type 1 item worth 50 with no parent, a type 2 worth 30 with
     * parent 4 and a type 3 worth 20 give 70.
     */
    private void finishLevel()
    {
        GameOverlay.setToolbarVisible(false);
        GameOverlay.setPanelVisible(false);
        ItemList bldItems = world.getItems();
        int oldCash = 0;
        int inRangeCash = 0;
        for(int i = bldItems.count - 1; i >= 0; i--)
        {
            Event item;
            switch((item = bldItems.items[i]).getType())
            {
            case 1:
            case 2:
            case 4:
                if(item.getParentId() == -1)
                    oldCash += item.getValue();
                break;

            case 3:
                inRangeCash += item.getValue();
                break;
            }
        }

        AchievementManager.unlockByLevel(oldCash + inRangeCash);
        AchievementManager.refreshItems();
        AchievementManager.update(0);
        nextScreen = 26;
        CameraScroller.enabled = false;
    }

    /**
     * Returns 0 for a normal frame. Screens 3 and 16 return 1 and 2, and the dialog screens 41 to
     * 44 return 5, 15, 16, 22 or 23, so the caller can act on them.
     */
    public final int updateGame(int time)
    {
        // Music is enabled and told the tutorial state on every call, whichever branch runs.
        Music.setEnabled(true);
        Music.setTutorialDone(DeviceFeatures.isDone());
        // A pending switch uses the whole call: it runs the exit and entry actions, resets timers
        // and input, and returns 0 without a logic tick.
        if(nextScreen != -1)
        {
            // While the tutorial runs, moving to screen 29 closes its open menu, or else its help,
            // and moving to 28 closes its settings.
            if(!DeviceFeatures.isDone())
            {
                if(DeviceFeatures.isMenuOpen() && nextScreen == 29)
                    DeviceFeatures.closeMenu();
                else
                if(DeviceFeatures.isHelpOpen() && nextScreen == 29)
                    DeviceFeatures.closeHelp();
                else
                if(DeviceFeatures.isSettingsOpen() && nextScreen == 28)
                    DeviceFeatures.closeSettings();
            }
            if(currentScreen == 27)
                GameOverlay.reset();
            // Both the old screen and the target are kept before currentScreen is overwritten,
            // because the cleanup chain below tests both.
            int previous = currentScreen;
            int lastProc = nextScreen;

            screenTime = 0;
            gcTimer = 0;

            // Entering screen 2 refreshes the reward overlay. Entering 26 resets the achievement
            // panel to mode 0.
            switch(nextScreen)
            {
            case 2:
                GameOverlay.setOverlayEnabled(AchievementManager.hasUnclaimedReward());
                break;

            case 26:
                AchievementManager.setMode(0);
                AchievementManager.resetPanel();
                break;
            }
            currentScreen = nextScreen;
            nextScreen = -1;

            // Screens 51 to 54 are loading screens and show no softkeys; entering 51 also resets
            // the build state.
            if(currentScreen == 53 || currentScreen == 52 || currentScreen == 51 || currentScreen == 54)
            {
                Screen.clearSoftkeys();
                if(currentScreen == 51)
                    Level.resetBuild();
            }
            // Input is cleared only once the world exists, so input that arrives during loading is
            // not dropped.
            if(world != null)
                resetInput();
            Music.onScreenChanged();
            updateSoftkeys();
            // Each closing call runs only when the previous screen is not handing over to a
            // related screen. Example: leaving store 28 for its loading screen 53 keeps the store
            // open.
            if(previous == 28 && lastProc != 53)
            {
                GameOverlay.closeStore();
                GameOverlay.refreshHud();
            } else
            {
                if(previous == 29 && lastProc != 51)
                {
                    GameOverlay.closeShop();
                    GameOverlay.refreshHud();
                } else
                {
                    if(previous == 26 && lastProc != 26)
                        GameOverlay.refreshHud();
                    else
                    if(previous == 30 && lastProc != 52)
                        GameOverlay.closeBuild();
                    else
                    if(previous == 42 && lastProc == 15)
                    {
                        closeDialog();
                        if(!DeviceFeatures.isDone())
                            DeviceFeatures.resume(false);
                    }
                }
            }

            return 0;
        }
        // The softkey refresh waits while on screen 15; the flag stays set and takes effect after
        // leaving.
        if(refreshSoftkeys && currentScreen != 15)
        {
            updateSoftkeys();
            refreshSoftkeys = false;
        }
        // The timed tick runs only when no input is latched; otherwise the input branch further
        // down handles it.
        if(event == -1 && !firePressed)
        {
            if(gridDirty)
            {
                gridDirty = false;
                // Carries out a tower removal queued on the grid: it computes the level, clears
                // the owner, removes the tower, restores the level and resets its state before
                // freeing the cell.
                if(Grid.pendingRemoval)
                {
                    Grid.pendingRemoval = false;
                    int x = Grid.pendingX;
                    int y = Grid.pendingY;
                    if(Grid.towers[x][y] != null && Grid.towers[x][y].getType() == 1)
                    {
                        int level = Grid.computeLevel(Grid.towers, x, y, false, true, false);
                        Grid.setOwner(x, y, -1);
                        Tower.remove(Grid.towers[x][y]);
                        Grid.restoreLevel(x, y, level, true);
                        Grid.towers[x][y].setState((byte)0);
                        Grid.towers[x][y] = null;
                    }
                }
                // Ownership is rebuilt around world event 37. First every type 1 tower loses its
                // owner, then the towers near the event take it back.
                Event toolBld = world.getEvent(37);
                // The inner bound uses towers[0].length, so the grid must have at least one
                // column.
                for(int x = 0; x < Grid.towers.length; x++)
                {
                    for(int y = 0; y < Grid.towers[0].length; y++)
                        if(Grid.towers[x][y] != null && Grid.towers[x][y].getType() == 1)
                        {
                            Grid.setOwner(x, y, -1);
                        }

                }

                Grid.activeEvent = toolBld;
                int left = toolBld.getCellX();
                int top = toolBld.getCellY();
                int width = toolBld.getWidth();
                int height = toolBld.getHeight();
                // Scans the event's footprint plus a one-cell border. Example: an event at cell 5,
                // 5 sized 2 by 2 scans x and y from 4 to 7; cells outside the grid are skipped.
                for(int x = left - 1; x < left + width + 1; x++)
                {
                    for(int y = top - 1; y < top + height + 1; y++)
                    {
                        if(x < 0 || y < 0 || x > Grid.towers.length - 1 || y > Grid.towers[0].length - 1)
                            continue;
                        if(Grid.towers[x][y] != null && Grid.towers[x][y].getType() == 1 && Grid.isNear(x, y, Grid.activeEvent))
                        {
                            Grid.setOwner(x, y, 0);
                            toolBld.attach(Grid.towers[x][y]);
                        }
                    }

                }

                // A second pass applies levels only after every nearby tower has been attached in
                // the first pass.
                for(int x = left - 1; x < left + width + 1; x++)
                {
                    for(int y = top - 1; y < top + height + 1; y++)
                    {
                        if(x < 0 || y < 0 || x > Grid.towers.length - 1 || y > Grid.towers[0].length - 1)
                            continue;
                        if(Grid.towers[x][y] != null && Grid.towers[x][y].getType() == 1 && Grid.isNear(x, y, Grid.activeEvent))
                            Grid.applyLevel(Grid.towers, x, y, Grid.towers[x][y].getValue());
                    }

                }

            }
            // The frame time comes from the wall clock once a previous tick exists. More than 14
            // days is capped, and a clock that went backwards uses the tutorial's default delay.
            long currentTime = System.currentTimeMillis();
            if(lastTime != 0L)
            {
                long elapsed;
                if((elapsed = currentTime - lastTime) > 1209600000L)
                    time = 1209600000;
                else
                if(elapsed < 0L)
                    time = DeviceFeatures.defaultDelay;
                else
                    time = (int)elapsed;
            }
            lastTime = currentTime;
            // Example: calls of 10 ms each. The first returns 0 holding 10; the second runs logic
            // with time 20 and clears the buffer.
            accTime += time;
            if(accTime < 16)
                return 0;
            time = accTime;
            accTime = 0;
            gcTimer += time;
            // Frees music and forces a collection after 60 s of play, but only with the tutorial
            // done, the game started and no dialog screen 41 to 44 active.
            if(currentScreen != 41 && currentScreen != 42 && currentScreen != 43 && currentScreen != 44 && gameStarted)
                if(DeviceFeatures.isDone())
                    if(gcTimer > 60000)
                    {
                        Music.release();
                        gcTimer = 0;
                        System.gc();
                    }
            screenTime += time;
            if(dialog != null)
                dialog.update(time);
            if(Music.isDebug())
            {
                if(timeCheatToggleRequested)
                {
                    // The assignment flips the cheat and picks message 1 when it turns on, 2 when
                    // it turns off.
                    if(timeCheatOn = !timeCheatOn)
                        cheatMsgType = 1;
                    else
                        cheatMsgType = 2;
                    cheatMsgVisible = true;
                    cheatMsgTime = 0;
                    timeCheatToggleRequested = false;
                }
                if(moneyCheatRequested)
                {
                    Audio.addPoints(100);
                    Audio.addMoney(5000);
                    cheatMsgType = 0;
                    cheatMsgVisible = true;
                    cheatMsgTime = 0;
                    moneyCheatRequested = false;
                }
                // The message timer grows only while the message is shown and hides it after 2000
                // ms.
                if(cheatMsgVisible && (cheatMsgTime += time) >= 2000)
                    cheatMsgVisible = false;
            }
            // The overlay screens keep the world running in the background; screen 2 updates it
            // separately below.
            switch(currentScreen)
            {
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 25:
                world.update(time);
                break;
            }
            switch(currentScreen)
            {

            // At most one request is honoured per frame, in the order build, shop, store,
            // settings, notice. Each returns at once, so the rest of the tick waits a frame.
            case 2:
            {
                if(buildRequested)
                {
                    buildRequested = false;
                    nextScreen = 52;
                    return 0;
                }
                if(shopRequested)
                {
                    shopRequested = false;
                    nextScreen = 51;
                    return 0;
                }
                if(storeRequested)
                {
                    storeRequested = false;
                    nextScreen = 53;
                    return 0;
                }
                if(settingsRequested)
                {
                    settingsRequested = false;
                    nextScreen = 54;
                    return 0;
                }
                if(noticeRequested)
                {
                    noticeRequested = false;
                    showNotice(GameOverlay.getString(205));
                    return 0;
                }
                if(CameraScroller.enabled)
                    CameraScroller.tick(time);
                CameraScroller.updateCamera();
                // Time saved as away time is used for this one tick's world update, then
                // discarded.
                if(offlineTime > -1)
                {
                    time = offlineTime;
                    offlineTime = -1;
                }
                world.update(time);
                UnitRegistry.update(time);
                int state;
                // A nonzero effects result picks a reaction here; the tutorial also receives every
                // such result, and results 3, 4, 7 and 8 then close the shop or the store.
                if((state = Effects.update(time)) != 0)
                {
                    if(state == 9)
                    {
                        scoreChanged = true;
                    } else
                    if(state == 4)
                    {
                        GameOverlay.setToolbarVisible(true);
                        GameOverlay.setPanelVisible(true);
                    } else
                    if(state == 1 || state == 3 || state == 5)
                    {
                        resetToMainMenu();
                    } else
                    if(state == 2)
                    {
                        resetToMainMenu();
                    } else
                    if(state == 19)
                    {
                        handleKeyCommand(19);
                    }

                    DeviceFeatures.handleKey(state);

                    if(state == 3 || state == 4)
                        GameOverlay.closeShop();
                    else
                    if(state == 8 || state == 7)
                    {
                        GameOverlay.exitRequested = false;
                        GameOverlay.confirmRequested = false;
                        Effects.setState(-1);
                        GameOverlay.closeStore();
                    }
                }

                Scene.background.update(time);

                audioPlayer.update(time);
                if(GameOverlay.hasNotification())
                    GameOverlay.setRating(time);
                GameOverlay.setTimerValue(time);
                DeviceFeatures.update(time);
            }
            break;

            // Screens 3 and 16 are one-frame passes: they queue the return to 2 and report 1 or 2
            // to the caller.
            case 3:
                nextScreen = 2;
                return 1;

            // Screen 15 clears the effects state and queues the return to 2; this frame still
            // reports 0.
            case 15:
                Effects.setState(-1);
                nextScreen = 2;
                break;

            case 16:
                nextScreen = 2;
                return 2;

            case 26:
                UnitRegistry.update(time);
                audioPlayer.update(time);
                AchievementManager.update(time);
                break;

            case 27:
                GameOverlay.setTitleFrame(time);
                break;

            case 28:
                AudioManager.update(time);
                DeviceFeatures.update(time);
                break;

            case 29:
                InputController.updateAnimation(time);
                DeviceFeatures.update(time);
                break;

            // Loading screens advance one step per call and move on when their module is ready: 51
            // goes to 29, 52 to 30, 53 to 28 and 54 to 27. The toolbar and panel are hidden and
            // the camera stopped.
            case 51:
                GameOverlay.loadShopStep();
                if(InputController.isReady() && InputController.getProgress() >= InputController.getTotal())
                {
                    Level.finishBuild();
                    GameOverlay.setToolbarVisible(false);
                    GameOverlay.setPanelVisible(false);
                    nextScreen = 29;
                    CameraScroller.enabled = false;
                    shopRequested = false;
                }
                return 0;

            case 52:
                GameOverlay.loadBuildStep(world);
                if(OptionsManager.isLoaded())
                {
                    GameOverlay.setToolbarVisible(false);
                    GameOverlay.setPanelVisible(false);
                    nextScreen = 30;
                    CameraScroller.enabled = false;
                    buildRequested = false;
                }
                return 0;

            case 53:
                GameOverlay.loadStoreStep();
                if(AudioManager.isLoaded())
                {
                    GameOverlay.setToolbarVisible(false);
                    GameOverlay.setPanelVisible(false);
                    // The store item is handed over and its listener told about action 1003, which
                    // onItemAction answers by hiding the toolbar and panel.
                    GameOverlay.setStoreItem(selectedItem);
                    nextScreen = 28;
                    refreshSoftkeys = true;
                    selectedItem.getListener().onItemAction(1003, selectedItem);
                    CameraScroller.enabled = false;
                }
                return 0;

            case 54:
                GameOverlay.computeSize(false);
                if(GameOverlay.isContentReady())
                {
                    GameOverlay.setToolbarVisible(false);
                    GameOverlay.setPanelVisible(false);
                    AchievementManager.promoteAvailable();
                    nextScreen = 27;
                    CameraScroller.enabled = false;
                    settingsRequested = false;
                }
                return 0;
            }
            return 0;
        }
        // The latched input is consumed here; screen 27 leaves for 2 on event 1 or a fire press.
        if(currentScreen == 27)
        {
            if(event == 1 || firePressed)
            {
                Effects.finish();
                Effects.setState(-1);
                CameraScroller.enabled = true;
                nextScreen = 2;
            }
            firePressed = false;
            event = -1;
            return 0;
        }
        // On screen 2 an open notice takes input first, then the open menu; otherwise a fire press
        // over the map centres the camera on the type 5 item.
        if(currentScreen == 2)
        {
            if(noticeShown)
            {
                if(event == 1 || firePressed)
                {
                    closeDialog();
                    if(Effects.getState() == 2)
                    {
                        CameraScroller.enabled = true;
                        refreshSoftkeys = true;
                    } else
                    {
                        resetToMainMenu();
                    }
                    noticeShown = false;
                    event = -1;
                    firePressed = false;
                }
            } else
            if(menuOpen)
            {
                // With the menu open, event 5 without fire closes it. A fire press or event 0
                // opens the highlighted entry instead.
                if(!firePressed && event == 5)
                {
                    GameOverlay.setPanelVisible(false);
                    CameraScroller.enabled = true;
                    CameraScroller.reset();
                    menuOpen = false;
                    refreshSoftkeys = true;
                    event = -1;
                } else
                if(firePressed || event == 0)
                {
                    event = -1;
                    firePressed = false;
                    menuOpen = false;
                    Effects.openMenuItem(this, menuSelection);
                    refreshSoftkeys = true;
                }
            } else
            if(Effects.getState() == 0 && firePressed && !noticeShown && dialog == null)
            {
                firePressed = false;
                if(CameraScroller.isOverMap())
                {
                    handleKeyCommand(-110);
                    refreshSoftkeys = true;
                }
            }
        }
        switch(currentScreen)
        {
        case 26:
            // Event 1 always closes; a fire press closes only when a dialog is up. Event 5 with no
            // dialog in mode 0 returns to the main screen.
            if(event == 1 || firePressed && dialog != null)
            {
                closeDialog();
                AchievementManager.clearPending();
                AchievementManager.requestRedraw();
            } else
            if(event == 5 && dialog == null && AchievementManager.getMode() == 0)
            {
                CameraScroller.enabled = true;
                nextScreen = 2;
            }
            break;

        case 29:
            if(event == 20 || event == 5 || firePressed)
            {
                boolean updateScreen = false;
                // A fire press counts as confirm only when the centre soft key is 20.
                if(event == 20 || firePressed && Screen.getCenterSoftKey() == 20)
                {
                    if(Effects.confirmBuild(InputController.computeItemIndex()))
                        updateScreen = true;
                } else
                if(event == 5)
                {
                    // Backing out of screen 29 during tutorial steps 10 or 11 rewinds to step 9,
                    // and steps 23 to 25 rewind to 22.
                    if(!DeviceFeatures.isDone())
                        switch(DeviceFeatures.getStep())
                        {
                        case 10:
                        case 11:
                            DeviceFeatures.changeState((byte)9, true);
                            break;

                        case 23:
                        case 24:
                        case 25:
                            DeviceFeatures.changeState((byte)22, true);
                            break;
                        }
                    updateScreen = true;
                }
                if(updateScreen)
                {
                    CameraScroller.enabled = true;
                    nextScreen = 2;
                }
            }
            break;

        // Event 0 or fire tries to buy the selected item and leaves only if the purchase is
        // confirmed. Event 5 always leaves, setting tutorial step 19 while the tutorial runs.
        case 28:
            if(event == 0 || event == 5 || firePressed)
            {
                boolean updateScreen = false;
                if(event == 0 || firePressed)
                {
                    if(Effects.confirmPurchase(selectedItem, reverseSelect))
                        updateScreen = true;
                } else
                if(event == 5)
                {
                    if(!DeviceFeatures.isDone())
                        DeviceFeatures.changeState((byte)19, true);
                    Effects.close();
                    updateScreen = true;
                }
                if(updateScreen)
                {
                    Effects.close();
                    CameraScroller.enabled = true;
                    nextScreen = 2;
                }
            }
            break;

        case 30:
            if(event == 5)
            {
                Effects.close();
                CameraScroller.enabled = true;
                nextScreen = 2;
            }
            break;

        // Dialog screens report to the caller: 41 and 42 return 5 on event 5. 43 returns 22 on
        // confirm and 23 on event 7; 44 returns 15 and 16.
        case 41:
        case 42:
            if(event == 5)
            {
                event = -1;
                return 5;
            }
            break;

        case 43:
            if(event == 2 || firePressed)
            {
                event = -1;
                firePressed = false;
                return 22;
            }
            if(event == 7)
            {
                refreshSoftkeys = true;
                event = -1;
                return 23;
            }
            break;

        case 44:
            if(event == 2 || firePressed)
            {
                event = -1;
                firePressed = false;
                return 15;
            }
            if(event == 7)
            {
                refreshSoftkeys = true;
                event = -1;
                return 16;
            }
            break;

        }
        // Any latched input not used above is dropped here, so it cannot carry into the next
        // frame.
        event = -1;
        firePressed = false;
        return 0;
    }

    /**
     * Hides the panel only when every flag is false; any true flag leaves it as is.
     */
    public static void resetInputState(boolean paused, boolean sped, boolean dialog, boolean actionDialog, boolean dev)
    {
        if(!paused && !sped && !dialog && !actionDialog && !dev)
        {
            GameOverlay.setPanelVisible(false);
        }
    }

    /**
     * Returns screen 2 to its base state: effects state 0, menu closed, camera on and softkeys
     * refreshed. The toolbar is shown only with the tutorial done.
     */
    private static void resetToMainMenu()
    {
        if(DeviceFeatures.isDone())
            GameOverlay.setToolbarVisible(true);
        GameOverlay.setPanelVisible(false);
        menuOpen = false;
        CameraScroller.reset();
        Effects.setState(0);
        GameOverlay.exitRequested = false;
        CameraScroller.enabled = true;
        refreshSoftkeys = true;
    }

    /**
     * Clears the flag whatever the argument is.
     */
    public static void clearScoreChanged(boolean flag)
    {
        scoreChanged = false;
    }

    public static boolean hasScoreChanged()
    {
        return scoreChanged;
    }

    /**
     * Draws by screen id and then resets the canvas colour and scale; screens with no case draw
     * nothing but still get the reset.
     */
    public final void render(Canvas canvas)
    {
        Graphics graphics = canvas.getGraphics();
        switch(currentScreen)
        {

        default:
            break;

        case 25:
            drawBackdrop(graphics);
            break;

        // Dialog screens draw their frame before the dialog contents, at dx, dy with the dialog's
        // own size.
        case 26:
            drawBackdrop(graphics);
            AchievementManager.render(canvas);
            if(dialog != null)
            {
                drawDialogFrame(graphics, dx, dy, dialog.width, dialog.height, dialog.width, dialog.height);
                dialog.paint(graphics, dx, dy);
            }
            break;

        case 27:
            GameOverlay.drawResultScreen(graphics);
            break;

        case 28:
            drawBackdrop(graphics);
            AudioManager.draw(canvas);
            DeviceFeatures.draw(canvas);
            if(dialog != null)
            {
                drawDialogFrame(graphics, dx, dy, dialog.width, dialog.height, dialog.width, dialog.height);
                dialog.paint(graphics, dx, dy);
            }
            break;

        case 29:
            drawBackdrop(graphics);
            InputController.paint(canvas);
            drawHud(canvas, true);
            DeviceFeatures.draw(canvas);
            if(dialog != null)
            {
                drawDialogFrame(graphics, dx, dy, dialog.width, dialog.height, dialog.width, dialog.height);
                dialog.paint(graphics, dx, dy);
            }
            break;

        case 30:
            drawBackdrop(graphics);
            OptionsManager.draw(canvas);
            break;

        case 41:
        case 42:
        case 43:
        case 44:
        {
            int txTitle = 0;
            switch(currentScreen)
            {
            case 41:
                txTitle = 25;
                break;

            case 42:
                txTitle = 28;
                break;

            case 43:
                txTitle = 27;
                break;

            case 44:
                txTitle = 26;
                break;
            }
            Music.drawTitle(graphics, txTitle);
            if(dialog != null)
            {
                drawDialogFrame(graphics, dx, dy, dialog.width, dialog.height, dialog.width, dialog.height);
                dialog.paint(graphics, dx, dy);
            }
            break;
        }

        // Loading screens show a percentage with progress clamped to the total. Example: 7 of 20
        // draws 35, and 25 of 20 is clamped to 20 and draws 100.
        case 51:
        {
            int p = InputController.getProgress();
            int total = InputController.getTotal();
            if(p > total)
                p = total;
            Music.drawProgress(graphics, p * 100 / total);
        }
            break;

        case 52:
        {
            int p = OptionsManager.getProgress();
            int total = OptionsManager.getTotal();
            if(p > total)
                p = total;
            Music.drawProgress(graphics, p * 100 / total);
        }
            break;

        case 53:
        {
            int p = AudioManager.getProgress();
            int total = AudioManager.getTotal();
            if(p > total)
                p = total;
            Music.drawProgress(graphics, p * 100 / total);
        }
            break;

        case 54:
        {
            int p = GameOverlay.getUpdateCount();
            int total = GameOverlay.computeSize(true);
            if(p > total)
                p = total;
            Music.drawProgress(graphics, p * 100 / total);
        }
            break;

        case 2:
        case 15:
        case 16:
        {
            // When drawBackdrop fills the screen, the world is not drawn and the HUD is called
            // with true. Otherwise the world is drawn first and the HUD with false.
            if(drawBackdrop(graphics))
            {
                Effects.drawBackground(canvas);
                drawHud(canvas, true);
                Effects.drawForeground(canvas);
            } else
            {
                world.draw(canvas, true);
                Effects.drawBackground(canvas);
                drawHud(canvas, false);
                Effects.drawForeground(canvas);
            }
            DeviceFeatures.draw(canvas);
            audioPlayer.draw();
            if(dialog != null)
            {
                drawDialogFrame(graphics, dx, dy, dialog.width, dialog.height, dialog.width, dialog.height);
                dialog.paint(graphics, dx, dy);
            }
            // The scroller paints only once it has a map; a frame that finds it needs one hands
            // over the world map and skips painting.
            if(CameraScroller.enabled)
            {
                if(CameraScroller.needsMap())
                    CameraScroller.setMap(world.getMap());
                else
                    CameraScroller.paint(graphics);
            }
            // The cheat message is drawn at the left edge, above half the bottom margin; an
            // unknown type draws nothing.
            if(cheatMsgVisible)
            {
                String msg = null;
                switch(cheatMsgType)
                {
                case 0:
                    msg = moneyCheatMsg;
                    break;

                case 1:
                    msg = timeCheatOnMsg;
                    break;

                case 2:
                    msg = timeCheatOffMsg;
                    break;
                }
                if(msg != null)
                    DCmDollars.getDefaultFont().drawString(graphics, msg, 0, Screen.getHeight() - Screen.getBottomMargin() / 2 - DCmDollars.getDefaultFont().getHeight(), 20);
            }
        }
        break;

        }
        Screen.getCanvas().setColor(0);
        Screen.getCanvas().setScale(1024, 1024);
    }

    /**
     * Fills the screen with a flat colour for the overlay screens, and for screens 2, 15 and 16
     * only when the effects state is 8, 16 or 17. Returns whether it filled.
     */
    private static boolean drawBackdrop(Graphics g)
    {
        boolean draw = false;
        switch(currentScreen)
        {
        case 26:
        case 25:
        case 28:
        case 29:
        case 30:
            draw = true;
            break;

        case 2:
        case 16:
        case 15:
            switch(Effects.getState())
            {
            case 8:
            case 16:
            case 17:
                draw = true;
                break;
            }
            break;
        }
        if(draw)
        {
            g.setColor(10667237);
            g.fillRect(0, 0, Screen.getWidth(), Screen.getHeight());
        }
        return draw;
    }

    private static void drawHud(Canvas canvas, boolean flag)
    {
        // Draws only when called with false, which render does after drawing the world. The star
        // meter and selection marker follow menuSelection.
        if(!flag)
        {
            if(DeviceFeatures.isDone())
                GameOverlay.drawDialog(canvas);
            if(GameOverlay.hasNotification())
                GameOverlay.drawStars(canvas.getGraphics());
            if(GameOverlay.isStarsShown())
            {
                GameOverlay.drawStarMeter(canvas);
                GameOverlay.drawSelectionMarker(canvas, menuSelection);
                if(!DeviceFeatures.isDone())
                    GameOverlay.drawEmptySlots(canvas, menuSelection);
            }
        }
    }

    /**
     * Latches input for updateGame and then routes it by screen. An open dialog on screens 26 and
     * 41 to 44 takes the keys instead of the screen's module.
     */
    public final void handleInput(int action, int event_type, int identifier)
    {
        if(event_type == 3)
            event = action;
        if(event_type == 0 && identifier == 53)
            firePressed = true;
        switch(currentScreen)
        {

        case 25:
            return;

        case 26:
            if(dialog != null)
            {
                dialog.handleKey(action, event_type);
                return;
            }
            AchievementManager.onKeyEvent(action, event_type, identifier);
            return;

        case 28:
            AudioManager.handleInput(action, event_type, identifier);
            return;

        case 29:
            InputController.handleKey(action, event_type, identifier);
            break;

        case 43:
        case 44:
        case 41:
        case 42:
            if(dialog != null)
            {
                dialog.handleKey(action, event_type);
                return;
            }
            break;

        default:
            break;

        case 2:
        {
            // With the menu open, identifiers 52 and 54 move the selection only after the
            // tutorial. Example: selection 0 moved up gives -1, which wraps to 4.
            if(menuOpen)
            {
                if(event_type == 0)
                    if(identifier == 52)
                    {
                        if(DeviceFeatures.isDone() && --menuSelection < 0)
                            menuSelection = 4;
                    }
                    else if(identifier == 54)
                    {
                        if(DeviceFeatures.isDone() && ++menuSelection > 4)
                            menuSelection = 0;
                    }
            } else
            {
                // The overlay and tutorial see every key before the dialog check, so they still
                // get keys while a dialog is up.
                GameOverlay.handleKey(action, event_type, identifier);
                DeviceFeatures.onKey(action, event_type, identifier);

                if(dialog != null)
                {
                    dialog.handleKey(action, event_type);
                    return;
                }
                Effects.handleInput(action, event_type, identifier);
                if(CameraScroller.enabled)
                    CameraScroller.onKey(event_type, identifier);
                // The flag is cleared on the next key. If that key is a fire press, the screen
                // actions below are skipped, though firePressed was already latched above.
                if(ignoreNextFire)
                {
                    ignoreNextFire = false;

                    if(event_type == 0 && identifier == 53)
                        return;
                }
                if(event_type == 3)
                {
                    if(action == 9)
                    {
                        nextScreen = 16;
                    } else
                    if(action == 44)
                    {
                        // Held keys and the HUD hover are cleared before opening the menu.
                        CameraScroller.reset();
                        CameraScroller.clearHover();
                        Effects.close();
                        GameOverlay.setPanelVisible(true);
                        if(!DeviceFeatures.isDone()) {
                            GameOverlay.setToolbarVisible(false);
                        }else {
                            GameOverlay.setToolbarVisible(true);
                        }

                        // After the tutorial the menu opens on entry 0. During tutorial steps 13,
                        // 6, 9 and 22 it opens on the entry that step uses; other steps keep the
                        // last selection.
                        if(DeviceFeatures.isDone())
                            menuSelection = 0;
                        else
                            switch(DeviceFeatures.getStep())
                            {
                            case 13:
                                menuSelection = 2;
                                break;

                            case 6:
                                menuSelection = 1;
                                break;

                            case 9:
                            case 22:
                                menuSelection = 0;
                                break;
                            }
                        CameraScroller.enabled = false;
                        menuOpen = true;
                        refreshSoftkeys = true;
                    } else
                    if(action == 47)
                    {
                        // Action 47 enters the screen that matches effects state 4, 3 or 5,
                        // through keys 13, 15 and 17, resetting selection and menu state.
                        if(Effects.getState() == 4)
                        {
                            CameraScroller.enabled = false;
                            handleKeyCommand(13);
                            Effects.setState(13);
                            Effects.selection = 0;
                            setupMenuState(true);
                            CameraScroller.reset();
                        } else
                        if(Effects.getState() == 3)
                        {
                            CameraScroller.enabled = false;
                            handleKeyCommand(15);
                            Effects.setState(15);
                            Effects.selection = 0;
                            setupMenuState(true);
                            CameraScroller.reset();
                        } else
                        if(Effects.getState() == 5)
                        {
                            CameraScroller.enabled = false;
                            handleKeyCommand(17);
                            Effects.setState(17);
                            Effects.selection = 0;
                            setupMenuState(true);
                            CameraScroller.reset();
                        }
                    }
                }
            }
            // In debug builds a press of type 0 never reaches the cases below: action 35 queues
            // the money cheat and 42 the time cheat toggle.
            if(event_type == 0 && Music.isDebug())
            {
                switch(action)
                {
                case 35:
                    moneyCheatRequested = true;
                    break;

                case 42:
                    timeCheatToggleRequested = true;
                    return;
                }
                return;
            }
            break;
        }
        }
    }

    /**
     * Before the game has started, all loading state is dropped and a restart is marked pending.
     * Afterwards the layout is rebuilt for the current screen size.
     */
    public static void restartGame()
    {
        if(!gameStarted)
        {
            resetAll();
            restartPending = true;
            return;
        }
        updateWideScreen();
        world.relayout();
        CameraScroller.setMap(world.getMap());
        GameOverlay.layoutDialog(true);
        GameOverlay.refreshHud();
        if(!DeviceFeatures.isDone())
            DeviceFeatures.onEnter(DeviceFeatures.getStep());
        // The achievement panel is laid out again only on screen 26; the current dialog is always
        // laid out, and layoutDialog ignores null.
        if(currentScreen == 26)
            layoutDialog(AchievementManager.getPanel());
        layoutDialog(dialog);
        restartPending = false;
    }

    /**
     * Clears latched input and any notice first. With the tutorial done it returns to free play;
     * otherwise the tutorial decides whether to force screen 2.
     */
    public final void resumeGame()
    {
        resetInput();
        if(noticeShown)
            dismissNotice();
        GameController.requestRepaint();
        if(DeviceFeatures.isDone())
        {
            exitGameMenu(true);
            if(dialog == null)
                CameraScroller.enabled = true;
            GameOverlay.setOverlayEnabled(AchievementManager.hasUnclaimedReward());
            return;
        }
        if(DeviceFeatures.resume(true))
        {
            currentScreen = 2;
            exitGameMenu(false);
            resetInputState(false, false, false, false, false);
        }
        DeviceFeatures.resume(false);
    }

    /**
     * Clears the effects state before resetting the menu, so setupMenuState sees no running
     * effect.
     */
    private static void exitGameMenu(boolean announce)
    {
        Effects.setState(-1);
        setupMenuState(announce);
    }

    /**
     * Each dialog opener sets nextScreen and dialogStyle before showDialog, since layout reads the
     * style. The screen switch itself happens on the next updateGame call.
     */
    public final void showSaveDialog(boolean levelComplete)
    {
        nextScreen = 41;
        dialogStyle = 0;
        String title = TextStore.getText(37);
        String message = null;
        String button = TextStore.getText(23);
        if(levelComplete)
            message = TextStore.getText(18);
        else
            message = TextStore.getText(17);
        showDialog(title, message, button, false, false);
    }

    public final void showQuitDialog()
    {
        nextScreen = 43;
        dialogStyle = 1;
        showDialog(TextStore.getText(21), TextStore.getText(35), null, false, false);
    }

    public final void showRestartDialog()
    {
        nextScreen = 44;
        dialogStyle = 1;
        showDialog(TextStore.getText(21), TextStore.getText(16), null, false, false);
    }

    /**
     * Builds a fixed four-entry dialog. Example for a 240 by 320 screen with a bottom margin of
     * 20: width 232 and height 270, minus margins 230 and 268, so dx is 5.
     */
    public final void showMainMenu()
    {
        nextScreen = 42;
        dialogStyle = 0;
        closeDialog();
        dialog = new Dialog();
        dialog.setup(1, 4, 0);
        dialog.setAlign(2);
        dialog.scrollable = false;
        dialog.setTitle(TextStore.getText(36), null, 3);
        dialog.setItem(0, 1, TextStore.getText(170), null, 0);
        dialog.setItem(1, 1, TextStore.getText(171), null, 0);
        dialog.setItem(2, 1, TextStore.getText(172), null, 0);
        dialog.setItem(3, 1, TextStore.getText(173), null, 0);
        int shownHeight = 0;
        int w = Screen.getWidth() * 29 / 30;
        int h = ((Screen.getHeight() - Screen.getBottomMargin()) * 9) / 10;
        w -= mx * 2;
        h -= my * 2;
        dx = (Screen.getWidth() >> 1) - (w >> 1);
        // The measured height is capped at the space available, and the dialog is centred
        // vertically on the shown height.
        if((shownHeight = dialog.measure(w, h)) > h)
            shownHeight = h;
        dialog.setSize(w, shownHeight, false);
        dy = (Screen.getHeight() >> 1) - (shownHeight >> 1);
    }

    /**
     * Does nothing before the world exists. While the tutorial runs it hides the toolbar and
     * re-enters the current step, with step 0 sent as 2.
     */
    public final void goBack()
    {
        if(world != null)
        {
            if(!DeviceFeatures.isDone())
            {
                GameOverlay.setToolbarVisible(false);
                byte type;
                if((type = DeviceFeatures.getStep()) == 0)
                    type = 2;
                DeviceFeatures.changeState(type, false);
            }
            // Each overlay screen goes back to the loading screen that leads to it, and dialog
            // screens 41 to 44 go to 15.
            switch(currentScreen)
            {
            default:
                break;

            case 41:
            case 42:
            case 43:
            case 44:
                nextScreen = 15;
                break;

            case 2:
                Effects.onBack();
                break;

            case 26:
                AchievementManager.refreshItems();
                finishLevel();
                break;

            case 30:
                nextScreen = 52;
                break;

            case 29:
                nextScreen = 51;
                break;

            case 28:
                nextScreen = 53;
                break;

            case 27:
                nextScreen = 54;
                break;
            }
            refreshSoftkeys = true;
        }
    }

    private void resetInput()
    {
        event = -1;
        firePressed = false;
    }

    /**
     * The current dialog is closed even when suppressMenuLayout is set. In that case the new
     * dialog is returned for the caller to own and not installed; otherwise it is installed and
     * null is returned.
     */
    public static Dialog showDialog(String title, String message, String button, boolean hasIcon, boolean suppressMenuLayout)
    {
        firePressed = false;
        CameraScroller.enabled = false;
        closeDialog();
        Dialog d = new Dialog();
        // One item holds the message, and a second is added when there is a button.
        int option = 1;
        if(button != null)
            option++;
        int type;
        // Styles 0 and 1 map straight to their type; any other style gives type 2 with an icon and
        // 3 without.
        if(dialogStyle == 0)
            type = 0;
        else
        if(dialogStyle == 1)
            type = 1;
        else
        if(hasIcon)
            type = 2;
        else
            type = 3;
        d.setup(1, option, type);
        d.setAlign(2);
        d.scrollable = false;
        if(title != null)
            d.setTitle(title, null, 1);
        Sprite s = null;
        if(hasIcon)
        {
            s = new Sprite();
            GameOverlay.loadSprite(327835).copyTo(s);
        }
        d.setItem(0, 1, message, s, 0);
        if(button != null)
        {
            d.setItem(1, 1, button, null, 0);
        }
        layoutDialog(d);
        if(suppressMenuLayout)
            return d;
        dialog = d;
        return null;
    }

    /**
     * Resets scroll and sizes by dialogStyle. Example for style 3 on a 240 by 320 portrait screen
     * with a bottom margin of 20: width 192 and height 180, less margins 190 and 178, so dx is 25.
     */
    private static void layoutDialog(Dialog d)
    {
        if(d == null)
            return;
        int shownHeight = 0;
        d.scroll = 0;
        int width = 0;
        int height = 0;
        int sh;
        switch(dialogStyle)
        {
        default:
            break;

        case 0:
        case 1:
            width = Screen.getWidth() * 29 / 30;
            height = ((sh = Screen.getHeight() - Screen.getBottomMargin()) * 9) / 10;
            break;

        case 2:
            width = Screen.getWidth() * 9 / 10;
            height = ((sh = Screen.getHeight() - Screen.getBottomMargin()) << 3) / 10;
            break;

        case 3:
            width = (Screen.getWidth() << 3) / 10;
            height = ((sh = Screen.getHeight() - Screen.getBottomMargin()) << 3) / 10;
            // A wide screen keeps eight tenths of the usable height; a portrait screen drops to
            // six tenths.
            if(wideScreen)
                break;
            height = (sh * 6) / 10;
            break;
        }
        width -= mx * 2;
        height -= my * 2;
        dx = (Screen.getWidth() >> 1) - (width >> 1);
        if((shownHeight = d.measure(width, height)) > height)
            shownHeight = height;
        d.setSize(width, shownHeight, false);
        dy = (Screen.getHeight() >> 1) - (shownHeight >> 1);
    }

    /**
     * The gradient fills w2 by h2, and two outlines are drawn one and two pixels outside w1 by h1.
     */
    public static void drawDialogFrame(Graphics g, int x1, int y1, int w1, int h1, int w2, int h2)
    {
        Dialog.fillGradient(g, x1, y1, w2, h2, 773349, 7770795, 1);
        g.setColor(3818641);
        g.drawRect(x1 - 2, y1 - 2, w1 + 3, h1 + 3);
        g.drawRect(x1 - 1, y1 - 1, w1 + 1, h1 + 1);
    }

    /**
     * Disposes the dialog before dropping it, so every replacement path frees the old one.
     */
    public static void closeDialog()
    {
        if(dialog != null)
        {
            dialog.dispose();
            dialog = null;
        }
    }

    public static void resetDialogScroll()
    {
        if(dialog != null)
            dialog.scroll = 0;
    }

    public static void requestNotice()
    {
        noticeRequested = true;
    }

    public static void dismissNotice()
    {
        closeDialog();
        noticeShown = false;
    }

    public static boolean isMenuOpen()
    {
        return menuOpen;
    }

    /**
     * Closes the menu and sets the toolbar by tutorial state. With announce, tutorial steps 7, 11,
     * 14 and 25 rewind to 6, 9, 13 and 22.
     */
    private static void setupMenuState(boolean announce)
    {
        if(DeviceFeatures.isDone())
            CameraScroller.enabled = true;
        menuOpen = false;
        GameOverlay.setPanelVisible(false);

        if(!DeviceFeatures.isDone()) {
            GameOverlay.setToolbarVisible(false);
        }else {
            GameOverlay.setToolbarVisible(true);
        }

        if(!DeviceFeatures.isDone() && announce)
            switch(DeviceFeatures.getStep())
            {
            case 7:
                DeviceFeatures.changeState((byte)6, true);
                break;

            case 11:
                DeviceFeatures.changeState((byte)9, true);
                break;

            case 14:
                DeviceFeatures.changeState((byte)13, true);
                break;

            case 25:
                DeviceFeatures.changeState((byte)22, true);
                break;
            }

        refreshSoftkeys = true;
    }

    /**
     * Clears every softkey and rebuilds them for the current screen, checking the most specific
     * cases first. Screen 29 and screen 26 without a dialog let their modules choose.
     */
    public static void updateSoftkeys()
    {
        Screen.clearSoftkeys();
        switch(currentScreen)
        {
        case 25:
            Screen.setSoftkey(0, 0);
            Screen.setSoftkey(5, 0);
            return;

        case 26:
            if(dialog != null)
            {
                Screen.setSoftkey(1, 0);
                return;
            }
            AchievementManager.updateSoftkeys();
            return;

        case 27:
            Screen.setSoftkey(1, 0);
            return;

        case 28:
            if(dialog != null)
            {
                Screen.setSoftkey(1, 0);
                return;
            }
            Screen.setSoftkey(0, 0);
            Screen.setSoftkey(5, 0);
            return;

        case 29:
            InputController.updateSoftkeys();
            return;

        case 30:
            Screen.setSoftkey(5, 0);
            return;

        case 41:
        case 42:
            Screen.setSoftkey(5, 0);
            return;

        case 43:
        case 44:
            Screen.setSoftkey(2, 0);
            Screen.setSoftkey(7, 0);
            return;

        default:
            // A visible notice on any other screen shows a single softkey; tutorial step 1 hides
            // the toolbar, panel and camera and shows none.
            if(currentScreen != 41 && currentScreen != 42 && currentScreen != 43 && currentScreen != 44 && currentScreen != 51 && currentScreen != 53 && currentScreen != 27 && currentScreen != 30 && noticeShown)
            {
                Screen.setSoftkey(1, 0);
                return;
            }
            if(currentScreen != 43 && currentScreen != 44 && currentScreen != 41 && currentScreen != 42 && !DeviceFeatures.isDone() && DeviceFeatures.getStep() == 1)
            {
                GameOverlay.setToolbarVisible(false);
                GameOverlay.setPanelVisible(false);
                menuOpen = false;
                CameraScroller.enabled = false;
                return;
            }
            if(menuOpen)
            {
                Screen.setSoftkey(0, 0);
                Screen.setSoftkey(5, 0);
                return;
            }
            GameOverlay.setPanelVisible(false);
            if(DeviceFeatures.isDone())
                GameOverlay.setToolbarVisible(true);
            else
                GameOverlay.setToolbarVisible(false);
            // Tutorial steps show their own softkeys
            if(!DeviceFeatures.isDone() && (currentScreen == 2 || currentScreen == 29 || currentScreen == 28))
            {
                byte step;
                switch(step = DeviceFeatures.getStep())
                {
                case 1:
                    return;

                case 2:
                case 3:
                case 5:
                case 8:
                case 12:
                case 15:
                case 18:
                case 21:
                case 26:
                case 28:
                case 29:
                    Screen.setSoftkey(1, 0);
                    return;

                case 4:
                case 6:
                case 7:
                case 9:
                case 13:
                case 14:
                case 16:
                case 19:
                case 22:
                case 27:
                    if(step != 4 && step != 7 && step != 14 && step != 25)
                    {
                        if(step == 6 || step == 9 || step == 13 || step == 22)
                            Screen.setSoftkey(44, 1);
                    } else
                    {
                        Screen.setSoftkey(22, 1);
                        if(step != 4)
                        {
                            if(step != 7 && step != 14)
                                Screen.setSoftkey(11, 3);
                            else
                                Screen.setSoftkey(47, 0);
                        }
                    }
                    if(step == 4 || step == 6 || step == 9 || step == 13 || step == 19 || step == 22 || step == 27)
                        Screen.setSoftkey(9, 3);
                    // At step 16, effects state 6 shows softkeys 2 and 7 only; other states add
                    // softkey 9.
                    if(step == 16)
                    {
                        if(Effects.getState() == 6)
                        {
                            Screen.setSoftkey(2, 0);
                            Screen.setSoftkey(7, 0);
                            return;
                        }
                        Screen.setSoftkey(9, 3);
                    }
                    return;

                default:
                    break;
                }
            }
            switch(currentScreen)
            {
            case 2:
                // On screen 2 the softkeys follow the effects state; in the remaining states they
                // follow the last input mode.
                if(Effects.getState() != 4 && Effects.getState() != 3 && Effects.getState() != 5)
                {
                    if(Effects.getState() != 10 && Effects.getState() != 6)
                    {
                        if(Effects.getState() != 8 && Effects.getState() != 16 && Effects.getState() != 14)
                        {
                            if(Effects.getState() == 17)
                            {
                                Screen.setSoftkey(5, 0);
                                return;
                            }
                            if(Effects.getState() == 2)
                            {
                                Screen.setSoftkey(22, 0);
                                Screen.setSoftkey(11, 0);
                                return;
                            }
                            if(Effects.getState() == 9)
                            {
                                Screen.setSoftkey(20, 1);
                                Screen.setSoftkey(5, 3);
                                return;
                            }
                            if(GameInput.lastMode == -1)
                            {
                                if(Effects.getState() == 0)
                                {
                                    Screen.setSoftkey(44, 1);
                                    Screen.setSoftkey(9, 3);
                                    return;
                                }
                                break;
                            }
                            if(GameInput.lastMode == 1)
                            {
                                if(DeviceFeatures.isDone())
                                {
                                    Screen.setSoftkey(41, 1);
                                    Screen.setSoftkey(7, 3);
                                    return;
                                }
                                Screen.setSoftkey(5, 3);
                            }
                            break;
                        }
                        Screen.setSoftkey(43, 1);
                        Screen.setSoftkey(5, 3);
                        return;
                    }
                    Screen.setSoftkey(2, 0);
                    Screen.setSoftkey(7, 0);
                    return;
                }
                // In effects state 5 the active flag decides whether the camera stays on; states 4
                // and 3 show 20 or 22 with 47.
                if(Effects.getState() == 5)
                {
                    if(Flags.active)
                    {
                        Screen.setSoftkey(2, 0);
                        Screen.setSoftkey(7, 0);
                        CameraScroller.enabled = false;
                        return;
                    }
                    Screen.setSoftkey(0, 0);
                    Screen.setSoftkey(47, 0);
                    CameraScroller.enabled = true;
                    return;
                }
                if(Effects.getState() == 4)
                    Screen.setSoftkey(20, 0);
                else
                    Screen.setSoftkey(22, 0);
                Screen.setSoftkey(47, 0);
                return;

            default:
                break;
            }
            return;
        }
    }

    /**
     * Handles item callbacks. 1001 credits price times count and empties the stock; 1000 pays the
     * money and points rewards.
     */
    public final void onItemAction(int type, Event item)
    {
        switch(type)
        {
        case 1002:
            settingsRequested = true;
            break;

        case 1001:
            Audio.addMoney(item.getPrice() * item.getCount());
            item.setStock(0);
            break;

        case 1000:
            Audio.addMoney(AudioManager.getMoneyReward(item));
            Audio.addPoints(AudioManager.getPointsReward(item));
            break;

        case 1004:
            GameOverlay.setToolbarVisible(true);
            break;

        case 1003:
            GameOverlay.setToolbarVisible(false);
            GameOverlay.setPanelVisible(false);
            break;

        // Only the first matching kind and score pair unlocks. The score must reach the threshold
        // times 100; for example a threshold of 5 needs 500.
        case 14:
            if(item.getKind() == 0 && item.getScore() >= AchievementManager.getThreshold(23) * 100)
            {
                AchievementManager.tryUnlock(23);
                break;
            }
            if(item.getKind() == 1 && item.getScore() >= AchievementManager.getThreshold(24) * 100)
            {
                AchievementManager.tryUnlock(24);
                break;
            }
            if(item.getKind() == 2 && item.getScore() >= AchievementManager.getThreshold(25) * 100)
            {
                AchievementManager.tryUnlock(25);
                break;
            }
            if(item.getKind() == 15 && item.getScore() >= AchievementManager.getThreshold(27) * 100)
            {
                AchievementManager.tryUnlock(27);
                break;
            }
            if(item.getKind() == 10 && item.getScore() >= AchievementManager.getThreshold(26) * 100)
                AchievementManager.tryUnlock(26);
            break;
        }
    }

    public static void resetSession()
    {
        Audio.reset();
    }

    /**
     * Resets every loading counter and module so the next runLoadStep(false) starts again at step
     * 0. The step count and stage boundaries are kept.
     */
    public static void resetAll()
    {
        world = null;
        musicStarted = false;
        gameStarted = false;
        restartPending = false;
        loadStep = -1;
        levelLoadPart = 0;
        spriteLoadPart = 0;
        textLoadIndex = 0;
        Audio.reset();
        DeviceFeatures.reset();
        Effects.reset();
        Grid.activeEvent = null;
        Grid.cells = null;
        Grid.towers = null;
        Grid.primarySprite = null;
        Grid.secondarySprite = null;
        Grid.selectedCount = 0;
        ActionEvent.reset();
        AudioManager.reset();
        InputController.resetIndices();
        AchievementManager.reset();
        GameOverlay.reset();
        SignManager.clearFlags();
        currentScreen = -1;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    /**
     * Clears firstRun on the first call and marks the controller initialised.
     */
    public static void markInitialized()
    {
        if(firstRun)
            firstRun = false;
        initialized = true;
    }
}
