package melnovia.yura.cydi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crossing rules, on level 22: given A(-2, -0.5), B(1, -0.5) and P(0, -0.5).
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Test
	public void crossingsOfLinesAndCirclesBecomePointsOnceEach() {
		Game.saved().edit().putInt("mediumLevelsOpened", 2).commit();
		Game game = Game.launch();
		game.startLevel(22);
		assertEquals(3, game.points());

		// a release on no point adds nothing
		game.compass(-2, -0.5, -2, 3);
		assertEquals(0, game.constructions());

		// line AB; then the compass on P, released 6 px beside B, snaps to B: radius 1
		game.ruler(-2, -0.5, 1, -0.5);
		game.frames(16);
		game.drag(game.px(0), game.py(-0.5), game.px(1) + 6, game.py(-0.5) - 2);
		assertEquals(1, Level.Steps.get(2).circle.radius, 1e-12);
		assertTrue(game.hasPoint(-1, -0.5));
		assertEquals(4, game.points());

		// circle A through P: crosses the circle on P and the line
		game.compass(-2, -0.5, 0, -0.5);
		double h = Math.sqrt(1 - 0.25 * 0.25);
		assertTrue(game.hasPoint(-0.25, -0.5 + h));
		assertTrue(game.hasPoint(-0.25, -0.5 - h));
		assertTrue(game.hasPoint(-4, -0.5));
		assertEquals(7, game.points());

		// the vertical line x = -0.25 crosses line AB; its crossings with both circles exist already
		game.ruler(-0.25, -0.5 + h, -0.25, -0.5 - h);
		assertTrue(Level.Steps.get(4).line.vertical);
		assertTrue(game.hasPoint(-0.25, -0.5));
		assertEquals(8, game.points());

		// circle on D(-1, -0.5) through P: crosses the circle on P and the vertical line, touches circle A
		game.compass(-1, -0.5, 0, -0.5);
		double v = Math.sqrt(1 - 0.75 * 0.75);
		assertTrue(game.hasPoint(-0.5, -0.5 + Math.sqrt(0.75)));
		assertTrue(game.hasPoint(-0.5, -0.5 - Math.sqrt(0.75)));
		assertTrue(game.hasPoint(-0.25, -0.5 + v));
		assertTrue(game.hasPoint(-0.25, -0.5 - v));
		assertEquals(12, game.points());

		// an oblique line from D through (-0.5, -0.5 + sqrt(0.75)) crosses circle A, the circle on D and
		// the vertical line
		double w = Math.sqrt(0.75), t = (Math.sqrt(13) - 1) / 2, u = (-Math.sqrt(13) - 1) / 2;
		game.ruler(-1, -0.5, -0.5, -0.5 + w);
		assertTrue(game.hasPoint(-1 + 0.5 * t, -0.5 + w * t));
		assertTrue(game.hasPoint(-1 + 0.5 * u, -0.5 + w * u));
		assertTrue(game.hasPoint(-1.5, -0.5 - w));
		assertTrue(game.hasPoint(-0.25, -0.5 + 1.5 * w));
		assertEquals(16, game.points());
		assertEquals(6, game.constructions());
	}
}
