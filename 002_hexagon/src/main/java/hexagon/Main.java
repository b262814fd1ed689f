/*
 * Creates the window and an OpenGL 3.3 context, then sets up models, shaders, world, camera and
 * mouse picker. It runs a loop in which game state advances in fixed ticks at 60 per second, while
 * rendering happens once per pass. Each tick handles the F3 reload key, then updates the camera,
 * the mouse ray and the world, in that order. The static main field exposes the running instance
 * so helpers such as MathUtil can reach the camera. destroy releases the loader, shaders, input
 * devices and window after the loop ends.
 */
package hexagon;

import hexagon.graphics.Shader;
import hexagon.model.HexagonModel;
import hexagon.model.Loader;
import hexagon.util.MousePicker;
import hexagon.world.World;

import java.io.File;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.ContextAttribs;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.newdawn.slick.util.Log;

public class Main{
	
	public static final int																width = 854, height = 480;
	public static MousePicker															mousePicker;
	public static Main																	main;
	
	private World																		world;
	public Camera																		camera; 
	
	private boolean																		F3_down = false;
	
	public Main() {
		// main is set before initialisation so code reached from here can already use Main.main.
		main = this;
		initGL();
		initGame();
	}
	
	private void initGame(){
		HexagonModel.init();
		Shader.init();
		
		world = new World();
		camera = new Camera(70F, 16F / 9F, 0.02F, 1000F, world);
		// The camera starts four units outside World.radius. updateEucl is needed because only the
		// cylindrical value changed.
		camera.position.getCyl().r = (float) World.radius + 4;
		camera.position.updateEucl();
		camera.loadProjMatrToShader(Shader.block);
		Shader.block.setUniform1f("radius", (float) World.radius);
		// The picker is built after the camera because it keeps references to the camera's matrix
		// objects.
		mousePicker = new MousePicker(camera);
	}
	
	private void tick(){
		if (Keyboard.isKeyDown(Keyboard.KEY_F3)) {
			if (!F3_down) {
				F3_down = true;
				// The freshly initialised shaders need projection and radius set again. The view
				// matrix is pushed on every camera update anyway.
				Shader.init();
				camera.loadProjMatrToShader(Shader.block);
				Shader.block.setUniform1f("radius", (float) World.radius);
				Loader.theLoader.clearTextures();
				HexagonModel.init();
				System.out.println("Reloaded textures and shaders.");
			}
		} else {
			F3_down = false;
		}
		
		// The camera updates first so the mouse ray uses this tick's view matrix.
		camera.update();
		mousePicker.update();
		world.tick(camera);
	}

	private void loop(){
		
		long prevTime = System.nanoTime(), realPrevTime = prevTime, realDeltaTime = 0;
		int ticks = 0, frames = 0;
		int fps = 0;

		while (!Display.isCloseRequested()){	
			long currentTime = System.nanoTime();
			// This counts whole ticks due since prevTime at 60 per second. prevTime then advances
			// only by those ticks, so any fraction carries over; e.g. 25 ms elapsed gives delta 1
			// and keeps 8.3 ms.
			int delta = (int) ((currentTime - prevTime) * 1E-9 * 60);
			realPrevTime = currentTime;
			
			for (int i = 0; i < delta; i++){
				tick();
				ticks++;
				// Every 60 ticks, about one second, the frame count is copied into the displayed
				// fps.
				if (ticks % 60 == 0){
					fps = frames;
					frames = 0;
				}
			}
			
			prevTime += delta * 1E9 / 60.0;
			
			GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
			
			world.render(camera);
			int error = GL11.glGetError();
			if (error != 0) {
				System.out.println("OpenGL error: " + error);
			}
			
			String debugInfo = "    C: (" + camera.position.getCyl().x + ", " +
					camera.position.getCyl().r + ", " +
					camera.position.getCyl().rv + ")    E: (" +
					camera.position.getEucl().x + ", " +
					camera.position.getEucl().y + ", " +
					camera.position.getEucl().z + ")    R: (" +
					(float)(camera.rotation.x * 180/Math.PI) + ", " +
					(float)(camera.rotation.y * 180/Math.PI) + ", " +
					(float)(camera.rotation.z * 180/Math.PI) + ")";
			
			Display.update();
			// This is the time from the start of this pass to after the buffer swap, shown in
			// milliseconds in the title.
			realDeltaTime = System.nanoTime()-realPrevTime;
			frames++;
			Display.setTitle(fps + " fps   ms: " + (int) (realDeltaTime * 1E-6) + debugInfo);
			
		}
	}

	private void initGL(){
		try{
			Display.setDisplayMode(new DisplayMode(width, height));
			Display.create(new PixelFormat(), new ContextAttribs(3, 3));
			Keyboard.create();
			Mouse.create();
			
		} catch (Exception e) {
			// Any setup failure ends the program as an unchecked exception.
			throw new RuntimeException(e);
		}
		
		GL11.glClearColor(0, 0, 0, 1);
		GL11.glEnable(GL11.GL_DEPTH_TEST);
		GL11.glDepthFunc(GL11.GL_LEQUAL);
		
	}
	
	public static void destroy(){
		Loader.theLoader.cleanUp();
		Shader.cleanUp();
		Keyboard.destroy();
		Mouse.destroy();
		Display.destroy();
	}

	public static void main(String[] args){
		File file = new File("lib/natives");
		if (!file.exists()) {
			// Any OS name not containing "win" selects the linux natives.
			file = new File("lib/natives-" + (System.getProperty("os.name").toLowerCase().contains("win") ? "windows" : "linux"));
		}
		System.setProperty("org.lwjgl.librarypath", file.getAbsolutePath());
		Log.setVerbose(false);
		new Main().loop();
		destroy();
	}

}
