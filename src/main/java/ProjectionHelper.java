/**
 * Dispatches project calls to one of the projector's methods by mode, passing the style and an
 * extra value. A coordinate of -1 is replaced by the stored fixed X or Y, and without a projector
 * the result is 0. Changing the style recomputes baseValue as the projection of (0, 0) with
 * batching on. Changing the mode, the extra value or the projector does not update baseValue.
 */
public final class ProjectionHelper
{
	public final void setFixed(int x ,int y)
	{
		fixedX= x;
		fixedY =y;
	}

	public ProjectionHelper(int style,int type)
	{
		setStyle(style);
		setMode(type);
		// setStyle recomputed while mode was still 0, so this runs it again with the chosen mode.
		recompute();
	}

	public ProjectionHelper ()
	{
	}

	public final int project (int xValue,int yValue)
	{
		if (projector!=null)
		{
			if(xValue == -1)
				xValue = fixedX;
			if(yValue == -1)
				yValue = fixedY;
			switch (mode)
			{
				case 1:
					return projector.projectIso(style,xValue,yValue,extra);
				case 2:
					return projector.projectFlat(xValue,yValue,extra);
				case 3:
					return projector.projectTop(style,xValue,yValue,extra);
				case 4:
					return projector.projectSide(style,xValue,yValue,extra);
				case 5:
					return projector.projectPlain(null,xValue,yValue,extra);
				case 6:
					return projector.projectOblique(style,xValue,yValue,extra);
				case 7:
					return projector.projectSkew(style,xValue,yValue,extra);
			}
			// Modes outside 1 to 7 fall through to projectDefault.
			return projector.projectDefault(style,xValue,yValue,extra);
		}
		return 0;
	}

	public final void setProjector (Font newProj)
	{
		if (projector!=newProj)
		{
			projector=newProj;
		}
	}

	public final void setStyle (int newStyle)
	{
		if (style!=newStyle)
		{
			style=newStyle;
			recompute();
		}
	}

	public final void setMode (int aMode)
	{
		if (mode!=aMode)
		{
			mode=aMode;
		}
	}

	public final void setExtra (int newExtra)
	{
		if (extra!=newExtra)
		{
			extra=newExtra;
		}
	}

	private void recompute ()
	{
		Font.setBatching(true);
		DeviceInfo.refresh();
		baseValue = project(0,0);
		Font.setBatching(false);
	}
	int style,baseValue,fixedY;
	private int mode, extra,fixedX;
	Font projector = FontRegistry.getDefault();
}
