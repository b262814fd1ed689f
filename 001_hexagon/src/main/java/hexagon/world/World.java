/*
 * Keeps loaded chunks in a map keyed by packed chunk x and z; each tick it loads or drops chunks
 * around the camera, applies mouse edits to the hovered block and drains a queue of blocks whose
 * faces must be recomputed. Block z wraps around a ring of chunkSize * ringSize cells, so every
 * block access reduces z before splitting it into chunk and local parts. Rendering submits all
 * blocks, then draws the hovered one again in a glowing pass.
 */
package hexagon.world;

import hexagon.Camera;
import hexagon.Main;
import hexagon.graphics.BlockRenderer;
import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.util.MathUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.lwjgl.input.Mouse;
import org.lwjgl.util.vector.Vector2f;

public class World {
	
	public static final float viewDistance = 5 * (HexagonModel.y60 * 2f);
	public static final float reachDistance = 8f;
	
	public static final double angleHalfHexagon = 0.01227184630308513d;
	public static final double radius  = (HexagonModel.y60 / World.angleHalfHexagon);

	private HashMap<Long, Chunk> chunks = new HashMap<>();
	private LinkedList<Block> blocksToUpdate = new LinkedList<>();
	private Block hoverBlock;
	private int blockAlteringCountdown = 0;
	
	// Temporary Block Generator
	private BiFunction<Integer, Integer, Consumer<Chunk>> tempBlockGenerator = (x, z) -> {
		// Each column gets a block at y 0 with chance 0.8, at y 1 with chance 0.9 and always at y
		// 2, with world x and z of chunk * 16 + local; the column index matches the layout
		// Chunk.getBlock reads.
		return (c) -> {
			BlockColumn bc = null;
			for(int i = 0; i < Chunk.chunkSize; i++) {
				for(int j = 0; j < Chunk.chunkSize; j++) {
					c.blockCols[i + j * Chunk.chunkSize] = (bc = new BlockColumn(c));
					if(Math.random() < 0.8) {
						bc.setBlock(new Block(x * 16 + i, 0, z * 16 + j, this), 0);
					}
					if(Math.random() < 0.9) {
						bc.setBlock(new Block(x * 16 + i, 1, z * 16 + j, this), 1);
					}
					bc.setBlock(new Block(x * 16 + i, 2, z * 16 + j, this), 2);
				}
			}
		};
	};
	
	// Tick
	
	public void tick(Camera camera) {
		this.updateLoadedChunks(camera);
		this.updateHoverBlock();
		
		// The count is fixed before the loop, so blocks that these onUpdate calls queue wait for
		// the next tick rather than extending this pass.
		int numBlocks = this.blocksToUpdate.size();
		
		while(numBlocks > 0) {
			Block b = this.blocksToUpdate.removeFirst();
			b.onUpdate(false);
			b.needsUpdate = false;
			numBlocks--;
		}
		
	}
	
	private void updateLoadedChunks(Camera camera) {
		Vector2f cVec = new Vector2f();
		Vector2f rVec = new Vector2f();
		
		// Remove far away chunks or add following ones
		float camX = rVec.x = camera.camX / Chunk.chunkSize;
		// The angle rv / r times radius gives distance along the ring, which is then divided into
		// chunk units.
		float camZ = rVec.y = (float) ((camera.position.getCyl().rv / camera.position.getCyl().r) * radius / Chunk.chunkSize);
		if(!this.chunks.isEmpty()) {
			Iterator<Long> it = this.chunks.keySet().iterator();
			while(it.hasNext()) {
				long c = it.next().longValue();
				int cx = (int) (c >> 32);
				// Keys hold chunk x in the high 32 bits and chunk z in the low 32 bits.
				int cz = (int) (c & 0xFFFFFFFFL);
				cVec.x = cx + 0.5f;
				cVec.y = cz + 0.5f;
				MathUtil.chunkCoordsToReal(cVec, rVec);
				float xx = rVec.x - camX;
				float zz;
				zz = Math.abs(rVec.y - camZ);
				// Distance along z is taken the short way round, treating z as periodic with
				// period 32 * y60.
				zz = Math.min(zz, (32f * HexagonModel.y60) - zz);
				float distSq = xx*xx + zz*zz;
				if(distSq > World.viewDistance * World.viewDistance) {
					
					// Remove chunks that are too far away from camera
					Chunk chunk = this.getChunk(cx, cz);
					chunk.onRemove();
					// Removing through the iterator keeps the loop over the key set valid.
					it.remove();
					
				} else {
					for(int i = 0; i < 4; i++) {
						
						// Add new chunks around current chunk if inside viewDistance
						int ix = cx + (((2 * i) + 1) % 3) - 1;
						int iz = cz + (((2 * i) + 1) / 3) - 1;
						iz = MathUtil.fitChunkZ(iz);
						if(!this.chunks.containsKey(((long) ix << 32) | (iz))) {
							cVec.x = ix + 0.5f;
							cVec.y = iz + 0.5f;
							MathUtil.chunkCoordsToReal(cVec, rVec);
							xx = rVec.x - camX;
							zz = Math.abs(rVec.y - camZ);
							zz = Math.min(zz, (32f * HexagonModel.y60) - zz);
							distSq = xx*xx + zz*zz;
							if(distSq <= World.viewDistance * World.viewDistance) {
								this.setNewChunk(ix, iz);
								// Returning right after the map changes keeps the iterator from
								// being used again, and loads at most one chunk per tick.
								return;
							}
						}
						
					}
				}
			}
		} else {
			//Procedure adds the first chunk if there is none
			MathUtil.realCoordsToChunk(rVec, cVec);
			this.setNewChunk((int) cVec.x, (int) cVec.y);
			return;
		}
	}
	
