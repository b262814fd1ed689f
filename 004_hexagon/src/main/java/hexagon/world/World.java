/*
 * Keeps loaded chunks in a map keyed by packed chunk coordinates, loads and drops them around the
 * camera, applies mouse edits to the hovered block, and renders every block. x is unbounded while
 * z wraps around a ring of 256 cells, 16 chunks of 16, so every block lookup first wraps z and
 * then splits both axes into chunk and local offsets. Side-mask changes spread over ticks through
 * a queue of blocks, drained once per tick after chunk loading and hover handling.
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
import java.nio.channels.FileChannel;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Vector2f;

public class World {
	
	public static final float viewDistance = 5 * HexagonModel.y60 * 2;
	public static final float reachDistance = 8;
	public static final double angleHalfHexagon = 0.01227184630308513;
	public static final double radius = 100;
	public static final double xMult = radius / (HexagonModel.y60 / angleHalfHexagon);
	
	/**
	 * Key holds chunk x in the high 32 bits and the wrapped chunk z in the low 32 bits.
	 */
	private HashMap<Long, Chunk> chunks = new HashMap<>();
	private LinkedList<Block> blocksToUpdate = new LinkedList<>();
	private Block hoverBlock;
	/**
	 * Ticks left before the mouse may remove or place another block.
	 */
	private int blockAlteringCountdown = 0;
	
	protected File saveFolder;
	protected ByteBuffer saveBuffer = BufferUtils.createByteBuffer(1024);
	/**
	 * Running totals of bytes flushed and nanoseconds spent writing them.
	 */
	protected long bytes = 0, time = 0;
	/**
	 * Flushes the filled part of saveBuffer to the channel; the finally block clears the buffer so
	 * it is reusable even when the write fails.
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
	
	/**
	 * Given chunk coordinates, returns a filler that creates all 256 columns and puts a block at y
	 * 0 with chance 0.8, at y -1 with chance 0.9 and always at y -2, using world coordinates x *
	 * 16 + i and z * 16 + j.
	 */
	private BiFunction<Integer, Integer, Consumer<Chunk>> tempBlockGenerator = (x, z) -> c -> {
		BlockColumn bc = null;
		for (int i = 0; i < 16; i++) {
			for (int j = 0; j < 16; j++) {
				c.blockCols[i + j * 16] = bc = new BlockColumn(c);
				if (Math.random() < 0.8) {
					bc.setBlock(new Block(x * 16 + i, 0, z * 16 + j, this), 0);
				}
				if (Math.random() < 0.9)
					bc.setBlock(new Block(x * 16 + i, -1, z * 16 + j, this), -1);
				bc.setBlock(new Block(x * 16 + i, -2, z * 16 + j, this), -2);
			}
		}
	};
	
	public void tick(Camera camera) {
		updateLoadedChunks(camera);
		updateHoverBlock();
		updateBlocks();
	}
	
	/**
	 * Only the blocks queued when this call starts are handled; blocks queued by these updates
	 * wait for the next tick, so a cascade spreads over ticks instead of running in one.
	 */
	private void updateBlocks() {
		int numBlocks = blocksToUpdate.size();
		while (numBlocks > 0) {
			Block b = blocksToUpdate.removeFirst();
			// Removed blocks have a null world and are skipped, but their flag is still cleared.
			if (b.world != null)
				b.onUpdate(false);
			b.willUpdate = false;
			numBlocks--;
		}
	}
	
	private void updateLoadedChunks(Camera camera) {
		Vector2f cVec = new Vector2f(), rVec = new Vector2f();
		// Camera x comes from camX divided by xMult and by 16, and z from position.z divided by
		// 16, both in chunk units.
		float camX = rVec.x = (float) (camera.camX / xMult / 16), camZ = rVec.y = camera.position.z / 16;
		if (!chunks.isEmpty()) {
			Iterator<Long> it = chunks.keySet().iterator();
			while (it.hasNext()) {
				long c = it.next();
				int cx = (int) (c >> 32);
				// The int cast keeps the low 32 bits, recovering chunk z.
				int cz = (int) (c & ~0);
				cVec.x = cx + 0.5F;
				cVec.y = cz + 0.5F;
				MathUtil.chunkCoordsToReal(cVec, rVec);
				float xx = rVec.x - camX;
				float zz = Math.abs(rVec.y - camZ);
				// Distance along z is taken the shorter way round the ring, whose length here is
				// 32 * y60.
				zz = Math.min(zz, 32 * HexagonModel.y60 - zz);
				float distSq = xx * xx + zz * zz;
				// Chunks whose centre is beyond viewDistance are removed through the iterator so
				// the map can shrink while it is walked.
				if (distSq > viewDistance * viewDistance) {
					Chunk chunk = getChunk(cx, cz);
					chunk.onRemove(false);
					it.remove();
					continue;
				}
				// (2i+1) runs 1, 3, 5, 7, giving offsets (0,-1), (-1,0), (1,0), (0,1): the four
				// edge neighbours of each loaded chunk.
				for (int i = 0; i < 4; i++) {
					int ix = cx + ((2 * i + 1) % 3) - 1;
					int iz = cz + (2 * i + 1) / 3 - 1;
					iz = MathUtil.fitChunkZ(iz);
					if (!chunks.containsKey((long) ix << 32 | iz)) {
						cVec.x = ix + 0.5F;
						cVec.y = iz + 0.5F;
						MathUtil.chunkCoordsToReal(cVec, rVec);
						xx = rVec.x - camX;
						zz = Math.abs(rVec.y - camZ);
						zz = Math.min(zz, 32 * HexagonModel.y60 - zz);
						distSq = xx * xx + zz * zz;
						if (distSq <= viewDistance * viewDistance) {
							// at most one new chunk per tick; the key set may not change while iterating
							setNewChunk(ix, iz);
							return;
						}
					}
				}
			}
		}
		else {
			// With nothing loaded, the chunk under the camera is created so loading can spread
			// from it.
			MathUtil.realCoordsToChunk(rVec, cVec);
			setNewChunk((int) cVec.x, (int) cVec.y);
		}
	}
	
	private void updateHoverBlock() {
		Main.mousePicker.updateBlockPointedAt(this);
		hoverBlock = Main.mousePicker.getHoverBlock();
		// After an edit, further clicks are ignored for 12 ticks, a fifth of a second at 60 ticks
		// per second.
		if (hoverBlock != null && blockAlteringCountdown == 0) {
			if (Mouse.isButtonDown(0)) {
				removeBlock(hoverBlock.x, hoverBlock.y, hoverBlock.z);
				hoverBlock = null;
				blockAlteringCountdown = 12;
			}
			else if (Mouse.isButtonDown(1)) {
				int side = Main.mousePicker.getHoverSide();
				// A side of -1 means no face is pointed at, but the countdown is still set.
				if (side != -1) {
					int xx = hoverBlock.x + Block.neighbourOffsets[side][0];
					int yy = hoverBlock.y + Block.neighbourOffsets[side][1];
					int zz = hoverBlock.z + Block.neighbourOffsets[side][2];
					Block block = getBlock(xx, yy, zz);
					if (block == null)
						setBlock(xx, yy, zz, new Block(xx, yy, zz, this));
				}
				blockAlteringCountdown = 12;
			}
		}
		if (blockAlteringCountdown > 0)
			blockAlteringCountdown--;
	}
	
	/**
	 * All blocks but the hovered one go in one batch; the hovered block is then drawn alone with
	 * glow 1.5, and glow goes back to 1 so the next frame starts normal.
	 */
	public void render(Camera camera) {
		Shader.block.enable();
		
		BlockRenderer.block.begin();
		for (Chunk c : chunks.values())
			for (BlockColumn col : c.blockCols)
				for (Block b : col.blocks.values())
					if (b != hoverBlock)
						b.submit();
		BlockRenderer.block.end();
		BlockRenderer.block.render();
		if (hoverBlock != null) {
			Shader.block.setUniform1f("glow", 1.5F);
			BlockRenderer.block.begin();
			hoverBlock.submit();
			BlockRenderer.block.end();
			BlockRenderer.block.render();
			Shader.block.setUniform1f("glow", 1F);
		}
	}
	
	/**
	 * Example: x = -17, z = 300 wraps z to 44, giving chunk (-2, 2) with local z 12; floorDiv
	 * keeps negative x in the chunk below rather than rounding toward zero.
	 */
	public Block getBlock(int x, int y, int z) {
		z = MathUtil.superMod(z, 256);
		int cx = Math.floorDiv(x, 16);
		int cz = z / 16;
		int mx = MathUtil.superMod(x, 16);
		int mz = z % 16;
		if (mx < 0)
			mx += 16;
		Chunk chunk = getChunk(cx, cz);
		return chunk == null ? null : chunk.getBlock(mx, y, mz);
	}
	
	public void setBlock(int x, int y, int z, Block block) {
		z = MathUtil.superMod(z, 256);
		int cx = Math.floorDiv(x, 16);
		int cz = z / 16;
		int mx = MathUtil.superMod(x, 16);
		int mz = z % 16;
		Chunk chunk = getChunk(cx, cz);
		// Writing into an unloaded chunk creates and fills it first; removal instead ignores
		// unloaded chunks.
		if (chunk == null)
			chunk = setNewChunk(cx, cz);
		chunk.setBlock(mx, y, mz, block);
	}
	
	public void removeBlock(int x, int y, int z) {
		z = MathUtil.superMod(z, 256);
		int cx = Math.floorDiv(x, 16);
		int cz = z / 16;
		int mx = MathUtil.superMod(x, 16);
		int mz = z % 16;
		Chunk chunk = getChunk(cx, cz);
		if (chunk != null)
			chunk.removeBlock(mx, y, mz);
	}
	
	protected Chunk getChunk(int x, int z) {
		return chunks.get((long) x << 32 | MathUtil.fitChunkZ(z));
	}
	
	/**
	 * An existing chunk at the same key is replaced and removed with updates. Column 0's last
	 * block, which the filler always creates at y -2 or above, is updated so the new chunk starts
	 * queuing side-mask work.
	 */
	private Chunk setNewChunk(int x, int z) {
		z = MathUtil.fitChunkZ(z);
		Chunk chunk = new Chunk(x, z, tempBlockGenerator.apply(x, z), this);
		Chunk prev = chunks.put((long) x << 32 | z, chunk);
		if (prev != null)
			prev.onRemove(false);
		chunk.blockCols[0].blocks.lastEntry().getValue().onUpdate(false);
		return chunk;
	}
	
	public void addBlockToUpdateList(Block b) {
		// willUpdate keeps a block from being queued twice before it is processed.
		if (b.willUpdate)
			return;
		blocksToUpdate.addLast(b);
		b.willUpdate = true;
	}
	
	public void setSaveFolder(File folder) {
		if (!folder.exists())
			folder.mkdir();
		this.saveFolder = folder;
	}
	
	public void saveWorld() {
		if (saveFolder != null) {
			for (Chunk c : chunks.values())
				c.saveChunk();
		}
	}
	
	public void unloadWorld() {
		// Pending updates are drained first, then chunks are removed with noUpdate so nothing new
		// is queued. Afterwards the fields are null and this world cannot be used again.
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
