/*
 * Creates the window and game, then runs a fixed-rate loop until the window is closed. The
 * constructor opens the display and input in initGL before initGame builds shaders, the World and
 * the Camera, because those need the GL context. loop() runs as many 60 Hz ticks as are due and
 * then renders one frame, writing fps and debug data to the title. Each tick handles debug keys,
 * then updates the camera, the mouse picker and the world in that order. main() picks the native
 * library folder, runs the loop, saves the world and releases resources.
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

	public static final int width = 854, height = 480;

	public static MousePicker mousePicker;
	
	/**
	 * Set by the constructor to the running instance.
	 */
	public static Main main;
	
	//World variables
	private World world;
	// Where no appdata variable is set, as on Linux, the saves go under the user's home.
	private final File saveFolder = new File(System.getenv().getOrDefault("appdata", System.getProperty("user.home")) + "/Hexagon/saves/TempWorld/");
	
	public Camera camera;
	
	//debug input variables
	private boolean F3_down = false, L_down = false, B_down = false, M_down = false;
	
	/**
	 * Eight flag bits, all set at start; digit keys change them in tick.
	 */
	public static int sides = 0b11111111;
	
	public Main() {
		main = this;
		// initGL must run first since initGame issues GL calls that need the context.
		initGL();
		initGame();
	}
	
	private void initGame() {
		HexagonModel.init();
		Shader.init();
		//create the world object as well as the camera
		world = new World();

		world.setSaveFolder(saveFolder);
		
		camera = new Camera(70, 16f / 9f, 0.02f, 1000, world);
		// Spawn 2.7 above height 100, the same offset Camera subtracts for camY.
		camera.position.y = 100 + 2.7f;
		
		//load the projection matrix to the block shader
		camera.loadProjMatrToShader(Shader.block);
		
		//set uniform radius
		Shader.block.setUniform1f("radius", (float) World.radius);
		Shader.block.setUniform1f("angleHalfHexagon", (float) World.angleHalfHexagon);
		
		mousePicker = new MousePicker(camera);
	}
	
	private void tick() {
		if(Keyboard.isKeyDown(Keyboard.KEY_F3)) {
			if(!F3_down) {
				F3_down = true;
				// Repeats the uniform uploads from initGame, since the shaders are set up again.
				Shader.init();
				camera.loadProjMatrToShader(Shader.block);
				//set uniform radius
				Shader.block.setUniform1f("radius", (float) World.radius);
				Shader.block.setUniform1f("angleHalfHexagon", (float) World.angleHalfHexagon);
				Loader.theLoader.reloadTextures();
				System.out.println("Reloaded textures and shaders.");
			}
		} else {
			F3_down = false;
		}
		// Delete with P resets position, with R resets rotation, with L replaces the world.
		if(Keyboard.isKeyDown(Keyboard.KEY_DELETE)) {
			if(Keyboard.isKeyDown(Keyboard.KEY_P)) {
				camera.setPosition(0, 100 + 2.7f, 0);
			}
			if(Keyboard.isKeyDown(Keyboard.KEY_R)) {
				camera.rotation.x = camera.rotation.y = camera.rotation.z = 0;
			}
			if(Keyboard.isKeyDown(Keyboard.KEY_L)) {
				if(!L_down) {
					L_down = true;
					world.unloadWorld();
					// Camera gets the new world as well, so its ground check reads the fresh one.
					camera.world = world = new World();
					world.setSaveFolder(saveFolder);
				}
			} else {
				L_down = false;
			}
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_B)) {
			if(!B_down) {
				B_down = true;
				int x = (int) camera.blockCoords.x, y = (int) camera.blockCoords.y, z = (int) camera.blockCoords.z;
				// The shift by 4 gives the chunk index with floor rounding, so x = -1 is in chunk
				// -1 and x = 17 in chunk 1.
				world.setBlock(new Block(x, y, z,
						world.getChunkForSure(x >> 4, y >> 4, z >> 4)));
			}
		} else {
			B_down = false;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_M)) {
			if(!M_down) {
				M_down = true;
				// Sets pitch to π/2 and uses Robot to move the OS cursor: first to LWJGL's
				// reported position to measure the offset after a display update, then to the
				// window centre corrected by that offset.
				camera.rotation.x = (float) Math.PI / 2;
				
				Robot r;
				try {
					r = new Robot();
					int mouseX = Mouse.getX(), mouseY = Mouse.getY();
					r.mouseMove(Display.getX() + Mouse.getX(), Display.getY() + Display.getHeight() - Mouse.getY());
					Display.update();
					mouseX = Mouse.getX() - mouseX;
					mouseY = Mouse.getY() - mouseY;
					r.mouseMove(Display.getX() + mouseX + Display.getWidth() / 2, Display.getY() + mouseY + Display.getHeight() / 2);
				} catch(AWTException e) {
					e.printStackTrace();
				}
			}
		} else {
			M_down = false;
		}
		// Keys 0 to 7 only set their bit; only 9 clears bits, all at once, and 8 sets all of them.
		if(Keyboard.isKeyDown(Keyboard.KEY_0)) {
			sides |= 1;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_1)) {
			sides |= 2;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_2)) {
			sides |= 4;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_3)) {
			sides |= 8;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_4)) {
			sides |= 0x10;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_5)) {
			sides |= 0x20;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_6)) {
			sides |= 0x40;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_7)) {
			sides |= 0x80;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_8)) {
			sides = 0xff;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_9)) {
			sides = 0x00;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_EQUALS)) {
			World.viewDistance += 0.01f;
		}
		if(Keyboard.isKeyDown(Keyboard.KEY_MINUS)) {
			World.viewDistance -= 0.01f;
		}
		// The camera is updated first so the picker and world tick use this tick's position.
		camera.update();

		mousePicker.update();
		
		world.tick(camera);
	}
	
	private void loop() {
		long prevTime = System.nanoTime();
		long realPrevTime = prevTime, realDeltaTime = 0;
		int ticks = 0, frames = 0, fps = 0;
		while(!Display.isCloseRequested()) {
			long currentTime;
			//number of 60 Hz ticks that are due
			int delta = (int) (((currentTime = System.nanoTime()) - prevTime) * 1e-9 * 60);
			realPrevTime = currentTime;
			for(int i = 0; i < delta; i++) {
				tick();

				world.updateLoadedChunks(camera);
				
				ticks++;
				
				// Every 60 ticks, one second of ticks, the frames rendered since become the shown
				// fps.
				if(ticks % 60 == 0) {
					fps = frames;
					frames = 0;
				}
				
				// The compound assignment truncates 1e9 / 60 to 16666666 ns per tick.
				prevTime += 1e9 / 60;
			}
			
			//render
			
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
			
			world.render(camera);

			// Only one error flag is read per frame.
			int err = glGetError();
			if(err != GL_NO_ERROR) {
				System.out.println("OpenGL error: " + err);
			}
			
			//generate the debug info
			final String debugInfo = "    C: (" + camera.position.x + ", " + camera.position.y + ", " + camera.position.z + ")    "
					+ "E: (" + camera.realPosition.getEucl().x + ", " + camera.realPosition.getEucl().y + ", " + camera.realPosition.getEucl().z + ")    "
					+ "R: (" + (float) (camera.rotation.x * 180 / Math.PI) + ", " + (float) (camera.rotation.y * 180 / Math.PI) + ", " + (float) (camera.rotation.z * 180 / Math.PI) + ")    "
					+ "v=" + (int)(100*World.viewDistance)/100f;
			
			Display.update();
			
			// Covers this pass's ticks, rendering and buffer swap.
			realDeltaTime = System.nanoTime() - realPrevTime;
			frames++;
			
			// Pads the milliseconds to two digits, so 7 ms reads "07".
			Display.setTitle(fps + " fps   "
					+ "ms: " + ((int)(realDeltaTime * 1e-6) < 10 ? "0" : "") + (int)(realDeltaTime * 1e-6)
					+ debugInfo);
		}
	}
	
	//init OpenGL
	private void initGL() {
		try {
			Display.setDisplayMode(new DisplayMode(width, height));
			// Requests an OpenGL 3.3 context; any setup failure is rethrown unchecked and ends
			// startup.
			Display.create(new PixelFormat(), new ContextAttribs(3, 3));
			Keyboard.create();
			Mouse.create();
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
		
		glClearColor(0, 0, 0, 1);
		glEnable(GL_DEPTH_TEST);
		glDepthFunc(GL_LEQUAL);
	}
	
	public static void destroy() {
		Loader.theLoader.cleanUp();
		Shader.cleanUp();
		Keyboard.destroy();
		Mouse.destroy();
		Display.destroy();
	}
	
	public static void main(String[] args) {
		// Uses lib/natives if present, otherwise a folder for Windows when os.name contains "win"
		// and for Linux in every other case.
		File f = new File("lib/natives");
		if(!f.exists()) {
			f = new File("lib/natives-" + (System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux"));
		}
		System.setProperty("org.lwjgl.librarypath", f.getAbsolutePath());
		Log.setVerbose(false);
		Main main = new Main();
		main.loop();
		// Reached once the window is closed, so the world is saved before GL and input are
		// destroyed.
		main.world.saveWorld();
		destroy();
	}
}
