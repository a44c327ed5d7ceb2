/*
 * Runs a geometric construction puzzle. The level's starting points and its target lines, circles
 * and points are read from a raw resource. The player adds a circle by dragging from a point, and
 * a line by double-tapping a point and then dragging. Each committed shape becomes a Step, its
 * intersections with earlier shapes become new points in that Step, and the reached lists record
 * which targets have been matched. Draw runs once per frame: it copies the camera, repositions
 * everything, animates fades and dot sizes, and completes pending menu changes and the finish
 * animation. onTouch sends input either to the current menu or to onTouchActionDown, onTouchMove
 * and onTouchUp, which share the from, to, type and editID fields across a gesture.
 */
package melnovia.yura.cydi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Scanner;

public class Level {
	static int levelNumber;
	/**
	 * Index 0 holds the level's starting points and the circle or line currently being dragged.
	 * Each later entry is one committed shape together with the points it created. Entries flagged
	 * undo stay in the list until Draw has faded them out.
	 */
	static ArrayList<Step> Steps;

	static ArrayList<Line> targetLines;
	
	static ArrayList<Circle> targetCircles;
	
	static ArrayList<Point> targetPoints;
	
	/**
	 * Each reached list is parallel to its target list by index: reachedLines.get(i) tells whether
	 * targetLines.get(i) has been matched.
	 */
	static ArrayList<Boolean> reachedLines;
	static ArrayList<Boolean> reachedCircles;
	static ArrayList<Boolean> reachedPoints;

	static MediaPlayer menuMusic;
	
	static MenuClass currentMenu = null;
	static int menuNumber = 0;		//0 - main menu, 1 - levels, 2 - game menu
	/**
	 * -1 means no menu change is pending. Any other value is the menu that Draw switches to once
	 * currentMenu has finished hiding.
	 */
	static int newMenuNumber = -1;
	
	static boolean soundOn;
	static boolean musicOn;
	
	/**
	 * paused blocks drawing, panning and pinching in the game menu. done marks a finished level
	 * and drives the closing animation in Draw.
	 */
	static boolean paused = false;
	static boolean done = false;
	
	AssetManager assets;
	Resources res;
	Context context;
	String pckgName;
	int width, height;

	SoundPool soundPool;
	int point_touched, line_added, circle_added, level_finished, button_pressed;
	
	/**
	 * The previous pinch distance and finger midpoint, in pixels. -1 means there is no earlier
	 * sample, so the next move only records one.
	 */
	float fingerDist = -1;
	float fingerX = -1;
	float fingerY = -1;
	/**
	 * editID is the pointer driving the current drag. from/stepFrom index the start point in
	 * Steps, and to/stepTo the snapped end point; each is -1 when unset. lastFrom and lastUp
	 * support the double tap that starts a line.
	 */
	int editID = -1;
	int from = -1, lastFrom = -1, to = -1;
	int type = -1;			//1 - circle, 2 - line
	
	/**
	 * time drops by one each frame and serves as the dash phase, so dashed strokes appear to
	 * crawl. offsetStep counts the frames of the finish animation, which lasts offsetStepsCount
	 * frames.
	 */
	int time = 0;
	int offsetStep;
	int offsetStepsCount = 85;

	/**
	 * Camera centre and scale saved when the level is finished; the finish animation interpolates
	 * away from them.
	 */
	double doneCx, doneCy, doneScale;
	int stepFrom, stepTo;
	
	Calculations calc;

	Paint undrawUnselPaint;		//пунктиром белым тонким
	Paint undrawSelPaint;		//пунктиром белым
	Paint drawedPaint;			//белым сплошным
	Paint targetPaint;			//пунктиром оранжевым
	Paint reachedPaint;			//зелёная
	Paint fpsPaint;
	
	volatile long lastUp = -1;
	volatile long timeScaled;
	int xPos, yPos;
	
	boolean moveLeft = false, moveRight = false;

	public Level(Context cont) {
		assets = cont.getAssets();
		res = cont.getResources();
		context = cont;
		pckgName = cont.getPackageName();
		width = FullscreenActivity.screenWidth;
		height = FullscreenActivity.screenHeight;

		currentMenu = createMenu(0);
		menuNumber = 0;
		newMenuNumber = -1;
		
		loadLevel(0);
		
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// The looping soundtrack starts silent at volume 0, and then FullscreenActivity.startMusic
		// is posted to the handler.
		if(musicOn)
		{
			menuMusic = MediaPlayer.create(cont, R.raw.soundtrack_2);
			menuMusic.setVolume(0, 0);
			menuMusic.setLooping(true);
			menuMusic.seekTo(0);
			menuMusic.start();
			FullscreenActivity.handler.post(FullscreenActivity.startMusic);
		}
		
		// These sample ids are what soundPool.play receives later; every play call is guarded by
		// soundOn.
		point_touched = soundPool.load(cont, R.raw.point_touched, 1);
		line_added = soundPool.load(cont, R.raw.line_added, 1);
		circle_added = soundPool.load(cont, R.raw.circle_added, 1);
		level_finished = soundPool.load(cont, R.raw.level_finished, 1);
		button_pressed = soundPool.load(cont, R.raw.button_pressed, 1);

		calc = new Calculations(width, height);

		// The dashed white paints draw the preview and fading shapes. drawedPaint draws committed
		// shapes and also fills the dots. targetPaint draws unmatched targets and reachedPaint
		// draws matched ones.
		undrawUnselPaint = new Paint();
		undrawUnselPaint.setARGB(255, 255, 255, 255);
		undrawUnselPaint.setStrokeWidth(1f);
		undrawUnselPaint.setStyle(Paint.Style.STROKE);
		undrawUnselPaint.setPathEffect(new DashPathEffect(new float[] { Constants.DASH_LENGTH, Constants.DASH_LENGTH }, 0));
		undrawUnselPaint.setAntiAlias(true);

		undrawSelPaint = new Paint();
		undrawSelPaint.setARGB(255, 255, 255, 255);
		undrawSelPaint.setStrokeWidth(2f);
		undrawSelPaint.setStyle(Paint.Style.STROKE);
		undrawSelPaint.setPathEffect(new DashPathEffect(new float[] { Constants.DASH_LENGTH, Constants.DASH_LENGTH }, 0));
		undrawSelPaint.setAntiAlias(true);

		drawedPaint = new Paint();
		drawedPaint.setARGB(255, 255, 255, 255);
		drawedPaint.setStrokeWidth(2f);
		drawedPaint.setStyle(Paint.Style.STROKE);
		drawedPaint.setAntiAlias(true);

		targetPaint = new Paint();
		targetPaint.setARGB(255, 255, 120, 20);
		targetPaint.setStrokeWidth(2f);
		targetPaint.setStyle(Paint.Style.STROKE);
		targetPaint.setPathEffect(new DashPathEffect(new float[] { Constants.DASH_LENGTH, Constants.DASH_LENGTH }, 0));
		targetPaint.setAntiAlias(true);

		reachedPaint = new Paint();
		reachedPaint.setARGB(255, 0, 130, 30);
		reachedPaint.setStrokeWidth(3f);
		reachedPaint.setStyle(Paint.Style.STROKE);
		reachedPaint.setAntiAlias(true);
		
		fpsPaint = new Paint();
		fpsPaint.setTextSize(70f);
		fpsPaint.setAntiAlias(true);
		fpsPaint.setStyle(Paint.Style.STROKE);
		fpsPaint.setTextAlign(Paint.Align.CENTER);
		fpsPaint.setStrokeWidth(7);
		xPos = width / 2;  // center horizontally
		yPos = (int) (fpsPaint.ascent() * -1);
	}
	
