/*
 * Keeps the loaded chunks in a map keyed by packed chunk coordinates and drives them each tick.
 * Queued blocks recompute their visible faces, and each face bit that changes adds or removes the
 * block in one of eight per-face render lists. Each list is a dense instance buffer with
 * key-to-slot tables that allow swap removal. The z axis wraps, so coordinates are folded with
 * superMod or fitChunkZ before lookups. Chunks are streamed in and out around the camera one at a
 * time, the mouse removes or places blocks, and chunks save to and load from per-chunk files
 * through one shared byte buffer.
 */
package hexagon.world;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.array.TLongArrayList;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import hexagon.Camera;
import hexagon.Main;
import hexagon.graphics.BlockRenderer;
import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.util.MathUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Vector3f;

public class World {

	public static float viewDistance = 5f, reachDistance = 8f;
	public static final double angleHalfHexagon = 0.0007669903939428206;
	public static final double radius = 100d, xMult = radius / (HexagonModel.y60 / angleHalfHexagon);
	public static final float blockToCoordRatio = HexagonModel.y60 * 2f;
	/**
	 * Keys come from encodeCoords; a block key adds 12 local bits below the chunk key, so block
	 * key >>> 12 is the chunk key.
	 */
	private TLongObjectHashMap<Chunk> chunks = new TLongObjectHashMap<>();
	/**
	 * The two queues are swapped each tick: blocksToUpdate collects new requests while
	 * blocksUpdating is being processed.
	 */
	private TLongArrayList blocksToUpdate = new TLongArrayList(), blocksUpdating = new TLongArrayList();
	private Block hoverBlock;
	/**
	 * The number of ticks left before the mouse may change another block.
	 */
	private int blockAlteringCountdown = 0;
	// Block render data:
	private int[] blockRenderStrides = new int[8];
	private ByteBuffer[] blockRenderBuffers = new ByteBuffer[8];
	/**
	 * Per face list, a block key maps to its slot and the slot maps back to the key; slot n's
	 * instance data sits at n × stride in the matching buffer, so on removal a hole can be filled
	 * from the last slot.
	 */
	private TLongIntHashMap[] blockToIndexMaps = new TLongIntHashMap[8];
	private long[][] indexToBlockLists = new long[8][10000]; // Contains position in world for blocks in each of the
																// rendered arrays

	// Implementation details
	protected File saveFolder;
	protected ByteBuffer saveBuffer = BufferUtils.createByteBuffer(1024);
	/**
	 * Running totals of the bytes written and the nanoseconds spent writing saves.
	 */
	protected long bytes = 0, time = 0;
	/**
	 * Writes out saveBuffer and clears it, adding the byte count to bytes and the elapsed
	 * nanoseconds to time. A failed write reaches the caller, and the buffer is cleared then too.
	 */
	protected Consumer<FileChannel> saveBufferFull = (fc) -> {
		try {
			bytes += saveBuffer.position();
			saveBuffer.flip();
			long start = System.nanoTime();
			fc.write(saveBuffer);
			time += System.nanoTime() - start;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} finally {
			saveBuffer.clear();
		}
	};

	public World() {
		for (int i = 0; i < 8; i++) {
			// Lists 0 and 1 (up and down faces) use the block renderer's instance size, and the
			// six side lists use the side renderer's.
			blockRenderStrides[i] = i < 2 ? BlockRenderer.block.instanceSize : BlockRenderer.side.instanceSize;
		}
		for (int i = 0; i < 8; i++) {
			blockRenderBuffers[i] = ByteBuffer.allocate(10000 * blockRenderStrides[i]).order(ByteOrder.nativeOrder());
		}
		for (int i = 0; i < 8; i++) {
			blockToIndexMaps[i] = new TLongIntHashMap();
		}
	}

	public void tick(Camera camera) {
		updateBlocks();
		updateHoverBlock();
	}

