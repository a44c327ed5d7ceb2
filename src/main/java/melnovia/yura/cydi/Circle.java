/*
 * Holds a circle both in plane form (center, radius) and in pixel form (cx, cy, r), plus up to
 * eight screen-edge crossings with angles that Calculations.recalculateCircle fills in. Draw turns
 * those crossings into visible arcs. distTo and equals use only the plane form, with equals
 * allowing a tolerance of EPSELON_FOR_LINES.
 */
package melnovia.yura.cydi;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Circle {
		public Point center;			// center of circle in real coordinats where max size in pixels = 500 pixels
		public double radius;			// radius in real coordinats where real and pixels coordinats are equals
		public float space;
		/**
		 * Eight slots: at most two crossings per screen edge.
		 */
		public float[] xes, yes, angles;
		public float cx, cy, r;
		public int anglesCount;
		public boolean hide = false;
		
		public Circle(Point c, Point r, float x, float y, float rad) {
			center = c;
			radius = center.distTo(r);
			space = Constants.DASH_LENGTH;
			cx = x; cy = y; this.r = rad; 
			angles = new float[8];
			xes = new float[8];
			yes = new float[8];
			
		}
		
		public Circle(Point c, double r, float x, float y, float rad) {
			center = c;
			radius = r;
			space = Constants.DASH_LENGTH;
			cx = x; cy = y; this.r = rad; 
			angles = new float[8];
			xes = new float[8];
			yes = new float[8];
			
		}
		public void Draw(Canvas canvas, Paint myPaint) {
			RectF r1 = new RectF(cx - r, cy - r, cx + r, cy + r);
			// Angles differing by a multiple of 360 (including equal ones) draw the full circle.
			if (anglesCount == 2 && Math.abs(angles[0] - angles[1]) % 360 == 0) {
				 canvas.drawArc(r1, 0, 360, false, myPaint);
			} else if (anglesCount == 2 && Math.abs(angles[0] - angles[1]) < 1) {
				canvas.drawLine(xes[0], yes[0], xes[1], yes[1], myPaint);
			} else {
				// Draws arcs between entries 1–2, 3–4 and so on. The arc from the last entry back
				// to entry 0 closes the set.
				for (int i = 1; i < anglesCount - 1; i += 2) {
					float a1 = (angles[i] + 360) % 360, a2 = (angles[i + 1] + 360) % 360;
					canvas.drawArc(r1, a1, a2 - a1, false, myPaint);
				}
				if (anglesCount >= 2) {
					canvas.drawArc(r1, angles[anglesCount - 1], ((angles[0] - angles[anglesCount - 1]) % 360), false, myPaint);
				} else {
					if (anglesCount <= 1) {
						// With no crossing, the circle is drawn whole only when its centre is on
						// screen and its diameter is narrower than the canvas.
						if (r * 2 < canvas.getWidth() && cx > 0 && cx < canvas.getWidth() && cy > 0 && cy < canvas.getHeight()) {
							canvas.drawArc(r1, 0, 360, false, myPaint);
						}
					}
				}
			}
		}		
		public double distTo(Circle c) {
			return center.distTo(c.center);
		}
		
		public boolean equals(Circle c) {
			return Math.abs(center.getX() - c.center.getX()) < Constants.EPSELON_FOR_LINES
					&& Math.abs(center.getY() - c.center.getY()) < Constants.EPSELON_FOR_LINES
					&& Math.abs(radius - c.radius) < Constants.EPSELON_FOR_LINES;
		}
	}
