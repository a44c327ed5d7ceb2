/*
 * Holds three buttons that are created without positions or sizes, draws nothing, and reports a
 * touch on button 1 or 2 by its index, else -1.
 */
package melnovia.yura.cydi;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LevelFinishedMenu extends MenuClass {
    public LevelFinishedMenu(int screenWidth, int screenHeight, Resources res){
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The field initializer below runs before this body, so the array slots exist here.
        for (int i = 0; i < 3; i++)
            buttons[i] = new Button();
    }

    Button[] buttons = new Button[3];

    Paint paint;

    @Override
    public void Draw(Canvas canvas) {

    }

    @Override
    public int isButtonPressed(float x, float y){
        for (int i = 1; i < 3; i++)
            if (buttons[i].checkButton(x, y))
                return i;

        return -1;
    }
}
