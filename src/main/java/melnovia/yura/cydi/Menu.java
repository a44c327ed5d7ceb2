/*
 * Contract for screens that draw themselves and map touches to codes.
 */
package melnovia.yura.cydi;

import android.graphics.Canvas;

public interface Menu
{
	public int isButtonPressed(float x, float y);
	public void Draw(Canvas canvas);
}
