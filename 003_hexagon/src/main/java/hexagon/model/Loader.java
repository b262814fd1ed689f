package hexagon.model;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL15.*;
import static org.lwjgl.opengl.GL30.*;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.BufferUtils;
import org.newdawn.slick.opengl.PNGDecoder;

/**
 * Keeps the ids of every GL object the game makes, so they can be freed at the end.
 */
public class Loader {
	
	public static final Loader theLoader = new Loader();
	
	public final List<Integer> vaos = new ArrayList<>();
	public final List<Integer> vbos = new ArrayList<>();
	//texture id -> the file it was read from
	private final Map<Integer, String> textures = new LinkedHashMap<>();
	
	public int loadTexture(String file) {
		int id = glGenTextures();
		textures.put(id, file);
		readTexture(id, file);
		return id;
	}
	
	/**
	 * Reads every texture file again into the texture id it already has.
	 */
	public void reloadTextures() {
		textures.forEach(this::readTexture);
	}
	
	private void readTexture(int id, String file) {
		try(InputStream in = new FileInputStream(file)) {
			PNGDecoder decoder = new PNGDecoder(in);
			int width = decoder.getWidth(), height = decoder.getHeight();
			ByteBuffer buffer = BufferUtils.createByteBuffer(4 * width * height);
			decoder.decode(buffer, 4 * width, PNGDecoder.RGBA);
			buffer.flip();
			glBindTexture(GL_TEXTURE_2D, id);
			glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, buffer);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		} catch(IOException e) {
			e.printStackTrace();
		}
	}
	
	public void cleanUp() {
		for(int vao : vaos)
			glDeleteVertexArrays(vao);
		for(int vbo : vbos)
			glDeleteBuffers(vbo);
		for(int texture : textures.keySet())
			glDeleteTextures(texture);
		vaos.clear();
		vbos.clear();
		textures.clear();
	}
	
}
