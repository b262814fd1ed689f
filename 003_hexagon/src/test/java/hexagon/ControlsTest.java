/*
 * Drives the single game instance from Game with real key presses from java.awt.Robot and checks
 * the effects on the camera, the world, Main's statics and pixels read back from the window. Every
 * test starts from the state Game.start restores: flying at (0, 102.7, 0) with zero rotation. Keys
 * are held for a given number of ticks, so expected distances and angles come out as per-tick
 * rates times ticks. The tests cover movement and speed modifiers, looking, the DELETE
 * combinations, starting a new world, F3 reloading, placing blocks, the M key, face-list keys and
 * the view distance.
 */
package hexagon;

import static java.awt.event.KeyEvent.*;
import static org.junit.Assert.*;
import static org.lwjgl.opengl.GL11.glIsTexture;

import hexagon.model.HexagonModel;
import hexagon.world.World;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

public class ControlsTest {

	/**
	 * This is the camera of the one Main that Game.start creates; it is reset before each test.
	 */
	private Camera camera;

	@Before
	public void start() throws Exception {
		camera = Game.start().camera;
	}

	@Test
	public void movesFliesAndWalks() throws Exception {
		// With zero rotation, W moves along +z only, so x stays at 0.
		Game.hold(10, VK_W);
		float z = camera.position.z;
		assertTrue(z > 0.5f);
		assertEquals(0, camera.position.x, 1e-4f);
		Game.hold(10, VK_D);
		assertTrue(camera.position.x > 0.5f);
		Game.hold(10, VK_S);
		assertTrue(camera.position.z < z);
		// Left Ctrl slows to a tenth.
		camera.setPosition(0, 102.7f, 0);
		Game.hold(10, VK_CONTROL, VK_A);
		assertTrue(camera.position.x < -0.05f && camera.position.x > -0.15f);

		// Ten ticks of SPACE rise exactly 1.0 (0.1 per tick), and ten of SHIFT come back down by
		// the same amount.
		Game.hold(10, VK_SPACE);
		assertEquals(103.7f, camera.position.y, 1e-3f);
		Game.hold(10, VK_SHIFT);
		assertEquals(102.7f, camera.position.y, 1e-3f);

		// Walking, the camera falls until a block stops it, and SPACE jumps.
		Game.hold(1, VK_F);
		// One tick of F turns flying off.
		assertFalse(camera.fly);
		// 200 ticks give the camera time to fall, land and settle.
		Game.run(200);
		float ground = camera.position.y;
		assertTrue(ground < 102.7f);
		assertEquals(0, camera.playerVelocity.y, 0);
		// The cell two below the camera's block must hold a block, which shows the fall stopped on
		// ground.
		assertNotNull(Game.world().getBlock((int) camera.blockCoords.x, (int) camera.blockCoords.y - 2, (int) camera.blockCoords.z));
		Game.hold(5, VK_SPACE);
		// Five ticks of jumping lift the camera at least 0.3 above the ground.
		assertTrue(camera.position.y > ground + 0.3f);
		Game.run(200);
		// After the jump, the camera comes back to within half a block of where it stood.
		assertEquals(ground, camera.position.y, 0.5f);
		// SHIFT does not sink a walking camera.
		Game.hold(10, VK_SHIFT);
		assertEquals(ground, camera.position.y, 0.5f);
	}

	@Test
	public void looks() throws Exception {
		Game.hold(10, VK_UP, VK_LEFT, VK_PAGE_UP);
		// Ten ticks of UP, LEFT and PAGE_UP turn each axis by -0.05 per tick to -0.5; the twenty
		// opposite ticks below add 1.0, ending at 0.5.
		assertEquals(-0.5f, camera.rotation.x, 1e-4f);
		assertEquals(-0.5f, camera.rotation.y, 1e-4f);
		assertEquals(-0.5f, camera.rotation.z, 1e-4f);
		Game.hold(20, VK_DOWN, VK_RIGHT, VK_PAGE_DOWN);
		assertEquals(0.5f, camera.rotation.x, 1e-4f);
		assertEquals(0.5f, camera.rotation.y, 1e-4f);
		assertEquals(0.5f, camera.rotation.z, 1e-4f);
	}

