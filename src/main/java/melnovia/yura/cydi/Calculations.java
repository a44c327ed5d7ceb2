/*
 * Converts between a plane coordinate system and screen pixels, clips lines and circles to the
 * screen, draws a background grid, and loads, saves and downsamples bitmaps. The instance
 * conversions all share ratio, scale, the pan offsets cx and cy, and width and height, with the
 * screen centre as origin. Changing scale or cx/cy therefore moves every later result of
 * getPixelX, getPlaneX, recalculateLine and drawGrid together. The clipping methods write their
 * results into the passed Line or Circle instead of returning them. The static startScale is
 * overwritten by every constructor call.
 */
package melnovia.yura.cydi;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class Calculations {
	/**
	 * ratio is plane units to unscaled pixels: one plane unit is 100 pixels at scale 1.
	 */
	double ratio = 100, scale = 1;
	double cx = 0, cy = 0;
	double realCx = 0, realCy = 0;
	double realScale = 1;
	int  width, height;
	
	public Calculations(int w, int h) {
		width = w;
		height = h;
		// Makes a 500-pixel reference width fill the screen; for example, w = 1000 gives scale 2.
		scale = (double)w / 500.0;
		realScale = scale;
		startScale = scale;
	}
	
	/**
	 * Easing curve from 0 at step 0 to 1 at step stepsCount, with zero slope at the start. For
	 * step 0, x = 1 and y = -3.25 + 6.5 - 2.25 = 1, so it returns 0. At x = 0.613 both branches
	 * give about 0.513, so the curve is continuous. stepsCount must be non-zero.
	 */
	public static double offsetFunction(int step, int stepsCount) {
		double x = (double)step / (double)stepsCount;
		x = 1 - x;
		double y = 0;
		if (x <= 0.613) {
			y = 2.22761*x*x*x;
			return 1 - y;
		} else {
			y = -3.25*x*x + 6.5*x - 2.25;
			return 1 - y;
		}
	}

	
	/**
	 * Static, so it holds the scale of the most recently constructed instance.
	 */
	static double startScale;
	/**
	 * Returns the largest power of two that still keeps both halved dimensions above the request.
	 * For example, 2000x1000 with a request of 500x250 halves to 1000x500. 500/1 > 250 and 1000/1
	 * > 500 gives 2. Then 500/2 = 250 is not > 250, so it returns 2, decoding to 1000x500.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight; 
        int width = options.outWidth; 
        int inSampleSize = 1; 


        if (height > reqHeight || width > reqWidth) { 
                        int halfHeight = height / 2; 
                        int halfWidth = width / 2; 
                        while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) { 
                                        inSampleSize *= 2; 
                        } 
        } 
        return inSampleSize; 
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // First pass fills only outWidth and outHeight without allocating pixels. inScaled false
        // keeps those sizes free of density scaling.
        options.inJustDecodeBounds = true;
        options.inScaled = false;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); 
        options.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeResource(res, resId, options);                        
        // Final width becomes reqWidth and height scales by the same factor, so reqHeight only
        // affects the sampling step. For example, decoded 1000 wide with a request of 500 gives q
        // = 0.5.
        return getResizedBitmap(b, (float)reqWidth/(float)b.getWidth());
}


public static Bitmap getResizedBitmap(Bitmap bm, float q)  {
	int width = bm.getWidth(); int height = bm.getHeight();
	Matrix m = new Matrix();
	// The square root is applied in two successive scalings, so the total factor is q. For q =
	// 0.5, each pass scales by 0.707, turning 1000 into 707 and then 500.
	float scale = (float)Math.sqrt(q);
	m.postScale(scale, scale);
	Bitmap resizedBitmap = Bitmap.createBitmap(bm, 0, 0, width, height, m, true);
	width = resizedBitmap.getWidth();
	height = resizedBitmap.getHeight();
	return Bitmap.createBitmap(resizedBitmap, 0, 0, width, height, m, true);
}


public static void saveBitmap(Bitmap bitmap, String name) {
    String root = Environment.getExternalStorageDirectory().toString();
    File myDir = new File(root + Constants.imagesPath);    
    myDir.mkdirs();
    File file = new File (myDir, name);
    // Any existing file of that name is replaced.
    if (file.exists ()) file.delete (); 
           // The stream is closed by try-with-resources. Failures are only printed, so the caller
           // cannot tell whether the file was written.
           try (FileOutputStream out = new FileOutputStream(file)) {
               bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
               out.flush();
    } catch (Exception e) {
           e.printStackTrace();
    }		
}	
	

	/**
	 * Throws if the file is missing. inScaled false and DENSITY_NONE keep the bitmap at its stored
	 * pixel size when drawn.
	 */
	public static Bitmap loadBitmap(String name) throws FileNotFoundException {    
	    String root = Environment.getExternalStorageDirectory().toString();
	    File myDir = new File(root + Constants.imagesPath);
	    File file = new File (myDir, name);
	    if (!file.exists()) {
	    	throw new FileNotFoundException("Image " + name + " was not found!");
	    }
	    BitmapFactory.Options options = new BitmapFactory.Options();
	    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	    options.inScaled = false;
	    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(),options);
	    bitmap.setDensity(Bitmap.DENSITY_NONE);
	    return bitmap;
	}		

	
	
	
	
	/**
	 * Finds where the pixel circle (centre and radius truncated to int) crosses the screen edges,
	 * in the order right, bottom, left, top. Each edge adds at most two points, filling the eight
	 * slots. Angles are in degrees from atan2 in screen coordinates, where y grows downward,
	 * matching Canvas.drawArc. Circle.Draw pairs neighbouring entries in stored order, so the edge
	 * order and the added 360 or 720 offsets decide which arcs are drawn. Tangent edges (distance
	 * equal to r) add nothing.
	 */
	public void recalculateCircle(Circle circ, int realWidth, int realHeight) {
		int left = 0, right = realWidth, top = 0, bottom = realHeight;
		int x0 = (int)circ.cx, y0 = (int)circ.cy, r = (int)circ.r;
		int x, y;
		circ.anglesCount = 0;
/* 1 */		x = right - x0;
		if (Math.abs(x) < r) {
			double a = Math.acos(Math.abs(x) / (double)r);	
			y = (int)(-r*Math.sin(a));			
			if (y + y0 >= top && y + y0 <= bottom) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = 360 + (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
			y = -y;
			if (y + y0 >= top && y + y0 <= bottom) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}			
		} 		
/* 2 */		y = bottom - y0;
		if (Math.abs(y) < r) {	
			double a = Math.asin((Math.abs(y) / (double)r));
			x = (int)(r*Math.cos(a));			
			// Horizontal edges use strict bounds while vertical edges use inclusive ones, so a
			// crossing exactly at a corner is recorded only once.
			if (x + x0 > left && x + x0 < right) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = 360 + (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
			x = -x;
			if (x + x0 > left && x + x0 < right) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = (float) (180 / Math.PI * Math.atan2(y, x));
				// Lifts a negative atan2 result into 0 to 360.
				angle += angle < 0 ? 360 : 0;
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}			
		}
/* 3 */		x = left - x0;
		if (Math.abs(x) < r) {
			double a = Math.acos(Math.abs(x) / (double)r);
			y = (int)(r*Math.sin(a));			
			if (y + y0 >= top && y + y0 <= bottom) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = 360 + (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
			y = -y;
			if (y + y0 >= top && y + y0 <= bottom) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = 360 + (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
		}
/* 4 */		y = top - y0 ;
		if (Math.abs(y) < r) {
			double a = Math.asin((Math.abs(y) / (double)r));
			x = (int)(-r*Math.cos(a));			
			if (x + x0 > left && x + x0 < right) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				// Here x and y are both negative, so atan2 lies between -180 and -90 and the
				// stored angle between 540 and 630.
				float angle = 720 + (float) (180 / Math.PI * Math.atan2(y, x));
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
			x = -x;
			if (x + x0 >left && x + x0 < right) {
				circ.xes[circ.anglesCount] = x + x0;
				circ.yes[circ.anglesCount] = y + y0;
				float angle = (float) (180 / Math.PI * Math.atan2(y, x));
				angle += angle < 0 ? 360 : 0;
				circ.angles[circ.anglesCount] = angle;
				circ.anglesCount++;
			}
		}
	}
//  y = kx + b.
	
	public void recalculateLine(Line line, int realwidth, int realheight) {
		// Fills four points: 0 and 3 are where the infinite line meets the screen border, 1 and 2
		// are from and to, clamped onto that segment. from and to are compared in pixels. hide is
		// set when the line misses the screen.
		int left = 0;	
		int right = realwidth;
		int top = 0;
		int bottom = realheight;
		
		line.hide = false;
		// A vertical line is hidden only when its x is off screen. Its ends are clamped to the top
		// and bottom rows.
		if (line.vertical) {
			if (line.from.cx > right || line.from.cx < left) {
				line.hide = true;
			} else {
				line.x[0] = line.x[1] = line.x[2] = line.x[3] = line.from.cx;
				line.y[0] = top; line.y[3] = bottom;
				if (line.from.cy < top) line.y[1] = top;	
				else if (line.from.cy > bottom) line.y[1] = bottom;
				else line.y[1] = line.from.cy;
				if (line.to.cy < top) line.y[2] = top;
				else if (line.to.cy > bottom)  line.y[2] = bottom;
				else line.y[2] = line.to.cy;
			}											
		} else{
			
			// The line is sampled at the left and right screen columns, converting through plane
			// coordinates and back.
			float x = left, y = getPixelY(line.getY(getPlaneX(x)));											
			float x2 = right, y2 = getPixelY(line.getY(getPlaneX(x2)));			
			// If the sample is above or below the screen, it moves to that border row and solves
			// the line equation for x there. If that x is also off screen, the line misses.
			if (y < top || y > bottom) {
				y = y < top ? top : bottom;
				x = getPixelX((getPlaneY(y) - line.kb) / line.k);
				if (x < left|| x > right) {
					line.hide = true;
				}
			}
			if (y2 < top || y2 > bottom) {
				y2 = y2 < top ? top : bottom;
				x2 = getPixelX((getPlaneY(y2) - line.kb) / line.k);
				if (x2 < left || x2 > right) {
					line.hide = true;
				}
			}			
			line.x[0] = x; line.y[0] = y;
			line.x[3] = x2; line.y[3] = y2;
			// Endpoints off screen snap to point 0 when they lie left of the screen, or beyond the
			// border in the direction the slope implies (screen y grows downward). Otherwise they
			// snap to point 3.
			if (line.from.cx >= left && line.from.cx <= right && line.from.cy >= top && line.from.cy <= bottom) {
				line.x[1] = line.from.cx; line.y[1] = line.from.cy;								
			} else if (line.from.cx < left || (line.from.cy < top && line.k < 0) || (line.from.cy > bottom && line.k > 0)) {
				line.x[1] = line.x[0]; line.y[1] = line.y[0];
			} else {
				line.x[1] = line.x[3]; line.y[1] = line.y[3];
			}
			if (line.to.cx >= left && line.to.cx <= right && line.to.cy >= top && line.to.cy <= bottom) {
				line.x[2] = line.to.cx; line.y[2] = line.to.cy;

			} else if (line.to.cx < left || (line.to.cy < top && line.k < 0) || (line.to.cy > bottom && line.k > 0)) {
				line.x[2] = line.x[0]; line.y[2] = line.y[0];
			} else {
				line.x[2] = line.x[3]; line.y[2] = line.y[3];
			}
		}
		
	}
	

	/**
	 * Draws three grids, each 6 times coarser. E.g. scale 3: steps 1/36, 1/6 and 1; q = (3 - 1) /
	 * (6 - 1) = 0.4, so brightness = 6 brightens every level.
	 */
	public void drawGrid(Canvas canvas) {
		// The background is filled first; each grid level is this base colour plus a brightness
		// offset.
		int r = 0, g = 70, b = 120;
		double color = 16.0;
		canvas.drawRGB(r, g, b);
		Paint myPaint = new Paint();
		myPaint.setStrokeWidth(1);
		myPaint.setAntiAlias(true);
		float gridStep, minGridStep = 36, maxGridStep = 216;
		gridStep = (float)1 / 216;
	    double s = scale;	    	    
	    // Picks the middle grid step so that its spacing is 6^k/216 plane units with scale·6^k in
	    // [36, 216), about 17 to 100 pixels. For example, scale 2 gives s = 2, 12, 72, step 1/6
	    // and spacing 33 px.
	    while (s < 36) {
	    	gridStep *= 6;
	    	s *= 6;
	    }
	    // Finds the zoom band containing scale. For scale 2, the bounds become 1 and 6, so q = 0.2
	    // and brightness = 3.
	    while (minGridStep > scale) {
	    	minGridStep /= 6;
	    	maxGridStep /= 6;
	    }
	    float q = ((float)scale - minGridStep) / (maxGridStep - minGridStep);        
        float gridStep2 = gridStep / 6, gridStep3 = gridStep * 6;
        int brightness = (int)(q * color);
        float xb = (float)getPlaneX(0), yb = (float)getPlaneY(0), xe = (float)getPlaneX(width), ye = (float)getPlaneY(height);
        // The finest grid appears only once q·16 exceeds 2 (q above 0.1875), fading in as scale
        // grows within the band.
        if ((int)(q * color) > 2) {       	
	        brightness = (int)(q * color);
	        myPaint.setARGB(255, r + brightness, g + brightness, b + brightness);	        
 	        // Starts one step before the left visible plane x, snapped to a step multiple by int
 	        // truncation. Lines on the outermost pixel columns are skipped.
 	        for (float xn = (int)((xb - gridStep2) / gridStep2) * gridStep2; xn <= (int)(xe / gridStep2) * gridStep2; xn += gridStep2) {
 	        	float x = getPixelX(xn);
 	        	if (x > 0 && x < width) 
 	        		canvas.drawRect(x, 0, x + 1, height, myPaint);
 	        }
 	        
	        // Plane y decreases down the screen, so rows run from the top plane y downward.
	        for (float yn = (int)((yb + gridStep2) / gridStep2) * gridStep2; yn >= (int)(ye / gridStep2) * gridStep2; yn -= gridStep2) {
	        	float y = getPixelY(yn);
	        	if (y > 0 && y < height) canvas.drawRect(0, y, width, y + 1, myPaint);
	        }
        }
        
        // Middle and coarse grids are 16 and 32 brighter than the fine grid, so coarser lines
        // stand out.
        myPaint.setARGB(255, (int)(r + color + brightness), (int)(g + color + brightness), (int)(b + color + brightness));
        for (float xn = (int)((xb - gridStep) / gridStep) * gridStep; xn <= (int)(xe / gridStep) * gridStep; xn += gridStep) {
        	float x = getPixelX(xn);
        	if (x > 0 && x < width) 
        		canvas.drawRect(x, 0, x + 1, height, myPaint);
        }
        
        for (float yn = (int)((yb + gridStep) / gridStep) * gridStep; yn >= (int)(ye / gridStep) * gridStep; yn -= gridStep) {
        	float y = getPixelY(yn);
        	if (y > 0 && y < height) 
        		canvas.drawRect(0, y, width, y + 1, myPaint);
        }


        myPaint.setARGB(255, r + (int)(color*2) + brightness, g + (int)(color*2) + brightness, b + (int)(color*2) + brightness);	        
        for (float xn = (int)((xb - gridStep3) / gridStep3) * gridStep3; xn <= (int)(xe / gridStep3) * gridStep3; xn += gridStep3) {
        	float x = getPixelX(xn);
        	if (x > 0 && x < width) 
        		canvas.drawRect(x, 0, x + 1, height, myPaint);
        }
        
        for (float yn = (int)((yb + gridStep3) / gridStep3) * gridStep3; yn >= (int)(ye / gridStep3) * gridStep3; yn -= gridStep3) {
        	float y = getPixelY(yn);
        	if (y > 0 && y < height) 
        		canvas.drawRect(0, y, width, y + 1, myPaint);
        }
	        
	}	
	
	public int getPixelX(double x) {
		// For example, scale 2, cx 0 and width 1000 map x = 1 to 2·100 + 500 = 700. width/2 is
		// integer division.
		return (int)Math.round(scale * (ratio * x - cx) + width / 2);
	}
	
	public int getPixelY(double y) {
		// Negating y makes plane y point up while pixel y points down.
		return (int)Math.round(scale * (- y * ratio - cy) + height / 2);		
	}
	
	public double getPlaneX(float x) {
		// Inverse of getPixelX: 700 maps back to ((700 - 500)/2 + 0)/100 = 1.
		return ((x - width/2) / scale + cx) / ratio;
	}
	
	public double getPlaneY(float y) {
		return (((y - (height)/2) / scale + cy) / ratio) * (-1);
	}
	
	public double getPlaneLength(double len) {
		// Lengths convert without any pan offset.
		return len / ratio / scale;
	}
	
	public int getPixelLength (double len) {
		// Truncates toward zero rather than rounding.
		return (int)(len *ratio * scale);
	}
	
}
