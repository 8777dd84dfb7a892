/**
 * Flags of the map state machine.
 */
public final class Flags {
	/** A yes/no question is pending in map state 5 (Effects): soft keys yes (2) and no (7). */
	public static boolean active;
}
