/**
 * All objects of the map.
 */
public class ItemList {
	public int count;
	public Event[] items = new Event[16];

	/** Every object is drawn through the one map camera, so there is nothing to hand on. */
	public void setView(Viewport view) {
	}

	/** A new object (the tutorial's hint) drawn with the first of the sprite ids. */
	public Event createEvent(byte type, int[][] spriteIds, ActionEvent owner) {
		Event e = Event.create(type);
		e.spriteId = spriteIds[0][0];
		add(e);
		return e;
	}

	void add(Event e) {
		if (count == items.length) {
			Event[] grown = new Event[count * 2];
			System.arraycopy(items, 0, grown, 0, count);
			items = grown;
		}
		items[count++] = e;
	}
}
