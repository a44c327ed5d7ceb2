/*
 * Straight line through two points, kept both as a*x + b*y + c = 0 and as the slope k with
 * intercept kb, with the end points ordered. Circle-free helpers compare lines and measure
 * distances to points.
 */
package melnovia.yura.cydi;

public class Line
{
	public double a, b, c, k, kb;
	public Point from, to;
	public float[] x;
	public float[] y;
	public boolean vertical;
	public float space;
	public boolean hide = false;
	
	public Line(double x0, double y0, double x1, double y1)
	{
		double tmp;
		// order the end points left to right, or bottom to top for vertical lines
		if(Math.abs(x0 - x1) > Constants.EPSELON && x0 > x1 ||
				Math.abs(x0 - x1) < Constants.EPSELON && y0 > y1)
		{
			tmp = x0;
			x0 = x1;
			x1 = tmp;
			tmp = y0;
			y0 = y1;
			y1 = tmp;
		}
		x = new float[4];
		y = new float[4];
		a = y0 - y1;
		b = x1 - x0;
		c = x0 * y1 - x1 * y0;
		
		// For a vertical line b is near 0, so k and kb are meaningless; callers should check
		// vertical instead.
		k = -a / b;
		kb = -c / b;
		
		from = new Point(x0, y0, 0, 0);
		to = new Point(x1, y1, 0, 0);
		space = Constants.DASH_LENGTH;
		
		vertical = Math.abs(x0 - x1) < Constants.EPSELON_FOR_LINES; 
	}
	
	public Line(Point from, Point to)
	{
		// Builds a temporary line to reuse the ordering and coefficients; hide keeps its default
		// of false.
		Line line = new Line(from.getX(), from.getY(), to.getX(), to.getY());
		x = new float[4];
		y = new float[4];
		a = line.a;
		b = line.b;
		c = line.c;
		k = line.k;
		kb = line.kb;
		vertical = line.vertical;
		this.from = line.from;
		this.to = line.to;
		this.space = line.space;
	}
	
	public double getY(double x)
	{
		return -a / b * x - c / b;
	}
	
	public boolean equals(Line line)
	{
		boolean equal;
		// Vertical lines are equal when their x matches; others compare slope and intercept within
		// EPSELON_FOR_LINES.
		if (vertical && line.vertical)
			equal = Math.abs(from.getX() - line.from.getX()) < Constants.EPSELON_FOR_LINES;
		else
			equal = Math.abs(k - line.k) < Constants.EPSELON_FOR_LINES && 
				Math.abs(kb - line.kb) < Constants.EPSELON_FOR_LINES;
	
		return equal;
	}
	
	public double distToPoint(Point p)
	{
		// Standard point-to-line distance, |a*x + b*y + c| / sqrt(a^2 + b^2).
		return Math.abs(a * p.getX() + b * p.getY() + c) / Math.sqrt(a * a + b * b);
	}
}
