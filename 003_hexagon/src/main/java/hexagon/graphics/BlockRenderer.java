/*
 * Streams instanced geometry to OpenGL. One shared mesh (a hexagonal cap or a single side quad)
 * sits at the start of a byte buffer, followed by per-instance records, and the whole buffer is
 * uploaded and drawn with one instanced triangle-strip call. Callers go begin,
 * submitPerVertexData, any number of submit calls, then end and render, or flush. The mesh bytes
 * survive begin because clear only resets position and limit, so one mesh write is reused across
 * flushes. The constructor issues GL calls, so a current OpenGL context must exist, including when
 * the two static renderers are initialised.
 */
package hexagon.graphics;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL20.*;
import static org.lwjgl.opengl.GL30.*;
import static org.lwjgl.opengl.GL31.*;

import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.world.Block;

import java.nio.ByteBuffer;
import java.util.function.BiConsumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;

public class BlockRenderer<T> {
	
	/**
	 * Writes one 24-byte instance record of three position floats and three tint floats, matching
	 * attributes 2 and 3 and the instanceSize of 24 used by both static renderers.
	 */
	private static final BiConsumer<Block, BlockRenderer<Block>> submitBlockFunc =
			(b,renderer) -> {
		renderer.buffer.putFloat(b.x()).putFloat(b.y()).putFloat(b.z());
		renderer.buffer.putFloat(b.colorTintR);
		renderer.buffer.putFloat(b.colorTintG);
		renderer.buffer.putFloat(b.colorTintB);
	};
	
	/**
	 * Hexagonal cap of 6 vertices of 20 bytes each (position plus texture coordinate). sideIndex 0
	 * gives the top at y=1 and 1 the bottom at y=0, with the order reversed so the strip's winding
	 * flips. The faces table puts the six corner angles (multiples of 60 degrees) into strip
	 * order, and the texture coordinates map the unit circle into [0,1].
	 */
	public static final BlockRenderer<Block> block = new BlockRenderer<>(20,6,24,10_000,submitBlockFunc,
			(sideIndex, renderer) -> {
				int[] faces = new int[]{1,2,0,3,5,4};
				for(int i=0;i<6;i++) {
					float x,y,z;
					double v=faces[sideIndex==0?i:5-i]*Math.PI/3;
					x = (float)Math.cos(v);
					y = 1-sideIndex;
					z = (float)Math.sin(v);
					renderer.buffer.putFloat(x).putFloat(y).putFloat(z);
					renderer.buffer.putFloat(x/2+0.5f).putFloat(z/2+0.5f);
				}
			});
	/**
	 * One lateral quad spanning angles (sideIndex-1) and (sideIndex-2) times 60 degrees, top edge
	 * for i 0 and 1 and bottom for 2 and 3; for example, sideIndex 2 spans 60 and 0 degrees.
	 */
	public static final BlockRenderer<Block> side = new BlockRenderer<>(20,4,24,10_000,submitBlockFunc,
			(sideIndex, renderer) -> {
				for(int i=0;i<4;i++) {
					float x,y,z;
					double v=(sideIndex-1-(i%2))%6*Math.PI/3;
					x = (float)Math.cos(v);
					y = 1-i/2;
					z = (float)Math.sin(v);
					renderer.buffer.putFloat(x).putFloat(y).putFloat(z);
					renderer.buffer.putFloat(1-(i%2)).putFloat(i/2);
				}
			});
	
	private final int vertexSizeInBytes, objectSizeInBytes, verticesPerObject;
	private final int numberOfInstances;
	public final int instanceSize;
	private final int bufferSize;
	private final int vaoID, vboID;
	
	public final BiConsumer<T,BlockRenderer<T>> submitFunc;
	private final BiConsumer<Integer, BlockRenderer<T>> submitPerVertexFunc;
	
	private ByteBuffer buffer;
	
	private int instancesToDraw = 0;
	
