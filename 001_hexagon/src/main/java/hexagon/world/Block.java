/*
 * Keeps one cell's eight-bit mask of exposed faces, bit i set when the neighbour at
 * neighbourOffsets[i] is empty; onUpdate rebuilds the mask from the world and queues affected
 * neighbours, and submit draws the block only while any face shows.
 */
package hexagon.world;

import hexagon.graphics.BlockRenderer;

import org.lwjgl.util.vector.Vector3f;

public class Block {
	/**
	 * Row i is the (x, y, z) step to neighbour i: rows 0 and 1 step down and up in y, rows 2 to 7
	 * are the six neighbours in the x/z plane.
	 */
	public static final byte[][] neighbourOffsets = new byte[][] {
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3],
		new byte[3]
	};
	static {
		neighbourOffsets[0][1] = -1;
		neighbourOffsets[1][1] = 1;
		neighbourOffsets[2][0] = 1;
		neighbourOffsets[3][2] = 1;
		neighbourOffsets[4][0] = -1;
		neighbourOffsets[4][2] = 1;
		neighbourOffsets[5][0] = -1;
		neighbourOffsets[6][2] = -1;
		neighbourOffsets[7][0] = 1;
		neighbourOffsets[7][2] = -1;
	}
	
	public final int x;
	public final int y;
	public final int z;
	
	protected World world;
	public Vector3f colorTint;
	private byte sidesToRender = 0b00000000;// layout: [bottom, top, 6 * sides]
	protected boolean needsUpdate = false;
	
	// Constructor
	
	public Block(int x, int y, int z, World world) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.world = world;
		this.colorTint = new Vector3f(1, 1 - ((float) Math.random() * 0.5f), 1);
		// Casting 0xFFFFFFFF to byte sets all eight bits, so every face shows until the first
		// onUpdate.
		this.sidesToRender = (byte) 0xFFFFFFFF;
	}
	
	// Render
	
	public void submit() {
		if(this.sidesToRender != 0) {
			BlockRenderer.block.submit(this);
		}
	}
	
	public boolean setRenderSide(byte side, boolean render) {
		int prev = this.sidesToRender;
		if(render) {
			this.sidesToRender |= 0b1 << side;
		} else {
			this.sidesToRender &= ~(0b1 << side);
		}
		return this.sidesToRender != prev;
	}
	
	// returns bits of the sides that were changed
	public int setSidesToRender(byte sides) {
		int diff = sides ^ this.sidesToRender;
		this.sidesToRender = sides;
		return diff;
	}
	
	public byte sidesToRender() {
		return this.sidesToRender;
	}
	
	// Update
	
	public void onRemove() {
		// After inversion a bit is set only where a neighbour was present, so onUpdate queues
		// those neighbours to expose the face they shared with this block.
		this.sidesToRender ^= 0xFFFFFFFF;
		this.onUpdate(false);
	}
	
	public void onUpdate(boolean silent) {
		byte sides = 0b0;
		for(int i = 0; i < 8; i++) {
			Block b = this.world.getBlock(this.x + neighbourOffsets[i][0], this.y + neighbourOffsets[i][1], this.z + neighbourOffsets[i][2]);
			if(b != null) {
				if((this.sidesToRender & (0b1 << i)) != 0) {
					this.world.addBlockToUpdateList(b);
				}
			} else {			
				sides |= 0b1 << i;
			}
		}
		this.sidesToRender = sides;
	}
}
