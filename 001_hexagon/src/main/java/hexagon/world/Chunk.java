/*
 * Holds a 16 by 16 grid of block columns addressed by local x and z, filled by the generator run
 * in the constructor; the generator must fill every column before getBlock or onRemove is used.
 */
package hexagon.world;

import java.util.Arrays;
import java.util.function.Consumer;

public class Chunk {
	
	public static final int chunkSize = 16;
	public static final int ringSize = 16;
	public static final int totalSize = chunkSize * ringSize;
	
	protected World world;
	protected final BlockColumn[] blockCols = new BlockColumn[totalSize];
	public final int x;
	public final int z;

	// Constructor
	
	public Chunk(int x, int z, Consumer<Chunk> generator, World world) {
		this.x = x;
		this.z = z;
		this.world = world;
		generator.accept(this);
	}
	
	// Block Getter/Setter
	
	public Block getBlock(int x, int y, int z) {
		// Column index is x + z * chunkSize, so local x and z must lie in 0 to 15; for example (3,
		// y, 2) reads column 35.
		return this.blockCols[x + z * chunkSize].getBlock(y);
	}
	
	public void setBlock(int x, int y, int z, Block block) {
		this.blockCols[x + z * chunkSize].setBlock(block, y);
	}
	
	public void removeBlock(int x, int y, int z) {
		this.blockCols[x + z * chunkSize].removeBlock(y);
	}
	
	// Update
	
	public void updateBlock(int x, int y, int z) {
		// Recomputes the block's faces at once instead of queueing it.
		this.blockCols[x + z * chunkSize].getBlock(y).onUpdate(false);
	}
	
	public void onRemove() {
		for(BlockColumn c : this.blockCols) {
			c.onRemove();
		}
		Arrays.fill(this.blockCols, null);
	}
}
