/*
 * Tracks a table of upgrade goals, counts game events toward them, and shows the goals one at a
 * time as a scrollable card list, with a claim dialog that pays out each finished goal. initialize
 * builds UpgradeItem objects from itemTable and works out their states from the progress,
 * purchased and done arrays. onEvent, refreshCaps and the slot helpers feed tryUnlock, which
 * counts progress and calls activate once a target is reached, opening the goals chained to it.
 * rebuildLists sorts items by state into the display queue. update, render, handleKey and
 * handlePointer then drive either that queue (mode 0) or the claim dialog (mode 1). Everything is
 * static and initialize reads whatever progress and done arrays already exist, so loaded data must
 * be in place before it runs for item states to reflect it.
 */
import javax.microedition.lcdui.Graphics;

public final class UpgradeManager {
      /**
       * Set only at the end of initialize and cleared by reset; render draws nothing while it is
       * false.
       */
      private static boolean ready = false;
      // {id, prerequisite id or -1, required level, target count, ...}
      private static int[][] itemTable = {{2, -1, 1, 1, 0, 35000, 52, 53}, {28, 2, 1, 1, 0, 25000, 100, 101}, {18, 2, 1, 1, 3, 30000, 80, 81}, {19, 18, 1, 1, 10, 35000, 82, 83}, {20, 19, 1, 1, 16, 60000, 84, 85}, {23, -1, 1, 1, 12, 25000, 90, 91}, {24, 23, 1, 1, 16, 60000, 92, 93}, {7, -1, 1, 1, 0, 35000, 58, 59}, {25, 7, 1, 1, 30, 40000, 94, 95}, {8, -1, 1, 1, 0, 35000, 60, 61}, {21, 8, 1, 1, 12, 35000, 86, 87}, {29, 8, 1, 50, 0, 55000, 102, 103}, {10, -1, 1, 2, 0, 35000, 64, 65}, {11, -1, 13, 3, 0, 40000, 66, 67}, {12, -1, 24, 1, 0, 40000, 68, 69}, {13, -1, 6, 1, 0, 40000, 70, 71}, {16, -1, 23, 3, 0, 250000, 76, 77}, {17, -1, 3, 1, 0, 35000, 78, 79}, {26, -1, 18, 1, 90, 50000, 96, 97}, {5, -1, 1, 2, 0, 40000, 54, 55}, {6, 5, 1, 20, 0, 50000, 56, 57}, {30, -1, 4, 10, 0, 30000, 104, 105}, {31, 30, 4, 50, 0, 35000, 106, 107}, {32, 31, 4, 100, 0, 40000, 108, 109}, {33, 32, 4, 200, 0, 45000, 110, 111}, {34, -1, 20, 1, 0, 55000, 112, 113}, {37, -1, 10, 1, 1000000, 35000, 118, 119}, {35, -1, 10, 1, 10000000, 125000, 114, 115}, {38, -1, 1, 1, 1000000, 35000, 120, 121}, {39, 38, 1, 1, 5000000, 55000, 122, 123}, {40, 39, 1, 1, 10000000, 125000, 124, 125}, {36, -1, 17, 1, 6, 200000, 116, 117}, {100, -1, 1, 10, 0, 50000, 126, 127}};
      private static int mode; // 0 = item list, 1 = reward dialog
      private static int[] idToIndex; // item ID → array index
      /**
       * Parallel to itemTable: items[i] is built from row i, and idToIndex maps an id to that i.
       */
      private static UpgradeItem[] items;
      private static int[] unlockedIds;  // completed, unclaimed items (state 3)
      private static int[] primaryIds;   // items in progress (state 1)
      private static int[] secondaryIds; // items in state 2
      private static int[] quickSlots; // 5 quick-use item slots
      /**
       * Three slots holding event types (-1 when empty); only addTrinket fills them, and they are
       * saved with the other progress.
       */
      private static int[] trinketSlots;
      /**
       * Indexed by table row, not by id; tryUnlock counts it toward column 3 of the same row.
       */
      private static int[] progress; // progress count per item
      /**
       * Set together with done in markCompleted; both are saved and restored per row.
       */
      private static boolean[] purchased;
      /**
       * True once a goal's reward has been claimed; rebuildLists and hasPending use it to leave
       * claimed goals out.
       */
      private static boolean[] done;
      private static int availableKinds; // number of item groups to list
      /**
       * Sized three times the table and refilled on every rebuild; each item appears at most once,
       * so a -1 always follows the last real entry.
       */
      private static int[] queue; // item ids in display order
      private static int cursor; // current queue position
      private static int selectedIndex; // id of the item being claimed
      /**
       * True when rebuildLists finds nothing to list; panel then takes over drawing, updates and
       * key input in mode 0.
       */
      private static boolean tutorialActive;
      /**
       * Set by handleKey and consumed on the next update, so a selection is acted on in the update
       * step rather than in the input callback.
       */
      private static boolean pendingSelect;
      /**
       * Set by handleKey in mode 1 and consumed by update, which then pays the reward and returns
       * to the list.
       */
      private static boolean confirmed;
      private static String title;
      /**
       * When set, the next update rebuilds the soft keys and clears it again.
       */
      private static boolean dirty;
      /**
       * Created once by rebuildLists the first time the list is empty, and reused afterwards until
       * reset clears it.
       */
      private static Dialog panel;
      private static int doneCount = 0;
      /**
       * message, lines and pointer are built when the claim dialog opens and set back to null when
       * it closes; render in mode 1 reads all three.
       */
      private static String message;
      /**
       * Layout of the claim dialog, computed once in update when it opens; header goes at
       * headerX/headerY, the wrapped hint at listX/listY, the cursor image at pointerX/pointerY.
       */
      private static int headerX;
      private static int headerY;
      private static Bitmap header;
      private static Bitmap cursorImg;
      private static Bitmap footer;
      private static String hint;
      private static String[] lines;
      private static TextLayout pointer;
      private static int listX;
      private static int listY;
      private static int pointerX;
      private static int pointerY;