	public void onPause()
	{
		if(musicOn)
			menuMusic.pause();
	}
	
	/**
	 * Instead of resuming the paused player, the player is released and rebuilt, so the track
	 * restarts from the beginning at volume 0.
	 */
	public void onResume()
	{
		if(musicOn)
		{
			menuMusic.release();
			menuMusic = MediaPlayer.create(context, R.raw.soundtrack_2);
			menuMusic.setVolume(0, 0);
			menuMusic.setLooping(true);
			menuMusic.seekTo(0);
			menuMusic.start();
			FullscreenActivity.handler.post(FullscreenActivity.startMusic);
		}
	}
	
	/**
	 * Maps 0 to the main menu, 1 to level choice and 2 to the in-game menu; any other number gives
	 * null.
	 */
	private MenuClass createMenu(int number)
	{
		if(number == 0)
			return new MainMenu(width, height);
		else if(number == 1)
			return new LevelsMenu(width, height);
		else if(number == 2)
			return new GameMenu(width, height);
		else
			return null;
	}

	/**
	 * Reads raw resource level_<mLevel> as whitespace-separated numbers in four groups, each led
	 * by a count. First come x y starting points, placed in Step 0. Then x1 y1 x2 y2 target lines.
	 * Then target circles as a centre x y and a point on the circle, whose distance is the radius.
	 * Last come x y target points. Every target gets a false reached flag at the same index.
	 */
	public void loadLevel(int mLevel) {
		try {
			// A fresh Calculations resets the camera. Restoring reachedPaint's green and
			// REACHED_POINT_SIZE 5 undoes what the finish animation and onLevelFinished changed.
			calc = new Calculations(FullscreenActivity.screenWidth, FullscreenActivity.screenHeight);
			reachedPaint.setARGB(255, 0, 130, 30);
			
			Constants.REACHED_POINT_SIZE = 5;
			done = false;
			
			Steps = new ArrayList<Step>();
			targetLines = new ArrayList<Line>();
			reachedLines = new ArrayList<Boolean>();
			targetCircles = new ArrayList<Circle>();
			reachedCircles = new ArrayList<Boolean>();
			targetPoints = new ArrayList<Point>();
			reachedPoints = new ArrayList<Boolean>();
			
			Steps.add(new Step());
			
			int resId = res.getIdentifier("level_" + mLevel, "raw", pckgName);
			
			Scanner scan = new Scanner(res.openRawResource(resId));
			
			int n = scan.nextInt();
			double x, y, x2, y2;
			
			for(int i = 0; i < n; i++)
			{
				x = scan.nextDouble();
				y = scan.nextDouble();
				
				Steps.get(0).Points.add(new Point(x, y, calc.getPixelX(x), calc.getPixelY(y)));
			}
			
			n = scan.nextInt();
			
			for(int i = 0; i < n; i++)
			{
				x = scan.nextDouble();
				y = scan.nextDouble();
				x2 = scan.nextDouble();
				y2 = scan.nextDouble();
				
				Point p = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				Point p2 = new Point(x2, y2, calc.getPixelX(x2), calc.getPixelY(y2));
				
				Line line = new Line(p, p2);
				
				targetLines.add(line);
				reachedLines.add(false);
			}
			
			n = scan.nextInt();
			
			for(int i = 0; i < n; i++)
			{
				x = scan.nextDouble();
				y = scan.nextDouble();
				x2 = scan.nextDouble();
				y2 = scan.nextDouble();
				
				Point p = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				Point p2 = new Point(x2, y2, calc.getPixelX(x2), calc.getPixelY(y2));
				
				// The pixel centre comes from p, and the pixel radius is the plane distance from p
				// to p2 converted by calc.getPixelLength.
				Circle circle = new Circle(p, p2, p.cx, p.cy, calc.getPixelLength(p.distTo(p2)));
				
				targetCircles.add(circle);
				reachedCircles.add(false);
			}
			
			n = scan.nextInt();
			
			for(int i = 0; i < n; i++)
			{
				x = scan.nextDouble();
				y = scan.nextDouble();
				
				targetPoints.add(new Point(x, y, calc.getPixelX(x), calc.getPixelY(y)));
				reachedPoints.add(false);
			}
			// Any exception, such as a missing resource or a malformed number, is swallowed,
			// leaving whatever lists were filled up to that point.
			scan.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * Only records the request and starts hiding the current menu. Draw swaps the menus and
	 * reloads the level once isHided() is true.
	 */
	private void changeMenuNumber(int newNumber)
	{
		newMenuNumber = newNumber;
		currentMenu.Hide();
	}
	
	/**
	 * Marks every committed step as undone, so Draw fades each one out and then removes it. Step 0
	 * and its starting points stay.
	 */
	private void clearLevel()
	{
		for(int i = 1; i < Steps.size(); i++)
			Steps.get(i).undo = true;
	}

	/**
	 * Undoes the newest step not already flagged, then rebuilds state from the steps before it.
	 * Flagged steps stay in the list until they have faded, so the loop walks back over them.
	 * Example: with 5 steps where step 4 is flagged and step 3 is not, t goes 1 → 2, step 3 is
	 * flagged, and steps 1 and 2 are replayed. If every step after 0 is already flagged,
	 * Steps.size() - t reaches 0 and nothing changes.
	 */
	public void Undo()
	{
		if(Steps.size() > 1)
		{
			int t = 1;
			
			while(true)
			{
				if(Steps.size() - t <= 0)
					break;
				
				if(!Steps.get(Steps.size() - t).undo)
					break;
				
				t++;
			}
			
			if(Steps.size() - t > 0)
			{
				Steps.get(Steps.size() - t).undo = true;
				
				// Later points may have stretched these lines. Each surviving line's ends are
				// cleared and rebuilt from the points lying within EPSELON_FOR_LINES of it in
				// non-undone steps, so its segment spans only points that still exist.
				for(int i = 1; i < Steps.size() - t; i++)
				{
					Line line = Steps.get(i).line;
					
					if(line != null)
					{
						line.to = null;
						line.from = null;
						
						for(int j = 0; j < Steps.size(); j++)
						{
							if(Steps.get(j).undo)
								continue;
							
							ArrayList<Point> Points = Steps.get(j).Points;
							
							for(int k = 0; k < Points.size(); k++)
							{
								if(line.distToPoint(Points.get(k)) < Constants.EPSELON_FOR_LINES)
									tryToExpandLine(line, Points.get(k));
							}
						}
					}
				}
				
				// All reached flags are cleared and recomputed from the surviving steps, since the
				// undone step may be the one that matched a target. Step 0 is skipped here as it
				// is everywhere targets are checked.
				for(int i = 0; i < reachedLines.size(); i++)
					reachedLines.set(i, false);
				
				for(int i = 1; i < Steps.size() - t; i++)
				{
					if(Steps.get(i).line != null)
						checkLineReached(Steps.get(i).line);
				}
				
				for(int i = 0; i < reachedCircles.size(); i++)
					reachedCircles.set(i, false);
				
				for(int i = 1; i < Steps.size() - t; i++)
				{
					if(Steps.get(i).circle != null)
						checkCircleReached(Steps.get(i).circle);
				}
				
				for(int i = 0; i < reachedPoints.size(); i++)
					reachedPoints.set(i, false);
				
				for(int i = 1; i < Steps.size() - t; i++)
				{
					for(int j = 0; j < Steps.get(i).Points.size(); j++)
						checkPointReached(Steps.get(i).Points.get(j));
				}
			}
		}
	}
	
	/**
	 * The touch code changes only calc.realCx, realCy and realScale. Copying them into cx, cy and
	 * scale first makes the whole frame use the camera as it stood when the frame began.
	 */
	public void Draw(Canvas canvas)
	{
		calc.cx = calc.realCx;
		calc.cy = calc.realCy;
		calc.scale = calc.realScale;
		
		recalculatePositions();
		
		width = canvas.getWidth();
		height = canvas.getHeight();
		
		Paint curUndrawSelPaint, curdrawedPaint;

		curUndrawSelPaint = new Paint();
		curdrawedPaint = new Paint();

		time--;
		
		// The grid appears only in the game menu.
		if(menuNumber > 1)
			calc.drawGrid(canvas);
		
		// Drawing order: unmatched targets, step lines, step circles, matched targets in green
		// over them, then dots, target dots and finally the menu.
		for(int i = 0; i < targetLines.size(); i++) {
			Line line = targetLines.get(i);
			
			if(reachedLines.get(i))
				continue;
			
			canvas.drawLine(calc.getPixelX(line.from.getX()), calc.getPixelY(line.from.getY()), 
					calc.getPixelX(line.to.getX()), calc.getPixelY(line.to.getY()), targetPaint);
		}
		
		for(int i = 0; i < targetCircles.size(); i++) {
			Circle circle = targetCircles.get(i);
			
			if(reachedCircles.get(i))
				continue;
			
			circle.Draw(canvas, targetPaint);
		}
		
		// space is a line's dash gap. The pattern {30 - space, space} is solid at 0 and invisible
		// at 30, so space counts fade frames. Example: space 10 draws 20 pixels and skips 10.
		for (int i = 0; i < Steps.size(); i++) {
			Line line = Steps.get(i).line;
			
			// Lines that have fully faded are skipped. An undone step whose line has faded is
			// removed here, and this loop and the circle loop below are the only places steps
			// leave the list.
			if(line == null || line.hide || line.space >= 30)
			{
				if(i != 0 && line != null && Steps.get(i).undo)
				{
					Steps.remove(i);
				}
				
				continue;
			}
			
			// The step 0 preview and undone lines fade out. The preview keeps fading while no
			// point is held or a circle is being dragged, so it stays visible only during a line
			// drag. It uses the thinner paint while nothing is snapped (to == -1). Committed lines
			// fade in as space falls toward 0.
			if(i == 0 || Steps.get(i).undo)
			{
				if(i == 0 && to == -1)
					curUndrawSelPaint = undrawUnselPaint;
				else
					curUndrawSelPaint = undrawSelPaint;
			
				if(Steps.get(i).undo || from == -1 || type == 1)
					line.space++;
			}
			else
			{
				curdrawedPaint = drawedPaint;
			
				if(line.space > 0)
					line.space--;
			}
			
			if(i == 0 || Steps.get(i).undo)
				curdrawedPaint = curUndrawSelPaint;
			
			// The style is set back to STROKE each time because the dot loop below switches the
			// shared drawedPaint to FILL.
			curdrawedPaint.setStyle(Style.STROKE);
			curdrawedPaint.setPathEffect(new DashPathEffect(new float[] { 30 - line.space, line.space }, time));

			// Committed lines use the four pixel positions set by calc.recalculateLine. The
			// segment from index 1 to 2 uses the line's own paint, and the two outer segments use
			// undrawSelPaint dashed by space. That paint is a shared field, so this effect carries
			// over to its later uses in the frame.
			if(i != 0)
			{
				undrawSelPaint.setPathEffect(new DashPathEffect(new float[] { Constants.DASH_LENGTH - line.space, Constants.DASH_LENGTH + line.space }, 0));
				canvas.drawLine(line.x[1], line.y[1], line.x[0], line.y[0], undrawSelPaint);
				canvas.drawLine(line.x[1], line.y[1], line.x[2], line.y[2], curdrawedPaint);
				canvas.drawLine(line.x[2], line.y[2], line.x[3], line.y[3], undrawSelPaint);
			}
			else
				canvas.drawLine(calc.getPixelX(line.from.getX()), calc.getPixelY(line.from.getY()), 
						calc.getPixelX(line.to.getX()), calc.getPixelY(line.to.getY()), curdrawedPaint);

		}

		// Circles follow the same fade and removal rules. A plane radius of 0 or less also hides a
		// circle, which is how onTouchUp clears the circle preview. Here the preview keeps fading
		// while no point is held or a line is being dragged.
		for (int i = 0; i < Steps.size(); i++) {
			Circle circle = Steps.get(i).circle;
			
			if(circle == null || circle.hide || circle.space >= 30 || circle.radius <= 0)
			{
				if(i != 0 && circle != null && Steps.get(i).undo)
				{
					Steps.remove(i);
				}
				
				continue;
			}
			
			if(i == 0 || Steps.get(i).undo)
			{
				if(i == 0 && to == -1)
					curUndrawSelPaint = undrawUnselPaint;
				else
					curUndrawSelPaint = undrawSelPaint;
			
				if(Steps.get(i).undo || from == -1 || type == 2)
					circle.space++;
			}
			else
			{
				curdrawedPaint = drawedPaint;
			
				if(circle.space > 0)
					circle.space--;
			}
			
			if(i == 0 || Steps.get(i).undo)
				curdrawedPaint = curUndrawSelPaint;
			
			curdrawedPaint.setPathEffect(new DashPathEffect(new float[] { 30 - circle.space, circle.space }, time));
			curdrawedPaint.setStyle(Style.STROKE);
			
			// The preview circle is drawn from its pixel centre and radius directly; committed
			// circles draw themselves through Circle.Draw.
			if(i == 0)
				canvas.drawCircle(circle.cx, circle.cy, circle.r, curdrawedPaint);
			else
				circle.Draw(canvas, curdrawedPaint);
		}
		
		for(int i = 0; i < targetLines.size(); i++) {
			Line line = targetLines.get(i);
			
			if(!reachedLines.get(i))
				continue;
			
			canvas.drawLine(calc.getPixelX(line.from.getX()), calc.getPixelY(line.from.getY()), 
					calc.getPixelX(line.to.getX()), calc.getPixelY(line.to.getY()), reachedPaint);
		}
		
		for(int i = 0; i < targetCircles.size(); i++) {
			Circle circle = targetCircles.get(i);
			
			if(!reachedCircles.get(i))
				continue;
			
			circle.Draw(canvas, reachedPaint);
		}
		
		Paint pointPaint = new Paint();
		pointPaint.setColor(Color.WHITE);
		
		for (int i = 0; i < Steps.size(); i++)

		{
			ArrayList<Point> Points = Steps.get(i).Points;
			pointPaint = drawedPaint;
			pointPaint.setStyle(Style.FILL);

			for (int j = 0; j < Points.size(); j++) {

				Point p = Points.get(j);

				if (p.radius > 0 && !p.hide)
					canvas.drawCircle(p.cx, p.cy, p.radius, pointPaint);
				
				// A dot grows one pixel per frame up to POINT_SIZE, or up to SELECTED_POINT_SIZE
				// for the held start point, unless the level is done or its step is undone.
				// Otherwise a dot whose index is not from shrinks back to POINT_SIZE. A dot
				// shrinks to 0 when its step is undone, or after finishing for any step but 0.
				if(!done && !Steps.get(i).undo && (p.radius < Constants.POINT_SIZE || from == j && i == stepFrom && p.radius < Constants.SELECTED_POINT_SIZE))
					p.radius++;
				else if(((from != Points.indexOf(p) && p.radius > Constants.POINT_SIZE) || ((Steps.get(i).undo || done && i > 0) && p.radius > 0)))
					p.radius--;
				
			}

		}

		// Target dots are orange until reached and green afterwards. Each grows toward
		// REACHED_POINT_SIZE, which onLevelFinished raises from 5 to 7, so matched targets swell
		// at the end.
		for(int i = 0; i < targetPoints.size(); i++)
		{
			Point p = targetPoints.get(i);
			
			Paint targetPointPaint = new Paint();
			targetPointPaint.setStyle(Style.FILL);
			
			if(reachedPoints.get(i))
				targetPointPaint.setColor(reachedPaint.getColor());
			else
			{
				targetPointPaint.setColor(targetPaint.getColor());
				targetPointPaint.setAlpha(255);
			}
			
			targetPointPaint.setAntiAlias(true);
			
			canvas.drawCircle(calc.getPixelX(p.getX()), calc.getPixelY(p.getY()), p.radius, targetPointPaint);
			
			if(p.radius < Constants.REACHED_POINT_SIZE)
				p.radius++;
		}
		
		currentMenu.Draw(canvas);
		// A pending menu change waits until the current menu has hidden. The banner is hidden when
		// going to the main menu and shown when leaving it. Reloading levelNumber is what starts,
		// restarts or resets a level.
		if(newMenuNumber != -1)
		{
			if(currentMenu.isHided())
			{
				if(newMenuNumber == 0)
					FullscreenActivity.hideBanner();
				else if(menuNumber == 0)
					FullscreenActivity.showBanner();
				
				currentMenu = createMenu(newMenuNumber);
				menuNumber = newMenuNumber;
				loadLevel(levelNumber);
				newMenuNumber = -1;
			}
		}
		else if(done)
		{
			if(offsetStep < offsetStepsCount)
			{
				offsetStep++;
				double offset = Calculations.offsetFunction(offsetStep, offsetStepsCount);
				
				calc.realScale = doneScale + (Calculations.startScale - doneScale) * offset;
				calc.realCx = doneCx - doneCx * offset;
				calc.realCy = doneCy - doneCy * offset;
				
				reachedPaint.setARGB(255, (int) (255 * offset), (int) (130 + 125 * offset), (int) (30 + 225 * offset));
				timeScaled = System.currentTimeMillis();
			}
			else if(System.currentTimeMillis() - timeScaled >= 500)
			{
				if(!currentMenu.finished && menuNumber == 2 && levelNumber >= 10)
					FullscreenActivity.displayInterstitial();
				
				currentMenu.finished = true;
			}
		}
	}
	
	/**
	 * Converts plane coordinates to pixels for every step shape and dot and for the target
	 * circles, so panning and zooming move them. Target lines are converted directly in Draw
	 * instead.
	 */
	public void recalculatePositions()
	{
		for(int i = 0; i < Steps.size(); i++)
		{
			Step step = Steps.get(i);
			
			if(step.circle != null)
			{
				step.circle.cx = calc.getPixelX(step.circle.center.getX());
				step.circle.cy = calc.getPixelY(step.circle.center.getY());
				step.circle.r = calc.getPixelLength(step.circle.radius);
				calc.recalculateCircle(step.circle, width, height);
			}
			else if(step.line != null)
			{
				step.line.from.cx = calc.getPixelX(step.line.from.getX());
				step.line.from.cy = calc.getPixelY(step.line.from.getY());
				step.line.to.cx = calc.getPixelX(step.line.to.getX());
				step.line.to.cy = calc.getPixelY(step.line.to.getY());
				calc.recalculateLine(step.line, width, height);
			}
			
			for(int j = 0; j < step.Points.size(); j++)
			{
				step.Points.get(j).hide = false;
				step.Points.get(j).cx = calc.getPixelX(step.Points.get(j).getX());
				step.Points.get(j).cy = calc.getPixelY(step.Points.get(j).getY());
				
				// Points more than a dot radius outside the canvas are hidden.
				if(step.Points.get(j).cx < -Constants.POINT_SIZE || step.Points.get(j).cx > width + Constants.POINT_SIZE || 
						step.Points.get(j).cy < -Constants.POINT_SIZE || step.Points.get(j).cy > height + Constants.POINT_SIZE)
					step.Points.get(j).hide = true;
			}
		}
		
		for(int i = 0; i < targetCircles.size(); i++)
		{
			Circle circle = targetCircles.get(i);
			circle.cx = calc.getPixelX(circle.center.getX());
			circle.cy = calc.getPixelY(circle.center.getY());
			circle.r = calc.getPixelLength(circle.radius);
			calc.recalculateCircle(circle, width, height);
		}
	}
	
	/**
	 * Returns false except for game-menu button 0. Menu buttons win over drawing only while the
	 * menu reports isShowed. Every branch except move resets the pinch state, so the next gesture
	 * starts without a stale distance.
	 */
	public boolean onTouch(MotionEvent e)
	{
		if(e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_POINTER_UP)
		{
			onTouchUp(e);
			
			fingerDist = -1;
			fingerX = -1;
			fingerY = -1;
		}
		else if(e.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			int buttonNum = currentMenu.isButtonPressed(e.getX(), e.getY());
			
			if(buttonNum != -1 && currentMenu.isShowed())
			{
				if(menuNumber == 0)			//main menu
				{
					changeMenuNumber(1);
				}
				else if(menuNumber == 1)				//choose level menu
				{
					// In level choice, -2 goes back, 0 and 1 set moveLeft and moveRight, and a
					// button n above 1 opens level n - 1.
					if(buttonNum == -2)
					{
						changeMenuNumber(0);
					}
					else if(buttonNum == 0)
					{
						moveLeft = true;
					}
					else if(buttonNum == 1)
					{
						moveRight = true;
					}
					else if(buttonNum > 1)
					{
						paused = false;
						levelNumber = buttonNum - 1;

						changeMenuNumber(2);
					}
				}
				else if(menuNumber == 2)			//game menu
				{
					// Plays the press sound and returns at once, so the shared sound at the end of
					// this branch does not play a second time.
					if(buttonNum == 0)
					{
						if(soundOn)
							soundPool.play(button_pressed, 1, 1, 0, 0, 1);

						return true;
					}
					else if(buttonNum == 1)
					{
						changeMenuNumber(1);
						// Draw reloads with levelNumber only after the old menu hides, so this
						// zero is the level loaded when the levels menu appears.
						levelNumber = 0;
					}
					else if(buttonNum == 2)
					{
						paused = false;
						changeMenuNumber(2);
					}
					else if(buttonNum == 3)
					{
						// musicOn is not changed here; its current value is applied and saved
						// under "isMusicOn". The rebuilt player starts the track from the
						// beginning at full volume.
						if(!musicOn)
						{
							menuMusic.pause();
						}						
						else
						{
							if(menuMusic != null)
								menuMusic.release();
							menuMusic = MediaPlayer.create(context, R.raw.soundtrack_2);
							menuMusic.setVolume(1, 1);
							menuMusic.setLooping(true);
							menuMusic.seekTo(0);
							menuMusic.start();
						}
						
						SharedPreferences settings =
								context.getSharedPreferences("gameInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isMusicOn", musicOn);
						editor.commit();
					}
					else if(buttonNum == 4)
					{						
						// Only saves the current soundOn under "isSoundOn"; the flag itself is not
						// changed here.
						SharedPreferences settings =
								context.getSharedPreferences("gameInfo", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = settings.edit();
						editor.putBoolean("isSoundOn", soundOn);
						editor.commit();
					}
					else if(buttonNum == 5)
					{
						// Moves to the next level number; the menu swap then reloads the game.
						paused = false;
						levelNumber++;
						
						changeMenuNumber(2);
					}
				}
				
				if(soundOn)
					soundPool.play(button_pressed, 1, 1, 0, 0, 1);
			}
			else if(menuNumber == 2 && !paused)
				onTouchActionDown(e);
			
			fingerDist = -1;
			fingerX = -1;
			fingerY = -1;
		}
		else if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)
		{
			if(menuNumber == 2 && !paused)
				onTouchPointerDown(e);
			
			fingerDist = -1;
			fingerX = -1;
			fingerY = -1;
		}
		else if (e.getAction() == MotionEvent.ACTION_MOVE)
		{
			// Panning and pinching happen only in the game menu, from level 3 on, and only while
			// no point is held.
			if(menuNumber == 2 && from == -1 && !paused)
			{
				if(levelNumber > 2)
				{
					if(e.getPointerCount() >= 2)
					{
						float x0 = e.getX(0), y0 = e.getY(0), x1 = e.getX(1), y1 = e.getY(1);
						float curX = (float) ((x0 + x1) / 2.0), curY = (float) ((y0 + y1) / 2.0);
						float dist = (float) getDist(x0, y0, x1, y1);
						
						// Zooms around the finger midpoint. px, py is the plane point under the
						// midpoint, and the centre moves toward it by a factor of 1/q while scale
						// is multiplied by q. Example: realCx 0, realScale 10, width 1000,
						// midpoint x 600 gives px = 10. With q = 2, dw = -5, so realCx becomes 5
						// and scale 20, and by the same formula x 600 still maps to 10.
						if(fingerDist != -1)
						{
							float q = dist / fingerDist;
							
							if(fingerX != -1)
							{
								double px = calc.realCx + (curX - width / 2.0) / calc.realScale;
								double py = calc.realCy + (curY - height / 2.0) / calc.realScale;
								
								double dw = (calc.realCx - px) / q;
								double dh = (calc.realCy - py) / q;
								
								calc.realCx = px + dw;
								calc.realCy = py + dh;
							}
								
							// Scale changes freely between 0.1 and 120. Beyond either bound it
							// changes only in the direction back toward the range, and one step
							// can still overshoot a bound.
							if((calc.realScale >= 120.0 && q < 1) || (calc.realScale <= 0.1 && q > 1) ||
									(calc.realScale < 120.0 && calc.realScale > 0.1))
								calc.realScale *= q;
								
						}
						
						// The centre moves opposite to the finger by its pixel movement divided by
						// scale, so the drawing follows the finger.
						if(fingerX != -1)
						{
							calc.realCx += (fingerX - curX) / calc.realScale;
							calc.realCy += (fingerY - curY) / calc.realScale;
						}
						
						fingerDist = dist;
						fingerX = curX;
						fingerY = curY;
					}
					else if(e.getPointerCount() == 1)
					{
						float x0 = e.getX(0), y0 = e.getY(0);
						
						if(fingerX != -1)
						{
							calc.realCx += (fingerX - x0) / calc.realScale;
							calc.realCy += (fingerY - y0) / calc.realScale;
						}
						
						fingerX = x0;
						fingerY = y0;

					}
				}
			}

			// Called on every move; it acts only while a point is held.
			onTouchMove(e);
		}
		
		return false;
	}

	/**
	 * Ignored while a drag holds editID. Picks the point, in any step, nearest the touch in pixels
	 * and within MIN_DISTANCE_TO_CHOOSE. Touching the same index as the last release within
	 * DOUBLETAP_MAX_DELAY starts a line preview ending at the finger; otherwise a radius-0 circle
	 * preview centred on the point starts. The choice is redone for each nearer point found, so
	 * the nearest point decides.
	 */
	private void onTouchActionDown(MotionEvent e) {
		if (editID == -1)
		{
			double min_Dist = Double.MAX_VALUE;
			
			from = -1;
			
			for (int j = 0; j < Steps.size(); j++) {
				ArrayList<Point> Points = Steps.get(j).Points;

				for (int i = 0; i < Points.size(); i++) {
					Point p = Points.get(i);

					double dist = getDist(calc.getPixelX(p.getX()), calc.getPixelY(p.getY()), e.getX(), e.getY());

					if (dist < Constants.MIN_DISTANCE_TO_CHOOSE && dist < min_Dist) {
						min_Dist = dist;
						editID = e.getActionIndex();
						from = i;
						stepFrom = j;

						if (from == lastFrom && System.currentTimeMillis() - lastUp <= Constants.DOUBLETAP_MAX_DELAY) {
							type = 2;
							Steps.get(0).line = new Line(Points.get(from), new Point(
									calc.getPlaneX(e.getX()), calc.getPlaneY(e.getY()), 0, 0));
						} else {
							type = 1;
							Steps.get(0).circle = new Circle(Points.get(from), 0.0,
									Points.get(from).cx, Points.get(from).cy, 0);
						}
					}
				}

			}
			
			if(from != -1 && soundOn)
				soundPool.play(point_touched, 1, 1, 0, 0, 1);
		}
	}
	
	/**
	 * A second finger cancels any drag. Pinch and pan need from == -1, so they can then take over.
	 */
	private void onTouchPointerDown(MotionEvent e) {	
		editID = -1;
		from = -1;
	}

	private void onTouchMove(MotionEvent e)
	{
		// If no pointer matches editID, x and y stay 0.
		float x = 0, y = 0;
		
		double min_Dist = Double.MAX_VALUE;
		
		if (from != -1) {
			if(type == 1)
			{	
				for(int i = 0; i < e.getPointerCount(); i++)
					if(e.getPointerId(i) == editID)
					{
						x = e.getX(i);
						y = e.getY(i);
						
						break;
					}
			
				// Circle snapping: for each other point, l is its plane distance from the centre
				// and r is the finger's. The point with the smallest |r - l| in pixels, if that is
				// at most 20, sets the radius exactly. Example: with gaps of 12 and 18 pixels the
				// first point wins; with no gap of 20 or less, the radius follows the finger.
				to = -1;
				
				for (int j = 0; j < Steps.size(); j++) {
					ArrayList<Point> Points = Steps.get(j).Points;

					for (int i = 0; i < Points.size(); i++) {
	
						double l = getDist(Steps.get(0).circle.center.getX(), Steps.get(0).circle.center.getY(), 
								Points.get(i).getX(), Points.get(i).getY());
						double r = getDist(Steps.get(0).circle.center.getX(), Steps.get(0).circle.center.getY(), 
								calc.getPlaneX(x), calc.getPlaneY(y));
								
						double dist = calc.getPixelLength(Math.abs(r - l));
						
						if((i != from || j != stepFrom) && dist <= 20 && dist < min_Dist) {
							to = i;
							stepTo = j;
	
							min_Dist = dist;
						}
					}
				}
				
				if (to != -1) 
					Steps.get(0).circle.radius = Steps.get(0).circle.center.distTo(Steps.get(stepTo).Points.get(to));
				else
					Steps.get(0).circle.radius = getDist(Steps.get(0).circle.center.getX(), Steps.get(0).circle.center.getY(), 
							calc.getPlaneX(x), calc.getPlaneY(y));
				
				Steps.get(0).circle.r = calc.getPixelLength(Steps.get(0).circle.radius);
			} 
			else 
			{
				for(int i = 0; i < e.getPointerCount(); i++)
					if(e.getPointerId(i) == editID)
					{
						x = e.getX(i);
						y = e.getY(i);
						
						break;
					}
				
				// Line snapping: a point qualifies if it is not the start, sits in the same
				// quadrant around the start as the finger (each coordinate difference has the same
				// sign or is zero), and lies within 40 pixels of the line from the start to the
				// finger. Of those, the one nearest the finger in pixels wins.
				to = -1;

				Line line = new Line(Steps.get(stepFrom).Points.get(from).getX(), Steps.get(stepFrom).Points.get(from).getY(),
						calc.getPlaneX(x), calc.getPlaneY(y));

				double minDistToFinger = Double.MAX_VALUE;

				for (int j = 0; j < Steps.size(); j++) {
					ArrayList<Point> Points = Steps.get(j).Points;

					for (int i = 0; i < Points.size(); i++) {
						Point p = Points.get(i);
						boolean halfPlaneX, halfPlaneY;

						halfPlaneX = (Steps.get(stepFrom).Points.get(from).getX() - p.getX()) *
									(Steps.get(stepFrom).Points.get(from).getX() - calc.getPlaneX(x)) >= 0;
						halfPlaneY = (Steps.get(stepFrom).Points.get(from).getY() - p.getY()) *
									(Steps.get(stepFrom).Points.get(from).getY() - calc.getPlaneY(y)) >= 0;

						if (halfPlaneX && halfPlaneY && (i != from || j != stepFrom)
								&& calc.getPixelLength(line.distToPoint(p)) <= 40 
								&& getDist(x, y, calc.getPixelX(p.getX()), calc.getPixelY(p.getY())) < minDistToFinger) {
							to = i;
							stepTo = j;
							minDistToFinger = getDist(x, y, calc.getPixelX(p.getX()), calc.getPixelY(p.getY()));
						}
					}
				}

				if (to != -1) {
					Steps.get(0).line.from = Steps.get(stepFrom).Points.get(from);
					Steps.get(0).line.to = Steps.get(stepTo).Points.get(to);
				} else {
					Steps.get(0).line.from = Steps.get(stepFrom).Points.get(from);
					Steps.get(0).line.to = new Point(calc.getPlaneX(x), calc.getPlaneY(y), 0, 0);
				}
				// The preview is replaced by a new Line built from the chosen ends.
				Steps.get(0).line = new Line(Steps.get(0).line.from, Steps.get(0).line.to);
			}
		}
	}

	/**
	 * A shape is committed only when the drag ends on a snapped point, and is dropped if equals
	 * matches any committed shape of the same kind. A new step gets its intersection points and is
	 * checked against the targets.
	 */
	private void onTouchUp(MotionEvent e) {		
		if (from != -1) {
			if (to != -1) {
				if(type == 1)
				{
					boolean was = false;
					
					for(int i = 1; i < Steps.size(); i++)
					{
						Circle circle = Steps.get(i).circle;
						
						if(circle != null && circle.equals(Steps.get(0).circle))
						{
							was = true;
							break;
						}
					}
									
					if(!was)		//если такого круга ещё не было
					{
						Steps.add(new Step(Steps.get(0).circle));
						checkForCirclesIntersections(Steps.size() - 1);
						checkCircleReached(Steps.get(Steps.size() - 1).circle);
				
						// indexOf(false) == -1 means every flag is true, and an empty target list
						// also counts as met.
						if(reachedLines.indexOf(false) == -1 && reachedCircles.indexOf(false) == -1
								&& reachedPoints.indexOf(false) == -1)
							onLevelFinished();
						else if(soundOn)
							soundPool.play(circle_added, 1, 1, 0, 0, 1);
					}
					
					// A plane radius of 0 makes Draw skip the circle preview.
					Steps.get(0).circle.radius = 0;
				}
				else
				{
					boolean was = false;
					
					for(int i = 1; i < Steps.size(); i++)
					{
						Line line = Steps.get(i).line;
						
						if(line != null && line.equals(Steps.get(0).line))
						{
							was = true;
							break;
						}
					}
									
					if(!was)		//если такой линии ещё не было
					{
						Steps.add(new Step(Steps.get(0).line));
						checkForLinesIntersections(Steps.size() - 1);
						checkLineReached(Steps.get(Steps.size() - 1).line);
				
						if(reachedLines.indexOf(false) == -1 && reachedCircles.indexOf(false) == -1
						   && reachedPoints.indexOf(false) == -1)
							onLevelFinished();
						else if(soundOn)
							soundPool.play(line_added, 1, 1, 0, 0, 1);
					}
					
					// space 30 makes Draw skip the line preview at once.
					Steps.get(0).line.space = 30;
				}
			}
			else
			{
				// A release without a snapped end counts as the first tap of a possible double tap
				// on this point.
				lastFrom = from;
				lastUp = System.currentTimeMillis();
			}

			to = -1;
			from = -1;
		}

		// The drag is released only when the lifted pointer's index equals editID.
		if(e.getActionIndex() == editID)
			editID = -1;
	}
	
	private void onLevelFinished()
	{
		// Levels come in groups of 20 per difficulty; multiples of 20 and the last level unlock nothing. The easy
		// counter is compared with the level itself, medium with it plus 20, hard with it plus 40.
		// Example: finishing level 23 calls openLevel(4, 1).
		if(levelNumber % 20 != 0 && levelNumber != Constants.LEVELS_COUNT)
		{
			if(levelNumber == Constants.EASY_LEVELS_OPENED)
				Constants.EASY_LEVELS_OPENED++;
			else if(levelNumber == Constants.MEDIUM_LEVELS_OPENED + 20)
				Constants.MEDIUM_LEVELS_OPENED++;
			else if(levelNumber == Constants.HARD_LEVELS_OPENED + 40)
				Constants.HARD_LEVELS_OPENED++;
			
			LevelsMenu.openLevel(levelNumber % 20 + 1, levelNumber / 20);
			
			SharedPreferences settings =
					context.getSharedPreferences("gameInfo", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("easyLevelsOpened", Constants.EASY_LEVELS_OPENED);
			editor.putInt("mediumLevelsOpened", Constants.MEDIUM_LEVELS_OPENED);
			editor.putInt("hardLevelsOpened", Constants.HARD_LEVELS_OPENED);
			editor.commit();
		}
		
		// Pauses input, saves the camera for the finish animation, enlarges target dots, and fades
		// out every committed step.
		done = true;
		paused = true;
		
		doneCx = calc.realCx;
		doneCy = calc.realCy;
		doneScale = calc.realScale;
		
		offsetStep = 0;
		
		Constants.REACHED_POINT_SIZE = 7;
		
		clearLevel();
		
		if(soundOn)
			soundPool.play(level_finished, 1, 1, 0, 0, 1);
	}
	
	/**
	 * Marks only the first equal target circle, whereas checkLineReached marks every equal target
	 * line. Both return whether anything matched.
	 */
	private boolean checkCircleReached(Circle tCircle)
	{
		for(int i = 0; i < targetCircles.size(); i++)
			if(tCircle.equals(targetCircles.get(i)))
			{
				reachedCircles.set(i, true);
				
				return true;
			}
		
		return false;
	}
	
	private boolean checkLineReached(Line tLine)
	{
		boolean reached = false;
		
		for(int i = 0; i < targetLines.size(); i++)
		{
			if(tLine.equals(targetLines.get(i)))
			{
				reachedLines.set(i, true);
				reached = true;
			}
		}
		
		return reached;
	}
	
	private void checkPointReached(Point point)
	{
		for(int i = 0; i < targetPoints.size(); i++)
		{
			if(point.equals(targetPoints.get(i)))
			{
				reachedPoints.set(i, true);
				break;
			}
		}
	}
	
	/**
	 * True if any point in any step lies within EPSELON_FOR_LINES of (x, y) in plane units.
	 */
	private boolean checkPoint(double x, double y)
	{
		Point p = new Point(x, y, 0, 0);
		
		for (int j = 0; j < Steps.size(); j++) 
		{
			ArrayList<Point> Points = Steps.get(j).Points;

			for (int i = 0; i < Points.size(); i++) 
			{
				Point pp = Points.get(i);

				if (pp.distTo(p) < Constants.EPSELON_FOR_LINES)
					return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Skips a point that already exists nearby, so a crossing shared by several shapes appears
	 * once. New points go into the last step, so callers must run right after that step is
	 * appended. When the step is removed, its points go with it.
	 */
	public void tryToAddPoint(Point point)
	{
		if(checkPoint(point.getX(), point.getY()))
			return;
		
		checkPointReached(point);
		Steps.get(Steps.size() - 1).Points.add(point);
	}
	
	/**
	 * Keeps a line's ends at its extreme known points: from has the smallest x and to the largest,
	 * or by y for a vertical line. A null end is filled from p. Ends are new Point copies rather
	 * than the step points themselves.
	 */
	public void tryToExpandLine(Line line, Point p)
	{
		if(!line.vertical)
		{
			if(line.from == null || line.from.getX() > p.getX())
				line.from = new Point(p.x, p.y, p.cx, p.cy);
			
			if(line.to == null || line.to.getX() < p.getX())
				line.to = new Point(p.x, p.y, p.cx, p.cy);
		}
		else
		{
			if(line.from == null || line.from.getY() > p.getY())
				line.from = new Point(p.x, p.y, p.cx, p.cy);
			
			if(line.to == null || line.to.getY() < p.getY())
				line.to = new Point(p.x, p.y, p.cx, p.cy);
		}
	}
	
	/**
	 * Intersects the new line with every other committed line, skipping near-parallel slopes
	 * (within EPSELON_FOR_LINES) and pairs of verticals. With kb as the intercept, y = x and y =
	 * -x + 2 give x = (2 - 0) / (1 - (-1)) = 1 and y = 1. Each crossing becomes a point and
	 * stretches both lines to reach it.
	 */
	private void checkForLinesIntersections(int lineNumb)
	{
		Line l1 = Steps.get(lineNumb).line;
		
		for(int i = 1; i < Steps.size(); i++)
		{
			Line l2 = Steps.get(i).line;
			
			if(l2 == null || Math.abs(l1.k - l2.k) <= Constants.EPSELON_FOR_LINES || i == lineNumb || l1.vertical && l2.vertical)
				continue;
			
			double x, y;
			
			if(l1.vertical)
			{
				x = l1.from.getX();
				y = l2.getY(x);
			}
			else if(l2.vertical)
			{
				x = l2.from.getX();
				y = l1.getY(x);
			}
			else
			{
				x = (l2.kb - l1.kb) / (l1.k - l2.k);				
				y = l1.getY(x);
			}
			
			Point point = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
			tryToAddPoint(point);
			
			tryToExpandLine(l1, point);
			tryToExpandLine(l2, point);
		}
		
		// Then every step is tested for a circle crossing; steps without a circle return at once.
		for(int i = 1; i < Steps.size(); i++)
			checkForCircleVsLineIntersections(lineNumb, i);
	}
	
	/**
	 * dist is the perpendicular distance from the centre to the line, and hypot is half the chord;
	 * when dist ≥ radius nothing is added. Both crossings lie hypot either way from the
	 * perpendicular foot, along direction angle sk. Example: line y = 0 and a circle centred at
	 * (0, 3) with radius 5 give dist 3, hypot 4, foot (0, 0), and points (4, 0) and (-4, 0).
	 */
	private void checkForCircleVsLineIntersections(int lineNumb, int circleNumb)
	{
		Line l1 = Steps.get(lineNumb).line;
		Circle c1 = Steps.get(circleNumb).circle;
		
		if(l1 == null || c1 == null)
			return;
			
		if(!l1.vertical)
		{
			double dist = Math.abs(l1.k * c1.center.getX() - c1.center.getY() + l1.kb) / Math.sqrt(l1.k * l1.k + 1);
			
			if(dist < c1.radius)
			{
				double hypot = Math.sqrt(c1.radius * c1.radius - dist * dist);
				double sk = Math.atan(l1.k);
				boolean down = l1.getY(c1.center.getX()) < c1.center.getY();
				
				// foot of the perpendicular from the circle center to the line
				double x = (l1.k > 0 ^ down) ?  
						(c1.center.getX() - Math.abs(Math.cos(Math.PI/2 + sk) * dist))
						:(c1.center.getX() + Math.abs(Math.cos(Math.PI/2 + sk) * dist));
				double y = (!down) 
						? (c1.center.getY() + Math.sin(Math.PI/2 + sk) * dist)
						: (c1.center.getY() - Math.sin(Math.PI/2 + sk) * dist);
				
				x += Math.cos(sk) * hypot;
				y += Math.sin(sk) * hypot;
				
				Point point = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				tryToAddPoint(point);
				tryToExpandLine(l1, point);
				
				x -= 2 * hypot * Math.cos(sk);
				y -= 2 * hypot * Math.sin(sk);
				
				point = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				tryToAddPoint(point);
				tryToExpandLine(l1, point);
			}
		}
		else
		{
			// For a vertical line, dist is the x gap, and the points lie hypot above and below the
			// centre's y.
			double dist = Math.abs(c1.center.getX() - l1.from.getX());
			
			if(dist < c1.radius)
			{
				double hypot = Math.sqrt(c1.radius * c1.radius - dist * dist);
				
				double x = l1.from.getX();
				double y = c1.center.getY() + hypot;
				
				Point point = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				tryToAddPoint(point);
				tryToExpandLine(l1, point);
				
				y -= 2 * hypot;
				
				point = new Point(x, y, calc.getPixelX(x), calc.getPixelY(y));
				tryToAddPoint(point);
				tryToExpandLine(l1, point);
			}
		}
	}
	
	/**
	 * Skips concentric, separate, tangent and nested pairs. d is c1.distTo(c2), which the formulas
	 * treat as the centre distance. b is the distance from c1's centre to the chord midpoint and h
	 * is half the chord. Example: centres (0, 0) and (8, 0), both radius 5, give d 8, a 4, b 4, h
	 * 3, midpoint (4, 0), and points (4, -3) and (4, 3).
	 */
	private void checkForCirclesIntersections(int circleNumb)
	{
		Circle c1 = Steps.get(circleNumb).circle;

		for(int i = 1; i < Steps.size(); i++)
		{
			Circle c2 = Steps.get(i).circle;
			
			if(i == circleNumb || c2 == null)
				continue;
			
			double r1 = c1.radius;
			double r2 = c2.radius;
			double d = c1.distTo(c2);
			
			if(d == 0 || d >= r1 + r2 || d <= Math.abs(r1 - r2))
				continue;
			
			double a = (r2 * r2 - r1 * r1 + d * d) / (2 * d);
			double b = d - a;
			double h = Math.sqrt(r1 * r1 - b * b);
			
			double px = c1.center.getX() + b / d * (c2.center.getX() - c1.center.getX());
			double py = c1.center.getY() + b / d * (c2.center.getY() - c1.center.getY());
			
			double x = px + (c2.center.getY() - c1.center.getY()) * h / d;
			double y = py - (c2.center.getX() - c1.center.getX()) * h / d;
			
			tryToAddPoint(new Point(x, y, calc.getPixelX(x), calc.getPixelY(y)));
			
			x = px - (c2.center.getY() - c1.center.getY()) * h / d;
			y = py + (c2.center.getX() - c1.center.getX()) * h / d;

			tryToAddPoint(new Point(x, y, calc.getPixelX(x), calc.getPixelY(y)));
		}
		
		// Then the new circle is tested against every line step.
		for(int i = 1; i < Steps.size(); i++)
			checkForCircleVsLineIntersections(i, circleNumb);
	}
	
	/**
	 * Euclidean distance. Callers pass pixel coordinates or plane coordinates, with both points in
	 * the same units.
	 */
	private double getDist(double x1, double y1, double x2, double y2) {
		return Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
	}
}
