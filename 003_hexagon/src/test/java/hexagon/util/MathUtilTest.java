package hexagon.util;

import static org.junit.Assert.*;

import hexagon.Game;
import hexagon.Main;
import hexagon.model.HexagonModel;
import hexagon.world.Block;
import hexagon.world.World;

import org.junit.Before;
import org.junit.Test;
import org.lwjgl.util.vector.Vector3f;

public class MathUtilTest {

	@Before
	public void start() throws Exception {
		Game.start();
	}

	/** Where the camera's position puts the middle of a cell, at height y within it. */
	private static Vector3f centre(float x, float y, float z) {
		// At the camera's own height nothing is shrunk.
		Main.main.camera.camY = y - 100;
		return new Vector3f((1 + HexagonModel.x60) * x, y, HexagonModel.y60 * (x + 2 * z));
	}

	@Test
	public void cellCentresMapToTheirCellBothWays() {
		float[][] cells = {{0, 0, 0}, {7, -3, 12}, {-5, 2, 9}, {3, 0, -2}};
		for(float[] cell : cells) {
			Vector3f position = centre(cell[0], 100 + cell[1] + 0.5f, cell[2]);
			Vector3f offset = new Vector3f();
			Vector3f block = MathUtil.toBlockCoords(position, null, offset);
			// z wraps around the ring: -2 is 4094.
			assertEquals(new Vector3f(cell[0], cell[1], MathUtil.superMod((int) cell[2], 4096)), block);
			assertEquals(0, offset.length(), 1e-4f);

			// fromBlockCoords puts the cell where the camera at that position stands.
			Vec3f back = MathUtil.fromBlockCoords(block, new Vector3f(0, 0.5f, 0), null);
			assertEquals(position.x * World.xMult, back.getCyl().x, 1e-4);
			assertEquals(MathUtil.superMod(position.z / HexagonModel.y60 * World.angleHalfHexagon, 2 * Math.PI),
					MathUtil.superMod(back.getCyl().rv / back.getCyl().r, 2 * Math.PI), 1e-6);
		}
	}

	@Test
	public void pointsPastAnEdgeBelongToTheNeighbour() {
		for(int i = 2; i < 8; i++) {
			byte[] o = Block.neighbourOffsets[i];
			Vector3f neighbour = centre(o[0], 100.5f, o[2]);
			for(float share : new float[] {0.45f, 0.55f}) {
				Vector3f point = new Vector3f(neighbour.x * share, neighbour.y, neighbour.z * share);
				Vector3f block = MathUtil.toBlockCoords(point, null, new Vector3f());
				float expected = share < 0.5f ? 0 : 1;
				assertEquals("side " + i, new Vector3f(o[0] * expected, 0,
						MathUtil.superMod((int) (o[2] * expected), 4096)), block);
			}
		}
	}

}
