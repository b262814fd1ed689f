/*
 * Represents one hexagonal cell with integer coordinates, its world, a random tint and an 8-bit
 * mask of sides to draw, bit i matching entry i of neighbourOffsets. A set bit means no neighbour
 * lies in that direction; onUpdate rebuilds the mask from the world and queues neighbours that
 * need their own masks rebuilt. Removal inverts the mask first, so the neighbours that were
 * touching the block are the ones queued.
 */
package hexagon.world;

import hexagon.graphics.BlockRenderer;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.lwjgl.util.vector.Vector3f;

public class Block {
	
	/**
	 * Index i is bit i of the side mask: 0 is up, 1 is down, and 2 to 7 are the six horizontal
	 * neighbours of the hexagon.
	 */
	public static final byte[][] neighbourOffsets = { { 0, 1, 0 }, { 0, -1, 0 }, { 1, 0, 0 }, { 0, 0, 1 }, { -1, 0, 1 }, { -1, 0, 0 }, { 0, 0, -1 }, { 1, 0, -1 } };
	public final int x, y, z;
	protected World world;
	public Vector3f colorTint;
	private byte sidesToRender;
	protected boolean willUpdate = false;
	
	public Block(final int x, final int y, final int z, final World world) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.world = world;
		// Red and blue stay at 1 while green falls in (0.5, 1], since Math.random is in [0, 1).
		colorTint = new Vector3f(1, 1 - (float) Math.random() * 0.5F, 1);
		// All sides start visible, so the first onUpdate queues every neighbour that is present.
		sidesToRender = (byte) 0b11111111;
	}
	
	/**
	 * A block with no exposed side is not sent to the renderer at all.
	 */
	public void submit() {
		if (sidesToRender != 0)
			BlockRenderer.block.submit(this);
	}
	
	public boolean setRenderSide(byte side, boolean render) {
		int prev = sidesToRender;
		if (render)
			sidesToRender |= 1 << side;
		else
			sidesToRender &= ~(1 << side);
		if (sidesToRender != prev)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the XOR of the old and new masks, that is the bits that changed.
	 */
	public int setSidesToRender(byte sides) {
		byte diff = (byte) (sides ^ sidesToRender);
		sidesToRender = sides;
		return diff;
	}
	
	public byte sidesToRender() {
		return sidesToRender;
	}
	
	public void onRemove(boolean noUpdate) {
		// Example: a block covered only from above had bit 0 clear; after inversion bit 0 is set,
		// so onUpdate queues the upper neighbour to expose its lower side.
		sidesToRender ^= 0b11111111;
		colorTint = null;
		if (!noUpdate)
			onUpdate(false);
		world = null;
	}
	
	public void onUpdate(boolean silent) {
		byte sides = 0;
		for (byte i = 0; i < 8; i++) {
			Block b = world.getBlock(x + neighbourOffsets[i][0], y + neighbourOffsets[i][1], z + neighbourOffsets[i][2]);
			if (b == null)
				sides |= 1 << i;
			else {
				// The side was drawn, so at the last update no neighbour was there; the new
				// neighbour needs its mask recomputed too.
				if ((sidesToRender & 1 << i) != 0)
					world.addBlockToUpdateList(b);
			}
		}
		sidesToRender = sides;
	}
	
	protected void saveBlock(ByteBuffer to, FileChannel fc) {
		// Each record is 24 bytes, three int coordinates and three tint floats; the buffer is
		// flushed through the world first if fewer bytes remain.
		if (to.remaining() < 6 * 4)
			world.saveBufferFull.accept(fc);
		to.putInt(x);
		to.putInt(y);
		to.putInt(z);
		to.putFloat(colorTint.x);
		to.putFloat(colorTint.y);
		to.putFloat(colorTint.z);
	}
	
}
