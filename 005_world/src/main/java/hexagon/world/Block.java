/*
 * Models one world cell and tracks which of its eight faces are exposed. onUpdate rebuilds the
 * face mask by looking up each neighbour in World, and queues any neighbour whose facing side is
 * still drawn. onRemove queues the neighbours so they can reveal faces, then detaches the cell
 * from the world. saveBlock writes a fixed 24-byte record.
 */
package hexagon.world;

import hexagon.util.MathUtil;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.lwjgl.util.vector.Vector3f;

public class Block {

	/**
	 * Entries 0 and 1 are the cells above and below. Entries 2 to 7 are the six horizontal
	 * neighbours, and entries i and i+3 (wrapping within 2..7) are opposite: 2 is {1,0,0} and 5 is
	 * {-1,0,0}.
	 */
	public static final byte[][] neighbourOffsets = {
			{0, 1, 0}, {0, -1, 0},
			{1, 0, 0}, {0, 0, 1}, {-1, 0, 1}, {-1, 0, 0}, {0, 0, -1}, {1, 0, -1}
	};

	public final long coords;
	public final int x, y, z;
	protected World world;
	
	public Vector3f colorTint;
	
	/**
	 * Bit i is set when neighbour i is absent, which means face i is drawn.
	 */
	protected byte sidesToRender;
	protected boolean willUpdate = false;

	public Block(int x, int y, int z, World world) {
		this.x = x;
		this.y = y;
		this.z = z;
		coords = MathUtil.encodeCoords(x, y, z);
		this.world = world;
		// Red and blue are 1, and green is random in (0.5, 1].
		colorTint = new Vector3f(1, 1.0f - (float) Math.random()*.5f, 1);
		sidesToRender = 0;
	}

	public byte sidesToRender() {
		return sidesToRender;
	}

	public void onRemove(boolean noUpdate) {
		colorTint = null;
		if (!noUpdate) for (int i = 0; i < 8; i++) {
			Block b = world.getBlock(x + neighbourOffsets[i][0], y + neighbourOffsets[i][1], z + neighbourOffsets[i][2]);
			if (b != null) world.addBlockToUpdateList(b);
		}
		// A null world marks the block as removed, and updateBlocks skips it for that reason.
		world = null;
	}

	public void onUpdate() {
		byte sides = 0;
		for (int i = 0; i < 8; i++) {
			Block b = world.getBlock(x + neighbourOffsets[i][0], y + neighbourOffsets[i][1], z + neighbourOffsets[i][2]);
			// The else branch tests the neighbour's opposite face; for example, i=3 maps to
			// ((3-2+3)%6)+2 = 6. If that face is still drawn, the neighbour is queued so it can
			// hide it.
			if (b == null) sides |= (1 << i);
			else if ((b.sidesToRender & (1 << (i < 2 ? 1 - i : ((i - 2 + 3) % 6) + 2))) != 0) world.addBlockToUpdateList(b);
		}
		sidesToRender = sides;
	}
	
	protected void saveBlock(ByteBuffer to, FileChannel fc) {
		// one record: three ints and three floats
		if (to.remaining() < 24) world.saveBufferFull.accept(fc);
		to.putInt(x);
		to.putInt(y);
		to.putInt(z);
		to.putFloat(colorTint.x);
		to.putFloat(colorTint.y);
		to.putFloat(colorTint.z);
	}

}