	private void updateBlocks() {
		// Swap the lists so blocks queued during this update wait for the next one
		TLongArrayList tempList = blocksUpdating;
		blocksUpdating = blocksToUpdate;
		blocksToUpdate = tempList;

		for (TLongIterator it = blocksUpdating.iterator(); it.hasNext();) {
			updateBlock(it.next());
		}
		// Flags are cleared only after the whole batch, so a block in the batch that is queued
		// again during the pass has that request dropped rather than running twice; blocks removed
		// in the meantime are skipped.
		for (TLongIterator it = blocksUpdating.iterator(); it.hasNext();) {
			Block block = getBlock(it.next());
			if (block != null) {
				block.willUpdate = false;
			}
		}
		blocksUpdating.clear();
	}

	public void updateLoadedChunks(Camera camera) {
		// Load new chunks
		// Unloads the farthest chunks
		long cRem = 0, cAdd = 0;
		float cRemDistSq = -1, cAddDistSq = -1;

		Vector3f cVec = new Vector3f();
		Vector3f rVec = new Vector3f();
		// The camera position is taken in chunk units, with z folded into one period of the
		// wrapped axis, y60 × 512.
		rVec.x = camera.position.x / Chunk.chunkSize;
		rVec.z = MathUtil.superMod(camera.position.z / Chunk.chunkSize, HexagonModel.y60 * 512f);
		float camX = rVec.x;
		float camZ = rVec.z;
		MathUtil.realCoordsToChunk(rVec, cVec);

		// If the chunk at layer -1 under the camera is missing, it is created and nothing else
		// happens in this call.
		if (getChunk((int) Math.floor(cVec.x), -1, (int) Math.floor(cVec.z)) == null) {
			setNewChunk((int) Math.floor(cVec.x), -1, (int) Math.floor(cVec.z));
		}
		else
			for (long c : chunks._set) {
				// _set is the map's raw key table, which also holds empty and removed slots, hence
				// the contains check.
				if (!chunks.contains(c))
					continue;
				// The 20-, 12- and 20-bit fields are unpacked with sign extension by shifting left
				// and then arithmetically right, e.g. a stored x of 0xFFFFF becomes -1.
				int cx = (int) (c >>> 32) << 12 >> 12;
				int cy = (int) (c >>> 20) << 20 >> 20;
				int cz = (int) (c) << 12 >> 12;
				cVec.x = cx + 0.5f;
				cVec.y = cy + 0.5f;
				cVec.z = cz + 0.5f;
				MathUtil.chunkCoordsToReal(cVec, rVec);

				float xx = rVec.x - camX;
				float zz = Math.abs(rVec.z - camZ);
				// The z gap is measured both ways around the wrap, and the shorter one is kept.
				zz = Math.min(zz, HexagonModel.y60 * 512f - zz);
				float distSq = xx * xx + zz * zz;
				distSq /= blockToCoordRatio * blockToCoordRatio;

				if (distSq > viewDistance * viewDistance) {
					// Tracks the single farthest chunk beyond the view distance as the one to
					// unload.
					if (cRemDistSq < 0 || distSq > cRemDistSq) {
						cRem = encodeCoords(cx, cy, cz);
						cRemDistSq = distSq;
					}
				}
				else
					for (int i = 0; i < 4; i++) {
						// For i = 0 to 3 the steps (dx, dz) are (0,-1), (-1,0), (1,0) and (0,1),
						// the four grid neighbours at layer -1.
						int ix = cx + (2 * i + 1) % 3 - 1;
						int iz = cz + (2 * i + 1) / 3 - 1;
						iz = MathUtil.fitChunkZ(iz);
						if (!chunks.containsKey(encodeCoords(ix, -1, iz))) {
							cVec.x = ix + 0.5f;
							cVec.z = iz + 0.5f;
							MathUtil.chunkCoordsToReal(cVec, rVec);
							xx = rVec.x - camX;
							zz = Math.abs(rVec.z - camZ);
							zz = Math.min(zz, HexagonModel.y60 * 512f - zz);
							distSq = xx * xx + zz * zz;
							distSq /= blockToCoordRatio * blockToCoordRatio;
							if (distSq <= viewDistance * viewDistance) {
								// Of the missing neighbours within view distance, the nearest one
								// is kept for loading.
								if (cAddDistSq < 0 || distSq < cAddDistSq) {
									cAdd = encodeCoords(ix, -1, iz);
									cAddDistSq = distSq;
								}
							}
						}
					}
			}
		// Unloading and loading happen after the loop, which keeps the key table unchanged while
		// it is walked; each happens at most once per call.
		if (cRemDistSq >= 0) {
			Chunk c = getChunk(cRem);
			if (c != null)
				c.onRemove(true);
			chunks.remove(cRem);
		}
		if (cAddDistSq >= 0) {
			setNewChunk((int) (cAdd >> 32) << 12 >> 12, (int) (cAdd >> 20) << 20 >> 20, (int) cAdd << 12 >> 12);
		}
	}