      public static int getMode() {
            return mode;
      }

      /**
       * Entering mode 1 resets the cursor image through setCursor before the claim dialog is
       * drawn. Any mode change marks the screen dirty so the soft keys match the new mode on the
       * next update.
       */
      public static void setMode(int newMode) {
            if (newMode == 1 && cursorImg != null) {
                  cursorImg.setCursor(0, -1, false);
            }

            mode = newMode;
            dirty = true;
      }

      public static Dialog getPanel() {
            return panel;
      }

      /**
       * Drops all per-session arrays, including progress and slots, so the next initialize starts
       * them fresh. Bitmaps, strings and doneCount are left as they are.
       */
      public static void reset() {
            mode = 0;
            cursor = 0;
            quickSlots = null;
            trinketSlots = null;
            idToIndex = null;
            items = null;
            unlockedIds = null;
            primaryIds = null;
            secondaryIds = null;
            queue = null;
            progress = null;
            purchased = null;
            done = null;
            panel = null;
            ready = false;
      }

      /**
       * Must run before rebuildLists, render or any event call, because those index into the
       * arrays it allocates here.
       */
      public static void initialize() {
            // Shared layout metrics for every card come from frames of the bitmap later used as
            // the state-1 card frame.
            ImageFrame padFrame = Gui.getBitmap(131211).getFrame(4);
            UpgradeItem.padding = padFrame.pad;
            UpgradeItem.iconY = Gui.getBitmap(131211).getFrame(3).top;
            UpgradeItem.footerY = Gui.getBitmap(131211).getFrame(2).bottom;
            // Fixed at 120 here; reloadText may widen it when the claim badge text does not fit.
            UpgradeItem.panelWidth = 120;
            UpgradeItem.panelHeight = Gui.getBitmap(131211).getHeight();
            UpgradeItem.actionText = Gui.getString(209);
            UpgradeItem.statusText = Gui.getString(259);
            UpgradeItem.titleText = Gui.getString(208);
            // Badge widths are the label's pixel width plus 16, so the badge is always a little
            // wider than its text.
            UpgradeItem.badgeWidth2 = DCmDollars.getItemFont().stringWidth(UpgradeItem.statusText) + 16;
            UpgradeItem.frames = new Bitmap[3];

            // frames[k] holds the card background for state k+1; render picks it with item.state -
            // 1.
            for (int frame = 0; frame < 3; ++frame) {
                  switch (frame + 1) {
                        case 1:
                              UpgradeItem.frames[0] = Gui.getBitmap(131211);
                              break;
                        case 2:
                              UpgradeItem.frames[1] = Gui.getBitmap(131145);
                              break;
                        default:
                              UpgradeItem.frames[2] = Gui.getBitmap(131283);
                              break;
                  }
            }

            UpgradeItem.footerImage = Gui.getBitmap(131286);
            UpgradeItem.badgeImage2 = new Bitmap();
            Gui.getBitmap(131134).copyTo(UpgradeItem.badgeImage2);
            UpgradeItem.descText = Gui.getString(210);
            UpgradeItem.badgeWidth3 = DCmDollars.getItemFont().stringWidth(UpgradeItem.descText) + 16;
            UpgradeItem.badgeImage3 = new Bitmap();
            Gui.getBitmap(131142).copyTo(UpgradeItem.badgeImage3);
            // Slots and progress arrays are created only when missing, so values restored by
            // loadState survive; -1 marks an empty slot.
            if (quickSlots == null) {
                  quickSlots = new int[5];

                  for (int slot = 0; slot < 5; ++slot) {
                        quickSlots[slot] = -1;
                  }
            }

            if (trinketSlots == null) {
                  trinketSlots = new int[3];

                  for (int slot = 0; slot < 3; ++slot) {
                        trinketSlots[slot] = -1;
                  }
            }

            // Starts one longer than the row count and grows in the loop below. Ids with no row
            // keep the default 0, the same index as the first row.
            idToIndex = new int[itemTable.length + 1];
            items = new UpgradeItem[itemTable.length];
            unlockedIds = new int[itemTable.length];
            primaryIds = new int[itemTable.length];
            secondaryIds = new int[itemTable.length];
            // The queue is reallocated on every initialize, whereas the progress arrays below are
            // kept if they already exist.
            queue = new int[3 * itemTable.length];
            if (progress == null) {
                  progress = new int[itemTable.length];
            }

            if (purchased == null) {
                  purchased = new boolean[itemTable.length];
            }

            if (done == null) {
                  done = new boolean[itemTable.length];
            }

            title = Gui.getString(207);

            int index;
            // Growing by exactly id + 1 keeps every id addressable. For example, when id 34
            // arrives the array length is 34, so it becomes 35; id 100 later makes it 101.
            for (index = 0; index < itemTable.length; ++index) {
                  int oldLength;
                  if (itemTable[index][0] >= (oldLength = idToIndex.length)) {
                        int[] grown = new int[itemTable[index][0] + 1];
                        System.arraycopy(idToIndex, 0, grown, 0, oldLength);
                        idToIndex = grown;
                  }

                  idToIndex[itemTable[index][0]] = index;
                  items[index] = new UpgradeItem(itemTable[index][0], itemTable[index][6], itemTable[index][7], itemTable[index][5], itemTable[index][3], itemTable[index][2], itemTable[index][1]);
                  // A root goal (no prerequisite) whose level is reached starts in state 1. Every
                  // other goal keeps whatever state the constructor gave it.
                  if (itemTable[index][1] == -1 && itemTable[index][2] <= Rules.getLevel()) {
                        items[index].state = 1;
                  }
            }

            // This runs as a second pass because activate writes to other rows, which must all
            // exist. For a claimed goal, activate sets state 3 and markCompleted then overrides it
            // with 4, so claimed goals end in 4 and finished-but-unclaimed ones in 3.
            for (index = 0; index < itemTable.length; ++index) {
                  UpgradeItem item = items[index];
                  if (isMaxed(item.id)) {
                        activate(item.id);
                  }

                  if (isDone(item.id)) {
                        markCompleted(item);
                  }
            }

            if (header == null) {
                  header = Gui.getBitmap(131290);
            }

            if (cursorImg == null) {
                  cursorImg = Gui.getBitmap(131140);
            }

            if (footer == null) {
                  footer = Gui.getBitmap(131234);
            }

            hint = Gui.getString(211);
            ready = true;
      }

