/*
 * Level selection screen laid out as three side-by-side pages of 20 level cells each, in rows of
 * rowLen. The static prepareMenu renders every cell into one bitmap three screens wide and saves
 * it, together with the border, number and arrow bitmaps. The constructor then loads those bitmaps
 * and builds hit boxes with the same geometry, so prepareMenu must run first. Draw slides the wide
 * bitmap by the static offset, animating over stepsCount frames once isButtonPressed starts a page
 * change. openLevel later repaints one cell of the saved bitmap on its own thread.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

public class LevelsMenu extends MenuClass
{
	/**
	 * Layout values shared by the static preparation, the instances and openLevel; they stay 0
	 * until prepareMenu sets them.
	 */
	static int rowLen;
	static int screenWidth;
	static int buttonSize;
	static int space;
	/**
	 * Horizontal shift of the page strip in pixels: 0 on the first page, minus screenWidth per
	 * page to the right. Touches are mapped back by subtracting it.
	 */
	static int offset;
	/**
	 * Written by prepareMenu and read from other threads, from 0 up to 100.
	 */
	static volatile int loadingProgress = 0;
	/**
	 * Static, so the current page and offset survive when a new LevelsMenu is created.
	 */
	static int pageNum = 0;
	
	int pagesCount = 3;
	int stepsCount = 30;

	Paint paint;
	Bitmap[] pages;
	Calculations calc;
	
	Button[] nums = new Button[Constants.LEVELS_COUNT];
	
	static int navigationButtonSize;
	Bitmap prevButton;
	Button prev;
	Bitmap nextButton;
	Button next;
	
	/**
	 * Frame counter of a slide; it runs from 1 to stepsCount, and the move flags are cleared when
	 * it reaches stepsCount.
	 */
	int moveStep;
	boolean moveLeft = false;
	boolean moveRight = false;

	public LevelsMenu(int screenWidth, int screenHeight)
	{
		// Assigns the static field, which openLevel uses to place a cell on its page.
		this.screenWidth = screenWidth;
		
		calc = new Calculations(screenWidth, screenHeight);
		pages = new Bitmap[2];
		boolean menuLoaded = false;
		int buttonNum = 0;
		int posX, posY;
		int pageNumber = 0;
		
		for (int i = 0; i < Constants.LEVELS_COUNT; i++)
		{
			
			buttonNum++;
			
			// After 20 cells the counter wraps back to 1 and the page advances, so levels 21 and
			// 41 start pages 1 and 2.
			if (buttonNum == 21)
			{
				pageNumber++;
				buttonNum %= 20;
			}
			// Integer % rowLen throws if prepareMenu has not set rowLen. Index 25 gives cell 5,
			// which is posX 1 and posY 1.
			posX = (i % 20) % rowLen;
			posY = (i % 20) / rowLen;
			
			
			nums[i] = new Button();
			// Each page adds one screen width, matching where prepareMenu drew the cell inside the
			// wide bitmap.
			nums[i].x = space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth;
			nums[i].y = space * (posY + 1) + buttonSize * posY;
			nums[i].width = nums[i].height = buttonSize;
		}
		
		// Repeats until all three bitmaps load without an exception.
		while (!menuLoaded)
			menuLoaded = loadMenu(screenWidth, screenHeight);
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
	}
	
	private boolean loadMenu(int screenWidth, int screenHeight)
	{
		boolean ret = false;
		try
		{
			pages[0] = Calculations.loadBitmap("LevelsPage");
			
			// Places both arrows one row below the grid; with rowLen 4 there are 5 rows.
			int rowsCount = 20 / rowLen;
			prevButton = Calculations.loadBitmap("LevelsMenuPrev");
			prev = new Button(prevButton);
			prev.x = space;
			// With buttonSize 160 and space 16: 160*5 + 6*16 = 896.
			prev.y = buttonSize * rowsCount + (rowsCount + 1) * space;
			
			nextButton = Calculations.loadBitmap("LevelsMenuNext");
			next = new Button(nextButton);
			next.x = screenWidth - next.width - space;
			next.y = buttonSize * rowsCount + (rowsCount + 1) * space;			
			
			ret = true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return ret;
	}
	
	@Override
	public void Draw(Canvas canvas)
	{	
		// offsetX is only this frame's position. offset itself changes once, on the final step of
		// a slide.
		int offsetX = offset;

		calc.realCx = 0;
		if (moveRight)
		{
			moveStep++;
			// Moving right shifts the strip left by a growing share of the screen width, and the
			// grid gets the matching cx shift.
			offsetX -= screenWidth * ( Calculations.offsetFunction(moveStep, stepsCount) );
			if (moveStep == stepsCount)
			{
				offset -= screenWidth;
				moveRight = false;
			}
			calc.cx = 200. * Calculations.offsetFunction(moveStep, stepsCount);
		}
		else if (moveLeft)
		{
			moveStep++;
			offsetX += screenWidth * ( Calculations.offsetFunction(moveStep, stepsCount) );
			if (moveStep == stepsCount)
			{
				offset += screenWidth;
				moveLeft = false;
			}
			calc.cx = -200. * Calculations.offsetFunction(moveStep, stepsCount);
		}
		
		calc.drawGrid(canvas);
		
		canvas.drawBitmap(pages[0], offsetX, 0, paint);
		
		canvas.drawBitmap(prevButton, prev.x, prev.y, paint);
		// The next arrow is drawn only while a further page exists.
		if (pageNum + 1 < pagesCount)
			canvas.drawBitmap(nextButton, next.x, next.y, paint);		
		
		super.Draw(canvas);
	}

	@Override
	public int isButtonPressed(float x, float y)
	{
		// Touches are ignored while a slide is running, so pageNum cannot change mid-animation.
		if (moveRight || moveLeft)
			return -1;
		
		// Returns 0 when moving back a page and -2 when prev is touched on the first page. A next
		// touch on the last page falls through to the level checks.
		if (prev.checkButton(x, y))
			if (pageNum > 0)
			{
				moveLeft = true;
				moveStep = 0;
				pageNum--;
				return 0;
			}
			else
				return -2;
		
		if (next.checkButton(x, y))
			if (pageNum + 1 < pagesCount)
			{
				moveRight = true;
				moveStep = 0;
				pageNum++;
				return 1;
			}
		
		// Only opened cells can be hit; the result is the level index plus 2, so it cannot clash
		// with codes -2 to 1. On page 1 offset is -screenWidth, so a touch at x = 100 is tested at
		// 100 + screenWidth, where the page-1 cells lie.
		if (pageNum == 0)
		{
			for (int i = 0; i < Constants.EASY_LEVELS_OPENED; i++)
				if (nums[i].checkButton(x - offset, y))
					return i + 2;
			return -1;
		}
		if (pageNum == 1)
		{
			for (int i = 20; i < Constants.MEDIUM_LEVELS_OPENED + 20; i++)
				if (nums[i].checkButton(x - offset, y))
					return i + 2;
			return -1;
		}
		if (pageNum == 2)
		{
			for (int i = 40; i < Constants.HARD_LEVELS_OPENED + 40; i++)
				if (nums[i].checkButton(x - offset, y))
					return i + 2;
		}

		return -1;
	}
	
	
	
	public static void prepareMenu(Context context, int screenWidth, int screenHeight)
	{
		Resources res = context.getResources();
		String pckg = context.getPackageName();
		
		// With screenWidth 720: buttonSize = (720 - 16*5) / 4 = 160.
		rowLen = 4;
		space = 16;
		buttonSize = (screenWidth - space * (rowLen + 1)) / rowLen;
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);

		loadingProgress = 5;
				
		Bitmap easy_passed = Calculations.decodeSampledBitmapFromResource(res, R.drawable.passed_1, 
	    		buttonSize, buttonSize);
	    easy_passed.setDensity(Bitmap.DENSITY_NONE);
	    Calculations.saveBitmap(easy_passed, "EasyPassed");
		
	    Bitmap medium_passed = Calculations.decodeSampledBitmapFromResource(res, R.drawable.passed_2, 
	    		buttonSize, buttonSize);
	    medium_passed.setDensity(Bitmap.DENSITY_NONE);
	    Calculations.saveBitmap(medium_passed, "MediumPassed");
	    
	    Bitmap hard_passed = Calculations.decodeSampledBitmapFromResource(res, R.drawable.passed_3, 
	    		buttonSize, buttonSize);
	    hard_passed.setDensity(Bitmap.DENSITY_NONE);
	    Calculations.saveBitmap(hard_passed, "HardPassed");
	    
	    
	    Bitmap lock = Calculations.decodeSampledBitmapFromResource(res, R.drawable.lock, 
	    		buttonSize, buttonSize);
	    lock.setDensity(Bitmap.DENSITY_NONE);
	    
	    loadingProgress = 10;
	    // One canvas three screens wide holds every page; a page's cells start at pageNumber *
	    // screenWidth.
	    Bitmap page = Bitmap.createBitmap(3 * screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(page);
	    
		int buttonNum = 0;
		int imageKey;
		int posX, posY;
		int pageNumber = 0;
		Bitmap number;
		
		for (int i = 0; i < Constants.LEVELS_COUNT; i++)
		{
			buttonNum++;
			
			// buttonNum is wrapped to 1..20 here, so it serves as the number shown on the cell and
			// as the resource suffix.
			if (buttonNum == 21 || buttonNum == 41)
			{
				pageNumber++;
				buttonNum %= 20;
			}
			
			posX = (i % 20) % rowLen;
			posY = (i % 20) / rowLen;
			loadingProgress++;
			
			if (pageNumber == 0)
				canvas.drawBitmap(easy_passed, space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth, 
						space * (posY + 1) + buttonSize * posY, paint);
			else if (pageNumber == 1)
				canvas.drawBitmap(medium_passed, space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth, 
						space * (posY + 1) + buttonSize * posY, paint);
			else
				canvas.drawBitmap(hard_passed, space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth, 
						space * (posY + 1) + buttonSize * posY, paint);
			// The drawable for a number is looked up by name, num_1 to num_20.
			imageKey = res.getIdentifier("num_" + buttonNum, "drawable", pckg);
			
			number = Calculations.decodeSampledBitmapFromResource(res, imageKey, buttonSize, buttonSize);
			number.setDensity(Bitmap.DENSITY_NONE);
			
			// Numbers are saved only for the first page; their values repeat on every page, so
			// openLevel reuses Number_1..Number_20.
			if (pageNumber == 0)
				Calculations.saveBitmap(number, "Number_" + buttonNum);
			
			// A cell shows its number if its position on the page is within that page's opened
			// count; otherwise it shows the lock.
			if (pageNumber == 0 && buttonNum <= Constants.EASY_LEVELS_OPENED
				|| pageNumber == 1 && buttonNum <= Constants.MEDIUM_LEVELS_OPENED
				|| pageNumber == 2 && buttonNum <= Constants.HARD_LEVELS_OPENED)
				canvas.drawBitmap(number, space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth, 
						space * (posY + 1) + buttonSize * posY, paint);
			else
				canvas.drawBitmap(lock, space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth, 
					space * (posY + 1) + buttonSize * posY, paint);
			
		    // Overrides the ++ above, so progress runs from 10 to 95 over the loop. For i = 29 and
		    // 60 levels: 10 + 30*85/60 = 52.
		    loadingProgress = 10 + (i + 1) * 85 / Constants.LEVELS_COUNT;
		}
		easy_passed.recycle();
		medium_passed.recycle();
		hard_passed.recycle();
		
		Calculations.saveBitmap(page, "LevelsPage");
	    
	    loadingProgress = 95;
	    
	    // Arrow bitmaps are sized to a ninth of the screen width, independent of buttonSize.
	    navigationButtonSize = screenWidth / 9;
	    
	    Bitmap nextButton = Calculations.decodeSampledBitmapFromResource(res, R.drawable.arrow_right, 
	    		navigationButtonSize, navigationButtonSize);
		Calculations.saveBitmap(nextButton, "LevelsMenuNext");
	    
	    Bitmap prevButton = Calculations.decodeSampledBitmapFromResource(res, R.drawable.arrow_left, 
	    		navigationButtonSize, navigationButtonSize);
		Calculations.saveBitmap(prevButton, "LevelsMenuPrev");
	    loadingProgress = 100;
	}
		
		
	/**
	 * Redraws one cell of the saved LevelsPage as opened, on a background thread, and saves it
	 * back. levelNumber is 1-based; its cell is (levelNumber - 1) % 20.
	 */
	public static void openLevel(int levelNumber, int pageNumber)
	{
		// Runs off the calling thread; it needs prepareMenu and a constructor to have set the
		// static layout values.
		Thread t = new Thread(
				new Runnable()
				{
					public void run()
					{
						try
						{
							Bitmap loadedPage = Calculations.loadBitmap("LevelsPage");
							
							// Draws on a mutable copy of the loaded bitmap, then frees the loaded
							// one.
							Bitmap page = loadedPage.copy(Bitmap.Config.ARGB_8888, true);
							loadedPage.recycle();
							Canvas canvas = new Canvas(page);
							// levelNumber 6 with rowLen 4 gives posX 1, posY 1.
							int posX = ((levelNumber - 1) % 20) % rowLen;
							int posY = ( (levelNumber - 1 )% 20) / rowLen;

							
							Bitmap border;
							if (pageNumber == 0)
								border = Calculations.loadBitmap("EasyPassed");
							else if (pageNumber == 1)
								border = Calculations.loadBitmap("MediumPassed");
							else
								border = Calculations.loadBitmap("HardPassed");
							
							Bitmap levelImage = Calculations.loadBitmap("Number_" + levelNumber);
							
							// clear the old cell before drawing the opened level over it
							Paint removePaint = new Paint();
							removePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
							
							// The cleared rectangle starts one pixel outside the cell so its edge
							// is cleared too; the border and number are then drawn back at the
							// cell's own corner, left + 1 and top + 1.
							int left = space * (posX + 1) + buttonSize * posX + pageNumber * screenWidth - 1;
							int top = space * (posY + 1) + buttonSize * posY - 1;
							
							canvas.drawRect(left, top,
									left + buttonSize + 2, top + buttonSize + 1, removePaint);

							Paint paint = new Paint();
							paint.setAntiAlias(true);
							paint.setFilterBitmap(true);
							paint.setDither(true);
							canvas.drawBitmap(border, left + 1, top + 1, paint);
							
							canvas.drawBitmap(levelImage, left + 1, top + 1, paint);
							Calculations.saveBitmap(page, "LevelsPage");
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			);
		t.start();
	}
}
