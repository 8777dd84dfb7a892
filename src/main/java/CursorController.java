/*
 * Moves a tile cursor with the 2, 4, 6 and 8 key codes and passes its position to the active
 * mode's handler. onKey records the held key and moves once straight away; updateHold repeats the
 * move after 270 units of held delta at first and every 100 after that. moveCursor steps 8 pixels
 * within the screen or, at an edge, shifts the world cursor object instead. scroll then snaps the
 * position to the tile grid and, after a move, updates the target highlight and sends the point
 * on. All state is static, and scroll does nothing until initialize has set the map.
 */
import javax.microedition.lcdui.Graphics;

public final class CursorController
{
	public static boolean isInitialized ()
	{
		return initialized;
	}

	public static boolean inputEnabled = true;

	public static void initialize (TileMap map)
	{
		cursorImage=ImageFactory.load(65792,true); 
		GameObject GameObject=World.getCursor();
		// The view starts at the world cursor object's cell plus 4, the centre of an 8-pixel tile.
		viewX=map.toCellX(GameObject.getX());
		viewX+=4;
		viewY=map.toCellY(GameObject.getY());
		viewY+=4;

		CursorController.map=map;
		initialized=true;
	}

	public static int getCursorX ()
	{
		return cursorX;
	}

	public static int getCursorY ()
	{
		return cursorY;
	}

	public static void updateHold (int delta)
	{
	  if (heldKey!=-1)
	  {
      if (!holding)
      {
        return;
      }
      if
      (
        (
          !initialDelay && (holdTicks>=picks)
        )
        || 
        (
          initialDelay && (holdTicks>=pick)
        )
      )
      {
        // After the first repeat initialDelay is off, so later repeats use the shorter threshold,
        // and holdTicks restarts from 0 each time.
        initialDelay=false;
        holdTicks=0;
        moveCursor();
      }
      else
      {
        holdTicks+=delta;
      }
		}
	}

	private static void moveCursor ()
	{
		int minX=4,minY=4;
		int maxX = DeviceInfo.getWidth();
		int maxY = DeviceInfo.getHeight();

		

		switch (heldKey)
		{
			case 50:
			{
				if((viewY - 8) >= minY)
				{
					viewY -= 8;
				}
				else
				{
					nudgeSelected(heldKey);
				}
				break;
			}

			case 56:
			{
				// When the map cannot scroll further down, the cursor may come 4 pixels closer to
				// the bottom. With height 160 it may reach 156, rather than staying below 152.
				boolean extraTile = ((int) (map.getMaxY() - map.getY()) == 0);
				if((viewY + 8) < (maxY-8)
					|| (extraTile && (viewY + 8) <= (maxY-4)))
				{
					viewY += 8;
				}
				else
				{
					nudgeSelected(heldKey);
				}
				break;
			}

			case 52:
			{
				if ((viewX- 8) >= minX)
				{
					viewX -= 8;
				}
				else
				{
					nudgeSelected(heldKey);
				}
				break;
			}

			case 54:
			{
				int mSize = (int) (map.getMaxX() - map.getX());
				// The same relaxed limit applies at the right edge when the map cannot scroll
				// further right.
				boolean extraTile = (mSize  == 0);
				if((viewX + 8) < (maxX-8)
					|| (extraTile && (viewX + 8) <= (maxX-4)))
				{
					viewX += 8;
				}
				else
				{
					nudgeSelected(heldKey);
				}
				break;
			}
		}
		// dirty is set even when only the world cursor object moved, so the next scroll always
		// sends the point.
		dirty = true;
	}

	private static void nudgeSelected(int key)
	{
	  // At a screen edge the world cursor object moves 8 units in the key's direction while the
	  // view stays put.
	  GameObject target=World.getCursor();
		switch (key)
		{
			case 56:
				target.setPosition(target.getX(),target.getY()+8.0F);
				break;
			case 50:
				target.setPosition(target.getX(), target.getY() - 8.0F);
				break;
			case 54:
				target.setPosition(target.getX() + 8.0F, target.getY());
				break;
			case 52:
				target.setPosition(target.getX() - 8.0F, target.getY());
				break;
		}
	}
	public static void sendCursor ()
	{
		int mode  = GameMode.getMode();
		// Only mode 13, which goes to the dialog handler, and mode 2, which goes to the map
		// handler, receive the point.
		if ((mode==13) || (mode==2))
		{
			int x=cursorX;
			int y=cursorY;
			if (mode==13)
			{
				GameMode.getDialogHandler().onTouch(x,y);
			}
			else
			{
				GameMode.getMapHandler().onTouch(x,y);
			}
		}
	}