      /**
       * Checks ids 38, 39 and 40 in chain order, so one call can cascade. For example, amount
       * 6000000 against thresholds 1000000 and 5000000 maxes 38 first, which makes 39 available
       * and maxed in the same call; 40, at 10000000, stays untouched.
       */
      public static void refreshCaps(int amount) {
            if (amount >= getValue(38)) {
                  tryUnlock(38);
            }

            if (amount >= getValue(39)) {
                  tryUnlock(39);
            }

            if (amount >= getValue(40)) {
                  tryUnlock(40);
            }
      }

      public static boolean isReady() {
            return ready;
      }

      /**
       * Counts distinct event types, ignoring repeats of a type already stored. Nothing happens
       * once goal 9's check reports maxed or unavailable.
       */
      private static void addQuickSlot(int eventType) {
            if (isMaxed(9) || !isAvailable(9)) {
                  return;
            }

            boolean found = false;

            int slot;
            for (slot = 0; slot < 5; ++slot) {
                  if (quickSlots[slot] == eventType) {
                        found = true;
                        break;
                  }
            }

            if (found) {
                  return;
            }

            slot = eventType;

            // When all five slots are taken the type is not stored, but tryUnlock(9) is still
            // called.
            for (int free = 0; free < 5; ++free) {
                  if (quickSlots[free] == -1) {
                        quickSlots[free] = slot;
                        break;
                  }
            }

            tryUnlock(9);
      }

      /**
       * Like addQuickSlot, but with three slots, and the goal is counted only when all three are
       * filled; for example, after event types 34, 35 and 36 have each been seen.
       */
      private static void addTrinket(int eventType) {
            if (isMaxed(36) || !isAvailable(36)) {
                  return;
            }

            boolean found = false;

            int slot;
            for (slot = 0; slot < 3; ++slot) {
                  if (trinketSlots[slot] == eventType) {
                        found = true;
                        break;
                  }
            }

            if (found) {
                  return;
            }

            slot = eventType;

            for (int free = 0; free < 3; ++free) {
                  if (trinketSlots[free] == -1) {
                        trinketSlots[free] = slot;
                        break;
                  }
            }

            boolean full = true;

            for (int check = 0; check < 3; ++check) {
                  if (trinketSlots[check] == -1) {
                        full = false;
                        break;
                  }
            }

            if (full) {
                  tryUnlock(36);
            }
      }

      /**
       * Rebuilds the display queue from item states: first finished-unclaimed goals (state 3),
       * then in-progress ones (state 1), then state 2. It also clamps the cursor and resets the
       * sliders to the new length.
       */
      public static void rebuildLists() {
            int index;
            for (index = 0; index < unlockedIds.length; ++index) {
                  unlockedIds[index] = -1;
                  primaryIds[index] = -1;
                  secondaryIds[index] = -1;
            }

            for (index = 0; index < queue.length; ++index) {
                  queue[index] = -1;
            }

            // Re-running activate on every maxed goal puts claimed goals (state 4) back to state
            // 3; the done check below is what keeps them out of the list.
            for (index = 0; index < itemTable.length; ++index) {
                  UpgradeItem item = items[index];
                  if (isMaxed(item.id)) {
                        activate(item.id);
                  }
            }

            int unlockedCount = 0;
            int primaryCount = 0;
            int secondaryCount = 0;

            int itemIndex;
            for (itemIndex = 0; itemIndex < itemTable.length; ++itemIndex) {
                  if (items[itemIndex].state == 3) {
                        int id = items[itemIndex].id;
                        if (!isDone(id)) {
                              UpgradeItem item = items[itemIndex];
                              unlockedIds[unlockedCount++] = item.id;
                        }
                  } else if (items[itemIndex].state == 1) {
                        primaryIds[primaryCount] = items[itemIndex].id;
                        if (progress != null) {
                              // Pushes the stored count into the item so its progress bar matches
                              // before it is drawn.
                              items[itemIndex].refresh(progress[itemIndex]);
                        }

                        ++primaryCount;
                  } else if (items[itemIndex].state == 2) {
                        secondaryIds[secondaryCount] = items[itemIndex].id;
                        ++secondaryCount;
                  }
            }

            // availableKinds counts down only while the earlier groups are empty. For example, 0
            // unclaimed, 4 in progress and 2 in state 2 gives 2; only state-2 goals gives 1;
            // nothing at all gives 0.
            availableKinds = 3;
            if (unlockedCount == 0) {
                  --availableKinds;
                  if (primaryCount == 0) {
                        --availableKinds;
                        if (secondaryCount == 0) {
                              --availableKinds;
                        }
                  }
            }

            // With nothing to list, a text panel from Alerts replaces the cards. It is created
            // only when panel is null, so repeated rebuilds do not stack panels.
            if (unlockedCount == 0 && primaryCount == 0 && secondaryCount == 0) {
                  tutorialActive = true;
                  if (panel == null) {
                        Alerts.setMode(3);
                        panel = Alerts.show(null, TextStore.getText(213), null, false, true);
                  }
            } else {
                  tutorialActive = false;
            }

            // Groups that were counted as empty are skipped. An empty group that is still appended
            // (availableKinds 3 with primary empty) adds nothing, because appendIds stops at its
            // first -1.
            if (availableKinds > 0) {
                  if (availableKinds == 3) {
                        appendIds(unlockedIds);
                        appendIds(primaryIds);
                        appendIds(secondaryIds);
                  } else if (availableKinds == 2) {
                        appendIds(primaryIds);
                        appendIds(secondaryIds);
                  } else if (availableKinds == 1) {
                        appendIds(secondaryIds);
                  }
            }

            // The queue is filled from the front, so its length is the count of entries before the
            // first -1.
            int queued = 0;

            for (int slot = 0; slot < queue.length && queue[slot] != -1; ++slot) {
                  ++queued;
            }

            // Keeps the cursor on a real entry after the list shrinks; for example, cursor 5 with
            // 3 entries becomes 2, and an empty queue gives 0.
            if (cursor >= queued) {
                  cursor = Math.max(0, queued - 1);
            }

            int centerX = Viewport.getWidth() / 2;
            int centerY = Viewport.getHeight() / 2;
            // The last argument passed is the highest index, which is -1 when the queue is empty.
            Gui.setupSliders(centerX, centerY, UpgradeItem.panelWidth, cursor, queued - 1, false);
      }

