/**
 * Measures a piece of text through a TextRenderer and keeps the last full measurement in result.
 * The mode picks the renderer call: 5 measures the int[] message from the first constructor and 2
 * passes no style. Modes 1, 3, 4, 6, 7 and all other values, including the default 0, pass style.
 * refresh calls Screen.prepareTextMetrics and measure(0, 0) between
 * TextRenderer.setMeasuring(true) and setMeasuring(false). setStyle and setSpacing refresh only
 * when the value changes, and setRenderer never does, so result keeps the old renderer's value
 * until the next refresh.
 */
public final class TextLayout {
	
    private int style;
    private int spacing;
    private int mode = 0;
    
    int defaultHeight;
    int defaultWidth;
    
    int result;
    private int[] values;
    
    TextRenderer renderer = UiDefaults.getTextRenderer();

    private void refresh()
    {
    	TextRenderer.setMeasuring(true);
    	Screen.prepareTextMetrics();
        result = measure(0, 0);
        TextRenderer.setMeasuring(false);
    }

    public TextLayout(int[] messageData) 
    {
        values = messageData;
        setMode(5);
        refresh();
    }
    
    public TextLayout(int style, int measureMode) 
    {
        // With a non-zero style, setStyle refreshes while mode is still 0, so this constructor
        // measures once in default mode and again in the requested one.
        setStyle(style);
        setMode(measureMode);
        refresh();
    }

    public TextLayout() {
    }

    /**
     * A width or height of -1 is replaced by defaultWidth/defaultHeight; a null renderer gives 0.
     */
    public final int measure(int viewWidth, int viewHeight)
    {
    	int result = 0;
    	
    	if (renderer != null)
    	{
    		if (viewWidth == -1)
    			viewWidth = defaultWidth;
    			
    		if (viewHeight == -1)
    			viewHeight = defaultHeight;
    		
    		switch(mode)
    		{
        	case 2:
        		result = renderer.measureString(viewWidth, viewHeight, spacing);
        		break;
				
			case 5:
				result = renderer.measureMessage(values, viewWidth, viewHeight, spacing);
				break;
			
			case 4:
				result = renderer.measureResultString(style, viewWidth, viewHeight, spacing);
				break;
				
			case 1:
				result = renderer.measureWrappedTextId(style, viewWidth, viewHeight, spacing);
				break;
				
			case 3:
				result = renderer.measureWrappedString(style, viewWidth, viewHeight, spacing);
				break;
				
			case 7:
				result = renderer.measureCharId(style, viewWidth, viewHeight, spacing);
				break;
				
			case 6:
				result = renderer.measureBalloonTextId(style, viewWidth, viewHeight, spacing);
				break;
				
			default:
				result = renderer.measureTextId(style, viewWidth, viewHeight, spacing);
				break;
    		}
    		
    		return result;
    	}
    	    	
    	return 0;
    }
    
    public final void setRenderer(TextRenderer renderer) {
        if (this.renderer != renderer)
        {
            this.renderer = renderer;
        }
    }

    public final void setStyle(int style) {
        if (this.style != style)
        {
            this.style = style;
            refresh();
        }
    }
    
    private void setMode(int mode) 
    {
        if (this.mode != mode)
        {
            this.mode = mode;
        }
    }

    public final void setSpacing(int spacing) 
    {
        if (this.spacing != spacing)
        {
            this.spacing = spacing;
            refresh();
        }
    }
}
