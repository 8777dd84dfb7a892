/**
 * Turns taps on the board grid into object selection and dialogs, and drives those dialogs from
 * poll. handleTouch maps the tap to a column and row and filters out objects that may not react
 * now. It then either starts cursor selection on an empty tile of tile kind 2, or calls
 * performAction, which picks a dialog by the object's phase and kind, and sets
 * GameMode.actionActive. poll, given a delta, watches the back key, the action key and the
 * cancelPending flag to close that dialog. setSelected keeps attribute 131 on the current
 * selection, and drawSelection paints the dialog while actionActive holds.
 */
public final class ActionController
{
	private TileMap    map;
	private int        tileWidth;
	private int        tileHeight;
	private GameObject selected;

	public ActionController(GameContext aGame)
	{
		// pendingAction starts at -1, so poll returns 0 until a value is stored here.
		pendingAction = -1;
		map      = aGame.getMap();
		tileWidth = 8;
		tileHeight = 8;
		// marker is one shared attribute instance, which poll adds to every ready, non-idle object
		// it finds after a placement.
		marker = AttributeFactory.create(125);
	}

	public final void reset()
	{
		// Going through setSelected(null) also strips attribute 131 from the old selection.
		GameMode.actionActive = false;
		setSelected(null);
		pendingState = -1;
	}

	public final void handleTouch(int touchX, int touchY, boolean down)
	{
		// While a dialog is open a tap selects nothing; it only asks poll to cancel the dialog on
		// its next pass.
		if (GameMode.actionActive) 
		{
			cancelPending = true;
			return;
		}
		// Tiles are fixed at 8 by 8 in the constructor.
		int col = map.toColumn(touchX, tileWidth);
		int row = map.toRow(touchY, tileHeight);
		GameObject target = null;
		
		GameObject exitAt = BoardGrid.objects[col][row];
		// On the player's turn an active type-6 object is treated as a sign. A code from 64 to 87
		// unlocks it when its index is not yet flagged and isPathClear is false, i.e. the earlier
		// groups of signs are all flagged. Every type-6 tap returns here, unlocked or not.
		if(TurnState.isPlayerTurn() && exitAt != null && exitAt.isActive() && exitAt.getType()==6)
		{
			if(exitAt.getCode() >= 64 && exitAt.getCode() <= 87) {
					int index = BoardGrid.indexAt(col,row);
					if(index != -1 && !SignController.isFlagged(index) && !SignController.isPathClear(index))
					{
						GameMode.unlockSign(index);
						GameMode.actionActive=false;
					}
			}
			return;
		}
		target = BoardGrid.objects[col][row];
		// Outside the player's turn these objects ignore the tap: kinds 5 and 3, idle kind-1
		// objects, and any object carrying attribute 111 unless the turn step is 27.
		if ((target != null) && target.isActive() && !TurnState.isPlayerTurn()) 
		{
			if (target.getKind() == 5) 
			{
				return;
			}
			if (target.getKind() == 3) 
			{
				return;
			}
			if (target.getKind() == 1) 
			{
				if (target.isIdle()) 
				{
					return;
				}
			}
			int     
			effectsCount = target.getAttribute(111) != null ? 1 : 0;

			if (((effectsCount != 0) && (TurnState.getStep() != 27)))
			{
				return;
			}
		}
		// An object that is not ready never reacts, whichever turn it is.
		if ((target != null) && target.isActive() && !target.isReady()) 
		{
			return;
		}
		// Phase 3 objects open their timer dialog and become the selection at once.
		if ((target != null) && target.isActive() && target.getPhase() == 3) 
		{
			performAction(target);
			setSelected(target);
			// pendingState is set to 1 only for kind-1 selections; everywhere else in this class
			// it is put back to -1.
			pendingState = -1;
			cancelPending = false;
			GameMode.actionActive = true;
			if (target.getKind() == 1) 
			{
				pendingState = 1;
			}
			return;
		}
		// In mode 0 with nothing selected, a tap can start cursor selection instead of opening a
		// dialog. This needs the player's turn, a tile of kind 2 with no active object on it, and
		// the cursor not over the target area; the cursor then moves to that cell.
		if (GameMode.getMode() == 0) 
		{
			if (
				((selected == null) && BoardGrid.tiles[col][row]!=null && ((BoardGrid.tiles[col][row]).getTileKind() == 2) && (BoardGrid.objects[col][row] == null || 
				!BoardGrid.objects[col][row].isActive())) && TurnState.isPlayerTurn() && !CursorController.isOverTarget())
			{
				CursorPosition.column = col; 
				CursorPosition.row = row; 
				InputState.setSelecting(true);
				return;
			}
		}
		target = BoardGrid.objects[col][row];
		if ((target != null) && target.isActive()) 
		{
			// The remaining guards drop taps blocked at this x, taps on non-phase-3 objects
			// outside the player's turn, and taps outside mode 0 or while a list index is
			// selected.
			if (target.isBlockedBy(touchX)) 
			{
				return;
			}
			if (!TurnState.isPlayerTurn() && target.getPhase() != 3) 
			{
				return;
			}
			if ((GameMode.getMode() != 0) || (InputState.getSelectedIndex() != -1)) 
			{
				return;
			}
			performAction(target);
			GameMode.actionActive = true;
			// Cursor key input stays off until poll closes the dialog through the back key or one
			// of its auto-close conditions.
			CursorController.inputEnabled = false;
			if((GameMode.getMode()==0) || (GameMode.getMode()==5))
				setSelected(target);
			pendingState = -1;
			cancelPending = false;
			if (target.getKind() == 1) 
			{
				pendingState = 1;
				CursorController.inputEnabled = false;
				InputState.reset();
			}
		}
	}

