/*
 * Stores the blocks of one x/z cell sparsely in a TreeMap keyed by y, and calls onRemove on any
 * block it drops so its neighbours get requeued.
 */
package hexagon.world;

import java.util.TreeMap;

public class BlockColumn {
	protected TreeMap<Integer, Block> blocks;
	protected Chunk chunk;
	
	// Constructor
	
	public BlockColumn(Chunk chunk) {
		this.chunk = chunk;
		this.blocks = new TreeMap<>();
	}
	
	// Getter/Setter
	
	public Block getBlock(int y) {
		return this.blocks.get(y);
	}
	
	public void setBlock(Block block, int y) {
		// The new block is queued so its face mask is computed on the next tick.
		Block prev = this.blocks.put(y, block);
		if(prev != null) {
			prev.onRemove();
		}
		this.chunk.world.addBlockToUpdateList(block);
	}
	
	public void removeBlock(int y) {
		Block prev = this.blocks.remove(y);
		prev.onRemove();
	}
	
	// Update
	
	public void onRemove() {
		for(Block b : this.blocks.values()) {
			b.onRemove();
		}
		this.blocks.clear();
	}
}
