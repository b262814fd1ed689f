/*
 * Owns the loaded chunks, a flat map of all blocks, a queue of blocks awaiting face recalculation,
 * and eight packed render buffers, one per face direction. Each tick applies a mouse edit and then
 * drains the update queue. Each update compares a block's face mask before and after, and adds or
 * removes its entries in the matching buffers. updateLoadedChunks unloads chunks beyond view
 * distance and loads at most one new chunk per call, measuring z distance around a wrapping axis.
 */
package hexagon.world;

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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Vector2f;

public class World {

	public static final float viewDistance = 5f * (HexagonModel.y60 * 2f);
	public static final float reachDistance = 8f;

	public static final double angleHalfHexagon = (Math.PI / 4096);
	public static final double radius = 100;
	public static final double xMult = radius / (HexagonModel.y60 / angleHalfHexagon);

	private TreeMap<Long, Chunk> chunks = new TreeMap<>();
	/**
	 * Mirrors every chunk's blocks; Chunk.setBlock and Chunk.removeBlock keep the two maps in
	 * step.
	 */
	protected TreeMap<Long, Block> blocks = new TreeMap<>();
	private LinkedList<Block> blocksToUpdate = new LinkedList<>();
	/**
	 * Scratch copy used by updateBlocks, so that blocks queued during a pass wait for the next
	 * pass.
	 */
	private LinkedList<Block> blocksUpdating = new LinkedList<>();
	private Block hoverBlock;

	private int blockAlteringCountdown = 0;

	/**
	 * Four parallel per-face structures: bytes per instance, the packed instance data, block
	 * coords to slot index, and slot index to coords. In each list, the map size, the list size
	 * and the buffer position divided by the stride must agree.
	 */
	protected int[] blockRenderStrides = new int[8];
	protected ByteBuffer[] blockRenderBuffers = new ByteBuffer[8];
	protected ArrayList<TreeMap<Long, Integer>> blockToIndexMaps = new ArrayList<>(8);
	protected ArrayList<ArrayList<Long>> indexToBlockLists = new ArrayList<>(8);

	protected File saveFolder;
	protected ByteBuffer saveBuffer = BufferUtils.createByteBuffer(1024);
	protected long bytes = 0;
	protected long time = 0;

	/**
	 * Writes saveBuffer to the channel and adds to the bytes and time totals. The buffer is
	 * cleared even when the write fails, and an IOException is rethrown unchecked.
	 */
	protected Consumer<FileChannel> saveBufferFull = fc -> {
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
		for (int i = 0; i < 8; i++)
			blockRenderStrides[i] = i < 2 ? BlockRenderer.block.instanceSize : BlockRenderer.side.instanceSize;
		for (int i = 0; i < 8; i++)
			blockRenderBuffers[i] = ByteBuffer.allocate(10000 * blockRenderStrides[i]).order(ByteOrder.nativeOrder());
		for (int i = 0; i < 8; i++) blockToIndexMaps.add(new TreeMap<>());
		for (int i = 0; i < 8; i++) indexToBlockLists.add(new ArrayList<>());
	}

	public void tick(Camera camera) {
		// Hover editing runs first, so the blocks it queues are updated in the same tick.
		updateHoverBlock();
		updateBlocks();
	}