	private void updateHoverBlock() {
		Main.mousePicker.updateBlockPointedAt(this);
		hoverBlock = Main.mousePicker.getHoverBlock();
		if (hoverBlock != null && blockAlteringCountdown == 0) {
			if (Mouse.isButtonDown(0)) {
				removeBlock(hoverBlock.x(), hoverBlock.y(), hoverBlock.z());
				hoverBlock = null;
				// Twelve ticks must pass before the next removal or placement.
				blockAlteringCountdown = 12;
			} else if (Mouse.isButtonDown(1)) {
				int side = Main.mousePicker.getHoverSide();
				if (side != -1) {
					// The new block goes one step from the hovered block in the direction of the
					// face being pointed at.
					int xx = hoverBlock.x() + Block.neighbourOffsets[side][0];
					int yy = hoverBlock.y() + Block.neighbourOffsets[side][1];
					int zz = hoverBlock.z() + Block.neighbourOffsets[side][2];
					// z is wrapped into 0 to 4095, the same period that getBlock uses.
					zz = MathUtil.superMod(zz, Chunk.totalSize);
					Block block = getBlock(xx, yy, zz);
					if (block == null) {
						// The target chunk is created if needed, e.g. when building up into an
						// empty layer.
						Chunk ch = getChunkForSure(xx >> 4, yy >> 4, zz >> 4);
						block = new Block(xx, yy, zz, ch);
						ch.setBlock(block);
					}
				}
				blockAlteringCountdown = 12;
			}
		}
		if (blockAlteringCountdown > 0)
			blockAlteringCountdown--;
	}

	public void render(Camera camera) {
		Shader.block.enable();

		for (int i = 0; i < 8; i++) {
			// Main.sides is a bitmask that chooses which of the eight face lists are drawn.
			if ((Main.sides & (1 << i)) != 0) {
				BlockRenderer<Block> blockRenderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;
				blockRenderer.begin();
				blockRenderer.submitPerVertexData(i);
				blockRenderer.submit(blockRenderBuffers[i]);
			}
		}

		// Render highlighted block
		if (hoverBlock != null) {
			// The hovered block's visible faces are drawn again with the glow raised, and the glow
			// is then reset.
			Shader.block.setUniform1f("glow", 1.5f);
			for (int i = 0; i < 8; i++) {
				if ((Main.sides & (1 << i)) != 0 && (hoverBlock.sidesToRender & (1 << i)) != 0) {
					BlockRenderer<Block> blockRenderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;
					blockRenderer.begin();
					blockRenderer.submitPerVertexData(i);
					blockRenderer.submit(hoverBlock);
					blockRenderer.end();
					blockRenderer.render();
				}
			}
			Shader.block.setUniform1f("glow", 1f);
		}
	}

	public void submitBlock(Block b, ByteBuffer buffer) {
		if (b == null) {
			// A null block leaves its 24 bytes unchanged and only moves the position past them.
			buffer.position(buffer.position() + 24);
			return;
		}
		// Each instance is the block's position as floats followed by its RGB tint, 24 bytes in
		// all.
		buffer.putFloat(b.x()).putFloat(b.y()).putFloat(b.z()); // 12 bytes
		buffer.putFloat(b.colorTintR);
		buffer.putFloat(b.colorTintG);
		buffer.putFloat(b.colorTintB); // 12 bytes
	}

