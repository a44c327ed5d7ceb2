/*
 * Hit-test rectangle whose size comes from a bitmap or starts at zero; x and y default to zero.
 */
package melnovia.yura.cydi;

import android.graphics.Bitmap;

public class Button {
		int x, y, width, height;
		public Button(Bitmap bitmap) {
			width = bitmap.getWidth(); height = bitmap.getHeight();
		}
		public Button() {
			width = 0; height = 0;			
		}
		
		public boolean checkButton(float cx, float cy) {
					// Strict comparisons, so a touch exactly on an edge misses.
					boolean okX = (cx > x) && (cx < x + width);
					boolean okY = (cy > y) && (cy < y + height);
					return okX && okY;
		}
	}
