package beldatro.android.map.overlay;

/**
 * {@link Overlay} event listener
 *
 */
public interface OverlayEventListener {

    /**
     * Invoked when the overlay is touched.
     * @param view View of where the Overlay was.
     * @param x The X coordinate of touch event
     * @param y The Y coordinate of touch event
     */
	public boolean onTouch(Overlay view, float x,float y) ;
	
	/**
     * Invoked when the overlay is double-touch.
     * @param view View of where the Overlay was.
     * @param x The X coordinate of double-touch event
     * @param y The Y coordinate of double-touch event
     */
	public boolean onDoubleTouch(Overlay view, float x,float y) ;
	
	/**
     * Invoked when the overlay is long-touch.
     * @param view View of where the Overlay was.
     * @param x The X coordinate of long-touch event
     * @param y The Y coordinate of long-touch event
     */
	public boolean onLongTouch(Overlay view, float x,float y);

}
