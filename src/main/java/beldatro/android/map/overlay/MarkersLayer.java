package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import beldatro.android.map.KMap;

/**
 * Provides a base implementation to allow rendering multiple Marker overlays
 *
 *
 */
public abstract class MarkersLayer extends Overlay {

	private Balloon balloon;
	private boolean isShowBalloon = true;
	private boolean isBallonSelect = false;
	private int currentFocusIndex = -1;
	/**
	 * Indexes of every marker hit by the last selection; kept only when two or more were hit,
	 * otherwise empty.
	 */
	private ArrayList<Integer> focusIndexList = new ArrayList<Integer>();
	
	public MarkersLayer(){
		currentOverlayType = Overlay.OVERLAY_TYPE_MARKER_LAYER;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void draw(Canvas canvas,KMap mapView) {
		if(!isVisible)
			return;
		
		Marker marker = null;
		for(int i=0 ; i<size(); i++){
			marker = getMarker(i);
			if(marker!=null)
				marker.draw(canvas,mapView);
		}
		if(size()==0)
			currentFocusIndex = -1;
		
		// The size check covers a layer that shrank after the focus was set; while the balloon
		// itself is selected it is not redrawn.
		if( isShowBalloon && currentFocusIndex>-1 && isBallonSelect == false && size()>currentFocusIndex){ 
			marker = getMarker(currentFocusIndex);
			Drawable image = null;
			if(marker !=null) 
				image = marker.getIcon();
			// A missing marker or icon drops the focus; a marker without a title keeps its focus
			// but shows no balloon.
			if(image == null){		
				currentFocusIndex = -1;  
				return;
			}
			if (marker.getTitle() == null || marker.getTitle().length() == 0)
				return;
			if(balloon!=null)
				balloon.draw(canvas,mapView);
		}		
		
	}

	/**
	 * Returns the number of the markers in this marker layer.
	 */
	protected abstract int size();
	/**
	 * Returns the marker at the specified position in this marker layer.
	 */
	protected abstract Marker getMarker(int localIndex);

	/**
	 * Called to inform the MarkersLayer object that it should
	 * allow or not show balloon onTouch Event.
	 */
	public void setEnableBalloon(boolean enable){
		isShowBalloon = enable;
	}
	
	/**
	 * Return the marker which is selected as a focus.
	 */
	public Marker getFocus(){
		if(currentFocusIndex == -1 || currentFocusIndex >= size())
			return null;
		return getMarker(currentFocusIndex);
	}
	
	/**
	 * Return the index of the marker which is selected as a focus.
	 */
	public int getFocusIndex(){
		return currentFocusIndex;
	}
	
	/**
	 * Return the index array of the markers which are selected as a focus.
	 */
	public int[] getFocusIndexArray(){
		// Null, not an empty array, when zero or one marker was hit.
		if(focusIndexList.size() == 0)
			return null;
		
		int[] indexarray = new int[focusIndexList.size()];
		for(int i=0; i<indexarray.length; i++)
			indexarray[i] = focusIndexList.get(i);
		
		return indexarray;
	}
	
	@Override
	public Overlay onTouchEvent(KMap mapview,float x, float y) {
		Overlay overlay = null;	
		// The balloon gets the touch first; after a balloon hit, the next touch skips it and goes
		// to the markers.
		if(balloon!=null && isShowBalloon && isBallonSelect == false && balloon.onTouchEvent(mapview,x, y)!=null){
			 if(listener !=null)
				 listener.onTouch(balloon,x, y);
			 isBallonSelect = true;
			 return balloon;
		}else{    	 	
			isBallonSelect = false;			 
		
			isSelect(mapview,x, y);			
			// isSelect only sets this index to a non-null marker that was hit, so marker is not
			// null here.
			if(currentFocusIndex>-1){
				Marker marker = getMarker(currentFocusIndex);
				
				// Only the focused marker's own listener hears the touch, and the layer listener is
				// told only when the marker has no listener of its own.
				marker.onTouchEvent(mapview, x, y);
				if(listener !=null && marker.getOverlayEventListener() == null)
					listener.onTouch(getMarker(currentFocusIndex),x, y);
				
				if(balloon !=null)
					balloon = null;
				if(isShowBalloon){
					balloon = new Balloon(marker.getTitle(),marker.getPoint());
					balloon.setHeightOff(marker.getIconSize().getY().intValue());
				}
				overlay = marker;	
			}
		}
		
		return overlay;
	}
	
	@Override
	public Overlay onDoubleTouchEvent(KMap mapview,float x, float y) {		
		isSelect(mapview,x, y);
		if(currentFocusIndex<0)
			return null;
		
		Marker marker = getMarker(currentFocusIndex);
		marker.onDoubleTouchEvent(mapview, x, y);
		if(listener !=null && marker.getOverlayEventListener() == null)
			listener.onDoubleTouch(marker,x, y);
	
		return marker;		
	}	
	
	@Override
	public Overlay onLongTouchEvent(KMap mapview,float x, float y) {		
		isSelect(mapview,x, y);
		if(currentFocusIndex<0)
			return null;	
		
		Marker marker = getMarker(currentFocusIndex);
		marker.onLongTouchEvent(mapview, x, y);
		if(listener !=null && marker.getOverlayEventListener() == null)
			listener.onLongTouch(marker,x, y);
	
		return marker;		
	}
	
	private void isSelect(KMap mapview,float x, float y){
		currentFocusIndex  =-1;
		if(focusIndexList == null)
			focusIndexList = new ArrayList<Integer>();
		else
			focusIndexList.clear();
		
		Marker marker= null;
		for(int i=0 ;i<size(); i++){
			marker = getMarker(i);
			if(marker!=null){			
				balloon = null;
				if(marker.isSelect(mapview,x ,y )){
					// Later hits overwrite earlier ones, so the highest hit index becomes the
					// focus.
					currentFocusIndex = i;  
					focusIndexList.add(i);
				}
			}
		}
		
		if(focusIndexList.size() == 1){
			// the index array is only kept when several markers were hit
			focusIndexList.clear();			
		}	
	}
}