	protected void addToRenderList(int list, long block) {
		// 1. Add to end
		int N = blockToIndexMaps[list].size();
		blockToIndexMaps[list].put(block, N);

		// 2. Check if the array is capable
		if (N == indexToBlockLists[list].length) {
			// Create new array
			long[] newArr = new long[N * 3 / 2];
			System.arraycopy(indexToBlockLists[list], 0, newArr, 0, N);
			indexToBlockLists[list] = newArr;

			ByteBuffer newBuffer = ByteBuffer.allocate(indexToBlockLists[list].length * blockRenderStrides[list])
					.order(ByteOrder.nativeOrder());
			System.arraycopy(blockRenderBuffers[list].array(), 0, newBuffer.array(), 0, blockRenderBuffers[list].capacity());
			newBuffer.position(blockRenderBuffers[list].position());
			blockRenderBuffers[list] = newBuffer;
		}

		// 3. Add to array
		indexToBlockLists[list][N] = block;
		if (indexToBlockLists[list].length * blockRenderStrides[list] != blockRenderBuffers[list].capacity()) {
			System.out.println((indexToBlockLists[list].length * blockRenderStrides[list]) + "\t" + blockRenderBuffers[list].capacity() + "\t" + "A");
		}
		// The instance bytes are appended at the buffer's current position.
		submitBlock(getBlock(block), blockRenderBuffers[list]);
	}

