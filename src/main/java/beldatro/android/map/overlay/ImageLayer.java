package beldatro.android.map.overlay;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.ArrayList;
import java.util.Iterator;

import beldatro.android.map.KMap;

/**
 * Canvas상에 이미지들을 그려주는 클래스
 * Image 객체들을 포함하고 있으며 각각의 Image 객체의 Bound 및 이벤트 처리를 함께 수행한다.
 */
public abstract class ImageLayer extends Overlay {
	private Balloon balloon;
	private boolean isShowBalloon = true;
	private boolean isBallonSelect = false;
	/**
	 * -1 means nothing is focused; any other value is an index for getIcon.
	 */
	private int currentFocusIndex=-1;
	private ArrayList<Integer> focusIndexList=new ArrayList<Integer>();
	
	public ImageLayer() {
		super();
		this.currentOverlayType=Overlay.OVERLAY_TYPE_IMAGE_LAYER;
	}
	
	public void draw(Canvas canvas, KMap kMap) {
		if(!isVisible) return;
		Image imageObject=null;
		for(int i = 0; i < size() ; i++) 
		{
			imageObject = getIcon(i);
			if(imageObject != null){ 
				imageObject.draw(canvas, kMap);
			}
		}
		//Minus Value ReSet...
		if(size()==0) this.currentFocusIndex=-1;
		//ImageBallon 처리
		if(!isShowBalloon) return;
		// The balloon is not drawn while it was the last thing touched. The index is checked
		// against size() because the list may have shrunk since selection.
		if(this.currentFocusIndex >-1 && this.isBallonSelect == false){
			if(size()<= this.currentFocusIndex) return;
			imageObject=this.getIcon(this.currentFocusIndex);
			Bitmap iconBitmap=null;
			if(imageObject !=null) iconBitmap = imageObject.getIcon();
			if(iconBitmap==null){
				this.currentFocusIndex=-1;
				return;
			}
			
			// Images without a title get no balloon.
			if(imageObject.getTitle()==null || imageObject.getTitle().length()==0) return;
			
			if(balloon != null) balloon.draw(canvas, kMap);
		}
	}
	
	/**
	 * ListData Support Method...
	 */
	protected abstract int size();
	/**
	 * ListData Support Method...
	 */
	protected abstract Image getIcon(int index);
	
	/**
     * Balloon 사용여부 설정, Default 는 'true'
     */
	public void setEnableBalloon(boolean b) {
		isShowBalloon = b;
	}
	
	/**
	 * 현재 선택된 이미지의 정보를 반환한다.
	 */
	public Image getFocus(){
		if(this.currentFocusIndex==-1 || this.currentFocusIndex>=size()) return null;
		return this.getIcon(this.currentFocusIndex);
	}
	/**
	 * 현재 선택된 이미지의 index를 반환한다.
	 */
	public int getFocusIndex(){
		return this.currentFocusIndex;
	}
	/**
	 * 겹쳐서 선택된 이미지들의 index 배열을 반환한다.
	 */
	public int[] getFocusIndexArray(){
		// Returns null rather than an empty array when fewer than two images overlapped the touch.
		if(this.focusIndexList.size()==0) return null;
		int[] returnArray = new int[this.focusIndexList.size()];
		Iterator<Integer>  it = this.focusIndexList.iterator();
		int count=0;
		while (it.hasNext()){
			returnArray[count] = it.next().intValue();
			count++;
		}
		return returnArray;
	}
	
	/**
	 * Touch Event시 호출된다.
	 * <br/> 선택된 object의 index 값 검출
	 * <br/> Balloon 표시
	 */
	public Overlay onTouchEvent(KMap mapView, float touchX, float touchY) {	
		// The shown balloon gets the touch first. A second touch on it while isBallonSelect is set
		// falls through to image selection.
		if(this.balloon!=null && this.isShowBalloon && this.isBallonSelect == false &&
				this.balloon.onTouchEvent(mapView, touchX, touchY) != null){
			if(listener!=null)listener.onTouch(this.balloon, touchX, touchY);
			this.isBallonSelect = true;
			return this.balloon;
		}
		this.isBallonSelect = false;
		
		//Object Select Check
		this.isSelect(mapView,touchX,touchY);
		
		if(this.currentFocusIndex > -1){
			Image selectImage=this.getIcon(this.currentFocusIndex);
			// Only the focused image's own listener hears the touch, and the layer listener fires
			// only for an image without one.
			selectImage.onTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectImage.getOverlayEventListener()==null)listener.onTouch(selectImage, touchX, touchY);
			if(this.balloon!=null) this.balloon=null;
			if(isShowBalloon){
				this.balloon = new Balloon(selectImage.getTitle(), selectImage.getPoint());
				this.balloon.setHeightOff(selectImage.getIconSize().getY().intValue());
			}
			return selectImage;
		}
		else{
			return null;
		}
	}
	/**
	 * DoubleTouch Event시 호출된다.
	 * <br/> 선택된 object의 index 값 검출
	 */
	public Overlay onDoubleTouchEvent(KMap mapView,float touchX, float touchY) {
		//Object Select Check
		this.isSelect(mapView,touchX,touchY);
		
		if(this.currentFocusIndex > -1){
			Image selectImage=this.getIcon(this.currentFocusIndex);
			selectImage.onDoubleTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectImage.getOverlayEventListener()==null)listener.onDoubleTouch(selectImage, touchX, touchY);
			return selectImage;
		}
		else{
			return null;
		}
	}
	/**
	 * LongTouch Event시 호출된다.
	 * <br/> 선택된 object의 index 값 검출
	 */
	public Overlay onLongTouchEvent(KMap mapView,float touchX, float touchY) {
		//Object Select Check
		this.isSelect(mapView,touchX,touchY);
		
		if(this.currentFocusIndex > -1){
			Image selectImage=this.getIcon(this.currentFocusIndex);
			selectImage.onLongTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectImage.getOverlayEventListener()==null)listener.onLongTouch(selectImage, touchX, touchY);
			return selectImage;
		}
		else{
			return null;
		}
	}
	/**
	 * Every image is hit-tested without calling its listener. The highest matching index wins,
	 * which is the image drawn last and so on top.
	 */
	private void isSelect(KMap mapView, float touchX, float touchY){
		//Check Reset
		currentFocusIndex=-1;
		
		if(focusIndexList==null) this.focusIndexList=new ArrayList<Integer>();
		else this.focusIndexList.clear();
		
		Image imageObject=null;
		for(int i = 0; i < size() ; i++){
			imageObject = this.getIcon(i);
			if(imageObject != null){ 
				// The balloon is dropped for any touch that reaches a non-null image, hit or miss.
				// onTouchEvent rebuilds it for a new focus.
				this.balloon=null;
				if(imageObject.isSelect(mapView, touchX, touchY)){	
					currentFocusIndex = i;
					this.focusIndexList.add(i);
				}		
			}	
		}
		// 하나만 선택된 경우 겹침 목록은 비워둔다.
		if(this.focusIndexList.size()==1) this.focusIndexList.clear(); 
	}
	
}
