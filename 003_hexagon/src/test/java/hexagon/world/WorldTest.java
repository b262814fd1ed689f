package hexagon.world;

import static org.junit.Assert.*;

import hexagon.Camera;
import hexagon.Game;

import org.junit.Before;
import org.junit.Test;

public class WorldTest {

	private Camera camera;

	@Before
	public void start() throws Exception {
		camera = Game.start().camera;
	}

	@Test
	public void chunksLoadAroundTheCameraAndWrapAroundTheRing() throws Exception {
		World world = Game.world();
		Game.run(300);
		assertNotNull(world.getChunk(0, -1, 0));
		// Chunk z 255 and block z -1 lie next to 0 across the ring.
		assertNotNull(world.getChunk(0, -1, 255));
		assertSame(world.getBlock(0, -3, 4095), world.getBlock(0, -3, -1));
		assertNotNull(world.getBlock(0, -3, -1));

		camera.setPosition(-300, 102.7f, 0);
		Game.run(300);
		assertNull(world.getChunk(0, -1, 0));
		assertNotNull(world.getBlock((int) camera.blockCoords.x, -3, (int) camera.blockCoords.z));
	}

}
