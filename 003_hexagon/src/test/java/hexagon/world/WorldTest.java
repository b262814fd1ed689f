package hexagon.world;

import static org.junit.Assert.*;

import hexagon.Camera;
import hexagon.Game;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorldTest {

	@Rule
	public TemporaryFolder appdata = new TemporaryFolder();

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

	@Test
	public void anUnloadedChunkQueuesNoNeighbours() throws Exception {
		World world = new World();
		world.getChunkForSure(0, -1, 0);
		world.getChunkForSure(1, -1, 0);
		world.tick(camera);
		// next to block (15, -3, 0) across the chunk border
		Block neighbour = world.getBlock(16, -3, 0);
		assertFalse(neighbour.willUpdate);
		// as updateLoadedChunks unloads it
		world.getChunk(0, -1, 0).onRemove(true);
		assertFalse(neighbour.willUpdate);
	}

	/** Each block of the chunk by its place in the chunk, with its position and tint. */
	private static Map<Short, String> blocks(Chunk chunk) {
		Map<Short, String> blocks = new HashMap<>();
		chunk.blocks.forEachEntry((key, b) -> {
			blocks.put(key, b.x() + " " + b.y() + " " + b.z() + " " + b.colorTintR + " " + b.colorTintG + " " + b.colorTintB);
			return true;
		});
		return blocks;
	}

	/** Places a block as a right click does: in its chunk, made if missing. */
	private static Chunk place(World world, int x, int y, int z) {
		Chunk chunk = world.getChunkForSure(x >> 4, y >> 4, z >> 4);
		chunk.setBlock(new Block(x, y, z, chunk));
		return chunk;
	}

	@Test
	public void unloadedChunkComesBackWithItsEdits() throws Exception {
		World world = Game.world();
		File before = world.saveFolder;
		// as Main.initGame does
		world.setSaveFolder(appdata.getRoot());
		try {
			world.removeBlock(1, -3, 2);
			// on the ground, in the chunk above it
			place(world, 1, 0, 2);
			Game.run(1);
			Map<Short, String> edited = blocks(world.getChunk(0, -1, 0));
			assertFalse(edited.containsKey(Chunk.encodeCoords(1, -3, 2)));
			Map<Short, String> built = blocks(world.getChunk(0, 0, 0));
			assertEquals(1, built.size());

			camera.setPosition(-300, 102.7f, 0);
			Game.run(300);
			assertNull(world.getChunk(0, -1, 0));
			assertNull(world.getChunk(0, 0, 0));
			camera.setPosition(0, 102.7f, 0);
			Game.run(300);
			assertEquals(edited, blocks(world.getChunk(0, -1, 0)));
			assertEquals(built, blocks(world.getChunk(0, 0, 0)));
		} finally {
			world.saveFolder = before;
		}
	}

	@Test
	public void aNewWorldLoadsWhatTheLastOneSaved() throws Exception {
		// Main's folder, whose parents do not exist yet
		File folder = new File(appdata.getRoot(), "Hexagon/saves/TempWorld/");
		World first = new World();
		first.setSaveFolder(folder);
		Chunk chunk = first.getChunkForSure(1, -1, 1);
		first.removeBlock(20, -3, 30);
		Map<Short, String> edited = blocks(chunk);
		assertFalse(edited.containsKey(Chunk.encodeCoords(20, -3, 30)));
		Map<Short, String> built = blocks(place(first, 20, 0, 30));
		first.saveWorld();

		World second = new World();
		second.setSaveFolder(folder);
		// streams in the ground around the camera, at chunk (0, -1, 0)
		camera.setPosition(0, 102.7f, 0);
		for (int i = 0; i < 100; i++)
			second.updateLoadedChunks(camera);
		assertEquals(edited, blocks(second.getChunk(1, -1, 1)));
		assertEquals(built, blocks(second.getChunk(1, 0, 1)));
		// A chunk never saved is generated, and none is made above it.
		assertTrue(blocks(second.getChunk(0, -1, 1)).size() >= 16 * 16 * 4);
		assertNull(second.getChunk(0, 0, 1));
	}

}
