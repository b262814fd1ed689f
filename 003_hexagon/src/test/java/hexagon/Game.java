package hexagon;

import static org.lwjgl.opengl.GL11.*;

import hexagon.world.World;

import java.awt.Robot;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;

/**
 * Starts the game once for every test, on the test thread, as Main.main does, and steps it as
 * Main.loop does. Keys and clicks go to its window through java.awt.Robot.
 */
public class Game {

	public static Main main;
	public static Robot robot;
	private static Method tick;
	private static Field world;

	public static Main start() throws Exception {
		if(main == null) {
			// The pom points appdata into target/: every run starts without saves.
			Path saves = new File(System.getenv("appdata")).toPath();
			if(Files.exists(saves))
				Files.walk(saves).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			File f = new File("lib/natives");
			if(!f.exists())
				f = new File("lib/natives-linux");
			System.setProperty("org.lwjgl.librarypath", f.getAbsolutePath());
			main = new Main();
			robot = new Robot();
			tick = Main.class.getDeclaredMethod("tick");
			tick.setAccessible(true);
			world = Main.class.getDeclaredField("world");
			world.setAccessible(true);
		}
		// Back at the start, flying, looking along z, with the mouse in the middle of the window.
		release();
		moveMouse(Main.width / 2, Main.height / 2);
		main.camera.setPosition(0, 100 + 2.7f, 0);
		main.camera.rotation.set(0, 0, 0);
		main.camera.fly = true;
		run(100);
		return main;
	}

	public static World world() throws IllegalAccessException {
		return (World) world.get(main);
	}

	/** Runs the given number of ticks as Main.loop does, then draws a frame. */
	public static void run(int ticks) throws Exception {
		for(int i = 0; i < ticks; i++) {
			try {
				tick.invoke(main);
			} catch(InvocationTargetException e) {
				throw (Exception) e.getCause();
			}
			world().updateLoadedChunks(main.camera);
		}
		draw();
		Display.update();
	}

	private static void draw() throws IllegalAccessException {
		glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
		world().render(main.camera);
	}

	/** Draws a frame and reads its RGB at a point of the window, measured from the bottom left. */
	public static int[] pixel(int x, int y) throws IllegalAccessException {
		draw();
		ByteBuffer rgb = BufferUtils.createByteBuffer(3);
		glReadPixels(x, y, 1, 1, GL_RGB, GL_UNSIGNED_BYTE, rgb);
		Display.update();
		return new int[] {rgb.get(0) & 0xFF, rgb.get(1) & 0xFF, rgb.get(2) & 0xFF};
	}

	/** Holds the keys (java.awt.event.KeyEvent codes) for the given ticks. */
	public static void hold(int ticks, int... keys) throws Exception {
		for(int key : keys)
			robot.keyPress(key);
		deliver();
		run(ticks);
		release(keys);
	}

	public static void release(int... keys) {
		for(int key : keys)
			robot.keyRelease(key);
		deliver();
	}

	/** Moves the mouse to a point of the window, measured from the bottom left as LWJGL does. */
	public static void moveMouse(int x, int y) {
		robot.mouseMove(Display.getX() + x, Display.getY() + Display.getHeight() - y);
		deliver();
	}

	/** Waits for the X server, then lets LWJGL read its events. */
	private static void deliver() {
		robot.delay(50);
		Display.processMessages();
	}

}
