/*
 * Compiles a GLSL vertex file and fragment file into one GL program. Compile and link failures are
 * printed to stderr rather than thrown. Every program built goes into a static list, so cleanUp
 * can delete them all and init can rebuild them from disk. Each uniform setter makes the program
 * current, looks up the uniform location by name, sets the value and then restores whichever
 * program was in use. The GL calls here need a current GL context.
 */
package hexagon.graphics;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL20.*;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.lwjgl.BufferUtils;
import org.lwjgl.util.vector.Matrix4f;

/**
 * A GLSL program built from a vertex and a fragment shader file.
 */
public class Shader {
	
	public static Shader block;
	
	/**
	 * Holds every program that is still alive: the constructor adds to it, and cleanUp deletes
	 * each program and empties it.
	 */
	private static final List<Shader> shaders = new ArrayList<>();
	
	/**
	 * One 16-float buffer is shared by all matrix uploads; it is refilled on every call and used
	 * again straight away.
	 */
	private static final FloatBuffer matrixBuffer = BufferUtils.createFloatBuffer(16);
	
	private final int programID;
	
	private Shader(String vertexFile, String fragmentFile) {
		programID = glCreateProgram();
		int vertexID = compile(GL_VERTEX_SHADER, vertexFile), fragmentID = compile(GL_FRAGMENT_SHADER, fragmentFile);
		glAttachShader(programID, vertexID);
		glAttachShader(programID, fragmentID);
		glLinkProgram(programID);
		// A failed link is only logged, and the program is still registered and used.
		if(glGetProgrami(programID, GL_LINK_STATUS) == GL_FALSE)
			System.err.println("Could not link " + vertexFile + " and " + fragmentFile + ":\n" + glGetProgramInfoLog(programID, 4096));
		// The linked program keeps the code, so the shader objects can go.
		glDeleteShader(vertexID);
		glDeleteShader(fragmentID);
		shaders.add(this);
	}
	
	private static int compile(int type, String file) {
		int id = glCreateShader(type);
		try {
			// If the file cannot be read, the trace is printed and compilation still goes ahead on
			// this shader.
			glShaderSource(id, new String(Files.readAllBytes(Paths.get(file))));
		} catch(IOException e) {
			e.printStackTrace();
		}
		glCompileShader(id);
		if(glGetShaderi(id, GL_COMPILE_STATUS) == GL_FALSE)
			System.err.println("Could not compile " + file + ":\n" + glGetShaderInfoLog(id, 4096));
		return id;
	}
	
	/**
	 * (Re)builds every shader from its files, deleting the programs built before.
	 */
	public static void init() {
		// Deleting first keeps a reload from leaving the old programs behind in the list.
		cleanUp();
		block = new Shader("res/shaders/block.vert", "res/shaders/block.frag");
	}
	
	public void enable() {
		glUseProgram(programID);
	}
	
	/**
	 * Runs set with this program in use, then puts the program in use before back.
	 */
	private void setUniform(Runnable set) {
		// Restoring the previous program means that setting a uniform never changes which program
		// later draws use.
		int current = glGetInteger(GL_CURRENT_PROGRAM);
		glUseProgram(programID);
		set.run();
		glUseProgram(current);
	}
	
	public void setUniform1f(String name, float value) {
		// The location is looked up on every call, and a name GL doesn't know gives -1, which
		// glUniform ignores.
		setUniform(() -> glUniform1f(glGetUniformLocation(programID, name), value));
	}
	
	public void setUniformMat4(String name, Matrix4f matrix) {
		matrixBuffer.clear();
		matrix.store(matrixBuffer);
		// flip sets the limit to 16, so the upload reads exactly the stored matrix.
		matrixBuffer.flip();
		setUniform(() -> glUniformMatrix4(glGetUniformLocation(programID, name), false, matrixBuffer));
	}
	
	public static void forEachShader(Consumer<Shader> action) {
		shaders.forEach(action);
	}
	
	public static void cleanUp() {
		// The program is unbound first, so none of the programs being deleted stays in use.
		glUseProgram(0);
		for(Shader shader : shaders)
			glDeleteProgram(shader.programID);
		shaders.clear();
	}
	
}
