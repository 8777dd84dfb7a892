import javax.microedition.lcdui.Graphics;

/**
 * The world: the map's objects, its camera and its signs' saved state.
 */
public class ActionEvent {

	/** The map's objects (made by Level.loadObjects) and the controller they report to. */
	static ItemList items;
	static GameController listener;

	private Viewport view = Audio.getView();
	private SignManager signs;
	private int loaded;

	public ActionEvent(GameController listener) {
		ActionEvent.listener = listener;
	}

	/** The world loads in two sub-steps, and each GameController step runs two. */
	public static int getLoadSteps(boolean flag) {
		return 1;
	}

	public boolean isLoaded() {
		return loaded == 2;
	}

	/** Sub-step 0 makes the world's sign manager, sub-step 1 loads the objects' sprites. */
	public void loadStep(boolean a, boolean b) {
		if (loaded == 0)
			signs = new SignManager(this);
		else
			for (int i = 0; i < items.count; i++)
				items.items[i].getSprite();
		loaded++;
	}

	public ItemList getItems() {
		return items;
	}

	public Event getEvent(int id) {
		for (int i = 0; i < items.count; i++)
			if (items.items[i].v[0] == id)
				return items.items[i];
		return null;
	}

	public Viewport getMap() {
		return view;
	}

	public void setView(Viewport view) {
		this.view = view;
	}

	/** The objects run from the first update on. */
	public void start() {
	}

	public void update(int ms) {
		for (int i = 0; i < items.count; i++)
			items.items[i].advance(ms);
		relayout();
	}

	/** Keeps the camera on the map (after a scroll or a change of the screen size). */
	public void relayout() {
		view.centerOn(view.getCenterX(), view.getCenterY());
	}

	/**
	 * The background, the terrain of the cells on screen, then the objects from the top of the map
	 * down; the tutorial's hint (layer -1) comes last and shows while it holds component 141.
	 */
	public void draw(Canvas canvas, boolean flag) {
		Graphics g = canvas.getGraphics();
		int w = Screen.getWidth(), h = Screen.getHeight();
		GameOverlay.drawSlicedSprite(canvas, Scene.background, false, Scene.slices, 0, 0, w, h);
		int right = Math.min(Level.width - 1, (int) view.toViewX(w) / 12);
		int bottom = Math.min(Level.height - 1, (int) view.toViewY(h) / 12);
		for (int y = Math.max(0, (int) view.toViewY(0) / 12); y <= bottom; y++)
			for (int x = Math.max(0, (int) view.toViewX(0) / 12); x <= right; x++) {
				Tower t = Grid.towers[x][y];
				if (t != null)
					(t.getType() == 1 ? Grid.primarySprite : Grid.secondarySprite).draw(g, view.toLocalX(x * 12), view.toLocalY(y * 12));
			}
		for (int i = 1; i < items.count; i++) {
			Event e = items.items[i];
			int j = i;
			for (; j > 0 && items.items[j - 1].getY() > e.getY(); j--)
				items.items[j] = items.items[j - 1];
			items.items[j] = e;
		}
		for (int pass = 0; pass < 2; pass++)
			for (int i = 0; i < items.count; i++) {
				Event e = items.items[i];
				if (e.visible && (e.layer == -1) == (pass == 1) && (e.layer != -1 || e.getComponent(141) != null))
					e.getSprite().draw(g, view.toLocalX(e.getX()), view.toLocalY(e.getY()));
			}
	}

	/** Every object with an id, the signs (SignManager.writeState), then each cell's tile (0 none, 1, 2). */
	public DataStream writeData(DataStream out) {
		if (out == null)
			return out;
		int n = 0;
		for (int i = 0; i < items.count; i++)
			if (items.items[i].v[0] != 0)
				n++;
		out.writeInt(n);
		for (int i = 0; i < items.count; i++)
			if (items.items[i].v[0] != 0)
				items.items[i].write(out);
		signs.writeState(out);
		for (int x = 0; x < Level.width; x++)
			for (int y = 0; y < Level.height; y++)
				out.writeByte(Grid.towers[x][y] == null ? 0 : Grid.towers[x][y].getType());
		return out;
	}

	/** A saved id that the level does not have is a placed unit: it is placed again. The saved tiles replace the level's. */
	public DataStream readData(DataStream in) {
		if (in == null)
			return in;
		for (int n = in.readInt(); n > 0; n--) {
			int id = in.readInt(), kind = in.readInt();
			Event e = getEvent(id);
			if (e == null) {
				e = Event.create((byte) 5);
				Event.link(UnitRegistry.getUnit(kind), e);
				e.v[0] = id;
				e.settle();
				addUnit(e);
			}
			e.read(in);
			Grid.place(e, true);
		}
		signs.readState(in);
		for (int x = 0; x < Level.width; x++)
			for (int y = 0; y < Level.height; y++) {
				int type = in.readByte();
				if (type == 0)
					Grid.towers[x][y] = null;
				else if (type == 1)
					Grid.placePrimary(x, y);
				else
					Grid.placeSecondary(x, y);
			}
		GameController.invalidateGrid();
		return in;
	}

	/** Drops the world's objects, its controller and the catalogue's counts. */
	public static void reset() {
		items = null;
		listener = null;
		UnitRegistry.units = null;
	}

	/** A placed unit gets the next free id and counts for its catalogue entry. */
	public void addUnit(Event e) {
		if (e.v[0] == 0)
			e.v[0] = 1000 + items.count;
		items.add(e);
		UnitRegistry.getUnit(e.getKind()).v[24]++;
	}

	/** The map data for the build screen: the object list. */
	public Object getValue() {
		return items;
	}
}
