/*
 * Checks a first launch. Exactly one load task must run, and the three menus must report full
 * progress. The pictures each menu needs must be written to the external image cache. The game
 * view must exist, and after settling the main menu must be in front and fully shown.
 */
package melnovia.yura.cydi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launchRendersAndCachesTheMenusOnceThenShowsTheMainMenu() {
		// A second load beside the first rewrites the cached pictures while the menus read them.
		AtomicInteger loads = new AtomicInteger();
		// Counts each task handed to the executor and still passes it on to the serial executor,
		// so the tasks run in order as usual.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			loads.incrementAndGet();
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		});
		Game game = Game.launch();
		assertEquals(1, loads.get());
		// A progress of 100 marks each menu as fully loaded.
		assertEquals(100, MainMenu.loadingProgress);
		assertEquals(100, LevelsMenu.loadingProgress);
		assertEquals(100, GameMenu.loadingProgress);
		File cache = new File(Environment.getExternalStorageDirectory() + Constants.imagesPath);
		for (String name : new String[] { "MainMenu", "PlayAnimation_45", "LevelsPage", "LevelsMenuNext", "GameMenu",
				"pauseOffOff", "FinishedMenu", "FinishedLastLevel", "TutorialFingerPressed" })
			assertTrue(name, new File(cache, name).length() > 0);
		assertTrue(game.activity.findViewById(R.id.fastRenderView) instanceof FastRenderView);
		game.settle();
		assertEquals(0, Level.menuNumber);
		assertTrue(Level.currentMenu instanceof MainMenu);
		assertTrue(Level.currentMenu.isShowed());
		// The loading screen's repaint ends with the load.
		assertFalse(FullscreenActivity.handler.hasCallbacks(game.activity.updateProgress));
	}
}
