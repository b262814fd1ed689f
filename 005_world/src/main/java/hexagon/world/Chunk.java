/*
 * Holds the blocks of one 16-by-16 area of x and z, keyed by encoded coordinates. Every insert and
 * removal is mirrored into the world-wide block map. Placing a block queues it for a face update.
 * Removing a block drops its entries from the world's face render lists before the block detaches.
 * The constructor fills the chunk through the supplied generator whenever loadFromFile reports
 * false, which the shown loadFromFile always does.
 */
package hexagon.world;

import hexagon.util.MathUtil;

import java.util.TreeMap;
import java.util.function.Consumer;

public class Chunk {

	public static final int chunkSize = 16;
	public static final int ringSize = chunkSize * chunkSize;
	/**
	 * 16*16*16 = 4096 is the length of the wrapped z axis, and World folds z coordinates into it.
	 */
	public static final int totalSize = ringSize * chunkSize;

	protected World world;
	protected final TreeMap<Long, Block> blocks = new TreeMap<>();

	public final int x, z;

	public Chunk(int x, int z, Consumer<Chunk> generator, World world) {
		this.x = x;
		this.z = z;
		this.world = world;
		if (!loadFromFile()) generator.accept(this);
	}

	private boolean loadFromFile() {
		return false;
	}

	public Block getBlock(int x, int y, int z) {
		return blocks.get(MathUtil.encodeCoords(x, y, z));
	}

	public Block setBlock(int x, int y, int z, Block block) {
		world.addBlockToUpdateList(block);
		world.blocks.put(MathUtil.encodeCoords(x, y, z), block);
		// Returns the block this chunk held before at the same coordinates, or null if there was
		// none.
		return blocks.put(MathUtil.encodeCoords(x, y, z), block);
	}

	public Block removeBlock(int x, int y, int z) {
		Block b = blocks.remove(Long.valueOf(MathUtil.encodeCoords(x, y, z)));
		world.blocks.remove(Long.valueOf(MathUtil.encodeCoords(x, y, z)));
		// Each set face bit owns one entry in that face's render list, so each entry is removed
		// before onRemove(false) queues the neighbours to reveal their faces.
		if (b.sidesToRender != 0) for (int i = 0; i < 8; i++)
			if ((b.sidesToRender & (1 << i)) != 0) world.removeFromRenderList(i, b.coords);
		b.onRemove(false);
		return b;
	}

	public void onRemove(boolean noUpdate) {
		saveChunk();
		// Neighbours get queued here only without noUpdate. Those in this chunk are skipped
		// later, because their own onRemove sets their world to null.
		for (Block b : blocks.values()) {
			world.blocks.remove(Long.valueOf(MathUtil.encodeCoords(b.x, b.y, b.z)));
			if (b.sidesToRender != 0) for (int i = 0; i < 8; i++)
				if ((b.sidesToRender & (1 << i)) != 0) world.removeFromRenderList(i, b.coords);
			b.onRemove(noUpdate);
		}
		blocks.clear();
		world = null;
	}

	protected void saveChunk() {
	}

}