      /**
       * Copies ids into the next free queue slots until it meets the first -1 or the end of the
       * array. This depends on the lists being filled without gaps, as rebuildLists does.
       */
      private static void appendIds(int[] ids) {
            int i = 0;

            while (true) {
                  if (i < ids.length) {
                        if (ids[i] != -1) {
                              UpgradeItem item = items[idToIndex[ids[i]]];

                              for (int slot = 0; slot < queue.length; ++slot) {
                                    if (queue[slot] == -1) {
                                          queue[slot] = item.id;
                                          break;
                                    }
                              }

                              ++i;
                              continue;
                        }
                  }

                  return;
            }
      }

      /**
       * Claiming a goal sets both saved flags and moves the item to state 4. It does not touch
       * progress, so the goal stays maxed.
       */
      private static void markCompleted(UpgradeItem item) {
            int id = item.id;
            ++doneCount;
            purchased[idToIndex[id]] = true;
            done[idToIndex[id]] = true;
            item.state = 4;
      }

      /**
       * Only the empty-list panel is scrolled back to the top; the card list keeps its cursor.
       */
      public static void resetScroll() {
            if (tutorialActive && panel != null) {
                  panel.scrollX = 0;
                  panel.scrollY = 0;
            }

      }

      public static void clearPending() {
            pendingSelect = false;
      }

      public static void requestRedraw() {
            dirty = true;
      }

      /**
       * Rebuilds the soft keys first when dirty, then runs either the list logic (mode 0) or the
       * claim dialog (mode 1).
       */
      public static void update(int delta) {
            if (dirty) {
                  updateSoftKeys();
                  dirty = false;
            }

            if (mode == 0) {
                  if (tutorialActive) {
                        panel.update(delta);
                        return;
                  }

                  Gui.tickCursors(delta);
                  // A goal in state 1 or 2 only shows its details in an alert. A goal in state 3
                  // opens the claim dialog; any other state does nothing.
                  if (pendingSelect) {
                        pendingSelect = false;
                        int itemId = queue[cursor];
                        UpgradeItem item = items[idToIndex[itemId]];
                        if (item.state == 1 || item.state == 2) {
                              Alerts.setMode(3);
                              if (item.state == 1) {
                                    Alerts.show(item.title, Gui.getString(item.descKey), null, false, false);
                              } else {
                                    Alerts.show(item.title, item.desc, null, false, false);
                              }

                              Alerts.dismiss();
                              return;
                        }

                        // Lays out the claim dialog: title line at the top, header image on the
                        // left, wrapped hint text to its right, and the cursor image centred below
                        // whichever of the two is taller.
                        if (item.state == 3) {
                              selectedIndex = itemId;
                              int screenWidth = Viewport.getWidth();
                              int screenHeight = Viewport.getHeight();
                              int top;
                              // top is the title font's line height plus 16, so with a 14-pixel
                              // line the content starts at y 30.
                              int contentHeight = top = DCmDollars.getTitleFont().lineHeight() + 16;
                              message = TextStore.getText(283);
                              headerX = 8;
                              headerY = top;
                              int cursorHeight = cursorImg.getHeight();
                              int cursorWidth = cursorImg.getWidth();
                              // The hint width leaves room for the header image plus 24 pixels of
                              // margins, measured against the smaller screen side.
                              lines = Dialog.wrapText(hint, DCmDollars.getHintFont(), Gui.getMinScreenSize() - 24 - header.getWidth());
                              listX = headerX + header.getWidth() + 8;
                              listY = top;
                              int textHeight;
                              if (header.getHeight() > (textHeight = lines.length * DCmDollars.getListFont().lineHeight())) {
                                    contentHeight += header.getHeight();
                              } else {
                                    contentHeight += textHeight;
                              }

                              // For example, top 30, header 40 high over 36 pixels of text, and a
                              // 20-pixel cursor give 30 + 40 + 8 + 20 = 98.
                              contentHeight = contentHeight + 8 + cursorHeight;
                              pointer = new TextLayout(item.score, 1);
                              pointer.setRenderer(Gui.getSharedSoftKey());
                              pointerY = listY + Math.max(header.getHeight(), textHeight) + 8;
                              pointerX = screenWidth / 2 - cursorWidth / 2;
                              pointer.setSpacing(3);
                              // The layout's default point is the centre of the cursor image; it
                              // is moved below together with pointerY.
                              pointer.defaultWidth = pointerX + cursorWidth / 2;
                              pointer.defaultHeight = pointerY + cursorHeight / 2;
                              // center the dialog content vertically when it fits
                              if (contentHeight < screenHeight) {
                                    // With a 320-pixel screen and 98 pixels of content the offset
                                    // is 111, so headerY goes from 30 to 141; taller content stays
                                    // top-aligned.
                                    int offset = (screenHeight - contentHeight) / 2;
                                    headerY += offset;
                                    listY += offset;
                                    pointerY += offset;
                                    pointer.defaultHeight = pointerY + cursorHeight / 2;
                              }

                              Gui.enterDialog();
                              dirty = true;
                              setMode(1);
                              return;
                        }
                  }
            } else if (mode == 1) {
                  if (cursorImg != null) {
                        cursorImg.update(delta);
                  }

                  // Pays the claimed goal's score and marks it claimed before rebuildLists, so the
                  // rebuilt list already leaves the goal out.
                  if (confirmed) {
                        confirmed = false;
                        UpgradeItem item;
                        Gui.addMoney((item = items[idToIndex[selectedIndex]]).score);
                        markCompleted(item);
                        rebuildLists();
                        // Checked after the rebuild, so the notification stays on only while some
                        // other maxed goal is still unclaimed.
                        if (!hasPending()) {
                              Gui.setNotification(false);
                        }

                        // Drops the dialog layout, leaves dialog mode and returns to the list,
                        // where the clamped cursor points at a remaining goal.
                        message = null;
                        lines = null;
                        pointer = null;
                        dirty = true;
                        Gui.leaveDialog();
                        setMode(0);
                        AudioPlayer.stop();
                  }

            }
      }

