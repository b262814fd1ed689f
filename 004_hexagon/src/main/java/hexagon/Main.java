/*
 * Runs the game: opens an 854 by 480 window with an OpenGL 3.3 context, builds the shaders,
 * hexagon model, world, camera and mouse picker, then loops until the window is asked to close.
 * Each pass of the loop runs as many fixed 1/60 s ticks as real time allows, renders the world
 * once, and writes fps, frame time and camera data into the title. Ticks read debug keys, update
 * the camera and picker, then advance the world. World reads the static mousePicker during its
 * tick, so the picker must exist before the first tick.
 */
package hexagon;

import static org.lwjgl.opengl.GL11.*;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.util.MousePicker;
import hexagon.world.Block;
import hexagon.world.World;

import java.awt.AWTException;
import java.awt.Robot;
import java.io.File;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.PixelFormat;
import org.newdawn.slick.util.Log;

public class Main {
	
	/**
	 * Window size in pixels, used only when the display is created; it is close to the 16:9 aspect
	 * the camera projection is given.
	 */
	public static final int width = 854, height = 480;
	public static MousePicker mousePicker;
	public static Main main;
	
	private World world;
	// Where no appdata variable is set, as on Linux, the saves go under the user's home.
	private final File saveFolder = new File(System.getenv().getOrDefault("appdata", System.getProperty("user.home")) + "/Hexagon/saves/TempWorld/");
	public Camera camera;
	
	/**
	 * Each *_down flag records that its key was held on the previous tick, so the action fires
	 * once per press rather than on every tick while held.
	 */
	private boolean F3_down = false;
	private boolean L_down = false;
	private boolean B_down = false;
	private boolean M_down = false;
	
	public Main() {
		main = this;
		initGL();
		initGame();
	}
	
	/**
	 * Order matters: the model and shader must exist before the camera uploads its projection, the
	 * camera needs the world, and the picker needs the finished camera.
	 */
	private void initGame() {
		HexagonModel.init();
		Shader.init();
		world = new World();
		world.setSaveFolder(saveFolder);
		camera = new Camera(70F, 16F / 9F, 0.02F, 1000F, world);
		camera.position.y = 102.1F;
		camera.loadProjMatrToShader(Shader.block);
		Shader.block.setUniform1f("radius", (float) World.radius);
		Shader.block.setUniform1f("angleHalfHexagon", (float) World.angleHalfHexagon);
		mousePicker = new MousePicker(camera);
	}
	
	/**
	 * The camera is updated before the picker so picking uses this tick's view, and the world
	 * ticks last because it reads the picker's result.
	 */
	private void tick() {
		// F3 reloads shaders, textures and the hexagon model without restarting.
		if (Keyboard.isKeyDown(Keyboard.KEY_F3)) {
			if (!F3_down) {
				F3_down = true;
				// Shader.init rebuilds the shader, so its projection matrix, radius and angle
				// uniforms must be uploaded again before rendering.
				Shader.init();
				camera.loadProjMatrToShader(Shader.block);
				Shader.block.setUniform1f("radius", (float) World.radius);
				Shader.block.setUniform1f("angleHalfHexagon", (float) World.angleHalfHexagon);
				Loader.theLoader.clearTextures();
				HexagonModel.init();
				System.out.println("Reloaded textures and shaders.");
			}
		}
		else
			F3_down = false;
		
		// Delete works as a modifier: with P it resets the position, with R it clears the
		// rotation, with L it drops every chunk and starts a new empty world in the same save
		// folder.
		if (Keyboard.isKeyDown(Keyboard.KEY_DELETE)) {
			if (Keyboard.isKeyDown(Keyboard.KEY_P)) {
				camera.setPosition(0, 102.1F, 0);
			}
			if (Keyboard.isKeyDown(Keyboard.KEY_R)) {
				camera.rotation.x = camera.rotation.y = camera.rotation.z = 0;
			}
			if (Keyboard.isKeyDown(Keyboard.KEY_L)) {
				if (!L_down) {
					L_down = true;
					world.unloadWorld();
					// The camera keeps its own world reference, so it has to be pointed at the new
					// world as well.
					camera.world = world = new World();
					world.setSaveFolder(saveFolder);
				}
			}
			else
				L_down = false;
		}
		if (Keyboard.isKeyDown(Keyboard.KEY_B)) {
			if (!B_down) {
				B_down = true;
				// B places a block in the cell the camera occupies; the casts truncate the float
				// block coordinates toward zero.
				int x = (int) camera.blockCoords.x;
				int y = (int) camera.blockCoords.y;
				int z = (int) camera.blockCoords.z;
				world.setBlock(x, y, z, new Block(x, y, z, world));
			}
		}
		else
			B_down = false;
		
		
		if (Keyboard.isKeyDown(Keyboard.KEY_M)) {
			if (!M_down) {
				M_down = true;
				// M sets pitch to a right angle, then moves the OS cursor with an AWT Robot: first
				// to the point LWJGL reports (flipping y, since LWJGL counts from the bottom),
				// then, after measuring how far LWJGL's reading shifted, to the window centre
				// offset by that shift.
				camera.rotation.x = (float) Math.PI / 2;
				try {
					Robot robot = new Robot();
					int x = Mouse.getX();
					int y = Mouse.getY();
					robot.mouseMove(Display.getX() + Mouse.getX(), Display.getY() + Display.getHeight() - Mouse.getY());
					Display.update();
					x = Mouse.getX() - x;
					y = Mouse.getY() - y;
					robot.mouseMove(Display.getX() + x + Display.getWidth() / 2, Display.getY() + y + Display.getHeight() / 2);
				} catch (AWTException e) {
					e.printStackTrace();
				}
			}
		}
		else
			M_down = false;
		camera.update();
		mousePicker.update();
		world.tick(camera);
	}
	