	@Test
	public void deleteResetsPositionAndRotation() throws Exception {
		camera.setPosition(40, 110, -30);
		camera.rotation.set(1, 2, 3);
		// DELETE+P puts the camera back at (0, 102.7, 0) and leaves rotation alone, so y is still
		// 2.
		Game.hold(1, VK_DELETE, VK_P);
		assertEquals(0, camera.position.x, 0);
		assertEquals(102.7f, camera.position.y, 0);
		assertEquals(0, camera.position.z, 0);
		assertEquals(2, camera.rotation.y, 0);
		// DELETE+R sets all three angles to zero.
		Game.hold(1, VK_DELETE, VK_R);
		assertEquals(0, camera.rotation.length(), 0);
		// Without DELETE, P and R do nothing.
		camera.setPosition(40, 110, -30);
		camera.rotation.set(1, 2, 3);
		Game.hold(1, VK_P, VK_R);
		assertEquals(40, camera.position.x, 0);
		assertEquals(2, camera.rotation.y, 0);
	}

	@Test
	public void deleteLStartsANewWorldThatTheCameraWalksOn() throws Exception {
		World old = Game.world();
		// The block is removed before switching, so the new world shows whether the old world's
		// save carried over.
		old.removeBlock(3, -3, 3);
		Game.hold(1, VK_DELETE, VK_L);
		assertNotSame(old, Game.world());
		// The camera has to follow the new world, or the walking check below would run against the
		// old one.
		assertSame(Game.world(), camera.world);
		// The new world keeps the save folder, so it reads what the old one saved as it unloaded.
		assertNull(Game.world().getBlock(3, -3, 3));
		assertNotNull(Game.world().getBlock(3, -4, 3));
		Game.hold(1, VK_F);
		Game.run(200);
		assertFalse(camera.fly);
		assertEquals(0, camera.playerVelocity.y, 0);
		assertNotNull(Game.world().getBlock((int) camera.blockCoords.x, (int) camera.blockCoords.y - 2, (int) camera.blockCoords.z));
	}

	@Test
	public void f3ReloadsTexturesAndShaders() throws Exception {
		int texture = HexagonModel.theModel.getTextureID();
		// Stdout is captured to catch F3's message, and the finally block restores it even if the
		// key press throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Game.hold(1, VK_F3);
		} finally {
			System.setOut(out);
		}
		assertTrue(printed.toString().contains("Reloaded textures and shaders."));
		// The texture id stays the same because reloading reads each file back into the id it
		// already had.
		assertEquals(texture, HexagonModel.theModel.getTextureID());
		assertTrue(glIsTexture(texture));
		// The rebuilt shader still draws the ground below the horizon.
		int[] ground = Game.pixel(Main.width / 2, Main.height / 5);
		assertTrue(ground[0] > 100);
	}

	@Test
	public void bPlacesABlockAtTheCamera() throws Exception {
		camera.setPosition(3, 103.5f, 5);
		// One tick refreshes blockCoords from the new position before it is read.
		Game.run(1);
		int x = (int) camera.blockCoords.x, y = (int) camera.blockCoords.y, z = (int) camera.blockCoords.z;
		assertNull(Game.world().getBlock(x, y, z));
		Game.hold(1, VK_B);
		assertNotNull(Game.world().getBlock(x, y, z));
	}

	@Test
	public void mLooksDownAndCentresTheCursor() throws Exception {
		Game.moveMouse(10, 20);
		Game.hold(1, VK_M);
		// Processing messages lets Mouse see where the cursor was moved to.
		Display.processMessages();
		assertEquals(Math.PI / 2, camera.rotation.x, 1e-6);
		assertEquals(Main.width / 2, Mouse.getX(), 1);
		assertEquals(Main.height / 2, Mouse.getY(), 1);
	}

	@Test
	public void numbersPickFaceListsAndPlusMinusTheViewDistance() throws Exception {
		// 9 clears sides to 0, 3 sets bit 3 (8), and 0 adds bit 0, giving 9.
		Game.hold(1, VK_9);
		assertEquals(0, Main.sides);
		Game.hold(1, VK_3);
		assertEquals(8, Main.sides);
		Game.hold(1, VK_0);
		assertEquals(9, Main.sides);
		// With no face list drawn, the window stays black.
		Game.hold(1, VK_9);
		// new int[3] is all zeros: a black pixel.
		assertArrayEquals(new int[3], Game.pixel(Main.width / 2, Main.height / 5));
		Game.hold(1, VK_8);
		// 8 turns on all eight bits.
		assertEquals(0xff, Main.sides);

		float distance = World.viewDistance;
		// Ten ticks of = raise the distance by 0.1 (0.01 per tick), and ten of - bring it back.
		Game.hold(10, VK_EQUALS);
		assertEquals(distance + 0.1f, World.viewDistance, 1e-4f);
		Game.hold(10, VK_MINUS);
		assertEquals(distance, World.viewDistance, 1e-4f);
	}

}
