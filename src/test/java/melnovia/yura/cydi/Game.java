package melnovia.yura.cydi;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives FullscreenActivity under Robolectric as its user and its screen would: touches go to the
 * activity, and each frame is drawn with the level's Draw on a bitmap, as FastRenderView.run does
 * on the surface that Robolectric does not have. The game reads the real clock, so a frame also
 * waits out its 20 ms.
 */
class Game {
	static final int FRAME_MS = 20;

	ActivityController<FullscreenActivity> controller;
	FullscreenActivity activity;
	Bitmap screen;
	Canvas canvas;
	long downTime, lastFrame;
	float[] xs = new float[2], ys = new float[2];
	int fingers = 0;

	/** A new process: the statics that one would start with, then the launch. */
	static Game launch() {
		// MediaPlayer has no decoder here: the host registers its media, an hour long, so that the
		// looping music does not reach its end during a run.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Level.levelNumber = 0;
		LevelsMenu.pageNum = 0;
		LevelsMenu.offset = 0;
		FullscreenActivity.playerVolume = 0;
		Level.menuMusic = null;
		Game game = new Game();
		game.start();
		return game;
	}

	/** The game's saved preferences. */
	static SharedPreferences saved() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("gameInfo", Context.MODE_PRIVATE);
	}

	/** A launch with the first page's levels opened up to level n. */
	static Game launchWithEasyOpened(int n) {
		saved().edit().putInt("easyLevelsOpened", n).commit();
		return launch();
	}

	void start() {
		controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		activity = controller.get();
		waitLoaded();
		screen = Bitmap.createBitmap(FullscreenActivity.screenWidth, FullscreenActivity.screenHeight,
				Bitmap.Config.ARGB_8888);
		canvas = new Canvas(screen);
	}

	/** Waits for the LoadViewTask to build the game view. */
	void waitLoaded() {
		long deadline = System.currentTimeMillis() + 180000;
		while (!activity.loaded) {
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("the game did not load");
			idle();
			sleep(10);
		}
		idle();
	}

	void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) {
			sleep(lastFrame + FRAME_MS - System.currentTimeMillis());
			lastFrame = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			// as FastRenderView.run, which draws while the view is running
			if (FullscreenActivity.renderView.running)
				FastRenderView.level.Draw(canvas);
		}
	}

	/** Frames until the menu in front has faded in, and any change of menu is over. */
	void settle() {
		for (int i = 0; i < 200 && (Level.newMenuNumber != -1 || !Level.currentMenu.isShowed()); i++)
			frames(1);
		frames(1);
	}

	/** Taps the middle of a menu button and waits for what it starts. */
	void press(Button b) {
		settle();
		tap(b.x + b.width / 2f, b.y + b.height / 2f);
		settle();
	}

	/** From the main menu through the level select to level n, which must be opened. */
	void startLevel(int n) {
		press(((MainMenu) Level.currentMenu).button);
		LevelsMenu levels = (LevelsMenu) Level.currentMenu;
		while (LevelsMenu.pageNum < (n - 1) / 20) {
			press(levels.next);
			frames(levels.stepsCount);
		}
		Button cell = levels.nums[n - 1];
		tap(cell.x + LevelsMenu.offset + cell.width / 2f, cell.y + cell.height / 2f);
		settle();
	}

	/** Frames until the finished screen shows. */
	void finish() {
		for (int i = 0; i < 300 && !Level.currentMenu.finished; i++)
			frames(1);
		settle();
	}

	/**
	 * The compass and the ruler between plane points, each after the 300 ms in which a press on
	 * the point last tapped would start a line.
	 */
	void compass(double x0, double y0, double x1, double y1) {
		frames(16);
		drag(px(x0), py(y0), px(x1), py(y1));
	}

	void ruler(double x0, double y0, double x1, double y1) {
		frames(16);
		doubleDrag(px(x0), py(y0), px(x1), py(y1));
	}

	void down(float x, float y) {
		downTime = android.os.SystemClock.uptimeMillis();
		xs[0] = x; ys[0] = y; fingers = 1;
		send(MotionEvent.ACTION_DOWN);
	}

	void move(float x, float y) {
		xs[0] = x; ys[0] = y;
		send(MotionEvent.ACTION_MOVE);
	}

	void up() {
		send(fingers == 2 ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_UP);
		fingers--;
		if (fingers == 1) { xs[0] = xs[1]; ys[0] = ys[1]; }
	}

	void down2(float x, float y) {
		xs[1] = x; ys[1] = y; fingers = 2;
		send(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
	}

	void move2(float x, float y) {
		xs[1] = x; ys[1] = y;
		send(MotionEvent.ACTION_MOVE);
	}

	void up2() {
		send(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT));
		fingers = 1;
	}

	void tap(float x, float y) {
		down(x, y);
		up();
	}

	/** Press a point, drag to another, release: the compass. */
	void drag(float x0, float y0, float x1, float y1) {
		down(x0, y0);
		for (int i = 1; i <= 4; i++)
			move(x0 + (x1 - x0) * i / 4, y0 + (y1 - y0) * i / 4);
		up();
	}

	/** Tap a point, then press it again at once and drag: the ruler. */
	void doubleDrag(float x0, float y0, float x1, float y1) {
		tap(x0, y0);
		drag(x0, y0, x1, y1);
	}

	private void send(int action) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
		for (int i = 0; i < fingers; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = ys[i];
		}
		MotionEvent e = MotionEvent.obtain(downTime, android.os.SystemClock.uptimeMillis(), action, fingers,
				props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		activity.dispatchTouchEvent(e);
		e.recycle();
		idle();
	}

	void pause() {
		controller.pause();
		idle();
	}

	void resume() {
		controller.resume();
		waitLoaded();
	}

	/** A new activity over the same saved data and the same process. */
	void restart() {
		controller.pause().stop().destroy();
		idle();
		start();
	}

	/** Pixel of a plane point at the start camera. */
	int px(double x) {
		return FastRenderView.level.calc.getPixelX(x);
	}

	int py(double y) {
		return FastRenderView.level.calc.getPixelY(y);
	}

	int constructions() {
		int n = 0;
		for (int i = 1; i < Level.Steps.size(); i++)
			if (!Level.Steps.get(i).undo)
				n++;
		return n;
	}

	int points() {
		int n = 0;
		for (Step step : Level.Steps)
			if (!step.undo)
				n += step.Points.size();
		return n;
	}

	boolean hasPoint(double x, double y) {
		Point p = new Point(x, y, 0, 0);
		for (Step step : Level.Steps)
			if (!step.undo)
				for (Point q : step.Points)
					if (q.equals(p))
						return true;
		return false;
	}

	static int reached() {
		int n = 0;
		for (boolean b : Level.reachedLines) n += b ? 1 : 0;
		for (boolean b : Level.reachedCircles) n += b ? 1 : 0;
		for (boolean b : Level.reachedPoints) n += b ? 1 : 0;
		return n;
	}

	static int targets() {
		return Level.targetLines.size() + Level.targetCircles.size() + Level.targetPoints.size();
	}

	boolean musicPlaying() {
		return Level.menuMusic != null && Level.menuMusic.isPlaying();
	}

	boolean bannerVisible() {
		return FullscreenActivity.adView.getVisibility() == View.VISIBLE;
	}

	String state() {
		return "menu " + Level.menuNumber + ", level " + Level.levelNumber
				+ ", constructions " + constructions() + ", points " + points()
				+ ", targets reached " + reached() + "/" + targets()
				+ ", done " + Level.done + ", paused " + Level.paused
				+ ", music " + (musicPlaying() ? "playing" : "silent") + ", sound " + (Level.soundOn ? "on" : "off")
				+ ", opened " + Constants.EASY_LEVELS_OPENED + "/" + Constants.MEDIUM_LEVELS_OPENED + "/" + Constants.HARD_LEVELS_OPENED
				+ ", banner " + (bannerVisible() ? "visible" : "hidden");
	}

	void shot(File file) throws Exception {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	static void sleep(long ms) {
		if (ms <= 0)
			return;
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
