/*
 * Holds the blocks of one 16×16×16 cell, keyed by 12-bit local positions, together with that
 * cell's save file. Construction first tries the file; if there is none and the cell is at layer
 * -1, it generates ground. Every added block goes through setBlock, which queues it for a face
 * update. Removal takes the block's entries out of the world's render lists before the block
 * queues its neighbours.
 */
package hexagon.world;

import gnu.trove.iterator.TShortObjectIterator;
import gnu.trove.map.hash.TShortObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class Chunk {
	public static final int chunkSize = 16, ringSize = 16 * 16, totalSize = 16 * 16 * 16;
	protected World world;
	protected final TShortObjectHashMap<Block> blocks = new TShortObjectHashMap<>();
	public final int x, y, z;

	public Chunk(int x, int y, int z, World world) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.world = world;

		// A file that exists counts as loaded even when empty, so ground is generated only for
		// cells never saved.
		if (!loadFromFile()) {
			if (y == -1) {
				// Layers 10 to 13 are solid, and layers 14 and 15 are filled with 90% and 80%
				// chance per column.
				for (int i = 0; i < chunkSize; i++) {
					for (int j = 0; j < chunkSize; j++) {
						for (int k = 10; k < 14; k++)
							setBlock(new Block(i, k, j, this));
						if (Math.random() < 0.9)
							setBlock(new Block(i, 14, j, this));
						if (Math.random() < 0.8)
							setBlock(new Block(i, 15, j, this));
					}
				}
			}
		}
	}

	public Block getBlock(short block) {
		return blocks.get(block);
	}

	public Block getBlock(int x, int y, int z) {
		return blocks.get(encodeCoords(x, y, z));
	}

	public Block setBlock(Block block) {
		// Blocks are only queued here: the updates run on a later tick, after the new chunk has
		// been put in the world map, so neighbour lookups can find it. The return value is the
		// block previously at that spot.
		long coords = World.encodeBlockCoords(block.x(), block.y(), block.z());
		world.addBlockToUpdateList(coords, block);
		return blocks.put((short) (coords & 0xFFFL), block);
	}

	public Block removeBlock(int x, int y, int z) {
		short coords = encodeCoords(x, y, z);
		long wCoords = World.encodeBlockCoords(this.x, this.y, this.z, coords);
		Block b = blocks.remove(coords);
		// Each set face bit means the block sits in that face's render list, so it must be taken
		// out before the block goes.
		if (b.sidesToRender != 0) {
			for (int i = 0; i < 8; i++) {
				if ((b.sidesToRender & (1 << i)) != 0) {
					world.removeFromRenderList(i, wCoords);
				}
			}
		}
		// This runs after the map removal, so neighbours see the gap when they update and expose
		// their faces.
		b.onRemove(false);
		return b;
	}

	public void onRemove(boolean noUpdate) {
		// Saving comes first because it needs world, which is cleared at the end.
		saveChunk();
		long thisChunk = World.encodeCoords(x, y, z);
		TShortObjectIterator<Block> it = blocks.iterator();
		while (it.hasNext()) {
			it.advance();
			Block b = it.value();
			if (b.sidesToRender != 0) {
				for (int i = 0; i < 8; i++) {
					if ((b.sidesToRender & (1 << i)) != 0) {
						world.removeFromRenderList(i, World.encodeBlockCoords(thisChunk, it.key()));
					}
				}
			}
			b.onRemove(noUpdate);
		}
		blocks.clear();
		world = null;
	}

	/**
	 * Packs the in-chunk coordinates into 4 bits each.
	 */
	public static short encodeCoords(int x, int y, int z) {
		// Only the low 4 bits of each axis are kept, so world coordinates can be passed directly:
		// (37, 3, -1) packs to 5<<8 | 3<<4 | 15.
		return (short) (((x & 0xF) << 8) | ((y & 0xF) << 4) |
			(z & 0xF));
	}

	// ---------------------------------------------
	/** The file this chunk is saved to and loaded from. */
	private File saveFile() {
		return new File(world.saveFolder, x + "_" + y + "_" + z + ".chunk");
	}

	protected void saveChunk() {
		if (world.saveFolder == null)
			return;
		try (FileChannel fc = FileChannel.open(saveFile().toPath(),
				StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
			// Records go through the world's shared buffer, and the final call writes whatever is
			// left in it.
			blocks.forEachValue(b -> {
				b.saveBlock(world.saveBuffer, fc);
				return true;
			});
			world.saveBufferFull.accept(fc);
		} catch (IOException | UncheckedIOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the blocks that saveChunk wrote, 24 bytes each, in the byte order of saveBuffer.
	 */
	private boolean loadFromFile() {
		if (world.saveFolder == null)
			return false;
		File file = saveFile();
		if (!file.exists())
			return false;
		try {
			ByteBuffer data = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(world.saveBuffer.order());
			// A trailing part shorter than 24 bytes is ignored; the coordinates read are world
			// ones, which the Block constructor cuts to local bits.
			while (data.remaining() >= 24)
				setBlock(new Block(data.getInt(), data.getInt(), data.getInt(), this, data.getFloat(), data.getFloat(), data.getFloat()));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	// ---------------------------------------------
}
