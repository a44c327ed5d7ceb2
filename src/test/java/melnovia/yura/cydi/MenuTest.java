/*
 * Uses Game to press menu buttons, pan, pinch and pause the activity, then checks the static state
 * of Level, LevelsMenu, Calculations and FullscreenActivity, the saved preferences and the
 * shadowed media. idleFor advances the main looper's clock without drawing frames; it is used
 * where the music fade or a delayed callback must run. pan and pinch are built from the raw finger
 * events in Game, so the touch order matches what the activity receives from a real screen.
 */
package melnovia.yura.cydi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
	/**
	 * Runs the main looper's posted work for the given number of seconds of looper time, with no
	 * frames drawn.
	 */
	static void idleFor(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void playButtonOpensTheLevelSelectAndATapBesideItDoesNothing() {
		Game game = Game.launch();
		game.settle();
		Button play = ((MainMenu) Level.currentMenu).button;
		// Ten pixels left of the play button leaves the main menu in front and the banner hidden.
		game.tap(play.x - 10, play.y + play.height / 2f);
		game.frames(30);
		assertEquals(0, Level.menuNumber);
		assertFalse(game.bannerVisible());
		game.press(play);
		assertEquals(1, Level.menuNumber);
		assertTrue(Level.currentMenu instanceof LevelsMenu);
		assertTrue(game.bannerVisible());
	}

	@Test
	public void levelSelectSlidesPagesStartsOpenedLevelsOnlyAndGoesBack() {
		Game game = Game.launch();
		game.settle();
		game.press(((MainMenu) Level.currentMenu).button);
		LevelsMenu menu = (LevelsMenu) Level.currentMenu;
		// The prev button on the level select leads back to the main menu, which hides the banner
		// again.
		game.press(menu.prev);
		assertEquals(0, Level.menuNumber);
		assertFalse(game.bannerVisible());

		game.press(((MainMenu) Level.currentMenu).button);
		menu = (LevelsMenu) Level.currentMenu;
		int width = FullscreenActivity.screenWidth;
		// Each page slide needs stepsCount frames and moves the offset by one screen width: page 1
		// is at −width and page 2 at −2 × width.
		game.press(menu.next);
		game.frames(menu.stepsCount);
		assertEquals(-width, LevelsMenu.offset);
		game.press(menu.next);
		game.frames(menu.stepsCount);
		assertEquals(2, LevelsMenu.pageNum);
		assertEquals(-2 * width, LevelsMenu.offset);
		game.press(menu.prev);
		game.frames(menu.stepsCount);
		assertEquals(1, LevelsMenu.pageNum);
		assertEquals(-width, LevelsMenu.offset);

		// On page 1, nums[20] is level 21 and nums[21] is level 22. Both tap positions subtract
		// the width because the offset is −width on that page.
		Button locked = menu.nums[21], opened = menu.nums[20];
		game.tap(locked.x - width + locked.width / 2f, locked.y + locked.height / 2f);
		game.settle();
		assertEquals(1, Level.menuNumber);
		game.tap(opened.x - width + opened.width / 2f, opened.y + opened.height / 2f);
		game.settle();
		assertEquals(2, Level.menuNumber);
		assertEquals(21, Level.levelNumber);
		// Level 21 starts with three given points.
		assertEquals(3, game.points());
	}

	/** One finger from (300, 1000) by (-dx, -dy): the first move only marks where it starts. */
	static void pan(Game game, float dx, float dy) {
		// The first move to the same spot only sets where the pan starts. The second move then
		// shifts the finger by (−dx, −dy).
		game.down(300, 1000);
		game.move(300, 1000);
		game.move(300 - dx, 1000 - dy);
		game.up();
	}

	/** Two fingers at x0 and x1 on row y, then the second moves to x2. */
	static void pinch(Game game, float x0, float x1, float x2, float y) {
		// Both fingers move in place first, and then only the second one moves. This changes the
		// finger distance from x1 − x0 to x2 − x0.
		game.down(x0, y);
		game.down2(x1, y);
		game.move(x0, y);
		game.move2(x1, y);
		game.move2(x2, y);
		game.up2();
		game.up();
	}

	@Test
	public void fromLevel3OnOneFingerPansAndTwoFingersZoomWithinBounds() {
		Game game = Game.launchWithEasyOpened(3);
		game.startLevel(2);
		Calculations calc = FastRenderView.level.calc;
		double cx = calc.realCx, scale = calc.realScale;
		// On level 2 the camera stays where it is: neither the pan nor the pinch changes it.
		pan(game, 100, 100);
		assertEquals(cx, calc.realCx, 0);
		pinch(game, 300, 400, 500, 1000);
		assertEquals(scale, calc.realScale, 0);

		GameMenu menu = (GameMenu) Level.currentMenu;
		// The test returns to the main menu, because startLevel begins there.
		game.press(menu.gameButtons[1]);
		game.press(menu.pauseButtons[0]);
		game.press(((LevelsMenu) Level.currentMenu).prev);
		game.startLevel(3);
		calc = FastRenderView.level.calc;
		cx = calc.realCx;
		double cy = calc.realCy;
		scale = calc.realScale;
		pan(game, 100, 100);
		// A 100 px pan moves the center by 100 / scale plane units on each axis; at a scale of 100
		// that is 1 unit.
		assertEquals(cx + 100 / scale, calc.realCx, 1e-9);
		assertEquals(cy + 100 / scale, calc.realCy, 1e-9);

		pinch(game, 300, 400, 500, 1000);
		// The finger distance grows from 100 to 200, which doubles the scale.
		assertEquals(2 * scale, calc.realScale, 1e-9);

		for (int i = 0; i < 12; i++)
			pinch(game, 355, 365, 465, 640);
		assertTrue(calc.realScale >= 120 && calc.realScale < 120 * 11);
		double top = calc.realScale;
		// Another pinch at that bound leaves the scale exactly as it was.
		pinch(game, 355, 365, 465, 640);
		assertEquals(top, calc.realScale, 0);
	}

	@Test
	public void pauseMenuStopsConstructionTogglesAndSavesMusicAndSoundRetriesAndGoesBack() {
		Game game = Game.launchWithEasyOpened(3);
		game.startLevel(3);
		GameMenu menu = (GameMenu) Level.currentMenu;
		game.press(menu.gameButtons[1]);
		assertTrue(Level.paused);
		// While paused, a compass drag adds nothing.
		game.compass(1, 1.5, -1.5, -1);
		assertEquals(0, game.constructions());

		game.press(menu.pauseButtons[2]);
		assertFalse(Level.musicOn);
		// The default passed to getBoolean is the opposite of the expected value, so the check
		// passes only if the key was written.
		assertFalse(Game.saved().getBoolean("isMusicOn", true));
		assertFalse(game.musicPlaying());
		game.press(menu.pauseButtons[2]);
		assertTrue(Level.musicOn);
		assertTrue(Game.saved().getBoolean("isMusicOn", false));
		assertTrue(game.musicPlaying());
		game.press(menu.pauseButtons[3]);
		assertFalse(Level.soundOn);
		assertFalse(Game.saved().getBoolean("isSoundOn", true));

		// pauseButtons[4] resumes, and a drag draws again. pauseButtons[1] restarts the same level
		// with no constructions and unpaused.
		game.press(menu.pauseButtons[4]);
		assertFalse(Level.paused);
		game.compass(-1.5, -1, 1, 1.5);
		assertEquals(1, game.constructions());

		game.press(menu.gameButtons[1]);
		game.press(menu.pauseButtons[1]);
		assertEquals(2, Level.menuNumber);
		assertEquals(3, Level.levelNumber);
		assertEquals(0, game.constructions());
		assertFalse(Level.paused);

		menu = (GameMenu) Level.currentMenu;
		game.press(menu.gameButtons[1]);
		game.press(menu.pauseButtons[0]);
		assertEquals(1, Level.menuNumber);
	}

	@Test
	public void aRestartReadsTheSavedProgressMusicAndSound() {
		Game game = Game.launch();
		game.startLevel(1);
		game.compass(0, 0, 2, 0);
		game.finish();
		game.press(((GameMenu) Level.currentMenu).finishedButtons[1]);
		GameMenu menu = (GameMenu) Level.currentMenu;
		game.press(menu.gameButtons[1]);
		game.press(menu.pauseButtons[2]);
		game.press(menu.pauseButtons[3]);

		// The statics are set against the saved values before the restart, so the checks after it
		// show they were read back from the preferences.
		Constants.EASY_LEVELS_OPENED = 1;
		Level.musicOn = Level.soundOn = true;
		game.restart();
		assertEquals(2, Constants.EASY_LEVELS_OPENED);
		assertFalse(Level.musicOn);
		assertFalse(Level.soundOn);
		// Five seconds of looper time would let the music start if it were going to.
		idleFor(5);
		assertFalse(game.musicPlaying());
		game.settle();
		game.startLevel(2);
		assertEquals(2, Level.levelNumber);
	}

	@Test
	public void musicFadesInAndOutWithTheAppAndEffectsPlayOnlyWithSoundOn() {
		Game game = Game.launch();
		// After 5 s the volume has faded to 1.0. Pausing fades it to 0 and stops the music.
		// Resuming starts a new player and releases the old one, which reaches END.
		idleFor(5);
		assertTrue(game.musicPlaying());
		assertEquals(1.0, FullscreenActivity.playerVolume, 0);
		game.pause();
		idleFor(5);
		assertEquals(0.0, FullscreenActivity.playerVolume, 0);
		assertFalse(game.musicPlaying());
		MediaPlayer paused = Level.menuMusic;
		game.resume();
		idleFor(5);
		assertTrue(game.musicPlaying());
		assertEquals(1.0, FullscreenActivity.playerVolume, 0);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).getState());

		game.startLevel(1);
		assertTrue(shadowOf(FastRenderView.level.soundPool).wasResourcePlayed(R.raw.button_pressed));
		shadowOf(FastRenderView.level.soundPool).clearPlayed();
		// Tapping the plane point (2, 0) plays point_touched while sound is on. With sound off,
		// neither that tap nor finishing level 1 plays an effect.
		game.tap(game.px(2), game.py(0));
		assertTrue(shadowOf(FastRenderView.level.soundPool).wasResourcePlayed(R.raw.point_touched));
		shadowOf(FastRenderView.level.soundPool).clearPlayed();
		Level.soundOn = false;
		game.tap(game.px(2), game.py(0));
		game.compass(0, 0, 2, 0);
		assertTrue(Level.done);
		assertFalse(shadowOf(FastRenderView.level.soundPool).wasResourcePlayed(R.raw.point_touched));
		assertFalse(shadowOf(FastRenderView.level.soundPool).wasResourcePlayed(R.raw.level_finished));
	}

	@Test
	public void withMusicSavedOffNoMusicStartsAndPausingTheAppIsSafe() {
		Game.saved().edit().putBoolean("isMusicOn", false).commit();
		Game game = Game.launch();
		idleFor(5);
		// With music saved off, no player is created, and a pause and resume leave the music
		// silent.
		assertNull(Level.menuMusic);
		game.pause();
		idleFor(5);
		game.resume();
		assertFalse(game.musicPlaying());
	}

	@Test
	public void pausingStopsRenderingAndPausingWhileLoadingCancelsTheLoad() {
		Game game = Game.launch();
		FastRenderView view = FullscreenActivity.renderView;
		game.pause();
		// Pausing stops the render view's drawing, and resuming starts it again.
		assertFalse(view.running);
		game.resume();
		assertTrue(view.running);

		// This activity is paused before its load completes. That cancels the load task, and the
		// resume starts a new one that does finish.
		Game loading = new Game();
		loading.controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		loading.activity = loading.controller.get();
		// The task is cast through Object to reach isCancelled.
		AsyncTask<?, ?, ?> first = (AsyncTask<?, ?, ?>) (Object) loading.activity.loadViewTask;
		loading.controller.pause();
		assertTrue(first.isCancelled());
		assertFalse(loading.activity.loaded);
		loading.controller.resume();
		assertNotEquals(first, loading.activity.loadViewTask);
		loading.waitLoaded();
		assertTrue(loading.activity.loaded);

		// A destroyed loading screen is not repainted on.
		FullscreenActivity gone = Robolectric.buildActivity(FullscreenActivity.class).setup().pause().stop().destroy().get();
		// After a second of looper time, no progress repaint is pending for the destroyed
		// activity.
		idleFor(1);
		assertFalse(FullscreenActivity.handler.hasCallbacks(gone.updateProgress));
	}

	@Test
	public void bannerHidesOnTheMainMenuAndAnInterstitialFollowsLevels10AndUp() {
		Game game = Game.launchWithEasyOpened(10);
		final int[] shown = { 0 };
		// The interstitial is replaced with one that counts its show calls.
		FullscreenActivity.interstitial = new InterstitialAd(game.activity) {
			@Override
			public void show() {
				shown[0]++;
				super.show();
			}
		};
		FullscreenActivity.interstitial.loadAd(new AdRequest.Builder().build());
		game.settle();
		assertFalse(game.bannerVisible());
		game.startLevel(9);
		assertTrue(game.bannerVisible());
		// One ruler and one compass finish level 9 with no interstitial shown. Finishing level 10
		// shows exactly one.
		game.ruler(1, -1.5, 0.5, 0);
		game.compass(0.5, 0, 1, -1.5);
		game.finish();
		assertEquals(0, shown[0]);
		game.press(((GameMenu) Level.currentMenu).finishedButtons[1]);
		assertEquals(10, Level.levelNumber);
		game.compass(-1, 0.5, 0.5, -1);
		game.compass(0.5, -1, -1, 0.5);
		game.finish();
		assertEquals(1, shown[0]);
	}
}
