/**
 * Sells 24 one-time flags, numbered 40 to 63, for an amount that rises with the count already
 * bought, and keeps map signs in step with them. setLevelIndex picks the flag the menu offers and
 * shows the amount THRESHOLDS[level]. tick then consumes the menu's accept or close request, and
 * on a paid accept it marks flags[lastIndex-40], bumps level and reveals sign lastIndex+24. The
 * flag array and chosen index are static, so all instances share them, while level belongs to each
 * instance. save and load keep the same order: level first, then the 24 flag bytes.
 */
public final class FlagStore
{

	/**
	 * Indexed by level, the number of flags already bought; entry 0 is the amount passed to
	 * Rules.trySpend for the first purchase.
	 */
	private static final int[] THRESHOLDS = {
		/* LEVEL_1 */	4000000,
		/* LEVEL_2 */	6000000,
		/* LEVEL_3 */	7000000,
		/* LEVEL_4 */	9000000,
		/* LEVEL_5 */	30000000,
		/* LEVEL_6 */	36000000,
		/* LEVEL_7 */	42000000,
		/* LEVEL_8 */	48000000,
		/* LEVEL_9 */	60000000,
		/* LEVEL_10 */	72000000,
		/* LEVEL_11 */	84000000,
		/* LEVEL_12 */	96000000,
		/* LEVEL_13 */	180000000,
		/* LEVEL_14 */	195000000,
		/* LEVEL_15 */	210000000,
		/* LEVEL_16 */	228000000,
		/* LEVEL_17 */	300000000,
		/* LEVEL_18 */	360000000,
		/* LEVEL_19 */	420000000,
		/* LEVEL_20 */	480000000,
		/* LEVEL_21 */	540000000,
		/* LEVEL_22 */	1600000000,
		/* LEVEL_23 */	2000000000,
		/* LEVEL_24 */	2100000000
	};
	
		
	/**
	 * general flag list (0-23)
	 */
	private static byte[] flags;	
	private static int lastIndex;
	private int level;
	
	/**
	 * the menu
	 */
	private Image menu;
	private static int id;
	
	/**
	 * the owning canvas
	 */
	private GameCanvas host;
	
	private Viewport mapData;
	
	private int cellWidth;
	private int cellHeight;
	
	/**
	 * initialization of the class
	 */
	public FlagStore( GameCanvas host )
	{
		// storing variables
		this.host = host;
		mapData = host.getViewport();
	
		cellWidth = 16;
		cellHeight = 16;

		level = 0;

		if ( flags == null )
			flags = new byte[24];
		
		if ( menu == null )
		{
			menu = ResourceHandles.acquire(131239, true);
			id = MenuBuilder.storeSliceData(menu, false, false, 0);
		}
	}
	
	/**
	 * Returns -1 when neither request is pending, and 2 when the amount cannot be spent, with only
	 * the accept request cleared. Otherwise it clears both requests and returns 1.
	 */
	public final int tick()
	{
		if (!MenuBuilder.acceptRequested && !MenuBuilder.closeRequested)
			return -1;
		
		int changeStage = 1;
		
		if (MenuBuilder.acceptRequested)
		{
			MenuBuilder.acceptRequested = false;
			
			if (!Rules.trySpend(THRESHOLDS[level]))
				return 2;
			
			++level;
			
			// Precondition: setLevelIndex was given an id from 40 to 63, so this index stays
			// inside the 24-entry array.
			flags[lastIndex-40] = 1;

			showSign( lastIndex );
			
			UpgradeManager.tryUnlock( 34 );
		}
				
		MenuBuilder.closeRequested = false;
		return changeStage;
	}
	
	/**
	 * Reveals sign flagIndex+24 if the host finds it, then reruns hideSigns so the other signs
	 * match the new flag set.
	 */
	private void showSign( int flagIndex )
	{
		int signIndex;
		
		if ( (signIndex = flagIndex + 24) != -1 )
		{
			MapObject sign = null;
			
			if ( (sign = host.findObject( signIndex )) != null )
			{
				sign.setHidden(false);
				sign.refresh();
			}
			else
				System.out.println("didn't find sign " + signIndex);
			
			hideSigns();
		}
	}
	
	public static void clearFlags()
	{
		if ( flags != null )
			for ( int i = 0; i < flags.length; i++)
				flags[i] = 0;
	}
	
	public final void render(DrawContext g)
	{
		MenuBuilder.paintMenu( g );
	}
	
	public final void setLevelIndex( int levelIndex )
	{
		lastIndex = levelIndex;
		MenuBuilder.createMessageMenu( THRESHOLDS[level] );
	}
	
	/**
	 * saving
	 */
	public final SaveStream save( SaveStream ds )
	{
		ds.write( level );  // save level index
		
		// write the flag list
		for ( int i = 0; i < flags.length; i++ )
			ds.write( flags[i] );
		
		return ds;
	}

	/**
	 * loading
	 */
	public final SaveStream load( SaveStream ds )
	{
		// get level index
		level = ds.readByte();
		
		// read the flag list
		for ( int i = 0; i < flags.length; i++ )
			if ((flags[i] = ds.readByte()) == 1 && host.findObject(i + 64) != null)
				showSign( i + 40 );
		
		return ds;
	}
		
	public static int toSignId( int flagId )
	{
		return flagId - 24;
	}
	
	/**
	 * Creates the array lazily so it works before any instance exists; flagId must be 40 to 63.
	 */
	public static boolean isSet(int flagId) {
		if ( flags == null ) {
			flags = new byte[24];
		}
		
		if ( flags[ flagId - 40 ] == 1) {
			return true;
		}
		
		return false;
	}

	// Flags are checked in groups of four; returns false once flagId is reached
	// while every flag in the preceding groups is set.
	public static boolean canShow(int flagId) {
		// Example: flags 40-43 set and 44 unset. canShow(45) reaches 45 inside the second group
		// and returns false, while canShow(48) meets the unset flag at the group boundary and
		// returns true. Flags in the first group always give false.
		int unsetCount = 0;
		int spaceCheck = 0;
		for (int i = 0; i < 24; i++) {
			int flag = i + 40;
			if (spaceCheck == 4) {
				spaceCheck = 0; 				
				if (unsetCount > 0)
					return true;
			}
			if (flagId == flag) {
				return false;
			}			
			if (!isSet(flag)) {
				unsetCount++; 
			} 
			spaceCheck++;
		}
		return true;
	}
	
	private void hideSigns()
	{
		for ( int i = 0; i < 24; i++ )
		{
			final int flagId;
			int signId;
			
			// Signs of flags for which canShow is false get state 133; the other signs are left
			// unchanged.
			if ( !canShow( flagId = i + 40 ) )
				if ((signId = flagId + 24) != -1)
				{
					MapObject sign = null;
					
					if ( (sign = host.findObject( signId )) != null )
						sign.setState(133);
				}
		}
	}
	
}
