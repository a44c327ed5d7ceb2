/*
 * Renders the shared static level onto a surface from a separate thread. resume starts the loop,
 * and pause stops it and waits for it to end. Every constructed view replaces the static level. A
 * touch that level reports as handled is followed by Undo while rendering is paused.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FastRenderView extends SurfaceView implements Runnable {
	
	public static Level level	;
	
	Thread renderThread = null;
	SurfaceHolder holder;

	long lastDrawTime = 0;
	long frameRate = 50; // frames per second, i.e. 20 ms per frame

	volatile boolean running = false;
	
	
	public FastRenderView(Context context)  {
		super(context);
		holder = getHolder();
		level = new Level(context);
	}
	public FastRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		holder = getHolder();
		level = new Level(context);
		level.loadLevel(0);
	}
	public FastRenderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		holder = getHolder();
		level = new Level(context);
		level.loadLevel(0);
	}
	
	
	public void resume() 
	{
		running = true;
		renderThread = new Thread(this);
	    renderThread.start();
	}
	
	public void run() 
	{
		while (running) 
		{
			
			long currentTime = System.currentTimeMillis();   
			// Loops without sleeping until 20 ms have passed at 50 frames per second.
			if (currentTime - lastDrawTime <  1000 / frameRate) 
			 {
			 	continue; 	
			 }
			 lastDrawTime = System.currentTimeMillis();

			 // Skips the frame while the surface does not exist.
			 if (!holder.getSurface().isValid()) continue;		    
			 Canvas canvas = holder.lockCanvas();		    
			 level.Draw(canvas);
			 holder.unlockCanvasAndPost(canvas);
		}
	}
	
	public void pause()
	{
	    running = false;
	    // Retries the join until the render thread has ended, ignoring interrupts. resume must
	    // have run first.
	    while (true)
	    {
	      try 
	      {
	        renderThread.join();
	        break;
	      } 
	      catch (InterruptedException e) {
	      }
	    }    
	}

    public boolean onTouch(MotionEvent event) {    			
    	if (level.onTouch(event)) {
    		// Undo runs only while no frame is being drawn from the level.
    		pause();
    		level.Undo();
    		resume();
    	}    	
    	return super.onTouchEvent(event);
    }
	
}
