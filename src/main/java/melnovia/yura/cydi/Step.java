/*
 * One recorded construction step: an optional circle or line plus the points it produced. Each
 * shape is rebuilt from the given one's fields rather than stored as passed.
 */
package melnovia.yura.cydi;

import java.util.ArrayList;

public class Step
{
	public Circle circle;
	public Line line;
	
	public boolean undo;
	public Step()
	{
		circle = null;
		line = null;
		undo = false;
		Points = new ArrayList<Point>();
	}
	
	public Step(Circle circ)
	{
		if (circ != null)
			circle = new Circle(circ.center, circ.radius, circ.cx, circ.cy, circ.r);
		line = null;
		undo = false;
		Points = new ArrayList<Point>();
	}
	
	public Step(Line line)
	{
		if (line != null)
			this.line = new Line(line.from, line.to);
		circle = null;
		undo = false;
		Points = new ArrayList<Point>();
	}
	
	public ArrayList<Point> Points;
}
