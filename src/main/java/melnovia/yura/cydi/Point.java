package melnovia.yura.cydi;

/**
 * A point of the construction: x, y in plane units, cx, cy its pixel position on the screen.
 */
public class Point {
		public double x, y;
		public float cx, cy;
		public float radius = 0;		// size of the dot; Level.Draw grows it from 0 and shrinks it back
		public boolean hide = false;
		
		public Point(double x, double y, float cx, float cy) {
			this.x = x; this.y = y;
			this.cx = cx; this.cy = cy;
		}
		
		public double getX() {
			return x;
		}
		
		public double getY() {
			return y;
		}
		
		public double distTo(Point p) {
			return Math.sqrt((x - p.x) * (x - p.x) + (y - p.y) * (y - p.y));
		}
		
		/**
		 * Same coordinates within EPSELON_FOR_LINES, as Line.equals and Circle.equals compare.
		 */
		public boolean equals(Point p) {
			return Math.abs(x - p.x) < Constants.EPSELON_FOR_LINES
					&& Math.abs(y - p.y) < Constants.EPSELON_FOR_LINES;
		}
	}
