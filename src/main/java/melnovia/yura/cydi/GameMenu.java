/*
 * Builds, loads and draws the in-game overlay: a top strip with two buttons, a pause screen of
 * four buttons plus a bar in four music/sound variants, and a level-finished screen. prepareMenu
 * renders each image once, stores it through Calculations.saveBitmap and advances loadingProgress.
 * It also sets the static sizes that the constructor uses for hit boxes, so it must run before any
 * GameMenu is built. The constructor lays out button rectangles to match those drawings and loads
 * the saved images back. Draw fades the pause or finished image over the strip, and
 * isButtonPressed turns a touch into an action code that depends on the paused and finished state.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class GameMenu extends MenuClass{
    /**
     * Every rectangle here mirrors a drawing offset in prepareMenu, so a change to one must be
     * made in both; the sizes come from the statics prepareMenu set and the dimensions from
     * FullscreenActivity.
     */
    public GameMenu(int screenWidth, int screenHeight){
        screenWidth = FullscreenActivity.screenWidth;
        screenHeight = FullscreenActivity.screenHeight;

        gameButtons = new Button[2];
        pauseButtons = new Button[5];

        gameButtons[0] = new Button();
        gameButtons[0].x = space;
        gameButtons[0].y = space;
        // At 1080 width gameMenuButtonSize is 154 and space 30, so the left button, where
        // prepareMenu draws the undo icon, spans 30 to 184 on both axes.
        gameButtons[0].width = gameButtons[0].height = gameMenuButtonSize;

        gameButtons[1] = new Button();
        // Right-aligned with the same margin: 1080 - 154 - 30 = 896.
        gameButtons[1].x = screenWidth - gameMenuButtonSize - space;
        gameButtons[1].y = space;
        gameButtons[1].width = gameButtons[1].height = gameMenuButtonSize;

        for (int i = 0; i < 5; i++)
            pauseButtons[i] = new Button();

        // Only levels 1 and 2 get a tutorial; Draw checks for null before drawing it.
        if (Level.levelNumber == 1 || Level.levelNumber == 2)
            tutorial = new Tutorial(Level.levelNumber);
        else
            tutorial = null;

        // Two-by-two grid matching prepareMenu: at 1080x1920 pauseMenuButtonSize is 405 and
        // yOffset 217, so the columns start at x 108 and 567 and the rows at y 217 and 676.
        pauseButtons[0].x = screenWidth/10;
        pauseButtons[0].y = yOffset;

        pauseButtons[1].x = screenWidth*21/40;
        pauseButtons[1].y = yOffset;

        pauseButtons[2].x = screenWidth/10;
        pauseButtons[2].y = yOffset + screenWidth*17/40;

        pauseButtons[3].x = screenWidth*21/40;
        pauseButtons[3].y = yOffset + screenWidth*17/40;

        for (int i = 0; i < 4; i++)
            pauseButtons[i].width = pauseButtons[i].height = pauseMenuButtonSize;

        // Full-width bar on a third row, where prepareMenu draws the long border: y = 217 + 918 =
        // 1135 and width 864 at 1080 wide.
        pauseButtons[4].x = screenWidth/10;
        pauseButtons[4].y = yOffset + screenWidth*17/20;
        pauseButtons[4].width = screenWidth*8/10;
        pauseButtons[4].height = pauseMenuButtonSize;

        // Every 20th level and the last have only the back-to-menu button, centred at 3/8 of the width, as drawn
        // into FinishedLastLevel.
        if (Level.levelNumber%20 == 0 || Level.levelNumber == Constants.LEVELS_COUNT)
        {
            finishedButtons = new Button[1];

            finishedButtons[0] = new Button();
            finishedButtons[0].x = screenWidth*3/8;
            // The panel is 0.83 widths tall and centred, and the button sits w/24 above its bottom
            // edge: at 1080x1920, (1920 - 896) / 2 + 896 - 45 - 270 = 1093, with x 405 putting its
            // centre at 540.
            finishedButtons[0].y = (screenHeight - (int)(screenWidth*0.83))/2 + (int)(screenWidth*0.83) - screenWidth/24 - screenWidth/4;
            finishedButtons[0].width = finishedButtons[0].height = screenWidth/4;
        }
        else
        {
            finishedButtons = new Button[2];
            finishedButtons[0] = new Button();
            // The left button sits w/24 inside the panel's left edge at w/12, and the right button
            // ends w/24 inside its right edge at 11w/12: x 135 and 675 at 1080 wide.
            finishedButtons[0].x = screenWidth/12 + screenWidth/24;
            finishedButtons[0].y = (screenHeight - (int)(screenWidth*0.83))/2 + (int)(screenWidth*0.83) - screenWidth/24 - screenWidth/4;

            finishedButtons[1] = new Button();
            finishedButtons[1].x = screenWidth*11/12 - screenWidth/24 - screenWidth/4;
            finishedButtons[1].y = finishedButtons[0].y;

            finishedButtons[0].width = finishedButtons[0].height =
                    finishedButtons[1].width = finishedButtons[1].height = screenWidth/4;
        }

        // Retries until both images load, so the constructor does not return while loading keeps
        // failing.
        boolean finished = false;
        while (!finished)
            finished = loadMenu();

        // Each call loads the pause image that matches the current music and sound flags.
        updateMenu();
        updateMenu();
        updateMenu();
        updateMenu();

        // This is the inherited finished field, separate from the local flag used for the load
        // loop above.
        this.finished = false;
        paused = false;

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
    }

    Bitmap gameMenu, pauseMenu, finishedMenu;
    Button[] pauseButtons, gameButtons, finishedButtons;
    Tutorial tutorial;
    Paint paint;

    /**
     * Alpha of the pause or finished overlay, from 0 to 255, moved by Draw each frame.
     */
    int additionalMenuCapacity = 0;

    /**
     * wasPaused keeps the pause image, not the finished one, on screen while the overlay fades out
     * after resuming.
     */
    boolean paused, wasPaused;

    /**
     * Set by prepareMenu and zero until it runs.
     */
    static int gameMenuButtonSize, pauseMenuButtonSize, space, yOffset;
    /**
     * volatile so that a thread polling the loading progress sees each step, from 10 up to 100.
     */
    static volatile int loadingProgress = 0;

    /**
     * Returns false instead of throwing so the constructor can retry; every 20th level and the
     * last use the single-button image, matching the layout the constructor picks.
     */
    private boolean loadMenu()
    {
        try {
            gameMenu = Calculations.loadBitmap("GameMenu");
            if ((Level.levelNumber%20 == 0) || Level.levelNumber == Constants.LEVELS_COUNT)
                finishedMenu = Calculations.loadBitmap("FinishedLastLevel");
            else
                finishedMenu = Calculations.loadBitmap("FinishedMenu");
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    private boolean tryToUpdateMenu()
    {
        boolean res = false;

        try {
            // Picks the variant saved by prepareMenu whose name gives the music state, then the
            // sound state; reaching the third branch means sound is off.
            if (Level.musicOn && Level.soundOn)
                pauseMenu = Calculations.loadBitmap("pauseOnOn");
            else if (!Level.musicOn && Level.soundOn)
                pauseMenu = Calculations.loadBitmap("pauseOffOn");
            else if (Level.musicOn)
                pauseMenu = Calculations.loadBitmap("pauseOnOff");
            else
                pauseMenu = Calculations.loadBitmap("pauseOffOff");

            // Any load failure leaves res false and is swallowed, and updateMenu retries until one
            // succeeds.
            res = true;
        }
        catch (Exception e)
        {
        }

        return res;
    }

    private void updateMenu(){
        boolean finished = false;

        while (!finished)
            finished = tryToUpdateMenu();
    }

    /**
     * Each frame the overlay alpha moves 15 toward its target, so a full fade takes 17 frames (255
     * / 15); the tutorial is hidden while the overlay is fading in or shown, and is drawn again
     * during the fade-out.
     */
    @Override
    public void Draw(Canvas canvas) {
        canvas.drawBitmap(gameMenu, 0, 0, paint);

        if (paused || finished || additionalMenuCapacity > 0)
        {
            if (paused || finished)
            {
                additionalMenuCapacity = Math.min(additionalMenuCapacity + 15, 255);
            }
            else
            {
                if (tutorial != null)
                    tutorial.Draw(canvas);

                additionalMenuCapacity = Math.max(additionalMenuCapacity - 15, 0);
                // Once fully faded, the pause image stops being drawn, so a later finished state
                // shows its own image.
                if (additionalMenuCapacity == 0)
                    wasPaused = false;
            }

            // wasPaused is checked before finished, so the image fading out after a resume stays
            // the pause screen.
            if (paused || wasPaused)
            {
                paint.setAlpha(additionalMenuCapacity);
                canvas.drawBitmap(pauseMenu, 0, 0, paint);
            }
            else if (finished)
            {
                paint.setAlpha(additionalMenuCapacity);
                canvas.drawBitmap(finishedMenu, 0, 0, paint);
            }

            // Restored because the same paint draws the top strip at full opacity next frame.
            paint.setAlpha(255);
        }
        else
        {
            if (tutorial != null)
                tutorial.Draw(canvas);
        }

        super.Draw(canvas);
    }

    @Override
    public int isButtonPressed(float x, float y){
        // Level.done alone is enough to send touches to the finished buttons, even before finished
        // is set.
        if (paused || finished || Level.done){
            if (paused)
            {
                for (int i = 0; i < 5; i++)
                    if (pauseButtons[i].checkButton(x, y))
                    {
                        if (i == 2)
                        {
                            Level.musicOn = !Level.musicOn;
                            // Reloads the pause image so the toggled icon shows at once.
                            updateMenu();
                            return 3;
                        }
                        if (i == 3)
                        {
                            Level.soundOn = !Level.soundOn;
                            updateMenu();
                            return 4;
                        }
                        if (i == 4)
                        {
                            paused = false;
                            Level.paused = false;
                            // Lets Draw keep fading the pause image out instead of switching
                            // images mid-fade.
                            wasPaused = true;
                            return -2;
                        }

                        return i + 1;
                    }
            }
            else
            {
                if (finishedButtons[0].checkButton(x, y))
                    return 1; //back to menu
                // finishedButtons has one element on every 20th level and the last, so the level check must
                // come first.
                if (Level.levelNumber%20 != 0 && Level.levelNumber != Constants.LEVELS_COUNT && finishedButtons[1].checkButton(x, y))
                    return 5; //next level
            }
        }
        else{
            for (int i = 0; i < 2; i++)
                if (gameButtons[i].checkButton(x, y))
                {
                    if (i == 1)
                    {
                        System.out.println("PAUSE PRESSED");
                        paused = true;
                        Level.paused = true;
                        return -2;
                    }

                    return i;
                }
        }

        return -1;
    }

    /**
     * Renders each overlay image once for the given screen size and stores it with
     * Calculations.saveBitmap; icon bitmaps are recycled after being drawn, and loadingProgress
     * reports the step reached.
     */
    public static void prepareMenu(Context context, int screenWidth, int screenHeight){
        System.out.println("Preparing game menu...");
        Resources res = context.getResources();
        Bitmap bitmap;
        Canvas canvas;

        //Game Menu Creating
        gameMenuButtonSize = screenWidth/7;
        space = gameMenuButtonSize/5;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);

        // The strip is one button tall plus a margin above and below: 154 + 60 = 214 at 1080
        // width.
        bitmap = Bitmap.createBitmap(screenWidth, gameMenuButtonSize + space*2, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        Bitmap tmp;
        tmp = Calculations.decodeSampledBitmapFromResource(res, R.drawable.game_undo, gameMenuButtonSize, gameMenuButtonSize);
        // DENSITY_NONE makes drawBitmap place the image pixel for pixel instead of scaling it for
        // screen density.
        tmp.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, space, space, paint);
        tmp.recycle();

        loadingProgress = 10;

        tmp = Calculations.decodeSampledBitmapFromResource(res, R.drawable.game_pause, gameMenuButtonSize, gameMenuButtonSize);
        tmp.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth - gameMenuButtonSize - space, space, paint);
        tmp.recycle();

        Calculations.saveBitmap(bitmap, "GameMenu");

        loadingProgress = 20;

        //Pause Menu Creating
        bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        canvas.drawARGB(200, 0, 0, 0);

        pauseMenuButtonSize = screenWidth*15/40;
        // Centres a block 11/8 screen widths tall: at 1080x1920, (1920 - 1485) / 2 = 217.
        yOffset = (screenHeight - screenWidth*11/8)/2;

        tmp = Calculations.decodeSampledBitmapFromResource(res, R.drawable.long_dark_border, screenWidth*8/10, screenWidth*8/10);
        tmp.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth/10, yOffset + screenWidth*17/20, paint);

        // The dark border stays in tmp and is drawn under every grid icon, including each icon
        // redrawn for the later variants.
        tmp = Calculations.decodeSampledBitmapFromResource(res, R.drawable.dark_border, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp.setDensity(Bitmap.DENSITY_NONE);
        Bitmap tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.back_to_menu, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth/10, yOffset, paint);
        canvas.drawBitmap(tmp2, screenWidth/10, yOffset, paint);
        tmp2.recycle();

        loadingProgress = 28;

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.retry, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth*21/40, yOffset, paint);
        canvas.drawBitmap(tmp2, screenWidth*21/40, yOffset, paint);
        tmp2.recycle();

        loadingProgress = 36;

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.music_on, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth/10, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth/10, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        loadingProgress = 44;

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.sound_on, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        loadingProgress = 52;

        // All four variants share one canvas: after each save, only the changed cell is repainted
        // over the old icon, border first, so this order decides which icons each saved name
        // holds.
        Calculations.saveBitmap(bitmap, "pauseOnOn");

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.sound_off, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        Calculations.saveBitmap(bitmap, "pauseOnOff");

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.music_off, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth/10, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth/10, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        // The sound icon goes back to on after music is switched off, giving music off with sound
        // on.
        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.sound_on, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        Calculations.saveBitmap(bitmap, "pauseOffOn");

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.sound_off, pauseMenuButtonSize, pauseMenuButtonSize);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        canvas.drawBitmap(tmp2, screenWidth*21/40, yOffset + screenWidth*17/40, paint);
        tmp2.recycle();

        Calculations.saveBitmap(bitmap, "pauseOffOff");

        loadingProgress = 60;

        //Finished Level Menu

        bitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);
        // Lighter dimming than the pause screen's alpha of 200.
        canvas.drawARGB(100, 0, 0, 0);

        loadingProgress = 70;

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.done_menu, (int)(screenWidth*0.83), (int)(screenWidth*0.83));
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        // The panel is drawn at x w/12 and centred vertically, and the button rows are measured up
        // from its bottom edge.
        canvas.drawBitmap(tmp2, screenWidth/12, (screenHeight - tmp2.getHeight())/2, paint);
        tmp2.recycle();

        loadingProgress = 80;

        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.go_to_menu, screenWidth/4, screenWidth/4);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        // Kept because tmp2 is reassigned before the next-level button is placed.
        int backHeight = tmp2.getHeight();
        // The mutable copy is taken before any button is drawn, so through canvas2 the last-level
        // image gets only the centred back button, while the regular image gets both buttons.
        Bitmap lastLevel = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas2 = new Canvas(lastLevel);
        canvas.drawBitmap(tmp2, screenWidth/12 + screenWidth/24,
                (screenHeight - (int)(screenWidth*0.83))/2 + (int)(screenWidth*0.83) - screenWidth/24 - tmp2.getHeight(), paint);
        canvas2.drawBitmap(tmp2, screenWidth*3/8,
                (screenHeight - (int)(screenWidth*0.83))/2 + (int)(screenWidth*0.83) - screenWidth/24 - tmp2.getHeight(), paint);
        tmp2.recycle();

        loadingProgress = 90;

        // The next-level button is aligned to the height of the back-to-menu button
        tmp2 = Calculations.decodeSampledBitmapFromResource(res, R.drawable.next_level, screenWidth/4, screenWidth/4);
        tmp2.setDensity(Bitmap.DENSITY_NONE);
        canvas.drawBitmap(tmp2, screenWidth*11/12 - screenWidth/24 - tmp2.getWidth(),
                (screenHeight - (int)(screenWidth*0.83))/2 + (int)(screenWidth*0.83) - screenWidth/24 - backHeight, paint);
        tmp2.recycle();

        Calculations.saveBitmap(bitmap, "FinishedMenu");
        Calculations.saveBitmap(lastLevel, "FinishedLastLevel");

        loadingProgress = 100;
    }

}
