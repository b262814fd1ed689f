/*
 * Stores a 16 by 16 grid of block columns for one chunk, indexed x + z * 16 with local coordinates
 * 0 to 15, and forwards block reads, writes, removals and updates to the matching column. The
 * constructor hands itself to a filler that creates the columns; block access assumes every column
 * was created. Removal calls saveChunk, removes every column and detaches the chunk from its
 * world.
 */
package hexagon.world;

import java.util.Arrays;
import java.util.function.Consumer;

public class Chunk {

	public static final int chunkSize = 16;
	public static final int ringSize = 16;
	public static final int totalSize = ringSize * chunkSize;
	
	protected World world;
	protected final BlockColumn blockCols[] = new BlockColumn[totalSize];
	public final int x, z;
	
	public Chunk(final int x, final int z, final Consumer<Chunk> generator, World world) {
		this.x = x;
		this.z = z;
		this.world = world;
		if (!loadFromFile())
			System.out.println("It's a new chunk!");
		// The filler runs whether or not loadFromFile reports success.
		generator.accept(this);
	}
	
	public Block getBlock(int x, int y, int z) {
		if (blockCols[x + z * chunkSize] == null) {
			System.out.println("x: " + x + ", z: " + z);
		}
		return blockCols[x + z * chunkSize].getBlock(y);
	}
	
	public void setBlock(int x, int y, int z, Block block) {
		blockCols[x + z * chunkSize].setBlock(block, y);
	}
	
	public void removeBlock(int x, int y, int z) {
		blockCols[x + z * chunkSize].removeBlock(y);
	}
	
	public void updateBlock(int x, int y, int z) {
		blockCols[x + z * chunkSize].getBlock(y).onUpdate(false);
	}
	
	public void onRemove(boolean noUpdate) {
		saveChunk();
		// noUpdate is passed on so a whole-world unload can skip queuing neighbour updates.
		for (BlockColumn c : blockCols)
			c.onRemove(noUpdate);
		Arrays.fill(blockCols, null);
		world = null;
	}
	
	protected void saveChunk() {
	}
	
	private boolean loadFromFile() {
		if (world.saveFolder != null) {
			return true;
		}
		return false;
	}

}
