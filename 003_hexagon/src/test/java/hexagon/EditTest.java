package hexagon;

import static java.awt.event.InputEvent.*;
import static java.awt.event.KeyEvent.VK_M;
import static org.junit.Assert.*;

import hexagon.world.Block;

import org.junit.Before;
import org.junit.Test;

public class EditTest {

	private Block hovered;

	/** Looks straight down at the block below the middle of the window. */
	@Before
	public void lookDown() throws Exception {
		Game.start().camera.rotation.x = (float) Math.PI / 2;
		Game.run(20);
		hovered = Main.mousePicker.getHoverBlock();
		assertNotNull(hovered);
		assertEquals(0, Main.mousePicker.getHoverSide());
	}

	private static void click(int button) throws Exception {
		Game.robot.mousePress(button);
		Game.release();
		Game.run(1);
		Game.robot.mouseRelease(button);
		Game.release();
		Game.run(2);
	}

	@Test
	public void hoveredBlockGlows() throws Exception {
		int[] glowing = Game.pixel(Main.width / 2, Main.height / 2);
		// Another block is hovered now, and the one in the middle is drawn as it is.
		Game.moveMouse(Main.width / 2 + 400, Main.height / 2);
		Game.run(1);
		assertNotSame(hovered, Main.mousePicker.getHoverBlock());
		int[] plain = Game.pixel(Main.width / 2, Main.height / 2);
		// texture × tint × 1.5, up to white
		assertEquals(Math.min(255, plain[1] * 1.5), glowing[1], 2);
		// Past the reach, nothing is hovered.
		Game.main.camera.position.y += 20;
		Game.run(1);
		assertNull(Main.mousePicker.getHoverBlock());
	}

	@Test
	public void leftClickRemovesTheBlockAndShowsTheFacesItCovered() throws Exception {
		int x = hovered.x(), y = hovered.y(), z = hovered.z();
		click(BUTTON1_DOWN_MASK);
		assertNull(Game.world().getBlock(x, y, z));
		int neighbours = 0;
		for(int i = 0; i < 8; i++) {
			byte[] o = Block.neighbourOffsets[i];
			Block b = Game.world().getBlock(x + o[0], y + o[1], z + o[2]);
			if(b != null) {
				neighbours++;
				// the side of b that faces the removed block
				int facing = i < 2 ? 1 - i : (i + 1) % 6 + 2;
				assertNotEquals(0, b.sidesToRender() & 1 << facing);
			}
		}
		assertTrue(neighbours > 0);
	}

	@Test
	public void rightClickPlacesABlockOnTheHoveredFace() throws Exception {
		int x = hovered.x(), y = hovered.y(), z = hovered.z();
		assertNull(Game.world().getBlock(x, y + 1, z));
		click(BUTTON3_DOWN_MASK);
		Block placed = Game.world().getBlock(x, y + 1, z);
		assertNotNull(placed);
		assertSame(placed, Main.mousePicker.getHoverBlock());
		// The covered top of the block below is no longer drawn.
		assertEquals(0, hovered.sidesToRender() & 1);
	}

	@Test
	public void aRayDownTheAxisOfAColumnHoversNothing() throws Exception {
		// M centres the cursor exactly, and the camera stands on the axis of column 0, 0.
		Game.hold(1, VK_M);
		Game.run(1);
		assertNull(Main.mousePicker.getHoverBlock());
		click(BUTTON1_DOWN_MASK);
		assertNotNull(Game.world().getBlock(hovered.x(), hovered.y(), hovered.z()));
	}

}
