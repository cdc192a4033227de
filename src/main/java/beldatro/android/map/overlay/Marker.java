package beldatro.android.map.overlay;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import beldatro.android.map.Bounds;
import beldatro.android.map.Coord;
import beldatro.android.map.KMap;
import beldatro.android.map.Pixel;

/**
* 지도 위의 Single Location Point를 사용자가 그려 정보를 알리기 위한 클래스
* 지도관련한 객체를 그려주기 위해 범용적으로 사용 가능함.
*/
public class Marker extends Overlay {
	private Drawable iconDrawable;
	private int iconWidthHalf;
	private int iconHeight;
	
	private Coord coord;
	private int opacity=255;
	private Bounds markerBounds=new Bounds(0,0,0,0);
	private String title;
	
	private Pixel iconOffset = new Pixel(0,0);
	
	/**
	 * public Constructor
	 * <br/>parameter coord 아이콘의 bottom center 좌표
	 */
	public Marker(Coord coord) 
	{
		// With no icon, the map's default marker icon is used from the first draw.
		initialize(coord, null);
	}
	/**
	 * public Constructor
	 * <br/>paramter Icon 아이콘 이미지 Drawable
	 * <br/>parameter coord 아이콘의 bottom center 좌표
	 */
	public Marker(Coord coord, Drawable markerIcon) 
	{
		if (markerIcon == null){
			// A null icon is ignored, as in setIcon, and the map's default marker icon is used.
			initialize(coord, null);
			return;
		}
		initialize(coord, markerIcon);
	}
	
	private void initialize(Coord coord, Drawable markerIcon) 
	{
		this.coord=new Coord(coord.getX(),coord.getY());
		this.iconDrawable=markerIcon;
		if(markerIcon!=null){
			this.iconWidthHalf=this.iconDrawable.getIntrinsicWidth()/2;
			this.iconHeight=this.iconDrawable.getIntrinsicHeight();
		}
		this.currentOverlayType=Overlay.OVERLAY_TYPE_MARKER;
	}
	
	/**
	 * Override method from class Overlay
	 */
	public void draw(Canvas canvas, KMap kMap) {
		if(!isVisible) return;
		if(iconDrawable == null) {
			// The default icon is adopted once and kept, and its size is read here.
			iconDrawable = kMap.commonUtils.MARKER_ICON;
			this.iconWidthHalf=this.iconDrawable.getIntrinsicWidth()/2;
			this.iconHeight=this.iconDrawable.getIntrinsicHeight();
			if(iconDrawable == null) {
				return;
			}
		}
		
		Pixel tempPixel = kMap.getProjection().toPixel(this.coord);
		int pixelX = tempPixel.getX().intValue() + iconOffset.getX().intValue();
		int pixelY = tempPixel.getY().intValue() + iconOffset.getY().intValue();
		// Bounds are stored before the off-screen checks, so touch tests follow the current
		// position even when nothing is drawn. Anchor (50,80) with a 20x32 icon gives
		// (40,48,60,80).
		this.markerBounds.left=pixelX-this.iconWidthHalf;
		this.markerBounds.top=pixelY-this.iconHeight;
		this.markerBounds.right=pixelX+this.iconWidthHalf;
		this.markerBounds.bottom=pixelY;
		
		/* 화면 밖이면 그리지 않는다 */
		if(this.markerBounds.right < 0) return;
		if(this.markerBounds.left > canvas.getWidth()) return;
		if(this.markerBounds.bottom < 0) return;
		if(this.markerBounds.top > canvas.getHeight()) return;
		
		// Bounds and alpha are set before every draw, so a Drawable shared by several markers
		// still draws at each one's place and opacity.
		iconDrawable.setBounds(
				(int)this.markerBounds.getLeft(),
				(int)this.markerBounds.getTop(),
				(int)this.markerBounds.getRight(),
				(int)this.markerBounds.getBottom()
				);
		iconDrawable.setAlpha(opacity);
		iconDrawable.draw(canvas);
		
	}
	
