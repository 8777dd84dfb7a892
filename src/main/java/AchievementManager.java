import javax.microedition.lcdui.Graphics;

// Achievement screen: keeps the achievement definitions, tracks progress and
// unlock chains, draws the achievement cards and the reward popup, and
// saves/loads the achievement state.
public final class AchievementManager {

    private static Achievement[]  items;
    private static boolean[] unlockedFlags;
    private static boolean[] completedFlags;
    private static int[] progress;
    /** Maps achievement ID → index in items[]/itemTable. Built in initResources(). */
    private static int[] indexById;
    private static int[] recentItems;     // up to 5 distinct event types counted towards achievement 9
    private static int[] bonusItems;      // up to 3 distinct event types counted towards achievement 36

    /** Current position within unlockedOrder. */
    private static int cursor;

    private static Dialog              emptyPanel;         // shown when there is no achievement to list
    
    private static String[]      itemPanelLines;      // wrapped popup body text
    
    private static int                 selectedId;
    private static int[] readyList;    // achievements in state 3 (goal reached, reward not claimed)
    private static int[] activeList;   // achievements in state 1 (available)
    private static int[] lockedList;     // achievements in state 2 (not yet available)

    private static int[] unlockedOrder; // combined display order
    private static int                 tabCount;
    private static boolean                   pendingAction;
    private static boolean                 needsRedraw;
    private static boolean                 emptyState;
    private static boolean                 confirmed;
    private static boolean                 loaded;
    private static Sprite              headerImage;
    private static Sprite              cursorImage;
    
    private static String              popupText;
    private static String              headerText;
    private static int                 imageX;
    private static int                 imageY;
    private static int                 bodyX;
    private static int                 bodyTop;
    private static int                 popupX;
    private static int                 popupY;
    private static CoordinateMapper    popup;
    private static int                 mode;                 // 0=list, 1=reward popup

    /** Achievement definition table: 33 entries × 8 fields each. */
    private static int[][] itemTable = new int[][] {
        // ID  Needs  Level Goal  Threshold  Reward  Res1  Res2
        // Needs = prerequisite achievement ID (-1 = none)
        {  2, -1,   1,    1,      0,     35000,  51,  52 },
        { 28,  2,   1,    1,      0,     25000,  99, 100 },
        { 18,  2,   1,    1,      3,     30000,  79,  80 },
        { 19, 18,   1,    1,     10,     35000,  81,  82 },
        { 20, 19,   1,    1,     16,     60000,  83,  84 },
        { 23, -1,   1,    1,     12,     25000,  89,  90 },
        { 24, 23,   1,    1,     16,     60000,  91,  92 },
        {  7, -1,   1,    1,      0,     35000,  57,  58 },
        { 25,  7,   1,    1,     30,     40000,  93,  94 },
        {  8, -1,   1,    1,      0,     35000,  59,  60 },
        { 21,  8,   1,    1,     12,     35000,  85,  86 },
        { 29,  8,   1,   50,      0,     55000, 101, 102 },
        { 10, -1,   1,    2,      0,     35000,  63,  64 },
        { 11, -1,  13,    3,      0,     40000,  65,  66 },
        { 12, -1,  24,    1,      0,     40000,  67,  68 },
        { 13, -1,   6,    1,      0,     40000,  69,  70 },
        { 16, -1,  23,    3,      0,    250000,  75,  76 },
        { 17, -1,   3,    1,      0,     35000,  77,  78 },
        { 26, -1,  18,    1,     90,     50000,  95,  96 },
        {  5, -1,   1,    2,      0,     40000,  53,  54 },
        {  6,  5,   1,   20,      0,     50000,  55,  56 },
        { 30, -1,   4,   10,      0,     30000, 103, 104 },
        { 31, 30,   4,   50,      0,     35000, 105, 106 },
        { 32, 31,   4,  100,      0,     40000, 107, 108 },
        { 33, 32,   4,  200,      0,     45000, 109, 110 },
        { 34, -1,  20,    1,      0,     55000, 111, 112 },
        { 37, -1,  10,    1, 1000000,   35000, 117, 118 },
        { 35, -1,  10,    1, 10000000, 125000, 113, 114 },
        { 38, -1,   1,    1, 1000000,   35000, 119, 120 },
        { 39, 38,   1,    1, 5000000,   55000, 121, 122 },
        { 40, 39,   1,    1,10000000,  125000, 123, 124 },
        { 36, -1,  17,    1,       6,  200000, 115, 116 },
        {100, -1,   1,   10,       0,   50000, 125, 126 },
    };

    // Achievement states: 1 = available, 2 = not yet available,
    // 3 = goal reached (reward not claimed), 4 = reward claimed.