	public static void scroll ()
	{
	  if(map == null)
	    return;

	  int sWidth=DeviceInfo.getWidth();
		int sHeight=DeviceInfo.getHeight();

		
		int arcWidth = (int)map.getX()-(sWidth/2);
		int arcHeight = (int) map.getY()-(sHeight/2);
	  // The offsets put the 8-pixel grid in line with the map origin relative to the screen
	  // centre. Example: offset 3 and viewX 29 give (26/8)<<3 = 24, then 28 after adding 4, and 31
	  // after adding the offset back.
	  int offsetY = (arcHeight%8);
	  int offsetX = (arcWidth%8);
	    
	  
		// snap the cursor to the centre of the tile it is over
		int initialX = (((viewX - offsetX)/8)<<3)+4;
		int initialY = (((viewY - offsetY)/8)<<3)+4;
		
		viewX = initialX + offsetX; 
		viewY = initialY + offsetY;
		cursorX                  =viewX;
		cursorY                  =viewY;
		
		if (dirty) 
		{
			dirty                  = false;
			updateTouch();
			sendCursor();
		}
	}
	
	public static void onKey (int eventType,int keyCode)
	{
		// Presses (event 0) and releases (event 1) are both dropped while input is disabled.
		if (!inputEnabled)
		{
			return;
		}
		if (eventType==0)
		{
			if (keyCode==52)
			{
				heldKey                  =52;
				holding                  =true;
			}
			else if (keyCode==54)
			{
				heldKey   =54;
				holding               =true;
			}
			else if (keyCode==56)
			{
				heldKey    =56;
				holding               =true;
			}
			else if (keyCode==50)
			{
				heldKey   =50;
				holding               =true;
			}
			// A recognised press moves at once; updateHold handles the repeats while the key stays
			// down.
			if(holding)
			{
				moveCursor();
			}
		}
		else if (eventType==1)
		{
			resetHold();
		}
				
	}
	
	public static void resetHold()
	{
		holding               =false;
		initialDelay=true;
		heldKey  = -1;
		holdTicks                       =0;		
	}
	
	public static void draw (Graphics canvas)
	{
		if ((cursorImage!=null) && inputEnabled)
		{
			cursorImage.draw(canvas,cursorX,cursorY);
		}
	}
	
	public static boolean isOverTarget()
	{
		return overTarget;
	}

	public static void clearTouch()
	{
		overTarget = false;
		GameUi.resetHighlight();
	}

	public static void updateTouch()
	{
		// Only mode 0 on the player's turn tracks the target area. The cursor is over it when x
		// lies from getRightColumnX to getRightTextX plus getGridLeft, and y lies within 4 pixels
		// of the band from cell height to cell height plus cell width. The highlight resets only
		// when this state flips.
		if(GameMode.getMode() != 0 || !TurnState.isPlayerTurn())
		{
			return;
		}
		boolean wasTargeting = overTarget;
		int rRef=GameUi.getRightColumnX();
		int rObjMOffsetY=GameUi.getCellHeight();
		int objL=GameUi.getCellWidth();
		int objW=GameUi.getRightTextX();
		int offX=GameUi.getGridLeft();
		if ((cursorX<rRef || cursorX>(objW+offX)) || (cursorY<rObjMOffsetY-4 || cursorY>(rObjMOffsetY+objL+4)))
		{
			overTarget = false;
		}
		else if((cursorX>=rRef && cursorX<=(objW+offX)))
		{
			overTarget = true;
		}

		if(!wasTargeting && overTarget)
		{
			GameUi.resetHighlight();			
		}
		else if(wasTargeting && !overTarget)
		{
			GameUi.resetHighlight();			
		}

	}
	private static Image cursorImage;         
	private static boolean initialized,dirty,overTarget;
	private static int viewX,viewY,cursorX,cursorY,heldKey=-1;
	private static boolean holding,initialDelay=true;
	private static TileMap map;
	/**
	 * Repeat thresholds, in the same units as the delta passed to updateHold.
	 */
	private static final int pick = 270,picks = 100;
	private static int holdTicks = 0;

}