	/**
	 * 마커의 이미지
	 * @return iconDrawable
	 */
	public Drawable getIcon(){
		return this.iconDrawable;
	}
	/**
	 * 마커의 이미지 설정
	 * <br/>parameter Icon 아이콘 이미지 object
	 */
	public void setIcon(Drawable markerIcon){
		if(markerIcon == null) return;
		// The old drawable's callback is detached before it is replaced.
		if(iconDrawable != null) iconDrawable.setCallback(null);
		this.iconDrawable = markerIcon;
		this.iconWidthHalf=this.iconDrawable.getIntrinsicWidth()/2;
		this.iconHeight=this.iconDrawable.getIntrinsicHeight();
	}
	public Pixel getIconSize(){
		return new Pixel(this.iconWidthHalf*2, this.iconHeight);
	}
	/**
	 * Only the drawn size changes, because draw stretches the drawable through setBounds. Odd
	 * widths lose a pixel: 25 gives 24.
	 */
	public void setIconSize(Pixel iconSize){
		if(iconSize==null) return;
		this.iconWidthHalf=iconSize.getX().intValue()/2;
		this.iconHeight=iconSize.getY().intValue();
	}
	/**
	 * 마커의 좌표..bottom center location
	 * @return coord
	 */
	public Coord getPoint() {
		return coord;
	}
	/**
	 * 마커의 좌표를 설정한다.
	 * <br/> parameter coord 설정한 좌표..bottom center location
	 */
	public void setPoint(Coord coord) {
		// Values are copied into the existing Coord, so an instance returned earlier by getPoint
		// sees the move.
		if(this.coord ==null){
			this.coord = new Coord(coord.getX(),coord.getY());
		}else{
			this.coord.setCoord(coord.getX(),coord.getY());
		}
	}
	/**
	 * Marker Title
	 * @return title
	 */
	public String getTitle() {
		return title;
	}
	/**
	 * Marker title설정
	 * <br/> parameter title 설정 타이틀
	 */
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Marker Opacity값
	 * <br/>return opacity
	 */
	public int getOpacity() {
		return opacity;
	}
	/**
	 *  Marker Opacity값 설정
	 *  <br/>parameter opacity 아이콘 이미지 투명도 값
	 */
	public void setOpacity(int opacity) {
		// The value is applied through Drawable.setAlpha at draw time; 255 is opaque.
		this.opacity = opacity;
	}
	
	/**
	 * Icon Offset값 설정
	 *  <br/>parameter iconOffset Icon 위치 조정을 위한 Offset값
	 */
	public void setIconOffset(Pixel iconOffset){
		if(iconOffset==null) return;
		this.iconOffset.x = iconOffset.getX().intValue();
		this.iconOffset.y = iconOffset.getY().intValue();
	}

	public Overlay onTouchEvent(KMap mapView, float touchX, float touchY) {	
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Marker영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Marker영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	
	public Overlay onDoubleTouchEvent(KMap mapView,float touchX, float touchY) {
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Marker영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onDoubleTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Marker영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	/**
	 * LongTouch Event시 호출된다.
	 * <br/> 선택된 객체가 있다면 return
	 */
	public Overlay onLongTouchEvent(KMap mapView,float touchX, float touchY) {
		this.isFocus = isSelect(mapView, touchX, touchY);
		if(this.isFocus == true) {
			/* Touch point에 의해 정해진 좌표가  Marker영역 내이면 해당 클래스를 반환한다.*/
			if(listener!=null)listener.onLongTouch(this, touchX, touchY);
			return this;
		}else{
			/* Touch point에 의해 정해진 좌표가 현재 Marker영역 밖이면 null 반환한다.*/
			return null;
		}
	}
	
	/**
	 * Touch point에 의해 정해진 좌표가 현재 Marker에 해당하는지 알아내는 함수.
	 * @param mapView
	 * @param touchX
	 * @param touchY
	 * @return
	 */
	boolean isSelect(KMap mapView, float touchX, float touchY){
		if(isVisible==false)return false;

		// The margin is 10 pixels around the box from the last draw. Before the first draw the box
		// is all zeros, at the origin.
		if(   touchX > this.markerBounds.left-10f
			&& touchX < this.markerBounds.right+10f
			&& touchY > this.markerBounds.top-10f
			&& touchY < this.markerBounds.bottom+10f){		
			return true;
		}else{
			return false;
		}
	}
}