    private static final void activate(int itemId) {
        // Raises the goal-reached achievement to state 3 and moves every unfinished achievement it
        // unlocks to state 1. An achievement with no prerequisite also becomes available here once
        // its level is met, whatever achievement was activated.
        Achievement item = items[indexById[itemId]];
        item.state = 3; // goal reached

        // Propagate: any item whose prerequisite is just-unlocked can now be active
        for (int i = 0; i < itemTable.length; i++) {
            // Achievements whose progress already reached its goal are skipped, so their state is
            // never pulled back to 1.
            if (isRequirementMet(itemTable[i][0]))
                continue;                               // already complete
            if (itemTable[i][1] == -1) {                // no prerequisite
                if (itemTable[i][2] <= Audio.getLevel())     // level met
                    items[i].state = 1; // "available"
            } else if (itemTable[i][2] <= Audio.getLevel() && itemTable[i][1] == itemId) {
                // Only a direct dependant of itemId becomes available; a chain such as 18 → 19 →
                // 20 opens one step per activation.
                items[i].state = 1; // "available"
            }
        }
    }

    /**
     * Moves unfinished achievements with no prerequisite from state 2 to state 1 once the player
     * level reaches their level column. States 3 and 4 are never touched, and dependants are left
     * to activate().
     */
    public static final void promoteAvailable() {
        for (int i = 0; i < itemTable.length; i++) {
            if (isRequirementMet(itemTable[i][0]))
                continue;
            // Dependants are skipped because they open only when their prerequisite reaches its
            // goal.
            if (itemTable[i][1] != -1 || itemTable[i][2] > Audio.getLevel()) // needs no prereq and a met level
                continue;
            Achievement item = items[i];

            if (item.state == 2)    // not yet available
                item.state = 1; // "available"
        }
    }

    //*** ACHIEVEMNT CORE FUNCTIONS ***//
    
    // Current screen mode: 0 = list, 1 = reward popup
    public static int getMode() {
        return mode; 
    }

    public static void setMode(int newMode) {
    	// Restarts the cursor animation from frame 0 each time the reward popup opens.
    	if (newMode == 1 && cursorImage != null) {
    		cursorImage.play(0, -1, false);
    	}
        mode = newMode;
        // A mode change changes the soft keys, so update() rebuilds them on its next tick.
        needsRedraw = true;
    }

    public static Dialog getPanel() { 
    	return emptyPanel; 
    }

    // Resets all achievement state — called when starting a new game
    public static void reset() {
        // Only the state arrays and the empty-state dialog are cleared. Sprites, texts and the
        // static fields on Achievement stay loaded, so initResources() must run again before the
        // screen is used.
        mode = 0;
        cursor = 0;
        // Nulling these lets initResources() and readState() allocate fresh -1 / zero-filled
        // arrays.
        recentItems = null;
        bonusItems = null;
        indexById = null;
        items = null;
        readyList = null;
        activeList = null;
        lockedList = null;
        unlockedOrder = null;
        progress = null;
        unlockedFlags = null;
        completedFlags = null;
        emptyPanel = null;
        loaded = false;
    }

    private static int pendingCount = 0;
    private static String title;       


    // Loads all achievement resources and builds the items array.
    // Populates indexById, items, readyList, activeList, lockedList, and unlockedOrder
    
