/*
 * Shows a loading screen while a background task reads saved progress and settings and prepares
 * the menus and tutorial, then switches to the game layout with its render view and ads. DrawView
 * paints the loading image, and updateProgress repaints it until loading ends. Static runnables
 * posted on the shared handler let other code show ads, toggle the banner and fade the menu music
 * on the UI thread. onPause and onResume either pause and resume the renderer or cancel and
 * restart loading, depending on loaded.
 */
package melnovia.yura.cydi;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class FullscreenActivity extends Activity {

	/**
	 * Relies on width and height already set by the DrawView constructor, which onCreate runs
	 * before onResume starts this task; onPostExecute runs on the UI thread.
	 */
	private class LoadViewTask extends AsyncTask<Void, Integer, Void> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... params) {
			synchronized (this) {

				// Missing keys default to one opened level per difficulty and to music and sound
				// on, so a first launch starts with those values.
				SharedPreferences settings = context.getSharedPreferences(
						"gameInfo", Context.MODE_PRIVATE);
				Constants.EASY_LEVELS_OPENED = settings.getInt(
						"easyLevelsOpened", 1);
				Constants.MEDIUM_LEVELS_OPENED = settings.getInt(
						"mediumLevelsOpened", 1);
				Constants.HARD_LEVELS_OPENED = settings.getInt(
						"hardLevelsOpened", 1);
				Level.musicOn = settings
						.getBoolean("isMusicOn", true);
				Level.soundOn = settings
						.getBoolean("isSoundOn", true);

				// DrawView.onDraw derives the loading bar from the loadingProgress fields of the
				// three menus prepared here.
				MainMenu.prepareMenu(context, width, height);
				LevelsMenu.prepareMenu(context, width, height);
				GameMenu.prepareMenu(context, width, height);
				Tutorial.prepareTutorial(context, width, height);
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			drawView.invalidate();
		}

		@Override
		protected void onPostExecute(Void result) {
			// Setting loaded stops updateProgress from reposting and starts forwarding touches to
			// renderView.
			if (!loaded) {
				loaded = true;
				renderView = new FastRenderView(FullscreenActivity.this);
				// The loading images are recycled because the loading view is replaced by the game
				// layout below.
				drawView.logoBackground.recycle();
				drawView.logoForeground.recycle();
				
				adView = new AdView(context);
				adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			    adView.setAdSize(AdSize.SMART_BANNER);
			    
				setContentView(R.layout.activity_fullscreen);
				renderView = (FastRenderView) findViewById(R.id.fastRenderView);
				renderView.resume();
				
				LinearLayout layout = (LinearLayout) findViewById(R.id.activity_main);
				layout.addView(adView);
				AdRequest adRequest = new AdRequest.Builder()
												 .build();
				adView.loadAd(adRequest);
				
				interstitial = new InterstitialAd(context);
				interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
				
				AdRequest adRequesti = new AdRequest.Builder()
								.build();
				interstitial.loadAd(adRequesti);
				interstitial.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						// Preload the next interstitial once the current one is dismissed
						AdRequest adRequesti = new AdRequest.Builder()
						.build();
						interstitial.loadAd(adRequesti);
					}
				});
				
				// Posted through the handler, so the banner starts hidden until showBanner is
				// called.
				hideBanner();
			}
		}
	}

	public class DrawView extends View {
		Bitmap logoBackground, logoForeground;
		Paint paint;

		/**
		 * width takes the shorter display side and height the longer, whatever the current
		 * rotation; a 1920 by 1080 display gives width 1080 and height 1920.
		 */
		public DrawView(Context context) {
			super(context);
			Display display = getWindowManager().getDefaultDisplay();
			width = Math.min(display.getWidth(), display.getHeight());
			height = Math.max(display.getWidth(), display.getHeight());
			
			screenWidth = width;
			screenHeight = height;

			logoBackground = Calculations.decodeSampledBitmapFromResource(context.getResources(), R.drawable.loading_background,
					height, height);
			logoBackground.setDensity(Bitmap.DENSITY_NONE);
			logoForeground = Calculations.decodeSampledBitmapFromResource(context.getResources(), R.drawable.loading_foreground,
					height, height);
			logoForeground.setDensity(Bitmap.DENSITY_NONE);
			paint = new Paint();
			paint.setAntiAlias(true);
			paint.setFilterBitmap(true);
			fpsPaint = new Paint();
			fpsPaint.setTextSize(70);
			fpsPaint.setAntiAlias(true);
			fpsPaint.setStyle(Paint.Style.STROKE);
			fpsPaint.setTextAlign(Paint.Align.CENTER);
			fpsPaint.setStrokeWidth(7);
			xPos = width / 2;
			// Negating the ascent puts the top of text drawn at yPos at the top edge.
			yPos = (int) ((-fpsPaint.ascent()));

		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Remaining share of the loading work, weighted by menu
			loadingProgress = 100 - (int) (MainMenu.loadingProgress * 0.6)
					- (int) ((LevelsMenu.loadingProgress + GameMenu.loadingProgress) * 0.2);

			canvas.drawRGB(255, 255, 255);
			// Centred horizontally; an image wider than the screen gets a negative x and is
			// cropped equally on both sides.
			canvas.drawBitmap(logoBackground, (width - logoBackground.getWidth()) / 2, 0, paint);
			
			if (loadingProgress>0) {
				// src takes the centred screen-wide strip of the image, cut to the same share of
				// its height; on a 1080 by 1920 screen at 40 percent, dst covers 0 to 1080 across
				// and 0 to 768 down. At all three menus 100 the value is 100 - 60 - 40 = 0 and
				// nothing is drawn.
				Rect src = new Rect((logoBackground.getWidth() - width) / 2, 0, logoBackground.getWidth()-(logoBackground.getWidth() - width) / 2, 
						logoBackground.getHeight() * loadingProgress / 100);
				Rect dst = new Rect(0, 0, width, height * loadingProgress / 100);
				canvas.drawBitmap(logoForeground, src, dst, null);
			}
		}
	}

	boolean loaded = false;

	static AdView adView;

	Context context;

	int width;
	int height;

	static int screenWidth;
	static int screenHeight;

	DrawView drawView;

	Paint fpsPaint;
	int xPos, yPos;

	public LoadViewTask loadViewTask;
	/**
	 * Written on the UI thread in onDraw; volatile makes each write visible to any other thread
	 * that reads it.
	 */
	volatile int loadingProgress = 0;

	static FastRenderView renderView;

	/**
	 * Shared volume, kept between 0 and 1, that both fade runnables step.
	 */
	static double playerVolume = 0.0;
	static Handler handler;

	static InterstitialAd interstitial;

	Runnable updateProgress = new Runnable() {
		public void run() {
			drawView.invalidate();
			// Reposts itself to repaint the loading screen about every 50 ms, until the menus have
			// loaded or the activity is destroyed.
			if (!loaded && !isDestroyed())
				handler.postDelayed(updateProgress, 50);
		}
	};

	static Runnable displayInterstitial = new Runnable() {
		public void run() {
		// If no interstitial is loaded yet, nothing is shown and the call is dropped.
		if (interstitial.isLoaded()) interstitial.show();
		}
	};

	static Runnable showBanner = new Runnable() {
		public void run() {
			adView.setVisibility(View.VISIBLE);
		}
	};

	static Runnable hideBanner = new Runnable() {
		public void run() {
			adView.setVisibility(View.GONE);
		}
	};

	// Fades the menu music out step by step, then stops it
	static Runnable stopMusic = new Runnable() {
		public void run() {
			if (playerVolume > 0) {
				// Steps of 0.03 every 100 ms take 34 steps, about 3.4 s, from full volume;
				// clamping to exactly 0 lets the equality test end the loop.
				playerVolume = Math.max(0, playerVolume - 0.03);
				Level.menuMusic.setVolume((float) playerVolume,
						(float) playerVolume);
			}
			if (playerVolume == 0.0)
				Level.menuMusic.stop();
			else
				handler.postDelayed(stopMusic, 100);
		}
	};

	// Fades the menu music in step by step up to full volume
	static Runnable startMusic = new Runnable() {
		public void run() {
			if (playerVolume < 1.0) {
				// Clamping to exactly 1.0 stops the reposting; from 0 this also takes 34 steps.
				playerVolume = Math.min(1.0, playerVolume + 0.03);
				Level.menuMusic.setVolume((float) playerVolume,
						(float) playerVolume);
			}
			if (playerVolume == 0.0)
				Level.menuMusic.stop();
			else if (playerVolume < 1.0)
				handler.postDelayed(startMusic, 100);
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Before loading finishes renderView does not exist, so touches are not forwarded.
		if (loaded)
			renderView.onTouch(event);
		return super.onTouchEvent(event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// All static helpers post through this handler, so they can only be used once onCreate has
		// run.
		handler = new Handler();

		drawView = new DrawView(this);
		// onResume, which always follows, starts the load.
		handler.post(updateProgress);

	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Resetting the counters makes the loading bar start full again if loading restarts in
		// onResume.
		GameMenu.loadingProgress = 0;
		LevelsMenu.loadingProgress = 0;
		MainMenu.loadingProgress = 0;
		
		if (loaded) {
			renderView.pause();
			renderView.level.onPause();
			if (Level.musicOn)
				handler.post(FullscreenActivity.stopMusic);
		} else
			loadViewTask.cancel(true);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (loaded) {
			renderView.resume();
			renderView.level.onResume();
		} else {
			setContentView(drawView);
			loadViewTask = new LoadViewTask();
			loadViewTask.execute();
		}
	}

	/**
	 * Posting lets callers on any thread trigger ad actions that must run on the UI thread.
	 */
	public static void displayInterstitial() {
		handler.post(FullscreenActivity.displayInterstitial);
	}

	public static void showBanner() {
		handler.post(FullscreenActivity.showBanner);
	}

	public static void hideBanner() {
		handler.post(FullscreenActivity.hideBanner);
	}

}
