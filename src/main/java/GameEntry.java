/**
 * A component attached to an Event (see UnitRegistry.create): 108 and 111 are timers whose value
 * is the elapsed ms, 125 is a pulse that GameInput fades by its base, the others are markers.
 */
public class GameEntry {
	int id, value, base;

	GameEntry(int id, int value, int base) {
		this.id = id;
		this.value = value;
		this.base = base;
	}

	public int getValue() {
		return value;
	}

	public int getBase() {
		return base;
	}

	public void setValue(int value) {
		this.value = value;
	}

	/** Components stay until they are removed, so -1 (keep for ever) needs nothing. */
	public void setRepeat(int repeat) {
	}
}
