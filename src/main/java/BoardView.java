// Lets the player move a unit that is waiting to be placed on the grid and drop it where the cells are free.
public class BoardView {
	private int cellStepX;
	private int cellStepY;
    public static int pendingX = -1;
    public static int pendingY;
	private OverlayPanel overlay;
	private Event selection;
	private ActionEvent game;
   private Viewport viewport;
   private int tileWidth;
   private int tileHeight;
   private GameEntry cursorImage;
   public static boolean confirmPending = false;

   public BoardView(ActionEvent game) {
      this.game = game;
      this.viewport = game.getMap();
      this.tileWidth = 12;
      this.tileHeight = 12;
      this.cursorImage = UnitRegistry.create(125);
      this.cellStepX = (int)Viewport.cellStepX(this.tileWidth);
      this.cellStepY = (int)Viewport.cellStepY(this.tileHeight);
      this.overlay = new OverlayPanel(this.tileWidth, this.tileHeight);
   }

   /**
    * Places the held unit so that its footprint is centred on the CameraScroller draw point, using
    * the given view rather than the stored viewport. The point is first kept two tiles away from
    * every screen edge, then snapped to the cell step. Does nothing when no unit is held.
    */
   public final void centerOn(Viewport view) {
      Event selected;
      if ((selected = this.selection) == null) {
         return;
      } else {
         int x = CameraScroller.getDrawX();
         int y = CameraScroller.getDrawY();
         int width = this.tileWidth;
         int height = this.tileHeight;
         int screenWidth = Screen.getWidth();
         int screenHeight = Screen.getHeight();
         int marginX = width << 1;
         int marginY = height << 1;
         // Clamps the point with a margin of two tiles. With 12-pixel tiles and a 480-pixel-wide
         // screen, x is held within 24 to 456.
         x = Math.min(Math.max(x, marginX), screenWidth - marginX);
         y = Math.min(Math.max(y, marginY), screenHeight - marginY);
         float posX = view.toViewX(x);
         float posY = view.toViewY(y);
         // The shift binds after the subtraction, so this is (w*n - w) >> 1. For a unit 3 cells
         // wide with 12-pixel tiles, that is (36 - 12) >> 1 = 12, which moves it left one tile so
         // that its middle cell sits under the point.
         posX -= (width * selected.getWidth() - width >> 1);
         posY -= (height * selected.getHeight() - height >> 1);
         // Only the remainder of the integer part is subtracted, so a fraction survives. With a
         // step of 12, 50.7 becomes 48.7. A negative value moves toward zero, because Java's %
         // keeps the dividend's sign. The step must not be zero or this throws.
         posX -= (int)posX % this.cellStepX;
         posY -= (int)posY % this.cellStepY;
         selected.setPosition(posX, posY);
      }
   }