	protected void removeFromRenderList(int list, long block) {
		// 1. Find location
		if (indexToBlockLists[list].length * blockRenderStrides[list] != blockRenderBuffers[list].capacity()) {
			System.out.println((indexToBlockLists[list].length * blockRenderStrides[list]) + "\t" + blockRenderBuffers[list].capacity() + "");
		}
		// The freed slot is refilled from the last entry to keep the slots dense: with 5 entries,
		// removing slot 1 moves the key and bytes of slot 4 into slot 1, and the buffer end drops
		// by one stride.
		int index = blockToIndexMaps[list].remove(block);
		// 2. Swap
		int Nm1 = blockToIndexMaps[list].size();
		long last = indexToBlockLists[list][Nm1];
		int stride = blockRenderStrides[list];
		if (index != Nm1)// If it's the same then it will remain but ignored
		{
			indexToBlockLists[list][index] = last;
			blockToIndexMaps[list].put(last, index);
			byte[] arr = blockRenderBuffers[list].array();
			try {
				System.arraycopy(arr, Nm1 * stride, arr, index * stride, stride);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// 3. Decrease size
		blockRenderBuffers[list].position(blockRenderBuffers[list].position() - stride);
	}

	public void updateBlock(int x, int y, int z)
	{
		// Chunk coordinates come from arithmetic shifts, so a negative coordinate lands in the
		// floor chunk, e.g. x = -1 is chunk -1 at local 15.
		updateBlock(World.encodeBlockCoords(x >> 4, y >> 4, z >> 4, Chunk.encodeCoords(x, y, z)));
	}

	public void updateBlock(long coords) {
		Block b = getBlock(coords);
		if (b == null)
			return;
		byte after, diff;
		// XOR of the old and new face masks marks the faces that changed: old 0b0001 and new
		// 0b0101 give 0b0100, and because bit 2 is set in the new mask the block joins list 2.
		diff = b.sidesToRender;
		b.onUpdate();
		diff ^= (after = b.sidesToRender);
		if (diff != 0) {
			for (int i = 0; i < 8; i++) {
				if ((diff & (1 << i)) != 0) {
					if ((after & (1 << i)) != 0) {
						addToRenderList(i, coords);
					} else {
						removeFromRenderList(i, coords);
					}
				}
			}
		}
	}

	public Block getBlock(long block) {
		// The upper bits form the chunk key, and the low 12 bits are the position inside the
		// chunk.
		Chunk c = getChunk(block >>> 12);
		return c == null ? null : c.getBlock((short) (block & 0xFFFL));
	}

	public Block getBlock(int x, int y, int z) {
		// z is folded into 0 to 4095 first; >> 4 then floors negative x and y to their chunk.
		z = MathUtil.superMod(z, Chunk.totalSize);
		Chunk chunk = getChunk(x >> 4, y >> 4, z >> 4);
		return chunk == null ? null : chunk.getBlock(x, y, z);
	}

	public void setBlock(Block block) {
		block.chunk.setBlock(block);
	}

	public void removeBlock(int x, int y, int z) {
		z = MathUtil.superMod(z, Chunk.totalSize);
		// floorDiv rounds negative x and y down, e.g. -1 to chunk -1; z is already non-negative
		// after folding, so plain division gives the same result.
		int cx = Math.floorDiv(x, Chunk.chunkSize), cy = Math.floorDiv(y, Chunk.chunkSize), cz = z / Chunk.chunkSize;
		Chunk chunk = getChunk(cx, cy, cz);
		if (chunk != null)
			chunk.removeBlock(x, y, z);
	}

	protected Chunk getChunk(long chunk) {
		return chunks.get(chunk);
	}

	protected Chunk getChunk(int x, int y, int z) {
		return chunks.get(encodeCoords(x, y, z));
	}

	public Chunk getChunkForSure(int x, int y, int z) {
		// z is folded before the lookup, so wrapped chunk rows share one key; an absent chunk is
		// built, which loads or generates its blocks, and is then registered.
		z = MathUtil.fitChunkZ(z);
		Chunk chunk = chunks.get(encodeCoords(x, y, z));
		if (chunk == null) {
			chunk = new Chunk(x, y, z, this);
			Chunk prev = chunks.put(encodeCoords(x, y, z), chunk);
			if (prev != null)
				prev.onRemove(false);
		}
		return chunk;
	}

	private Chunk setNewChunk(int x, int y, int z) {
		z = MathUtil.fitChunkZ(z);
		// A fresh chunk is always built here, and any chunk already at that key is replaced and
		// removed with neighbour updates.
		Chunk chunk = new Chunk(x, y, z, this);
		Chunk prev = chunks.put(encodeCoords(x, y, z), chunk);
		if (prev != null)
			prev.onRemove(false);
		// The saved chunks of the same column, above or below, come back with it.
		String column = x + "_(-?\\d+)_" + z + "\\.chunk";
		// The layer comes from the middle field of each matching name, e.g. 3_2_7.chunk brings
		// back layer 2 of column (3, 7) through getChunkForSure, which returns a chunk already in
		// the map instead of building another.
		if (saveFolder != null)
			for (String name : saveFolder.list((dir, n) -> n.matches(column)))
				getChunkForSure(x, Integer.parseInt(name.split("_")[1]), z);
		return chunk;
	}

	// 20 bits for x, 12 bits for y, 20 bits for z
	public static long encodeCoords(int x, int y, int z) {
		// Each field is cut to its width in two's complement, so (1, -1, 2) gives 1<<32 |
		// 0xFFF<<20 | 2; values needing more bits wrap.
		return ((x & 0xFFFFFL) << 32) |
				((y & 0xFFFL) << 20) |
				(z & 0xFFFFFL);
	}

	public static long encodeBlockCoords(int x, int y, int z, short blockCoords) {
		// The chunk key is shifted up 12 bits to make room for the local position.
		return (encodeCoords(x, y, z) << 12) | blockCoords;
	}

	public static long encodeBlockCoords(long chunk, short blockCoords) {
		return (chunk << 12) | blockCoords;
	}

	public static long encodeBlockCoords(int x, int y, int z)
	{
		// Converts world block coordinates: the chunk parts come from >> 4, with z folded into 0
		// to 4095 first, and the local parts from the low 4 bits.
		return encodeBlockCoords(x >> 4, y >> 4, MathUtil.superMod(z, Chunk.totalSize) >> 4, Chunk.encodeCoords(x, y, z));
	}

	public void addBlockToUpdateList(long coords, Block b) {
		// willUpdate keeps each block in the queue at most once until its batch has run.
		if (b.willUpdate)
			return;
		blocksToUpdate.add(coords);
		b.willUpdate = true;
	}

	// Implementation details:
	// ---------------------------------------------
	public void setSaveFolder(File folder) {
		// A missing folder is created, including its parents.
		if (!folder.exists())
			folder.mkdirs();
		saveFolder = folder;
	}

	public void saveWorld() {
		if (saveFolder != null)
			chunks.forEachValue(c -> {
				c.saveChunk();
				return true;
			});
	}

	public void unloadWorld() {
		// Pending updates run first; then each chunk saves itself and is dropped without queueing
		// neighbours, and the world cannot be used afterwards because its map and queue are set to
		// null.
		updateBlocks();
		chunks.forEachValue((c) -> {
			c.onRemove(true);
			return true;
		});
		blocksToUpdate.clear();
		blocksToUpdate = null;
		hoverBlock = null;
		chunks = null;
	}
	// ---------------------------------------------
}
