/*
 * Runs Main in a separate JVM on the same classpath, with appdata pointed at an empty temporary
 * folder. The test polls xdotool until the game's window appears, then checks the title's start-up
 * values and the 854x480 size. A screen capture must show ground near the bottom and black sky at
 * the top. The child process is always killed at the end.
 */
package hexagon;

import static org.junit.Assert.*;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the game in its own process, as java -jar does, and finds its window with xdotool.
 */
public class StartTest {

	/**
	 * A fresh folder for each run means the child starts with no saves.
	 */
	@Rule
	public TemporaryFolder appdata = new TemporaryFolder();

	@Test
	public void startOpensTheWindowWithTheWorldUnderTheCamera() throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "hexagon.Main").inheritIO();
		builder.environment().put("appdata", appdata.getRoot().getPath());
		Process game = builder.start();
		try {
			String window = "";
			// Up to 150 tries, 200 ms apart (about 30 s); xdotool prints nothing until a window
			// with a matching title exists.
			for(int i = 0; i < 150 && window.isEmpty(); i++) {
				Thread.sleep(200);
				window = xdotool("search", "--name", " fps   ms: ");
			}
			String title = xdotool("getwindowname", window);
			// The title is passed as the failure message so that a mismatch shows it; ms needs at
			// least two digits.
			assertTrue(title, title.matches("\\d+ fps   ms: \\d{2,}    C: \\(0\\.0, 102\\.7, 0\\.0\\)    "
					+ "E: \\(.*\\)    R: \\(0\\.0, 0\\.0, 0\\.0\\)    v=5\\.0"));
			// DOTALL is needed because xdotool prints position and geometry on separate lines; the
			// position is the screen corner the capture starts from.
			Matcher geometry = Pattern.compile("Position: (\\d+),(\\d+).*Geometry: 854x480", Pattern.DOTALL)
					.matcher(xdotool("getwindowgeometry", window));
			assertTrue(geometry.find());
			Rectangle area = new Rectangle(Integer.parseInt(geometry.group(1)), Integer.parseInt(geometry.group(2)),
					Main.width, Main.height);
			// The hexagon columns appear below the horizon within the first ticks, under a black sky.
			BufferedImage shot;
			// Up to 50 captures, 100 ms apart, are taken while the pixel 10 rows above the bottom
			// is still opaque black.
			for(int i = 0; (shot = new Robot().createScreenCapture(area)).getRGB(Main.width / 2, Main.height - 10) == 0xFF000000
					&& i < 50; i++)
				Thread.sleep(100);
			assertNotEquals(0xFF000000, shot.getRGB(Main.width / 2, Main.height - 10));
			// BufferedImage rows count from the top, so y = 10 is sky.
			assertEquals(0xFF000000, shot.getRGB(Main.width / 2, 10));
		} finally {
			// Waiting after destroy makes sure the child has exited before the rule deletes its
			// folder.
			game.destroy();
			game.waitFor();
		}
	}

	private static String xdotool(String... args) throws IOException, InterruptedException {
		String[] command = new String[args.length + 1];
		command[0] = "xdotool";
		System.arraycopy(args, 0, command, 1, args.length);
		Process process = new ProcessBuilder(command).start();
		try(InputStream out = process.getInputStream()) {
			// All output is read before waiting, so the child never blocks on a full pipe; trim
			// drops the newline, so no match gives an empty string.
			String printed = new String(out.readAllBytes()).trim();
			process.waitFor();
			return printed;
		}
	}

}