   // Advances the held unit. Returns 1 when it was placed, 2 when placing was cancelled,
   // 4 when its cost can't be paid and 0 otherwise.
   public int advanceTurn(int delta) {
      int result = 0;
      Event selected;
      if ((selected = this.selection) == null) {
         return result;
      } else {
         // A unit with links is passed to Grid.place with false, where the confirmed drop below
         // passes true. Grid.pollEvent(1) is then drained until it returns null, and each active,
         // unfinished event gets the cursorImage entry made in the constructor.
         if (selected != null && selected.getLinkCount() > 0) {
            Grid.place(selected, false);

            Event linked;
            while((linked = Grid.pollEvent(1)) != null) {
               if (linked.isActive() && !linked.isDone()) {
                  linked.addComponent(this.cursorImage);
               }
            }
         }

         selected.advance(delta);
         // Nothing happens until a confirm (confirmPending) or an exit request arrives; the menu
         // request alone cancels placing.
         if (!confirmPending && !GameOverlay.exitRequested) {
            if (GameOverlay.menuRequested) {
               GameOverlay.menuRequested = false;
               this.clearSelection();
               result = 2;
            }

            return result;
         } else {
            // Both flags are cleared before the checks, so one confirm is handled once. If the
            // drop is refused, the player has to confirm again.
            GameOverlay.exitRequested = false;
            confirmPending = false;
            // A blocked drop always returns 0 and keeps the unit held. A notice is shown when
            // DeviceFeatures.isDone(); otherwise steps 11 and 25 change the state to 8 and 21.
            if (!this.isPlacementFree()) {
               if (DeviceFeatures.isDone()) {
                  Event held = this.selection;
                  String message;
                  // Type 3 gets fixed text 203. Other types get 201 when at least one covered cell
                  // is free, or 202 when none is free or the footprint leaves the grid.
                  if (held.getType() == 3) {
                     message = GameOverlay.getString(203);
                  } else {
                     int cellX = held.getCellX();
                     int width = held.getWidth();
                     int freeCellFound;

                     // The labelled block ends at the first free cell with freeCellFound set to 1.
                     // Only a full scan without one, or an out-of-bounds footprint, reaches an
                     // assignment of 0.
                     check: {
                        if (cellX >= 0 && cellX + width <= Grid.cells.length) {
                           int cellY = held.getCellY();
                           int height = held.getHeight();
                           if (cellY >= 0 && cellY + height <= Grid.cells[0].length) {
                              for (int x = cellX; x < cellX + width; ++x) {
                                 for (int y = cellY; y < cellY + height; ++y) {
                                    if (!Grid.isOccupied(held, x, y)) {
                                       freeCellFound = 1;
                                       break check;
                                    }
                                 }
                              }
                              freeCellFound = 0;
                           } else {
                              freeCellFound = 0;
                           }
                        } else {
                           freeCellFound = 0;
                        }
                     }

                     int messageId;
                     if (freeCellFound != 0) {
                        messageId = 201;
                     } else {
                        messageId = 202;
                     }

                     // The footprint size fills the message, so a 2-by-3 unit passes "2" and "3".
                     String[] args = new String[]{"" + held.getWidth(), "" + held.getHeight()};
                     message = GameOverlay.formatString(GameOverlay.getString(messageId), args);
                  }

                  GameController.showNotice(message);
               } else {
                  switch (DeviceFeatures.getStep()) {
                     case 11:
                        DeviceFeatures.changeState((byte)8, true);
                        break;
                     case 25:
                        DeviceFeatures.changeState((byte)21, true);
                  }
               }

               return result;
            } else {
               // At step 25, while the overlay is visible, a drop whose top-left cell is not free
               // in the overlay cancels the placement and returns 2. This happens before the cost
               // is checked.
               if (DeviceFeatures.getStep() == 25) {
                  int cellX = selected.getCellX();
                  int cellY = selected.getCellY();
                  if (this.overlay.isVisible() && !this.overlay.isFree(cellX, cellY)) {
                     this.clearSelection();
                     result = 2;
                     return result;
                  }
               }

               // If the cost can't be paid, 4 is returned and the unit stays held, so a later
               // confirm retries.
               if (Audio.canAfford(selected.getCost())) {
                  Grid.place(selected, true);
                  selected.settle();
                  selected.setSource(this.game.getMap());
                  Effects.spawn(selected, -selected.getCost(), 137);
                  Effects.spawn(selected, selected.getValue(), 136);
                  Audio.addPoints(selected.getValue());
                  // Clearing the selection strips component 131 from the unit before it is handed
                  // to the game.
                  this.setSelection(null);
                  this.game.addUnit(selected);
                  DeviceFeatures.onHit(selected);
                  AchievementManager.onEvent(selected);
                  CameraScroller.reset();
                  result = 1;
               } else {
                  result = 4;
               }

               return result;
            }
         }
      }
   }

   /**
    * Draws the overlay, then the unit's sprite tinted by placement. A free spot gets one fixed
    * colour. A blocked spot alternates between two colours every 250 ms: at 1234 ms, 1234 % 500 =
    * 234 picks the first.
    */
   public final void render(Canvas canvas) {
      Event selected;
      if ((selected = this.selection) == null) {
         return;
      } else {
         this.drawUnit(canvas);
         canvas.save();
         if (this.isPlacementFree()) {
            canvas.setColor(-9392272);
         } else if (System.currentTimeMillis() % 500L < 250L) {
            canvas.setColor(-73441184);
         } else {
            canvas.setColor(-73432992);
         }

         Viewport view;
         int drawX = (view = this.viewport).toLocalX(selected.getX());
         int drawY = view.toLocalY(selected.getY());
         // save and restore bracket the colour and scale so they don't leak into later drawing.
         canvas.setScale(1024, 1024);
         selected.getSprite().draw(drawX, drawY, 0);
         canvas.restore();
      }
  }

  /**
   * Maps selection types 1 to 4 onto overlay styles 3 to 6, and any other type onto -1. Needs a
   * held unit, which every caller checks first.
   */
  private void drawUnit(Canvas canvas) {
      OverlayPanel panel = this.getOverlay();
      int style;
      switch(this.selection.getType()) {
      case 1:
         style = 3;
         break;
      case 2:
         style = 4;
         break;
      case 3:
         style = 5;
         break;
      case 4:
         style = 6;
         break;
      default:
         style = -1;
         break;
      }

      panel.setStyle(style);
      this.getOverlay().draw(canvas, this.viewport, false);
   }

