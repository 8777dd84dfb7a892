/**
 * Device set-up; the MIDP host needs none.
 */
public class Platform {
	public static void init() {
	}
}