	/**
	 * Takes chunk coordinates and returns a generator that fills each 16x16 column. It places a
	 * block at y=0 with chance 0.8, at y=-1 with chance 0.9, and always at y=-2.
	 */
	private BiFunction<Integer, Integer, Consumer<Chunk>> tempBlockGenerator = (x, z) -> c -> {
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				if (Math.random() < 0.8) {
					c.setBlock(x * 16 + i, 0, z * 16 + j,
							new Block(x * 16 + i, 0, z * 16 + j, this));
				}
				if (Math.random() < 0.9) {
					c.setBlock(x * 16 + i, -1, z * 16 + j,
							new Block(x * 16 + i, -1, z * 16 + j, this));
				}
				c.setBlock(x * 16 + i, -2, z * 16 + j,
						new Block(x * 16 + i, -2, z * 16 + j, this));
				for (int k = 3; k < 3; k++) {
					c.setBlock(x * 16 + i, -k, z * 16 + j,
							new Block(x * 16 + i, -k, z * 16 + j, this));
				}
			}
		}
	};

	private void updateBlocks() {
		// Only the first numBlocks entries are processed. Blocks queued during the pass are
		// appended behind them and stay for the next tick.
		int numBlocks = blocksToUpdate.size();
		blocksUpdating.addAll(blocksToUpdate);
		Iterator<Block> it = blocksUpdating.iterator();
		while (it.hasNext()) {
			Block b = it.next();
			if (b.world != null) updateBlock(b.x, b.y, b.z);
		}
		for (int i = 0; i < numBlocks; i++) {
			Block b = blocksToUpdate.removeFirst();
			// willUpdate is cleared only after the pass, so a block already processed cannot be
			// queued again within the same pass.
			b.willUpdate = false;
		}
		blocksUpdating.clear();
	}

	public void updateLoadedChunks(Camera camera) {
		Vector2f cVec = new Vector2f();
		Vector2f rVec = new Vector2f();
		// camX and camZ keep the camera's chunk-scale position. rVec holds it too, but
		// chunkCoordsToReal overwrites rVec below.
		float camX = rVec.x = (float) (camera.camX / xMult / 16);
		float camZ = rVec.y = MathUtil.superMod(camera.position.z / 16f, 512 * HexagonModel.y60);
		if (!chunks.isEmpty()) {
			Iterator<Long> it = chunks.keySet().iterator();
			c:
			for (long c; it.hasNext(); ) {
				c = it.next();
				int cx = (int) (c >> 32);
				int cz = (int) c;
				cVec.x = cx + 0.5f;
				cVec.y = cz + 0.5f;
				MathUtil.chunkCoordsToReal(cVec, rVec);
				float xx = rVec.x - camX;
				float zz = Math.abs(rVec.y - camZ);
				// Z distance is taken the short way around the wrap; with a wrap length of 10, a
				// raw gap of 8 becomes 2.
				zz = Math.min(zz, 512 * HexagonModel.y60 - zz);
				float distSq = xx * xx + zz * zz;
				if (distSq > viewDistance * viewDistance) {
					Chunk chunk = getChunk(cx, cz);
					// Unloading with noUpdate queues no neighbours, and it.remove keeps the
					// iterator valid.
					chunk.onRemove(true);
					it.remove();
				} else for (int i = 0; i < 4; i++) {
					// For i = 0..3 the offsets (dx, dz) are (0,-1), (-1,0), (1,0) and (0,1), the
					// four chunks that share an edge.
					int ix = cx + (2 * i + 1) % 3 - 1;
					int iz = cz + (2 * i + 1) / 3 - 1;
					iz = MathUtil.fitChunkZ(iz);
					if (!chunks.containsKey(((long) ix << 32) | iz)) {
						cVec.x = ix + 0.5f;
						cVec.y = iz + 0.5f;
						MathUtil.chunkCoordsToReal(cVec, rVec);
						xx = rVec.x - camX;
						zz = Math.abs(rVec.y - camZ);
						zz = Math.min(zz, 512 * HexagonModel.y60 - zz);
						distSq = xx * xx + zz * zz;
						if (distSq <= viewDistance * viewDistance) {
							setNewChunk(ix, iz);
							// Breaking out right after chunks changes means the key iterator is
							// never advanced again.
							break c;
						}
					}
				}
			}
		} else {
			MathUtil.realCoordsToChunk(rVec, cVec);
			setNewChunk((int) cVec.x, (int) cVec.y);
		}
	}
	
	private void updateHoverBlock() {
		Main.mousePicker.updateBlockPointedAt(this);
		hoverBlock = Main.mousePicker.getHoverBlock();
		// An edit needs the countdown at zero. After an edit the countdown is set to 12 and drops
		// by one per call, so the next edit comes twelve ticks later.
		if (hoverBlock != null && blockAlteringCountdown == 0) {
			if (Mouse.isButtonDown(0)) {
				removeBlock(hoverBlock.x, hoverBlock.y, hoverBlock.z);
				hoverBlock = null;
				blockAlteringCountdown = 12;
			} else if (Mouse.isButtonDown(1)) {
				// The side indexes neighbourOffsets, so the new block goes in the cell touching
				// that face. A side of -1 places nothing, but the cooldown still starts.
				int side = Main.mousePicker.getHoverSide();
				if (side != -1) {
					int xx = hoverBlock.x + Block.neighbourOffsets[side][0];
					int yy = hoverBlock.y + Block.neighbourOffsets[side][1];
					int zz = hoverBlock.z + Block.neighbourOffsets[side][2];
					Block block = getBlock(xx, yy, zz);
					if (block == null) setBlock(xx, yy, zz, new Block(xx, yy, zz, this));
				}
				blockAlteringCountdown = 12;
			}
		}
		if (blockAlteringCountdown > 0) blockAlteringCountdown--;
	}
	
	public void render(Camera camera) {
		Shader.block.enable();
		for (int i = 0; i < 8; i++) {
			// Main.sides is a bit mask choosing which face directions are drawn. Lists 0 and 1 use
			// the block renderer, and the others use the side renderer.
			if ((Main.sides & (1 << i)) != 0) {
				BlockRenderer<Block> blockRenderer = i < 2 ? BlockRenderer.block : BlockRenderer.side;
				blockRenderer.begin();
				blockRenderer.submitPerVertexData(i);
				blockRenderer.submit(blockRenderBuffers[i]);
			}
		}
		
		if (hoverBlock != null) {
			// The hovered block's visible faces are drawn again with glow 1.5, then glow is
			// restored to 1.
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
		buffer.putFloat(b.x).putFloat(b.y).putFloat(b.z);
		buffer.putFloat(b.colorTint.x);
		buffer.putFloat(b.colorTint.y);
		buffer.putFloat(b.colorTint.z);
	}
	
	protected void addToRenderList(int list, long block) {
		// The new entry takes slot N, the current count, and its data is written at the buffer's
		// current position.
		int N = blockToIndexMaps.get(list).size();
		blockToIndexMaps.get(list).put(block, N);
		indexToBlockLists.get(list).add(block);
		// When less than one instance fits, capacity grows by half, for example from 10000
		// instances to 15000. The old bytes and position are carried over.
		if (blockRenderBuffers[list].remaining() < blockRenderStrides[list]) {
			ByteBuffer newBuffer = ByteBuffer.allocate(blockRenderBuffers[list].capacity() * 3 / 2).order(ByteOrder.nativeOrder());
			System.arraycopy(blockRenderBuffers[list].array(), 0, newBuffer.array(), 0, blockRenderBuffers[list].capacity());
			newBuffer.position(blockRenderBuffers[list].position());
			blockRenderBuffers[list] = newBuffer;
		}
		submitBlock(blocks.get(block), blockRenderBuffers[list]);
	}

	// swaps the last entry into the freed slot so the buffer stays packed
	protected void removeFromRenderList(int list, long block) {
		// Suppose A, B and C fill slots 0, 1 and 2. Removing A gives index 0 and Nm1 2, so C moves
		// to slot 0 in both indexes and its bytes overwrite A's. The position then drops by one
		// stride. Removing C needs no move.
		int index = blockToIndexMaps.get(list).remove(block);
		int Nm1 = blockToIndexMaps.get(list).size();
		long last = indexToBlockLists.get(list).remove(Nm1);
		int stride = blockRenderStrides[list];
		if (index != Nm1) {
			indexToBlockLists.get(list).set(index, last);
			blockToIndexMaps.get(list).put(last, index);
			byte[] arr = blockRenderBuffers[list].array();
			System.arraycopy(arr, Nm1 * stride, arr, index * stride, stride);
		}
		blockRenderBuffers[list].position(blockRenderBuffers[list].position() - stride);
	}
	
	public void updateBlock(int x, int y, int z) {
		Block b = blocks.get(MathUtil.encodeCoords(x, y, z));
		// XOR of the old and new masks marks the changed faces; old 0b01 and new 0b11 give diff
		// 0b10, so face 1 is added to its list.
		byte diff = b.sidesToRender;
		b.onUpdate();
		diff ^= b.sidesToRender;
		if (diff != 0) for (int i = 0; i < 8; i++) if ((diff & (1 << i)) != 0) {
			if ((b.sidesToRender & (1 << i)) != 0) addToRenderList(i, b.coords);
			else removeFromRenderList(i, b.coords);
		}
	}

	public Block getBlock(int x, int y, int z) {
		// z wraps around Chunk.totalSize cells. x uses floorDiv so that x=-1 falls in chunk -1,
		// while z is divided plainly once superMod has folded it.
		z = MathUtil.superMod(z, Chunk.totalSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize);
		int cz = z / Chunk.chunkSize;
		Chunk chunk = getChunk(cx, cz);
		return chunk == null ? null : chunk.getBlock(x, y, z);
	}

	public void setBlock(int x, int y, int z, Block block) {
		if (z != MathUtil.superMod(z, Chunk.totalSize)) System.out.println("Noo");
		z = MathUtil.superMod(z, Chunk.totalSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize);
		int cz = z / Chunk.chunkSize;
		Chunk chunk = getChunk(cx, cz);
		if (chunk == null) chunk = setNewChunk(cx, cz);
		chunk.setBlock(x, y, z, block);
	}

	public void removeBlock(int x, int y, int z) {
		z = MathUtil.superMod(z, Chunk.totalSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize);
		int cz = z / Chunk.chunkSize;
		
		Chunk chunk = getChunk(cx, cz);
		if (chunk != null) chunk.removeBlock(x, y, z);
	}

	protected Chunk getChunk(int x, int z) {
		return chunks.get(((long) x << 32) | MathUtil.fitChunkZ(z));
	}

	private Chunk setNewChunk(int x, int z) {
		z = MathUtil.fitChunkZ(z);
		// The generator runs inside the Chunk constructor, so its blocks enter blocks and the
		// update queue before the chunk is stored. A chunk already at that key is removed with
		// neighbour updates.
		Chunk chunk = new Chunk(x, z, tempBlockGenerator.apply(x, z), this);
		Chunk prev = chunks.put(((long) x << 32) | z, chunk);
		if (prev != null) prev.onRemove(false);
		return chunk;
	}
	
	public void addBlockToUpdateList(Block b) {
		if (b.willUpdate) return;
		blocksToUpdate.addLast(b);
		b.willUpdate = true;
	}
	
	public void setSaveFolder(File folder) {
		if (!folder.exists()) folder.mkdir();
		saveFolder = folder;
	}
	
	public void saveWorld() {
		if (saveFolder != null) {
			for (Chunk c : chunks.values())
				c.saveChunk();
		}
	}
	
	public void unloadWorld() {
		// Pending updates run first. The chunks are then removed with noUpdate so nothing new is
		// queued, and the fields are nulled.
		updateBlocks();
		Iterator<Chunk> it = chunks.values().iterator();
		while (it.hasNext()) {
			it.next().onRemove(true);
			it.remove();
		}
		blocksToUpdate.clear();
		blocksToUpdate = null;
		hoverBlock = null;
		chunks = null;
	}

}
