/**
 * The level's opening; this build has none.
 */
public class Intro {
	public static void init(ActionEvent world) {
	}
}
