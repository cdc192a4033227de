package beldatro.android.map.overlay;

import android.graphics.Canvas;

import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
 * Base class for all map overlay objects. It is an abstract class. 
 * Subclasses implement particular type of overlay such as {@link Marker}, {@link Label}, {@link Polyline} and so on.
 * 
 *
 */
public abstract class Overlay {

	/**
	 * Stays -1 until a subclass constructor sets one of the OVERLAY_TYPE_ values.
	 */
	protected int currentOverlayType = -1;
	/**
	 * Package-private so subclasses in this package read it directly; there is only one listener,
	 * replaced by each dispatchOverlayEvent call.
	 */
	OverlayEventListener listener;
	/**
	 * Subclasses check this to skip drawing, and Polygon also checks it to refuse touches.
	 */
	protected boolean isVisible = true;
	/**
	 * Set by subclass touch handlers to whether the last touch hit the overlay.
	 */
	protected boolean isFocus = false;

	/**
	 * Draw the overlay item on the canvas.
	 * @param canvas a canvas for overlay
	 * @param mapView KMap instance
	 */
	public abstract void draw(Canvas canvas, KMap mapView);

	/**
	 * Data processing of the touch event received by the the overlay item.
	 * @param mapview KMap instance
	 * @param x The X coordinate of touch event
	 * @param y The Y coordinate of touch event
	 */
	public abstract Overlay onTouchEvent(KMap mapview,float x, float y);

	/**
	 * Data processing of the double-touch event received by the the overlay item.
	 * @param mapview KMap instance
	 * @param x The X coordinate of double-touch event
	 * @param y The Y coordinate of double-touch event
	 */
	public abstract Overlay onDoubleTouchEvent(KMap mapview,float x, float y);

	/**
	 * Data processing of the long-touch event received by the the overlay item.
	 * @param mapview KMap instance
	 * @param x The X coordinate of long-touch event
	 * @param y The Y coordinate of long-touch event
	 */
	public abstract Overlay onLongTouchEvent(KMap mapview,float x, float y);
	
	/**
	 * Register a callback to be invoked when the overlay is touched.
	 * @see OverlayEventListener
	 */
	public void dispatchOverlayEvent(OverlayEventListener listener){
		// Replaces any earlier listener; null stops callbacks, since every caller checks for null
		// first.
		this.listener = listener;
	}
	
	/**
	 * Returns the OverlayEventListener where the callback was invoked when the overlay is touched.
	 * @see OverlayEventListener
	 */
	public OverlayEventListener getOverlayEventListener(){
		return this.listener;
	}
	
	/**
     * Controls whether to display the overlay.
     */
    public void setVisible(boolean visible) {
        this.isVisible = visible;
    }
    
    /**
     * Return the type of overlay
     */
	public int getOverlayType(){
		return currentOverlayType;
	}
	
	/**
	 * Any int is accepted; nothing checks it against the OVERLAY_TYPE_ constants below.
	 */
	public void setOverlayType(int type){
		currentOverlayType = type;
	}
	
	/**
	 * OVERLAY_TYPE_BALLOON
	 */
	public static final int OVERLAY_TYPE_BALLOON = 0;
	
	/**
	 * OVERLAY_TYPE_CIRCLE
	 */
	public static final int OVERLAY_TYPE_CIRCLE = 1;
	
	/**
	 * OVERLAY_TYPE_IMAGE
	 */
	public static final int OVERLAY_TYPE_IMAGE = 2;
	
	/**
	 * OVERLAY_TYPE_IMAGE_LAYER
	 */
	public static final int OVERLAY_TYPE_IMAGE_LAYER = 3;
	
	/**
	 * OVERLAY_TYPE_LABEL
	 */
	public static final int OVERLAY_TYPE_LABEL = 4;
	
	/**
	 * OVERLAY_TYPE_LABEL_LAYER
	 */
	public static final int OVERLAY_TYPE_LABEL_LAYER = 5;
	
	/**
	 * OVERLAY_TYPE_MARKER
	 */
	public static final int OVERLAY_TYPE_MARKER = 6;
	
	/**
	 * OVERLAY_TYPE_MARKER_LAYER
	 */
	public static final int OVERLAY_TYPE_MARKER_LAYER = 7;
	
	/**
	 * OVERLAY_TYPE_POLYGON
	 */
	public static final int OVERLAY_TYPE_POLYGON = 8;
	
	/**
	 * OVERLAY_TYPE_POLYLINE
	 */
	public static final int OVERLAY_TYPE_POLYLINE = 9;
	
	/**
	 * 
	 * The offset of the overlay is no longer used.
	 * @param offset The offset of the overlay
	 */
	@Deprecated
	public void	setOffet(Pixel offset){
	}
	/**
	 * The offset of the overlay is no longer used.
	 */
	@Deprecated
	public Pixel getOffet(){
		// Always null; setOffet stores nothing.
		return null;
	}
	
}
