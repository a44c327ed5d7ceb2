/*
 * Drives whole game sessions under Robolectric through Game, which turns plane coordinates into
 * touches on the activity and draws frames. Each test checks what compass drags and ruler double
 * drags leave in the static state of Level and Constants, and in the saved preferences. Level
 * progress is written to the preferences before Game.launch, so that later levels can be selected.
 * Constructions are read from Level.Steps from index 1 on, because Game.constructions does not
 * count the entry at index 0.
 */
package melnovia.yura.cydi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstructionTest {
	/**
	 * √3: the circles of radius 2 on (-1, -1) and (1, -1) cross at (0, √3 − 1), and the undo test
	 * draws its line through that point.
	 */
	static final double S3 = Math.sqrt(3);

	/** Taps where the finished screen of a middle level has its next button, and waits. */
	static void tapWhereNextIs(Game game, GameMenu menu) {
		// The x works out to three quarters of the width: for a width of 1080 it is 1080 × 11 / 12
		// − 1080 / 6 = 990 − 180 = 810. The y is 10 px below the top of the first finished button.
		game.tap(FullscreenActivity.screenWidth * 11 / 12 - FullscreenActivity.screenWidth / 6, menu.finishedButtons[0].y + 10);
		game.settle();
	}

	@Test
	public void compassDrawsTheCircleAndFinishesLevel1() {
		Game game = Game.launch();
		game.startLevel(1);
		game.compass(0, 0, 2, 0);
		assertEquals(2, Level.Steps.size());
		Circle circle = Level.Steps.get(1).circle;
		assertEquals(0, circle.center.getX(), 0);
		assertEquals(2, circle.radius, 0);
		assertTrue(Level.reachedCircles.get(0));
		assertTrue(Level.done);
	}

	@Test
	public void rulerDrawsTheLineOnceAndADragWithoutDoubleTapIsACircle() {
		Game game = Game.launchWithEasyOpened(11);
		game.startLevel(11);
		game.ruler(-1.5, 0.5, 1.5, 0.5);
		assertEquals(1, game.constructions());
		Line line = Level.Steps.get(1).line;
		// A horizontal line at y = 0.5 is expected to have k 0 and kb 0.5.
		assertEquals(0, line.k, 1e-12);
		assertEquals(0.5, line.kb, 1e-12);
		// The frames keep the next press from counting as a second tap of the last stroke. The
		// reversed ruler over the same line then adds no construction.
		game.frames(20);
		game.ruler(1.5, 0.5, -1.5, 0.5);
		assertEquals(1, game.constructions());
		game.frames(20);
		game.compass(-1.5, 0.5, 1.5, 0.5);
		assertEquals(2, game.constructions());
		assertEquals(3, Level.Steps.get(2).circle.radius, 1e-12);
	}

	/** When the cached level-select page was last written. */
	static long pageWritten() {
		return new File(Environment.getExternalStorageDirectory() + Constants.imagesPath, "LevelsPage").lastModified();
	}

	@Test
	public void finishingOpensSavesAndOffersTheNextLevelButAfterA20thOnlyBack() {
		Game game = Game.launch();
		game.startLevel(1);
		long written = pageWritten();
		game.compass(0, 0, 2, 0);
		game.finish();
		assertTrue(Level.currentMenu.finished);
		assertEquals(2, Constants.EASY_LEVELS_OPENED);
		assertEquals(2, Game.saved().getInt("easyLevelsOpened", 1));
		// Polls for up to 100 × 50 ms = 5 s, so the page may be rewritten after finish has
		// returned.
		for (int i = 0; i < 100 && pageWritten() == written; i++)
			Game.sleep(50);
		assertTrue(pageWritten() > written);
		game.press(((GameMenu) Level.currentMenu).finishedButtons[1]);
		assertEquals(2, Level.levelNumber);
		assertEquals(2, Level.menuNumber);
		assertFalse(Level.done);

		// Saves 20 opened levels and restarts, so the new activity reads that value. Two compass
		// strokes then finish level 20.
		Game.saved().edit().putInt("easyLevelsOpened", 20).commit();
		game.restart();
		game.startLevel(20);
		game.compass(-1, -1.5, 1, -0.5);
		game.compass(0.5, 1.5, 1, -0.5);
		game.finish();
		GameMenu menu = (GameMenu) Level.currentMenu;
		assertEquals(1, menu.finishedButtons.length);
		tapWhereNextIs(game, menu);
		assertEquals(2, Level.menuNumber);
		assertEquals(20, Constants.EASY_LEVELS_OPENED);
		game.press(menu.finishedButtons[0]);
		assertEquals(1, Level.menuNumber);
	}

	@Test
	public void theLastLevelOpensNothingAndOffersOnlyTheWayBack() {
		// All ten hard levels are opened here; level 50 needs eight strokes to finish.
		Game.saved().edit().putInt("hardLevelsOpened", 10).commit();
		Game game = Game.launch();
		game.startLevel(50);
		game.compass(0, 1, 0.8, 1);
		game.compass(0, 1, 0, -1.5);
		game.compass(0, -1.5, 0, 1);
		game.ruler(-2.1651, -0.25, 2.1651, -0.25);
		game.ruler(0, 1, 0, -1.5);
		game.compass(0, -0.25, 0, 1);
		game.ruler(0, -1.5, -0.7579, 0.744);
		game.ruler(0, -1.5, 0.7579, 0.744);
		game.finish();
		assertEquals(10, Constants.HARD_LEVELS_OPENED);
		GameMenu menu = (GameMenu) Level.currentMenu;
		tapWhereNextIs(game, menu);
		assertEquals(50, Level.levelNumber);
		game.press(menu.finishedButtons[0]);
		assertEquals(1, Level.menuNumber);
		LevelsMenu levels = (LevelsMenu) Level.currentMenu;
		Button eleventh = levels.nums[42];
		// Aims two rows, each of cell height plus space, below nums[42] at the current page
		// offset. The menu stays at 1, so no level starts from that spot.
		game.tap(eleventh.x + LevelsMenu.offset + eleventh.width / 2f, eleventh.y + 2 * (eleventh.height + LevelsMenu.space));
		game.settle();
		assertEquals(1, Level.menuNumber);
	}

	@Test
	public void undoTakesBackTheNewestConstructionItsPointsAndWhatItReached() {
		Game game = Game.launchWithEasyOpened(14);
		game.startLevel(14);
		assertNull(((GameMenu) Level.currentMenu).tutorial);
		game.compass(-1, -1, 1, -1);
		game.compass(1, -1, -1, -1);
		game.ruler(-1, -1, 0, S3 - 1);
		assertEquals(3, game.constructions());
		assertTrue(Level.reachedLines.get(1));
		// The line from (-1, -1) through the crossing meets the circle on (-1, -1) again at (-2,
		// -1 − √3), which is 2 from its center.
		assertTrue(game.hasPoint(-2, -1 - S3));
		game.press(((GameMenu) Level.currentMenu).gameButtons[0]);
		// Undo marks the step at once and takes away its points and reached targets. After 40
		// frames the step is gone from Steps, which leaves the base entry and two circles.
		assertEquals(2, game.constructions());
		assertFalse(Level.reachedLines.get(1));
		assertFalse(game.hasPoint(-2, -1 - S3));
		assertTrue(game.hasPoint(0, S3 - 1));
		game.frames(40);
		assertEquals(3, Level.Steps.size());
	}

	@Test
	public void levels1And2ShowTheirGestureAndLevel3None() {
		Game game = Game.launchWithEasyOpened(3);
		int[] types = new int[3];
		for (int n = 1; n <= 3; n++) {
			game.startLevel(n);
			Tutorial tutorial = ((GameMenu) Level.currentMenu).tutorial;
			types[n - 1] = tutorial == null ? 0 : tutorial.tutorialType;
			game.frames(5);
			// Each pass goes back to the main menu through pause, the level select and its prev
			// button, because startLevel begins by pressing the main menu's button.
			GameMenu menu = (GameMenu) Level.currentMenu;
			game.press(menu.gameButtons[1]);
			game.press(menu.pauseButtons[0]);
			game.press(((LevelsMenu) Level.currentMenu).prev);
		}
		assertEquals(1, types[0]);
		assertEquals(2, types[1]);
		assertEquals(0, types[2]);
	}
}
