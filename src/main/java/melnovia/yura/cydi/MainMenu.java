/*
 * Main menu screen: a pre-rendered background with a swinging play button. The static prepareMenu
 * draws the grid, logo and play background into one saved bitmap, then saves animationSize rotated
 * frames of the button. The constructor loads the background and only frame 0, and Draw loads each
 * further frame as the animation reaches it, cycling through the loaded array once all have been
 * loaded. prepareMenu must run before the constructor, which places the button using the static
 * height.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

public class MainMenu extends MenuClass
{
	final static int animationSize = 46;
	Bitmap grid;
	
	Bitmap[] animation;
	int animationStep = 0;
	int animDrawed = 0;
	static int width;
	static int height;
	
	int buttonSize;
	Button button;
	
	static volatile int loadingProgress = 0;
	
	public MainMenu(int screenWidth, int screenHeight)
	{
		// The button is 0.4 of the width and starts at 0.3, so it is centred horizontally.
		buttonSize = (int) (screenWidth * 0.4);
		
		button = new Button();
		button.x = (int) (screenWidth * 0.3);
		// With width 720 and height 1280: buttonSize 288, y = 1280 - (576 + 288) / 2 = 848.
		button.y = height - (screenWidth * 4 / 5 + buttonSize) / 2;
		button.width = button.height = buttonSize;
		
		boolean menuLoaded = false;
		while (!menuLoaded)
			menuLoaded = loadMenu();
		
		
		animDrawed = 0;
	}
	
	private boolean loadMenu()
	{
		boolean ret = false;
		try
		{
			grid = Calculations.loadBitmap("MainMenu");
			
			animation = new Bitmap[animationSize];
			animation[0] = Calculations.loadBitmap("PlayAnimation_" + Integer.toString(0) );
			
			ret = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	private boolean loadAnimation(int i)
	{
		boolean ret;
		try
		{
		 
			animation[i] =  Calculations.loadBitmap("PlayAnimation_" + Integer.toString(i) );
			ret = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			ret = false;
		}
		return ret;
	}
	
	@Override
	public void Draw(Canvas canvas)
	{
		canvas.drawBitmap(grid, 0, 0, null);
		// The modulo keeps the index inside the array after animationStep passes the frame count,
		// so loaded frames are replayed.
		canvas.drawBitmap(animation[animationStep % animationSize], button.x, button.y, null);
		
		// advance the animation every second frame
		if (animDrawed == 1)
		{
			animationStep++;
			// Frames are loaded on first use only, so Draw may block on a retry loop until a frame
			// loads.
			if (animationStep < animationSize)
			{
				boolean animationLoaded = false;
				while (!animationLoaded)
					animationLoaded = loadAnimation(animationStep);
			}
			animDrawed = 0;
		}
		else
			animDrawed++;
		super.Draw(canvas);
	}

	@Override
	public int isButtonPressed(float x, float y)
	{
		if (button.checkButton(x, y))		
			return 0;
		return -1;
	}

	public static void prepareMenu(Context context, int screenWidth, int screenHeight)
	{
        Resources res = context.getResources();
		width = screenWidth;
		height = screenHeight;
		Bitmap bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		Canvas bitmapCanvas = new Canvas(bitmap);
		
		Calculations c = new Calculations(screenWidth, screenHeight);
		c.drawGrid(bitmapCanvas);
		 
		loadingProgress = 5;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(false);
		
		Bitmap logo;
		// A drawable named for the exact screen width is preferred; when getIdentifier finds none
		// it returns 0, and the 1600 version is used.
		int logoKey = res.getIdentifier("logo_" + screenWidth, "drawable", context.getPackageName());
		if (logoKey != 0)
			logo = Calculations.decodeSampledBitmapFromResource(res, logoKey, screenWidth, screenWidth);
		else
			logo = Calculations.decodeSampledBitmapFromResource(res, R.drawable.logo_1600, screenWidth, screenWidth);	
		logo.setDensity(Bitmap.DENSITY_NONE);
		bitmapCanvas.drawBitmap(logo, 0, 0, paint);
	    logo.recycle();
		loadingProgress = 15;
		
		Bitmap play_bckgr;
		int playKey = res.getIdentifier("play_" + screenWidth, "drawable", context.getPackageName());
		if (playKey != 0)
			play_bckgr = Calculations.decodeSampledBitmapFromResource(res, playKey, screenWidth, screenWidth);
		else
			play_bckgr = Calculations.decodeSampledBitmapFromResource(res, R.drawable.play_1600, screenWidth, screenWidth);
        
		play_bckgr.setDensity(Bitmap.DENSITY_NONE);
        // The play background is aligned to the bottom of the screen.
        bitmapCanvas.drawBitmap(play_bckgr, 0, screenHeight - play_bckgr.getHeight(), paint);
        play_bckgr.recycle();        
        
        Calculations.saveBitmap(bitmap, "MainMenu");
        loadingProgress = 25;
        
        int buttonSize = (int) (screenWidth * 0.4);
		Bitmap play_frgr = Calculations.decodeSampledBitmapFromResource(res, R.drawable.play_button, 
				buttonSize, buttonSize);
		play_frgr.setDensity(Bitmap.DENSITY_NONE);
		float maxAngle = 5;
		float angleStep = 0.135f;
		
		Matrix matrix = new Matrix();
		
		Paint paint1 = new Paint();
		paint1.setAntiAlias(true);
		paint1.setFilterBitmap(true);
		paint1.setDither(false);
		
		Bitmap animated;
		loadingProgress = 35;
		// pre-render the swinging play button frames
		for (int i = 0; i < animationSize; i++)
		{
			matrix.reset();
			// Rotates about the button centre by 5 * sin(i * 0.135) degrees; frame 0 is upright,
			// and frame 10 is about 4.9 degrees.
			matrix.postRotate((float) (maxAngle * Math.sin(i * angleStep)), buttonSize / 2, buttonSize / 2);

			animated = Bitmap.createBitmap(buttonSize, buttonSize, Bitmap.Config.ARGB_8888);
			animated.setDensity(Bitmap.DENSITY_NONE);
			Canvas canvas = new Canvas(animated);
			canvas.drawBitmap(play_frgr, matrix, paint1);
			
			Calculations.saveBitmap(animated, "PlayAnimation_" + Integer.toString(i) );
			// Progress runs from 35 to 100 across the frames: i = 45 gives 46*65/46 + 35 = 100.
			loadingProgress = (i + 1) * 65 / animationSize + 35;
		}
		play_frgr.recycle();
		loadingProgress = 100;
	}
}