	/**
	 * True only when the whole footprint lies inside Grid.cells, with the first index for x and
	 * the second for y, and no covered cell is occupied. For example, cellX 8 with width 3 on 10
	 * columns fails, because 11 > 10. Needs a held unit.
	 */
	protected boolean isPlacementFree() {
      Event selected;
      int cellX = (selected = this.selection).getCellX();
      int width = selected.getWidth();
      if (cellX >= 0 && cellX + width <= Grid.cells.length) {
         int cellY = selected.getCellY();
         int height = selected.getHeight();
         if (cellY >= 0 && cellY + height <= Grid.cells[0].length) {
            for(int x = cellX; x < cellX + width; ++x) {
               for(int y = cellY; y < cellY + height; ++y) {
                  if (Grid.isOccupied(selected, x, y)) {
                     return false;
                  }
               }
            }

            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Draws only the overlay, without the tinted sprite.
    */
   public final void renderSelection(Canvas canvas) {
      if (this.selection == null) {
         return;
      } else {
         this.drawUnit(canvas);
      }
   }

	public final void scrollTo(int x, int y) {
		clampScrollTo(x, y);
	}

	/**
	 * Works like centerOn but with a one-tile margin, the stored viewport and the given point. On
	 * a 480-pixel screen with 12-pixel tiles, x is held within 12 to 468.
	 */
	public final void clampScrollTo(int x, int y) {
      Event selected;
      if ((selected = this.selection) == null) {
         return;
      } else {
         Viewport view = this.viewport;
         int width = this.tileWidth;
         int height = this.tileHeight;
         int screenWidth = Screen.getWidth();
         int screenHeight = Screen.getHeight();
         int marginX = width;
         int marginY = height;
         x = Math.min(Math.max(x, marginX), screenWidth - marginX);
         y = Math.min(Math.max(y, marginY), screenHeight - marginY);
         float posX = view.toViewX(x);
         float posY = view.toViewY(y);
         posX -= (width * selected.getWidth() - width >> 1);
         posY -= (height * selected.getHeight() - height >> 1);
         posX -= (int)posX % this.cellStepX;
         posY -= (int)posY % this.cellStepY;
         selected.setPosition(posX, posY);
      }
   }

   /**
    * Ignored while a confirm is pending or nothing is held; key 22, or key code 0 with modifiers
    * 53, confirms, and any other key code 0 moves the unit to the pointer.
    */
   public final void onKey(int keyChar, int keyCode, int modifiers) {
      if (confirmPending || this.selection == null) {
         return;
      } else {
         if (keyChar != 22) {
            if (keyCode == 0 && modifiers == 53) {
               confirmPending = true;
            } else if (keyCode == 0) {
               // Uses the current CameraScroller point, not any value carried by the key event.
               int drawX = CameraScroller.getDrawX();
               int drawY = CameraScroller.getDrawY();
               this.clampScrollTo(drawX, drawY);
            }

         } else {
            confirmPending = true;
         }
      }
   }

   /**
    * Looks up the unit by id and does nothing when none is found. A new event of type 5 becomes
    * the held unit and is linked to the looked-up one. setSelection runs first so that the new
    * event gets the 131 marker.
    */
   public final void placeUnit(int id) {
      Event selection;
      if ((selection = UnitRegistry.getUnit(id)) != null) {
         Event sel = selection;
         setSelection(selection = Event.create((byte) 5));
         Event.link(sel, selection);
         Viewport viewport = this.viewport;
         // -1 means no pending cell, so the unit is held under the cursor; otherwise it goes to the
         // stored cell, and the cell is used only once.
         if (pendingX == -1) {
            centerOn(viewport);
         } else {
            selection.setPosition(pendingX * tileWidth, pendingY * tileHeight);
            pendingX = -1;
         }

         // advanceTurn treats exitRequested as a confirm, so a stale request is cleared here to
         // keep the unit from dropping on the first advance.
         GameOverlay.exitRequested = false;
         selection.start();
         selection.setGame(this.game);
         // While DeviceFeatures is not done, a type-1 unit is made selectable and refreshed.
         if (!DeviceFeatures.isDone() && selection.getType() == 1) {
            selection.setSelectable(true);
            selection.refresh();
         }
      }
   }

	/**
	 * Detaches the unit, which removes its marker, before dismissing it. Safe to call when nothing
	 * is held.
	 */
	public final void clearSelection() {
    Event held = selection;
 		setSelection(null);
    if (held != null) {
        held.dismiss();
    }
   }

   /**
    * Passing null xs hides the overlay. These cells are the ones the step-25 check in advanceTurn
    * consults.
    */
   public final void setHighlightCells(int[] xs, int[] ys) {
      this.getOverlay().setVisible(xs != null);
      this.getOverlay().setCells(xs, ys);
   }

	protected OverlayPanel getOverlay() {
      return this.overlay;
   }

	/**
	 * Keeps component 131 on the current selection only. The old holder loses it and the new unit
	 * gets a fresh entry. Setting the same unit again removes the marker, then adds it back.
	 */
	protected final void setSelection(Event unit) {
      if (this.selection != null) {
         this.selection.removeComponent(131);
      }

      if (unit != null) {
         unit.addComponent(UnitRegistry.create(131));
      }

      this.selection = unit;
   }

   protected final ActionEvent getGame() {
      return this.game;
   }

   protected final Event getSelection() {
      return this.selection;
   }

   protected final int getTileWidth() {
      return this.tileWidth;
   }

   protected final int getTileHeight() {
      return this.tileHeight;
   }
}
