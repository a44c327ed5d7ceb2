package melnovia.yura.cydi;

public class Constants {	
	public static final double EPSELON = Math.pow(10, -10);
	public static final double EPSELON_FOR_LINES = Math.pow(10, -5);	// this const is usining for comparsion difference of two parameters of lines and circles
	public static final double MIN_DISTANCE_TO_CHOOSE = 40;				// minimal distance from touched point to some objects
	public static final int DASH_LENGTH = 15;							// length of black space between every in dash line
	public static final int POINT_SIZE = 7;	
	public static final int SELECTED_POINT_SIZE = 11;													
	public static int REACHED_POINT_SIZE = 5;							// size of point when paper will reach this point
	public static final int LEVELS_COUNT = 50;							// maxs count of levels
	public static final float DOUBLETAP_MAX_DELAY = 300.f;				// max delay between two touches	
	public static final int PAPER_PARTS = 6;							// it needs to calculate length of part when paper unfalding	
	/**
	 * Appended straight to the external storage root string, so the leading slash is required.
	 */
	public static final String imagesPath = "/MelnoViaStudios/Games/CanYouDrawIt/cache/";	// constant needle to save and load images

// what problem level was opened on each type of level in profile
	public static int EASY_LEVELS_OPENED = 1; 
	public static int MEDIUM_LEVELS_OPENED  = 1;
	public static int HARD_LEVELS_OPENED  = 1;	

}
