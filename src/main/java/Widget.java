/**
 * Base for UI elements: holds position, size, visibility and an optional Panel parent that mirrors
 * the geometry. update paints only while visible, letting the parent draw before the widget's own
 * paint. The position and size setters forward to the parent when one is attached, and width and
 * height are first clamped to the parent's minimum and maximum. contains tests a point against the
 * bounds widened by a margin set through setHalfSize.
 */
public abstract class Widget {
	
	Panel parent;	
	int x, y;
	private int width;
	int height;
	
	Widget container;
		
	/**
	 * True if the widget is painted by update().
	 */
	boolean  visible = true;
	boolean  enabled = true;
	boolean  focusable;

	private int halfWidth, halfHeight;
	
	public Widget() {
		setHalfSize( 0, 0 );
	}
	
	public final void update(DrawContext g) {
		if ( visible ) {
			updateChildren( g );
			paint(g);
		}
	}
	
	protected void updateChildren(DrawContext g) {
		if ( parent != null )
			parent.draw( g );
	}
	
	protected abstract void paint(DrawContext g);
	
	public PooledCoord getSlot( int slot) {
		return PooledCoord.EMPTY;
	}
	
	public abstract void handle( GameEvent event );
	
	/**
	 * setX and setY skip unchanged values, so this mainly clamps and forwards the current size;
	 * the parent then receives the resulting bounds.
	 */
	public final void attach( Panel panel ) {
		this.parent = panel;
		if ( this.parent != null ) {
			setBounds( x, y, width, height );
			this.parent.setBounds( x, y, width, height );
		}
	}
	
	public int getWidth() {
		return width;
	}
	
	public void setX( int x ) {
		if ( this.x != x )  {
			this.x = x;
			if ( parent != null )
				parent.setX( this.x );
		}
	}
	
	public void setY( int y ) {
		if ( this.y != y )  {
			this.y = y;
			if ( parent != null )
				parent.setY( this.y );
		}		
	}
	
	public void setWidth( int width ) {
		if ( parent != null )
		{
			// E.g. with parent limits 50 to 200, a width of 300 becomes 200 both here and in the
			// parent.
			width = Math.min( Math.max( width, parent.getMinWidth() ), parent.getMaxWidth() );
			parent.setWidth(width);
		}
		this.width = width;		
	}
	
	public void setHeight( int height ) {
		if ( parent != null ) {
			height = Math.min( Math.max( height, parent.getMinHeight() ), parent.getMaxHeight() );
			parent.setHeight( height );
		}
		this.height = height;
	}
	
	public final void setBounds( int x, int y, int width, int height ) {
		setX( x );
		setY( y );
		setWidth( width );
		setHeight( height );
	}
	
	public final void setPosition( int x, int y ) {
		setX( x );
		setY( y );
	}
	
	public final void setSize( int width, int height ) {
		setWidth( width );
		setHeight( height );
	}

	public final void setEnabled(boolean enabled) {
		if ( this.enabled != enabled ) {
			this.enabled = enabled;
		}
	}
	
	public final void setFocusable(boolean focusable) {
		if ( this.focusable != focusable ) {
			this.focusable = focusable;
		}
	}
	
	/**
	 * Every event value uses the same inclusive test; with x 10, width 20 and a margin of 4 it
	 * accepts x from 6 to 34.
	 */
	public final boolean contains( int event, int x, int y ) {
		switch ( event ) {
			case 1202:
			case 1302:
			case 1101:
				return (x >= this.x - halfWidth && x <= this.x + getWidth() + halfWidth &&
						y >= this.y - halfHeight && y <= this.y + height + halfHeight);

			default:
				return (x >= this.x - halfWidth && x <= this.x + getWidth() + halfWidth &&
						y >= this.y - halfHeight && y <= this.y + height + halfHeight);
		}
	}
	
	public final void setHalfSize( int halfWidth, int halfHeight ) {
		// Stores half of each argument, so setHalfSize(8, 8) widens each side by 4.
		this.halfWidth = halfWidth >> 1;
		this.halfHeight = halfHeight >> 1;
	}
	
}