    public static void initResources() {
    	// Card metrics are taken from the sprite frames so the layout follows the art. Only the
    	// card width is fixed at 100.
    	Achievement.margin = GameOverlay.loadSprite(0x50052).getBox(4).width;
        Achievement.textTop = GameOverlay.loadSprite(0x50052).getBox(3).height;
        Achievement.footerY = GameOverlay.loadSprite(0x50052).getBox(2).y;
        Achievement.cardWidth = 100;
        Achievement.cardHeight = GameOverlay.loadSprite(0x50052).getHeight();
        Achievement.progressLabel = GameOverlay.getString(208);
        Achievement.lockedLabel = GameOverlay.getString(258);
        Achievement.rewardLabel = GameOverlay.getString(207);
        // Badge width is the locked label's width plus 12 px, 6 px padding per side.
        Achievement.badgeWidth = DCmDollars.getSmallFont().stringWidth(Achievement.lockedLabel) + 12;
        Achievement.backgrounds = new Sprite[3];
        for (int i = 0; i < 3; i++) {
            // Backgrounds are indexed by state - 1: state 1, 2 and 3 use the first, second and
            // third sprite. A state-4 item has no background entry.
            switch (i + 1) {
                case 1:
                    Achievement.backgrounds[0] = GameOverlay.loadSprite(0x50052);
                    break;
                case 2:
                    Achievement.backgrounds[1] = GameOverlay.loadSprite(0x50016);
                    break;
                default:
                    Achievement.backgrounds[2] = GameOverlay.loadSprite(0x50094);
                    break;
            }
        }
        Achievement.rewardFrame = GameOverlay.loadSprite(0x50097);
        Achievement.lockedBadge = new Sprite();
        GameOverlay.loadSprite(0x5000D).copyTo(Achievement.lockedBadge);
        // Recent and bonus slot lists survive a reload once they exist, so progress toward
        // achievements 9 and 36 is kept. -1 marks a free slot.
        if (recentItems == null) {
            recentItems = new int[5];
            for (int i = 0; i < 5; i++) {
                recentItems[i] = -1;
            }
        }
        if (bonusItems == null) {
            bonusItems = new int[3];
            for (int i = 0; i < 3; i++) {
                bonusItems[i] = -1;
            }
        }
        // Sized for table length + 1 but grown below whenever an ID is larger. For example, ID 100
        // resizes the array to 101 entries. IDs not in the table keep index 0, so looking one up
        // hits the first row.
        indexById = new int[itemTable.length + 1];
        items = new Achievement[itemTable.length];
        readyList = new int[itemTable.length];
        activeList = new int[itemTable.length];
        lockedList = new int[itemTable.length];
        // Three times the table size, which is room for every ID even if all three lists were
        // full.
        unlockedOrder = new int[3 * itemTable.length];
        // Progress and flags are allocated only when missing, so values restored by readState()
        // before this call are kept.
        if (progress == null) {
            progress = new int[itemTable.length];
        }
        if (unlockedFlags == null) {
            unlockedFlags = new boolean[itemTable.length];
        }
        if (completedFlags == null) {
            completedFlags = new boolean[itemTable.length];
        }
        title = GameOverlay.getString(206);
        int i = 0;
        for (; i < itemTable.length; i++) {
            int itemId = itemTable[i][0];
            if (itemId >= indexById.length) {
                int[] newIndex = new int[itemId + 1];
                System.arraycopy(indexById, 0, newIndex, 0, indexById.length);
                indexById = newIndex;
            }
            indexById[itemId] = i;
            items[i] = new Achievement(itemTable[i][0], itemTable[i][6], itemTable[i][7], itemTable[i][5],
                    itemTable[i][3], itemTable[i][2], itemTable[i][1]);
            // Only root achievements whose level is met start available. All others keep the state
            // Achievement's constructor gives them.
            if (itemTable[i][1] == -1 && itemTable[i][2] <= Audio.getLevel()) {
                items[i].state = 1; // "available"
            }
        }
        // A second pass is needed because activate() writes to other items, which must all exist
        // first. Reached items go to state 3, then claimed ones go to state 4.
        for (i = 0; i < itemTable.length; i++) {
            Achievement item = items[i];
            if (isRequirementMet(item.id)) {
                activate(item.id);
            }
            if (isFinished(item.id)) {
                completeItem(item);
            }
        }
        if (headerImage == null) {
            headerImage = GameOverlay.loadSprite(0x5009B);
        }
        if (cursorImage == null) {
            cursorImage = GameOverlay.loadSprite(0x50012);
        }
        popupText = GameOverlay.getString(210);
        loaded = true;
    }

    public static void unlockByLevel(int value) {
        // Each of 38, 39 and 40 gets one step when the value reaches its threshold column
        // (1,000,000 / 5,000,000 / 10,000,000). tryUnlock() ignores any that are locked or already
        // reached.
        if (value >= getThreshold(38)) tryUnlock(38);
        if (value >= getThreshold(39)) tryUnlock(39);
        if (value >= getThreshold(40)) tryUnlock(40);
    }

    public static boolean isLoaded() { 
    	return loaded;
    }