      /**
       * Mode 0 draws the footer, the screen title (hidden while an alert is blocking) and then
       * either the empty-list panel or the card under the cursor. Mode 1 draws the claim dialog
       * laid out in update.
       */
      public static void render(GameView view) {
            if (!ready) {
                  return;
            }

            boolean blocked = Alerts.isBlocking();
            if (mode == 0) {
                  Graphics graphics = view.getGraphics();
                  footer.draw(graphics, Viewport.getWidth() / 2, Viewport.getHeight() - footer.getHeight() / 2);
                  if (!blocked) {
                        DCmDollars.getTitleFont().drawText(graphics, title, Viewport.getWidth() / 2, 8, 17);
                  }

                  if (tutorialActive) {
                        // The panel is centred on screen, with its frame drawn at the panel's own
                        // size.
                        int panelX = (Viewport.getWidth() - panel.width) / 2;
                        int panelY = (Viewport.getHeight() - panel.height) / 2;
                        Alerts.drawFrame(graphics, panelX, panelY, panel.width, panel.height, panel.width, panel.height);
                        panel.paint(graphics, panelX, panelY);
                        return;
                  }

                  // When the empty-list panel is not active, rebuildLists has queued at least one
                  // goal, so queue[cursor] holds a real id here.
                  int itemId = queue[cursor];
                  UpgradeItem item = items[idToIndex[itemId]];
                  Graphics itemGraphics = view.getGraphics();
                  int screenWidth = Viewport.getWidth();
                  int screenHeight = Viewport.getHeight();
                  int left = (screenWidth - UpgradeItem.panelWidth) / 2;
                  int top = (screenHeight - UpgradeItem.panelHeight) / 2;
                  // Picks the card background by state; only goals in states 1 to 3 are ever
                  // queued, matching the three frames.
                  Gui.drawNineSlice(UpgradeItem.frames[item.state - 1], left, top, UpgradeItem.panelWidth);
                  int centerX = left + UpgradeItem.panelWidth / 2;
                  int textY = top + UpgradeItem.iconY;
                  BitmapFont font = DCmDollars.getItemFont();

                  for (int line = 0; line < item.lines.length; ++line) {
                        font.drawText(itemGraphics, item.lines[line], centerX, textY, 17);
                        textY += font.lineHeight();
                  }

                  // The title text and footer image are centred as one block on the card's
                  // vertical middle, and the item widget is placed at the image's centre.
                  int blockHeight = font.lineHeight() + UpgradeItem.footerImage.getHeight();
                  int titleY = top + UpgradeItem.panelHeight / 2 - blockHeight / 2;
                  font.drawText(itemGraphics, UpgradeItem.titleText, centerX, titleY, 17);
                  int iconY = titleY + (font.lineHeight() + UpgradeItem.footerImage.getHeight() / 2);
                  UpgradeItem.footerImage.draw(itemGraphics, centerX, iconY);
                  item.widget.setPosition(centerX, iconY);
                  // Goals in progress show an action label and a bar just above the card's footer
                  // line, filled by progressX out of progressMax, with the hint text drawn over
                  // the bar.
                  if (item.state == 1) {
                        Bitmap barBackground = Gui.getBarBackground();
                        Bitmap barFill = Gui.getBarFill();
                        int labelY = top + UpgradeItem.footerY - Gui.getBottomOffset() - font.lineHeight();
                        font.drawText(itemGraphics, UpgradeItem.actionText, centerX, labelY, 17);
                        int barY = labelY + font.lineHeight();
                        int barX = left + 2 * UpgradeItem.padding;
                        int barWidth = UpgradeItem.panelWidth - 4 * UpgradeItem.padding;
                        Gui.drawNineSlice(barBackground, barX, barY, barWidth);
                        Gui.drawTiledBox(barFill, barX + 1, barY, barWidth - 2, item.progressX, item.progressMax);
                        int hintY;
                        if (font.lineHeight() > barBackground.getHeight()) {
                              hintY = barY + (font.lineHeight() - barBackground.getHeight()) / 2;
                        } else {
                              hintY = barY + (barBackground.getHeight() - font.lineHeight()) / 2;
                        }

                        hintY -= 3;
                        font.drawText(itemGraphics, item.hint, centerX, hintY, 17);
                  }

                  // State 2 and state 3 cards each get a centred badge sitting on the footer line,
                  // at least one text line high.
                  if (item.state == 2) {
                        int badgeWidth = UpgradeItem.badgeWidth2;
                        int badgeHeight;
                        if (font.lineHeight() > UpgradeItem.badgeImage2.getHeight()) {
                              badgeHeight = font.lineHeight();
                        } else {
                              badgeHeight = UpgradeItem.badgeImage2.getHeight();
                        }

                        int badgeX = left + UpgradeItem.panelWidth / 2 - badgeWidth / 2;
                        int badgeY = top + UpgradeItem.footerY - badgeHeight;
                        Gui.drawNineSlice(UpgradeItem.badgeImage2, badgeX, badgeY, badgeWidth);
                        int labelX = badgeX + badgeWidth / 2;
                        int labelY = badgeY + (UpgradeItem.badgeImage2.getHeight() / 2 - font.lineHeight() / 2);
                        font.drawText(itemGraphics, UpgradeItem.statusText, labelX, labelY, 17);
                  } else if (item.state == 3) {
                        int badgeWidth = UpgradeItem.badgeWidth3;
                        int badgeHeight;
                        if (font.lineHeight() > UpgradeItem.badgeImage3.getHeight()) {
                              badgeHeight = font.lineHeight();
                        } else {
                              badgeHeight = UpgradeItem.badgeImage3.getHeight();
                        }

                        int badgeX = left + UpgradeItem.panelWidth / 2 - badgeWidth / 2;
                        int badgeY = top + UpgradeItem.footerY - badgeHeight;
                        Gui.drawNineSlice(UpgradeItem.badgeImage3, badgeX, badgeY, badgeWidth);
                        int labelX = badgeX + badgeWidth / 2;
                        int labelY;
                        if (font.lineHeight() > UpgradeItem.badgeImage3.getHeight()) {
                              labelY = badgeY + (font.lineHeight() - UpgradeItem.badgeImage3.getHeight()) / 2;
                        } else {
                              labelY = badgeY + (UpgradeItem.badgeImage3.getHeight() - font.lineHeight()) / 2;
                        }

                        font.drawText(itemGraphics, UpgradeItem.descText, labelX, labelY, 17);
                  }

                  Gui.paintSliders(view);
            } else if (mode == 1) {
                  Graphics graphics = view.getGraphics();
                  footer.draw(graphics, Viewport.getWidth() / 2, Viewport.getHeight() - footer.getHeight() / 2);
                  DCmDollars.getTitleFont().drawText(view.getGraphics(), message, Viewport.getWidth() / 2, 8, 17);
                  header.draw(graphics, headerX, headerY);
                  BitmapFont font = DCmDollars.getHintFont();
                  int textY = listY;

                  // Hint lines are drawn one line-height apart from listX/listY, the point set
                  // when the dialog opened.
                  for (int line = 0; line < lines.length; ++line) {
                        font.drawText(graphics, lines[line], listX, textY, 20);
                        textY += font.lineHeight();
                  }

                  cursorImg.draw(graphics, pointerX, pointerY);
                  pointer.measure(-1, -1);
            }

      }

