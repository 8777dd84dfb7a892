/**
 * Tracks 24 signs, ids 40 to 63, whose prices rise with each purchase. setPendingId picks a sign
 * and shows a countdown dialog with the current price. advance, on the action key, checks
 * World.canAfford, flags the sign, reveals its board object at id plus 24 and refreshes the
 * others. Flags are static and shared by all instances, while level is per instance; save and load
 * write the level, then one int per flag.
 */
public final class SignController
{
	public SignController (GameContext aGame)
	{ 
		host=aGame; 
		map=aGame.getMap(); 
		cellWidth=8;
		cellHeight=8;

		level=0;

		if (flags==null)
			flags=new byte[24];
		if (image==null)
		{
			image=ImageFactory.load(65721,true);
			iconIndex=GameUi.cacheSlices(image,false,false,0);
		}
		

	}

	public final int advance ()
	{
		int result=-1; 
		GameUi.updateTimer();
		if (GameUi.actionKeyPressed || GameUi.backKeyPressed)
		{
			if (GameUi.actionKeyPressed)
			{
				GameUi.actionKeyPressed=false;
				// An unaffordable price returns 2 and leaves level and flags unchanged. Otherwise
				// advance returns 1 on either key, and -1 when neither was pressed.
				if(!World.canAfford(speedSteps[level]))
					return 2;

				level++;
				// Subtracting 40 maps sign ids 40 to 63 onto flag slots 0 to 23.
				flags[pendingId-40]=1;
				showSign(pendingId);
				SoundPlayer.playSound(34);
			}
						
			GameUi.backKeyPressed=false;
			result=1;
		}
		return result;
	}

	private void showSign (int signId)
	{
		int revealMarker=signId+24;
		GameObject revealSign=null;
		if (revealMarker!=-1)
		{
			if ((revealSign=host.getObject(revealMarker))!=null)
			{
				revealSign.setFlipped(false);
				revealSign.refresh();
			}
			else
			{
				System.out.println("didn't find sign "+revealMarker);
			}
			refreshSigns();
		}
	}
	public static void clearFlags()
	{
		if(flags != null) {
			for(int i=0;i<flags.length;i++)
				flags[i] = 0;
		}
	}

	public final void paint (GameCanvas canvas)
	{
			GameUi.paintDialog(canvas);
	}

	public final void setPendingId (int newId)
	{
		pendingId = newId;
		GameUi.showCountdownDialog(speedSteps[level]);	
	}

	public final SaveStream save (SaveStream os)
	{
		int i;

		os.writeInt(level);
		for(i=0;i<flags.length;i++)
		{
			os.writeInt(flags[i]);
		}
		return os;
	}

	public final SaveStream load (SaveStream is)
	{
		int i;

		level=is.readInt();
		
		for(i=0;i<flags.length;i++)
		{
			flags[i]=(byte)is.readInt();
			if(flags[i] == 1)
			{
				// Flag slot i belongs to sign i plus 40. A flagged sign is revealed only when its
				// board object at i plus 64 exists.
				if(host.getObject(i+64) != null)
				{
					showSign(i+40);
				}					
			}
		}
		return is;
	}


	public static int indexToSign(int index){
		return index - 24;
	}

	public static boolean isFlagged(int index)
	{
		if(flags==null)
			flags=new byte[24];
		if(flags[index-40] == 1)
		{
			return true;	
		}
		return false;
	}
	// false only when every sign in the groups of four before the group of index is flagged
	public static boolean isPathClear(int index)
	{	
		int unflagged = 0, signId = -1;
		int dir=0;
		// Example: for index 45 with signs 40 to 43 all flagged, unflagged is still 0 when dir
		// wraps at 44, so the loop reaches 45 and returns false. Indexes 40 to 43 always return
		// false.
		for ( signId = 40;signId<64;dir++,signId++)
		{
			if(dir==4)
			{
				dir=0;
				if(unflagged > 0)
				{
					return true;
				}
			}

			if(index==signId)
			{				
				return false;
			}
			if(!isFlagged(signId)){
				unflagged++;
			}

		}
		return true;
	}
	
	private void refreshSigns()
	{
		int signId=0,index=0;
		GameObject lTarget = null;
		for(signId=40;signId<64;signId++)
		{
			// Attribute 133 is removed from the board object of every sign whose earlier groups
			// are all flagged.
			if(!isPathClear(signId))
			{
				index=signId+24;
				if(index != -1 && (lTarget=host.getObject(index))!=null) {
					lTarget.removeAttribute(133);
				}
			}
		}
	}

	
	private int level;

	/**
	 * Price of the next unlock, indexed by level, which counts the signs bought so far.
	 */
	private static final int[] speedSteps = {4000000,6000000,
	7000000,9000000,30000000,36000000,42000000,48000000,60000000
	,72000000,84000000,96000000,180000000,195000000,210000000,228000000,
	300000000,360000000,420000000,480000000,540000000,1600000000,2000000000,2100000000};

	private Image image;
	private static int iconIndex;
	private GameContext host;
	private TileMap map;
	private int cellWidth,cellHeight;
	private static byte[] flags;
	private static int pendingId;
}
