/*
 * Animates a finger icon near the screen centre to demonstrate a gesture: a press-and-drag to the
 * right for type 1, otherwise two taps followed by a drag. prepareTutorial must run first, since
 * it stores the screen size in static fields and saves the two finger bitmaps that the constructor
 * loads by name. Draw picks each frame from the wall-clock time elapsed since its first call,
 * looping indefinitely.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class Tutorial
{
	int tutorialType;
	Bitmap finger;
	Bitmap fingerPressed;

	static int width;
	static int height;
	int timeStep = 500;
	
	Paint paint;	//will be used for drawing bitmaps

	public Tutorial(int tutorialType)
	{
		try
		{
			finger = Calculations.loadBitmap("TutorialFinger");
			fingerPressed = Calculations.loadBitmap("TutorialFingerPressed");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
	
		this.tutorialType = tutorialType;
		// -1 means not started, so the animation clock begins at the first Draw rather than at
		// construction.
		startTime = -1;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setDither(true);
	}
	
	long startTime;
	public void Draw(Canvas c)
	{
		if(startTime == -1)
			startTime = System.currentTimeMillis();
		
		int currentTime;
		// Type 1 loops every 2500 ms, five steps of 500 ms; other types loop every 1800 ms.
		if(tutorialType == 1)
			currentTime = (int) (System.currentTimeMillis() - startTime) % (timeStep * 5);
		else
			currentTime = (int) (System.currentTimeMillis() - startTime) % (1800);
				
		if(tutorialType == 1)	
		{
			// Steps 0 to 4 are lifted, pressed, sliding, pressed at the end, lifted; for example
			// 1250 ms gives step 2.
			int currentStep = currentTime / timeStep;  
			
			//draw appropriate bitmap
			int x = width / 2;
			x = x - finger.getWidth() / 4;
			
			if(currentStep == 2)
			{
				// offsetFunction receives the 0 to 499 ms position within the step and the step
				// length, scaling a 200-unit slide.
				x += 200 * Calculations.offsetFunction(currentTime % timeStep, timeStep) * Calculations.startScale;
			}
			else if(currentStep > 2)
			{
				x +=  200 * Calculations.startScale;
			}
			
			int y = height / 2;
			y = y - finger.getWidth() / 16;
			
			if(currentStep == 0)
				c.drawBitmap(finger, x, y, paint);
			else if(currentStep >= 1 && currentStep <= 3)
				c.drawBitmap(fingerPressed, x, y, paint);
			else if(currentStep == 4)
				c.drawBitmap(finger, x, y, paint);
		}
		else
		{
			//from 0 to 800 - two taps
			//from 800 to 1300 - pressed finger eases to the right
			//from 1300 to 1800 - finger lifted at the end position
			
			int currentStep;
			// Below 800 ms each 200 ms is one step, so steps 0 to 3 alternate lifted and pressed.
			if(currentTime < 800)
				currentStep = currentTime / 200;
			else if(currentTime < 1300)
				currentStep = 4;
			else
				currentStep = 5;
			
			int x = width / 2;
			// Starting 100 scaled units further left makes the 200-unit slide end 100 units right
			// of the type 1 start.
			x = x - finger.getWidth() / 4 - (int) (100 * Calculations.startScale);
			
			if(currentStep == 4)
				x += 200 * Calculations.offsetFunction(currentTime - 800, timeStep) * Calculations.startScale;
			else if(currentStep == 5)
				x += 200 * Calculations.startScale;
			
			int y = height / 2;
			y = y - finger.getWidth() / 16;
			
			if(currentStep == 0 || currentStep == 2)
				c.drawBitmap(finger, x, y, paint);
			else if(currentStep == 1 || currentStep == 3 || currentStep == 4)
				c.drawBitmap(fingerPressed, x, y, paint);
			else
				c.drawBitmap(finger, x, y, paint);
		}		
	}
	
	public static void prepareTutorial(Context c, int width, int height)
	{
		Tutorial.width = width;
		Tutorial.height = height;
		
		Bitmap img;
		img = Calculations.decodeSampledBitmapFromResource(c.getResources(), R.drawable.finger, width / 3, width / 3);
		// DENSITY_NONE keeps the saved bitmap from being rescaled by screen density.
		img.setDensity(Bitmap.DENSITY_NONE);
		Calculations.saveBitmap(img, "TutorialFinger");
		
		img.recycle();
		
		img = Calculations.decodeSampledBitmapFromResource(c.getResources(), R.drawable.finger_pressed, width / 3, width / 3);
		img.setDensity(Bitmap.DENSITY_NONE);
		Calculations.saveBitmap(img, "TutorialFingerPressed");
		
		img.recycle();
	}
}