      /**
       * Skips the rebuild while an alert is up, because the alert owns the soft keys then; update
       * has already cleared the dirty flag at that point.
       */
      public static void updateSoftKeys() {
            if (Alerts.isActive()) {
                  return;
            }

            Viewport.clearSoftKeys();
            if (mode == 0) {
                  if (tutorialActive) {
                        Viewport.addSoftKey(5, 3);
                        return;
                  }

                  int itemId = queue[cursor];
                  // Goals in state 1 and 2 get a second key with action 48, which handleKey turns
                  // into a detail request. Goals in state 3 get only the key with action 5.
                  switch (items[idToIndex[itemId]].state) {
                        case 1:
                        case 2:
                              Viewport.addSoftKey(5, 3);
                              Viewport.addSoftKey(48, 1);
                              return;
                        case 3:
                              Viewport.addSoftKey(5, 3);
                              break;
                        default:
                              break;
                  }

                  return;
            }

            if (mode == 1) {
                  Viewport.addSoftKey(5, 3);
            }
      }

      /**
       * Mode 0 sends input to the panel while it is shown, otherwise turns it into a selection or
       * cursor move. In mode 1 only action 5 of type 3 does anything: it confirms the claim.
       */
      public static void handleKey(int action, int type, int keyCode) {
            if (mode == 0) {
                  if (tutorialActive) {
                        panel.handleKey(action, type);
                        return;
                  }

                  // Actions 48 and 46 only set a flag; update performs the selection on its next
                  // call.
                  if (type == 3) {
                        if (action == 48 || action == 46) {
                              pendingSelect = true;
                              return;
                        }
                  } else if (type == 0) {
                        // Key code 53 counts as a selection only while the pressed action is 48 or
                        // 46.
                        if (keyCode == 53 && (Viewport.getPressedAction() == 48 || Viewport.getPressedAction() == 46)) {
                              pendingSelect = true;
                              return;
                        }

                        // Key code 52 steps left and 54 steps right. The slider scrolls in step
                        // with the cursor, and the soft keys are refreshed for the new card.
                        if (keyCode == 52) {
                              if (cursor > 0) {
                                    Gui.scrollLeft();
                                    --cursor;
                                    dirty = true;
                                    return;
                              }
                        } else if (keyCode == 54 && queue[cursor + 1] != -1) {
                              Gui.scrollRight();
                              ++cursor;
                              dirty = true;
                              return;
                        }
                  }
            } else if (mode == 1 && type == 3 && action == 5) {
                  confirmed = true;
            }
      }