	/**
	 * delta is the count of whole 1/60 s steps since prevTime, and prevTime advances by exactly
	 * those steps so the leftover fraction carries over. Example: 25 ms elapsed gives 1.5 steps,
	 * so one tick runs and prevTime moves 16.67 ms, leaving 8.33 ms for the next pass.
	 */
	private void loop() {
		final double ticksPerSecond = 60D;
		final double nSecond = 1_000_000_000D;
		long realPrevTime = System.nanoTime(), prevTime = realPrevTime, realDeltaTime = 0;
		int ticks = 0, frames = 0, fps = 0;
		while (!Display.isCloseRequested()) {
				long currentTime = System.nanoTime();
				int delta = (int) ((currentTime - prevTime) * 1e-9 * ticksPerSecond);
				// realPrevTime marks the start of this pass, so the ms shown in the title covers
				// ticks, rendering and Display.update together.
				realPrevTime = currentTime;
				for (int i = 0; i < delta; i++) {
					tick();
					ticks++;
					// Every 60th tick, about once a second, the frames counted since the last
					// reset become the displayed fps.
					if (ticks % ticksPerSecond == 0) {
						fps = frames;
						frames = 0;
					}
				}
				prevTime += delta * nSecond / ticksPerSecond;
			
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
			world.render(camera);
			
			// glGetError returns one pending error per call, so at most one code is printed per
			// frame.
			int error = glGetError();
			if (error != GL_NO_ERROR)
				System.out.println("OpenGL error: " + error);
			
			// C is camera.position, E the Euclidean form of realPosition, and R the rotation
			// converted from radians to degrees.
			String debugInfo = "    C: (" + camera.position.x + ", " + camera.position.y + ", " + camera.position.z + ")"
					+ "    E: (" + camera.realPosition.getEucl().x + ", " + camera.realPosition.getEucl().y + ", " + camera.realPosition.getEucl().z + ")"
							+ "    R: (" + (float) (camera.rotation.x * 180 / Math.PI) + ", " + (float) (camera.rotation.y * 180 / Math.PI) + ", " + (float) (camera.rotation.z * 180 / Math.PI) + ")";
			Display.update();
			realDeltaTime = System.nanoTime() - realPrevTime;
			frames++;
			Display.setTitle(fps + " fps   ms: " + (int) (realDeltaTime * 0.000001) + debugInfo);
		}
	}
	
	private void initGL() {
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			// Any failure creating the window, context or input devices aborts startup as an
			// unchecked exception.
			Display.create(new PixelFormat(), new ContextAttribs(3, 3));
			Keyboard.create();
			Mouse.create();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		glClearColor(0F, 0F, 0F, 1F);
		glEnable(GL_DEPTH_TEST);
		glDepthFunc(GL_LEQUAL);
	}
	
	/**
	 * GL-backed resources are freed before Display.destroy, while the context they belong to still
	 * exists.
	 */
	public static void destroy() {
		Loader.theLoader.cleanUp();
		Shader.cleanUp();
		Keyboard.destroy();
		Mouse.destroy();
		Display.destroy();
	}

	public static void main(String[] args) {
		// Natives come from lib/natives if it exists, otherwise from a per-OS folder that is
		// windows when the OS name contains "win" and linux for every other OS.
		File file = new File("lib/natives");
		if (!file.exists())
			file = new File("lib/natives-" + (System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux"));
		System.setProperty("org.lwjgl.librarypath", file.getAbsolutePath());
		Log.setVerbose(false);
		new Main().loop();
		// destroy runs only when loop returns normally; an exception thrown from the loop skips
		// it.
		destroy();
	}
	
}