    /** Records a not yet seen event type in the recent list and advances achievement 9 for it. */
    private static void recordItem(int type) {
        // Stops counting once achievement 9 is reached or still locked, so the slot list freezes
        // at that point.
        if (isRequirementMet(9) || !canUnlock(9)) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < 5; i++) {
            if (recentItems[i] == type) {
                found = true;
                break;
            }
        }
        // Only a type not yet in the list advances the count, so each distinct type counts once.
        // Once all 5 slots are full, a new type still calls tryUnlock(9) but is not stored.
        if (!found) {
            for (int i = 0; i < 5; i++) {
            	if (recentItems[i] == -1) {
            		recentItems[i] = type;
            		break;
            	}
            }
            tryUnlock(9);
        }
    }

    /** Appends a not yet seen event type to the bonus list; advances achievement 36 when all 3 slots are filled. */
	private static void recordBonus(int type) {
        // Same guard as recordItem: nothing is recorded while achievement 36 is reached or locked.
        if (isRequirementMet(36) || !canUnlock(36)) {
            return;
        }
        boolean exists = false;
        for (int i = 0; i < 3; i++) {
        	if (bonusItems[i] == type) {
        	exists = true;
        	break;
            }
        }
        if (!exists) {
        for (int i = 0; i < 3; i++) {
        if (bonusItems[i] == -1) {
        bonusItems[i] = type;
        break;
        	}
        }
        // Achievement 36 gets one step only when the third distinct type fills the last slot.
        // Later new types find no free slot and repeat the step.
        boolean allFilled = true;
        for (int i = 0; i < 3; i++) {
        if (bonusItems[i] == -1) {
        	allFilled = false;
        	break;
        }
        }
        if (allFilled) tryUnlock(36);
        }
     }

    public static void refreshItems() {
    	// Reset all state arrays
    	for (int i = 0; i < readyList.length; i++) {
    		readyList[i] = -1;
    		activeList[i] = -1;
    		lockedList[i] = -1;
    	}
    	for (int i = 0; i < unlockedOrder.length; i++) {
    		unlockedOrder[i] = -1;
    	}
    	// Re-running activate() for reached items makes sure their dependants are available before
    	// the lists are built.
    	for (int i = 0; i < itemTable.length; i++) {
    		if (isRequirementMet(items[i].id)) {
    			activate(items[i].id);
    		}
    	}
    	int readyCount = 0;
    	int activeCount = 0;
    	int lockedCount = 0;
    	for (int i = 0; i < itemTable.length; i++) {
    		if (items[i].state == 3) {
    			// Goal reached — add to ready list (if the reward was not claimed yet)
    			int itemId = items[i].id;
    			// A state-3 item whose reward is already marked finished is left out of every
    			// list.
    			if (!isFinished(itemId)) {
    				readyList[readyCount] = items[i].id;
    				readyCount++;
    			}
    		} else if (items[i].state == 1) {
    			// Available — add to active list
    			activeList[activeCount] = items[i].id;
    			if (progress != null) {
    				// Copies saved progress into the card so the progress bar and its text match.
    				items[i].setProgress(progress[i]);
    			}
    			activeCount++;
    		} else if (items[i].state == 2) {
    			// Not yet available — add to locked list
    			lockedList[lockedCount] = items[i].id;
    			lockedCount++;
    		}
    	}
    	// Counts the non-empty lists, but only checks them from ready down. A ready list with an
    	// empty active list still counts 3.
    	tabCount = 3;
    	if (readyCount == 0) {
    		tabCount--;
    		if (activeCount == 0) {
    			tabCount--;
    			if (lockedCount == 0) {
    				tabCount--;
    			}
    		}
    	}

	   // Show achievement empty state if nothing to show
	   if (readyCount == 0 && activeCount == 0 && lockedCount == 0) {
	       emptyState = true;
	       if (emptyPanel == null) {
	           GameController.setDialogStyle(3);
	           emptyPanel = GameController.showDialog(null, TextStore.getText(212), null, false,
	                   true);
	       }
	   } else {
	       emptyState = false;
	   }
	   // Lists are appended to unlockedOrder by tabCount. With 2, only the active and locked lists
	   // are used, and with 1 only the locked list. Items in a list that is not collected do not
	   // appear in the carousel.
	   if (tabCount > 0) {
	       if (tabCount == 3) {
	           collectUnlocked(readyList);
	           collectUnlocked(activeList);
	           collectUnlocked(lockedList);
	       } else if (tabCount == 2) {
	           collectUnlocked(activeList);
	           collectUnlocked(lockedList);
	       } else if (tabCount == 1) {
	           collectUnlocked(lockedList);
	       }
	   }
	   // Count how many items are in unlockedOrder then update the left counter widget
	   int unlockedTotal = 0;
	   // unlockedOrder is filled from the front, so the first -1 ends the count.
	   for (int i = 0; i < unlockedOrder.length && unlockedOrder[i] != -1; i++) {
	       unlockedTotal++;
	   }
	   // A claimed card leaves the list, so the cursor is kept on a card that is still listed.
	   if (cursor >= unlockedTotal) {
	       cursor = Math.max(0, unlockedTotal - 1);
	   }
	   // The counter receives the cursor and the last valid index, unlockedTotal - 1.
	   GameOverlay.showLeftCounter(Screen.getWidth() / 2, Screen.getHeight() / 2, Achievement.cardWidth, cursor,
	            unlockedTotal - 1, false);
	}

   // Appends the IDs of the given -1-terminated list to the flat unlockedOrder
	private static void collectUnlocked(int[] list) {
		// Each ID is put into the first free slot, which keeps the lists in order ready, active,
		// locked.
		Achievement item = null;
			for (int i = 0; i < list.length; i++) {
				if (list[i] == -1) {
					return;
				}
				item = items[indexById[list[i]]];
				for (int j = 0; j < unlockedOrder.length; j++) {
					if (unlockedOrder[j] == -1) {
						unlockedOrder[j] = item.id;
						break;
					}
				}
			}
	}
   
   /**
    * Marks an achievement's reward as claimed.
    * Increments the pending counter, sets the 'unlocked' and 'done' flags to true,
    * and sets the item's state to 4.
    */
   private static void completeItem(Achievement item) {
       int itemId = item.id;
       // pendingCount only grows here; reset() does not clear it.
       pendingCount++;
       unlockedFlags[indexById[itemId]] = true;
       completedFlags[indexById[itemId]] = true;
       item.state = 4;       // reward claimed
   }

   /** Resets the scroll position of the empty-state dialog. */
   public static void resetPanel() {
       // Only the empty-state dialog scrolls. The carousel has no scroll position to reset.
       if (emptyState && emptyPanel != null) {
           emptyPanel.scroll = 0;
       }
   }

   /** Clear the pending action flag. */
   public static void clearPending() { 
	   pendingAction = false; 
   }

   /** Signal that the achievement list UI should be repainted. */
   public static void requestRedraw() { 
	   needsRedraw = true; 
   }

   /**
    * Handles achievement menu navigation and state transitions.
    * Mode 0 (achievement list): in the empty state, updates the empty-state dialog;
    * otherwise handles a pending selection of the current card.
    * Mode 1 (reward popup): polls the confirm flag; on confirm claims the selected item's reward,
    * refreshes the list, hides the progress UI if nothing is pending, and returns to mode 0.
    * @param deltaTime time step passed on to the animations
    */
   public static void update(int deltaTime) {
       // Consume any pending redraw request
       if (needsRedraw) {
           // A redraw request is also what rebuilds the soft keys for the current card or mode.
           updateSoftkeys();
           needsRedraw = false;
       }
       if (mode == 0) {
           if (emptyState) {
               // With nothing to list, input and updates go to the empty-state dialog only.
               emptyPanel.update(deltaTime);
               return;
           }
           GameOverlay.tickFlashTimers(deltaTime);
           if (pendingAction) {
               pendingAction = false;
               // Selected an available (1) or not yet available (2) item in the carousel
               int itemId = unlockedOrder[cursor];
               Achievement item = items[indexById[itemId]];
               // Available and not-yet-available cards only show an info dialog, hint text or
               // description, and stay in mode 0.
               if (item.state == 1 || item.state == 2) {
                   GameController.setDialogStyle(3);
                   if (item.state == 1) {
                       GameController.showDialog(item.name, GameOverlay.getString(item.hintKey), null, false, false);
                   } else {
                       GameController.showDialog(item.name, item.description, null, false, false);
                   }
                   GameController.requestRepaint();
                   return;
               } else if (item.state == 3) {
                   // The achievement ID is kept and looked up again on confirm.
                   selectedId = itemId;
                   int screenWidth = Screen.getWidth();
                   int screenHeight = Screen.getHeight();
                   int headerHeight = DCmDollars.getTitleFont().getHeight() + 12;
                   int yCursor = headerHeight;
                   headerText = TextStore.getText(282);
                   imageX = 6;
                   imageY = yCursor;
                   int contentHeight = 0;
                   int cursorH = cursorImage.getHeight();
                   int cursorW = cursorImage.getWidth();
                   // Body text wraps to the smaller screen side minus 18 px margins and the header
                   // image width.
                   itemPanelLines = Dialog.wrapText(popupText, DCmDollars.getTextFont(),
                           GameOverlay.minDimension() - 18 - headerImage.getWidth());
                   // Body text starts right of the header image
                   bodyX = imageX + headerImage.getWidth() + 6;
                   bodyTop = headerHeight;
                   int bodyHeight = itemPanelLines.length * DCmDollars.getTextFont().getHeight();
                   if (headerImage.getHeight() > bodyHeight) {
                       yCursor += headerImage.getHeight();
                   } else {
                       yCursor += bodyHeight;
                   }
                   yCursor += 6;
                   // contentHeight adds up the title, the taller of image or text, a 6 px gap and the
                   // cursor sprite.
                   contentHeight = yCursor + cursorH;
                   
                   popup = new CoordinateMapper(item.reward, 1);
                   popup.setSource(GameOverlay.getTextFont());
                   popupY = bodyTop + Math.max(headerImage.getHeight(), bodyHeight) + 6;
                   // Centres the cursor sprite horizontally.
                   popupX = screenWidth / 2 - cursorW / 2;
                   popup.setParam(3);
                   popup.setOffset(popupX + cursorW / 2, popupY + cursorH / 2);
                   // Center the popup content vertically when it fits on screen
                   if (contentHeight < screenHeight) {
                       int overflow = (screenHeight - contentHeight) / 2;
                       imageY += overflow;
                       bodyTop += overflow;
                       popupY += overflow;
                       // The popup anchor must move with popupY, since setOffset used the
                       // unshifted value.
                       popup.offsetY = popupY + cursorH / 2;
                   }
                   // Slots are hidden while the popup is open and shown again on confirm.
                   GameOverlay.hideSlots();
                   needsRedraw = true;
                   setMode(1);
                   return;
               }
           }
           return;
       }
       if (mode == 1) {
           if (cursorImage != null)
               cursorImage.update(deltaTime);
           // confirmed is set by onKeyEvent; it is consumed here so one key press claims one
           // reward.
           if (confirmed) {
               confirmed = false;
               int itemId = selectedId;
               Achievement item = items[indexById[itemId]];
               GameOverlay.addMoney(item.reward);
               // The reward is added before completeItem(), and refreshItems() rebuilds the lists
               // that then leave this item out.
               completeItem(item);
               refreshItems();
               // Progress UI stays visible while any other reached achievement still has an
               // unclaimed reward.
               if (!hasUnclaimedReward())
                   GameOverlay.setOverlayEnabled(false);
               headerText = null;
               itemPanelLines = null;
               popup = null;
               needsRedraw = true;
               GameOverlay.showLeftSlots();
               setMode(0);
               Music.resume();
           }
           return;
       }
       return;
   }   
   
   // mode 0 = Achievement List
   // mode 1 = reward popup for an achievement whose goal was reached
   // Draws the UI of the current mode
   
   public static void render(Canvas canvas) {
       if (!loaded)
           return;
       boolean isWide = GameController.isWideScreen();
       if (mode == 0) {
           Graphics g = canvas.getGraphics();

           // On wide screens the title is not drawn here.
           if (!isWide) 
               DCmDollars.getTitleFont().drawString(g,  title, Screen.getWidth() / 2, 6, Graphics.TOP | Graphics.HCENTER);

           // Empty state
           if (emptyState) {
               int dlgX = (Screen.getWidth() - emptyPanel.width) / 2;
               int dlgY = (Screen.getHeight() - emptyPanel.height) / 2;
               GameController.drawDialogFrame(g, dlgX, dlgY, emptyPanel.width, emptyPanel.height, emptyPanel.width, emptyPanel.height);
               emptyPanel.paint(g, dlgX, dlgY);
           } else {
           int itemId = unlockedOrder[cursor];
           Achievement achievement = items[indexById[itemId]];
           Graphics g2 = canvas.getGraphics();
           int x = (Screen.getWidth() - Achievement.cardWidth) / 2;
           int y = (Screen.getHeight() - Achievement.cardHeight) / 2;
           // The background is picked by state - 1 and drawn 30 px wider on each side than the
           // card.
           GameOverlay.drawNineSlice(Achievement.backgrounds[achievement.state - 1], x - 30, y, Achievement.cardWidth + 60);
           int slotY = y + Achievement.textTop;
           Font font = DCmDollars.getSmallFont();
           for (int i = 0; i < achievement.nameLines.length; i++) {
               font.drawString(g2, achievement.nameLines[i], x + Achievement.cardWidth / 2, slotY, 17);
               slotY += font.getHeight();
           }
           // The reward label and reward frame are centred together on the card's vertical middle.
           int rewardHeight = font.getHeight() + Achievement.rewardFrame.getHeight();
           int labelY = y + Achievement.cardHeight / 2 - rewardHeight / 2;
           font.drawString(g2, Achievement.rewardLabel, x + Achievement.cardWidth / 2, labelY, 17);
           // labelY is moved down past the label and half the frame so y2 is the frame's centre.
           int y2 = labelY += font.getHeight() + Achievement.rewardFrame.getHeight() / 2;
           Achievement.rewardFrame.draw(g2, x + Achievement.cardWidth / 2, y2);
           achievement.rewardCounter.compute(x + Achievement.cardWidth / 2, y2);
           if (achievement.state == 1) {
               Sprite progressSlot = GameOverlay.getProgressBg();
               Sprite progressFill = GameOverlay.getProgressFill();
               // The progress block sits above the footer: label line, then the bar.
               int progressSlotY = y + Achievement.footerY - GameOverlay.getProgressHeight() - font.getHeight();
               font.drawString(g2, Achievement.progressLabel, x + Achievement.cardWidth / 2,
                       progressSlotY, 17);
               progressSlotY += font.getHeight();
               GameOverlay.drawNineSlice(progressSlot, x + 2 * Achievement.margin,
                       progressSlotY,
                       Achievement.cardWidth - 4 * Achievement.margin);
               // The fill is inset 1 px per side inside the bar and scaled by progressValue /
               // progressMax.
               GameOverlay.drawScaledNineSlice(progressFill, x + 2 * Achievement.margin + 1,
                       progressSlotY, Achievement.cardWidth - 4 * Achievement.margin - 2,
                       achievement.progressValue, achievement.progressMax);
               int textOffset;
               if (font.getHeight() > progressSlot.getHeight())
                   textOffset = progressSlotY + (font.getHeight() - progressSlot.getHeight()) / 2;
               else
                   textOffset = progressSlotY + (progressSlot.getHeight() - font.getHeight()) / 2;
               // Pulls the progress text up 5 px from the value centred on the bar.
               textOffset -= 5;
               font.drawString(g2, achievement.progressText, x + Achievement.cardWidth / 2,
                       textOffset, 17);
           }
           if (achievement.state == 2) {
               // The badge height is the taller of the font and the badge sprite, so the label
               // always fits.
               int costSlotW = Achievement.badgeWidth;
               int costSlotH;
               if (font.getHeight() > Achievement.lockedBadge.getHeight())
                   costSlotH = font.getHeight();
               else
                   costSlotH = Achievement.lockedBadge.getHeight();
               int costSlotX = x + Achievement.cardWidth / 2 - costSlotW / 2;
               int costSlotY = y + Achievement.footerY - costSlotH;
               GameOverlay.drawNineSlice(Achievement.lockedBadge, costSlotX,
                       costSlotY, costSlotW);
               costSlotX += costSlotW / 2;
               costSlotY += Achievement.lockedBadge.getHeight() / 2 - font.getHeight() / 2;
               // Moves the locked label up 1 px after centering it on the badge.
               costSlotY -= 1;
               font.drawString(g2, Achievement.lockedLabel, costSlotX,
                       costSlotY, 17);
           }
           GameOverlay.drawCounters(canvas);
           }
           
       } else if (mode == 1) {
           // Mode 1: reward popup — title, header image, body text and the cursor sprite
           Graphics g3 = canvas.getGraphics();
           // Centered title
           DCmDollars.getTitleFont().drawString(canvas.getGraphics(), headerText, Screen.getWidth() / 2, 6, 17);
           // Header image at (imageX, imageY)
           headerImage.draw(g3, imageX, imageY);
           // Body text, left-aligned
           Font textFont = DCmDollars.getTextFont();
           int yPos = bodyTop;
           for (int i = 0; i < itemPanelLines.length; i++) {
               textFont.drawString(g3, itemPanelLines[i], bodyX, yPos, 20);
               yPos += textFont.getHeight();
           }
           cursorImage.draw(g3, popupX, popupY);
            popup.compute(-1, -1);
       }
   }

   // Sets up the soft-key commands for the current mode and selected item state
   public static void updateSoftkeys() {
       // While a dialog is open it owns the soft keys, so none are changed.
       if (GameController.hasDialog())
           return;
       Screen.clearSoftkeys();
       if (mode == 0) {
           if (emptyState) {
               Screen.setSoftkey(5, 3);
               return;
           }
           // Card states 1 and 2 offer key 48, state 3 offers key 46. onKeyEvent checks the centre
           // key for these same values. State 4 gets no keys.
           int itemId = unlockedOrder[cursor];
           Achievement item = items[indexById[itemId]];
           switch (item.state) {
               default:
                   break;
               case 1:
               case 2:
                   Screen.setSoftkey(5, 3);
                   Screen.setSoftkey(48, 1);
                   break;
               case 3:
                   Screen.setSoftkey(46, 1);
                   Screen.setSoftkey(5, 3);
                   break;
           }
           return;
       }

       if (mode == 1) {
           Screen.setSoftkey(5, 3);
           return;
       }
   }
   
   // dispatches raw key events to the handler of the current mode
   public static void onKeyEvent(int type, int mode, int keyCode) {
       // The mode parameter hides the static field, so the screen mode is read through the class
       // name.
       if (AchievementManager.mode == 0) {
           if (emptyState) {
               emptyPanel.handleKey(type, mode);
               return;
       }
           // Input mode 3 is a soft-key press; type carries the command ID that was added in
           // updateSoftkeys().
           if (mode == 3) {
               if (type == 48 || type == 46)
                   pendingAction = true;
           } else if (mode == 0) {
               // Key codes 52, 53 and 54 are the '4', '5' and '6' digit keys, read as left, select
               // and right.
               if (keyCode == 53) {
                   // Select only acts when the centre soft key is one this screen added for a
                   // selectable card.
                   if (Screen.getCenterSoftKey() == 48 || Screen.getCenterSoftKey() == 46)
                       pendingAction = true;
               } else {
                   if (keyCode == 52) {
                       if (cursor > 0) {
                           GameOverlay.decrementLeftCounter();
                           cursor--;
                           needsRedraw = true;
                       }
                   } else if (keyCode == 54 && unlockedOrder[cursor + 1] != -1) {
                       GameOverlay.incrementLeftCounter();
                       cursor++;
                       needsRedraw = true;
                   }
               }
           }
       } else if (AchievementManager.mode == 1) {
         if (mode == 3) {
             if (type == 5)
                 confirmed = true;
         }
       }
   }

    /**
     * Advances the progress of the achievement with the given ID, if it is not yet reached and may be unlocked.
     * @param itemId the achievement ID
     * @return true if this step reached the achievement's goal
     */
    public static final boolean tryUnlock(int itemId) {
        // An ID without a table row (9, 14, 15 or 27) has index 0 like the first row, and
        // advances nothing.
        if (indexById[itemId] == 0 && itemId != itemTable[0][0]) return false;
        // Does nothing once the goal is reached, so progress never goes past the goal count
        // through this path.
        if (isRequirementMet(itemId)) return false;
        if (!canUnlock(itemId)) return false;
        int index = indexById[itemId];
        progress[index]++;
        // On the step that reaches the goal the card's progress is not updated. The item goes to
        // state 3 instead.
        if (isRequirementMet(itemId)) {
            activate(itemId);
            // The reward bubble shows at once, not only when the map is next entered.
            GameOverlay.setOverlayEnabled(true);
            return true;
        }
        items[index].setProgress(progress[index]);
        return false;
    }

    /** Returns true if the achievement's progress has reached its goal count. */
    private static boolean isRequirementMet(int itemId) {
        int index = indexById[itemId];
        // Goal column 3: for example, achievement 29 needs 50 steps, achievement 33 needs 200.
        if (progress[index] >= itemTable[index][3]) return true;
        return false;
    }

    /**
     * Checks whether a given item may currently make progress:
     *  items with no prerequisite check the current level;
     *  items with a prerequisite check the level and whether the prerequisite's goal has been reached.
     */
    private static boolean canUnlock(int itemId) {
        int index = indexById[itemId];
        if (itemTable[index][1] == -1) {                        // no prerequisite item
            if (itemTable[index][2] <= Audio.getLevel()) return true;  // level >= required level
            return false;
        }
        // Has prerequisite: check level and the prerequisite's goal
        if (itemTable[index][2] <= Audio.getLevel() && isRequirementMet(itemTable[index][1])) return true;
        return false;
    }

    /**
     * Returns true if the given item ID has been marked as completed.
     * @param itemId the item ID to check
     * @return true if item is 'complete'
     */
    private static boolean isFinished(int itemId) {
       int index = indexById[itemId];
       return completedFlags[index];
    }

    // Access individual achievement threshold from table
    public static int getThreshold(int itemId) { return itemTable[indexById[itemId]][4]; }

    // Returns column 6 of the achievement's definition
    public static int getImageId(int itemId) { return itemTable[indexById[itemId]][6]; }

    // Checks whether any reached achievement has an unclaimed reward
    public static boolean hasUnclaimedReward() {
        for (int i = 0; i < itemTable.length; i++) {
            int itemId = items[i].id;
            // A reward counts as pending while the goal is reached and completedFlags is false.
            if (isRequirementMet(itemId) && !isFinished(itemId)) {
                return true;
            }
        }
        return false;
    }  

    // Advances the achievements tied to the given game event type
    public static void onEvent(Event event) {
        int type;
        switch (type = event.getKind()) {
            case 2:
                tryUnlock(7);
                return;
            case 3:
                tryUnlock(13);
                return;
            case 5:
                tryUnlock(14);
                return;
            case 13:
                tryUnlock(16);
                return;
            case 15:
                tryUnlock(15);
                return;
            case 17:
                tryUnlock(2);
                // Types 17 to 26 are each counted once toward achievement 9, in addition to any
                // achievement of their own.
                recordItem(type);
                return;
            case 18:
                tryUnlock(8);
                recordItem(type);
                return;
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                recordItem(type);
                return;
            case 27:
            case 28:
            case 29:
            // Types 27, 28, 29, 31 and 32 each advance achievement 10. Type 30 is excluded and
            // goes to achievement 11.
            case 31:
            case 32:
                tryUnlock(10);
                return;
            case 30:
                tryUnlock(11);
                return;
            case 33:
                tryUnlock(12);
                return;
            case 34:
            case 35:
            case 36:
                tryUnlock(17);
                // Types 34 to 36 also feed achievement 36, which advances only when all three have
                // been seen.
                recordBonus(type);
                break;
            default:
                break;
        }
    }
    
    //*** SERIALIZATION ***//
    // writes the achievement state array
    public static DataStream writeState(DataStream stream) {
        // Format: count, then per item an int progress and two booleans, then 5 recent-slot ints
        // and 3 bonus-slot ints. readState() must read in exactly this order.
        stream.writeInt(progress.length);
        for (int i = 0; i < progress.length; i++) {
            stream.writeInt(progress[i]);
            stream.writeBoolean(unlockedFlags[i]);
            stream.writeBoolean(completedFlags[i]);
        }
        for (int i = 0; i < 5; i++) { 
        	stream.writeInt(recentItems[i]); 
        }
        for (int i = 0; i < 3; i++) { 
        	stream.writeInt(bonusItems[i]); 
        }
        return stream;
    }
    
    // reads the achievement state array
    public static DataStream readState(DataStream stream) {
        int count = stream.readInt();
        if (recentItems == null) recentItems = new int[5];
        if (bonusItems == null) bonusItems = new int[3];
        if (progress == null) progress = new int[itemTable.length];
        if (unlockedFlags == null) unlockedFlags = new boolean[itemTable.length];
        if (completedFlags == null) completedFlags = new boolean[itemTable.length];
        // Reads as many entries as were saved. Entries past the table length are read and dropped,
        // so the reads after them stay in step.
        for (int i = 0; i < count; i++) {
            if (i >= progress.length) {
                stream.readInt();
                stream.readBoolean();
                stream.readBoolean();
                continue;
            }
            progress[i] = stream.readInt();
            unlockedFlags[i] = stream.readBoolean();
            completedFlags[i] = stream.readBoolean();
        }
        for (int i = 0; i < 5; i++) { 
        	recentItems[i] = stream.readInt(); 
        }
        for (int i = 0; i < 3; i++) { 
        	bonusItems[i] = stream.readInt(); 
        }
        return stream;
    }
    
    //*** STRING FUNCTIONS ***//
    // reloads string list
    public static void reloadText() {
    	title = GameOverlay.getString(206); 
        if (items != null) {
           Achievement item;
           for (int i = 0; i < items.length; i++) {
        	  item = items[i];
              // Rewraps names for the card width minus a margin on each side, so a language change
              // fits the card.
              item.nameLines = null;
              item.nameLines = Dialog.wrapText(GameOverlay.getString(item.nameKey), DCmDollars.getSmallFont(), Achievement.cardWidth
                      - 2 * Achievement.margin);
              item.name = GameOverlay.getString(item.nameKey);
              // Shared labels are reloaded on every pass of the loop. Only the last assignment
              // matters.
              Achievement.progressLabel = GameOverlay.getString(208);
              Achievement.lockedLabel = GameOverlay.getString(258);
              Achievement.rewardLabel = GameOverlay.getString(207);
              Achievement.badgeWidth = DCmDollars.getSmallFont().stringWidth(Achievement.lockedLabel) + 12;
              item.refreshText();
           }
        }
        popupText = GameOverlay.getString(210);
    }
}