      /**
       * Only list mode reacts to touch. Type 1000 is tested only against the slider arrows, while
       * types 1101 and 1302 are tested against the card.
       */
      public static void handlePointer(PointerEvent event) {
            int x = event.getX();
            int y = event.getY();
            int type = event.getType();
            if (mode == 0) {
                  switch (type) {
                        case 1000:
                        case 1101:
                        case 1302: {
                              if (type == 1000) {
                                    int arrow;
                                    if ((arrow = Gui.hitSliderArrow(x, y)) != 0) {
                                          // Arrow 1 is sent as key code 54 (step right) and arrow
                                          // 2 as 52 (step left), reusing handleKey's bounds
                                          // checks.
                                          if (arrow == 1) {
                                                handleKey(0, 0, 54);
                                          } else if (arrow == 2) {
                                                handleKey(0, 0, 52);
                                          }

                                          event.handled = true;
                                          return;
                                    }

                                    break;
                              }

                              // The card rectangle uses the same centring as render. On a state-3
                              // card the badge area counts as a separate hit.
                              int itemId = queue[cursor];
                              UpgradeItem item = items[idToIndex[itemId]];
                              int screenWidth = Viewport.getWidth();
                              int screenHeight = Viewport.getHeight();
                              int left = (screenWidth - UpgradeItem.panelWidth) / 2;
                              int top = (screenHeight - UpgradeItem.panelHeight) / 2;
                              // 0 = outside the panel, 1 = on the panel, 2 = on the claim badge
                              int hit;
                              if (left <= x && x < left + UpgradeItem.panelWidth && top <= y && y < top + UpgradeItem.panelHeight) {
                                    if (item.state == 3) {
                                          BitmapFont font = DCmDollars.getItemFont();
                                          int badgeWidth = UpgradeItem.badgeWidth3;
                                          int badgeHeight;
                                          if (font.lineHeight() > UpgradeItem.badgeImage3.getHeight()) {
                                                badgeHeight = font.lineHeight();
                                          } else {
                                                badgeHeight = UpgradeItem.badgeImage3.getHeight();
                                          }

                                          if (Gui.isInside(left + UpgradeItem.panelWidth / 2 - badgeWidth / 2, top + UpgradeItem.footerY - badgeHeight, badgeWidth, badgeHeight, x, y)) {
                                                hit = 2;
                                          } else {
                                                hit = 1;
                                          }
                                    } else {
                                          hit = 1;
                                    }
                              } else {
                                    hit = 0;
                              }

                              // A tap on the card body becomes action 48 and a tap on the claim
                              // badge becomes action 46; both lead to a selection in update. Taps
                              // outside the card are left unhandled.
                              if (hit != 0) {
                                    if (hit == 1) {
                                          handleKey(48, 3, 0);
                                    } else if (hit == 2) {
                                          handleKey(46, 3, 0);
                                    }

                                    event.handled = true;
                                    return;
                              }

                              break;
                        }
                        default:
                              break;
                  }
            }
      }

      public static final boolean tryUnlock(int id) {
            // ids without a table row (9, 14 and 15) have index 0 like the first row
            if (idToIndex[id] == 0 && id != itemTable[0][0]) {
                  return false;
            }

            // Counts one step only while the goal is unfinished and available. For example, goal
            // 10 with target 2: the first call sets progress to 1 and refreshes the bar; the
            // second reaches 2, activates the goal and returns true.
            if (!isMaxed(id) && isAvailable(id)) {
                  int index = idToIndex[id];
                  progress[index]++;
                  if (isMaxed(id)) {
                        activate(id);
                        return true;
                  }

                  items[index].refresh(progress[index]);
            }

            return false;
      }

      /**
       * Looks up column 3 of the row, so a goal is finished once its count reaches the target;
       * counts are never capped, only stopped by tryUnlock.
       */
      private static boolean isMaxed(int id) {
            int index = idToIndex[id];
            if (progress[index] >= itemTable[index][3]) {
                  return true;
            }

            return false;
      }

      /**
       * A root goal needs only the level in column 2. A chained goal also needs its prerequisite,
       * from column 1, to be maxed.
       */
      private static boolean isAvailable(int id) {
            int index = idToIndex[id];
            if (itemTable[index][1] == -1) {
                  if (itemTable[index][2] <= Rules.getLevel()) {
                        return true;
                  }

                  return false;
            }

            if (itemTable[index][2] <= Rules.getLevel() && isMaxed(itemTable[index][1])) {
                  return true;
            }

            return false;
      }

      private static boolean isDone(int id) {
            int index = idToIndex[id];
            return done[index];
      }

      // marks the item as completed and opens the items that follow it
      private static final void activate(int id) {
            // Sets the finished goal to state 3, then opens every unfinished root goal whose level
            // is met, plus every unfinished goal chained to this one. Both can move state 2 to
            // state 1; finished goals are never touched.
            int index = idToIndex[id];
            items[index].state = 3;
            for (int other = 0; other < itemTable.length; ++other) {
                  if (!isMaxed(itemTable[other][0])) {
                        if (itemTable[other][1] == -1) {
                              if (itemTable[other][2] <= Rules.getLevel()) {
                                    items[other].state = 1;
                              }
                        } else if (itemTable[other][2] <= Rules.getLevel() && itemTable[other][1] == id) {
                              items[other].state = 1;
                        }
                  }
            }
      }

      /**
       * Moves unfinished root goals from state 2 to state 1 once their level is reached; chained
       * goals wait for activate.
       */
      public static final void updateAvailability() {
            for (int index = 0; index < itemTable.length; ++index) {
                  if (!isMaxed(itemTable[index][0]) && itemTable[index][1] == -1 && itemTable[index][2] <= Rules.getLevel() && items[index].state == 2) {
                        items[index].state = 1;
                  }
            }
      }