	public final void drawSelection(GameCanvas canvas,boolean clear)
	{
		// Kind-5 selections get neither the attribute countdown nor the dialog painting.
		if ((selected != null) && (selected.getKind()!=5)) 
		{
			Attribute icon = null;

			GameObject target = selected;
			if ((target != null) && (target.getType() == 5))
			{
				// For a ready, non-idle type-5 selection, attribute 125 drops by its base on each
				// draw while its value is above 50, e.g. 60 with base 5 becomes 55. A result of
				// exactly -1 is stored as 0, and a missing attribute is replaced by a fresh one.
				if ((target.isReady()) && (!target.isIdle())) 
				{
					icon = target.getAttribute(125);
					if (icon != null) 
					{
						if(icon.getValue()>50)
						{
							int value = icon.getValue() - icon.getBase();
							if(value == -1 )
								value = 0;
							icon.setValue(value);
						}
					}
					else
					{
						target.addAttribute(AttributeFactory.create(125));
					}
				}
			}
			if (GameMode.actionActive) 
			{
				GameUi.paintDialog(canvas);
			}
		}
	}

	public final int poll(int aDelta)
	{
		GameObject selection = null;

		if ((selected != null) )
		{
			selection = selected;
			// With a positive count the selection is placed on the grid, and each object
			// nextObject(1) then yields that is ready and not idle gets the shared marker.
			if((selection != null) && (selection.getCount()>0))
			{
				BoardGrid.place(selection,false);
				for(;(selection = BoardGrid.nextObject(1)) != null;)
				{
					if ((selection.isReady()) && (!selection.isIdle())) 
					{
						selection.addAttribute(marker);
					}
				}
			}
		}

		if (GameMode.actionActive) 
		{
			// Assumes selected is non-null whenever actionActive is set; handleTouch sets both
			// together.
			selection = selected;
			if (selection.isReady()) 
			{
				int lLastGold = 0;
				GameUi.updateTimer();
				// The dialog closes with result 7 and cursor input back on when back was pressed,
				// a phase-3 object's progress reached 0, or a phase-1 object of kind 1 or 2 no
				// longer has attribute 111 or 108 respectively.
				if ((((GameUi.backKeyPressed) || ((selection.getPhase() == 3) && (selection.getProgress() == 0))) || ((selection.getKind() == 1) && (selection.getPhase() == 1) && (selection.getAttribute(111) == null))) || ((selection.getKind() == 2) && (selection.getPhase() == 1) && (selection.getAttribute(108) == null))) 
				{
					GameUi.backKeyPressed = false;
					pendingState = -1;
					GameMode.actionActive  = false;
					CursorController.inputEnabled = true;
					lLastGold = 7;
					return lLastGold;
				}
			
				if (GameUi.actionKeyPressed) 
				{
					// The action key only commits a phase-1 kind-1 selection through
					// GameMode.activate; for any other selection the flag is left set.
					if ((selection.getKind() == 1) && (selection.getPhase() == 1)) 
					{
						GameUi.actionKeyPressed = false;
						pendingState = -1;
						GameMode.actionActive  = false;						
						GameMode.activate(selection,true);

					}
				}
				else if(cancelPending)
				{
					// A tap made during the dialog is handled here only when the action key is not
					// pressed; reset also clears the selection.
					cancelPending = false;
					pendingState = -1;
					reset();
					InputState.reset();
				}

			}
		}
		if (pendingAction != -1) 
		{
			int lastAction = pendingAction;

			// A stored action is returned once and then cleared.
			pendingAction = -1;
			return lastAction;
		}
		else
			return 0;
	}

