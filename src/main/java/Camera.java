/**
 * 相機類
 */
public final class Camera
{
	public static boolean enabled = true;

	private static int targetX;
	private static int targetY;
	
	private static int viewX;
	private static int viewY;
	
	/**
	 * Viewport set by init; follow does nothing until it is set.
	 */
	private static Viewport target;
	
	private static boolean inView;
	
	/**
	 * Must run before follow: it seeds targetX/targetY from the current map object's cell in
	 * pixels and stores the viewport.
	 */
	public static void init(Viewport target)
	{
		ResourceHandles.acquire( -1, true );
		
		MapObject mapObject = Rules.getCurrentObject();
		
		// Adding 8 places the target at the centre of a 16-pixel cell.
		targetX = target.toPixelX( mapObject.getX() ) + 8;
		targetY = target.toPixelY( mapObject.getY() ) + 8;
		
		Camera.target = target;
	}
	
	public static int getViewX()
	{
		return viewX;
	}
	
	public static int getViewY()
	{
		return viewY;
	}
	
	public static void follow()
	{
		if ( target == null )
			return;
		
		final int halfScreenWidth = Screen.getWidth() / 2;
		final int halfScreenHeight = Screen.getHeight() / 2;

		int topX = ((int) target.getCenterX()) - halfScreenWidth;
		int topY = ((int) target.getCenterY()) - halfScreenHeight;
		
		// Offset of the viewport-centred top-left corner within a 16-pixel cell; Java's remainder
		// makes it negative when the corner is negative.
		final int ox = topX % 16;
		final int oy = topY % 16;
		
		// snap the previous target to the 16 pixel grid, keeping the view offset
		topX = targetX - ox;
		// Dividing then shifting rounds down to a multiple of 16; e.g. targetX 100 with ox 5:
		// 95/16 = 5, 5<<4 = 80, +8 = 88, then 88+5 = 93.
		topX /= 16;
		topX <<= 4;
		topX += 8; 
			
		topY = targetY - oy;
		topY /= 16;
		topY <<= 4;
		topY += 8; 
		
		targetX = topX + ox;
		targetY = topY + oy;
		
		viewX = targetX;
		viewY = targetY;
	}
	
	private static void applyAlert(boolean inView)
	{
		if ( inView )
		{
			MenuBuilder.getCounterLabel().alert = true;
			MenuBuilder.getCounterLabel().setAlert(true);
		}
		else
		{
			MenuBuilder.getCounterLabel().alert = false;
			MenuBuilder.getCounterLabel().setAlert(false);
		}
	}
	
	/**
	 * Acts only in board mode 0 during a transition, and changes the counter label alert only when
	 * inView flips rather than on every call.
	 */
	public static void updateAlert()
	{
		if ( Board2.getMode() != 0 || !GameStateController.isInTransition() )
			return;
		
		final boolean inViewOld = inView;
		
		if ( viewX < 0 || viewX > 0 ||
			 viewY < -8 || viewY > 8)
		{
			inView = false;
		}
		else if ( viewX >= 0 && viewX <= 0 )
		{
			inView = true;
		}
		
		if ( !inViewOld && inView )
		{
			applyAlert(true);
		}
		else if ( inViewOld && !inView )
		{
			applyAlert(false);
		}
	}
}