      /**
       * Translates game event types into goal ids. Types 17 to 26 also feed the quick slots, and
       * 34 to 36 feed the trinket slots; all other types are ignored.
       */
      public static void onEvent(GameEvent event) {
            int type;
            switch (type = event.getType()) {
                  case 2: {
                        tryUnlock(7);
                        return;
                  }
                  case 3: {
                        tryUnlock(13);
                        return;
                  }
                  case 5: {
                        tryUnlock(14);
                        return;
                  }
                  case 13: {
                        tryUnlock(16);
                        return;
                  }
                  case 15: {
                        tryUnlock(15);
                        return;
                  }
                  case 17: {
                        tryUnlock(2);
                        addQuickSlot(type);
                        return;
                  }
                  case 18: {
                        tryUnlock(8);
                        addQuickSlot(type);
                        return;
                  }
                  case 19:
                        addQuickSlot(type);
                        return;
                  case 20:
                        addQuickSlot(type);
                        return;
                  case 21:
                        addQuickSlot(type);
                        return;
                  case 22:
                        addQuickSlot(type);
                        return;
                  case 23:
                        addQuickSlot(type);
                        return;
                  case 24:
                        addQuickSlot(type);
                        return;
                  case 25:
                        addQuickSlot(type);
                        return;
                  case 26:
                        addQuickSlot(type);
                        return;
                  case 27:
                  case 28:
                  case 29:
                  case 31:
                  case 32: {
                        tryUnlock(10);
                        return;
                  }
                  case 30: {
                        tryUnlock(11);
                        return;
                  }
                  case 33: {
                        tryUnlock(12);
                        return;
                  }
                  case 34: {
                        tryUnlock(17);
                        addTrinket(type);
                        return;
                  }
                  case 35: {
                        tryUnlock(17);
                        addTrinket(type);
                        return;
                  }
                  case 36: {
                        tryUnlock(17);
                        addTrinket(type);
                        break;
                  }
                  default:
                        break;
            }
      }

      /**
       * Reloads every cached label after a text change and rewraps each goal title to the current
       * card width.
       */
      public static void reloadText() {
            title = Gui.getString(207);
            if (items != null) {
                  for (int index = 0; index < items.length; ++index) {
                        UpgradeItem item = items[index];
                        UpgradeItem.descText = Gui.getString(210);
                        // Widens the card when the claim badge would not fit the default 120; for
                        // example, a 110-pixel label gives 126, and with padding 6 the width
                        // becomes 138. The width is never reduced here.
                        if ((UpgradeItem.badgeWidth3 = DCmDollars.getItemFont().stringWidth(UpgradeItem.descText) + 16) > 120) {
                              UpgradeItem.panelWidth = UpgradeItem.badgeWidth3 + (UpgradeItem.padding << 1);
                        }

                        item.lines = null;
                        item.lines = Dialog.wrapText(Gui.getString(item.titleKey), DCmDollars.getItemFont(), UpgradeItem.panelWidth - 2 * UpgradeItem.padding);
                        item.title = Gui.getString(item.titleKey);
                        UpgradeItem.actionText = Gui.getString(209);
                        UpgradeItem.statusText = Gui.getString(259);
                        UpgradeItem.titleText = Gui.getString(208);
                        UpgradeItem.badgeWidth2 = DCmDollars.getItemFont().stringWidth(UpgradeItem.statusText) + 16;
                        item.layout();
                  }
            }

            hint = Gui.getString(211);
      }

      /**
       * Writes the row count, then a progress int and two flags per row, then five quick-slot ints
       * and three trinket-slot ints; loadState reads back in exactly this order.
       */
      public static SaveStream saveState(SaveStream stream) {
            stream.writeInt(progress.length);

            int i;
            for (i = 0; i < progress.length; ++i) {
                  stream.writeInt(progress[i]);
                  stream.writeBoolean(purchased[i]);
                  stream.writeBoolean(done[i]);
            }

            for (i = 0; i < 5; ++i) {
                  stream.writeInt(quickSlots[i]);
            }

            for (i = 0; i < 3; ++i) {
                  stream.writeInt(trinketSlots[i]);
            }

            return stream;
      }

      /**
       * Allocates any missing array, then fills it from the stream. Quick slots are created
       * without -1 defaults because the stream supplies all five values.
       */
      public static SaveStream loadState(SaveStream stream) {
            int count = stream.readInt();
            if (progress == null) {
                  progress = new int[itemTable.length];
            }

            if (purchased == null) {
                  purchased = new boolean[itemTable.length];
            }

            if (done == null) {
                  done = new boolean[itemTable.length];
            }

            if (quickSlots == null) {
                  quickSlots = new int[5];
            }

            if (trinketSlots == null) {
                  trinketSlots = new int[3];
            }

            int i;
            // Uses the saved row count, so the per-row loop follows the layout written by
            // saveState.
            for (i = 0; i < count; ++i) {
                  progress[i] = stream.readInt();
                  purchased[i] = stream.readBoolean();
                  done[i] = stream.readBoolean();
            }

            for (i = 0; i < 5; ++i) {
                  quickSlots[i] = stream.readInt();
            }

            for (i = 0; i < 3; ++i) {
                  trinketSlots[i] = stream.readInt();
            }

            return stream;
      }

      /**
       * Returns column 4 of the goal's row; refreshCaps compares amounts against it.
       */
      public static int getValue(int id) {
            return itemTable[idToIndex[id]][4];
      }

      /**
       * Returns column 6 of the goal's row, the same value passed first after the id to the
       * UpgradeItem constructor.
       */
      public static int getCost(int id) {
            return itemTable[idToIndex[id]][6];
      }

      /**
       * True when some goal has reached its target but its reward has not yet been claimed.
       */
      public static boolean hasPending() {
            for (int index = 0; index < itemTable.length; ++index) {
                  UpgradeItem item = items[index];
                  if (isMaxed(item.id) && !isDone(item.id)) {
                        return true;
                  }
            }

            return false;
      }
}