	/**
	 * Input and screen state are cleared for any non-null object, even one that is not ready and
	 * so gets no dialog. The text is looked up only for a non-negative text id; otherwise null is
	 * passed to the dialog.
	 */
	private void performAction(GameObject obj) 
	{
		if (obj == null)
		{
			return;
		}
		InputState.clearInput();
		CursorController.inputEnabled = false;
		DeviceInfo.resetScreen();
		DeviceInfo.setFlag(1, 0);

		String text = null;

		
		if (obj.getTextId() > -1) 
		{
			text = TextStore.getText(obj.getTextId());
		}
		if (!obj.isReady())
		{
			return;
		}
		GameUi.setActiveMenu(obj);
		if (obj.getPhase() == 3) 
		{
			if (TurnState.isPlayerTurn())
			{
				GameUi.setLayoutReady(false);
				GameUi.setHorizontal(false);
			}
			InputState.dialogOpen = true;
			int step = obj.getDuration();

			GameMode.setState(-100);
			// The timer dialog receives the remaining amount and the target, e.g. target 10 with
			// progress 4 shows 6 of 10.
			GameUi.showTimerDialog(text,obj.getTarget() - obj.getProgress(),obj.getTarget(),step);

			DeviceInfo.resetScreen();
			DeviceInfo.setFlag(2, 1);
			DeviceInfo.setFlag(7, 3);
			return;
		}
		if (obj.isIdle()) 
		{
			// Idle objects get a list dialog with string 200, or 201 for kind 2.
			int stringID = 200;
			
			if (obj.getKind() == 2)
			{
				stringID = 201;
			}
			if (TurnState.isPlayerTurn())
			{
				GameUi.setLayoutReady(false);
				GameUi.setHorizontal(false);
			}

			GameMode.setState(-105);
			GameUi.showListDialog(text,TextStore.getText(stringID),obj.getDelay());

			InputState.reset();
			return;
		}
		// Kinds 1 and 2 open no dialog when their attribute 111 or 108 is missing. Kinds 3 and 4
		// show the cost divided by 100, e.g. 2500 becomes 25, and kind 5 only sets input to
		// waiting.
		switch (obj.getKind())
		{
			case 1:
			{
				Attribute step = obj.getAttribute(111);
				if(step != null)
				{
					GameUi.showSettingsDialog(text,step.getValue(),UnitStats.getAttack(obj),UnitStats.getDefense(obj),UnitStats.getHealth(obj),UnitStats.getMoves(obj),obj.getSpeed(),obj.getRange());
					return;
				}
			}
			break;
			case 2:
			{
				Attribute targets = obj.getAttribute(108);
				BoardGrid.place(obj,false);
				// After placing the object, the dialog gets step times the number of type-1
				// objects counted, e.g. step 3 with 4 objects gives 12.
				int raw = BoardGrid.countType(1,false);
				if(targets != null)
				{
					GameUi.showTwoOptionDialog(text,targets.getValue(),obj.getRate(),obj.getStep()*raw,raw);
					return;
				}
			}
			break;
			case 3:
			{
				GameUi.showConfirmDialog(text,obj.getCost()/100);
				return;

			}
			case 4:
			{

				GameUi.showWrappedDialog(text,obj.getCost()/100);
				return;

			}
			case 5:
			{
				InputState.setWaiting(true);
			}
			break;
		}
	}
	/**
	 * Picks a delay by level band with exclusive upper bounds: level 7 gives 250, level 8 gives
	 * 278, and 90 or above gives 633. Negative levels fall into the first band.
	 */
	public static int delayForLevel(int level)
	{
		if (level < 8)
		{
			return 250;
		}
		else if (level < 20)
		{
			return 278;
		}
		else if (level < 30)
		{
			return 313;
		}
		else if (level <44)
		{
			return 357;
		}
		else if (level < 59)
		{
			return 417;
		}
		else if (level < 75)
		{
			return 500;
		}
		else if (level < 90)
		{
			return 625;
		}
		else  
		{
			return 633;
		}
	}
	/**
	 * Removing attribute 131 from the previous object before tagging the new one keeps the tag on
	 * the current selection only; null just removes it.
	 */
	private void setSelected(GameObject sel)
	{
		if (selected != null)
		{
			selected.removeAttribute(131);
		}
		if (sel != null) {
			sel.addAttribute(AttributeFactory.create(131));
		}
		selected = sel;
	}

	protected final GameObject getSelected()
	{
		return selected;
	}
	private int pendingAction;
	/**
	 * Being static, pendingState is shared by every controller instance.
	 */
	public static int pendingState = -1;
	private boolean cancelPending;
	private Attribute marker;
}
