package beldatro.android.map.overlay;

import android.graphics.Canvas;

import beldatro.android.map.KMap;

/**
 * Canvas상에 레이블들을 그려주는 클래스
 * Label 객체들을 포함하고 있으며 각각의 Label 객체의 Bound 및 이벤트 처리를 함께 수행한다.
 */
public abstract class LabelsLayer extends Overlay {
	/**
	 * -1 means no label is focused.
	 */
	private int currentFocusIndex=-1;
	
	public LabelsLayer() {
		super();
		this.currentOverlayType=Overlay.OVERLAY_TYPE_LABEL_LAYER;
	}
	
	public void draw(Canvas canvas, KMap kMap) {
		if(!isVisible) return;
		Label labelObject=null;
		for(int i = 0; i < size() ; i++) 
		{
			
			labelObject = getLabel(i);
			if(labelObject != null){ 
				labelObject.draw(canvas, kMap);
			}
		}
		//Minus Value ReSet...
		if(size()==0) this.currentFocusIndex=-1;
		
	}
	
	/**
	 * ListData Support Method...
	 */
	protected abstract int size();
	/**
	 * ListData Support Method...
	 */
	protected abstract Label getLabel(int index);
	
	/**
	 * 현재 선택된 레이블의 정보를 반환한다.
	 */
	public Label getFocus(){
		// An index left past the end by a list that shrank focuses nothing.
		if(this.currentFocusIndex==-1 || this.currentFocusIndex>=size()) return null;
		return this.getLabel(this.currentFocusIndex);
	}
	/**
	 * 현재 선택된 레이블의 index를 반환한다.
	 */
	public int getFocusIndex(){
		return this.currentFocusIndex;
	}
	
	/**
	 * Touch Event시 호출된다.
	 * <br/> 선택된 object의 index 값 검출
	 */
	public Overlay onTouchEvent(KMap mapView, float touchX, float touchY) {	
		
		//Object Select Check
		this.isSelect(mapView,touchX,touchY);
		
		if(this.currentFocusIndex > -1){
			Label selectLabel=this.getLabel(this.currentFocusIndex);
			// Only the focused label's own listener hears the touch, and the layer listener fires
			// only for a label without one.
			selectLabel.onTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectLabel.getOverlayEventListener()==null)listener.onTouch(selectLabel, touchX, touchY);
			return selectLabel;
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
			Label selectLabel=this.getLabel(this.currentFocusIndex);
			selectLabel.onDoubleTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectLabel.getOverlayEventListener()==null)listener.onDoubleTouch(selectLabel, touchX, touchY);
			return selectLabel;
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
			Label selectLabel=this.getLabel(this.currentFocusIndex);
			selectLabel.onLongTouchEvent(mapView, touchX, touchY);
			if(listener!=null && selectLabel.getOverlayEventListener()==null)listener.onLongTouch(selectLabel, touchX, touchY);
			return selectLabel;
		}
		else{
			return null;
		}
	}
	
	/**
	 * Every label is hit-tested without calling its listener. The last matching index wins, which
	 * is the label drawn on top.
	 */
	private void isSelect(KMap mapView, float touchX, float touchY){
		//Check Reset
		currentFocusIndex=-1;
		Label labelObject=null;
		for(int i = 0; i < size() ; i++){
			labelObject = this.getLabel(i);
			if(labelObject != null){ 
				if(labelObject.isSelect(mapView, touchX, touchY)){	
					currentFocusIndex = i;
				}		
			}	
		}
	}
	
}