	public BlockRenderer(int vertexSizeInBytes, int verticesPerObject, int instanceSize, int numberOfInstances,
			BiConsumer<T,BlockRenderer<T>> submitFunc, BiConsumer<Integer,BlockRenderer<T>> submitPerVertexFunc) {
		this.vertexSizeInBytes = vertexSizeInBytes;
		this.verticesPerObject = verticesPerObject;
		objectSizeInBytes = verticesPerObject*vertexSizeInBytes;
		this.numberOfInstances = numberOfInstances;
		this.instanceSize = instanceSize;
		// Mesh area first, then room for every instance; for block that is 6*20 + 10000*24 =
		// 240120 bytes.
		bufferSize = objectSizeInBytes + this.numberOfInstances*this.instanceSize;
		this.submitFunc = submitFunc;
		this.submitPerVertexFunc = submitPerVertexFunc;
		vaoID = glGenVertexArrays();
		vboID = glGenBuffers();
		Loader.theLoader.vaos.add(vaoID);
		Loader.theLoader.vbos.add(vboID);
		glBindVertexArray(vaoID);
		buffer = BufferUtils.createByteBuffer(bufferSize);
		glBindBuffer(GL_ARRAY_BUFFER,vboID);
		glBufferData(GL_ARRAY_BUFFER,bufferSize,GL_STREAM_DRAW);
		glEnableVertexAttribArray(0);
		glEnableVertexAttribArray(1);
		glEnableVertexAttribArray(2);
		glEnableVertexAttribArray(3);
		// Attributes 0 and 1 read the mesh with the vertex stride; 2 and 3 start past the mesh
		// with the instance stride and divisor 1, so they advance once per instance.
		attribPointerFloat(0,3,vertexSizeInBytes,0);
		attribPointerFloat(1,2,vertexSizeInBytes,12);
		
		attribPointerFloat(2,3,instanceSize,objectSizeInBytes);
		GL33.glVertexAttribDivisor(2,1);
		attribPointerFloat(3,3,instanceSize,objectSizeInBytes+12);
		GL33.glVertexAttribDivisor(3,1);
	}
	
	private void attribPointerInt(int index, int dims, int stride, int offset) {
		GL30.glVertexAttribIPointer(index, dims, GL_INT, stride, offset);
	}
	private void attribPointerFloat(int index, int dims, int stride, int offset) {
		glVertexAttribPointer(index,dims,GL_FLOAT,false,stride,offset);
	}
	
	public void submit(T t) {
		// Flushing before the write keeps a record from being split across two draws.
		if(buffer.remaining()<instanceSize)
			flush();
		submitFunc.accept(t, this);
	}
	/**
	 * Copies bytes 0 up to data's position (not its limit) into the instance area in chunks no
	 * larger than the space left, drawing after each chunk; array() requires data to have an
	 * accessible backing array.
	 */
	public void submit(ByteBuffer data) {
		int limit = data.position();
		int length;
		for(int pos=0; pos<limit; pos+=length) {
			length = Math.min(limit-pos, buffer.remaining());
			buffer.put(data.array(), pos, length);
			flush();
		}
	}
	
	public void submitPerVertexData(int side) {
		// Rewinds to overwrite the mesh and then skips past it, which also drops any instance
		// records written since the last begin.
		buffer.position(0);
		submitPerVertexFunc.accept(side, this);
		buffer.position(objectSizeInBytes);
	}
	
	public void flush() {
		end();
		render();
		begin();
	}
	
	public void begin() {
		buffer.clear();
		buffer.position(objectSizeInBytes);
	}
	public void end() {
		// Counts the whole records past the mesh, then flips so the upload covers exactly mesh
		// plus records; glBufferData reallocates the store at that size before glBufferSubData
		// fills it.
		instancesToDraw = (buffer.position()-objectSizeInBytes)/instanceSize;
		buffer.flip();
		glBindBuffer(GL_ARRAY_BUFFER,vboID);
		glBufferData(GL_ARRAY_BUFFER,buffer.limit(),GL_STREAM_DRAW);
		glBufferSubData(GL_ARRAY_BUFFER, 0, buffer);
	}
	public void render() {
		glBindVertexArray(vaoID);
		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, HexagonModel.theModel.getTextureID());
		// Draws the mesh instancesToDraw times, using the count set by the last end.
		glDrawArraysInstanced(GL_TRIANGLE_STRIP, 0, verticesPerObject, instancesToDraw);
	}
	
}
