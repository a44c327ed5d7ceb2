/*
 * Pause screen with six Buttons, of which only the first four are hit-tested, returning the hit
 * index or -1. A hit on index 3 also flips soundOn. Draw draws nothing, not even the inherited
 * fade overlay.
 */
package melnovia.yura.cydi;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public class PauseMenu extends MenuClass
{
	Paint paint;
	
	Button[] buttons;
	
	boolean soundOn;
	
	public PauseMenu(int screenWidth, int screenHeight, Resources res)
	{
		
		buttons = new Button[6];
		for (int i = 0; i < 6; i++)
			buttons[i] = new Button();
		
		paint = new Paint(); 
	}

	@Override
	public void Draw(Canvas canvas)
	{
		
	}

	@Override
	public int isButtonPressed(float x, float y)
	{
		for (int i = 0; i < 4; i++)
			if (buttons[i].checkButton(x, y))
			{
				if (i == 3)
					soundOn = !soundOn;
				return i;
			}
		return -1;
	}

}
