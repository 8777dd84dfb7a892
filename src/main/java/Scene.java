/**
 * What the map screen shares: the background sprite and its slice slot, the world and the
 * default number renderer.
 */
public class Scene {
	public static Sprite background;
	public static int slices;
	public static ActionEvent world;
	public static TextRenderer clip;
}
