/*
 * Stores one block of a hexagonal-grid world as its 4-bit-per-axis position inside its chunk plus
 * a colour tint, and rebuilds its world position from the chunk coordinates. An update recomputes
 * an 8-bit mask of exposed faces from the world's neighbour lookups and queues neighbours whose
 * facing side may now be hidden. Removal queues every neighbour instead, and saving writes a
 * 24-byte record into the world's shared buffer.
 */
package hexagon.world;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class Block {
	/**
	 * Neighbour steps (dx, dy, dz), indexed like the face bits: 0 is up, 1 is down, and 2 to 7 are
	 * the six sides in the x-z plane, where the side opposite index i is (i + 1) % 6 + 2, e.g. 2
	 * (+x) faces 5 (-x).
	 */
	public static final byte[][] neighbourOffsets = new byte[8][]; static {
		neighbourOffsets[0] = new byte[3];
		neighbourOffsets[0][1] = 1;
		neighbourOffsets[1] = new byte[3];
		neighbourOffsets[1][1] = -1;
		neighbourOffsets[2] = new byte[3];
		neighbourOffsets[2][0] = 1;
		neighbourOffsets[3] = new byte[3];
		neighbourOffsets[3][2] = 1;
		neighbourOffsets[4] = new byte[3];
		neighbourOffsets[4][0] = -1;
		neighbourOffsets[4][2] = 1;
		neighbourOffsets[5] = new byte[3];
		neighbourOffsets[5][0] = -1;
		neighbourOffsets[6] = new byte[3];
		neighbourOffsets[6][2] = -1;
		neighbourOffsets[7] = new byte[3];
		neighbourOffsets[7][0] = 1;
		neighbourOffsets[7][2] = -1;
	}

	private final short coords;
	protected Chunk chunk;
	public final float colorTintR, colorTintG, colorTintB;
	protected byte sidesToRender;
	protected boolean willUpdate = false;

	public Block(int x, int y, int z, Chunk chunk) {
		this(Chunk.encodeCoords(x, y, z), chunk);
	}

	public Block(short coordsInChunk, Chunk chunk) {
		coords = coordsInChunk;
		this.chunk = chunk;
		colorTintR = 1f;
		// The green tint lies in (0.5, 1], so each generated block gets a random shade.
		colorTintG = 1f - (float) Math.random() * 0.5f;
		colorTintB = 1f;
		sidesToRender = 0;
	}

	/**
	 * A block with a given tint, as loaded from a save file.
	 */
	public Block(int x, int y, int z, Chunk chunk, float colorTintR, float colorTintG, float colorTintB) {
		coords = Chunk.encodeCoords(x, y, z);
		this.chunk = chunk;
		this.colorTintR = colorTintR;
		this.colorTintG = colorTintG;
		this.colorTintB = colorTintB;
	}

	public int x() {
		// The chunk coordinate times 16 is OR'd with the local 4 bits, e.g. chunk 2 with local 5
		// gives 37, and chunk -1 with local 15 gives -1.
		return chunk.x << 4 | coords >> 8 & 0xF;
	}

	public int y() {
		return chunk.y << 4 | coords >> 4 & 0xF;
	}

	public int z() {
		return chunk.z << 4 | coords & 0xF;
	}

	public byte sidesToRender() {
		return sidesToRender;
	}

	public void onRemove(boolean noUpdate) {
		if (!noUpdate) {
			// Updates blocks next to this one - they could remove the face that is
			// covered
			for (int i = 0; i < 8; i++) {
				long coords = World.encodeBlockCoords(
					x() + neighbourOffsets[i][0],
					y() + neighbourOffsets[i][1],
					z() + neighbourOffsets[i][2]);
				Block b = chunk.world.getBlock(coords);
				if (b != null)
					chunk.world.addBlockToUpdateList(coords, b);
			}
		}
		// The position getters read chunk, so the neighbour lookups above must run before it is
		// cleared.
		chunk = null;
	}

	public void onUpdate() {
		byte sides = 0;
		for (int i = 0; i < 8; i++) {
			long coords = World.encodeBlockCoords(
				x() + neighbourOffsets[i][0],
				y() + neighbourOffsets[i][1],
				z() + neighbourOffsets[i][2]);
			Block b = chunk.world.getBlock(coords);
			// A missing neighbour exposes face i.
			if (b == null)
				sides |= 1 << i;
			else {
				// The neighbour is only queued if it still shows the face pointing back at this
				// block; for i = 0 that is its bit 1, and for i = 3 its bit 6.
				if ((b.sidesToRender & 1 << (i < 2 ? 1 - i : (i - 2 + 3) % 6 + 2)) != 0) {
					chunk.world.addBlockToUpdateList(coords, b);
				}
			}
		}
		sidesToRender = sides;
	}

	protected void saveBlock(ByteBuffer to, FileChannel fc) {
		// 24 bytes total
		if (to.remaining() < 24) {
			chunk.world.saveBufferFull.accept(fc);
		}
		to.putInt(x()).putInt(y()).putInt(z()); // 12 bytes
		to.putFloat(colorTintR);
		to.putFloat(colorTintG);
		to.putFloat(colorTintB); // 12 bytes
	}
}