	private void updateHoverBlock() {
		// Update Hover block
		Main.mousePicker.updateBlockPointedAt(this);
		this.hoverBlock = Main.mousePicker.getHoverBlock();
		// The countdown spaces edits 12 ticks apart while a button is held.
		if(this.hoverBlock != null && this.blockAlteringCountdown == 0) {
			if(Mouse.isButtonDown(0)) {
				// left mouse button -> remove block
				this.removeBlock(this.hoverBlock.x, this.hoverBlock.y, this.hoverBlock.z);
				this.hoverBlock = null;
				this.blockAlteringCountdown = 12;
			} else if(Mouse.isButtonDown(1)) {
				// right mouse button -> place block
				int side = Main.mousePicker.getHoverSide();
				// Side -1 means the camera is inside the hovered block, so there is no face to
				// place against.
				if(side != -1) {
					int xx = this.hoverBlock.x + Block.neighbourOffsets[side][0];
					int yy = this.hoverBlock.y + Block.neighbourOffsets[side][1];
					int zz = this.hoverBlock.z + Block.neighbourOffsets[side][2];
					Block block = this.getBlock(xx, yy, zz);
					if(block == null) {
						this.setBlock(xx, yy, zz, new Block(xx, yy, zz, this));
					}
				}
				// The delay is set even when no block was placed.
				this.blockAlteringCountdown = 12;
			}
		}
		
		// Because this runs in the same tick the delay was set, an edit leaves 11 ticks of
		// waiting.
		if(this.blockAlteringCountdown > 0) {
			this.blockAlteringCountdown--;
		}
	}
	
	// Render
	
	public void render(Camera camera) {
		Shader.block.enable();
		BlockRenderer.block.begin();
		for(Chunk c : this.chunks.values()) {
			for(BlockColumn col : c.blockCols) {
				for(Block b : col.blocks.values()) {
					// The hovered block is left out here and drawn in its own batch below.
					if(b != this.hoverBlock) {
						b.submit();
					}
				}
			}
		}
		BlockRenderer.block.end();
		BlockRenderer.block.render();
		
		// highlight hovered block
		if(this.hoverBlock != null) {
			// start highlighting hover block
			Shader.block.setUniform1f("glow", 1.5f);
			// The glow uniform is raised to 1.5 only for this batch and set back to 1.0 after, so
			// the next frame's main pass draws unlit.
			BlockRenderer.block.begin();
			this.hoverBlock.submit();
			BlockRenderer.block.end();
			BlockRenderer.block.render();
			// stop highlighting
			Shader.block.setUniform1f("glow", 1.0f);
		}
	}
	
	// Block Getter/Setter
	
	public Block getBlock(int x, int y, int z) {
		// After z is wrapped, for example z = 37 gives chunk z 2 and local z 5, and x = -1 gives
		// chunk x -1 through floorDiv.
		z = MathUtil.superMod(z, Chunk.chunkSize * Chunk.ringSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize), cz = z / Chunk.chunkSize;
		int mx = MathUtil.superMod(x, Chunk.chunkSize),
		mz = z % Chunk.chunkSize;
		if(mx < 0) {
			mx += Chunk.chunkSize;
		}
		Chunk chunk = this.getChunk(cx, cz);
		return chunk == null ? null : chunk.getBlock(mx, y, mz);
	}
	
	public void setBlock(int x, int y, int z, Block block) {
		z = MathUtil.superMod(z, Chunk.chunkSize * Chunk.ringSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize), cz = z / Chunk.chunkSize;
		int mx = MathUtil.superMod(x, Chunk.chunkSize),
		mz = z % Chunk.chunkSize;
		Chunk chunk = this.getChunk(cx, cz);
		// Writing into an unloaded chunk first generates it, and the write then replaces the
		// generated block at that cell.
		if(chunk == null) chunk = this.setNewChunk(cx, cz);
		chunk.setBlock(mx, y, mz, block);
	}
	
	public void removeBlock(int x, int y, int z) {
		z = MathUtil.superMod(z, Chunk.chunkSize * Chunk.ringSize);
		int cx = Math.floorDiv(x, Chunk.chunkSize), cz = z / Chunk.chunkSize;
		int mx = MathUtil.superMod(x, Chunk.chunkSize),
		mz = z % Chunk.chunkSize;
		Chunk chunk = this.getChunk(cx, cz);
		if(chunk != null) {
			chunk.getBlock(mx, y, mz);
		}
		chunk.removeBlock(mx, y, mz);
	}
	
	private Chunk getChunk(int x, int z) {
		// z is passed through fitChunkZ here so lookups match the keys that setNewChunk stores.
		return this.chunks.get(((long) x << 32) | MathUtil.fitChunkZ(z));
	}
	
	private Chunk setNewChunk(int x, int z) {
		z = MathUtil.fitChunkZ(z);
		Chunk chunk = new Chunk(x, z, this.tempBlockGenerator.apply(x, z), this);
		// A chunk already under this key is replaced and its blocks get onRemove.
		Chunk prev = this.chunks.put(((long) x << 32) | z, chunk);
		if(prev != null) {
			prev.onRemove();
		}
		
		// The generator always puts a block at y 2 in column 0, so lastEntry is that block and its
		// onUpdate queues its neighbours.
		chunk.blockCols[0].blocks.lastEntry().getValue().onUpdate(false);
		return chunk;
	}
	
	public void addBlockToUpdateList(Block b) {
		// The needsUpdate flag keeps a block in the queue at most once; tick clears it after the
		// block's onUpdate.
		if(b.needsUpdate) {
			return;
		}
		this.blocksToUpdate.addLast(b);
		b.needsUpdate = true;
	}
}
