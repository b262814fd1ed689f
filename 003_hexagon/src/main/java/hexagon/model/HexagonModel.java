package hexagon.model;

/**
 * The hexagon that every block is built from, with a corner radius of 1.
 */
public class HexagonModel {
	
	//cos and sin of 60 degrees
	public static final float x60 = 0.5f, y60 = (float) Math.sqrt(3) / 2;
	
	public static HexagonModel theModel;
	
	private final int textureID;
	
	private HexagonModel(int textureID) {
		this.textureID = textureID;
	}
	
	public static void init() {
		theModel = new HexagonModel(Loader.theLoader.loadTexture("res/textures/hexagon.png"));
	}
	
	public int getTextureID() {
		return textureID;
	}
	
}
