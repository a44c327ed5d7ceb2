/*
 * Base screen that fades a black overlay: capacity is its alpha, falling by capacityStep per Draw
 * from 255 to 0, and rising back to 255 after Hide. Starting from 255, it takes 26 frames to reach
 * 0.
 */
package melnovia.yura.cydi;

import android.graphics.Canvas;

public abstract class MenuClass implements Menu
{
	public boolean hide = false;
	public boolean finished;
	public int capacity = 255;
	public int capacityStep = 10;
	
	@Override
	public void Draw(Canvas canvas)
	{
		if (capacity > 0)
		{
			if (hide)
				capacity = Math.min(capacity + capacityStep, 255);
			else
				capacity = Math.max(capacity - capacityStep, 0);
		
			canvas.drawARGB(capacity, 0, 0, 0);
		}
		else if (hide) 
		{
			// Restarts a fade-out that begins from full visibility, since capacity 0 would skip
			// the first branch.
			capacity = capacityStep;
			canvas.drawARGB(capacity, 0, 0, 0);
		}
	}
	
	public boolean isHided()
	{
		return capacity == 255;
	}
	
	public boolean isShowed()
	{
		return capacity == 0;
	}
	
	public void Hide()
	{
		hide = true;
	}
}
