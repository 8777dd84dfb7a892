/**
 * A map object, also used for the entries of the unit catalogue (UnitRegistry) and for the
 * object the camera follows (Audio.getHero).
 */
public class Event {

	/**
	 * The object's values. 0-21 are the columns of the level's object table in this order; 22-27
	 * come only from the unit catalogue:
	 * 0 id, 1 kind (unit id), 2 type (1 production, 2 queue, 3 decoration, 4 text, 5 home),
	 * 3 col, 4 row, 5 width, 6 height (cells), 7 state (0 locked, 1 running, 3 timed job),
	 * 8 code, 9 parent id, 10 name text id, 11 value, 12 product id, 13 price per good,
	 * 14 stock (-1 none), 15 timed job length ms, 16 progress dialog coins, 17 idle dialog coins,
	 * 18 timed dialog row 3 value, 19 queue cycle ms, 20 queue amount per item, 21 message value,
	 * 22 score, 23 cost, 24 count, 25 limit, 26 required level, 27 bonus.
	 */
	int[] v = new int[28];
	int layer, spriteId = -1;
	boolean visible = true, active;
	private float x, y;
	private int time;
	private boolean wasDone;
	private Sprite sprite;
	private GameEntry[] parts = new GameEntry[8];

	public static Event create(byte type) {
		Event e = new Event();
		e.v[2] = type;
		return e;
	}

	/** Copies the catalogue entry template into target (the placement ghost). */
	public static void link(Event template, Event target) {
		System.arraycopy(template.v, 0, target.v, 0, template.v.length);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public int getWidth() {
		return v[5];
	}

	public int getHeight() {
		return v[6];
	}

	public int getCellX() {
		return (int) x / 12;
	}

	public int getCellY() {
		return (int) y / 12;
	}

	public int getType() {
		return v[2];
	}

	public int getKind() {
		return v[1];
	}

	public int getCode() {
		return v[8];
	}

	public boolean isActive() {
		return active;
	}

	public boolean isEnabled() {
		return v[7] != 0;
	}

	public boolean isLocked() {
		return v[7] == 0;
	}

	/** A production (111) or queue (108) cycle has run its full length and waits to be collected. */
	public boolean isDone() {
		GameEntry t = getComponent(v[2] == 1 ? 111 : 108);
		return t != null && (v[2] == 1 && t.value >= AudioManager.getDuration(this) || v[2] == 2 && t.value >= v[19]);
	}

	public int getState() {
		return isDone() ? 4 : v[7];
	}

	public GameEntry getComponent(int id) {
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null && parts[i].id == id)
				return parts[i];
		return null;
	}

	/** Replaces a component with the same id. */
	public GameEntry addComponent(GameEntry c) {
		removeComponent(c.id);
		for (int i = 0; i < parts.length; i++)
			if (parts[i] == null) {
				parts[i] = c;
				break;
			}
		return c;
	}

	/** Removes component id. */
	public void removeComponent(int id) {
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null && parts[i].id == id)
				parts[i] = null;
	}

	/** Number of objects whose parent is this one. */
	public int getLinkCount() {
		int n = 0;
		for (int i = 0; v[0] != 0 && i < ActionEvent.items.count; i++)
			if (ActionEvent.items.items[i].v[9] == v[0])
				n++;
		return n;
	}

	/** The goods in stock, or for a catalogue entry the number placed. */
	public int getCount() {
		return v[14] >= 0 ? v[14] : v[24];
	}

	public int getLimit() {
		return v[25];
	}

	/** Remaining ms of a timed job. */
	public int getProgress() {
		return v[7] == 3 ? Math.max(0, v[15] - time) : 0;
	}

	public int getTotal() {
		return v[15];
	}

	public int getTime() {
		return time;
	}

	/** A timed job runs from the start of the object's clock. */
	public int getStartTime() {
		return 0;
	}

	public int getTextId() {
		return v[10];
	}

	public int getSoundId() {
		return v[16];
	}

	public int getTimer() {
		return v[17];
	}

	public int getColumns() {
		return v[18];
	}

	public int getRows() {
		return v[12];
	}

	public int getSpeed() {
		return v[19];
	}

	public int getRate() {
		return v[20];
	}

	public int getDelay() {
		return v[21];
	}

	public int getValue() {
		return v[11];
	}

	public int getParentId() {
		return v[9];
	}

	public int getStock() {
		return v[14];
	}

	public void setStock(int stock) {
		v[14] = stock;
	}

	public int getPrice() {
		return v[13];
	}

	public int getScore() {
		return v[22];
	}

	public int getCost() {
		return v[23];
	}

	public String getName() {
		return TextStore.getText(v[10]);
	}

	public int getRequiredLevel() {
		return v[26];
	}

	public int getBonus() {
		return v[27];
	}

	public boolean blocks(int screenX) {
		return false;
	}

	public GameController getListener() {
		return ActionEvent.listener;
	}

	// Nothing to do: a tile keeps no owner, objects are drawn as they are each frame, there is one
	// world and one camera, and a ghost holds nothing to free.
	public void attach(Tower tower) {
	}

	public void start() {
	}

	public void setGame(ActionEvent game) {
	}

	public void setSelectable(boolean selectable) {
	}

	public void refresh() {
	}

	public void setSource(Viewport view) {
	}

	public void dismiss() {
	}

	/**
	 * Advances the object's clock, its timers and its timed job; a queue restarts its cycle. A job
	 * that ran out stays in state 3 for one update, so that its dialog sees it end.
	 */
	public void advance(int ms) {
		if (v[7] == 3 && getProgress() == 0)
			v[7] = 1;
		time += ms;
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null && (parts[i].id == 108 || parts[i].id == 111))
				parts[i].value += ms;
		if (v[2] == 2 && v[7] == 1 && getComponent(108) == null)
			addComponent(UnitRegistry.create(108));
		// Each completed cycle counts 100 toward the score goals.
		boolean done = isDone();
		if (done && !wasDone) {
			v[22] += 100;
			// a queue's cycle adds what its dialog announces: its rate for each producer linked to it
			if (v[2] == 2) {
				Grid.place(this, false);
				v[14] += getRate() * Grid.count(1, false);
			}
			getListener().onItemAction(14, this);
		}
		wasDone = done;
	}

	/** The placed object becomes part of the map. */
	public void settle() {
		active = true;
	}

	public Sprite getSprite() {
		if (sprite == null)
			sprite = ResourceHandles.acquire(spriteId != -1 ? spriteId : Constants.unitSpriteIds[v[1]], true);
		return sprite;
	}

	public void setLayer(int layer) {
		this.layer = layer;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/** Saves what changes while playing: id, kind, position, state, stock, score, clock, timers. */
	DataStream write(DataStream out) {
		int[] data = { v[0], v[1], (int) x, (int) y, v[7], v[14], v[22], time, timer(108), timer(111) };
		for (int i = 0; i < data.length; i++)
			out.writeInt(data[i]);
		return out;
	}

	/** Reads what write saved after id and kind. */
	void read(DataStream in) {
		setPosition(in.readInt(), in.readInt());
		v[7] = in.readInt();
		v[14] = in.readInt();
		v[22] = in.readInt();
		time = in.readInt();
		for (int id = 108; id <= 111; id += 3) {
			int t = in.readInt();
			removeComponent(id);
			if (t != -1)
				addComponent(UnitRegistry.create(id)).setValue(t);
		}
		wasDone = isDone();
	}

	private int timer(int id) {
		GameEntry t = getComponent(id);
		return t == null ? -1 : t.value;
	}
}
