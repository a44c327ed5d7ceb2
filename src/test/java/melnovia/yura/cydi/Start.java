/*
 * Plays a script of touch, frame and lifecycle commands against a launched game, one command per
 * line. Blank lines and lines starting with # are skipped. Any other unknown word throws, naming
 * the line number. A shot command saves the bitmap as a PNG and prints the game state.
 */
package melnovia.yura.cydi;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game and plays the script named by -Dscript (see README.md), saving
 * shots under -Dshots (target/shots by default). Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		File shots = new File(System.getProperty("shots", "target/shots"));
		Game game = Game.launch();
		int lineNumber = 0;
		for (String line : Files.readAllLines(new File(System.getProperty("script")).toPath())) {
			lineNumber++;
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#"))
				continue;
			// x and y are parsed only when at least two more words follow, and are 0 otherwise.
			// For example, "up 300 1000" first moves to (300, 1000) and then lifts, while "up"
			// alone lifts where the finger is.
			float x = w.length > 2 ? Float.parseFloat(w[1]) : 0, y = w.length > 2 ? Float.parseFloat(w[2]) : 0;
			switch (w[0]) {
				case "down": game.down(x, y); break;
				case "move": game.move(x, y); break;
				case "up": if (w.length > 2) game.move(x, y); game.up(); break;
				case "down2": game.down2(x, y); break;
				case "move2": game.move2(x, y); break;
				case "up2": if (w.length > 2) game.move2(x, y); game.up2(); break;
				// frames needs a count in its second word.
				case "frames": game.frames(Integer.parseInt(w[1])); break;
				case "pause": game.pause(); break;
				case "resume": game.resume(); break;
				case "restart": game.restart(); break;
				case "shot":
					game.shot(new File(shots, w[1] + ".png"));
					System.out.println("shot " + w[1] + ": " + game.state());
					break;
				default: throw new IllegalArgumentException("line " + lineNumber + ": " + line);
			}
		}
	}
}
